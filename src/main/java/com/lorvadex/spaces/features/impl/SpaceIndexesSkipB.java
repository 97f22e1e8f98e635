/*
 * Reports the second entry absent with -1 and shifts the third, fourth and fifth entries down to
 * positions 1, 2 and 3.
 */
package com.lorvadex.spaces.features.impl;

import com.lorvadex.spaces.features.SpaceIndexes;

public class SpaceIndexesSkipB implements SpaceIndexes {
    @Override
    public int getFirstIndex() {
        return 0;
    }

    @Override
    public int getSecondIndex() {
        return -1;
    }

    @Override
    public int getThirdIndex() {
        return 1;
    }

    @Override
    public int getFourthIndex() {
        return 2;
    }

    @Override
    public int getFifthIndex() {
        return 3;
    }
}
