package edu.solnorex.constellation.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.contracts.BookTableOfContents;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.exceptions.BookTableOfContentsParsingException;
import edu.solnorex.constellation.exceptions.StorageNotWritableException;
import edu.solnorex.constellation.infrastructure.Environment;
import edu.solnorex.constellation.infrastructure.StorageUtils;
import edu.solnorex.constellation.infrastructure.UrlUtils;
import edu.solnorex.constellation.providers.FileInputStreamProvider;
import edu.solnorex.constellation.providers.UrlUtilsProvider;
import edu.solnorex.constellation.proxies.FileProxy;
import edu.solnorex.constellation.proxies.ZipFileProxy;
import edu.solnorex.constellation.utils.BitmapUtil;
import edu.solnorex.constellation.utils.ScreenUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class for working with the open book and its content.
 */
@Singleton
public class BookContent
{

    public static final String TAG = BookContent.class.getName();

    /**
     * As a compile-time constant set to true, this flag makes every verbose log it guards run in
     * all builds.
     */
    public static final boolean mIsDebuggable = true;

    /**
     * The file name containing the book's table of contents.
     */
    private static final String TOC_JSON_FILENAME = "toc.json";

    /**
     * Chapter image entries are named by the nav point id plus this suffix, so "ch3" is read from
     * the entry "ch3.html.jpeg".
     */
    private static final String CHAPTER_IMAGE_EXTENSION = ".html.jpeg";

    private static final String HTML_EXTENSION = ".html";

    protected StorageUtils storageUtils;
    protected Environment environment;

    protected UrlUtilsProvider urlUtilsProvider;
    protected FileProxy fileProxy;
    protected ZipFileProxy zipFileProxy;
    protected Resources resources;
    protected FileInputStreamProvider inputStreamProvider;
    protected Bus eventBus;
    protected ImageLoader imageLoader;

    /**
     * Constant for the book covers maximum size in dp (including scale)
     */
    public static final int MAXIMUM_COVER_SIZE = 200;

    @Inject
    public BookContent(Environment environment,
                       StorageUtils storageUtils,
                       UrlUtilsProvider urlUtilsProvider,
                       FileProxy fileProxy,
                       ZipFileProxy zipFileProxy,
                       Resources resources,
                       FileInputStreamProvider inputStreamProvider,
                       Bus eventBus,
                       ImageLoader imageLoader)
    {
        this.environment = environment;
        this.storageUtils = storageUtils;
        this.urlUtilsProvider = urlUtilsProvider;
        this.fileProxy = fileProxy;
        this.zipFileProxy = zipFileProxy;
        this.resources = resources;
        this.inputStreamProvider = inputStreamProvider;
        this.eventBus = eventBus;
        this.imageLoader = imageLoader;
    }

