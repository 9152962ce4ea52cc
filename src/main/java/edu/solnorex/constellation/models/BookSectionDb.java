/*
 * Stores a book's table of contents as flat rows in a SQLite table and reads it back as a
 * two-level list. addBookSections replaces the book's rows in one transaction, walking the section
 * tree depth first and writing each section with its depth and a running order number kept in the
 * static sectionIndex. fetchSections reads the rows back in that order and regroups them, putting
 * each depth-1 row under the last depth-0 row before it.
 */
package edu.solnorex.constellation.models;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.BookTableOfContents;
import edu.solnorex.constellation.contracts.BookTableOfContentsSection;
import edu.solnorex.constellation.infrastructure.sqlite.SqliteAdapter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class BookSectionDb
{
    /**
     * Order number for the next inserted row. The two-argument insertSections sets it to 0, and
     * every recursive call advances it, so numbering runs across all levels of one book.
     */
    private static int sectionIndex;
    public static final String KEY_BOOK_CODE = "bookCode";
    public static final String KEY_NAV_POINT_ID = "navPointId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DEPTH = "depth";
    public static final String KEY_ORDER = "order_";

    public static final String DATABASE_TABLE = "bookSections";

    /**
     * The column order here is what the positional insert in addBookSections binds to: bookCode,
     * navPointId, title, order, depth.
     */
    public static final String CREATE_STATEMENT = "create table if not exists " + DATABASE_TABLE + " ("
            + KEY_BOOK_CODE + " text, "
            + KEY_NAV_POINT_ID + " text, "
            + KEY_TITLE + " text, "
            + KEY_ORDER + " integer, "
            + KEY_DEPTH + " integer);";

    public static final String DROP_STATEMENT = "drop table if exists " + DATABASE_TABLE +";";

    private SqliteAdapter sqliteAdapter;

    @Inject
    public BookSectionDb(SqliteAdapter sqliteAdapter)
    {
        this.sqliteAdapter = sqliteAdapter;
    }

    public void clear()
    {
        this.sqliteAdapter.delete(DATABASE_TABLE);
    }

    /**
     * The delete and the inserts share one transaction, and setTransactionSuccessful is reached
     * only after every insert has run. Returns true when it completes; SQL errors are rethrown
     * once the transaction has ended.
     */
    public boolean addBookSections(BookTableOfContents tableOfContents)
    {
        sqliteAdapter.beginTransaction();
        try
        {
            deleteAllByBookCode(tableOfContents.getBookCode());
            SQLiteStatement statement = sqliteAdapter.compileStatement("insert into " + DATABASE_TABLE + " values (?, ?, ?, ?, ?)");
            insertSections(tableOfContents.getSections(), statement, tableOfContents.getBookCode());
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

    private void insertSections(List<BookTableOfContentsSection> sections, SQLiteStatement statement, String bookCode)
    {
        sectionIndex = 0;
        insertSections(sections, statement, bookCode, 0);
    }

    /**
     * Writes each section before its subsections. For A (children A1, A2) followed by B, the
     * order/depth values are A 0/0, A1 1/1, A2 2/1, B 3/0.
     */
    private void insertSections(List<BookTableOfContentsSection> sections, SQLiteStatement statement, String bookCode, int depth)
    {
        for (BookTableOfContentsSection section : sections)
        {
            sqliteAdapter.bindStringOrNull(statement, 1, bookCode);
            sqliteAdapter.bindStringOrNull(statement, 2, section.getNavPointId());
            sqliteAdapter.bindStringOrNull(statement, 3, section.getTitle());
            statement.bindLong(4, sectionIndex);
            statement.bindLong(5, depth);
            statement.execute();
            sectionIndex++;
            if (section.getSubSections() != null)
            {
                insertSections(section.getSubSections(), statement, bookCode, depth + 1);
            }
        }
    }

    public List<BookSection> fetchSections(Book book)
    {
        List<BookSection> sections = new ArrayList<BookSection>();
        // Sorting on the order column restores the depth-first sequence, and the grouping below
        // needs it: each child row must come after its parent.
        Cursor cursor = sqliteAdapter.query(DATABASE_TABLE, KEY_BOOK_CODE + "=?", sqliteAdapter.getSelectionArgs(book.getBookCode()), KEY_ORDER);
        BookSection section = null;
        while (cursor.moveToNext())
        {
            int depth = cursor.getInt(cursor.getColumnIndex(KEY_DEPTH));
            switch(depth)
            {
            // A new top-level row means the previous one has all its children, so the previous one
            // is added to the list here.
            case 0:
                if (section != null)
                {
                    sections.add(section);
                }
                section = getBookSection(cursor);
                break;

            case 1:
                // Goes under the most recent depth-0 section, so in the example above A1 and A2
                // end up under A.
                section.getSubSections().add(getBookSection(cursor));
                break;

                // Rows at depth 2 or more are dropped, so at most two levels come back.
                default:
                break;
            }
        }
        // No later depth-0 row follows the last top-level section, so it is added here. A book
        // with no rows gives an empty list.
        if (section != null)
        {
            sections.add(section);
        }
        cursor.close();
        return sections;
    }

    private BookSection getBookSection(Cursor cursor)
    {
        BookSection section = new BookSection();
        section.setNavPointId(cursor.getString(cursor.getColumnIndex(KEY_NAV_POINT_ID)));
        section.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
        return section;
    }

    public void deleteAllByBookCode(String bookCode)
    {
        sqliteAdapter.delete(DATABASE_TABLE, KEY_BOOK_CODE + " = ?", new String[] {bookCode});
    }
}
