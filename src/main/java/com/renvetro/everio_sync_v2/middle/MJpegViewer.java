package com.renvetro.everio_sync_v2.middle;

import android.os.Handler;
import android.os.Looper;

import com.renvetro.everio_sync_v2.middle.webapi.MultipartDataHttpImpl;
import com.renvetro.everio_sync_v2.platform.audio.LPCMPlayer;
import com.renvetro.everio_sync_v2.platform.http.HttpClientMultipart;
import com.renvetro.everio_sync_v2.platform.widget.SurfaceImageView;

import java.io.InputStream;

/**
 * Live view: draws the JPEG parts of the video stream on the SurfaceImageView and plays the LPCM
 * parts of the audio stream. Each stream runs on its own client, because a stream holds its
 * client's worker thread while it lasts.
 */
public class MJpegViewer {

	private final HttpClientMultipart videoClient;
	private final HttpClientMultipart audioClient;
	/** May be null; frames are then dropped. */
	private final SurfaceImageView view;
	private final LPCMPlayer player;
	private final Callback callback;

	/** onError is delivered on the main thread. */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Streams of the current run, new ones for each start (a stopped one may not restart). */
	private MultipartDataHttpImpl videoData = null;
	private MultipartDataHttpImpl audioData = null;

	/** Counts runs; callbacks of an earlier run are ignored. */
	private volatile int generation = 0;
	/** Only the first failure of a run is reported. */
	private boolean isErrorReported = false;

	public interface Callback {

		/** A stream failed (on the main thread); the other one keeps running until stop(). */
		void onError();
	}

	public MJpegViewer(HttpClientMultipart videoClient, HttpClientMultipart audioClient, SurfaceImageView view, LPCMPlayer player, Callback cb) {
		this.videoClient = videoClient;
		this.audioClient = audioClient;
		this.view = view;
		this.player = player;
		this.callback = cb;
	}

	/**
	 * Starts the streams; a running view is stopped first. A stream that cannot start is reported
	 * through onError.
	 *
	 * @param mjpegPath path of the video stream
	 * @param audioPath path of the audio stream
	 * @param isAudio true to play the audio stream as well
	 */
	public synchronized void start(String mjpegPath, String audioPath, boolean isAudio) {
		stop();
		isErrorReported = false;
		final int current = generation;

		videoData = new MultipartDataHttpImpl(videoClient, new StreamCallbackImpl(current, false));
		if (!videoData.start(mjpegPath)) {
			reportError(current);
		}
		if (isAudio) {
			audioData = new MultipartDataHttpImpl(audioClient, new StreamCallbackImpl(current, true));
			if (!audioData.start(audioPath)) {
				reportError(current);
			}
		}
	}

	/**
	 * Stops the streams. Nothing happens when none runs.
	 */
	public synchronized void stop() {
		generation++;
		if (videoData != null) {
			videoData.stop();
			videoData = null;
		}
		if (audioData != null) {
			audioData.stop();
			audioData = null;
		}
	}

	private synchronized void reportError(int in_generation) {
		if ((in_generation == generation) && !isErrorReported) {
			isErrorReported = true;
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError();
					}
				});
			}
		}
	}

	/**
	 * Parts of one stream (on its client's worker thread).
	 */
	private class StreamCallbackImpl implements MultipartDataHttpImpl.Callback {

		private final int runGeneration;
		private final boolean isAudioStream;

		public StreamCallbackImpl(int runGeneration, boolean isAudioStream) {
			this.runGeneration = runGeneration;
			this.isAudioStream = isAudioStream;
		}

		@Override
		public void onUpdate(InputStream data) {
			if (runGeneration == generation) {
				if (isAudioStream) {
					player.write(data);
				} else if (view != null) {
					view.setStream(data);
				}
			}
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onErrorStopped() {
			reportError(runGeneration);
		}
	}
}