    /**
     * Starts from the storage root and switches to the per-user directory. If the user directory
     * cannot be resolved, the IOException is only printed and the root is returned, so callers
     * always get a folder.
     */
    private File getFolder()
    {
        File out = environment.getStorageRootDir();
        try
        {
            out = environment.getStorageUserDir();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * @param b The book
     * @return the full path of the downloaded archive.
     */
    public File getLocalArchivePath(Book b)
    {
        return fileProxy.getFile(getFolder(), b.getLocalArchiveFilename());
    }

    /**
     * Get the path to an unzipped archive contents
     *
     * @param b The book
     * @return The path in the filesystem where the archive has been
     * unzipped.
     */
    public File getUnzippedFilePath(Book b)
    {
        return fileProxy.getFile(getFolder(), b.getUnzippedLocalArchiveFilename());
    }

    /**
     * @param localArchiveFilename The file name without the extension.
     * @return A File object for the directory containing the contents of the
     * unzipped archive.
     */
    public File getBookContentsDir(String localArchiveFilename)
    {
        return fileProxy.getFile(getFolder(), localArchiveFilename);
    }

    public void displayCoverImage(Book book, ImageView imageView)
    {
        displayCoverImage(book, imageView, null);
    }

    /**
     * The image link is a template holding the placeholders "replaceWidth" and "replaceHeight".
     * Both get the same pixel size of MAXIMUM_COVER_SIZE dp, so the requested cover is square. A
     * link without the placeholders passes through String.replace unchanged.
     */
    public void displayCoverImage(Book book,
                                  ImageView imageView,
                                  ImageLoadingListener listener)
    {
        String coverArtUrlTemplate = book.getImageLink();

        String coverArtUrl = coverArtUrlTemplate.replace("replaceWidth",
                String.valueOf(ScreenUtil.dpToPx(resources, MAXIMUM_COVER_SIZE)))
                .replace("replaceHeight",
                        String.valueOf(ScreenUtil.dpToPx(resources, MAXIMUM_COVER_SIZE)));

        // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, which halves the
        // memory of covers kept in the memory cache. Covers fade in over 250 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnLoading(R.drawable.coverplaceholder)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(250, true, false, false))
                .build();

        imageLoader.displayImage(coverArtUrl,
                imageView,
                options,
                listener);
    }

    /**
     * Get an html string for a specific chapter
     *
     * @param navPointId Navpoint Id attribute from toc.ncx
     * @return HTML source of the chapter
     * @throws BookContentReadingException thrown for any error reading content
     */
    public String getBookContent(Book b, String navPointId)
            throws BookContentReadingException
    {
        // The entry name is the nav point id plus ".html", for example "ch3" becomes "ch3.html".
        String filename = navPointId + HTML_EXTENSION;
        String contentHtml = null;

        // On Honeycomb and later, the chapter is read straight from the zipped archive. Earlier
        // versions read from the open-book directory, so unzipBook must have filled it first. A
        // missing entry yields an empty string and running out of memory yields null. Every other
        // failure is rethrown as BookContentReadingException without the original exception
        // attached.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                contentHtml = getZipEntryAsString(b, filename);
            }
            else
            {
                File openBookDir = this.getOpenBookPath();
                String openBookFilePath = openBookDir + "/" + filename;
                File openBookFile = new File(openBookFilePath);
                contentHtml = fileProxy.getContents(openBookFile);
            }
        }
        catch (Exception e)
        {
            throw new BookContentReadingException();
        }

        return contentHtml;
    }

    /**
     * Get an image for a specific chapter, resized to reqWidth
     * and reqHeight with the inSampleSize effectively used.
     *
     * @param navPointId  Navpoint Id attribute from toc.ncx
     * @param reqWidth    Desired width of the image
     * @param reqHeight   Desired height of the image
     * @throws BookContentReadingException thrown for any error reading content
     */
    public Bitmap getChapterImage(Book book, String navPointId,
                                  int reqWidth,
                                  int reqHeight)
            throws BookContentReadingException
    {
        String filename = navPointId + CHAPTER_IMAGE_EXTENSION;
        Bitmap chapterImageBitmap = null;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // A missing entry gives zero bytes. BitmapFactory decodes that to null, so this
                // method then returns null instead of throwing.
                byte[] entryBytes = getZipEntryAsBinary(book, filename);

                InputStream imageStream = new ByteArrayInputStream(entryBytes);
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeStream(imageStream, null, options);

                // Calculate inSampleSize then re-Open the stream
                options.inSampleSize = BitmapUtil.calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                imageStream.close();
                imageStream = null;
                // The bounds pass read the first stream to its end, so the real decode needs a
                // fresh stream over the same bytes.
                imageStream = new ByteArrayInputStream(entryBytes);

                chapterImageBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            }
            else
            {
                File openBookDir = this.getOpenBookPath();
                String openBookFilePath = openBookDir + "/" + filename;
                File openBookFile = new File(openBookFilePath);
                // This path decodes at full size; reqWidth and reqHeight are not applied here.
                chapterImageBitmap =
                        BitmapFactory.decodeFile(openBookFile.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            throw new BookContentReadingException();
        }

        return chapterImageBitmap;
    }

