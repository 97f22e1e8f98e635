package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies the Spaces SDK version since which a method is supported.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SinceSdk {
  /**
   * The version is given as a string, such as "16", not as an integer.
   */
  String since();
}
