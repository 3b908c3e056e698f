package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.stubs.MmsServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class WmaTest {

	static MmsServerStandIn wmaStation() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back.
		return new MmsServerStandIn(PlaybackRun.resource("tone440.wma"), 0);
	}

	private static void playsTheTone(String url) {
		try (PlaybackRun run = new PlaybackRun(PlaybackRun.station(url, 2))) {
			run.playsTheTone(2, 2);
			assertEquals("asf", run.engine.heartPara.container);
			assertEquals("wma", run.engine.heartPara.audio_Content);
		}
	}

	@Test
	public void aWmaStationPlaysOverMms() throws Exception {
		try (MmsServerStandIn station = wmaStation()) {
			playsTheTone("mms://127.0.0.1:" + station.port() + "/live");
		}
	}

	@Test
	public void aWmaStationPlaysOverHttp() throws Exception {
		try (MmsServerStandIn station = wmaStation()) {
			playsTheTone("http://127.0.0.1:" + station.port() + "/live");
		}
	}

	@Test
	public void aServerThatClosesDuringTheHeaderIsReconnected() throws Exception {
		byte[] asf = PlaybackRun.resource("tone440.wma");
		try (LoopbackServer server = new LoopbackServer((head, out) -> {
			out.write("HTTP/1.0 200 OK\r\nContent-Type: application/x-mms-framed\r\n\r\n$H".getBytes(StandardCharsets.ISO_8859_1));
			// Only the first 200 bytes of the file follow the $H marker, so the ASF header never
			// completes and no PCM can come of it.
			out.write(asf, 0, 200);
			return false;
		}); PlaybackRun run = new PlaybackRun(PlaybackRun.station(server.url("/live"), 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -1);
			assertTrue(run.has(1002, 1, 1));
			assertEquals(0, run.pcmBytes());
		}
	}
}
