/*
 * Same columns as OrmMarket, kept in the separate OrmMarketNear table.
 */
package com.ixberia.client.ormlite.market;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 附近帖子
 */
@DatabaseTable(tableName = OrmMarketNear.TABLE_NAME)
public class OrmMarketNear extends OrmMarket{


    public final static String TABLE_NAME = "OrmMarketNear";

}
