/*
 * Creates and caches one SqliteHelper per helper class and lower-cased database name, so every
 * caller asking for the same pair shares one open-helper instance. The no-argument get serves the
 * signed-in user's UserSqliteHelper, named after the username from ApplicationState. New helpers
 * are built by reflection through a public constructor taking the name and the application
 * provider.
 */
package edu.solnorex.constellation.infrastructure.sqlite;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import edu.solnorex.constellation.infrastructure.ApplicationState;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.RoboApplicationProvider;

@Singleton
public class SQLiteHelperProvider implements Provider<SqliteHelper>{
	
	private ApplicationState applicationState;
	private RoboApplicationProvider<Application> applicationProvider;
	/**
	 * Static, so the cache is shared by every instance of this provider.
	 */
	private static Map<Class<?>, Map<String,SqliteHelper>> sqliteHelpers = new HashMap<Class<?>, Map<String,SqliteHelper>>();
	
	@Inject
	public SQLiteHelperProvider(ApplicationState applicationState, RoboApplicationProvider<Application> applicationProvider) {
		this.applicationState = applicationState;
		this.applicationProvider = applicationProvider;
	}
	
	@Override
	public SqliteHelper get() {
		// The current username picks the database, so a different signed-in user gets a separate
		// helper and database file.
		return get(UserSqliteHelper.class, applicationState.getUsername().toLowerCase(Locale.getDefault()));
	}
	
	/**
	 * Synchronized so two threads asking for the same pair cannot both construct a helper.
	 */
	public synchronized SqliteHelper get(Class<? extends SqliteHelper> sqliteHelperClass, String username){
		if(!sqliteHelpers.containsKey(sqliteHelperClass)){
			sqliteHelpers.put(sqliteHelperClass, new HashMap<String, SqliteHelper>());
		}
		Map<String,SqliteHelper> sqliteHelpersForClass = sqliteHelpers.get(sqliteHelperClass);
		// Names are lower-cased before lookup, so "Reader" and "reader" map to the same helper and
		// database.
		username = username.toLowerCase(Locale.getDefault());
		if(!sqliteHelpersForClass.containsKey(username)){
			sqliteHelpersForClass.put(username, newInstance(sqliteHelperClass, username));
		}
		return sqliteHelpersForClass.get(username);
	}

	private SqliteHelper newInstance(Class<?> sqliteHelperClass, String username) {
		try {
			// Requires a public (String, RoboApplicationProvider) constructor on the helper class,
			// which UserSqliteHelper and SystemSqliteHelper both declare.
			return (SqliteHelper) sqliteHelperClass.getConstructor(String.class, RoboApplicationProvider.class).newInstance(username, applicationProvider);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} 
		return null;
	}
}
