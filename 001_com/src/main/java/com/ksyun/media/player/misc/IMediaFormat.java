/*
 * Reads media format properties by string key, either as text or as an integer value.
 */
package com.ksyun.media.player.misc;

public interface IMediaFormat {
    public static final String KEY_MIME = "mime";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public String getString(String name);

    public int getInteger(String name);
}
