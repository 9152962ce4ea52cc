/*
 * Persists assessment results per book in a SQLite table and reads them back as AssessmentResult
 * objects. Writes run inside transactions on the injected SqliteAdapter. The answers map becomes
 * one text column through DiagnosticsDbHelper.buildAnswersString on write and is parsed back by
 * buildAnswers on read. Lookups filter by book code plus an assessment id, a nav point id or a
 * chapter title, and every row is mapped through the private cursor overload of
 * getAssessmentResult. updateAssessmentResultsFromServer reuses updateAssessmentResult, which only
 * changes rows that already exist.
 */
package edu.solnorex.constellation.models;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticsDb
{
    /**
     * Integer primary key. Inserts bind null to it, so SQLite assigns the next row id.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_BOOK_CODE = "bookCode";
    public static final String KEY_ASSESSMENT_ID = "assessmentId";
    public static final String KEY_NAVPOINTID = "navPointId";
    public static final String KEY_CHAPTER_TITLE = "chapterTitle";
    public static final String KEY_ASSESSMENT_TYPE = "assesmentType";
    public static final String KEY_CORRECT_PERCENTAGE = "correctPercentage";
    public static final String KEY_GRADED_DATE= "gradedDate";
    public static final String KEY_GUID = "guid";
    public static final String KEY_CORRECT_QUESTIONS = "correctQuestions";
    public static final String KEY_TOTAL_QUESTIONS = "totalQuestions";
    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_ANSWERS = "answers";

    public static final String DATABASE_TABLE = "diagnostics";

    /**
     * No uniqueness constraint covers book code and assessment id, so the same pair can be stored
     * more than once.
     */
    public static final String CREATE_STATEMENT = "create table if not exists " + DATABASE_TABLE + " ("
            + KEY_ID + " integer primary key, "
            + KEY_BOOK_CODE + " text, "
            + KEY_ASSESSMENT_ID + " integer, "
            + KEY_NAVPOINTID + " text, "
            + KEY_CHAPTER_TITLE + " text, "
            + KEY_ASSESSMENT_TYPE + " text, "
            + KEY_CORRECT_PERCENTAGE + " integer, "
            + KEY_GRADED_DATE + " integer, "
            + KEY_GUID + " text, "
            + KEY_CORRECT_QUESTIONS + " integer, "
            + KEY_TOTAL_QUESTIONS + " integer, "
            + KEY_USER_NAME + " text, "
            + KEY_ANSWERS + " text );";

    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE +";";
    private DiagnosticsDbHelper diagnosticsDbHelper;
    private SqliteAdapter sqliteAdapter;

    @Inject
    public DiagnosticsDb(SqliteAdapter sqliteAdapter, DiagnosticsDbHelper diagnosticsDbHelper)
    {
        this.sqliteAdapter = sqliteAdapter;
        this.diagnosticsDbHelper = diagnosticsDbHelper;
    }

    public void clear()
    {
        this.sqliteAdapter.delete(DATABASE_TABLE);
    }

    /**
     * Appends a new row without checking whether one exists for the same book and assessment id;
     * updateAssessmentResult changes a stored result instead. Returns true on completion, and SQL
     * errors are rethrown after the transaction ends.
     */
    public boolean addAssessmentResult(String bookCode, AssessmentResult assessmentResult)
    {
        sqliteAdapter.beginTransaction();
        try
        {
            // The columns are named here, so binding follows this list rather than the table's
            // column order: navPointId and chapterTitle come last, matching the final two binds.
            SQLiteStatement statement = sqliteAdapter.compileStatement("insert into " + DATABASE_TABLE +
                    "(" + KEY_ID + ", "
                    + KEY_BOOK_CODE + ", "
                    + KEY_ASSESSMENT_ID + ", "
                    + KEY_ASSESSMENT_TYPE + ", "
                    + KEY_CORRECT_PERCENTAGE + ", "
                    + KEY_GRADED_DATE + ", "
                    + KEY_GUID + ", "
                    + KEY_CORRECT_QUESTIONS + ", "
                    + KEY_TOTAL_QUESTIONS + ", "
                    + KEY_USER_NAME + ", "
                    + KEY_ANSWERS +  ", "
                    + KEY_NAVPOINTID + ", "
                    + KEY_CHAPTER_TITLE + ")"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // Running bind index for SQLite parameters, which start at 1. Each bind advances it,
            // so the call order below must match the column list, thirteen parameters in all.
            int i = 1;
            statement.bindNull(i++);
            sqliteAdapter.bindStringOrNull(statement, i++, bookCode);
            statement.bindLong(i++, assessmentResult.getAssessmentId());
            sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getAssessmentType());
            statement.bindDouble(i++, assessmentResult.getCorrectPercentage());
            statement.bindLong(i++, assessmentResult.getGradedDate());
            sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getGuid());
            statement.bindLong(i++, assessmentResult.getCorrectQuestions());
            statement.bindLong(i++, assessmentResult.getTotalQuestions());
            sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getUserName());
            // The answers map is stored as one string such as q1:a,b;q2:c; built by the helper.
            sqliteAdapter.bindStringOrNull(statement, i++,  diagnosticsDbHelper.buildAnswersString(assessmentResult.getAnswers()));
            sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getNavPointId());
            sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getChapterTitle());

            statement.execute();
            statement.close();
            sqliteAdapter.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            sqliteAdapter.endTransaction();
        }
        return true;
    }

    /**
     * Calls updateAssessmentResult once per entry, each in its own transaction. Entries with no
     * stored row are skipped, not inserted.
     */
    public void updateAssessmentResultsFromServer(String bookCode, List<AssessmentResult> assessmentResultList)
    {
        for(AssessmentResult assessmentResult : assessmentResultList) {
            updateAssessmentResult(bookCode, assessmentResult);
        }

    }

    public boolean updateAssessmentResult(String bookCode, AssessmentResult assessmentResult)
    {
        sqliteAdapter.beginTransaction();
        try
        {
            // The existence check queries inside the same transaction. When no row matches,
            // nothing is written, but the transaction is still marked successful and true is
            // returned.
            if(doesAssessmentResultExist(bookCode, assessmentResult.getAssessmentId())) {
                // Only type, score, date, guid, counts, user name and answers change; navPointId
                // and chapterTitle keep their stored values. Every row with this book code and
                // assessment id is updated.
                SQLiteStatement statement = sqliteAdapter.compileStatement("update " + DATABASE_TABLE + " set "
                        + KEY_ASSESSMENT_TYPE + " =?, "
                        + KEY_CORRECT_PERCENTAGE + " =?, "
                        + KEY_GRADED_DATE + " =?, "
                        + KEY_GUID + " =?, "
                        + KEY_CORRECT_QUESTIONS + " =?, "
                        + KEY_TOTAL_QUESTIONS + " =?, "
                        + KEY_USER_NAME + " =?, "
                        + KEY_ANSWERS + " =? WHERE "
                        + KEY_BOOK_CODE + " =? AND "
                        + KEY_ASSESSMENT_ID + " =?");

                // Ten parameters: the eight SET values first, then bookCode and assessmentId for
                // the WHERE clause, in that order.
                int i = 1;
                sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getAssessmentType());
                statement.bindDouble(i++, assessmentResult.getCorrectPercentage());
                statement.bindLong(i++, assessmentResult.getGradedDate());
                sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getGuid());
                statement.bindLong(i++, assessmentResult.getCorrectQuestions());
                statement.bindLong(i++, assessmentResult.getTotalQuestions());
                sqliteAdapter.bindStringOrNull(statement, i++, assessmentResult.getUserName());
                sqliteAdapter.bindStringOrNull(statement, i++, diagnosticsDbHelper.buildAnswersString(assessmentResult.getAnswers()));
                sqliteAdapter.bindStringOrNull(statement, i++, bookCode);
                statement.bindLong(i++, assessmentResult.getAssessmentId());

                statement.execute();
                statement.close();
            }
            sqliteAdapter.setTransactionSuccessful();
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            sqliteAdapter.endTransaction();
        }
        return true;
    }

    /**
     * True when at least one row matches the book code and assessment id.
     */
    public boolean doesAssessmentResultExist(String bookCode, int assessmentId)
    {
        return getAssessmentResult(bookCode, assessmentId) != null;
    }

    /**
     * Returns the first row the cursor yields, or null when none matches. The cursor is closed on
     * both paths.
     */
    public AssessmentResult getAssessmentResult(String bookCode, int assessmentId)
    {
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=? AND " + KEY_ASSESSMENT_ID + " =?",
                sqliteAdapter.getSelectionArgs(bookCode, assessmentId));
        if(cursor.moveToNext())
        {
            AssessmentResult assessmentResult = getAssessmentResult(cursor);
            cursor.close();
            return assessmentResult;
        }
        cursor.close();
        return null;
    }

    /**
     * Works like the id lookup but is keyed on navPointId; null when no row matches.
     */
    public AssessmentResult getAssessmentResult(String bookCode, String navPointId)
    {
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=? AND " + KEY_NAVPOINTID + " =?",
                sqliteAdapter.getSelectionArgs(bookCode, navPointId));
        if(cursor.moveToNext())
        {
            AssessmentResult assessmentResult = getAssessmentResult(cursor);
            cursor.close();
            return assessmentResult;
        }
        cursor.close();
        return null;
    }

    public List<AssessmentResult> getAssessmentResults(String bookCode)
    {
        List<AssessmentResult> assessmentResults = new ArrayList<AssessmentResult>();
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=?", sqliteAdapter.getSelectionArgs(bookCode));
        while (cursor.moveToNext())
        {
            assessmentResults.add(getAssessmentResult(cursor));
        }
        cursor.close();
        return assessmentResults;
    }

    /**
     * Keeps only rows whose graded date is above 0, so rows stored with a date of 0 or less are
     * not returned.
     */
    public List<AssessmentResult> getAssessmentResultsToSync(String bookCode)
    {
        List<AssessmentResult> assessmentResults = new ArrayList<AssessmentResult>();
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=?", sqliteAdapter.getSelectionArgs(bookCode));
        while (cursor.moveToNext())
        {
            if(getAssessmentResult(cursor).getGradedDate() > 0) {
                assessmentResults.add(getAssessmentResult(cursor));
            }
        }
        cursor.close();
        return assessmentResults;
    }

    /**
     * Matches chapterTitle exactly as it was stored at insert time, and returns an empty list when
     * nothing matches.
     */
    public List<AssessmentResult> getChapterAssessmentResults(String bookCode, String chapterTitle)
    {
        List<AssessmentResult> assessmentResults = new ArrayList<AssessmentResult>();
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=? AND " + KEY_CHAPTER_TITLE + " =?",
                sqliteAdapter.getSelectionArgs(bookCode, chapterTitle));
        while (cursor.moveToNext())
        {
            assessmentResults.add(getAssessmentResult(cursor));
        }
        cursor.close();
        return assessmentResults;
    }

    /**
     * Maps the cursor's current row without moving the cursor. The id column is not read back,
     * correctPercentage is read as a double, and the answers text is parsed by buildAnswers.
     */
    private AssessmentResult getAssessmentResult(Cursor cursor)
    {
        AssessmentResult assessmentResult = new AssessmentResult();
        assessmentResult.setAssessmentId(cursor.getInt(cursor.getColumnIndex(KEY_ASSESSMENT_ID)));
        assessmentResult.setAssessmentType(cursor.getString(cursor.getColumnIndex(KEY_ASSESSMENT_TYPE)));
        assessmentResult.setCorrectPercentage(cursor.getDouble(cursor.getColumnIndex(KEY_CORRECT_PERCENTAGE)));
        assessmentResult.setCorrectQuestions(cursor.getInt(cursor.getColumnIndex(KEY_CORRECT_QUESTIONS)));
        assessmentResult.setGradedDate(cursor.getLong(cursor.getColumnIndex(KEY_GRADED_DATE)));
        assessmentResult.setGuid(cursor.getString(cursor.getColumnIndex(KEY_GUID)));
        assessmentResult.setTotalQuestions(cursor.getInt(cursor.getColumnIndex(KEY_TOTAL_QUESTIONS)));
        assessmentResult.setUserName(cursor.getString(cursor.getColumnIndex(KEY_USER_NAME)));
        assessmentResult.setChapterTitle(cursor.getString(cursor.getColumnIndex(KEY_CHAPTER_TITLE)));
        assessmentResult.setNavPointId(cursor.getString(cursor.getColumnIndex(KEY_NAVPOINTID)));
        assessmentResult.setAnswers(diagnosticsDbHelper.buildAnswers(cursor.getString(cursor.getColumnIndex(KEY_ANSWERS))));
        return assessmentResult;
    }
}
