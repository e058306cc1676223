/*
 * Wraps one streaming AudioTrack. init creates and starts it, write pushes whole chunks read from
 * an InputStream, and deinit stops and frees it. All three are synchronized on the player, so a
 * write cannot run while the track is being torn down or replaced. The sample format is fixed, and
 * only the channel count changes from one init to the next.
 */
package com.renvetro.everio_sync_v2.platform.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the camera's live-view audio: linear PCM, 48000 Hz, 16-bit signed little-endian samples,
 * channels interleaved. Data written before init() or after deinit() is dropped.
 */
public class LPCMPlayer {

	/** Sampling rate of the camera's audio stream (Hz). */
	private static final int SAMPLE_RATE = 48000;

	/**
	 * The copy buffer for reading the input stream; it is separate from the track's own buffer
	 * size.
	 */
	private static final int READ_CHUNK_SIZE = 1024;

	/** The playing track, null while not initialised. */
	private AudioTrack audioTrack = null;

	public LPCMPlayer() {
	}

	/**
	 * Creates the track and starts playing. A track from an earlier init is released first.
	 *
	 * @param channels 1 for mono, otherwise stereo
	 * @return true when the track is ready
	 */
	public synchronized boolean init(int channels) {
		// Releasing first keeps at most one track per player and leaves audioTrack null if the new
		// track fails.
		deinit();

		// Any count other than 1, 2 or 6 for instance, gives stereo.
		int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// The platform's minimum buffer for this format becomes the track buffer.
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		// A track that did not initialise is released at once and never stored, so init returns
		// false.
		if (track.getState() == AudioTrack.STATE_INITIALIZED) {
			track.play();
			audioTrack = track;
		} else {
			track.release();
		}
		return (audioTrack != null);
	}

	/**
	 * Stops and releases the track. Nothing happens when not initialised.
	 */
	public synchronized void deinit() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Plays one part of the stream: the whole content of the given stream, which is closed.
	 *
	 * @param in PCM data; null is ignored
	 */
	public synchronized void write(InputStream in) {
		if ((in != null) && (audioTrack != null)) {
			// The whole stream is collected first, so each part reaches the track in a single
			// write call.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[READ_CHUNK_SIZE];
			try {
				int readSize;
				while ((readSize = in.read(buf, 0, buf.length)) != -1) {
					bos.write(buf, 0, readSize);
				}
				in.close();
			} catch (IOException e) {
				// On a read error the bytes read so far are dropped and nothing is played.
				return;
			}
			byte[] data = bos.toByteArray();
			// In streaming mode this write blocks until the data is queued, and the lock is held
			// meanwhile, so deinit waits for it.
			audioTrack.write(data, 0, data.length);
		}
	}
}
