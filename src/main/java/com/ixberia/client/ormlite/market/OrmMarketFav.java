/*
 * Shares every column of OrmMarket, stored in its own table for favourite posts.
 */
package com.ixberia.client.ormlite.market;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 收藏的帖子
 */
@DatabaseTable(tableName = OrmMarketFav.TABLE_NAME)
public class OrmMarketFav extends OrmMarket{

    public final static String TABLE_NAME = "OrmMarketFav";

}
