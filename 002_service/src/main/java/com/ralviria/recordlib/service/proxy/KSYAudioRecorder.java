/*
 * Subclasses the platform AudioRecord so that failures in start, stop, release and read are caught
 * instead of thrown. A start that throws, or that does not reach the recording state, is reported
 * as KSYVIDEO_AUDIO_START_FAILED through StreamStatusEventHandler. Listeners get that event in
 * place of an exception.
 */
package com.ralviria.recordlib.service.proxy;

import android.media.AudioRecord;
import android.util.Log;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.nio.ByteBuffer;

/**
 * A scaled version of AudioRecord - Override some interfaces
 */
public class KSYAudioRecorder extends AudioRecord {

    public static final String TAG = "KSYAudioRecorder";

    public KSYAudioRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        super(audioSource, sampleRateInHz, channelConfig,
                audioFormat, bufferSizeInBytes);
    }

    @Override
    public void startRecording() {
        try {
            super.startRecording();
            // Runs only if the super call did not throw, and checks that the recorder really
            // entered RECORDSTATE_RECORDING. Its boolean is ignored here, so the emitted event is
            // the only signal.
            checkPermission();
        } catch (IllegalStateException ise){
            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AUDIO_START_FAILED,0,0,null);
            Log.e(TAG,"-------no audio permission");
            ise.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
        } catch (Exception e) {
            // IllegalStateException is swallowed silently; any other exception only has its stack
            // trace printed.
            if(e instanceof IllegalStateException){

            }else {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        try {
            super.release();
        } catch (Exception e) {
            Log.e(TAG,"the release");
            e.printStackTrace();

        }
    }

    @Override
    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        try {
            // Any exception from the platform read becomes -1, so callers see a single failure
            // value.
            return super.read(audioBuffer, sizeInBytes);
        } catch (Exception e) {

        }
        return -1;
    }



    public boolean checkPermission(){
        // Emits the same event as a thrown start, so both failure paths look alike to listeners.
        if(KSYAudioRecorder.this.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AUDIO_START_FAILED,0,0,null);
            Log.e(TAG,"-------no audio permission");
            return false;
        }
        return true;
    }

    public void restartRecording(){
        // Only a stopped recorder is restarted, and it goes through the overridden startRecording
        // so failures are reported the same way. In any other state the call does nothing.
        if(KSYAudioRecorder.this.getRecordingState() ==AudioRecord.RECORDSTATE_STOPPED){
            KSYAudioRecorder.this.startRecording();
        }
    }

}
