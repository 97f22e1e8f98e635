package com.lorvadex.spaces.features;

/***********************************************************
 *
 *  Indexes of the entries, -1 when an entry is not present
 *
 ***********************************************************/
public interface SpaceIndexes {

    /**
     * Implementations number only present entries, so a skipped entry shifts later indexes down.
     */
    int getFirstIndex();

    int getSecondIndex();

    int getThirdIndex();

    int getFourthIndex();

    int getFifthIndex();
}
