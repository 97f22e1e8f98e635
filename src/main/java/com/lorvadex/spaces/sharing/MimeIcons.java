/*
 * Maps MIME types and document rows to drawable icons. A static table of exact MIME strings is
 * filled once, in the class's static initializer, through register, which rejects a type listed
 * twice. getIcon looks up the exact type first and then falls back by top-level type, while
 * getDocumentIcon handles directory rows before deferring to getIcon. getProviderIcon loads an
 * icon resource from whichever package owns a content provider authority, and can be used without
 * the table.
 */
package com.lorvadex.spaces.sharing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.Drawable;
import android.provider.DocumentsContract.Document;

import com.lorvadex.spaces.R;

import java.util.HashMap;

/**
 * Methods for obtaining the correct icon for content such as the content by a ContentProvider and
 * Mime Type.
 */
public class MimeIcons {

    /**
     * Exact, case-sensitive MIME strings to drawable ids; only written during static
     * initialization, so lookups never see a partly built table after that.
     */
    private static HashMap<String, Integer> iconsByMimeType = new HashMap<String, Integer>();

    private static void register(String mimeType, int res) {
        // put returns the previous value, so a non-null result means a duplicate; thrown during
        // static initialization, it makes the class fail to load.
        if (iconsByMimeType.put(mimeType, res) != null) {
            throw new RuntimeException(mimeType + " already registered!");
        }
    }

    public static Drawable getProviderIcon(Context context, String authority, int iconId) {
        // Returns null when iconId is 0 or the authority resolves to no provider; a null authority
        // means the id is one of this app's own resources.
        if (iconId != 0) {
            if (authority == null) {
                return context.getDrawable(iconId);
            }

            PackageManager pm = context.getPackageManager();

            ProviderInfo info = pm.resolveContentProvider(authority, 0);
            if (info != null) {
                // The id is looked up in the resources of the package that owns the provider, not
                // in this app's resources.
                return pm.getDrawable(info.packageName, iconId, info.applicationInfo);
            }
        }
        return null;
    }

