/*
 * Plays live HTTP stations through PlaybackEngine, served by LoopbackServer on 127.0.0.1. The
 * stations are Shoutcast streams with and without in-band metadata, a redirect to a .pls playlist,
 * HLS playlists with AAC segments, failing and ending streams, a URL with no host and a host name
 * only the service centre resolves. The static builders icy, hls, aacSegment and reply are also
 * used by RecordingTest and OnDemandTest. Each test holds its server and PlaybackRun in
 * try-with-resources, so the engine is stopped and the sockets are closed even when an assertion
 * fails.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.protocol.PlayUrlData;
import cn.soltetro.stubs.ServiceCenterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveHttpTest {
	/**
	 * Bytes in one second of 16-bit stereo PCM at 44.1 kHz: 44100 × 2 channels × 2 bytes = 176400,
	 * the same count playsTheTone computes for 2 channels.
	 */
	private static final int SECOND = 44100 * 2 * 2;

	/** The MP3 tone without its ID3 tag, as a live stream sends it. */
	static byte[] mp3Stream() throws IOException {
		byte[] file = PlaybackRun.resource("tone440.mp3");
		// The ID3v2 size is four big-endian bytes of seven bits each, counted after the 10-byte
		// tag header; bytes 6-9 of 0,0,2,1 give 2<<7|1 = 257, so the audio starts at offset 267.
		int tag = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
		return Arrays.copyOfRange(file, tag, file.length);
	}

	/** A Shoutcast station sending the tone again and again, with metadata every metaint bytes when metaint > 0. */
	static LoopbackServer.Responder icy(int metaint) throws IOException {
		return icy(metaint, 200);
	}

	/** The same, closing after the given number of blocks. */
	static LoopbackServer.Responder icy(int metaint, int blockCount) throws IOException {
		byte[] audio = mp3Stream();
		return (head, out) -> {
			// The header icy-metaint is sent only when metaint > 0, and it is what tells the
			// client to expect a metadata block after every metaint bytes of audio.
			out.write(("ICY 200 OK\r\nContent-Type: audio/mpeg\r\n" + (metaint > 0 ? "icy-metaint: " + metaint + "\r\n" : "") + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			// Without metadata the audio still goes out in 16000-byte blocks, so blockCount bounds
			// the stream either way; icy(16000, 12) ends after 192000 bytes of audio.
			int block = metaint > 0 ? metaint : 16000;
			// sent runs on across blocks, so byte number sent of the stream is always audio[sent %
			// audio.length] and the tone repeats without a gap at any block size.
			for (int sent = 0, blocks = 0; blocks < blockCount; blocks++) {
				byte[] chunk = new byte[block];
				for (int i = 0; i < block; i++, sent++) {
					chunk[i] = audio[sent % audio.length];
				}
				out.write(chunk);
				if (metaint > 0) {
					// A length byte of 1 announces 16 bytes of metadata, and "StreamTitle='';"
					// with its NUL is exactly 16 bytes.
					out.write(1);
					out.write("StreamTitle='';\0".getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			// False makes the server close the connection once the blocks are out; this is the end
			// of stream that aStreamThatEndsIsReconnected waits for.
			return false;
		};
	}

	@Test
	public void anIcyStationWithMetadataPlaysItsTonePausesAndResumes() throws Exception {
		try (LoopbackServer server = new LoopbackServer(icy(16000));
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/live"), 2))) {
			run.playsTheTone(2, 2);
			assertEquals("shoutcast", run.engine.heartPara.container);

			int paused = run.pause();

			run.engine.Pause(false);
			run.awaitPcm(paused + SECOND);
			assertTrue(server.requestLines().get(0).startsWith("GET /live HTTP/1.1"));
			// past the time a pause reports a stop, playing on
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			assertFalse(run.messages(), run.has(1000, 1, 6));
		}
	}

	static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	@Test
	public void aStationBehindARedirectAndAPlaylistPlaysWithoutMetadata() throws Exception {
		LoopbackServer.Responder stream = icy(0);
		// A one-element array lets the responder lambda use the server's own URL, which a lambda
		// cannot read from the local variable it is assigned to.
		LoopbackServer[] server = new LoopbackServer[1];
		server[0] = new LoopbackServer((head, out) -> {
			// The trailing space in the prefix ends the path of the request line, so "/moved"
			// cannot match a longer path.
			if (head.startsWith("GET /moved ")) {
				out.write(("HTTP/1.1 302 Found\r\nLocation: " + server[0].url("/list.pls") + "\r\nContent-Length: 0\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
			} else if (head.startsWith("GET /list.pls ")) {
				reply(out, "200 OK", "audio/x-scpls", ("[playlist]\r\nNumberOfEntries=1\r\nFile1=" + server[0].url("/stream")
						+ "\r\nVersion=2\r\n").getBytes(StandardCharsets.ISO_8859_1));
			} else {
				return stream.respond(head, out);
			}
			// False closes the connection after the redirect or the playlist, so each of the three
			// requests arrives on a new connection.
			return false;
		});
		// Naming server[0] as a resource here is what closes it when the block ends.
		try (LoopbackServer closing = server[0];
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server[0].url("/moved"), 2))) {
			run.engine.Play(0);
			run.awaitPcm(2 * SECOND);
			assertEquals(440, run.frequency(), 2);
			assertEquals(Arrays.asList("GET /moved HTTP/1.1", "GET /list.pls HTTP/1.1", "GET /stream HTTP/1.1"),
					server[0].requestLines().subList(0, 3));
			assertTrue(run.has(1000, 1, 4));
		}
	}

	/** An HLS station whose playlist names one new segment each time; segment requests go to the given responder. */
	static LoopbackServer.Responder hls(LoopbackServer.Responder segments) {
		// The counter is shared by every connection of the server, so each playlist request, on
		// any connection, gets the next number.
		int[] playlists = new int[1];
		return (head, out) -> {
			if (!head.startsWith("GET /hls/live.m3u8 ")) {
				return segments.respond(head, out);
			}
			// Request n gets media sequence n naming only segn.aac: the first names seg1.aac and
			// the second names seg2.aac. The relative name resolves under /hls/, as
			// anHlsStationDecodesItsAacSegments checks.
			int n = ++playlists[0];
			reply(out, "200 OK", "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:" + n
					+ "\n#EXTINF:3,\nseg" + n + ".aac\n").getBytes(StandardCharsets.ISO_8859_1));
			return true;
		};
	}

	static LoopbackServer.Responder aacSegment() throws IOException {
		byte[] segment = PlaybackRun.resource("tone440.aac");
		return (head, out) -> {
			reply(out, "200 OK", "audio/aac", segment);
			return true;
		};
	}

	@Test
	public void anHlsStationDecodesItsAacSegments() throws Exception {
		try (LoopbackServer server = new LoopbackServer(hls(aacSegment()));
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/hls/live.m3u8"), 2))) {
			run.playsTheTone(1, 2);
			// Request 0 is the playlist, so request 1 must be the first segment.
			assertEquals("GET /hls/seg1.aac HTTP/1.1", server.requestLines().get(1));
			assertEquals("hls", run.engine.heartPara.container);
		}
	}

	@Test
	public void anHlsSegmentRedirectedToAnotherServerIsFetchedThere() throws Exception {
		try (LoopbackServer segments = new LoopbackServer(aacSegment());
				LoopbackServer server = new LoopbackServer(hls((head, out) -> {
					// The path is the second field of the request line, for example
					// "/hls/seg1.aac", and the redirect keeps it under /moved on the other server.
					String path = head.split(" ")[1];
					out.write(("HTTP/1.1 302 Found\r\nLocation: " + segments.url("/moved" + path) + "\r\nContent-Length: 0\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					return true;
				})); PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/hls/live.m3u8"), 2))) {
			run.playsTheTone(1, 2);
			assertEquals("GET /moved/hls/seg1.aac HTTP/1.1", segments.requestLines().get(0));
		}
	}

	@Test
	public void aFailingUrlMovesToTheNextCandidateAfterABackOff() throws Exception {
		LoopbackServer.Responder stream = icy(16000);
		try (LoopbackServer server = new LoopbackServer((head, out) -> {
			if (head.startsWith("GET /gone ")) {
				reply(out, "404 Not Found", "text/plain", new byte[0]);
				return false;
			}
			return stream.respond(head, out);
		})) {
			// url_t names /gone and the candidate list holds /gone, then /live, so the 404 must
			// make the engine go on to /live.
			PlayEngineData data = PlaybackRun.station(server.url("/gone"), 2);
			for (String path : new String[] { "/gone", "/live" }) {
				PlayUrlData candidate = new PlayUrlData();
				candidate.url = server.url(path);
				data.playUrlList.add(candidate);
			}
			try (PlaybackRun run = new PlaybackRun(data)) {
				run.engine.Play(0);
				run.awaitPcm(SECOND);
				assertTrue(run.messages(), run.has(1002, 1, 1));
				assertTrue(run.has(1000, 1, -1));
				assertEquals(440, run.frequency(), 2);
				assertEquals(Arrays.asList("GET /gone HTTP/1.1", "GET /live HTTP/1.1"), server.requestLines().subList(0, 2));
			}
		}
	}

	@Test
	public void aStreamThatEndsIsReconnected() throws Exception {
		try (LoopbackServer server = new LoopbackServer(icy(16000, 12));
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/live"), 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, 4);
			run.awaitMessage(1000, 1, -1);
			assertTrue(run.messages(), run.has(1002, 1, 1));
		}
	}

	@Test
	public void aUrlWithoutAHostIsAUrlError() {
		try (PlaybackRun run = new PlaybackRun(PlaybackRun.station("http://", 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -10);
			assertEquals(0, run.pcmBytes());
		}
	}

	@Test
	public void aStationOfTheUsersOwnIsFoundThroughTheServiceCentre() throws Exception {
		try (LoopbackServer server = new LoopbackServer(icy(16000));
				ServiceCenterStandIn centre = new ServiceCenterStandIn("127.0.0.1", 0)) {
			// DebugServicesIP is static, so the finally block below resets it to keep it out of
			// later tests.
			AppServerUtils.DebugServicesIP = centre.hostAndPort();
			// no id: not from the server's list; the name resolves nowhere but at the service centre
			PlayEngineData data = PlaybackRun.station(server.url("/live").replace("127.0.0.1", "my.station.example"), 2);
			data.live_Channel_ID = "";
			try (PlaybackRun run = new PlaybackRun(data)) {
				run.engine.Play(0);
				run.awaitPcm(SECOND);
				assertEquals(440, run.frequency(), 2);
			} finally {
				AppServerUtils.DebugServicesIP = null;
			}
		}
	}
}
