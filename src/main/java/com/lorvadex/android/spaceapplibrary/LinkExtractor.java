package com.lorvadex.android.spaceapplibrary;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides an extractor for links to the vendor site.
 */
public class LinkExtractor {

    /**
     * Extracts and cleans a list of vendor site links from a raw HTML string
     *
     * @param htmlInput html payload input (source)
     * @return a list of Strings with clean links
     */
    public static List<String> extractLinks(String htmlInput) {
        // A match runs from the scheme up to the next double quote, so links in double-quoted
        // attributes end at the quote.
        Pattern p = Pattern.compile("(https?:\\/\\/vendor.example\\/[^\"]*)");
        Matcher m = p.matcher(htmlInput);
        ArrayList<String> urlList = new ArrayList<String>();
        while (m.find()) {
            urlList.add(Html.fromHtml(m.group()).toString());
        }
        // Input without matches gives an empty list.
        return urlList;
    }
}
