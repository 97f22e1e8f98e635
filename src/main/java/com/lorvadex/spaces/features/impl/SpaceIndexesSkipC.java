/*
 * Reports the third entry absent with -1, while the first and second keep 0 and 1 and the fourth
 * and fifth shift to 2 and 3.
 */
package com.lorvadex.spaces.features.impl;

import com.lorvadex.spaces.features.SpaceIndexes;

public class SpaceIndexesSkipC implements SpaceIndexes {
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
        return -1;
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
