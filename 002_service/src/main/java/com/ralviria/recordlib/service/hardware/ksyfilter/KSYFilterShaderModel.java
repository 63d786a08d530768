/*
 * Pairs a filter type with an encoded body and its key, exposed only through getters; no Java
 * method here assigns the fields.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * One hidden filter shader as the native library hands it over: its filter type, its encoded
 * body and the key of the body. The fields are filled by native code. The stand-in library hands
 * over none (see README), so no instance is made in this project.
 */
public class KSYFilterShaderModel {
    private int type;
    private String body;
    private String key;

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getKey() {
        return key;
    }
}
