package com.lorvadex.android.ssm.namedipc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies the name used to call the given Named IPC Spaces service.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IpcMethodName {
  /**
   * The name sent to the service for the annotated method, read reflectively at runtime.
   */
  String name();
}
