/*
 * Sends player statistics to a log client under a name derived from the player version.
 * initStatRecord must run first: it stores the context, computes the name, sets up the client with
 * a 120000 ms timer interval (2 × 60 × 1000) and starts a KSYBaseStat for the given player. The
 * addActionData overloads then put a string or JSON record under that name. They ignore null input
 * and print any exception instead of throwing.
 */
package com.ksyun.media.player.stats;

import android.content.Context;

import com.ralviria.statlibrary.log.LogClient;
import com.ksyun.media.player.KSYMediaPlayer;

import org.json.JSONObject;

public class KSYStatRecord {

    private static KSYStatRecord _instance = null;
    private Context mContext;
    private String mUniqueName;

    public static KSYStatRecord getInstance() {
        synchronized (KSYStatRecord.class) {
            if (_instance == null) {
                _instance = new KSYStatRecord();
            }
        }
        return _instance;
    }

    public void initStatRecord(Context context, KSYMediaPlayer mp, String version){
        mContext = context;
        mUniqueName = getUniqueName(version);
        LogClient.getInstance(mContext).init("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");
        LogClient.getInstance().setTIMER_INTERVAL(2 * 60 * 1000L);
        KSYBaseStat baseStat = new KSYBaseStat(mp, mContext);
        baseStat.start();
    }

    public void addActionData( String info )
    {
        if( info == null )
            return;

        try {
            // Before initStatRecord runs, mUniqueName is still null and is passed on as is.
            LogClient.getInstance().put( info, mUniqueName );
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    public void addActionData( JSONObject jsonObject )
    {
        if( jsonObject == null )
            return;

        try {
            LogClient.getInstance().put( jsonObject.toString(), mUniqueName );
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    public void addActionData( JSONObject jsonObject,boolean isEventImmediately )
    {
        if( jsonObject == null )
            return;

        try {
            // The immediacy flag is handed to the log client's put unchanged.
            LogClient.getInstance().put( jsonObject.toString(), mUniqueName, isEventImmediately);
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits on literal dots and joins the pieces after a fixed prefix, e.g. "1.5.2" becomes
     * "ksyplayer_android_152". A null version gives a null name.
     */
    private String getUniqueName(String version){
        if(null == version)
            return null;
        StringBuffer sb = new StringBuffer();
        String[] s = version.split("\\.");
        sb.append("ksyplayer_android_");
        for(int i=0; i<s.length; i++){
            sb.append(s[i]);
        }
        return sb.toString();
    }

}
