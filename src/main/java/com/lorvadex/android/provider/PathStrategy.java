package com.lorvadex.android.provider;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Serves the items of one path of PreconfiguredSpaceProvider: the URIs whose first segment is the
 * path's name. A URI that leaves the path throws IllegalArgumentException.
 */
public interface PathStrategy {
    String getDisplayName(Uri uri);

    /** @return the size in bytes, or null when unknown */
    Long getSize(Uri uri);

    /** @return the MIME type, or null when unknown */
    String getType(Uri uri);

    ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException;

    /** @return true when the items are parts of the app's package, opened as asset files only */
    default boolean canOpenAssetFile() {
        return false;
    }

    default AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("Not an asset: " + uri);
    }
}
