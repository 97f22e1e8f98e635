package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a named IPC method that requires full platform integration.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFullPlatform {
}
