/*
 * Gives the hardware outputs one base type and lists their container formats.
 */
package com.ralviria.recordlib.service.hardware;

/**
 * Base of the outputs the hardware encoders write their packets to. FORMAT names the container.
 */
public abstract class Muxer {

    public enum FORMAT {
        RTMP
    }
}
