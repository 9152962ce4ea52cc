/*
 * Supplies the SQL a helper runs to build a fresh schema and to remove every table any schema
 * version has created.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

public interface ISqliteCreateDropHelper {
	String[] getVersionOneCreateStatements();
	String[] getAllVersionsDropStatements();
}
