/*
 * Checks whether external storage can take writes, either as a boolean or by throwing
 * StorageNotWritableException.
 */
package edu.solnorex.constellation.infrastructure;

import com.google.inject.Inject;

import edu.solnorex.constellation.exceptions.StorageNotWritableException;
import edu.solnorex.constellation.proxies.EnvironmentProxy;

public class StorageUtils {
    protected EnvironmentProxy environmentProxy;

    @Inject
    public StorageUtils(EnvironmentProxy environmentProxy) {
        this.environmentProxy = environmentProxy;
    }

    public void verifyStorageIsWritableOrThrow() throws StorageNotWritableException {
        if(!isStorageMountedOrWritable())
            throw new StorageNotWritableException();
    }

    public boolean isStorageMountedOrWritable() {
        // "mounted" is Android's state for external storage mounted read/write. A read-only mount,
        // a removed card or any other state gives false, so callers treat storage as not writable.
        return "mounted".equals(environmentProxy.getExternalStorageState());
    }
}
