/*
 * Downloads a URL into a local file over the shared HTTP request factory, with optional progress
 * reporting and cancellation. It also splits book-content URIs into the nav point id and the
 * anchor.
 */
package edu.solnorex.constellation.infrastructure;

import android.util.Log;

import com.google.inject.Inject;

import edu.solnorex.constellation.infrastructure.http.BridgepointTrustingRequestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

import roboguice.util.Ln;

public class UrlUtils {
    private static final String TAG = UrlUtils.class.getName();

    protected BridgepointTrustingRequestFactory trustingRequestFactory;

    @Inject
    public UrlUtils(BridgepointTrustingRequestFactory trustingRequestFactory) {
        this.trustingRequestFactory = trustingRequestFactory;
    }

    public void copyUrlToFile(URL url, File destination) throws IOException, URISyntaxException {
        // Without a listener the copy can't be cancelled, and the boolean result is dropped.
        copyUrlToFileWithProgress(url, destination, null);
    }

    public boolean copyUrlToFileWithProgress(URL url, File destination, DownloadProgressListener listener) throws IOException, URISyntaxException {
        int bytesRead;
        boolean result = false;

        Log.v(TAG, "Book dowloading URL: " + url);
        // The request comes from the factory that also trusts the app's extra certificates, so
        // HTTPS downloads from those servers are accepted.
        ClientHttpRequest req = trustingRequestFactory.createRequest(url.toURI(), HttpMethod.GET);
        ClientHttpResponse resp = req.execute();

        // Any status other than 200 closes the response and throws before the body is read, so no
        // destination file is created.
        if (resp.getStatusCode() != HttpStatus.OK) {
            resp.close();
            throw new IOException("HTTP Status code: " + resp.getStatusCode() + " for URL: " + url.toString());
        }

        InputStream is = resp.getBody();
        OutputStream os = null;
        // The streams and the response are closed however the copy ends.
        try {
            byte[] b = new byte[1024];
            bytesRead = is.read(b);
            // A first read of zero or fewer bytes counts as an empty body. It throws before the
            // destination is opened, so an existing file is left untouched.
            if (bytesRead <= 0) {
                is.close();
                throw new IOException("File does not exist or empty file");
            }
            int totalRead = bytesRead;
            os = new FileOutputStream(destination);
            os.write(b,0,bytesRead);

            while ( ( bytesRead = is.read(b)) > 0 ) {
                os.write(b,0,bytesRead);
                totalRead += bytesRead;

                // The listener is called only from the second chunk on, with the running total:
                // chunks of 1024 and 500 bytes give a call with 1524. Returning false stops the
                // copy and leaves a partial file.
                if (listener!=null)
                {
                    if (!listener.onProgressUpdate(totalRead)) {
                        Ln.v("Download cancelled!");
                        break;
                    }
                }
            }

            // false when the download was cancelled before the end of the stream
            result = (bytesRead <=0);
        } finally {
            is.close();
            if (os != null) os.close();
            resp.close();
        }

        return result;
    }

    /**
     * Takes the file name after the last slash without its extension: "OEBPS/ch01.xhtml#sec2"
     * gives "ch01", and "a/ch02.html" gives "ch02".
     */
    public String extractNavPointId(String uri) {
        String navPointId;
        if (uri.contains("#")) {
            String fileName = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("#"));
            navPointId = fileName.substring(0, fileName.lastIndexOf("."));
        }
        else {
            navPointId = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
        }
        return navPointId;
    }

    public String extractAnchor(String uri) {
        // Returns the text after the last '#', or null when there is no '#' or nothing follows it:
        // "ch01.xhtml#top" gives "top", and "ch01.xhtml#" gives null.
        return uri.contains("#") && uri.lastIndexOf("#") + 1 < uri.length() ? uri.substring(uri.lastIndexOf("#") + 1) : null;
    }

    /**
     * Return true to keep downloading, or false to cancel; the value passed is the total number of
     * bytes written so far.
     */
    public interface DownloadProgressListener {
        public boolean onProgressUpdate(int bytesRead);
    }
}
