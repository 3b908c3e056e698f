/*
 * Plays RealAudio over RTSP, using RtspServerStandIn for the station and, in the last test, a
 * LoopbackServer speaking RTSP. The tests check the PCM format and container of a working station,
 * a reconnect after a failed DESCRIBE, and that a station whose SDP lacks the stream format stops
 * without retrying.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.stubs.RtspServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RealAudioTest {

	@Test
	public void aRealAudioStationPlaysPcmOfItsAnnouncedFormat() throws Exception {
		try (RtspServerStandIn station = new RtspServerStandIn(0, "live");
				PlaybackRun run = new PlaybackRun(PlaybackRun.station("rtsp://127.0.0.1:" + station.port() + "/live", 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, 4);
			// Four seconds of 16-bit stereo at 44.1 kHz: 4 × 44100 × 4 = 705600 bytes.
			run.awaitPcm(4 * 44100 * 4);
			assertEquals(44100, run.format().getSampleRate());
			assertEquals(2, run.format().getChannelCount());
			assertEquals("ra", run.engine.heartPara.container);
		}
	}

	@Test
	public void aDescribeThatIsNotOkIsReconnected() throws Exception {
		try (RtspServerStandIn station = new RtspServerStandIn(0, "live");
				PlaybackRun run = new PlaybackRun(PlaybackRun.station("rtsp://127.0.0.1:" + station.port() + "/other", 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -1);
			assertTrue(run.has(1002, 1, 1));
			assertEquals(0, run.pcmBytes());
		}
	}

	@Test
	public void anSdpWithoutTheStreamFormatEndsTheStation() throws Exception {
		try (LoopbackServer server = new LoopbackServer((head, out) -> {
			// The SDP holds only a version line, an audio media line and a control attribute.
			String sdp = "v=0\r\nm=audio 0 RTP/AVP 101\r\na=control:streamid=0\r\n";
			String reply = head.startsWith("OPTIONS") ? "RealChallenge1: 0123456789abcdef\r\n\r\n"
					: "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp;
			out.write(("RTSP/1.0 200 OK\r\n" + reply).getBytes(StandardCharsets.ISO_8859_1));
			return true;
		}); PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/live").replace("http:", "rtsp:"), 2))) {
			run.engine.Play(0);
			assertFalse(run.waitFor(() -> run.pcmBytes() > 0 || run.has(1000, 1, -1), 2000));
			// Exactly two requests and neither PCM nor (1000,1,-1) within the 2 s, so the engine
			// neither retried nor reconnected.
			assertEquals(2, server.requests.size());
		}
	}
}
