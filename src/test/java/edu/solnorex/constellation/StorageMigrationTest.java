/*
 * Checks what happens at app start to a book archive lying at the top of the storage root: it is
 * moved into the user's folder and its database path is updated. A failed move leaves the archive,
 * its path and the unfinished flag in place, so the next start tries again. Once moved, the book
 * still opens from a fresh bookshelf.
 */
package edu.solnorex.constellation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import edu.solnorex.constellation.activities.BookshelfActivity;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.models.BookDb;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StorageMigrationTest extends ServerTestCase {

    @Test
    public void aBookDownloadedBeforePerUserFoldersMovesIntoTheUsersFolderAtStart() throws Exception {
        BookshelfActivity bookshelf = openBookshelf("alice", "reading1");
        download(bookshelf, "A Short World History");
        File root = injector().getInstance(Environment.class).getStorageRootDir();
        BookDb bookDb = injector().getInstance(BookDb.class);
        Book book = bookDb.fetchBook("HIS201");

        // The layout of an older version: the archive at the top of the storage folder.
        File oldArchive = new File(root, "HIS201.zip");
        // The downloaded archive is put back at the root, and the database points there.
        Files.move(new File(root, "alice/HIS201.zip").toPath(), oldArchive.toPath());
        bookDb.updateDownloaded(book, new File(root, "HIS201.zip"));
        // Clearing the flag makes the next onCreate run the migration.
        applicationState().setStorageMigrationCompleted(false);

        // A copy that fails keeps the archive where the book's path points.
        File blocked = new File(root, "alice/HIS201.zip");
        // A directory at the target path makes the copy there fail.
        assertTrue(blocked.mkdir());
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(oldArchive.exists());
        // The stored path is still the root-level one, the archive's name without ".zip".
        assertEquals(new File(root, "HIS201"), injector().getInstance(BookDb.class).fetchBook("HIS201").getSavedAs());
        assertTrue(blocked.delete());
        // Cleared again so the next start migrates no matter what the failed run recorded.
        applicationState().setStorageMigrationCompleted(false);

        RuntimeEnvironment.getApplication().onCreate();

        assertFalse(oldArchive.exists());
        assertTrue(new File(root, "alice/HIS201.zip").exists());
        assertEquals(new File(root, "alice/HIS201"), injector().getInstance(BookDb.class).fetchBook("HIS201").getSavedAs());
        assertTrue(applicationState().isStorageMigrationCompleted());

        // A new bookshelf screen opens the moved book; the reader intent carries it under "Book".
        BookshelfActivity restarted = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
        Intent reader = download(restarted, "A Short World History");
        assertEquals("HIS201", ((Book) reader.getSerializableExtra("Book")).getBookCode());
    }
}
