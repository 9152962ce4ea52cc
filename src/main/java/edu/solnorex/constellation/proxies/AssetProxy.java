/*
 * Reads a file bundled in the app's assets into a string, through the AssetManager injected into
 * the constructor. Subclasses can reach that manager through the protected field.
 */
package edu.solnorex.constellation.proxies;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetProxy {
    protected AssetManager assetManager;

    @Inject
    public AssetProxy(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * The asset's text as UTF-8, or "" when it is missing or cannot be read.
     */
    public String getAssetContent(String assetName) {
        // A null name returns "" at once, without touching the AssetManager.
        if (assetName == null) {
            return "";
        }
        try {
            InputStream in = assetManager.open(assetName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // Reads up to 4096 bytes at a time until read returns -1. Example: a 10000-byte asset
            // takes reads of 4096, 4096 and 1808 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            // The bytes are decoded once, as a whole, so a multibyte character split across two
            // reads stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
