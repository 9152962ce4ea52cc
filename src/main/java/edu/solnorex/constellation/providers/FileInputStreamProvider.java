/*
 * Opens a new FileInputStream on the file last given to setFile at each get; when the file cannot
 * be found, get returns null instead of throwing.
 */
package edu.solnorex.constellation.providers;

import com.google.inject.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInputStreamProvider implements Provider<FileInputStream> {
    private File file;

    @Override
    public FileInputStream get() {
        try {
            return new FileInputStream(this.file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void setFile(File file) {
        this.file = file;
    }

}
