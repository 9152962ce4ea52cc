/*
 * Defines the system database schema: a table of captured events stored as JSON with a processing
 * flag, and a users table of profile fields.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

public class SystemSqliteCreateDropHelper implements ISqliteCreateDropHelper {

	@Override
	public String[] getVersionOneCreateStatements() {
		// "if not exists" lets these run against a database that already has the tables without
		// failing.
		return new String[]{
				"CREATE TABLE IF NOT EXISTS eventCapture(id INTEGER PRIMARY KEY, eventJson TEXT, processing INTEGER);",
				"CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY, userDefinedId TEXT, firstName TEXT, " +
				   "lastName TEXT, emailAddress TEXT, avatarUrl TEXT, role TEXT );"
		};
	}

	@Override
	public String[] getAllVersionsDropStatements() {
		// Every table from create is listed, so drop followed by create rebuilds an empty schema.
		return new String[]{
			"drop table if exists eventCapture;",
			"drop table if exists users;"
		};
	}
	
}
