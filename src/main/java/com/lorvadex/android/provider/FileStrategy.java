package com.lorvadex.android.provider;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Serves the files under a directory, read-only: content://&lt;authority&gt;/&lt;name&gt;/a/b is
 * the file a/b under the root.
 */
public class FileStrategy implements PathStrategy {
    private final String name;
    private final File root;

    public FileStrategy(String name, File root) {
        this.name = name;
        this.root = root;
    }

    /** The file that the URI names; one that resolves outside the root is refused. */
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File file = root;
        for (String segment : segments.subList(1, segments.size())) {
            file = new File(file, segment);
        }
        try {
            file = file.getCanonicalFile();
            if (file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            // refused below
        }
        throw new IllegalArgumentException(uri + " is outside the path " + name);
    }

    @Override
    public String getDisplayName(Uri uri) {
        return getFile(uri).getName();
    }

    @Override
    public Long getSize(Uri uri) {
        File file = getFile(uri);
        return file.isFile() ? file.length() : null;
    }

    @Override
    public String getType(Uri uri) {
        return typeOf(getFile(uri).getName());
    }

    /** @return the MIME type of a file name's extension, or null */
    static String typeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only: " + uri);
        }
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
