/*
 * Each provider call goes to the PathStrategy registered under the URI's first path segment, and
 * inserts, updates and deletes always throw. Registering a second strategy under the same name
 * replaces the first. An unknown or empty path throws IllegalArgumentException, except in two
 * methods: canOpenAssetFile answers false, and openFile turns the exception into
 * FileNotFoundException.
 */
package com.lorvadex.android.provider;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

/**
 * The paths of PreconfiguredSpaceProvider by name: a URI goes to the strategy that its first path
 * segment names. A URI outside every path is refused. All strategies serve read-only.
 */
public class PathStrategyMap {
    private final HashMap<String, PathStrategy> strategies = new HashMap<>();

    public void addStrategy(String name, PathStrategy strategy) {
        strategies.put(name, strategy);
    }

    private PathStrategy find(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : strategies.get(segments.get(0));
    }

    private PathStrategy strategyFor(Uri uri) {
        PathStrategy strategy = find(uri);
        if (strategy == null) {
            throw new IllegalArgumentException("No configured path for " + uri);
        }
        return strategy;
    }

    public Object getDisplayName(Uri uri) {
        return strategyFor(uri).getDisplayName(uri);
    }

    public Object getSize(Uri uri) {
        return strategyFor(uri).getSize(uri);
    }

    public String getType(Uri uri) {
        return strategyFor(uri).getType(uri);
    }

    public boolean canInsert(Uri uri) {
        return false;
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    public boolean canUpdate(Uri uri) {
        return false;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    public boolean canDelete(Uri uri) {
        return false;
    }

    public void delete(Uri uri) {
        throw new UnsupportedOperationException("Read only: " + uri);
    }

    /** A URI outside every path, or a mode that the strategy refuses, is not found. */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            return strategyFor(uri).openFile(uri, mode);
        } catch (IllegalArgumentException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public boolean canOpenAssetFile(Uri uri) {
        // Uses find instead of strategyFor, so an unknown path answers false rather than throwing.
        PathStrategy strategy = find(uri);
        return strategy != null && strategy.canOpenAssetFile();
    }

    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Unlike openFile, an unknown path here escapes as IllegalArgumentException.
        return strategyFor(uri).openAssetFile(uri, mode);
    }
}
