/*
 * Gives repositories one entry point for SQLite work: transactions, compiled statements, queries,
 * inserts, updates and deletes. Each call looks up the SqliteHelper again through the provider and
 * forwards to it, either for a user named by setDbUser or, by default, for the signed-in user.
 * Small helpers build string selection arguments and bind nullable strings.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;

public class SqliteAdapter {
	
	private String dbName = null;
	protected SQLiteHelperProvider sqLiteHelperProvider;
	
	@Inject
	public SqliteAdapter(SQLiteHelperProvider sqLiteHelperProvider){
		this.sqLiteHelperProvider = sqLiteHelperProvider;
	}
	
	/**
	 * Once set, every later call on this adapter uses that user's database instead of the
	 * signed-in user's.
	 */
	public void setDbUser(String username){
		this.dbName = username;
	}
	
	/**
	 * The helper is resolved on every call, so dbName must not change between beginTransaction and
	 * endTransaction or the calls would reach different databases.
	 */
	public SqliteHelper getSqliteHelper(){
		if (dbName != null){
			return sqLiteHelperProvider.get(UserSqliteHelper.class, dbName);
		}
		return sqLiteHelperProvider.get();
	}
	
	/**
	 * Call setTransactionSuccessful and endTransaction on this adapter after this, in that order;
	 * only beginTransaction opens the connection.
	 */
	public void beginTransaction(){
		getSqliteHelper().beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		getSqliteHelper().setTransactionSuccessful();
	}

	public void endTransaction(){
		getSqliteHelper().endTransaction();
	}

	public SQLiteStatement compileStatement(String sql){
		return getSqliteHelper().compileStatement(sql);
	}

	/**
	 * SQLite selection arguments are strings, so numeric ids are converted with String.valueOf,
	 * e.g. 42 becomes "42".
	 */
	public String[] getSelectionArgs(String selectionArg){
		return new String[]{selectionArg};
	}

	public String[] getSelectionArgs(long selectionArg){
		return new String[]{String.valueOf(selectionArg)};
	}

	public String[] getSelectionArgs(String selectionArg1, String selectionArg2){
		return new String[]{selectionArg1, selectionArg2};
	}

	public String[] getSelectionArgs(long selectionArg1, long selectionArg2){
		return new String[]{String.valueOf(selectionArg1), String.valueOf(selectionArg2)};
	}

	public String[] getSelectionArgs(long selectionArg1, String selectionArg2){
		return new String[]{String.valueOf(selectionArg1), selectionArg2};
	}

	public String[] getSelectionArgs(String selectionArg1, long selectionArg2){
		return new String[]{selectionArg1, String.valueOf(selectionArg2)};
	}

	/**
	 * Android's bindString rejects null, so null values are bound as SQL NULL instead.
	 */
	public void bindStringOrNull(SQLiteStatement statement, int index, String value){
		if (value == null){ 
			statement.bindNull(index);
		}
		else {
			statement.bindString(index, value);
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		return getSqliteHelper().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		return getSqliteHelper().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	/**
	 * Shorter overloads pass null for columns, grouping and having, which selects all columns with
	 * no grouping.
	 */
	public Cursor query(String table, String selection, String[] selectionArgs, String orderBy){
		return query(table, null, selection, selectionArgs, null, null, orderBy);
	}
	
	public Cursor query(String table, String selection, String[] selectionArgs){
		return query(table, null, selection, selectionArgs, null, null, null);
	}
	
	public Cursor query(String table, String orderBy){
		return query(table, null, null, null, null, null, orderBy);
	}
	
	/**
	 * Runs the SQL as written, with "?" placeholders filled from selectionArgs in order.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs){
		return getSqliteHelper().query(sql, selectionArgs);
	}

	public long insert(String table, ContentValues values){
		return getSqliteHelper().insert(table, values);
	}

	/**
	 * Unlike insert, which returns -1 on failure, this surfaces the SQLException to the caller.
	 */
	public long insertOrThrow(String table, ContentValues values){
		return getSqliteHelper().insertOrThrow(table, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return getSqliteHelper().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs){
		return getSqliteHelper().delete(table, whereClause, whereArgs);
	}

	/**
	 * A null where clause deletes every row in the table.
	 */
	public int delete(String table){
		return delete(table, null, null);
	}
}
