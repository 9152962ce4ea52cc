/*
 * Runs once to move downloaded book files from the shared storage root into per-user folders. The
 * app's databases that hold all of the expected tables count as user databases, keyed by database
 * name, and that name is used as the username. Each top-level file in the root is copied into the
 * folder of every user whose books table lists the file's base name, and that user's savedAsPath
 * is rewritten when the file is a zip. The databases are then closed and a completion flag is set
 * so later calls return at once. All four fields are field-injected and must be filled before
 * migrateIfNecessary runs.
 */
package edu.solnorex.constellation.infrastructure;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.proxies.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import roboguice.util.Ln;

public class MigrateFolderStructure {

    private static final String TAG = MigrateFolderStructure.class.getName();

    @Inject
    Environment environment;

    @Inject
    Application application;

    @Inject
    FileProxy fileProxy;

    @Inject
    ApplicationState applicationState;

    public void migrateIfNecessary() {
        if (applicationState.isStorageMigrationCompleted()) {
            return;
        }

        Map<String, SQLiteDatabase> userDatabases = getUserDatabases();
        // The user databases stay open from here until closeUserDatabases, because
        // updateBookPathInDb writes to them.
        HashMap<String, Set<String>> bookList = getBooksByUser(userDatabases);

        Set<File> downloadedFiles = getDownloadedFiles();

        for (File file : downloadedFiles) {
            // Empty files are not copied but are still deleted below.
            // A file that could not be copied for some user is kept, with that user's old path.
            boolean copyFailed = false;
            if (file.length() > 0) {
                // The base name is compared with book codes, for example "chem101.zip" gives
                // "chem101".
                String book = filenameWithoutExtension(file.getName());
                for (String username : bookList.keySet()) {
                    Set<String> bookFilenames = bookList.get(username);
                    if (bookFilenames.contains(book)) {
                        if (!copyFileToUserDirectory(file, username)) {
                            copyFailed = true;
                        } else if (isZip(file)) {
                            // Non-zip files are copied, but no database path changes for them.
                            updateBookPathInDb(username, userDatabases.get(username), book, file.getName());
                        }
                    }
                }
            }
            // Every other top-level file in the root is deleted, whether or not any user claimed it.
            if (!copyFailed) fileProxy.delete(file);
        }

        closeUserDatabases(userDatabases);
        // The flag is set even when some copies failed, so files kept back are not retried on a
        // later run.
        applicationState.setStorageMigrationCompleted(true);
    }

    private boolean isZip(File file) {
        return file.getName().toLowerCase(Locale.getDefault()).endsWith(".zip");
    }

    private File newBookDirectory(String username) {
        File bookDirectory = fileProxy.getFile(environment.getStorageRootDir(), username.toLowerCase(Locale.getDefault()));
        if (!bookDirectory.exists()) {
            fileProxy.mkdir(bookDirectory);
        }
        return bookDirectory;
    }

    private void updateBookPathInDb(String username, SQLiteDatabase database, String book, String zipFilename) {
        File bookDirectory = newBookDirectory(username);

        File bookFile = fileProxy.getFile(bookDirectory, zipFilename);
        // zipFilename comes from an existing file's name, so the empty check only guards direct
        // misuse.
        if (zipFilename.length() > 0) {
            // Bound arguments keep the path and the code out of the SQL text.
            database.execSQL("UPDATE books SET savedAsPath = ? WHERE code = ?",
                    new String[]{bookFile.getPath(), book});
        }
    }

    private boolean copyFileToUserDirectory(File sourceFile, String username) {
        File bookDirectory = newBookDirectory(username);
        File destinationPath = null;
        try {
            destinationPath = fileProxy.getFile(bookDirectory, sourceFile.getName());
            fileProxy.copyFile(sourceFile, destinationPath);
        } catch (IOException e) {
            // A failed copy is logged and reported as false, which makes the caller keep the
            // source file.
            Ln.w("Cannot copy file from: " + sourceFile.getAbsolutePath() + " to: " + (destinationPath != null ? destinationPath.getAbsolutePath() : "unknown"));
            return false;
        }
        return true;
    }

