package com.lorvadex.spaces.permission;

/**
 * Implemented by general info objects which can be passed through
 * the permissions framework and returned to the caller.
 */
public interface PermissionInfo {
}
