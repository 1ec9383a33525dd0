package com.galsazo;

import android.os.Environment;

import com.galsazo.util.BdwTable;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.File;

/**
 * Opens the app's local database (bdw.db in the "bdw" folder of external storage, beside
 * bdw.json), which holds the offline records of BdwTable.
 */
public class DatabaseBuilder {

    /**
     * Built per instance. Raising the version above 1 runs onUpgrade, which drops BdwTable and
     * every record held in it.
     */
    private final DbManager.DaoConfig config = new DbManager.DaoConfig()
            .setDbName("bdw.db")
            .setDbDir(new File(Environment.getExternalStorageDirectory(), "bdw"))
            .setDbVersion(1)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) throws DbException {
                    // The records are only a cache of unsent data, so an old table is dropped.
                    db.dropTable(BdwTable.class);
                }
            });

    /**
     * The database, or null when it cannot be opened.
     */
    public DbManager getDbManager() {
        try {
            return x.getDb(config);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }
}
