package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies the platform version since which a Named IPC method is supported.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SincePlatform {
  /**
   * The call requires the system feature com.lorvadex.android.platform.v followed by this value.
   */
  String version();
}
