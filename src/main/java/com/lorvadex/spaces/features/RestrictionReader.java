/*
 * Contract for looking up a string value by its key.
 */
package com.lorvadex.spaces.features;

public interface RestrictionReader {
    String readString(String key);

}
