/*
 * Places all five entries at consecutive positions 0 through 4, in entry order, so none is
 * reported absent with -1.
 */
package com.lorvadex.spaces.features.impl;

import com.lorvadex.spaces.features.SpaceIndexes;

public class SequentialSpaceIndexes implements SpaceIndexes {

    @Override
    public int getFirstIndex() {
        return 0;
    }

    @Override
    public int getSecondIndex() {
        return 1;
    }

    @Override
    public int getThirdIndex() {
        return 2;
    }

    @Override
    public int getFourthIndex() {
        return 3;
    }

    @Override
    public int getFifthIndex() {
        return 4;
    }
}
