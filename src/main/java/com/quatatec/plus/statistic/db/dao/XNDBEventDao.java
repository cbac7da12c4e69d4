/*
 * Reads and writes rows of the XNDBEventDatabase table through one shared SQLiteOpenHelper. Every
 * public method is synchronized on the DAO, and XNDBEventDatabase holds a single DAO, so calls
 * made through it run one at a time. insert adds one row. The three queries filter on the url tag
 * and all go through the private query, which returns rows in id order. update and delete change
 * many rows by id, each inside one transaction.
 */
package com.quatatec.plus.statistic.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quatatec.plus.statistic.db.bean.XNDBEventBean;
import com.quatatec.plus.statistic.db.database.XNDBEventDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes event rows; every value goes in as a parameter.
 */
public final class XNDBEventDao {

    private final SQLiteOpenHelper helper;

    public XNDBEventDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * The bean's id is not written: the column is AUTOINCREMENT, so SQLite assigns it, which is
     * why callers such as EventReporter pass 0.
     */
    public synchronized void insert(XNDBEventBean bean) {
        ContentValues values = new ContentValues();
        values.put("event", bean.getEvent());
        values.put("url", bean.getUrl());
        helper.getWritableDatabase().insert(XNDBEventDatabase.TABLE, null, values);
    }

    /** Rows whose url tag equals url. */
    public synchronized List<XNDBEventBean> queryEvents(String url) {
        return query("url = ?", url);
    }

    /** Rows whose url tag matches a LIKE pattern. */
    public synchronized List<XNDBEventBean> queryLikeEvents(String pattern) {
        // The pattern goes in as a bound argument, so % and _ in it act as wildcards while quotes
        // need no escaping.
        return query("url LIKE ?", pattern);
    }

    /** Rows tagged with either url. */
    public synchronized List<XNDBEventBean> queryAllEvents(String url1, String url2) {
        // Fetches the rows of both streams in one query, still ordered by id.
        return query("url IN (?, ?)", url1, url2);
    }

    /** Writes back the url tag of each row. */
    public synchronized void update(List<XNDBEventBean> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction covers the whole list, so either every tag is written or, if an update
        // throws, none is, because endTransaction without setTransactionSuccessful rolls back.
        db.beginTransaction();
        try {
            for (XNDBEventBean bean : events) {
                ContentValues values = new ContentValues();
                values.put("url", bean.getUrl());
                // A bean whose id no longer exists updates zero rows and raises no error.
                db.update(XNDBEventDatabase.TABLE, values, "id = ?", new String[]{String.valueOf(bean.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void delete(List<XNDBEventBean> events) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (XNDBEventBean bean : events) {
                // Null entries are skipped, so the other rows in the list are still deleted.
                if (bean != null) {
                    db.delete(XNDBEventDatabase.TABLE, "id = ?", new String[]{String.valueOf(bean.getId())});
                }
            }
            // Reached only when no delete threw; it marks the work to be committed by
            // endTransaction in the finally block.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<XNDBEventBean> query(String selection, String... args) {
        List<XNDBEventBean> events = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws. Sorting by the
        // AUTOINCREMENT id returns rows in the order they were inserted.
        try (Cursor cursor = helper.getReadableDatabase().query(XNDBEventDatabase.TABLE,
                new String[]{"id", "event", "url"}, selection, args, null, null, "id")) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above: 0 is id, 1 is event, 2 is url.
                events.add(new XNDBEventBean(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        // An empty list, never null, when nothing matches.
        return events;
    }
}
