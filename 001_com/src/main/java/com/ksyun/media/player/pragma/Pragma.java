package com.ksyun.media.player.pragma;

/**
 * Compile-time configuration object
 */
public class Pragma {
    /**
     * A final constant, so branches that test it are resolved at compile time.
     */
    public static final boolean ENABLE_VERBOSE = true;
}
