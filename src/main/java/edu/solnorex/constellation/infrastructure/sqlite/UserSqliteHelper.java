/*
 * Opens one user's database at schema version 4 and brings older or newly created databases up to
 * it step by step. Each step adds columns to books or creates the diagnostics table, and all of it
 * runs in one transaction so a failed step leaves the schema unchanged.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

import roboguice.inject.RoboApplicationProvider;

public class UserSqliteHelper extends SqliteHelper {

	public static final int DATABASE_VERSION = 4; 
	
	@Inject
	public UserSqliteHelper(String dbname, RoboApplicationProvider<Application> applicationProvider) {
		super(dbname, DATABASE_VERSION, UserSqliteCreateDropHelper.class, applicationProvider);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.beginTransaction();
		try{
			// cases fall through so each older version gets every later step
			switch (oldVersion) {
				case -1:
				case 0:
				case 1:
					database.execSQL("alter table books add column containsDiagnostics integer");
					database.execSQL("alter table books add column diagnosticsSyncTime integer");
					database.execSQL("create table if not exists diagnostics " +
							"(id integer primary key, bookCode text, assessmentId integer, navPointId text, " +
							"chapterTitle text, assesmentType text, correctPercentage integer, gradedDate integer, " +
							"guid text, correctQuestions integer, totalQuestions integer, userName text, answers text );");
				case 2:
					database.execSQL("alter table books add column id integer");
				case 3:
					database.execSQL("alter table books add column publicationVersion integer");
					database.execSQL("alter table books add column versionNumber integer");
				break;
			}
			// Reached only if every statement succeeded; after a throw endTransaction rolls the
			// whole upgrade back.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
