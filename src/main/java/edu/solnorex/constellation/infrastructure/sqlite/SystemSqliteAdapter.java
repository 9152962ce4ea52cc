/*
 * Routes every adapter call to a single shared system database named "system.db", whatever user is
 * signed in or set with setDbUser.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import com.google.inject.Inject;

public class SystemSqliteAdapter extends SqliteAdapter {

	private static final String SYSTEM_DATABASE = "system.db";
	
	@Inject
	public SystemSqliteAdapter(SQLiteHelperProvider sqLiteHelperProvider) {
		super(sqLiteHelperProvider);
	}
	
	@Override
	public SqliteHelper getSqliteHelper(){
		// The provider lower-cases the name, so this always resolves to the cached "system.db"
		// helper.
		return sqLiteHelperProvider.get(SystemSqliteHelper.class, SYSTEM_DATABASE);
	}
}
