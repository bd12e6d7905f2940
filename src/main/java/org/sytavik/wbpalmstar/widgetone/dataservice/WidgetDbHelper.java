/*
 * Opens the widget database and reads a widget's space status by its app id. open must be called
 * before execSql or loadWidget, which both use the database it stores.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: one row a widget, keyed by its app id. */
public final class WidgetDbHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;

    public WidgetDbHelper(Context context) {
        super(context, "widget.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE widget (appId TEXT PRIMARY KEY, spaceStatus INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void execSql(String sql) {
        db.execSQL(sql);
    }

    /** The widget of appId, its row written first when there is none. */
    public WidgetDataConfig loadWidget(String appId) {
        WidgetDataConfig widget = new WidgetDataConfig();
        widget.m_appId = appId;
        // Insert or ignore adds a row with space status 0 only when none exists, so the query
        // below finds a row unless the insert failed.
        db.execSQL("INSERT OR IGNORE INTO widget (appId) VALUES (?)", new Object[] {appId});
        Cursor cursor = db.rawQuery("SELECT spaceStatus FROM widget WHERE appId = ?", new String[] {appId});
        // When no row comes back, the widget keeps space status 0.
        if (cursor.moveToFirst()) {
            widget.m_spaceStatus = cursor.getInt(0);
        }
        cursor.close();
        return widget;
    }
}
