package com.lorvadex.android.ssm;

import android.os.UserHandle;

public class UserHandleUtils {
  private static final String tag = UserHandleUtils.class.getSimpleName();

  /**
   * This handle addresses every user; it is not a real user ID.
   */
  public static final UserHandle allUsers = UserHandle.ALL;

  private UserHandleUtils() { }

  /**
   * Get the current UserHandle object of the calling process.
   *
   * @return the UserHandle object for this process
   */
  public static UserHandle getCurrentUserHandle() {
    // Builds a new handle on each call.
    return new UserHandle(UserHandle.myUserId());
  }

  /**
   * Get the user ID of the current user.
   *
   * @return the user ID of the current process
   */
  public static int getCurrentUserId() {
    return UserHandle.myUserId();
  }

  /**
   * Get the user ID of the user associated to the given UID.
   * See {@link android.os.UserHandle#getUserId(int)}
   *
   * @param uid the UID to convert to a user ID.
   * @return the corresponding user ID
   *
   * @see android.os.UserHandle#getUserId(int)
   */
  public static int getUserIdFromUid(int uid) {
    // Each user owns a block of 100000 UIDs, so UID 1010123 maps to user 10.
    return UserHandle.getUserId(uid);
  }

  /**
   * Create a new {@link UserHandle} from an identifier.
   *
   * @param userId the user ID to convert to a UserHandle
   * @return the corresponding UserHandle object
   */
  public static UserHandle getUserHandle(int userId) {
    return new UserHandle(userId);
  }

  /**
   * Get the unique identifier of the given user.
   *
   * @param user the UserHandle to get an ID for
   * @return the corresponding user ID, or -10000 if the user is null
   */
  public static int getUserId(UserHandle user) {
    // A null handle yields -10000 instead of throwing, so callers must check for that value
    // explicitly.
    if (user == null) {
      return UserHandle.USER_NULL;
    }

    return user.getIdentifier();
  }

  /**
   * Check if the current user is the Owner.
   *
   * @return true if the current user ID is the Owner's
   */
  public static boolean isCurrentUserOwner() {
    // The Owner is always user 0, matching getOwnerHandle.
    return getCurrentUserId() == 0;
  }

  /**
   * Get a {@link UserHandle} that represents the Owner.
   *
   * @return a UserHandle that represents the Owner
   */
  public static UserHandle getOwnerHandle() {
    return getUserHandle(0);
  }

  /**
   * Check if the given {@link UserHandle} represents the Owner.
   *
   * @param user the UserHandle to check
   * @return true if the UserHandle represents the Owner, false otherwise
   */
  public static boolean isOwner(UserHandle user) {
    // Unlike getUserId, a null handle throws NullPointerException here.
    return user.isOwner();
  }
}
