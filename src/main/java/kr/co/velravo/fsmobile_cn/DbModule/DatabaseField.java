/*
 * Defines the column names and CREATE TABLE statements for two SQLite tables: a push table with
 * five nullable text columns, and a user table holding userid and comp_cd.
 */
package kr.co.velravo.fsmobile_cn.DbModule;

import android.provider.BaseColumns;

public final class DatabaseField {
	
	
	public static final class PushDB implements BaseColumns{
		public static final String PUSH_LINK = "push_link";
		public static final String DEVICE_TOKEN = "device_token";
		public static final String PUSH_ID = "push_id";
		public static final String PUSH_MSG = "push_msg";
		public static final String OS_DIV_CD = "os_div_cd";
		
		public static final String TABLENAME = "PushDBTable";
		public static final String UserTable = "TB_USER";
		
		public static final String _Create = "create table "+TABLENAME+" ("
				+PUSH_LINK+" text NULL, "
				+DEVICE_TOKEN+" text NULL, "
				+PUSH_ID+" text NULL, "
				+PUSH_MSG+" text NULL, "
				+OS_DIV_CD+" text NULL "
				+");";
		/**
		 * The user table's column names are written here as literals, not constants, so any code
		 * that queries this table must spell them exactly the same way.
		 */
		public static final String _UserCreate = "create table "+UserTable+" ("
				+"userid"+" text NULL, "
				+"comp_cd"+" text NULL "
				+");";
		
		
		
	}
}
