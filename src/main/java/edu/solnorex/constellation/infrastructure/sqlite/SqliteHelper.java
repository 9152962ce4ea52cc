/*
 * Wraps Android's SQLiteOpenHelper so each database opens lazily on first use and then keeps one
 * writable connection. Schema SQL comes from an ISqliteCreateDropHelper made from the class the
 * subclass passes in. When the file is first created, onCreate runs the version-one create
 * statements and then the subclass's onUpgrade from version -1, so new databases go through the
 * same upgrade steps as old ones. Subclasses supply onUpgrade and the version number.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import roboguice.inject.RoboApplicationProvider;

public abstract class SqliteHelper extends SQLiteOpenHelper {

	protected ISqliteCreateDropHelper createDropHelper;
	private int databaseVersion;
	private SQLiteDatabase database;
	
	public SqliteHelper(String name, int databaseVersion, Class<? extends ISqliteCreateDropHelper> createDropHelper, RoboApplicationProvider<Application> applicationProvider) {
		// The name becomes the database file name and the version is what Android compares to
		// decide whether onCreate or onUpgrade runs on open.
		super(applicationProvider.get(), name, null, databaseVersion);
		
		this.databaseVersion = databaseVersion;
		
		try {
			// The create/drop helper class needs an accessible no-argument constructor; if
			// creating it fails, the field stays null.
			this.createDropHelper = createDropHelper.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public void beginTransaction(){
		connectIfNecessary();
		database.beginTransaction();
	}
	
	/**
	 * These two use the connection opened by beginTransaction and do not open one themselves, so
	 * they must follow it.
	 */
	public void setTransactionSuccessful(){
		database.setTransactionSuccessful();
	}

	public void endTransaction(){
		database.endTransaction();
	}
	
	public void create(){
		connectIfNecessary();
		create(database);
	}
	
	/**
	 * Statements run in array order, so a table must come before anything that depends on it.
	 */
	public void create(SQLiteDatabase database){
		String[] createStatements = createDropHelper.getVersionOneCreateStatements();
		
		for(String statement : createStatements){
			database.execSQL(statement);
		}
	}
	
	public void drop(){
		connectIfNecessary();
		drop(database);
	}
	
	/**
	 * Removes tables from every version, so it also clears tables that only upgrade steps created.
	 */
	public void drop(SQLiteDatabase database){
		String[] dropStatements = createDropHelper.getAllVersionsDropStatements();
		
		for(String statement : dropStatements){
			database.execSQL(statement);
		}
	}
	
	public SQLiteStatement compileStatement(String sql){
		connectIfNecessary();
		return database.compileStatement(sql);
	}
	
	public int update(String table, ContentValues contentValues, String where, String[] whereArgs){
		connectIfNecessary();
		return database.update(table, contentValues, where, whereArgs);
	}
	
	public Cursor query(String table, String selection, String[] selectionArgs, String orderBy){
		connectIfNecessary();
		return database.query(table, null, selection, selectionArgs, null, null, orderBy);
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		connectIfNecessary();
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		connectIfNecessary();
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public Cursor query(String sql, String[] selectionArgs){
		connectIfNecessary();
		return database.rawQuery(sql, selectionArgs);
	}
	
	public long insert(String table, ContentValues contentValues){
		connectIfNecessary();
		return database.insert(table, null, contentValues);
	}
	
	public long insertOrThrow(String table, ContentValues contentValues){
		connectIfNecessary();
		return database.insertOrThrow(table, null, contentValues);
	}
	
	public int delete(String table, String where, String[] whereArgs){
		connectIfNecessary();
		return database.delete(table, where, whereArgs);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		create(database);
		// Passing -1 as the old version makes onUpgrade run every step, e.g. a new user database
		// at version 4 gets the version-one tables and then all its added columns and tables.
		onUpgrade(database, -1, databaseVersion);
	}

	/**
	 * If opening fails the error is thrown and the field stays null, so the next call tries again.
	 */
	private void connectIfNecessary() {
		if(database == null){
			try {
				database = getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Overrides the cached connection, which connectIfNecessary then uses instead of opening its
	 * own.
	 */
	public void setDatabase(SQLiteDatabase database){
		this.database = database;
	}
	
	/**
	 * Only changes the new version passed to onUpgrade from onCreate; the version given to
	 * SQLiteOpenHelper at construction stays the same.
	 */
	public void setDatabaseVersion(int databaseVersion){
		this.databaseVersion = databaseVersion;
	}

	@Override
	public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
