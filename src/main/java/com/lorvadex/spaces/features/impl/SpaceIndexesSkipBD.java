/*
 * Reports the second and fourth entries absent with -1, leaving the first, third and fifth entries
 * at positions 0, 1 and 2.
 */
package com.lorvadex.spaces.features.impl;

import com.lorvadex.spaces.features.SpaceIndexes;

public class SpaceIndexesSkipBD implements SpaceIndexes {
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
        return -1;
    }

    @Override
    public int getFifthIndex() {
        return 2;
    }
}
