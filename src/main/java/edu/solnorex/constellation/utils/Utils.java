/*
 * Extracts every entry of a zip archive into a directory. Each target path is checked against the
 * canonical destination, folders are created as needed, and file data is copied through a fixed
 * buffer. The archive is closed in every case, and any I/O failure ends the call with null.
 */
package edu.solnorex.constellation.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    /**
     * Extracts every entry of the archive under destDirPath and keeps the archive. Returns the
     * destination directory, or null when the archive cannot be read or an entry would land
     * outside the destination.
     */
    public static File unzip(String zipPath, String destDirPath, Context context) {
        File destDir = new File(destDirPath);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            // The canonical destination plus a trailing separator is the prefix every extracted
            // path must start with. The separator keeps a sibling such as dest-other from matching
            // dest.
            String destPrefix = destDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File destFile = new File(destDir, entry.getName());
                // Canonicalising resolves '..' segments and links. An entry named ../x therefore
                // falls outside the prefix and aborts the whole extraction with null, leaving
                // already extracted entries on disk.
                if (!destFile.getCanonicalPath().startsWith(destPrefix)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                    continue;
                }
                // A file entry may come before its directory entry, or have none, so its parents
                // are created each time.
                destFile.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(destFile);
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at end of stream, which ends the loop; each pass copies a chunk
                // of up to 8192 bytes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.close();
            }
            // Returned even when the archive had no entries.
            return destDir;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // zipFile stays null if opening failed, so close is only tried on an opened archive. A
            // close failure is only logged and does not change the returned value.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
