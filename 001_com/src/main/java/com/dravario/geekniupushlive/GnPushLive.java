/*
 * Wraps one KSYStreamer behind a process-wide singleton and links it to a backend that hands out
 * streaming URLs. init must run first: it creates the config builder and the streamer. When appkey
 * and room_id are both non-empty, it also posts a start_record request on the pool. A successful
 * reply carries the URL back through the Handler to the thread that built this object, which
 * stores it in url and passes it to the streamer. Setters only fill the builder until setConfig
 * builds it. stopStream() posts finish_record and stops the streamer without waiting for the
 * reply.
 */
package com.dravario.geekniupushlive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GnPushLive {

    /**
     * Created lazily by getInstance and never reset, so one object, with its pool and Handler,
     * serves the whole process.
     */
    private static GnPushLive instance;
    private  String TAG = GnPushLive.class.getSimpleName();

    /**
     * Runs HTTP requests off the caller's thread: 2 core threads, up to 4, idle extra threads end
     * after 3 s, and at most 3 tasks wait. When all 4 threads are busy and the queue is full, the
     * oldest waiting request is dropped without notice.
     */
    public ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 4, 3, TimeUnit.SECONDS,
            new ArrayBlockingQueue(3), new ThreadPoolExecutor.DiscardOldestPolicy());//自定义线程池
    /**
     * Stays null until the start_record reply arrives or updateUrl is called. startStream refuses
     * to run while it is empty.
     */
    public String url;


    /**
     * Gathers the setter values. None of them reach the streamer until setConfig builds the
     * config.
     */
    private KSYStreamerConfig.Builder builder;

    private KSYStreamer mStreamer;

    public String room_id;
    public Context context;
    /**
     * synchronized so that two concurrent first calls cannot each create an instance.
     */
    public static synchronized GnPushLive getInstance() {
        if (null == instance){
            instance = new GnPushLive();
        }
        return instance;
    }

    /**
     * Must be called before any other method, since builder and mStreamer are null until here.
     * Each call creates a new streamer. If appkey or room_id is empty, it shows a toast and sends
     * no request. Otherwise the URL arrives later, asynchronously, with no callback to the caller.
     */
    public void init(Context context,String appkey,String room_id){
        this.context = context;
        this.room_id = room_id;
        // Stored in the shared constant so that both request methods send it as the appkey header.
        GnPushConstants.APPKEY = appkey;
        builder = new KSYStreamerConfig.Builder();

        // 初始化推流器实例
        mStreamer = new KSYStreamer(context);
        if (TextUtils.isEmpty(GnPushConstants.APPKEY)){
            Toast.makeText(context,"请传入正确的appkey",Toast.LENGTH_LONG).show();
        }else if (TextUtils.isEmpty(room_id)){
            Toast.makeText(context,"请传入正确的room_id",Toast.LENGTH_LONG).show();
        }else {
            // Clears the builder's URL value. The real address reaches the streamer through
            // updateUrl once the server returns it.
            builder.setmUrl("");
            // The listener is null, so the outcome is only logged. Success shows only as url
            // becoming set.
            pushStream(null);
        }

    }

    /**设置视频编码帧率
     * @param FrameRate 帧率每秒*/
    public void setFrameRate(int FrameRate){
       builder.setFrameRate(FrameRate);
    }
    /**设置视频编码码率上限
     * 设置视频编码范围的上下限,此间码率变化, 单位kbps
     * @param MaxBitrate 最大码率*/
    public void setMaxAverageVideoBitrate(int MaxBitrate){
        builder.setMaxAverageVideoBitrate(MaxBitrate);
    }
    /**
     * 设置视频编码码率下限
     * @param MinBitrate  最小码率*/
    public void setMinAverageVideoBitrate(int MinBitrate){
        builder.setMinAverageVideoBitrate(MinBitrate);
    }
    /**
     * 设置视频编码码率初始值
     * @param InitBitrate  初始化码率*/
    public void setInitAverageVideoBitrate(int InitBitrate){
        builder.setInitAverageVideoBitrate(InitBitrate);
    }
    /**
     * 设置音频编码码率,单位kbps
     * @param AudioBitrate 音频比特率*/
    public void setAudioBitrate(int AudioBitrate){
        builder.setAudioBitrate(AudioBitrate);
    }

    /**
     * 设置视频摄像头分辨率
     * @param resolution 视频选择的分辨率*/
    public void setVideoResolution(int resolution){
        builder.setVideoResolution(resolution);
    }

    /**
     * 设置编码方式
     * @param encodeMethod 编码模式*/
    public void setEncodeMethod(int encodeMethod){
        // Only GnPushConstants.SOFTWARE selects software encoding. Every other value selects
        // hardware.
        if (encodeMethod == GnPushConstants.SOFTWARE){
            builder.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.SOFTWARE);
        }else {
            builder.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);//设置软编模式或者硬编模式
        }
    }

    /**
     *设置音频采样率, 默认44100
     * @param sampleRate 音频采样率*/
    public void setSampleAudioRateInHz(int sampleRate){
        builder.setSampleAudioRateInHz(sampleRate);
    }
    /**
     * 设置是否开启流状态模块，可采集直播的音视频统计数据
     * @param b true 开启 false 关闭*/
    public void setEnableStreamStatModule(boolean b){
        builder.setEnableStreamStatModule(b);
    }

    /**
     *设置是否横屏推流
     * @param b true 横屏推流/false 竖屏推流*/
    public void setDefaultLandscape(boolean b){
        builder.setDefaultLandscape(b);
    }
    /**
     * 设置是否打开前置镜像
     * @param b true打开前置镜像*/
    public void setFrontCameraMirror(boolean b){
        builder.setFrontCameraMirror(b);
    }

    /**
     * 设置是否启动手动对焦
     * @param b true 启动手动对焦*/
    public void setManualFocus(boolean b){
        builder.setManualFocus(b);
    }

    /**
     * 完成推流的基础参数配置
     * 务必在setDisplayPreview,startPreview之前配置好*/
    public void setConfig(){
        // Setters only change the builder, so they must be called before this for their values to
        // be in the config passed here.
        mStreamer.setConfig(builder.build());
    }

    /**
     * 配置预览View,须在startRecord之前调用。
     *
     * @param glView 用于预览的GLSurfaceView*/
    public void setDisplayPreview(GLSurfaceView glView){
        mStreamer.setDisplayPreview(glView);
    }
    /**
     * 设置状态变化监听器*/
    public void setOnStatusListener(OnStatusListener onStatusListener){
        mStreamer.setOnStatusListener(onStatusListener);
    }
    /**
     * 设置log打印监听器,在start前进行配置*/
    public void setOnLogListener(OnLogEventListener onLogEventListener){
        mStreamer.setOnLogListener(onLogEventListener);
    }
    /**
     *设置PCM音频帧监听器
     * @param onAudioRawDataListener PCM回调监听*/
    public void setOnAudioRawDataListener(OnAudioRawDataListener onAudioRawDataListener){
            mStreamer.setOnAudioRawDataListener(onAudioRawDataListener);
    }

    /**
     *可选,开启log开关,建议调试阶段打开
     * @param enable 是否开启log*/
    public void enableDebugLog(boolean enable){
        mStreamer.enableDebugLog(enable);
    }
