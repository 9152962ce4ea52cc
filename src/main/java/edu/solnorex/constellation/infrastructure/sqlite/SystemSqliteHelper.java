/*
 * Opens the shared system database at schema version 1, building its tables from
 * SystemSqliteCreateDropHelper.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import roboguice.inject.RoboApplicationProvider;

public class SystemSqliteHelper extends SqliteHelper {

	public static final int DATABASE_VERSION = 1; 
	
	@Inject
	public SystemSqliteHelper(String dbname, RoboApplicationProvider<Application> applicationProvider) {
		super(dbname, DATABASE_VERSION, SystemSqliteCreateDropHelper.class, applicationProvider);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// The version-1 schema comes only from the create statements, so this transaction runs no
		// schema changes.
		database.beginTransaction();
		try{
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

}
