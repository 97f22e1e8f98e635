/*
 * Every URI under this path's name maps to one raw resource, which is looked up by name each time
 * it is opened. The display name is the resource name and the type is always null. The size comes
 * from briefly opening a descriptor. Content is reached only through openAssetFile.
 */
package com.lorvadex.android.provider;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves one raw resource of the app, res/raw/&lt;path&gt;, under the path's name. */
public class RawResourceStrategy implements PathStrategy {
    private final Context context;
    private final String path;

    public RawResourceStrategy(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public String getDisplayName(Uri uri) {
        return path;
    }

    @Override
    public Long getSize(Uri uri) {
        // A failed lookup gives null here, because FileNotFoundException is an IOException.
        try (AssetFileDescriptor fd = openAssetFile(uri, "r")) {
            return fd.getLength();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("Open " + uri + " as an asset file");
    }

    @Override
    public boolean canOpenAssetFile() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // getIdentifier searches the raw resources of the app's own package and returns 0 when
        // none has this name. openRawResourceFd then throws NotFoundException for id 0, and that
        // becomes FileNotFoundException.
        int id = context.getResources().getIdentifier(path, "raw", context.getPackageName());
        try {
            return context.getResources().openRawResourceFd(id);
        } catch (Resources.NotFoundException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }
}
