/*
 * Plays background music decoded by native code and hands each played chunk back to a caller that
 * polls by sample time. Decoded chunks arrive through onDecoded, which stamps each one with a
 * running sample offset, queues it in queue and posts this Runnable to a dedicated handler thread.
 * On that thread, run scales the samples by volume, writes them to an AudioTrack, records the
 * playback head in stc and moves the frame into the bounded outQueue. getAudioFrame then picks
 * from outQueue the frame whose position falls near the requested time. getInstance shares one
 * instance, and release clears it so that a later call builds a fresh one.
 */
package com.ralviria.recordlib.service.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralviria.recordlib.service.streamer.VideoFrame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FFBgmDecode implements Runnable {

	public static final String TAG = "FFBgmDecode";
	private final boolean VERBOSE = false;
	private static FFBgmDecode instance;
	private static final Object instanceLock = new Object();

	private AudioTrack mAudioTrack;

	/**
	 * queue holds decoded frames not yet written, up to 100; outQueue holds up to 40 frames that
	 * are already written, and the oldest is evicted when it is full.
	 */
	private ArrayBlockingQueue queue;
	private ArrayBlockingQueue outQueue;

	private HandlerThread mMusicHandlerThread;
	private Handler mMusicHandler;

	private float volume = 0.5f;
	private int sampleRate = 44100;
	private int channel = AudioFormat.CHANNEL_OUT_MONO;
	private int sampleBits = AudioFormat.ENCODING_PCM_16BIT;
	private boolean eos = false;
	private boolean paused = false;
	private boolean stopped = false;
	/**
	 * timeStamp counts the samples passed to onDecoded so far, and stc is the AudioTrack playback
	 * head position.
	 */
	private long timeStamp = 0;
	private long stc = 0;

	static {
		VideoFrame.loadLibrary();
	}
	
	/**
	 * Interface definition of a callback to be invoked when a warning or error
	 * is emitted
	 */
	public interface OnErrorListener {
		void onError( int signum);
	}
	
	private OnErrorListener mListener = null;

	private native void _init();

	private native int _start(String inputFile, boolean lp);

	private native void _stop();

	private native void _release();

	FFBgmDecode() {
		eos = false;
		paused = false;
		stopped = false;
		timeStamp = 0;
		stc = 0;
		queue = new ArrayBlockingQueue(100);
		outQueue = new ArrayBlockingQueue(40);
		mMusicHandlerThread = new HandlerThread("streamer_music_thread");
		mMusicHandlerThread.start();
		mMusicHandler = new Handler(mMusicHandlerThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});
		_init();
	}

	public static FFBgmDecode getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new FFBgmDecode();
			}
			return instance;
		}
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	/**
	 * A nonzero native result returns false and leaves all state untouched. On success, the
	 * AudioTrack is built on the music thread that later writes to it, with four times the minimum
	 * buffer, and an existing track is reused.
	 */
	public synchronized boolean start(String path, boolean loop) {
		if (_start(path, loop) != 0) {
			return false;
		}
		eos = false;
		stopped = false;
		timeStamp = 0;
		stc = 0;
		paused = false;
		if (mMusicHandler != null) {
			mMusicHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAudioTrack == null) {
						int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, sampleBits);
						mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, sampleBits,
								bufferSize * 4, AudioTrack.MODE_STREAM);
						mAudioTrack.play();
					}
				}
			});
		}
		return true;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		// one drain for each frame queued while paused
		for (int i = queue.size(); i > 0; i--) {
			mMusicHandler.post(this);
		}
	}

	/**
	 * ts is added to sample counts, so it is read in samples. At 44100 Hz the 250 ms latency is
	 * 11025 samples and the 40 ms tolerance is 1764, so ts=1000 gives a window of 10261 to 13789.
	 */
	public BgmAudioFrame getAudioFrame(int ts) {
		if (mAudioTrack != null) {
			stc = mAudioTrack.getPlaybackHeadPosition();
		}
		long estimated_latency = sampleRate * (long) ESTIMATED_DELAY_MS / 1000;
		BgmAudioFrame frame = (BgmAudioFrame) outQueue.peek();
		if (frame != null && (frame.data.length == 0 || eos)) {
			outQueue.poll();
			return frame;
		}
		// accept a frame whose position falls inside the tolerance window, drop older ones
		long cts = ts + estimated_latency;
		long tolerancy = sampleRate * (long) TOLERANCY_MS / 1000;
		long pts_low = cts - tolerancy;
		long pts_high = cts + tolerancy;

		while (frame != null) {
			// For example, stc=20000, samples=8000 and count=1024 give start_pts=12000 and
			// end_pts=10976.
			long start_pts = stc - frame.samples;
			long end_pts = stc - frame.samples - frame.count;
			// A frame that lies below the window stays queued, and the method returns null.
			if (start_pts < pts_low)
				break;
			if (end_pts <= pts_high) {
				outQueue.poll();
				return frame;
			}
			outQueue.poll();
			frame = (BgmAudioFrame) outQueue.peek();
		}
		return null;
	}

	/**
	 * Removing pending drains first makes the posted teardown the next job on the music thread.
	 * stopped stays true until the next start, so onDecoded stops retrying and run keeps frames
	 * out of outQueue.
	 */
	public synchronized void stop() {
		stopped = true;
		if (mMusicHandler != null) {
			mMusicHandler.removeCallbacksAndMessages(null);
			mMusicHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAudioTrack != null) {
						mAudioTrack.flush();
						mAudioTrack.stop();
						mAudioTrack.release();
						mAudioTrack = null;
					}
				}
			});
		}
		_stop();
		queue.clear();
		outQueue.clear();
		timeStamp = 0;
		stc = 0;
		paused = false;
		eos = false;
	}

	public void release() {
		synchronized (instanceLock) {
			stop();
			_release();
			if (mMusicHandlerThread != null) {
				// quitSafely still runs the teardown that stop() posted, so the AudioTrack is released
				mMusicHandlerThread.quitSafely();
				mMusicHandlerThread = null;
				mMusicHandler = null;
			}
			instance = null;
		}
	}

	public void run() {
		// Returning before the poll leaves the frame queued for the drains that resume reposts.
		if (paused)
			return;
		BgmAudioFrame frame = (BgmAudioFrame) queue.poll();
		if (frame == null) {
			Log.e(TAG, "Empty input queue, this should not happen");
			return;
		}
		int count = frame.data.length;
		// An empty frame marks the end of the stream. It still reaches outQueue, where
		// getAudioFrame returns it at once.
		if (count == 0) {
			eos = true;
		}

		short[] pcm = new short[count];
		for (int i = 0; i < count; i++) {
			// With volume 0.5, a sample of 1001 becomes 500 because the cast truncates toward
			// zero.
			pcm[i] = (short) (frame.data[i] * volume);
		}
		if (mAudioTrack != null) {
			mAudioTrack.write(pcm, 0, count);
			stc = mAudioTrack.getPlaybackHeadPosition();
		}

		if (stopped)
			return;

		while (!outQueue.offer(frame)) {
			outQueue.poll();
		}
	}

	public void onDecoded(short[] data, long pts, long duration) {
		BgmAudioFrame frame = new BgmAudioFrame();
		frame.data = data;
		frame.count = data.length;
		frame.pts = pts;
		frame.duration = duration;
		// Each frame records the samples that came before it, so two 1024-sample chunks get
		// offsets 0 and 1024.
		frame.samples = timeStamp;
		timeStamp += data.length;
		boolean success = true;
		do {
			try {
				// Retrying every 20 ms makes the decoder wait while queue is full, until space
				// frees up or stop is called.
				success = queue.offer(frame, 20, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.d(TAG, "put data interrupted");
			}
		} while (!success && !stopped);
		if (success && !stopped) {
			// Each accepted frame posts one run, so the pending drains match the queued frames.
			mMusicHandler.post(this);
		}
	}

	public class BgmAudioFrame {
		public short[] data;
		public int count;
		public long pts;
		public long duration;
		public long samples;
	}

	/**
	 * getAudioFrame turns both values into sample counts at sampleRate.
	 */
	private final int ESTIMATED_DELAY_MS = 250;
	private final int TOLERANCY_MS = 40;
 
	
	/**
	 * Sets the listener to be called to inform an application of a error
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
	public void setOnErrorListener(OnErrorListener listener) {
		mListener = listener;
	}
	
	public void onError(int n)
	{
		// Without a listener, the error code is dropped.
		if (mListener != null)
			mListener.onError(n);
	}
}
