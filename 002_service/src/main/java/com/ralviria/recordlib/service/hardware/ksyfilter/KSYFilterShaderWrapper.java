/*
 * Builds one shared instance that asks a native method for a list of shader models, indexes them
 * by type, and returns each shader's source text on request. getShader returns a cached string
 * when present; otherwise it decodes the model body with ShaderBodyDecoder, decrypts it with
 * ShaderCipher using the model key, caches the result and returns it. Unknown types log a warning
 * and yield null.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.util.Log;

import com.ralviria.recordlib.service.hardware.codec.ShaderBodyDecoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSYFilterShaderWrapper {
    private static String logTag = "KSYFilterShaderWrapper";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile KSYFilterShaderWrapper instance;
    private List shaderList;
    private Map shaderModels;
    private Map shaderCache;

    static {
        try {
            System.loadLibrary("reverb");
            System.loadLibrary("Denoise_export");
            System.loadLibrary("ksyyuv");
            System.loadLibrary("ksystreamer");
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.d(logTag, "load library failed");
        }
    }

    public static KSYFilterShaderWrapper getInstance() {
        if (KSYFilterShaderWrapper.instance == null) {
            synchronized (KSYFilterShaderWrapper.class) {
                if (KSYFilterShaderWrapper.instance == null) {
                    KSYFilterShaderWrapper.instance =
                            new KSYFilterShaderWrapper();
                }
            }
        }
        return KSYFilterShaderWrapper.instance;
    }

    private KSYFilterShaderWrapper() {
        shaderList = loadShaderList();
        // A later model with the same getType value replaces an earlier one in this map.
        shaderModels = new HashMap<Integer, KSYFilterShaderModel>();
        shaderCache = new HashMap<Integer, String>();

        int size = shaderList.size();
        if (shaderList != null) {
            for (int i = 0; i < size; i++) {
                KSYFilterShaderModel model = (KSYFilterShaderModel) shaderList.get(i);
                ((HashMap<Integer, KSYFilterShaderModel>) shaderModels).put(model.getType(), model);
            }
        }
    }

    public String getShader(int filterType) {
        byte[] bk;
        byte[] originData = new byte[0];
        // A cache hit skips both decoding and decryption.
        if (((HashMap<Integer, String>) shaderCache).containsKey(filterType)) {
            return ((HashMap<Integer, String>) shaderCache).get(filterType);
        }
        if (((HashMap<Integer, KSYFilterShaderModel>) shaderModels).containsKey(filterType)) {
            KSYFilterShaderModel model = ((HashMap<Integer, KSYFilterShaderModel>) shaderModels).get(filterType);
            // 反解密开始
            byte[] encodeData = ShaderBodyDecoder.decode(model.getBody().toCharArray());
            bk = encodeData;
            try {
                // ISO-8859-1 maps each key char to one byte; if the exception path runs,
                // originData stays empty and an empty shader is cached.
                originData = ShaderCipher.decrypt(bk, model.getKey().getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 解密结束
            String shader =new String(originData);
            cacheShader(filterType, shader);
            return shader;
        } else {
            Log.w(logTag, "do not have the beauty 2d filter shader");

            return null;
        }
    }

    public List loadShaderList() {
        return getBeautyFilterShaderList();
    }

    private void cacheShader(int filterType, String shader) {
        ((HashMap<Integer, String>) shaderCache).put(filterType, shader);
    }
    private native List getBeautyFilterShaderList();
    private native KSYFilterShaderModel getBeauty2DFilterShader();
}
