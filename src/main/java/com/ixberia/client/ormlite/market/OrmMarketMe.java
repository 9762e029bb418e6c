/*
 * Same columns as OrmMarket, kept in the separate OrmMarketMe table.
 */
package com.ixberia.client.ormlite.market;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmMarketMe.TABLE_NAME)
public class OrmMarketMe extends OrmMarket{


    public final static String TABLE_NAME = "OrmMarketMe";

}
