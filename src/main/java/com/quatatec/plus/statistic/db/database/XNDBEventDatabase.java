/*
 * Opens the SQLite file that holds the event table at schema version 1, through a singleton
 * created on first use that needs ConfigManager's application as its context. The helper owns one
 * XNDBEventDao, so every caller shares the same DAO and its lock.
 */
package com.quatatec.plus.statistic.db.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatatec.plus.statistic.core.ConfigManager;
import com.quatatec.plus.statistic.db.dao.XNDBEventDao;

/**
 * The event table: events wait here until the collector has taken them.
 */
public final class XNDBEventDatabase extends SQLiteOpenHelper {

    public static final String TABLE = "xn_event";
    /**
     * Volatile, so a thread doing the unlocked null check in getInstance sees either null or a
     * fully built helper.
     */
    public static volatile XNDBEventDatabase instance;

    /**
     * The DAO only stores the helper and opens the database later, on first use, so passing this
     * from a field initializer is enough.
     */
    private final XNDBEventDao dao = new XNDBEventDao(this);

    /** Null until ConfigManager.preInit has bound the application. */
    public static XNDBEventDatabase getInstance() {
        // Until ConfigManager has an application this returns null without locking. The second
        // null check inside the lock stops two threads from creating two helpers.
        if (instance == null && ConfigManager.getInstance().application != null) {
            synchronized (XNDBEventDatabase.class) {
                if (instance == null) {
                    instance = new XNDBEventDatabase(ConfigManager.getInstance().application);
                }
            }
        }
        return instance;
    }

    private XNDBEventDatabase(Context context) {
        super(context, "xn_plus_event.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created. AUTOINCREMENT means ids only grow and are
        // never reused, which keeps the DAO's id ordering equal to insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public XNDBEventDao getXNEventsDao() {
        return dao;
    }
}
