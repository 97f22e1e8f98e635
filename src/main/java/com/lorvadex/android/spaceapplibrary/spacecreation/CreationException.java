/*
 * Checked exception that carries a numeric error code, kept in a public field, beside its message.
 */
package com.lorvadex.android.spaceapplibrary.spacecreation;

public class CreationException extends Exception {
    public int errorCode;

    public CreationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

}