    /**
     * Get an html string for a specific section
     *
     * @param section The section to return
     * @return HTML source of the section
     * @throws BookContentReadingException thrown for any error reading content
     */
    public String getSectionContents(Book b, BookSection section)
            throws BookContentReadingException
    {
        return getBookContent(b, section.getNavPointId());
    }

    /**
     * Get a URL for a specific section
     *
     * @param sections Set of sections, from which to determine the navpoint Id
     * @param position The index of the desired section
     * @return URL pointing to the section.html file in the unzipped book
     * @throws BookContentReadingException thrown for any error reading content
     */
    public URL getSectionZipUrl(Book b,
                                final List<BookSection> sections,
                                final int position)
            throws BookContentReadingException
    {
        try
        {
            // This URL points into the unzipped archive folder under the user folder, not into the
            // open-book directory that getLocalSectionUrl uses.
            return new File(getBookFilePath(b, sections, position)).toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new BookContentReadingException();
        }
    }

    /**
     * Get the book file path for a specific section
     *
     * @param sections Set of sections, from which to determine the navpoint Id
     * @param position The index of the desired section
     * @return The path to that file
     */
    private String getBookFilePath(Book b,
                                   final List<BookSection> sections,
                                   final int position)
    {
        // The position indexes the collapsed section list, not the raw one. An out-of-range
        // position throws IndexOutOfBoundsException, which is not wrapped.
        BookSection currentSection =
                BookSection.getCollapsedSections(sections).get(position);

        String filename = currentSection.getNavPointId() + HTML_EXTENSION;
        return getUnzippedFilePath(b) + "/" + filename;
    }

    /**
     * Get a URL for a specific section
     *
     * @param sections Set of sections, from which to determine the navpoint Id
     * @param position The index of the desired section
     * @return URL pointing to the section.html file
     * @throws BookContentReadingException thrown for any error reading content
     */
    public URL getLocalSectionUrl(Book book,
                                  final List<BookSection> sections,
                                  final int position)
            throws BookContentReadingException
    {
        // The position indexes the collapsed sections, as in getBookFilePath. Here the file is
        // looked up in the shared open-book directory.
        BookSection currentSection =
                BookSection.getCollapsedSections(sections).get(position);

        String navPointId = currentSection.getNavPointId();

        try
        {
            File openBookDir = this.getOpenBookPath();
            String openBookFilePath = openBookDir + "/" + navPointId + HTML_EXTENSION;
            File openBookFile = new File(openBookFilePath);
            return openBookFile.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new BookContentReadingException();
        }
    }

	/* Downloading */

    /**
     * Given a specific Book, the raw archive will be downloaded to local
     * storage.
     *
     * @param book The book in question
     * @return The local archive path
     * @throws StorageNotWritableException if the storage is not writable
     * @throws IOException                 if there was a problem copying the URL
     */
    public File downloadBook(Book book) throws StorageNotWritableException,
            IOException,
            URISyntaxException
    {
        // MalformedURLException is a subclass of IOException, so a bad download link surfaces
        // through the declared IOException.
        URL downloadUrl = new URL(book.getMobileBookDownloadLink());
        File destinationFile = getLocalArchivePath(book);

        UrlUtils u = urlUtilsProvider.get();

        u.copyUrlToFile(downloadUrl, destinationFile);

        return destinationFile;
    }

    /**
     * Download the book, but notify listeners of progress
     *
     * @param book The book being downloaded
     * @return The downloaded source path, or null if the copy did not succeed
     * @throws StorageNotWritableException
     * @throws IOException
     * @throws URISyntaxException
     */
    public File downloadBookWithProgress(Book book,
                                         UrlUtils.DownloadProgressListener listener)
            throws StorageNotWritableException,
            IOException,
            URISyntaxException
    {
        URL downloadUrl = new URL(book.getMobileBookDownloadLink());
        File dest = getLocalArchivePath(book);

        UrlUtils u = urlUtilsProvider.get();

        // A failed copy returns null rather than throwing, so callers must check the result.
        if (u.copyUrlToFileWithProgress(downloadUrl, dest, listener))
        {
            return dest;
        }
        else
        {
            return null;
        }
    }

