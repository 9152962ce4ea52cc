/*
 * Stores book annotations in one SQLite table through SqliteAdapter and uses a dirty flag to mark
 * which rows were written on the device. Rows in server lists are inserted or updated by guid,
 * with dirty 0 and a local timestamp. Device adds, edits and deletion marks set dirty 1, which is
 * what fetchDirtyAnnotations looks for. A delete from the device is soft: it sets the event column
 * to the delete event, and the per-book reads skip such rows. A server delete removes the row. The
 * batch methods are marked successful only after their whole loop finishes.
 */
package edu.solnorex.constellation.models;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class AnnotationsDb {

    /**
     * Column names, used both to build SQL and to find cursor columns by name in getAnnotation.
     * The 13-placeholder inserts bind by position, so they depend on the column order in
     * CREATE_STATEMENT.
     */
    public static final String KEY_BOOK_CODE = "bookCode";
    public static final String KEY_COLOR = "color";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_END_POSITION_PATH = "endPositionPath";
    public static final String KEY_EVENT = "event";
    public static final String KEY_GUID = "guid";
    public static final String KEY_LAST_UPDATED = "lastUpdated";
    public static final String KEY_NAV_POINT_ID = "navPointId";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_SHARED = "shared";
    public static final String KEY_START_POSITION_PATH = "startPositionPath";
    public static final String KEY_TYPE = "type";
    /**
     * Holds 1 for rows written by the device-side methods and 0 for rows written from server
     * lists.
     */
    public static final String KEY_DIRTY_FLAG = "dirty";
    /**************************************************
     * Database Table
     */
    public static final String DATABASE_TABLE = "annotations";
    /**************************************************
     * Create statement
     */
    public static final String CREATE_STATEMENT = "create table if not exists " + DATABASE_TABLE +
            " (" +
            KEY_BOOK_CODE + " text, " +
            KEY_COLOR + " text, " +
            KEY_CONTENT + " text, " +
            KEY_END_POSITION_PATH + " text, " +
            KEY_EVENT + " integer, " +
            KEY_GUID + " text, " +
            KEY_LAST_UPDATED + " integer, " +
            KEY_NAV_POINT_ID + " text, " +
            KEY_OWNER + " text, " +
            KEY_SHARED + " integer, " +
            KEY_START_POSITION_PATH + " text, " +
            KEY_TYPE + " integer, " +
            KEY_DIRTY_FLAG + " integer" +
            ")" + ";";
    /**************************************************
     * Drop Statement.
     */
    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE + ";";
    /**
     * All queries and writes go through this adapter, including compiling the statements that are
     * later executed directly.
     */
    private SqliteAdapter sqliteAdapter;


    @Inject
    public AnnotationsDb(SqliteAdapter sqliteAdapter) {
        this.sqliteAdapter = sqliteAdapter;
    }

    public void clear() {
        sqliteAdapter.delete(DATABASE_TABLE);
    }

    /**
     * Looks up each guid with fetchAnnotationByGUID, then inserts a new row or updates the
     * existing one. Both statements are compiled once and rebound for each item. The lookups run
     * inside the open transaction, so a guid that appears twice in the list is inserted by its
     * first entry and updated by its second. An empty list commits nothing and still returns true.
     */
    public boolean addOrUpdateAnnotationsFromServer(List<Annotation> annotationList) {
        sqliteAdapter.beginTransaction();
        try {
            // Placeholders follow the table's column order: 6 is guid, 7 is lastUpdated and 13 is
            // dirty.
            String insertStatementSql = "insert into "
                    + DATABASE_TABLE + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            String updateStatementSql = "update "
                    + DATABASE_TABLE + " set " + KEY_BOOK_CODE + " = ?, " + KEY_COLOR + " = ?, " + KEY_CONTENT + " = ?, " +
                    KEY_END_POSITION_PATH + " = ?, " + KEY_EVENT + " = ?, " + KEY_LAST_UPDATED + " = ?, " + KEY_NAV_POINT_ID + " = ?, " +
                    KEY_OWNER + " = ?, " + KEY_SHARED + " = ?, " + KEY_START_POSITION_PATH + " = ?, " + KEY_TYPE + " = ?, " + KEY_DIRTY_FLAG + " = ?" +
                    " where " + KEY_GUID + " = ?";

            SQLiteStatement insertStatement = sqliteAdapter.compileStatement(insertStatementSql);
            SQLiteStatement updateStatement = sqliteAdapter.compileStatement(updateStatementSql);

            for (Annotation annotation : annotationList) {
                Annotation existingAnnotation = fetchAnnotationByGUID(annotation.getGuid());

                if (existingAnnotation == null) {
                    sqliteAdapter.bindStringOrNull(insertStatement, 1, annotation.getBookCode());
                    sqliteAdapter.bindStringOrNull(insertStatement, 2, annotation.getColor());
                    sqliteAdapter.bindStringOrNull(insertStatement, 3, annotation.getContent());
                    sqliteAdapter.bindStringOrNull(insertStatement, 4, annotation.getEndPositionPath());
                    insertStatement.bindLong(5, annotation.getEvent());
                    sqliteAdapter.bindStringOrNull(insertStatement, 6, annotation.getGuid());
                    // lastUpdated is set to the local time in seconds, not to the value carried by
                    // the annotation.
                    insertStatement.bindLong(7, getCurrentTimestamp());
                    sqliteAdapter.bindStringOrNull(insertStatement, 8, annotation.getNavPointId());
                    sqliteAdapter.bindStringOrNull(insertStatement, 9, annotation.getOwner());
                    // Booleans are stored as 1 or 0; getAnnotation reads true only back from 1.
                    insertStatement.bindLong(10, (annotation.getShared()) ? 1 : 0);
                    sqliteAdapter.bindStringOrNull(insertStatement, 11, annotation.getStartPositionPath());
                    insertStatement.bindLong(12, annotation.getType());
                    // Dirty is 0, so server-supplied rows are not returned by
                    // fetchDirtyAnnotations.
                    insertStatement.bindLong(13, 0);
                    insertStatement.execute();
                }
                else {
                    sqliteAdapter.bindStringOrNull(updateStatement, 1, annotation.getBookCode());
                    sqliteAdapter.bindStringOrNull(updateStatement, 2, annotation.getColor());
                    sqliteAdapter.bindStringOrNull(updateStatement, 3, annotation.getContent());
                    sqliteAdapter.bindStringOrNull(updateStatement, 4, annotation.getEndPositionPath());
                    updateStatement.bindLong(5, annotation.getEvent());
                    updateStatement.bindLong(6, getCurrentTimestamp());
                    sqliteAdapter.bindStringOrNull(updateStatement, 7, annotation.getNavPointId());
                    sqliteAdapter.bindStringOrNull(updateStatement, 8, annotation.getOwner());
                    updateStatement.bindLong(9, (annotation.getShared()) ? 1 : 0);
                    sqliteAdapter.bindStringOrNull(updateStatement, 10, annotation.getStartPositionPath());
                    updateStatement.bindLong(11, annotation.getType());
                    updateStatement.bindLong(12, 0);
                    // guid is bound last to fill the WHERE placeholder; the update rewrites every
                    // column except guid itself.
                    sqliteAdapter.bindStringOrNull(updateStatement, 13, annotation.getGuid());
                    updateStatement.execute();
                }
            }
            insertStatement.close();
            updateStatement.close();

            sqliteAdapter.setTransactionSuccessful();
        }
        catch (SQLException e) {
            // The exception is rethrown; the finally block still ends the transaction, which was
            // not marked successful.
            throw e;
        }
        finally {
            sqliteAdapter.endTransaction();
        }

        // True is returned whenever no exception escapes, so a failure shows up as an exception,
        // never as false.
        return true;
    }

    /**
     * Inserts the annotation only if its guid is not stored yet. A duplicate writes nothing and
     * still returns true. Unlike the server path, it keeps the annotation's own lastUpdated and
     * sets dirty to 1.
     */
    public boolean addAnnotationFromDevice(Annotation annotation) {
        sqliteAdapter.beginTransaction();
        try {
            String insertStatementSql = "insert into "
                    + DATABASE_TABLE + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            SQLiteStatement insertStatement = sqliteAdapter.compileStatement(insertStatementSql);

            Annotation existingAnnotation = fetchAnnotationByGUID(annotation.getGuid());

            if (existingAnnotation == null) {
                sqliteAdapter.bindStringOrNull(insertStatement, 1, annotation.getBookCode());
                sqliteAdapter.bindStringOrNull(insertStatement, 2, annotation.getColor());
                sqliteAdapter.bindStringOrNull(insertStatement, 3, annotation.getContent());
                sqliteAdapter.bindStringOrNull(insertStatement, 4, annotation.getEndPositionPath());
                insertStatement.bindLong(5, annotation.getEvent());
                sqliteAdapter.bindStringOrNull(insertStatement, 6, annotation.getGuid());
                insertStatement.bindLong(7, annotation.getLastUpdated());
                sqliteAdapter.bindStringOrNull(insertStatement, 8, annotation.getNavPointId());
                sqliteAdapter.bindStringOrNull(insertStatement, 9, annotation.getOwner());
                insertStatement.bindLong(10, (annotation.getShared()) ? 1 : 0);
                sqliteAdapter.bindStringOrNull(insertStatement, 11, annotation.getStartPositionPath());
                insertStatement.bindLong(12, annotation.getType());
                // Dirty is 1, so fetchDirtyAnnotations will report this row.
                insertStatement.bindLong(13, 1);
                insertStatement.execute();
            }
            insertStatement.close();

            sqliteAdapter.setTransactionSuccessful();
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            sqliteAdapter.endTransaction();
        }

        return true;
    }

    /**
     * Rewrites only the editable fields, the timestamp and the dirty flag; bookCode, event, shared
     * and type keep their stored values. It runs outside a transaction, and an unknown guid
     * matches no row while the method still returns true.
     */
    public boolean updateAnnotation(Annotation annotation) {
        String updateStatementSql = "update "
                + DATABASE_TABLE + " set " + KEY_COLOR + " = ?, " + KEY_CONTENT + " = ?, " +
                KEY_END_POSITION_PATH + " = ?, " + KEY_LAST_UPDATED + " = ?, " + KEY_NAV_POINT_ID + " = ?, " +
                KEY_OWNER + " = ?, " + KEY_START_POSITION_PATH + " = ?, " + KEY_DIRTY_FLAG + " = 1" +
                " where " + KEY_GUID + " = ?";

        SQLiteStatement updateStatement = sqliteAdapter.compileStatement(updateStatementSql);
        sqliteAdapter.bindStringOrNull(updateStatement, 1, annotation.getColor());
        sqliteAdapter.bindStringOrNull(updateStatement, 2, annotation.getContent());
        sqliteAdapter.bindStringOrNull(updateStatement, 3, annotation.getEndPositionPath());
        updateStatement.bindLong(4, annotation.getLastUpdated());
        sqliteAdapter.bindStringOrNull(updateStatement, 5, annotation.getNavPointId());
        sqliteAdapter.bindStringOrNull(updateStatement, 6, annotation.getOwner());
        sqliteAdapter.bindStringOrNull(updateStatement, 7, annotation.getStartPositionPath());
        sqliteAdapter.bindStringOrNull(updateStatement, 8, annotation.getGuid());
        updateStatement.execute();
        updateStatement.close();
        return true;
    }

    public boolean markAnnotationForDeletion(Annotation annotation) {
        // Soft delete: the row stays in the table with dirty 1, so fetchDirtyAnnotations can still
        // report it, while the per-book reads hide it.
        String updateStatementSql = "update "
                + DATABASE_TABLE + " set " + KEY_EVENT + " = ?, " + KEY_LAST_UPDATED + " = ?, " + KEY_DIRTY_FLAG + " = 1" +
                " where " + KEY_GUID + " = ?";

        SQLiteStatement updateStatement = sqliteAdapter.compileStatement(updateStatementSql);
        // event 1 marks the annotation as deleted
        updateStatement.bindLong(1, Annotation.ANNOTATION_EVENT_DELETE);
        // The deletion time in seconds since the epoch, from the local clock.
        updateStatement.bindLong(2, getCurrentTimestamp());
        sqliteAdapter.bindStringOrNull(updateStatement, 3, annotation.getGuid());
        updateStatement.execute();
        updateStatement.close();
        return true;
    }

    /**
     * Removes rows for good, skipping any guid that is not stored, all in one transaction. Rows
     * marked dirty are removed as well.
     */
    public boolean deleteAnnotationsFromServer(List<Annotation> annotationList) {
        sqliteAdapter.beginTransaction();
        try {
            String deleteStatementSql = "delete from "
                    + DATABASE_TABLE + " where " + KEY_GUID + " = ?";

            SQLiteStatement deleteStatement = sqliteAdapter.compileStatement(deleteStatementSql);

            for (Annotation annotation : annotationList) {
                Annotation existingAnnotation = fetchAnnotationByGUID(annotation.getGuid());

                if (existingAnnotation != null) {
                    sqliteAdapter.bindStringOrNull(deleteStatement, 1, annotation.getGuid());
                    deleteStatement.execute();
                }
            }
            deleteStatement.close();

            sqliteAdapter.setTransactionSuccessful();
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            sqliteAdapter.endTransaction();
        }

        return true;
    }

    /**
     * Returns the book's annotations ordered by their section's order_ column. The inner join
     * drops any annotation whose bookCode and navPointId pair has no matching bookSections row.
     * Within a section, the SQL sets no order. Rows marked deleted are filtered in Java after the
     * query.
     */
    public List<Annotation> fetchAnnotationsPerBook(Book book) {
        List<Annotation> ret = new ArrayList<Annotation>();
        String sql = "" +
                "SELECT annotations.* " +
                "FROM annotations " +
                "INNER JOIN bookSections " +
                "ON annotations.bookCode = bookSections.bookCode " +
                "AND annotations.navPointId = bookSections.navPointId " +
                "WHERE " + "annotations." + KEY_BOOK_CODE + " = ? " +
                "ORDER BY bookSections.order_";

        Cursor cursor = sqliteAdapter.rawQuery(sql, sqliteAdapter.getSelectionArgs(book.getBookCode()));

        while (cursor.moveToNext()) {
            Annotation annotation = getAnnotation(cursor);

            // skip annotations marked as deleted
            if (annotation.getEvent() != Annotation.ANNOTATION_EVENT_DELETE) {
                ret.add(annotation);
            }
        }

        cursor.close();
        return ret;
    }

    /**
     * Filters by book and section without a join or ORDER BY, so rows come in the order the query
     * returns them, with rows marked deleted removed.
     */
    public List<Annotation> fetchAnnotationsPerBookAndNavPointId(Book book, String navPointId) {
        List<Annotation> ret = new ArrayList<Annotation>();

        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=? AND " + KEY_NAV_POINT_ID + "=?",
                sqliteAdapter.getSelectionArgs(book.getBookCode(), navPointId));

        while (cursor.moveToNext()) {
            Annotation annotation = getAnnotation(cursor);

            if (annotation.getEvent() != Annotation.ANNOTATION_EVENT_DELETE) {
                ret.add(annotation);
            }
        }

        cursor.close();
        return ret;
    }

    /**
     * Deleted-marked rows are included on purpose, so soft deletions are reported together with
     * adds and edits.
     */
    public List<Annotation> fetchDirtyAnnotations(Book book) {
        List<Annotation> ret = new ArrayList<Annotation>();

        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=? AND " + KEY_DIRTY_FLAG + " = 1",
                sqliteAdapter.getSelectionArgs(book.getBookCode()));

        while (cursor.moveToNext()) {
            Annotation annotation = getAnnotation(cursor);
            ret.add(annotation);
        }

        cursor.close();
        return ret;
    }

    /**
     * Reads only the first matching row and returns null when none matches; the loop exits after
     * one pass.
     */
    public Annotation fetchAnnotationByGUID(String guid) {
        Annotation ret = null;

        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_GUID + "=?", sqliteAdapter.getSelectionArgs(guid));

        while (cursor.moveToNext()) {
            ret = getAnnotation(cursor);
            break;
        }

        cursor.close();
        return ret;
    }

    public void deleteAllByBookCode(String bookCode) {
        // A hard delete of every row for the book code, including dirty and deleted-marked rows.
        sqliteAdapter.delete(DATABASE_TABLE, KEY_BOOK_CODE + " = ?", new String[]{bookCode});
    }

    /**
     * Looks up columns by name, so it also works on the annotations.* rows of the join query.
     * Shared and dirty are true only when the stored value is exactly 1.
     */
    private Annotation getAnnotation(Cursor cursor) {
        Annotation annotation = new Annotation();
        annotation.setBookCode(cursor.getString(cursor.getColumnIndex(KEY_BOOK_CODE)));
        annotation.setColor(cursor.getString(cursor.getColumnIndex(KEY_COLOR)));
        annotation.setContent(cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
        annotation.setEndPositionPath(cursor.getString(cursor.getColumnIndex(KEY_END_POSITION_PATH)));
        annotation.setEvent(cursor.getLong(cursor.getColumnIndex(KEY_EVENT)));
        annotation.setGuid(cursor.getString(cursor.getColumnIndex(KEY_GUID)));
        annotation.setLastUpdated(cursor.getLong(cursor.getColumnIndex(KEY_LAST_UPDATED)));
        annotation.setNavPointId(cursor.getString(cursor.getColumnIndex(KEY_NAV_POINT_ID)));
        annotation.setOwner(cursor.getString(cursor.getColumnIndex(KEY_OWNER)));
        annotation.setShared(cursor.getInt(cursor.getColumnIndex(KEY_SHARED)) == 1);
        annotation.setStartPositionPath(cursor.getString(cursor.getColumnIndex(KEY_START_POSITION_PATH)));
        annotation.setType(cursor.getLong(cursor.getColumnIndex(KEY_TYPE)));
        annotation.setDirty(cursor.getLong(cursor.getColumnIndex(KEY_DIRTY_FLAG)) == 1);
        return annotation;
    }

    // seconds since the epoch
    private Long getCurrentTimestamp() {
        // Integer division truncates; for example, a clock reading of 1234567 ms gives 1234.
        return System.currentTimeMillis() / 1000;
    }
}
