/*
 * Stores push messages in a local SQLite table and reads them back one page at a time, newest
 * message id first. Each save opens a writable connection, inserts one row stamped with the
 * current local time as formatted text, and closes the connection.
 */
package net.zalnoro.contacts.dbopration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalnoro.contacts.bean.PushMessage;
import net.zalnoro.contacts.bean.PushMessageShow;

public class SQLiteDAOImpl {
    private DBOpenHandler dbOpenHandler;

    public SQLiteDAOImpl(Context context) {
        super();
        // Database file name and schema version handed to DBOpenHandler, which supplies the
        // connections used below.
        dbOpenHandler = new DBOpenHandler(context, "dbzlcontacts.db", null, 2);
    }

    // 存储msg
    public void saveMSG(PushMessage pushMessage) {
        SQLiteDatabase db = dbOpenHandler.getWritableDatabase();
        // The time is stored as this formatted text, so it serves for display; ordering uses msgid
        // instead.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss ");
        Date sysDate = new Date(System.currentTimeMillis());
        String strDate = formatter.format(sysDate);

        db.execSQL("insert into msg (type,title,content,time,company) values(?,?,?,?,?)", new Object[] {
                pushMessage.type, pushMessage.title, pushMessage.content, strDate, pushMessage.company });

        db.close();
    }

    // 分页获取msg
    public List<PushMessageShow> findMessages(int pageIndex, int pageSize) {
        List<PushMessageShow> allMessagelist = new ArrayList<PushMessageShow>();
        PushMessageShow pushMessageShow = null;
        SQLiteDatabase db = dbOpenHandler.getReadableDatabase();
        // pageIndex counts from 1. For example, pageIndex 3 with pageSize 10 gives limit 10 offset
        // 20, which is the 21st to 30th rows in descending msgid order. A page past the end gives
        // an empty list.
        Cursor cursor = db.rawQuery("select * from msg order by msgid desc limit " + pageSize + " offset "
                + ((pageIndex - 1) * pageSize), null);
        while (cursor.moveToNext()) {
            int msgID = cursor.getInt(cursor.getColumnIndex("msgid"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            String company = cursor.getString(cursor.getColumnIndex("company"));
            pushMessageShow = new PushMessageShow(msgID, type, title, content, time, company);
            // 封装到一个列表中
            allMessagelist.add(pushMessageShow);
        }
        cursor.close();
        return allMessagelist;
    }

}