/*
    ****************************************************************
    *摄像头状态设置
    ****************************************************************/

    /**
     *是否开启mic静音
     * @param isMute true 禁言 false 不禁言*/
    public void setMuteAudio(boolean isMute){
        mStreamer.setMuteAudio(isMute);
    }
    /**
     *是否开启耳返功能
     * @param enable true打开耳返 false 关闭耳返*/
    public void setEnableEarMirror(boolean enable){
        mStreamer.setEnableEarMirror(enable);
    }
    /**
     *可选,设置预览美颜滤镜
     * @param filterType 美颜滤镜的类型*/
    public void setBeautyFilter(int filterType){
        mStreamer.setBeautyFilter(filterType);
    }

    /**
     * 设置预览帧回调监听器
     * @param onPreviewFrameListener 预览帧回调监听*/
    public void setOnPreviewFrameListener(OnPreviewFrameListener onPreviewFrameListener){
        mStreamer.setOnPreviewFrameListener(onPreviewFrameListener);
    }
/*
    ****************************************************************
    *生命周期方法
    ****************************************************************/

    /**
     * 更新推流地址URL
     * @param url 更新推流地址URL*/
    public void updateUrl(String url){
        // Keeps the field in step with the streamer, so startStream's empty check passes after a
        // manual URL.
        this.url = url;
        mStreamer.updateUrl(url);
    }

    /**
     *销毁直播
     * 在不需要使用推流器的时候进行调用*/
    public void onDestroy(){
        mStreamer.onDestroy();
    }


