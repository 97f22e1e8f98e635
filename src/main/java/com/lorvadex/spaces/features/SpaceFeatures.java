package com.lorvadex.spaces.features;

/***********************************************************
 *
 *  Definition of the Space Features, both User and System Controlled
 *
 ***********************************************************/
public interface SpaceFeatures {

    /***********************************************************
     *
     *  True when the current user is the owner and the SDK is available
     *
     ***********************************************************/
    boolean isSpaceSupported();


    /***********************************************************
     *
     *  True when a provision url is set, the current space is not
     *  restricted and the url is not a Registration url
     *
     ***********************************************************/
    boolean canRegisterSpace();

    /***********************************************************
     *
     *  True if an activity handles the outgoing sharing action
     *
     ***********************************************************/
    boolean hasSharingActivity();

    /***********************************************************
     *
     *  True if the the Uri passed in is a Registration url
     *
     ***********************************************************/
    boolean isRegisterSpaceUri(String uri);

    /***********************************************************
     *
     *  True if the device has the dual space mode feature
     *
     ***********************************************************/
    boolean hasDualSpaceMode();
}
