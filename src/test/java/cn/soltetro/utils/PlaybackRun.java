/*
 * Runs one PlayEngineData through PlaybackEngine and captures two things. Handler messages reach a
 * Handler on the main looper, and Robolectric's ShadowAudioTrack listener copies the PCM of every
 * AudioTrack write. Messages are delivered only while waitFor advances the main looper, so every
 * await and has check goes through it. close stops the engine and retires this run's tracks, so
 * that threads still writing to them cannot add PCM to a later run.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Plays one PlayEngineData through PlaybackEngine as a caller does, keeping every Handler message
 * and the PCM written to the AudioTrack.
 */
class PlaybackRun implements AutoCloseable, ShadowAudioTrack.OnAudioDataWrittenListener {
	/** The tracks of earlier runs: a thread of theirs that has not ended yet is not this run's. */
	private static final Set<AudioTrack> RETIRED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AudioTrack, Boolean>()));
	/**
	 * The tracks this run has written to; close moves them into RETIRED.
	 */
	private final Set<AudioTrack> tracks = Collections.synchronizedSet(new HashSet<AudioTrack>());
	final PlaybackEngine engine;
	private final List<int[]> messages = new ArrayList<int[]>();
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	/**
	 * Volatile because audio threads set it while the test thread reads it; it holds the format of
	 * the latest write.
	 */
	private volatile AudioFormat format;

	PlaybackRun(PlayEngineData data) {
		// Registered before the engine exists, so no PCM written from the first Play on is missed.
		ShadowAudioTrack.addAudioDataListener(this);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				synchronized (messages) {
					messages.add(new int[] { msg.what, msg.arg1, msg.arg2 });
				}
			}
		};
		engine = new PlaybackEngine(data, handler, RuntimeEnvironment.getApplication());
	}

	static PlayEngineData station(String url, int playType) {
		PlayEngineData data = new PlayEngineData();
		data.url_t = url;
		data.playType_t = playType;
		// RecordingTest finds its recordings by the name "TestStation".
		data.live_Channel_ID = "1001";
		data.live_Channel_Name = "TestStation";
		return data;
	}

	static byte[] resource(String name) throws IOException {
		try (InputStream in = PlaybackRun.class.getResourceAsStream("/audio/" + name)) {
			return in.readAllBytes();
		}
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
		if (RETIRED.contains(track)) {
			return;
		}
		tracks.add(track);
		this.format = format;
		synchronized (pcm) {
			pcm.write(data, 0, data.length);
		}
	}

	/** Runs the main looper, with its clock, until the condition holds or the time is up. */
	boolean waitFor(BooleanSupplier condition, long ms) {
		// Each round checks, sleeps 20 ms of real time, then advances the looper clock by 20 ms;
		// ms = 300 gives 15 rounds, then one last check.
		for (long waited = 0; waited < ms; waited += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return condition.getAsBoolean();
	}

	void awaitPcm(int bytes) {
		boolean written = waitFor(() -> pcmBytes() >= bytes, 20000);
		assertTrue("PCM written: " + pcmBytes() + ", messages: " + messages(), written);
	}

	void awaitMessage(int what, int arg1, int arg2) {
		boolean sent = waitFor(() -> has(what, arg1, arg2), 20000);
		assertTrue("no (" + what + "," + arg1 + "," + arg2 + ") in " + messages(), sent);
	}

	/**
	 * Plays as a caller does until the given seconds of 44.1 kHz PCM are written, and checks that
	 * they hold the 440 Hz tone in that many channels.
	 */
	void playsTheTone(int channels, int seconds) {
		engine.Play(0);
		awaitMessage(1000, 1, 4);
		// For example, 2 s of stereo is 2 × 44100 × 2 × 2 = 352800 bytes.
		awaitPcm(seconds * 44100 * 2 * channels);
		assertEquals(440, frequency(), 2);
		assertEquals(44100, format.getSampleRate());
		assertEquals(channels, format.getChannelCount());
	}

	/** Pauses as a caller does and checks that no PCM is written while paused; returns the PCM written before. */
	int pause() {
		engine.Pause(true);
		awaitMessage(1000, 1, 8);
		// Gives PCM already on its way 300 ms to arrive before the count is taken; the next 500 ms
		// must add nothing.
		waitFor(() -> false, 300);
		int paused = pcmBytes();
		waitFor(() -> false, 500);
		assertEquals(paused, pcmBytes());
		return paused;
	}

	boolean has(int what, int arg1, int arg2) {
		synchronized (messages) {
			for (int[] m : messages) {
				if (m[0] == what && m[1] == arg1 && m[2] == arg2) {
					return true;
				}
			}
		}
		return false;
	}

	String messages() {
		StringBuilder text = new StringBuilder();
		synchronized (messages) {
			for (int[] m : messages) {
				text.append('(').append(m[0]).append(',').append(m[1]).append(',').append(m[2]).append(')');
			}
		}
		return text.toString();
	}

	int pcmBytes() {
		synchronized (pcm) {
			return pcm.size();
		}
	}

	/** The tone of the PCM written: the sample rate over the median distance between rising zero crossings of the first channel. */
	double frequency() {
		byte[] bytes = pcmCopy();
		int channels = format.getChannelCount();
		List<Integer> periods = new ArrayList<Integer>();
		short previous = 0;
		for (int i = 0, last = -1; i < bytes.length / 2 / channels; i++) {
			int o = i * 2 * channels;
			// The samples are 16-bit little-endian, and the first channel of frame i starts at
			// byte i × 2 × channels.
			short sample = (short) ((bytes[o] & 0xff) | bytes[o + 1] << 8);
			// previous starts at 0, so the very first sample can never count as a rising crossing.
			if (previous < 0 && sample >= 0) {
				if (last >= 0) {
					periods.add(i - last);
				}
				last = i;
			}
			previous = sample;
		}
		Collections.sort(periods);
		// For 440 Hz at 44100 the period is about 100.2 samples; a median of 100 gives 441 Hz,
		// within the tests' tolerance of 2. With fewer than two crossings the result is 0.
		return periods.isEmpty() ? 0 : format.getSampleRate() / (double) periods.get(periods.size() / 2);
	}

	byte[] pcmCopy() {
		synchronized (pcm) {
			return pcm.toByteArray();
		}
	}

	AudioFormat format() {
		return format;
	}

	@Override
	public void close() {
		engine.Stop();
		ShadowAudioTrack.removeAudioDataListener(this);
		RETIRED.addAll(tracks);
	}
}
