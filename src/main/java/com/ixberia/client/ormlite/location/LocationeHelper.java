/*
 * Opens the SQLite database location.db through OrmLite and creates the city, area, community and
 * children tables when the database is first created. One shared instance is built lazily from the
 * application context by getHelper. close() releases the connections and clears that instance, so
 * the next getHelper call builds a new one. Each DAO getter creates its DAO on first use and
 * caches it on the helper, returning null if creation fails. saveLocationCityBatchTasks inserts a
 * list of cities inside a single batch call on the city DAO.
 */
package com.ixberia.client.ormlite.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixberia.client.base.App;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Desction:地址管理helper
 */
public class LocationeHelper extends OrmLiteSqliteOpenHelper {
    /**
     * onUpgrade is empty, so raising this number runs no schema change on an existing database.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "location.db";
    /** 单例 */
    private static LocationeHelper mLocationeHelper = null;
    private Dao<OrmCity, Integer> mOrmCityDao;
    private Dao<OrmArea, Integer> mOrmAreaDao;
    private Dao<OrmCommunity, Integer> mOrmCommunityDao;
    private Dao<OrmChildren, Integer> mOrmChildrenDao;

    public LocationeHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get the helper, possibly constructing it if necessary.
     */
    public static synchronized LocationeHelper getHelper() {
        // The check and the assignment run under the class lock, so concurrent callers all receive
        // the same instance.
        if (mLocationeHelper == null) {
            mLocationeHelper = new LocationeHelper(App.getInstance());
        }
        return mLocationeHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // create tables
        try {
            // If one of these calls throws, control leaves the try block and the remaining tables
            // are not created; the error is only printed.
            TableUtils.createTableIfNotExists(connectionSource, OrmCity.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmArea.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmCommunity.class);
            TableUtils.createTableIfNotExists(connectionSource, OrmChildren.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Close the database connections and drop the shared helper instance.
     */
    @Override
    public void close() {
        super.close();
        // Without this reset getHelper would keep returning the closed helper; the DAOs cached on
        // the old instance are dropped along with it.
        mLocationeHelper = null;
    }

    /**
     * Getter method for OrmCityDao .
     */
    public Dao<OrmCity, Integer> getOrmCityDao() {
        // Not synchronized; on SQLException the field stays null, null is returned, and the next
        // call tries again.
        if (mOrmCityDao == null) {
            try {
                mOrmCityDao = getDao(OrmCity.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mOrmCityDao;
    }

    /**
     * Getter method for OrmAreaDao .
     */
    public Dao<OrmArea, Integer> getOrmAreaDao() {
        if (mOrmAreaDao == null) {
            try {
                mOrmAreaDao = getDao(OrmArea.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mOrmAreaDao;
    }

    /**
     * Getter method for OrmCommunityDao .
     */
    public Dao<OrmCommunity, Integer> getOrmCommunityDao() {
        if (mOrmCommunityDao == null) {
            try {
                mOrmCommunityDao = getDao(OrmCommunity.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mOrmCommunityDao;
    }

    /**
     * Getter method for OrmChildrenDao .
     */
    public Dao<OrmChildren, Integer> getOrmChildrenDao() {
        if (mOrmChildrenDao == null) {
            try {
                mOrmChildrenDao = getDao(OrmChildren.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mOrmChildrenDao;
    }

    /**
     * 批量保存城市数据
     *
     * @param list 城市数据列表
     */
    public void saveLocationCityBatchTasks(final List<OrmCity> list) throws Exception {
        // The callable runs through callBatchTasks on the city DAO, and any exception it throws
        // propagates to the caller of this method.
        getOrmCityDao().callBatchTasks(new Callable<java.lang.Object>() {
            @Override
            public java.lang.Object call() throws Exception {
                for (OrmCity bean : list) {
                    // createIfNotExists skips a bean whose id already matches a stored row, so a
                    // repeated bean in the list or across calls is not inserted twice.
                    getOrmCityDao().createIfNotExists(bean);
                }
                return null;
            }
        });
    }
}
