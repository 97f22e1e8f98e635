package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that the given named IPC call requires a certain feature to be present in the system.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFeature {
  /**
   * List of features that the annotated named ipc method requires.
   * @return List of required system features
   */
  String[] features();
}
