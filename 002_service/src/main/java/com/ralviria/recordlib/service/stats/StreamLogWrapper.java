/*
 * Lazily created singleton that fetches four key strings from native code on first request and
 * caches them in fields. Each getter calls its native method only while its cached field is null,
 * so a null native result is fetched again on the next call. After clearInstance, the next
 * getInstance builds a fresh instance whose keys are fetched anew.
 */
package com.ralviria.recordlib.service.stats;

public class StreamLogWrapper {

    // 单例模式：懒汉式
    private static StreamLogWrapper instance = null;
    private StreamLogWrapper() {}
    public static StreamLogWrapper getInstance() {
        // The class lock makes concurrent first calls share one instance.
        synchronized (StreamLogWrapper.class) {
            if (instance == null) {
                instance = new StreamLogWrapper();
            }
            return instance;
        }
    }
    public static void clearInstance(){
        instance = null;
    }

    private native String getLogAccessKeyNative();
    private native String getLogSecretKeyNative();
    private native String getCountAccessKeyNative();
    private native String getCountSecretKeyNative();

    private String logAccessKey = null;
    private String logSecretKey = null;
    private String countAccessKey = null;
    private String countSecretKey = null;

    public String getLogAccessKey() {
        if(logAccessKey == null){
            logAccessKey = getLogAccessKeyNative();
        }
        return logAccessKey;
    }

    public String getLogSecretKey() {
        if(logSecretKey == null){
            logSecretKey = getLogSecretKeyNative();
        }
        return logSecretKey;
    }

    public String getCountAccessKey() {
        if(countAccessKey == null){
            countAccessKey = getCountAccessKeyNative();
        }
        return countAccessKey;
    }

    public String getCountSecretKey() {
        if(countSecretKey == null){
            countSecretKey = getCountSecretKeyNative();
        }
        return countSecretKey;
    }

}
