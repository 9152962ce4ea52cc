/*
 * Keeps a SQLite queue of captured events as JSON text, each row flagged unprocessed (0) or
 * processing (1). insert adds rows as unprocessed. fetchUnprocessedAndSetProcessing hands out the
 * oldest unprocessed rows and flags them in one transaction, so a later fetch does not return them
 * again. Rows that were handed out are removed with delete or returned to the queue with
 * setUnprocessed, both taking ids such as the keys of the fetched map.
 */
package edu.solnorex.constellation.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.EventCapture;
import edu.solnorex.constellation.infrastructure.sqlite.SystemSqliteAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Singleton
public class EventCaptureDb
{
    private static final String KEY_ID = "id";
    private static final String KEY_EVENT_JSON = "eventJson";
    private static final String KEY_PROCESSING = "processing";
    public static final String DATABASE_TABLE = "eventCapture";
    private static final int UNPROCESSED = 0;
    private static final int PROCESSING = 1;

    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE
                                                    + "(" + KEY_ID + " INTEGER PRIMARY KEY, "
                                                    + KEY_EVENT_JSON + " TEXT, "
                                                    + KEY_PROCESSING + " INTEGER);";

    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE + ";";

    /**
     * Field-injected by Guice, so it stays null until the injector populates this instance.
     */
    @Inject
    private SystemSqliteAdapter sqliteAdapter;

    /**
     * Reads at most count unprocessed rows with the lowest ids, then marks each one as processing.
     * The returned HashMap keys rows by id and does not keep the query's ascending order.
     */
    public Map<Long, String> fetchUnprocessedAndSetProcessing(int count)
    {
        //remove over max
        removeOverMaxEvents();

        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_EVENT_JSON}, KEY_PROCESSING + " = " + UNPROCESSED, null, null, null, KEY_ID + " ASC", String.valueOf(count));
        SQLiteStatement statement = sqliteAdapter.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + KEY_PROCESSING + " = " + PROCESSING + " WHERE " + KEY_ID + " = ?");
        Map<Long, String> results = new HashMap<Long, String>();

        sqliteAdapter.beginTransaction();
        try
        {
            // Each id is flagged as it is read, inside the transaction, so all the flags are
            // committed together by setTransactionSuccessful.
            while (cursor.moveToNext())
            {
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                results.put(id, cursor.getString(cursor.getColumnIndex(EventCaptureDb.KEY_EVENT_JSON)));

                statement.bindLong(1, id);
                statement.execute();
            }
            sqliteAdapter.setTransactionSuccessful();
        }
        finally
        {
            sqliteAdapter.endTransaction();
            cursor.close();
            statement.close();
        }

        return results;
    }

    // Currently a no-op.
    private void removeOverMaxEvents()
    {
    }

    /**
     * Removes each listed id in one transaction. Ids with no row match nothing and raise no error,
     * and an empty set deletes nothing.
     */
    public void delete(Set<Long> ids)
    {
        SQLiteStatement statement = sqliteAdapter.compileStatement("DELETE FROM " + DATABASE_TABLE + " WHERE " + EventCaptureDb.KEY_ID + " = ?");
        sqliteAdapter.beginTransaction();
        try
        {
            for (Long id : ids)
            {
                statement.bindLong(1, id);
                statement.execute();
            }
            sqliteAdapter.setTransactionSuccessful();
        }
        finally
        {
            sqliteAdapter.endTransaction();
            statement.close();
        }
    }

    /**
     * Stores the event's toJson output as a new unprocessed row.
     */
    public long insert(EventCapture eventCapture)
    {
        return insert(eventCapture.toJson());
    }

    public long insert(String captureJsonData)
    {
        // The processing flag starts at UNPROCESSED so that the next fetch can pick the row up.
        ContentValues values = new ContentValues(1);
        values.put(EventCaptureDb.KEY_EVENT_JSON, captureJsonData);
        values.put(EventCaptureDb.KEY_PROCESSING, UNPROCESSED);

        return sqliteAdapter.insert(EventCaptureDb.DATABASE_TABLE, values);
    }

    /**
     * Resets the listed ids to unprocessed in one transaction so that a later fetch returns them
     * again. Ids with no row are ignored.
     */
    public void setUnprocessed(Set<Long> ids)
    {
        SQLiteStatement statement =
                sqliteAdapter.compileStatement("UPDATE " + DATABASE_TABLE + " SET " + KEY_PROCESSING + " = " + UNPROCESSED + " WHERE " + KEY_ID + " = ?");
        sqliteAdapter.beginTransaction();
        try
        {
            for (Long id : ids)
            {
                statement.bindLong(1, id);
                statement.execute();
            }
            sqliteAdapter.setTransactionSuccessful();
        }
        finally
        {
            sqliteAdapter.endTransaction();
            statement.close();
        }
    }
}
