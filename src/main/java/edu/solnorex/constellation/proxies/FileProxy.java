/*
 * Wraps file system calls on java.io File objects: reading a file into a string, creating,
 * deleting, writing and copying files. No method keeps state, so the methods can be called in any
 * order and each works only on the paths passed in.
 */
package edu.solnorex.constellation.proxies;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

public class FileProxy {
    public File getFile(File dir, String filename) {
        return new File(dir, filename);
    }

    /**
     * The buffer holds as many chars as the file has bytes and is filled by a single read; the
     * cast to int takes the length as fitting in an int.
     */
    public String getFileContent(File path) throws IOException {
        @SuppressWarnings("resource")
        CharBuffer chars = CharBuffer.allocate((int)path.length());
        FileReader fileReader = new FileReader(path);
        fileReader.read(chars);
        fileReader.close();
        // flip ends the text at the last char read and moves back to the first, since a file with
        // multibyte characters holds fewer chars than bytes.
        chars.flip();
        return chars.toString();
    }

    /**
     * Lines are joined without the separators that readLine strips, so a file holding the lines a
     * and b comes back as "ab".
     */
    public String getContents(File path) throws IOException {
        StringBuilder contents = new StringBuilder();
        FileReader fileReader = new FileReader(path);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            contents.append(line);
        }
        fileReader.close();
        return contents.toString();
    }

    public boolean exists(File path) {
        return path.exists();
    }

    public void mkdir(File path) {
        path.mkdir();
    }

    public void delete(File path) {
        delete(path, false);
    }

    /**
     * Children go first because File.delete fails on a directory that still has entries; a missing
     * path is skipped and a failed delete is only logged, never thrown.
     */
    public void delete(File path, boolean recursive) {
        if(recursive && path.isDirectory()) {
            File[] children = path.listFiles();
            for(File child : children) {
                delete(child, recursive);
            }
        }
        if(path.exists()) {
            if(path.delete() == false) {
                Log.e("FileProxy", "Unable to delete file " + path);
            }
        }
    }

    public long length(File file) {
        return file.length();
    }

    @SuppressWarnings("resource")
    public void writeToFile(byte[] bytes, File tempFile) throws IOException {
        // Replaces any content of the file with the given bytes and closes the stream even when
        // the write fails.
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }

    @SuppressWarnings("resource")
    public void copyFile(File fromFile, File toFile) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel src = null;
        FileChannel dest = null;

        // Creates the target when absent; the FileOutputStream opened below then replaces any
        // existing content.
        if(toFile.exists() == false) {
            toFile.createNewFile();
        }

        try {
            fis = new FileInputStream(fromFile);
            src = fis.getChannel();
            fos = new FileOutputStream(toFile);
            dest = fos.getChannel();
            // Copies the whole source, from position 0 up to its size, into the target channel.
            dest.transferFrom(src, 0, src.size());
        } finally {
            if(src != null) {
                src.close();
            }
            if(dest != null) {
                dest.close();
            }
        }
    }

}
