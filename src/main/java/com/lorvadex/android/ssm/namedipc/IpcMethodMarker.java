package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation for named IPC methods.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IpcMethodMarker {
}
