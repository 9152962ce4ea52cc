/*
 * Defines the per-user schema at version one: downloaded books, their sections, annotations, and a
 * full-text search table over section content. The drop list also covers the diagnostics table,
 * which only UserSqliteHelper's upgrade steps create.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

public class UserSqliteCreateDropHelper implements ISqliteCreateDropHelper {

	@Override
	public String[] getVersionOneCreateStatements() {
		// The search table uses SQLite's FTS3 module so its content column supports full-text
		// MATCH queries.
		return new String[]{ "create table if not exists books " +
						    "(author text, code text, description text, " +
						    "imageLink text, downloadLink text, shortCode text, " + 
						    "title text, downloaded integer, annotationSyncTime integer, savedAsPath text );",
						
						"create table if not exists bookSections " +
						"(bookCode text, navPointId text, title text, " +
						"order_ integer, depth integer);",
						
						"create table if not exists annotations " +
						"(bookCode text, color text, content text, endPositionPath text, event integer, " +
						"guid text, lastUpdated integer, navPointId text, owner text, shared integer, startPositionPath text, type integer, dirty integer);",
						
						
						"create virtual table search using FTS3 (bookCode text, navPointId text, title text, content text);"};
	}

	@Override
	public String[] getAllVersionsDropStatements() {
		// The search table is dropped first and books near last; "if exists" keeps the drop from
		// failing on databases that never got a table.
		return new String[]{"drop table if exists search;",
							"drop table if exists annotations;",
							"drop table if exists bookSections;",
							"drop table if exists books;",
							"drop table if exists diagnostics;"};
	}
	
}