/*
    ****************************************************************
    *Android生命周期方法
    ****************************************************************/

    /**
     *绑定Activity生命周期*/
    public void onResume(){
        mStreamer.onResume();
    }

    /**
     *绑定Activity生命周期*/
    public void onPause(){
        mStreamer.onPause();
    }

/*
    ****************************************************************
    *相机控制方法
    ****************************************************************/
    /**
     *切换摄像头
     * 进行摄像头前后置切换*/
    public void switchCamera(){
        mStreamer.switchCamera();
    }
    /**
     *闪光灯
     * @param b 打开闪光灯 true/关闭闪光灯 false*/
    public void  toggleTorch(boolean b){
        mStreamer.toggleTorch(b);
    }
/*
    ****************************************************************
    *数据统计analytics
    ****************************************************************/

    /**
     * 获取上传kbytes
     * @return 上传数据大小*/
    public  long getUploadedKBytes(){
       return mStreamer.getUploadedKBytes();
    }

/*
    ****************************************************************
    *推流控制方法
    ****************************************************************/

    /**
     * 停止推流
     *
     * @param flag 传给推流器的停止参数
     * @return 停止结果
     */
    public boolean stopStream(boolean flag){
    return mStreamer.stopStream(flag);
    }

    /**
     * 通知服务端结束录制并停止推流
     *
     * @return 停止结果
     */
    public boolean stopStream(){
        // Posts finish_record on the pool with a null listener, so its reply is only logged. The
        // streamer is stopped at once, without waiting for that request.
        stopStream(null);
        return mStreamer.stopStream();
    }

    public boolean startStream(){
        // url is filled asynchronously by the Handler. Calling this before the start_record reply
        // has been applied shows a toast and returns false.
        if (!TextUtils.isEmpty(url)){
            return mStreamer.startStream();
        }else {
            Toast.makeText(context,"推流地址为空",Toast.LENGTH_LONG).show();
            return false;
        }

    }
    /****设置混音参数**********************************/
//ZERO_LEVEL, SMALL_ROOM_LEVEL, MEDIUM_ROOM_LEVEL, LARGE_HALL_LEVEL, PLATE_LEVEL, LARGE_ROOM_LEVEL, CHURCH_LEVEL
    public void setReverbLevel(int reverbLevel){
        mStreamer.setReverbLevel(reverbLevel);
    }

    /**
     * 设置是否开启混响
     * @param bEnabled true 开启 false 关闭*/
    public void setEnableReverb(boolean bEnabled){
        mStreamer.setEnableReverb(bEnabled);
    }




