/*
 * Defines the app's local SQLite schema of nine tables and opens it through one shared
 * SQLiteOpenHelper. Each CREATE statement is built from the table and column name constants, so
 * queries elsewhere can use the same constants and match the schema. The framework calls onCreate
 * when the database file has no tables yet. It calls onUpgrade when the stored version is lower
 * than DATABASE_VERSION, and onUpgrade drops every table and runs onCreate again, so a version
 * bump empties all nine tables instead of migrating them.
 */
package com.lordalor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which wipes and
	 * rebuilds every table here. A stored version above it reaches SQLiteOpenHelper's default
	 * onDowngrade, which throws.
	 */
	public static final int DATABASE_VERSION = 23;
	public static final String DATABASE_NAME = "whinfo.db";
	/**
	 * Joins column definitions in some CREATE strings, while others write the comma inline; both
	 * produce the same SQL.
	 */
	public static final String COMMA_SEP = ",";
	/**
	 * These instance fields can use constants declared further down because those are static final
	 * compile-time constants, inlined before any instance exists. LONG columns get NUMERIC
	 * affinity under SQLite's type-name rules (the name contains no INT), so integer values are
	 * still stored as integers. AUTOINCREMENT gives each inserted login row a new id that is never
	 * reused.
	 */
	private String SQL_CREATE_TABLE_LOGIN ="CREATE TABLE IF NOT EXISTS "+TABLE_LOGIN+" ("
											+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
											+COLUMN_ORG_ID+" LONG,"
											+COLUMN_ORG_NAME+" TEXT,"
											+COLUMN_USER_ID+" LONG,"
											+COLUMN_TOKEN_ID+" TEXT,"
											+COLUMN_USER_NAME+" TEXT,"
											+COLUMN_ORG_ROLE+" TEXT,"
											+COLUMN_FIREBASE_TOKEN+" TEXT,"
											+COLUMN_LAST_SYSTEM_TIMESTAMP+" LONG"
											+");";
	/**
	 * There is no primary key or unique constraint, so several rows can share the same chatId,
	 * chatType and messageId.
	 */
	private String SQL_CREATE_TABLE_FILE_INFO = "CREATE TABLE IF NOT EXISTS "+TABLE_FILE_INFO+" ("
											+COLUMN_ORG_ID+" LONG"+COMMA_SEP
											+COLUMN_USER_ID+" LONG"+COMMA_SEP
											+COLUMN_CHAT_ID+" LONG"+COMMA_SEP
											+COLUMN_CHAT_TYPE+" INTEGER"+COMMA_SEP
											+COLUMN_MESSAGE_ID+" LONG"+COMMA_SEP
											+COLUMN_FILE_NAME+" TEXT"+COMMA_SEP
											+COLUMN_FILE_PATH+" TEXT"+");";
	/**
	 * Only an auto-incremented id and a LONG timestamp, so each insert adds a new row.
	 */
	private String SQL_CREATE_TABLE_BROADCAST_INFO = "CREATE TABLE IF NOT EXISTS "+TABLE_BROADCAST_INFO+" ("
											+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
											+COLUMN_TIMESTAMP+" LONG"
											+");";	
	
	//table creation strings
	private String SQL_CREATE_TABLE_USERS = "CREATE TABLE IF NOT EXISTS "+TABLE_USERS+" ("
											 +COLUMN_USER_ID+" INTEGER PRIMARY KEY"+COMMA_SEP
											 +COLUMN_CONTACT_ID+" INTEGER"+COMMA_SEP
											 +COLUMN_USER_NAME+" TEXT"+COMMA_SEP
											 +COLUMN_FIRST_NAME+" TEXT"+COMMA_SEP
											 +COLUMN_LAST_NAME+" TEXT"+COMMA_SEP
											 +COLUMN_ABOUT+" TEXT"+COMMA_SEP
											 +COLUMN_ORG_ROLE+" TEXT"+COMMA_SEP		 
											 +COLUMN_AVATAR+" TEXT"+COMMA_SEP
											 +COLUMN_EMAIL+" TEXT"+COMMA_SEP		 
											 +COLUMN_IS_VALID +" INTEGER DEFAULT 0"
											 +");";
	/**
	 * groupId INTEGER PRIMARY KEY aliases the rowid, so inserting an existing groupId fails with a
	 * constraint error unless a conflict algorithm such as replace is given. created and updated
	 * are stored as TEXT, not numbers.
	 */
	private String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE IF NOT EXISTS "+TABLE_GROUPS+" ("
											 +COLUMN_GROUP_ID+" INTEGER PRIMARY KEY"+COMMA_SEP
											 +COLUMN_GROUP_NAME+" TEXT"+COMMA_SEP
											 +COLUMN_GROUP_PURPOSE+" TEXT"+COMMA_SEP
											 +COLUMN_CREATED+" TEXT"+COMMA_SEP
											 +COLUMN_UPDATED+" TEXT"+COMMA_SEP
											 +COLUMN_CREATED_BY+" INTEGER"+COMMA_SEP
											 +COLUMN_GROUP_PIC_URL+" TEXT"+COMMA_SEP
											 +COLUMN_THUMB_COLOR+" INTEGER"
											 +");";
	/**
	 * With no primary key, the schema doesn't stop two rows for one chatId and chatType. The three
	 * flags default to 0 when an insert omits them. lastMsgTimestamp is TEXT, so ordering by it
	 * compares strings, and "9" sorts after "10".
	 */
	private String SQL_CREATE_TABLE_CHATS = "CREATE TABLE IF NOT EXISTS "+TABLE_CHATS+" ("
											 +COLUMN_CHAT_ID+" INTEGER NOT NULL"+COMMA_SEP
											 +COLUMN_CHAT_TYPE+" INTEGER NOT NULL"+COMMA_SEP
											 +COLUMN_LAST_MESSAGE_TIMESTAMP+" TEXT"+COMMA_SEP
											 +COLUMN_IS_SYNCED+" INTEGER DEFAULT 0"+COMMA_SEP
											 +COLUMN_IS_MUTE+" INTEGER DEFAULT 0"+COMMA_SEP
											 +COLUMN_IS_LOADED_TO_END+" INTEGER DEFAULT 0"
											 +");";
	/**
	 * An insert that omits isDeleted or isPushed gets 1 in those columns, while the other flags
	 * default to 0. senderUserId is NOT NULL with no default, so an insert without it fails.
	 */
	private String SQL_CREATE_TABLE_MESSAGES = "CREATE TABLE IF NOT EXISTS "+TABLE_MESSAGES+" ("
											 +COLUMN_MESSAGE_ID+" INTEGER DEFAULT 0"+COMMA_SEP
											 +COLUMN_CHAT_ID+" INTEGER DEFAULT 0"+COMMA_SEP
											 +COLUMN_CHAT_TYPE+" INT DEFAULT 0"+COMMA_SEP
											 +COLUMN_TEMP_ID+" INT"+COMMA_SEP
											 +COLUMN_MESSAGE+" TEXT"+COMMA_SEP
											 +COLUMN_SIMPLE_MESSAGE+" TEXT"+COMMA_SEP
											 +COLUMN_CREATED+" TEXT"+COMMA_SEP
											 +COLUMN_UPDATED+" TEXT"+COMMA_SEP
											 +COLUMN_IS_DELETED+" INT DEFAULT 1"+COMMA_SEP		 
											 +COLUMN_IS_POST+" INT DEFAULT 0"+COMMA_SEP		 
											 +COLUMN_IS_FILE+" INT DEFAULT 0"+COMMA_SEP		 
											 +COLUMN_FILE_SIZE+" INT DEFAULT 0"+COMMA_SEP		 
											 +COLUMN_FILE_ID+" INT"+COMMA_SEP		 
											 +COLUMN_SENDER_USER_ID+" INT NOT NULL"+COMMA_SEP
											 +COLUMN_IS_READ+" INT DEFAULT 0"+COMMA_SEP
											 +COLUMN_IS_PUSHED+" INT DEFAULT 1"
											 +");";
	/**
	 * chatId is required, but with no key one chat can hold several draft rows.
	 */
	private String SQL_CREATE_TABLE_DRAFT_MESSAGES = "CREATE TABLE IF NOT EXISTS "+TABLE_DRAFT_MESSAGES+" ("
														+COLUMN_CHAT_ID+" INTEGER NOT NULL"+COMMA_SEP
														+COLUMN_CHAT_TYPE+" INTEGER"+COMMA_SEP
														+COLUMN_MESSAGE+" TEXT"
														+")";
	/**
	 * The schema allows the same group and user pair more than once. isAdmin defaults to 0.
	 */
	private String SQL_CREATE_TABLE_GROUP_PARTICIPANTS = "CREATE TABLE IF NOT EXISTS "+TABLE_GROUP_PARTICIPANTS+" ("
														 +COLUMN_GROUP_ID+" INTEGER NOT NULL"+COMMA_SEP
														 +COLUMN_USER_ID+" INTEGER NOT NULL"+COMMA_SEP
														 +COLUMN_IS_ADMIN+" INTEGER DEFAULT 0"
														 +")";
	
	//table names
	public static final String TABLE_LOGIN = "tb_login";
	public static final String TABLE_FILE_INFO = "tb_file_info";
	public static final String TABLE_BROADCAST_INFO = "tb_broadcast_info";
	public static final String TABLE_USERS = "tb_users";
	public static final String TABLE_GROUPS = "tb_groups";
	public static final String TABLE_CHATS = "tb_chats";
	public static final String TABLE_MESSAGES = "tb_messages";
	public static final String TABLE_DRAFT_MESSAGES = "tb_drafts";
	public static final String TABLE_GROUP_PARTICIPANTS = "tb_group_participants";
	
	
	//table column names
	
	//reusable columns
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_SIMPLE_MESSAGE = "simpleMessage";
	public static final String COLUMN_CHAT_ID = "chatId";
	public static final String COLUMN_CHAT_TYPE = "chatType";
	public static final String COLUMN_TEMP_ID = "tempId";
	public static final String COLUMN_MESSAGE_ID = "messageId";
	public static final String COLUMN_ORG_ID = "orgId";
	public static final String COLUMN_ORG_NAME = "orgName";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_USER_NAME = "userName";
	public static final String COLUMN_TOKEN_ID = "tokenId";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_UPDATED = "updated";
	public static final String COLUMN_CREATED_BY = "createdBy";
	public static final String COLUMN_AVATAR = "avatar";
	public static final String COLUMN_THUMB_COLOR ="thumbColor";
	public static final String COLUMN_FIRST_NAME = "firstName";
	public static final String COLUMN_LAST_NAME = "lastName";
	/**
	 * fullName is not a column of any table created in onCreate.
	 */
	public static final String COLUMN_FULL_NAME ="fullName";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_ABOUT = "about";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_CONTACT_ID = "contactId";
	public static final String COLUMN_IS_DELETED = "isDeleted";
	public static final String COLUMN_IS_POST = "isPost";	
	public static final String COLUMN_IS_FILE = "isFile";	
	public static final String COLUMN_FILE_SIZE = "fileSize";
	public static final String COLUMN_FILE_ID = "fileId";
	public static final String COLUMN_FILE_NAME = "fileName";
	/**
	 * The constant says FILE_PATH, but the stored column is localFilePath, and SQL built from the
	 * constant uses that name.
	 */
	public static final String COLUMN_FILE_PATH = "localFilePath";
	public static final String COLUMN_RECIPIENT_USER_ID="recipientUserId";
	public static final String COLUMN_SENDER_USER_ID = "senderUserId";
	public static final String COLUMN_IS_ADMIN = "isAdmin";
	
	//login table columns
	public static final String COLUMN_ORG_ROLE = "orgRole";	
	public static final String COLUMN_FIREBASE_TOKEN = "firebase_token";
	/**
	 * The column is named lastSystemKey although the constant says timestamp. It is declared LONG
	 * in tb_login.
	 */
	public static final String COLUMN_LAST_SYSTEM_TIMESTAMP = "lastSystemKey";
	
	
	//user table columns	
	public static final String COLUMN_IS_VALID ="isValid";
	
	//group table columns
	public static final String COLUMN_GROUP_ID ="groupId";
	public static final String COLUMN_GROUP_NAME = "groupName";
	public static final String COLUMN_GROUP_PURPOSE = "groupPurpose";	
	public static final String COLUMN_GROUP_PIC_URL = "groupPicUrl";
	
	//chat table columns
	public static final String COLUMN_LAST_MESSAGE_TIMESTAMP = "lastMsgTimestamp";
	public static final String COLUMN_IS_SYNCED = "isSynced";	
	public static final String COLUMN_IS_MUTE = "isMute";	
	public static final String COLUMN_IS_READ = "isRead";
	/**
	 * unreadCount, lastReadMessageId and the c- and g-prefixed names below are not columns of any
	 * table created in this class.
	 */
	public static final String COLUMN_UNREAD_COUNT = "unreadCount";
	public static final String COLUMN_LAST_READ_MESSAGE_ID = "lastReadMessageId";
	public static final String COLUMN_IS_PUSHED = "isPushed";
	public static final String COLUMN_IS_LOADED_TO_END ="isLoadedToEnd";
	
	public static final String COLUMN_C_USER_ID = "cUserId";
	public static final String COLUMN_C_USER_NAME = "cUserName";
	public static final String COLUMN_C_FIRST_NAME = "cFirstName";
	public static final String COLUMN_C_LAST_NAME = "cLastName";
	public static final String COLUMN_C_AVATAR = "cAvatar";
	public static final String COLUMN_UPLOAD_ID = "uploadId";
	
	public static final String COLUMN_G_CREATED = "gCreated";
	public static final String COLUMN_G_UPDATED = "gUpdated";
	
	
	
	/**
	 * Lazily created by getInstance and then shared by every caller in the process.
	 */
	private static SqlHelper instance;
	
	/**
	 * Synchronized so two threads calling at once can't build two helpers. Only the first call's
	 * context reaches the constructor, and contexts passed later are ignored.
	 */
	public static synchronized SqlHelper getInstance(Context context) {
		if (instance == null)
			instance = new SqlHelper(context);
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to get a helper. A null CursorFactory makes SQLite
	 * use its default cursor.
	 */
	private SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * No table references another, so the order of these statements doesn't matter. IF NOT EXISTS
	 * lets onUpgrade call this again without errors.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_LOGIN);
		db.execSQL(SQL_CREATE_TABLE_FILE_INFO);
		db.execSQL(SQL_CREATE_TABLE_BROADCAST_INFO);
		db.execSQL(SQL_CREATE_TABLE_USERS);
		db.execSQL(SQL_CREATE_TABLE_GROUPS);
		db.execSQL(SQL_CREATE_TABLE_CHATS);
		db.execSQL(SQL_CREATE_TABLE_MESSAGES);						
		db.execSQL(SQL_CREATE_TABLE_DRAFT_MESSAGES);
		db.execSQL(SQL_CREATE_TABLE_GROUP_PARTICIPANTS);		
	}

	/**
	 * oldVersion and newVersion are ignored: going from 22 or from 1 to 23 behaves the same, and
	 * every table comes back empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_LOGIN);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_FILE_INFO);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_BROADCAST_INFO);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MESSAGES);						
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_DRAFT_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_GROUP_PARTICIPANTS);
		// Runs only after all nine DROPs, so each table is rebuilt with the current column set.
		onCreate(db);
	}
	

}
