package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveHttpTest {
	private static final int SECOND = 44100 * 2 * 2;

	/** The MP3 tone without its ID3 tag, as a live stream sends it. */
	static byte[] mp3Stream() throws IOException {
		byte[] file = PlaybackRun.resource("tone440.mp3");
		int tag = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
		return Arrays.copyOfRange(file, tag, file.length);
	}

	/** A Shoutcast station sending the tone again and again, with metadata every metaint bytes when metaint > 0. */
	static LoopbackServer.Responder icy(int metaint) throws IOException {
		byte[] audio = mp3Stream();
		return (head, out) -> {
			out.write(("ICY 200 OK\r\nContent-Type: audio/mpeg\r\n" + (metaint > 0 ? "icy-metaint: " + metaint + "\r\n" : "") + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			int block = metaint > 0 ? metaint : 16000;
			for (int sent = 0, blocks = 0; blocks < 200; blocks++) {
				byte[] chunk = new byte[block];
				for (int i = 0; i < block; i++, sent++) {
					chunk[i] = audio[sent % audio.length];
				}
				out.write(chunk);
				if (metaint > 0) {
					out.write(1);
					out.write("StreamTitle='';\0".getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			return false;
		};
	}

	@Test
	public void anIcyStationWithMetadataPlaysItsTonePausesAndResumes() throws Exception {
		try (LoopbackServer server = new LoopbackServer(icy(16000));
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/live"), 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, 4);
			run.awaitPcm(2 * SECOND);
			assertEquals(440, run.frequency(), 2);
			assertEquals(2, run.format().getChannelCount());
			assertEquals("icy", "shoutcast", run.engine.heartPara.container);

			run.engine.Pause(true);
			run.awaitMessage(1000, 1, 8);
			run.waitFor(() -> false, 300);
			int paused = run.pcmBytes();
			run.waitFor(() -> false, 500);
			assertEquals(paused, run.pcmBytes());

			run.engine.Pause(false);
			run.awaitPcm(paused + SECOND);
			assertTrue(server.requestLines().get(0).startsWith("GET /live HTTP/1.1"));
		}
	}
}
