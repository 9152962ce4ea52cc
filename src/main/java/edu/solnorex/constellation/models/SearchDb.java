/*
 * Indexes book sections in an SQLite FTS3 virtual table and runs phrase searches over their
 * content. addBook writes one row per collapsed table-of-contents section. search matches a quoted
 * phrase against the content column for one book and reports, for each matching section, how often
 * the phrase occurs, worked out from the OFFSETS output.
 */
package edu.solnorex.constellation.models;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookTableOfContents;
import edu.solnorex.constellation.contracts.BookTableOfContentsSection;
import edu.solnorex.constellation.contracts.Search;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchDb
{
    public static final String KEY_BOOK_CODE = "bookCode";
    public static final String KEY_NAV_POINT_ID = "navPointId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";

    public static final String DATABASE_TABLE = "search";

    public static final String CREATE_STATEMENT = "create virtual table " + DATABASE_TABLE + " using FTS3 ("
            + KEY_BOOK_CODE + " text, "
            + KEY_NAV_POINT_ID + " text, "
            + KEY_TITLE + " text, "
            + KEY_CONTENT + " text);";

    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE +";";

    private SqliteAdapter sqliteAdapter;

    @Inject
    public SearchDb(SqliteAdapter sqliteAdapter)
    {
        this.sqliteAdapter = sqliteAdapter;
    }

    /**
     * Earlier rows for the book are not cleared, so adding the same book twice stores each section
     * twice. All inserts share one transaction, and the method returns true when it completes.
     */
    public boolean addBook(BookTableOfContents tableOfContents)
    {
        sqliteAdapter.beginTransaction();
        try
        {
            SQLiteStatement statement = sqliteAdapter.compileStatement("insert into " + DATABASE_TABLE + " values (?, ?, ?, ?)");
            for (BookTableOfContentsSection section : tableOfContents.getCollapsedSections())
            {
                sqliteAdapter.bindStringOrNull(statement, 1, tableOfContents.getBookCode());
                sqliteAdapter.bindStringOrNull(statement, 2, section.getNavPointId());
                sqliteAdapter.bindStringOrNull(statement, 3, section.getTitle());
                sqliteAdapter.bindStringOrNull(statement, 4, section.getIndexedContent());
                statement.execute();
            }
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
     * The input is wrapped in double quotes, so FTS treats it as one phrase, and only sections
     * with the words adjacent and in order match.
     */
    public List<Search> search(Book book, String text)
    {
        List<Search> searches = new ArrayList<Search>();
        // A double quote would end the quoted phrase early. The index splits words at it anyway,
        // so it is searched as a space.
        Cursor cursor = sqliteAdapter.rawQuery("SELECT " + KEY_NAV_POINT_ID + ", " + KEY_TITLE + ", OFFSETS(" + DATABASE_TABLE + ") FROM " + DATABASE_TABLE + " WHERE " + KEY_CONTENT + " MATCH ? AND " + KEY_BOOK_CODE + " = ?",
                sqliteAdapter.getSelectionArgs("\"" + DatabaseUtils.sqlEscapeString(text.replace("\"", " ")) + "\"", book.getBookCode()));
        // Number of space-separated words in the query, used to turn term hits into phrase hits.
        int totalWordMatches = text.split(" ").length;
        while (cursor.moveToNext())
        {
            Search search = getSearch(cursor);
            // OFFSETS reports each matched term, so a two-word phrase found twice gives four
            // terms, and dividing by the word count gives 2. Integer division drops any remainder.
            search.setMatches(search.getMatches() / totalWordMatches);
            searches.add(search);
        }
        cursor.close();

        return searches;
    }

    private Search getSearch(Cursor cursor)
    {
        Search search = new Search();
        search.setNavPointId(cursor.getString(cursor.getColumnIndex(KEY_NAV_POINT_ID)));
        search.setSectionTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
        // Column 2 is the OFFSETS result, the third item in the select list.
        search.setMatches(countMatches(cursor.getString(2)));
        return search;
    }

    // OFFSETS() yields four space-separated integers per matched term.
    private int countMatches(String value)
    {
        // A string of 16 integers gives 4 matched terms.
        return value.split(" ").length / 4;
    }

}
