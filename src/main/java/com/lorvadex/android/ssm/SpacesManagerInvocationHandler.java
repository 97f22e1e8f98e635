package com.lorvadex.android.ssm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Actual invocation handler performing the Named IPC calls for the {@link SpacesManager} class.
 */
class SpacesManagerInvocationHandler implements InvocationHandler {
  final SpacesManager spacesManager;

  SpacesManagerInvocationHandler(SpacesManager spacesManager) {
    this.spacesManager = spacesManager;
  }

  /**
   * Invocation handler. Calls the named IPC method assigned to the requested method.
   */
  @Override
  public Object invoke(Object proxy, Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
    if (method.getDeclaringClass() == Object.class) {
      // Object methods such as hashCode and toString run on the handler itself instead of being
      // sent over IPC. equals compares the proxies, since the handler is never the other proxy.
      if ("equals".equals(method.getName())) {
        return proxy == args[0];
      }
      return method.invoke(this, args);
    } else {
      return spacesManager.namedIpc(method, args);
    }
  }
}
