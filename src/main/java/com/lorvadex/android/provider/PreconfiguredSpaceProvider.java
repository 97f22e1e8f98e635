/*
 * Serves files and metadata to other apps through a content provider whose readable locations are
 * declared in an XML resource named by the provider's meta-data. The platform's attachInfo
 * triggers onCreate first, which records this instance under each of its declared authorities in a
 * static registry. It then calls the subclass hook and parses the XML into a PathStrategyMap.
 * Every query, type, insert, update, delete and open request passes its Uri through normalizeUri
 * and hands it to that map. Subclasses can add strategy types or columns by overriding
 * createStrategy, createStrategies and resolveColumn.
 */
package com.lorvadex.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;

import static org.xmlpull.v1.XmlPullParser.END_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

public class PreconfiguredSpaceProvider extends ContentProvider {
    private static final String META_DATA_PROVIDER_PATHS = "com.lorvadex.android.provider.SPACES_PROVIDER_PATHS";
    private static final String META_DATA_LEGACY_CURSOR = "com.lorvadex.android.provider.USE_LEGACY_CURSOR_WRAPPER";

    private static final String TAG_PATHS = "paths";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_PATH = "path";

    private static final String[] defaultProjection = new String[]{
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private PathStrategyMap strategies;
    private boolean useLegacyCursor = false;

    /**
     * Static, so it is shared by every instance in the process; soft references let a provider be
     * collected without the map keeping it alive.
     */
    private static ConcurrentHashMap<String, SoftReference<PreconfiguredSpaceProvider>> authorityRegistry =
            new ConcurrentHashMap<>();

    /**
     * Finds this app's manifest entry whose class name equals this instance's canonical class
     * name, so a subclass is registered only under its own declared entry.
     */
    private static void registerAuthorities(PreconfiguredSpaceProvider self) throws PackageManager.NameNotFoundException {
        final PackageInfo pkgInfo = self.getContext().getPackageManager()
                .getPackageInfo(self.getContext().getPackageName(), PackageManager.GET_PROVIDERS);
        if(pkgInfo.providers == null) {
            Log.w("PreconfiguredSpaceProvider", "No content providers found for " + self.getContext().getPackageName());
        } else {
            for(ProviderInfo info : pkgInfo.providers) {
                if(self.getClass().getCanonicalName().equals(info.name)) {
                    //this is us
                    for(String auth_src : info.authority.split(";")) {
                        authorityRegistry.put(auth_src, new SoftReference<>(self));
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreate() {
        try {
            registerAuthorities(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PreconfiguredSpaceProvider", "Exception caching self", e);
            // Returning false reports a failed start to the platform, and the registry keeps no
            // entry for this provider.
            return false;
        }
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The superclass call runs onCreate, so registration is already done before the hook and
        // the strategy loading below.
        super.attachInfo(context, info);

        onProviderInfoAttached(info);

        try {
            // A failure here stops provider attachment with IllegalArgumentException, so a bad
            // paths resource shows up when the provider is first attached.
            strategies = loadStrategies(context, info.authority);
        } catch(Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_PROVIDER_PATHS + " meta-data", e);
        }
    }

    /**
     * Called from attachInfo before the path strategies are loaded.
     *
     * Subclasses may override this for further configuration of their provider.
     */
    protected void onProviderInfoAttached(ProviderInfo info) {

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        uri = normalizeUri(uri);

        // A null projection means the caller wants the standard openable columns, display name and
        // size.
        if (projection == null) {
            projection = defaultProjection;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Columns whose value resolves to null are left out instead of returned empty; for example
        // {DISPLAY_NAME, SIZE, "foo"} with "foo" unresolved yields a two-column cursor.
        for(String col : projection) {
            Object val = resolveColumn(uri, col);
            if(val != null) {
                cols[i] = col;
                values[i] = val;
                i++;
            }
        }

        // The arrays were sized for the full projection, so they are cut down to the i filled
        // entries to match the cursor's column count.
        cols = truncateStrings(cols, i);
        values = truncateObjects(values, i);
        MatrixCursor ret = new MatrixCursor(cols, 1);
        ret.addRow(values);
        // The wrapper is chosen by the legacy-cursor meta-data flag read in loadStrategies and
        // receives the MIME type from getType.
        return useLegacyCursor ? new LegacyCursorWrapper(ret, getType(uri)) : ret;
    }

    /**
     * Override to supply more columns; returning null drops the column from the query result.
     */
    protected Object resolveColumn(Uri uri, String col) {
        if (OpenableColumns.DISPLAY_NAME.equals(col)) {
            return strategies.getDisplayName(uri);
        } else if (OpenableColumns.SIZE.equals(col)) {
            return strategies.getSize(uri);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        final String str = strategies.getType(normalizeUri(uri));
        // Strategies that know no type fall back to the generic binary MIME type, so callers never
        // get null.
        if(str == null)
            return "application/octet-stream";
        return str;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        uri = normalizeUri(uri);
        if(strategies.canInsert(uri))
            return strategies.insert(uri, values);
        else
            throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        uri = normalizeUri(uri);
        if(strategies.canUpdate(uri))
            return strategies.update(uri, values, selection, selectionArgs);
        else
            throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        uri = normalizeUri(uri);
        // Unlike insert and update, an unsupported delete returns 0 instead of throwing, and a
        // supported one always reports exactly one row.
        if(strategies.canDelete(uri)) {
            strategies.delete(uri);
            return 1;
        } else
            return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        uri = normalizeUri(uri);
        return strategies.openFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        uri = normalizeUri(uri);

        // The superclass fallback opens the file through openFile, so strategies without asset
        // support still serve the Uri.
        if(strategies.canOpenAssetFile(uri))
            return strategies.openAssetFile(uri, mode);
        else return super.openAssetFile(uri, mode);
    }

    private PathStrategyMap loadStrategies(Context context, String authority) throws IOException, XmlPullParserException {
        final PathStrategyMap ret = createStrategies();
        final ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // The flag defaults to true, so the legacy cursor wrapper is used unless the meta-data
        // sets it to false.
        useLegacyCursor = info.metaData.getBoolean(META_DATA_LEGACY_CURSOR, true);
        final XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_PROVIDER_PATHS);
        if (in == null) {
            throw new IllegalArgumentException(
                    "Missing " + META_DATA_PROVIDER_PATHS + " meta-data");
        }

        int type;
        try {
            // Each start tag other than the paths wrapper becomes one strategy; for example a
            // files-path tag with name "x" and path "y" becomes a FileStrategy named "x" over
            // filesDir/y.
            while ((type = in.next()) != END_DOCUMENT) {
                if (type == START_TAG) {
                    final String tag = in.getName();
                    if(TAG_PATHS.equals(tag))
                        continue; // Just a wrapper tag

                    final String name = in.getAttributeValue(null, ATTR_NAME);
                    final String pathAttr = in.getAttributeValue(null, ATTR_PATH);

                    // The name is the key used in the strategy map, so an empty name is rejected
                    // before anything is built.
                    if (TextUtils.isEmpty(name))
                        throw new IllegalArgumentException("Name must not be empty");

                    // All attributes, including name and path, are passed on so overriding
                    // createStrategy can read custom ones.
                    HashMap<String, String> extraAttrs = new HashMap<>();
                    for(int i = 0; i < in.getAttributeCount(); i++) {
                        extraAttrs.put(in.getAttributeName(i), in.getAttributeValue(i));
                    }

                    PathStrategy strat = createStrategy(context, tag, name, pathAttr, extraAttrs);

                    // Unknown tag types come back as null from createPathStrategy and fail the
                    // whole parse here.
                    if (strat == null) {
                        throw new IllegalArgumentException("Could not build strategy for " + tag);
                    }

                    ret.addStrategy(name, strat);
                }
            }
        } finally {
            // The parser is closed whether or not parsing throws.
            in.close();
        }

        return ret;
    }

    /**
     * Create a strategy for the given attributes.
     * The default implementation handles vendor-spaces-path, oem-spaces-path, system-spaces-path,
     * raw-resource and asset, and passes all other types on to the file path strategies.
     *
     * Subclasses overriding this method should pass non-recognized strategy types
     * to it, otherwise standard strategies won't work.
     */
    protected PathStrategy createStrategy(Context context, String type, String name, String path, HashMap<String, String> extraAttrs) throws IOException {
        // The three spaces-path types resolve to a "spaces" subdirectory of the vendor, OEM or
        // system root; a missing path attribute serves that whole subdirectory.
        if ("vendor-spaces-path".equals(type)) {
            return new FileStrategy(name, joinPaths(Environment.getVendorDirectory(), "spaces", path));
        } else if("oem-spaces-path".equals(type)) {
            return new FileStrategy(name, joinPaths(Environment.getOemDirectory(), "spaces", path));
        } else if("system-spaces-path".equals(type)) {
            return new FileStrategy(name, joinPaths(Environment.getRootDirectory(), "spaces", path));
        } else if("raw-resource".equals(type)) {
            // Resource and asset strategies are built from the path attribute only; the name is
            // not given to them.
            return new RawResourceStrategy(context, path);
        } else if("asset".equals(type)) {
            return new AssetStrategy(context, path);
        } else {
            return createPathStrategy(context, type, name, path);
        }
    }

    /**
     * Returns null for any type not listed, which loadStrategies turns into an error.
     */
    private PathStrategy createPathStrategy(Context context, String type, String name, String path) throws IOException {
        File target = null;
        if ("files-path".equals(type)) {
            // Only files-path insists on a path; the other types accept a missing path and then
            // serve their entire base directory.
            if(TextUtils.isEmpty(path))
                throw new SecurityException("Cannot serve files from all of getFilesDir()");
            target = joinPaths(context.getFilesDir(), path);
        } else if ("cache-path".equals(type)) {
            target = joinPaths(context.getCacheDir(), path);
        } else if ("external-path".equals(type)) {
            target = joinPaths(Environment.getExternalStorageDirectory(), path);
        } else if ("external-files-path".equals(type)) {
            target = joinPaths(context.getExternalFilesDir(null), path);
        } else if ("external-cache-path".equals(type)) {
            target = joinPaths(context.getExternalCacheDir(), path);
        }
        if (target != null) {
            return new FileStrategy(name, target);
        } else {
            return null;
        }
    }

    protected PathStrategyMap createStrategies() {
        return new PathStrategyMap();
    }

    /**
     * Returns the Uri as given; every entry point calls it, so overriding behaviour of request
     * Uris only needs changes here.
     */
    private Uri normalizeUri(Uri uri) {
        return uri;
    }

    /**
     * Null segments are skipped, so joinPaths(vendorDir, "spaces", null) gives vendorDir/spaces.
     */
    private static File joinPaths(File base, String... paths) {
        File ret = base;

        for(String name : paths) {
            if(name != null)
                ret = new File(ret, name);
        }

        return ret;
    }

    /**
     * Copies the first length entries into a new array of exactly that size; length must not
     * exceed src.length.
     */
    private static String[] truncateStrings(String[] src, int length) {
        final String[] ret = new String[length];
        System.arraycopy(src, 0, ret, 0, length);
        return ret;
    }

    private static Object[] truncateObjects(Object[] src, int length) {
        final Object[] ret = new Object[length];
        System.arraycopy(src, 0, ret, 0, length);
        return ret;
    }
}
