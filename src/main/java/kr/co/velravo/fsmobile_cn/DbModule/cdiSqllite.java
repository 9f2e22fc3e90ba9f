/*
 * Opens velravo.db through SQLiteOpenHelper and creates both tables from the DatabaseField
 * statements when the database is first made.
 */
package kr.co.velravo.fsmobile_cn.DbModule;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class cdiSqllite extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 2;  // 데이터 베이스 버전

	public static final String DATABASE_NAME = "velravo.db";

    public cdiSqllite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	db.execSQL(DatabaseField.PushDB._Create);
    	db.execSQL(DatabaseField.PushDB._UserCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(cdiSqllite.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
   
        // Both tables are dropped before onCreate rebuilds them, so stored push and user rows are
        // lost on upgrade; IF EXISTS avoids an error when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseField.PushDB.TABLENAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseField.PushDB.UserTable);
        onCreate(db);
    }
}
