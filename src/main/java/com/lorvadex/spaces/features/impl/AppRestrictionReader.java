/*
 * Reads string values from the application restrictions that the user manager holds for this
 * package. An entry tailored to the current default locale is preferred, and the plain key is the
 * fallback.
 */
package com.lorvadex.spaces.features.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

import com.lorvadex.spaces.features.RestrictionReader;

import java.util.Locale;

import timber.log.Timber;

public class AppRestrictionReader implements RestrictionReader {

    /**
     * Key names under which section titles and URLs can be looked up through readString.
     */
    public static String SPACE_SECTION_TITLE = "space_section_title";
    public static String SPACE_SECTION_MORE_TITLE = "space_section_more_title";
    public static String SPACE_SECTION_URL = "space_section_url";
    public static String MORE_SECTION_TITLE = "more_section_title";
    public static String MORE_SECTION_URL = "more_section_url";

    private Context context;

    public AppRestrictionReader(Context context) {
        this.context = context;
    }

    @Override
    public String readString(String key) {
        Timber.i("getData() key: " + key);
        UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
        Bundle appRestrictions = userManager.getApplicationRestrictions(context
                .getPackageName());
        // The locale-specific entry wins, and the plain key is read only when no localized value
        // exists.
        String value = getLocalizedValue(appRestrictions, key);
        if (value == null) {
            value = appRestrictions.getString(key);
        }
        Timber.i("getData() value: " + value);
        return value;
    }

    private String getLocalizedValue(Bundle appRestrictions, String key) {
        // For an en-US default locale and key space_section_url, this looks up
        // language=en-US&key=space_section_url.
        String currentLanguage = Locale.getDefault().toLanguageTag();
        String localizedKey = "language=" + currentLanguage + "&key=" + key;
        return appRestrictions.getString(localizedKey);
    }
}
