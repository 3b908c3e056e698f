/*
 * Plays a 10 s mono MP3 on demand: over HTTP from a server that honours byte ranges and from one
 * that ignores them, and from a local file that is present or missing. The tests check the Handler
 * messages, the amount of PCM, the 440 Hz tone and the Range headers sent after a seek.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.lib.SolteTroApplication;

@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
	/** tone440-10s.mp3 is 10 s of mono 44.1 kHz audio. */
	private static final int SECOND = 44100 * 2;
	private static final Pattern RANGE = Pattern.compile("Range: bytes=(\\d+)-(\\d*)");

	/** Serves the file's byte ranges, slowly enough for a pause to land while it plays. */
	private static LoopbackServer.Responder ranged(byte[] file) {
		return (head, out) -> {
			Matcher range = RANGE.matcher(head);
			int from = range.find() ? Integer.parseInt(range.group(1)) : 0;
			// An empty end means the last byte: "Range: bytes=100-" on a 1000-byte file gives from
			// 100 and to 999, so the reply says Content-Range bytes 100-999/1000 and
			// Content-Length 900.
			int to = range.group(2).isEmpty() ? file.length - 1 : Integer.parseInt(range.group(2));
			out.write(("HTTP/1.1 206 Partial Content\r\nContent-Type: audio/mpeg\r\nContent-Range: bytes " + from + "-" + to + "/"
					+ file.length + "\r\nContent-Length: " + (to - from + 1) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// Pieces of 2000 bytes every 50 ms come to about 40000 bytes a second.
			for (int at = from; at <= to; at += 2000) {
				out.write(file, at, Math.min(2000, to + 1 - at));
				out.flush();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the response early and closes the connection.
					return false;
				}
			}
			return true;
		};
	}

	@Test
	public void anMp3OverHttpPlaysPausesResumesFinishesAndSeeks() throws Exception {
		byte[] file = PlaybackRun.resource("tone440-10s.mp3");
		try (LoopbackServer server = new LoopbackServer(ranged(file));
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/aod.mp3"), 1))) {
			run.engine.Play(0);
			run.awaitMessage(1001, 0, 10);
			run.awaitMessage(1000, 1, 4);

			run.pause();
			assertFalse(run.has(1000, 1, -9));

			run.engine.Pause(false);
			run.awaitMessage(1000, 1, -9);
			assertTrue(run.has(1001, 10, 10));
			// Ten seconds of mono PCM is 882000 bytes, allowed to differ by a quarter second,
			// 22050 bytes.
			assertEquals(10 * SECOND, run.pcmBytes(), SECOND / 4);
			assertEquals(440, run.frequency(), 2);
			assertTrue(server.requests.get(0).contains("Range: bytes=0-"));

			int finished = run.pcmBytes();
			// After the end is reached, seeking to the middle must fetch again with a range from
			// byte 40250.
			run.engine.seek(0.5);
			run.awaitMessage(1001, 5, 10);
			run.awaitPcm(finished + 4 * SECOND);
			assertTrue(String.join("\n", server.requests), server.requests.stream().anyMatch(h -> h.contains("Range: bytes=40250-")));
		}
	}

	@Test
	public void aServerThatIgnoresTheRangeIsReadFromTheSeekPosition() throws Exception {
		byte[] mp3 = PlaybackRun.resource("tone440-10s.mp3");
		// zeros, then the MP3 from the middle on
		byte[] file = new byte[2 * mp3.length];
		System.arraycopy(mp3, 0, file, mp3.length, mp3.length);
		try (LoopbackServer server = new LoopbackServer((head, out) -> {
			LiveHttpTest.reply(out, "200 OK", "audio/mpeg", file);
			return true;
		}); PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/aod.mp3"), 1))) {
			run.engine.Play(0.5);
			run.awaitPcm(2 * SECOND);
			assertEquals(440, run.frequency(), 2);
		}
	}

	@Test
	public void aLocalMp3PlaysToTheEndAtOnce() throws Exception {
		// A plain path with no scheme, which the engine is expected to report as protocol "local".
		File local = new File(SolteTroApplication.gFileFolder, "tone.mp3");
		Files.write(local.toPath(), PlaybackRun.resource("tone440-10s.mp3"));
		try (PlaybackRun run = new PlaybackRun(PlaybackRun.station(local.getPath(), 1))) {
			run.engine.Play(0);
			run.awaitMessage(1001, 0, 10);
			run.awaitMessage(1000, 1, -9);
			assertTrue(run.has(1001, 10, 10));
			assertEquals(10 * SECOND, run.pcmBytes(), SECOND / 4);
			assertEquals("local", run.engine.heartPara.protocol);
		}
	}

	@Test
	public void aMissingLocalFilePlaysNothingUntilStopped() throws Exception {
		try (PlaybackRun run = new PlaybackRun(PlaybackRun.station(SolteTroApplication.gFileFolder + "/missing.mp3", 1))) {
			run.engine.Play(0);
			// For 1.5 s neither PCM nor (1000,1,4) may appear; Stop must still bring (1000,1,6).
			assertFalse(run.waitFor(() -> run.pcmBytes() > 0 || run.has(1000, 1, 4), 1500));
			run.engine.Stop();
			run.awaitMessage(1000, 1, 6);
		}
	}
}
