package com.lorvadex.android.ssm;

import android.net.Uri;
import android.os.UserHandle;
import android.util.Log;

public class UserUriUtils {
  private static final String tag = UserUriUtils.class.getSimpleName();

  /**
   * Convenience wrapper for {@link #addUserIdToUri(Uri, int)} that takes the target user as a {@link UserHandle} instead.
   *
   * @param uri the uri to add the user ID to
   * @param user the user handle to get the ID from
   * @return the URI with added User ID, or null if the processing failed.
   */
  public static Uri addUserToUri(Uri uri, UserHandle user) {
    try {
      return addUserIdToUri(uri, user.getIdentifier());
    } catch (Exception e) {
      // Any failure, including a null user, is reported as null rather than thrown.
      return null;
    }
  }


  /**
   * Patch a URI so that it gets delivered to a different user.
   * To do this, the target user ID is inserted into the uri's authority.
   *
   * @param uri the uri to add the user ID to
   * @param targetUserId the new target user ID
   * @return the modified URI, or null if the URI is null or its authority was not found
   */
  public static Uri addUserIdToUri(Uri uri, int targetUserId) {
    if (uri == null || uri.getAuthority() == null)  {
      return null;
    }

    String uriString = uri.toString();
    StringBuilder inOut = new StringBuilder(uriString);

    int authorityStart = uriString.indexOf(uri.getAuthority());
    if (authorityStart == -1) {
      Log.d(tag, "No authority in URI String?!?");
      return null;
    }

    // An existing user ID is the part of the authority before '@', so 10@settings becomes 5@settings.
    int userIdLength = uri.getAuthority().indexOf('@');
    boolean existingUserId = (userIdLength != -1);

    if (existingUserId) {
      inOut.delete(authorityStart, authorityStart + userIdLength);   // delete the old user ID
      inOut.insert(authorityStart, targetUserId);
    } else {
      // With no existing ID, the new ID and '@' are placed directly before the authority.
      inOut.insert(authorityStart, targetUserId + "@");
    }

    return Uri.parse(inOut.toString());
  }
}