    private Set<File> getDownloadedFiles() {
        Set<File> files = new HashSet<>();
        if (environment != null) {
            File storageDir = environment.getStorageRootDir();
            if (storageDir != null) {
                // Only regular files directly in the root are taken; subdirectories, including the
                // user folders this migration creates, are skipped.
                for (File file : storageDir.listFiles()) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            } else {
                Log.v(TAG, "File storage dir is null!");
            }
        } else {
            Log.v(TAG, "Environment is null! Can get storage root dir.");
        }
        return files;
    }

    private HashMap<String, Set<String>> getBooksByUser(Map<String, SQLiteDatabase> userDatabases) {
        HashMap<String, Set<String>> bookList = new HashMap<>();
        for (String username : userDatabases.keySet()) {
            SQLiteDatabase database = userDatabases.get(username);
            Set<String> books = getBooksInDatabase(database);
            bookList.put(username, books);
        }
        return bookList;
    }

    private void closeUserDatabases(Map<String, SQLiteDatabase> userDatabases) {
        for (String username : userDatabases.keySet()) {
            SQLiteDatabase database = userDatabases.get(username);
            database.close();
        }
    }

    private Map<String, SQLiteDatabase> getUserDatabases() {
        String[] databaseList = application.databaseList();
        Map<String, SQLiteDatabase> userDatabases = new HashMap<>();
        if (databaseList == null || databaseList.length <= 0) {
            return userDatabases;
        }
        for (String databaseName : databaseList) {
            if (databaseName.length() <= 0) {
                continue;
            }
            // These names are skipped as not being user databases: journals, names ending in
            // ".db", WebView stores and eventCapture.
            if (databaseName.equals("eventCapture")
                    || databaseName.endsWith("-journal")
                    || databaseName.endsWith(".db")
                    || databaseName.startsWith("webview")) {
                continue;
            }

            SQLiteDatabase database;
            try {
                // Flag value 0 is SQLiteDatabase.OPEN_READWRITE; write access is needed for the
                // later UPDATE of savedAsPath.
                database = SQLiteDatabase.openDatabase(application.getDatabasePath(databaseName).getPath(), null, 0);
            } catch (SQLiteException e) {
                Ln.v("Can't open the possible database. No problem, move on");
                continue;
            }
            Set<String> tables = tablesInDatabase(database);
            // Only a database that has every table in necessaryTables is kept open and returned;
            // any other is closed at once.
            if (tables.containsAll(necessaryTables())) {
                userDatabases.put(databaseName, database);
            } else {
                database.close();
            }
        }
        return userDatabases;
    }

    private Set<String> necessaryTables() {
        String[] necessaryTables = new String[]{"books", "bookSections", "annotations", "search", "diagnostics"};
        return new HashSet<>(Arrays.asList(necessaryTables));
    }

    private Set<String> tablesInDatabase(SQLiteDatabase database) {
        return getFirstColumnString(database, "SELECT name FROM sqlite_master WHERE type = 'table'");
    }

    private Set<String> getBooksInDatabase(SQLiteDatabase database) {
        return getFirstColumnString(database, "SELECT code FROM books");
    }

    private Set<String> getFirstColumnString(SQLiteDatabase database, String query) {
        // Reads only the first column and collapses duplicates; the cursor is closed before
        // returning.
        Cursor cursor = database.rawQuery(query, null);
        Set<String> results = new HashSet<>();
        while (cursor.moveToNext()) {
            results.add(cursor.getString(0));
        }
        cursor.close();
        return results;
    }

    private String filenameWithoutExtension(String filename) {
        int dot = filename.lastIndexOf(".");
        // Requiring dot > 0 keeps names such as ".nomedia" whole, while "a.b.zip" becomes "a.b".
        return dot > 0 ? filename.substring(0, dot) : filename;
    }


}
