/*
 * Maps Book objects to and from rows of a single SQLite table through an injected SqliteAdapter.
 * The schema is a ten-column create statement plus five alter statements that add columns later,
 * and both the positional insert and getBook rely on all fifteen columns being present.
 * addOrUpdateAllBooks makes the table match a supplied list inside one transaction. The update
 * methods each change a column or two on the row matched by book code, then re-read it through
 * fetchBook, which turns the cursor row into a Book via getBook.
 */
package edu.solnorex.constellation.models;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class BookDb
{
    /**
     * The table name for use in database queries.
     */
    public static final String DATABASE_TABLE = "books";

    /**
     * The column name for author.
     */
    public static final String KEY_AUTHOR = "author";

    /**
     * The column name for book code.
     */
    public static final String KEY_CODE = "code";

    /**
     * The column name for book description.
     */
    public static final String KEY_DESCRIPTION = "description";

    /**
     * The column name for image link.
     */
    public static final String KEY_IMAGE_LINK = "imageLink";

    /**
     * The column name for archive download link.
     */
    public static final String KEY_DOWNLOAD_LINK = "downloadLink";

    /**
     * The column name for the short code.
     */
   public static final String KEY_SHORT_CODE = "shortCode";


    /**
     * The column name for book title.
     */
    public static final String KEY_TITLE = "title";

    /**
     * The column name for the downloaded flag.
     */
    public static final String KEY_DOWNLOADED = "downloaded";

    /**
     * The column name for annotation sync time.
     */
    public static final String KEY_ANNOTATION_SYNC_TIME = "annotationSyncTime";

    /**
     * The column name for the download path.
     */
    public static final String KEY_SAVED_AS_PATH = "savedAsPath";

    /**
     * The column name for diagnostics sync time.
     */
    public static final String KEY_DIAGNOSTICS_SYNC_TIME = "diagnosticsSyncTime";

    /**
     * Column added by ADD_DIAGNOSTICS_COLUMN_STATEMENT; stored as an integer that getBook reads as
     * true only when it equals 1.
     */
    public static final String KEY_HAS_DIAGNOSTICS = "containsDiagnostics";

    /**
     * Column added by ADD_ID_COLUMN_STATEMENT, holding the value bound from Book.getBookId.
     */
    public static final String KEY_ID = "id";

    /**
     * The column name for the book version number.
     */
    public static final String KEY_VERSION_NUMBER = "versionNumber";

    /**
     * Column name for the content version number.
     */
    public static final String KEY_PUBLICATION_VERSION = "publicationVersion";
    /**
     * The "CREATE TABLE" statement.
     */
    public static final String CREATE_STATEMENT =
            "create table if not exists " + DATABASE_TABLE + " (" +
                    KEY_AUTHOR + " text, " +
                    KEY_CODE + " text, " +
                    KEY_DESCRIPTION + " text, " +
                    KEY_IMAGE_LINK + " text, " +
                    KEY_DOWNLOAD_LINK + " text, " +
                    KEY_SHORT_CODE + " text, " +
                    KEY_TITLE + " text, " +
                    KEY_DOWNLOADED + " integer, " +
                    KEY_ANNOTATION_SYNC_TIME + " integer, " +
                    KEY_SAVED_AS_PATH + " text " +
                    ");";

    /**
     * Removes the books table, if present, together with every column the alter statements added.
     */
    public static final String DROP_STATEMENT =
            "drop table if exists " + DATABASE_TABLE + ";";


    /**
     * Each alter statement adds one column to a table made by CREATE_STATEMENT; SQLite rejects
     * adding a column name that already exists, so each runs once per table.
     */
    public static final String ADD_DIAGNOSTICS_COLUMN_STATEMENT =
            "alter table " + DATABASE_TABLE + " add column " + KEY_HAS_DIAGNOSTICS
                    + " integer";

    public static final String ADD_DIAGNOSTICS_SYNC_TIME_COLUMN_STATEMENT =
            "alter table " + DATABASE_TABLE + " add column " + KEY_DIAGNOSTICS_SYNC_TIME
                    + " integer";

    public static final String ADD_ID_COLUMN_STATEMENT =
            "alter table " + DATABASE_TABLE + " add column " + KEY_ID
                    + " integer";

    /**
     * Statement to add versionNumber to the books table.
     */
    public static final String ADD_VERSION_NUMBER_COLUMN_STATEMENT =
            "alter table " + DATABASE_TABLE + " add column " + KEY_VERSION_NUMBER
                    + " integer";


    /**
     * Statement to add publicationVersion to the books table.
     */
    public static final String ADD_PUBLICATION_VERSION_COLUMN_STATEMENT =
            "alter table " + DATABASE_TABLE + " add column " + KEY_PUBLICATION_VERSION
                    + " integer";

    /**
     * Every query, statement and transaction in this class goes through this adapter.
     */
    private SqliteAdapter sqliteAdapter;

    /**
     * Initialize a new instance of the class.
     *
     * @param adapter The database adapter.
     */
    @Inject
    public BookDb(SqliteAdapter adapter)
    {
        sqliteAdapter = adapter;
    }

    /**
     * Clears this database table.
     */
    public void clear()
    {
        // Deletes every row but keeps the table and its columns.
        sqliteAdapter.delete(DATABASE_TABLE);
    }


    /**
     * Handles insertion and updates depending on if the book is already in
     * the localstorage database table.
     * @param bookList books to insert/update
     * @return true if successfully inserted/updated.
     */
    public boolean addOrUpdateAllBooks(List<Book> bookList)
    {
        // All inserts, updates and deletes below share one transaction, so they are applied
        // together or rolled back by endTransaction when setTransactionSuccessful is not reached.
        sqliteAdapter.beginTransaction();
        try
        {
            // Starts as every stored code; codes still here after the loop belong to books absent
            // from bookList and are deleted. Example: stored A, B, C and a list of B, D leave A
            // and C to delete, while D is inserted and B updated.
            ArrayList<String> deleteCodes = new ArrayList<String>();
            Cursor c = sqliteAdapter.rawQuery("SELECT " + KEY_CODE + " FROM " +
                    DATABASE_TABLE, null);

            while(c.moveToNext()) { deleteCodes.add(c.getString(0)); }
            c.close();

            // Binds by position, so the fifteen values must follow the table's physical column
            // order: the ten from CREATE_STATEMENT, then the five added columns in the order they
            // were added.
            SQLiteStatement stmt = sqliteAdapter.compileStatement(
                    "insert into " + DATABASE_TABLE + " values " +
                            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); //This is the insertion

            // Leaves the downloaded flag, saved path, sync times and diagnostics flag untouched,
            // so local download state survives a refresh of the catalogue fields.
            SQLiteStatement stmtUpdate = sqliteAdapter.compileStatement(
                    "update " + DATABASE_TABLE + " set " +
                            KEY_AUTHOR + " = ?, " +
                            KEY_DESCRIPTION + " = ?, " +
                            KEY_IMAGE_LINK + " = ?, " +
                            KEY_DOWNLOAD_LINK + " = ?, " +
                            KEY_SHORT_CODE + " = ?, "+
                            KEY_TITLE + " = ?, " +
                            KEY_ID + " = ?, " +
                            KEY_VERSION_NUMBER + " = ?, " +
                            KEY_PUBLICATION_VERSION + " = ? " +
                            "where " + KEY_CODE + " = ?");


            // A null or empty list skips inserts and updates, so every stored row is then deleted.
            if(bookList != null && bookList.size() > 0)
            {
                for(Book b : bookList)
                {
                    Book dbBook = null;

                    // ArrayList.remove drops only the first equal entry from the list.
                    deleteCodes.remove(b.getBookCode());

                    // Runs inside the same transaction, so a code repeated in bookList is inserted
                    // by its first copy and updated by later ones.
                    dbBook = fetchBook(b.getBookCode());

                    if (dbBook==null)
                    {
                        int index = 1;
                        sqliteAdapter.bindStringOrNull(stmt, index++,b.getAuthor());
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getBookCode());
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getDescription());
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getImageLink());
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getMobileBookDownloadLink());

                        //Binding the shortCode to stmt
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getShortCode());
                        sqliteAdapter.bindStringOrNull(stmt, index++, b.getTitle());
                        // A new row starts as not downloaded, with a zero annotation sync time and
                        // no saved path.
                        stmt.bindLong(index++,0); //Bind downloaded
                        stmt.bindLong(index++,0); //Bind annotations
                        stmt.bindNull(index++);
                        stmt.bindNull(index++);
                        stmt.bindLong(index++, 0);
                        stmt.bindLong(index++, b.getBookId());
                        stmt.bindDouble(index++, b.getVersionNumber());
                        stmt.bindLong(index++, b.getPublicationVersion());
                        stmt.execute();
                    }
                    else
                    {
                        int index = 1;
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getAuthor());
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getDescription());
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getImageLink());
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getMobileBookDownloadLink());

                        //Binding the shortCode to stmt
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getShortCode());

                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getTitle());
                        stmtUpdate.bindLong(index++, b.getBookId());
                        stmtUpdate.bindDouble(index++, b.getVersionNumber());
                        stmtUpdate.bindLong(index++, b.getPublicationVersion());
                        // The code is bound last because it fills the where clause, the tenth
                        // placeholder.
                        sqliteAdapter.bindStringOrNull(stmtUpdate, index++, b.getBookCode());

                        stmtUpdate.execute();
                    }
                }
            }

            stmt.close();
            stmtUpdate.close();

            // Runs after all inserts and updates, removing rows whose codes did not appear in
            // bookList.
            for(String code : deleteCodes) { deleteByBookCode(code);}

            sqliteAdapter.setTransactionSuccessful();
        }
        catch(SQLException ex)
        {
            // Rethrown unchanged; the finally block still ends the transaction, which rolls back
            // because it was never marked successful.
            throw ex;
        }
        finally
        {
           sqliteAdapter.endTransaction();
        }

        // Returns true whenever no exception escapes; failures surface only as a thrown
        // SQLException.
        return true;
     }

    /**
     * @return all books from the database.
     */
    public List<Book> fetchBooks()
    {

        ArrayList<Book> out = new ArrayList<Book>();
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_CODE);

        // Each cursor row becomes one Book through getBook; an empty table yields an empty list,
        // never null.
        while(cursor.moveToNext())
        {
            Book b = getBook(cursor);
            out.add(b);
        }
        cursor.close();

        return out;
    }

    public int fetchBooksCount(){
        Cursor cursor = sqliteAdapter.rawQuery("SELECT COUNT(*) FROM " + DATABASE_TABLE, null);
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds and an empty table
        // gives 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Matches on the code column, not the id column; returns the first matching row, or null when
     * none matches.
     */
    public Book fetchBook(String id)
    {
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_CODE + " = ?",
                sqliteAdapter.getSelectionArgs(id));
        Book b = null;

        if(cursor.moveToNext())
        {
            b = getBook(cursor);
        }

        cursor.close();

        return b;
    }

    public Book updateDownloaded(Book book, File destinationFile)
    {
        SQLiteStatement stmt = sqliteAdapter.compileStatement(
                "update " + DATABASE_TABLE + " set " +
                        KEY_DOWNLOADED + " = ?, " +
                        KEY_SAVED_AS_PATH + " = ? " +
                        "where " + KEY_CODE + " = ?");

        // A null destination marks the book not downloaded and stores an empty path, which getBook
        // skips, so savedAs stays unset on the re-read Book.
        stmt.bindLong(1, (destinationFile != null)?1:0);
        stmt.bindString(2, (destinationFile != null)?destinationFile.getPath():"");
        stmt.bindString(3, book.getBookCode());

        stmt.execute();
        stmt.close();

        // Re-reads the row so the caller gets stored state; when no row has this code the update
        // changes nothing and null is returned.
        return fetchBook(book.getBookCode());
    }

    public Book updateHasDiagnostics(Book book, boolean hasDiagnostics)
    {
        SQLiteStatement stmt = sqliteAdapter.compileStatement(
                "update " + DATABASE_TABLE + " set " +
                        KEY_HAS_DIAGNOSTICS + " = ? " +
                        "where " + KEY_CODE + " = ?");

        // Stored as 1 or 0 to match the == 1 test in getBook.
        stmt.bindLong(1, (hasDiagnostics)?1:0);
        stmt.bindString(2, book.getBookCode());

        stmt.execute();
        stmt.close();

        return fetchBook(book.getBookCode());
    }

    public Book updateAnnotationSyncTime(Book b, long time)
    {
        SQLiteStatement stmt = sqliteAdapter.compileStatement(
                "update " + DATABASE_TABLE + " set " +
                        KEY_ANNOTATION_SYNC_TIME + " = ? " +
                "where " + KEY_CODE + " = ?");

        // The time is stored exactly as given; getBook returns it through setAnnotationSyncTime.
        stmt.bindLong(1, time);
        stmt.bindString(2, b.getBookCode());

        stmt.execute();
        stmt.close();

        return fetchBook(b.getBookCode());
    }

    public Book updateDiagnosticsSyncTime(Book b, long time)
    {
        SQLiteStatement stmt = sqliteAdapter.compileStatement(
                "update " + DATABASE_TABLE + " set " +
                        KEY_DIAGNOSTICS_SYNC_TIME + " = ? " +
                        "where " + KEY_CODE + " = ?");

        stmt.bindLong(1, time);
        stmt.bindString(2, b.getBookCode());

        stmt.execute();
        stmt.close();

        return fetchBook(b.getBookCode());
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must be positioned on a row and
     * include all fifteen columns.
     */
    public static Book getBook(Cursor c)
    {
        Book book = new Book();

        book.setAuthor(c.getString(c.getColumnIndex(KEY_AUTHOR)));
        book.setBookCode(c.getString(c.getColumnIndex(KEY_CODE)));
        book.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
        book.setImageLink(c.getString(c.getColumnIndex(KEY_IMAGE_LINK)));
        book.setMobileBookDownloadLink(c.getString(c.getColumnIndex(KEY_DOWNLOAD_LINK)));

        book.setShortCode(c.getString(c.getColumnIndex(KEY_SHORT_CODE)));
        book.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
        // Any stored value other than 1 reads as false.
        book.setDownloaded(c.getInt(c.getColumnIndex(KEY_DOWNLOADED)) == 1);
        book.setAnnotationSyncTime(
                c.getLong(c.getColumnIndex(KEY_ANNOTATION_SYNC_TIME)));

        book.setDiagnosticsSyncTime(
                c.getLong(c.getColumnIndex(KEY_DIAGNOSTICS_SYNC_TIME)));

        book.setHasDiagnostics(c.getLong(c.getColumnIndex(KEY_HAS_DIAGNOSTICS)) == 1);

        String savedPathStr = c.getString(c.getColumnIndex(KEY_SAVED_AS_PATH));

        // Null or empty paths, such as the empty string written by updateDownloaded, leave savedAs
        // unset.
        if(savedPathStr != null && savedPathStr.length() > 0)
        {
            String path = savedPathStr;

            // Keeps only the text before the first ".zip": "/books/bio.zip" becomes "/books/bio",
            // and "/x/a.zip.part" becomes "/x/a".
            if(savedPathStr.contains(".zip"))
            {
                path = savedPathStr.split("\\.zip",2)[0];
            }
            File savedPath = new File(path);

            book.setSavedAs(savedPath);
        }

        book.setBookId(c.getLong(c.getColumnIndex(KEY_ID)));
        book.setVersionNumber(c.getDouble(c.getColumnIndex(KEY_VERSION_NUMBER)));
        book.setPublicationVersion(c.getLong(c.getColumnIndex(KEY_PUBLICATION_VERSION)));

        return book;
    }


    /**
     * Removes every row with this code; an unknown code deletes nothing.
     */
    public void deleteByBookCode (String bookCode)
    {
        sqliteAdapter.delete(DATABASE_TABLE, KEY_CODE + " = ?", new String[]{bookCode});
    }
}
