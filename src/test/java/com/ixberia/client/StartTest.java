package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberia.client.base.App;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.ormlite.location.LocationeHelper;

import org.junit.Test;

public class StartTest extends ServerTestBase {

    @Test
    public void appInitImportsCitiesAndStoresServerLists() throws Exception {
        assertTrue(LocationeHelper.getHelper().getOrmCityDao().countOf() > 0);
        final SharedPreferences stored = App.getInstance().getSharedPreferences("DataWD", Context.MODE_PRIVATE);
        waitFor(() -> stored.contains("categorys") && stored.contains("sorttypes"));
        assertTrue(DataWD.getCategorys().size() > 0);
        assertEquals("ctime", DataWD.getCurrentData(2).getFullName());
    }
}
