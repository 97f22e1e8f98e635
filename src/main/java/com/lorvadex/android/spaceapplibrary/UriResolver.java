package com.lorvadex.android.spaceapplibrary;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Recognises the URIs a space can be created from and turns scanned text into one of them.
 */
public final class UriResolver {

    /**
     * Path of the invitation URIs served by a preconfigured space provider, as in
     * SpaceDescriptor.INVITATION_URI (content://&lt;authority&gt;/personal/invitation).
     */
    private static final String INVITATION_SEGMENT = "invitation";

    /**
     * First path segment of the web links that create or register a space, e.g.
     * https://vendor.example/generateSpace?server=...
     */
    private static final String GENERATE_SEGMENT = "generateSpace";
    private static final String REGISTER_SEGMENT = "registerSpace";

    private UriResolver() {
    }

    /**
     * @return true for a content URI whose last path segment is "invitation"
     */
    public static boolean isInvitationUri(Uri uri) {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())
                || TextUtils.isEmpty(uri.getAuthority())) {
            return false;
        }
        return INVITATION_SEGMENT.equals(uri.getLastPathSegment());
    }

    /**
     * @return true for an http(s) link to a registration server: a host and a path starting with
     * generateSpace or registerSpace
     */
    public static boolean isRegistrationUri(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return false;
        }
        String first = segments.get(0);
        return GENERATE_SEGMENT.equals(first) || REGISTER_SEGMENT.equals(first);
    }

    /**
     * Resolves a scanned QR text (or a configured value) to a registration URI.
     * Text without a scheme is read as an https link. An invitation URI is accepted only when a
     * content provider answers its authority.
     *
     * @return the registration URI, or the literal "" (never null) for anything else
     */
    public static String resolve(Context context, String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        Uri uri = Uri.parse(trimmed);
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + trimmed);
        }

        if (isRegistrationUri(uri)) {
            return uri.toString();
        }
        if (isInvitationUri(uri) && context != null
                && context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) != null) {
            return uri.toString();
        }
        return "";
    }
}
