/*
 * Runs as a Robolectric test but serves as a manual example. It builds a PlaybackEngine for a URL
 * given as a system property, then drives the main looper so the engine's Handler messages are
 * printed. It totals the PCM bytes that the shadow AudioTrack receives and prints the total once a
 * second, then stops the engine.
 */
package cn.soltetro.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import cn.soltetro.utils.PlayEngineData;
import cn.soltetro.utils.PlaybackEngine;

/**
 * Plays the URL given as -Durl=... (-Dtype=1 on demand, 2 live; -Dseconds=10) and prints each
 * Handler message and the PCM bytes the AudioTrack receives:
 * mvn -B test -Dtest=PlayUrlExample -Durl=http://127.0.0.1:8000/live
 */
@RunWith(RobolectricTestRunner.class)
public class PlayUrlExample {

	@Test
	public void play() {
		PlayEngineData data = new PlayEngineData();
		data.url_t = System.getProperty("url", "");
		// Integer.getInteger gives the default of 2 when -Dtype is absent or not a number.
		data.playType_t = Integer.getInteger("type", 2);
		data.live_Channel_ID = "example";
		data.live_Channel_Name = "Example";

		// A one-element array lets the listener lambda add to a total, since a captured local must
		// be effectively final.
		long[] pcm = new long[1];
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> pcm[0] += bytes.length);
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("message what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2);
			}
		};
		PlaybackEngine engine = new PlaybackEngine(data, handler, RuntimeEnvironment.getApplication());
		engine.Play(0);
		// Each pass advances the looper's clock by 100 ms and sleeps 100 ms of real time, so
		// -Dseconds=10 gives 100 passes.
		for (int i = 0; i < Integer.getInteger("seconds", 10) * 10; i++) {
			// Messages posted by the engine's threads reach handleMessage only when the main
			// looper is idled here.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			// i % 10 == 9 prints on passes 9, 19, …, once per simulated second.
			if (i % 10 == 9) {
				System.out.println("PCM bytes written: " + pcm[0]);
			}
		}
		engine.Stop();
		// Delivers the messages that Stop posted before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