    /* Unzipping */

    /**
     * @return The path to use for the currently opened book.
     */
    public File getOpenBookPath()
    {
        //get the books directory
        File file = environment.getStorageRootDir(true);
        // Every book shares this one "openBook" directory, so only the most recently unzipped book
        // can be read from it.
        String openBookDirPath = file.getPath();
        openBookDirPath += "/openBook";
        file = new File(openBookDirPath);
        return file;
    }

    /**
     * Prepare the directory to store the currently opened book.
     */
    public void clearAndCreateOpenBookDirectory()
    {
        // Call this before unzipBook. Unzipping overwrites entries but never removes files left
        // from an earlier book.
        File file = getOpenBookPath();

        // Delete if it exists
        fileProxy.delete(file, true);

        // Create it, if it doesn't
        if (!fileProxy.exists(file))
        {
            fileProxy.mkdir(file);
        }
    }

    /**
     * Unzip the book with the given source into the destination
     *
     * @param book The book
     * @throws IOException
     * @throws StorageNotWritableException
     * @throws ZipException
     */
    public void unzipBook(Book book) throws IOException, StorageNotWritableException, ZipException

    {
        // Each entry is written into the open-book directory. An entry whose canonical path lands
        // outside that directory aborts the whole unzip with an IOException, and entries written
        // before it stay on disk.
        File path = getOpenBookPath();
        // get book as zipfile
        File bookAsFile = book.getSavedAs();

        //get it from systen as a zip archive
        ZipFile zipFile = zipFileProxy.getZipFile(bookAsFile);
        Enumeration<? extends ZipEntry> entries = zipFileProxy.entries(zipFile);
        final List<? extends ZipEntry> list = Collections.list(entries);
        for (ZipEntry entry : list)
        {
            InputStream in = zipFile.getInputStream(entry);
            File destinationFile =
                    fileProxy.getFile(path, entry.getName());
            if (!isInsideDirectory(path, destinationFile))
            {
                in.close();
                throw new IOException("Zip entry outside of target directory: "
                        + entry.getName());
            }
            OutputStream out = new FileOutputStream(destinationFile);
            // Copies in 1024-byte chunks until read reports no more data. Both streams are closed
            // however the copy ends.
            try
            {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, length);
                }
            }
            finally
            {
                in.close();
                out.close();
            }
        }
    }

    /**
     * Both paths are canonicalised, so ".." segments and links are resolved before comparing. The
     * trailing separator keeps a sibling such as "/x/openBook2/a" from passing for "/x/openBook".
     * The directory itself also counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException
    {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /* Table of Contents Preparation */

    /**
     * Read the table of contents of the book
     *
     * @param b
     * @throws BookContentReadingException if json file can't be read
     * @throws BookTableOfContentsParsingException if json file contents are not valid.
     */
    public BookTableOfContents getTableOfContents(Book b)
            throws BookTableOfContentsParsingException, BookContentReadingException
    {
        BookTableOfContents toc;

        // Get the table of contents from the filesystem
        try
        {
            // toc.json is always read from the zipped archive, whatever the API level. A null
            // result from getZipEntryAsString means it ran out of memory.
            ObjectMapper mapper = new ObjectMapper();
            String tocJson = getZipEntryAsString(b, TOC_JSON_FILENAME);

            if (tocJson == null)
            {
                return null;
            }

            toc = mapper.readValue(tocJson, BookTableOfContents.class);
        }
        catch (JsonParseException e)
        {
            throw new BookTableOfContentsParsingException();
        }
        catch (JsonMappingException e)
        {
            throw new BookTableOfContentsParsingException();
        }
        catch (IOException e)
        {
            throw new BookContentReadingException();
        }

        return toc;
    }

    /**
     * Method to get Unzipped file content as binary.
     *
     * @param filename Zip file entry name
     * @return entry
     */
    public byte[] getUnzipEntryAsBinary(Book book, String filename)
            throws BookContentReadingException, OutOfMemoryError
    {
        // Reads from getSavedAs() with no existence check, whereas getZipEntryAsBinary reads
        // getZippedSavedAs() and checks that it exists. A missing entry returns an empty array.
        byte[] entry;

        if (BookContent.mIsDebuggable)
        {
            Log.v(TAG, "BookContent getZipEntryAsBinary Filename: " + filename
                    + " From file path: " +
                    book.getSavedAs().getAbsolutePath());
        }

        try
        {
            ZipFile zipFile = zipFileProxy.getZipFile(book.getSavedAs());
            ZipEntry zipEntry = zipFile.getEntry(filename);

            if (zipEntry == null)
            {
                Log.e(TAG, filename + " not found in the mobilebook");
                return new byte[0];
            }

            InputStream in = zipFile.getInputStream(zipEntry);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int readCount;
            // The whole entry is gathered in memory in 8192-byte reads until read returns -1. A
            // large entry can therefore raise OutOfMemoryError, which is declared for callers.
            byte[] data = new byte[8192];
            while (true)
            {
                readCount = in.read(data, 0, 8192);

                if (readCount == -1)
                {
                    break;
                }

                buffer.write(data, 0, readCount);
            }

            buffer.flush();
            in.close();

            entry = buffer.toByteArray();
        }
        catch (IOException e)
        {
            throw new BookContentReadingException();
        }

        return entry;
    }



    /**
     * Method to get zip file content as binary.
     *
     * @param filename Zip file entry name
     * @return entry
     */
    public byte[] getZipEntryAsBinary(Book b, String filename)
            throws BookContentReadingException, OutOfMemoryError
    {
        byte[] entry;

        File zippedSavedAs = b.getZippedSavedAs();

        // A missing archive throws, while a missing entry inside an existing archive returns an
        // empty array.
        if (!zippedSavedAs.exists())
            throw new BookContentReadingException();

        if (BookContent.mIsDebuggable)
        {
            Log.v(TAG, "BookContent getZipEntryAsBinary Filename: " + filename
                    + " Book saved as: " + b.getSavedAs().getAbsolutePath());
        }

        try
        {
            ZipFile zipFile = zipFileProxy.getZipFile(zippedSavedAs);
            ZipEntry zipEntry = zipFile.getEntry(filename);

            if (zipEntry == null)
            {
                Log.v(TAG, filename + " not found in the mobilebook");
                return new byte[0];
            }

            InputStream in = zipFile.getInputStream(zipEntry);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int readCount;
            byte[] data = new byte[8192];
            while (true)
            {
                readCount = in.read(data, 0, 8192);

                if (readCount == -1)
                {
                    break;
                }

                buffer.write(data, 0, readCount);
            }

            buffer.flush();
            in.close();

            entry = buffer.toByteArray();
        }
        catch (IOException e)
        {
            throw new BookContentReadingException();
        }

        return entry;
    }

    /**
     * Method to get zip file content as string.
     *
     * @param filename Zip file entry name
     * @return entry
     */
    public String getZipEntryAsString(Book b, String filename)
            throws BookContentReadingException
    {
        String entry = null;

        try
        {
            byte[] entryBytes = getZipEntryAsBinary(b, filename);

            // Decodes with the platform default charset, which is UTF-8 on Android.
            entry = new String(entryBytes);
        }
        catch (OutOfMemoryError e)
        {
            Log.v(TAG, "OutOfMemoryError: " + e.getMessage());
        }

        return entry;
    }
}
