package com.lorvadex.android.spaceapplibrary.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {
}