/***************************************************************
 *
 * 请求接口
 *
 **************************************************************/

    private void pushStream(final OnStartListener onStartListener) {

        // The form body holds room_id, and the app key travels as a request header.
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> head = new HashMap<>();
        params.put("room_id", room_id);
        head.put("appkey", GnPushConstants.APPKEY);

        // Network I/O runs on the pool, so listener callbacks fire on a pool thread, not the
        // caller's.
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The result is null when the server answers with any status other than HTTP
                    // 200.
                    String result = sendPostRequest(GnPushConstants.START_RECORD,params,head);

                    Log.d("pushStream",String.valueOf(result));

                    String url = "";
                    String error_code = "";
                    String error_msg = "";
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        // Tests the raw text, not the parsed object, so any occurrence of
                        // error_code, even inside a value, takes the error path. A missing
                        // error_msg or streaming_url makes getString throw, which ends in the
                        // catch with onFail.
                        if (result.contains("error_code")) {
                            error_code = jsonObject.getString("error_code");
                            error_msg = jsonObject.getString("error_msg");
                            if (null != onStartListener) {
                                onStartListener.onFail(error_msg);
                            }
                        }else {
                             url = jsonObject.getString("streaming_url");
                        }

                        // url is still empty after the error branch, so nothing is sent there. For
                        // a reply with streaming_url, a what=1 message carries the URL to the
                        // Handler, then success() fires, possibly before the Handler has applied
                        // it.
                        if (!TextUtils.isEmpty(url)) {
                            Message message = new Message();
                            message.obj = url;
                            message.what = 1;
                            handler.sendMessage(message);

                            if (null != onStartListener) {
                                onStartListener.success();

                            }
                        }
                    } else {

                        // An empty or null reply gives onFail the still-empty error message.
                        if (null != onStartListener) {
                            onStartListener.onFail(error_msg);
                        }
                    }
                } catch (Exception e) {
                    // Catches I/O errors, non-JSON replies and missing keys alike, and reports
                    // each with the exception's message.
                    e.printStackTrace();
                    if (null != onStartListener) {
                        onStartListener.onFail(e.getMessage());
                    }
                }

            }
        });
    }

    /**
     * Sends params as a form-encoded body, with values URL-encoded as UTF-8 and joined by &, and
     * sends head entries as request headers. It returns the whole body on HTTP 200 and null
     * otherwise. For example, {room_id: "a b"} is sent as room_id=a+b.
     */
    private String sendPostRequest(String url, Map<String, String> params,Map<String, String> head) throws Exception{
        StringBuilder buf  = new StringBuilder();
        Set<Map.Entry<String, String>> entrys = params.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            buf.append(entry.getKey()).append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append("&");}
        // Removes the trailing &. params must be non-empty, because on an empty buffer the index
        // is -1 and this throws.
        buf.deleteCharAt(buf.length()-1);
        HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();//设置请求方式以及请求参数格式问题等
        conn.setRequestMethod("POST");conn.setDoOutput(true);
        // Both the connect and read limits are 50 s. Exceeding either throws a timeout exception
        // that the caller's catch handles.
        conn.setReadTimeout(50 * 1000);//设置读取服务器响应超时时间
        conn.setConnectTimeout(50 * 1000);
        if (head != null) {
            entrys = head.entrySet();
            for (Map.Entry<String, String> entry : entrys) {
                conn.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        OutputStream out = conn.getOutputStream();
        out.write(buf.toString().getBytes("UTF-8"));
        out.flush();
        out.close();
        Log.d(TAG, "conn.getResponseCode() = " + conn.getResponseCode());
        // Any status other than 200, such as a 4xx or 5xx reply, yields null rather than an
        // exception.
        if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {

            InputStream is = conn.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int len = 0;
            byte[] buffer = new byte[1024];
            try {
                // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                while((len=is.read(buffer))!=-1){
                    os.write(buffer, 0, len);
                }
            } finally {
                is.close();
            }
            os.close();
            // The bytes are decoded with the platform's default charset.
            return new String(os.toByteArray());//获得服务端的字符串
        }else{
        	// Any status other than 200 lands here. Real timeouts throw before this point, so
        	// callers see them as exceptions.
        	Log.d(TAG, "Time  Out");
            conn.disconnect();
            return null;
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that constructs
     * this object. The streamer's updateUrl therefore runs there, not on a pool thread. Only
     * what==1 is acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Also sets the field, so that startStream's empty check passes.
                    url = (String) msg.obj;
                    mStreamer.updateUrl(url);
                    break;
            }
        }
    };


/***************************************************************
 *
 * 停止接口
 *
 **************************************************************/




    private void stopStream(OnStopListener onStopListener) {

        // Same request shape as pushStream: room_id in the body and appkey in the header.
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> head = new HashMap<>();
        params.put("room_id", room_id);
        head.put("appkey", GnPushConstants.APPKEY);

        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String result = sendPostRequest(GnPushConstants.FINISH_RECORD,params,head);

                    Log.d("stopStream",String.valueOf(result));
                    boolean b;
                    String error_code = null;
                    String error_msg = null;
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                         // getBoolean throws if result is missing, which ends in the catch and
                         // onFail.
                         b = jsonObject.getBoolean("result");
                            if (!b) {
                                // On a false result, both error fields must be present, or
                                // getString throws into the catch.
                                error_code = jsonObject.getString("error_code");
                                error_msg = jsonObject.getString("error_msg");
                                if (null != onStopListener) {
                                    onStopListener.onFail(error_msg);
                                }
                            } else {
                                // Success is reported only when a listener exists. stopStream()
                                // passes null, so on that path nothing follows the log.
                                if (null != onStopListener) {

                                    Message message = new Message();
                                    message.what = 2;
                                    handler.sendMessage(message);
                                    onStopListener.success(b);
                                }

                            }
                    } else {
                            // An empty or null reply gives onFail null, since error_msg is never
                            // assigned on this branch.
                            if (null != onStopListener) {
                            onStopListener.onFail(error_msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != onStopListener) {
                        onStopListener.onFail(e.getMessage());
                    }
                }
            }
        });
    }


}
