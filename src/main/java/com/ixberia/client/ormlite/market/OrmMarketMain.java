/*
 * Stores posts in the "OrmSalesMain" table and converts other post instances into this type.
 */
package com.ixberia.client.ormlite.market;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmMarketMain.TABLE_NAME)
public class OrmMarketMain extends OrmMarket{


    public final static String TABLE_NAME = "OrmSalesMain";


    /**
     * Copies most fields into a new instance. The location info strings, category cid and category
     * name are not copied, so they stay null or 0.
     */
    public static OrmMarketMain getOrmMain(OrmMarket market){
        OrmMarketMain main = new OrmMarketMain();
        main.setFav(market.isFav());
        main.setPost_id(market.getPostId());
        main.setVillage(market.getVillage());
        main.setCity(market.getCity());
        main.setContent(market.getContent());
        main.setDuration(market.getDuration());
        main.setList_imgs(market.getList_imgs());
        main.setMoney(market.getMoney());
        main.setObj_icon(market.getObj_icon());
        main.setObj_name(market.getObj_name());
        main.setObj_uid(market.getObj_uid());
        main.setPhone(market.getPhone());
        main.setRecordUrl(market.getRecordUrl());
        main.setTime(market.getTime());
        main.setTitle(market.getTitle());
        return main;
    }
}
