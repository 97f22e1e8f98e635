/*
 * Every URI under this path's name maps to one packaged asset, whatever segments follow the name.
 * The name, size and type all come from the fixed asset path. Content is reached only through
 * openAssetFile, because openFile always refuses.
 */
package com.lorvadex.android.provider;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Serves one asset of the app, assets/&lt;path&gt;, under the path's name. */
public class AssetStrategy implements PathStrategy {
    private final Context context;
    private final String path;

    public AssetStrategy(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public String getDisplayName(Uri uri) {
        return new File(path).getName();
    }

    @Override
    public Long getSize(Uri uri) {
        // Opens the descriptor only to read its length, and try-with-resources closes it again;
        // any failed open gives null, meaning the size is unknown.
        try (AssetFileDescriptor fd = openAssetFile(uri, "r")) {
            return fd.getLength();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return FileStrategy.typeOf(path);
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
        try {
            // openFd works only for an asset stored uncompressed in the package. Its IOException
            // becomes the FileNotFoundException that this method declares, with the URI in front
            // of the message.
            return context.getAssets().openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }
}