    public static Drawable getDocumentIcon(Context context, String mimeType, String authority,
                                           String documentId) {
        // Only directories from the media documents authority whose id starts with "album" get the
        // album icon; in that case documentId must not be null.
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            if ("com.android.providers.media.documents".equals(authority) &&
                    documentId.startsWith("album")) {
                return context.getDrawable(R.drawable.ic_doc_album);
            } else {
                return context.getDrawable(R.drawable.ic_doc_folder);
            }
        } else {
            return MimeIcons.getIcon(context, mimeType);
        }
    }

    public static Drawable getIcon(Context context, String mimeType) {
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            return context.getResources().getDrawable(R.drawable.ic_doc_folder, context.getTheme());
        }

        // A null type finds nothing here because no null key is registered, and then returns null
        // below.
        final Integer resId = iconsByMimeType.get(mimeType);
        if (resId != null) {
            return context.getDrawable(resId);
        } else {
            if (mimeType == null)
                return null;

            // Falls back by top-level type: "image/png" gives the image icon and "foo/bar" the
            // generic one; types in the table, such as "text/css", never get here.
            String type = mimeType.split("/")[0];
            if ("audio".equals(type)) {
                return context.getResources().getDrawable(R.drawable.ic_doc_audio, context.getTheme());
            } else if ("image".equals(type)) {
                return context.getResources().getDrawable(R.drawable.ic_doc_image, context.getTheme());
            } else if ("text".equals(type)) {
                return context.getResources().getDrawable(R.drawable.ic_doc_text, context.getTheme());
            } else if ("video".equals(type)) {
                return context.getResources().getDrawable(R.drawable.ic_doc_video, context.getTheme());
            } else {
                return context.getResources().getDrawable(R.drawable.ic_doc_generic, context.getTheme());
            }
        }
    }

    static {

        /*
         * Device-specific file support
         */
        register("application/vnd.android.package-archive", R.drawable.ic_doc_apk);

        /*
         * Audio support
         */
        register("application/ogg", R.drawable.ic_doc_audio);
        // These types start with "application/", so without entries here the top-level fallback
        // would give them the generic icon rather than the audio icon.
        register("application/x-flac", R.drawable.ic_doc_audio);

        /*
         * Certificate support
         */
        register("application/pgp-keys", R.drawable.ic_doc_certificate);
        // Each certificate type is listed separately, since no top-level fallback leads to the
        // certificate icon.
        register("application/pgp-signature", R.drawable.ic_doc_certificate);
        register("application/x-pkcs12", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-certreqresp", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-crl", R.drawable.ic_doc_certificate);
        register("application/x-x509-ca-cert", R.drawable.ic_doc_certificate);
        register("application/x-x509-user-cert", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-certificates", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-mime", R.drawable.ic_doc_certificate);
        register("application/x-pkcs7-signature", R.drawable.ic_doc_certificate);

        /*
         * Source code and markup
         */
        register("application/rdf+xml", R.drawable.ic_doc_codes);
        // The "text/" entries in this group must be in the table, or the fallback would show the
        // plain text icon for them.
        register("application/rss+xml", R.drawable.ic_doc_codes);
        register("application/x-object", R.drawable.ic_doc_codes);
        register("application/xhtml+xml", R.drawable.ic_doc_codes);
        register("text/css", R.drawable.ic_doc_codes);
        register("text/html", R.drawable.ic_doc_codes);
        register("text/xml", R.drawable.ic_doc_codes);
        register("text/x-c++hdr", R.drawable.ic_doc_codes);
        register("text/x-c++src", R.drawable.ic_doc_codes);
        register("text/x-chdr", R.drawable.ic_doc_codes);
        register("text/x-csrc", R.drawable.ic_doc_codes);
        register("text/x-dsrc", R.drawable.ic_doc_codes);
        register("text/x-csh", R.drawable.ic_doc_codes);
        register("text/x-haskell", R.drawable.ic_doc_codes);
        register("text/x-java", R.drawable.ic_doc_codes);
        register("text/x-literate-haskell", R.drawable.ic_doc_codes);
        register("text/x-pascal", R.drawable.ic_doc_codes);
        register("text/x-tcl", R.drawable.ic_doc_codes);
        register("text/x-tex", R.drawable.ic_doc_codes);
        register("application/x-latex", R.drawable.ic_doc_codes);
        register("application/x-texinfo", R.drawable.ic_doc_codes);
        register("application/atom+xml", R.drawable.ic_doc_codes);
        register("application/ecmascript", R.drawable.ic_doc_codes);
        register("application/json", R.drawable.ic_doc_codes);
        register("application/javascript", R.drawable.ic_doc_codes);
        register("application/xml", R.drawable.ic_doc_codes);
        register("text/javascript", R.drawable.ic_doc_codes);
        register("application/x-javascript", R.drawable.ic_doc_codes);

        /*
         * Compressed files
         */
        register("application/mac-binhex40", R.drawable.ic_doc_compressed);
        // No top-level fallback leads to the compressed icon, so every archive type it should
        // cover has to be listed here.
        register("application/rar", R.drawable.ic_doc_compressed);
        register("application/zip", R.drawable.ic_doc_compressed);
        register("application/x-apple-diskimage", R.drawable.ic_doc_compressed);
        register("application/x-debian-package", R.drawable.ic_doc_compressed);
        register("application/x-gtar", R.drawable.ic_doc_compressed);
        register("application/x-iso9660-image", R.drawable.ic_doc_compressed);
        register("application/x-lha", R.drawable.ic_doc_compressed);
        register("application/x-lzh", R.drawable.ic_doc_compressed);
        register("application/x-lzx", R.drawable.ic_doc_compressed);
        register("application/x-stuffit", R.drawable.ic_doc_compressed);
        register("application/x-tar", R.drawable.ic_doc_compressed);
        register("application/x-webarchive", R.drawable.ic_doc_compressed);
        register("application/x-webarchive-xml", R.drawable.ic_doc_compressed);
        register("application/gzip", R.drawable.ic_doc_compressed);
        register("application/x-7z-compressed", R.drawable.ic_doc_compressed);
        register("application/x-deb", R.drawable.ic_doc_compressed);
        register("application/x-rar-compressed", R.drawable.ic_doc_compressed);

        /*
         * Contacts
         */
        register("text/x-vcard", R.drawable.ic_doc_contact);
        // Both the older x- name and the plain name are registered so that either spelling gets
        // the contact icon instead of the text fallback.
        register("text/vcard", R.drawable.ic_doc_contact);

        /*
         * Events
         */
        register("text/calendar", R.drawable.ic_doc_event);
        // These would otherwise fall back to the plain text icon because both types start with
        // "text/".
        register("text/x-vcalendar", R.drawable.ic_doc_event);

        /*
         * Fonts
         */
        register("application/x-font", R.drawable.ic_doc_font);
        // Font types start with "application/" here and would show the generic icon if left out.
        register("application/font-woff", R.drawable.ic_doc_font);
        register("application/x-font-woff", R.drawable.ic_doc_font);
        register("application/x-font-ttf", R.drawable.ic_doc_font);

        /*
         * Images and drawings
         */
        register("application/vnd.oasis.opendocument.graphics", R.drawable.ic_doc_image);
        // Drawing and image formats from office suites use "application/" types, so they need
        // entries to get the image icon.
        register(
                "application/vnd.oasis.opendocument.graphics-template", R.drawable.ic_doc_image);
        register("application/vnd.oasis.opendocument.image", R.drawable.ic_doc_image);
        register("application/vnd.stardivision.draw", R.drawable.ic_doc_image);
        register("application/vnd.sun.xml.draw", R.drawable.ic_doc_image);
        register("application/vnd.sun.xml.draw.template", R.drawable.ic_doc_image);

        /*
         * PDFs
         */
        register("application/pdf", R.drawable.ic_doc_pdf);

        /*
         * Presentations
         */
        register("application/vnd.stardivision.impress", R.drawable.ic_doc_presentation);
        // Every presentation type is listed explicitly, since no fallback branch returns the
        // presentation icon.
        register("application/vnd.sun.xml.impress", R.drawable.ic_doc_presentation);
        register("application/vnd.sun.xml.impress.template", R.drawable.ic_doc_presentation);
        register("application/x-kpresenter", R.drawable.ic_doc_presentation);
        register("application/vnd.oasis.opendocument.presentation", R.drawable.ic_doc_presentation);

        /*
         * Spreadsheets
         */
        register("application/vnd.oasis.opendocument.spreadsheet", R.drawable.ic_doc_spreadsheet);
        // Spreadsheet formats get their icon only through these entries; unlisted spreadsheet
        // types fall back to generic.
        register(
                "application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.stardivision.calc", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.sun.xml.calc", R.drawable.ic_doc_spreadsheet);
        register("application/vnd.sun.xml.calc.template", R.drawable.ic_doc_spreadsheet);
        register("application/x-kspread", R.drawable.ic_doc_spreadsheet);

        /*
         * Documents
         */
        register("application/vnd.oasis.opendocument.text", R.drawable.ic_doc_text);
        // These word processor types start with "application/", so they are mapped to the text
        // icon here rather than by the "text" fallback.
        register("application/vnd.oasis.opendocument.text-master", R.drawable.ic_doc_text);
        register("application/vnd.oasis.opendocument.text-template", R.drawable.ic_doc_text);
        register("application/vnd.oasis.opendocument.text-web", R.drawable.ic_doc_text);
        register("application/vnd.stardivision.writer", R.drawable.ic_doc_text);
        register("application/vnd.stardivision.writer-global", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer.global", R.drawable.ic_doc_text);
        register("application/vnd.sun.xml.writer.template", R.drawable.ic_doc_text);
        register("application/x-abiword", R.drawable.ic_doc_text);
        register("application/x-kword", R.drawable.ic_doc_text);

        /*
         * Video
         */
        register("application/x-quicktimeplayer", R.drawable.ic_doc_video);
        // Both types are "application/" types and would show the generic icon rather than the
        // video icon without these entries.
        register("application/x-shockwave-flash", R.drawable.ic_doc_video);

        /*
         * Microsoft Office
         */
        register("application/msword", R.drawable.ic_doc_word);
        // Word processor formats here get their own icon, distinct from the text icon used for the
        // open formats above.
        register("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                R.drawable.ic_doc_word);
        register("application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                R.drawable.ic_doc_word);

        // Spreadsheet formats in this set have their own icon, not the shared spreadsheet icon.
        register("application/vnd.ms-excel", R.drawable.ic_doc_excel);
        register("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                R.drawable.ic_doc_excel);
        register("application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                R.drawable.ic_doc_excel);

        // Presentation formats in this set, including the slideshow type, share their own icon.
        register("application/vnd.ms-powerpoint", R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.presentation",
                R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.template",
                R.drawable.ic_doc_powerpoint);
        register("application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                R.drawable.ic_doc_powerpoint);
    }
}
