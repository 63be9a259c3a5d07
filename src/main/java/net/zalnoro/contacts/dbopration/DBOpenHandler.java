/*
 * Owns the msg table of pushed messages; the caller gives the database name and version, and
 * SQLiteOpenHelper runs onCreate on first open and onUpgrade when the version rises.
 */
package net.zalnoro.contacts.dbopration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 消息数据库，表msg保存收到的推送消息
 */
public class DBOpenHandler extends SQLiteOpenHelper {

	public DBOpenHandler(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite assigns msgid when an insert leaves it out.
		db.execSQL("create table if not exists msg (msgid integer primary key autoincrement,"
				+ " type integer, title varchar(200), content text, time varchar(50), company varchar(200))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The messages are only a local copy, so an upgrade starts the table again.
		db.execSQL("drop table if exists msg");
		onCreate(db);
	}
}
