package com.lorvadex.spaces.features;

/**
 * Icon Change Policy
 *
 */
public interface IconChangeable {

    /**
     * Can the Space Icon be changed
     * @return true if changeable
     */
    boolean isIconChangeable();
}
