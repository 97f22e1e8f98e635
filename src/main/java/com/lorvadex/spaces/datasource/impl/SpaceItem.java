/*
 * Mutable holder that pairs a space's attributes with its icon, running state and notification
 * count for display.
 */
package com.lorvadex.spaces.datasource.impl;

import android.graphics.Bitmap;

import com.lorvadex.android.ssm.SpaceAttributes;

public class SpaceItem {
    public SpaceAttributes space;
    public Bitmap icon;
    public boolean running;
    public int notificationCount;
}
