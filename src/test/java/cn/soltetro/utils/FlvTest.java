/*
 * Plays FLV tone files over RTMP from a local nginx and as HTTP streams from a loopback server.
 * Each run checks the output channels and the codec reported in heartPara. A third test uses an
 * application the server refuses and checks that no PCM is written.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.lib.SolteTroApplication;

@RunWith(RobolectricTestRunner.class)
public class FlvTest {

	/** A folder that nginx serves, with the test FLV files in it. */
	static File flvFolder() throws Exception {
		File folder = new File(SolteTroApplication.gFileFolder, "flv");
		folder.mkdirs();
		// The test resources are copied into the app folder for every run, so each test gets fresh
		// files.
		for (String name : new String[] { "tone440-aac.flv", "tone440-mp3.flv" }) {
			Files.write(new File(folder, name).toPath(), PlaybackRun.resource(name));
		}
		return folder;
	}

	/** Plays the station and checks its tone and its output channels (the AAC decoder mixes down to mono). */
	private static void playsTheTone(String url, int channels, String codec) {
		try (PlaybackRun run = new PlaybackRun(PlaybackRun.station(url, 2))) {
			// The AAC file is expected to give 1 channel and the MP3 file 2.
			run.playsTheTone(channels, 1);
			assertEquals(codec, run.engine.heartPara.audio_Content);
		}
	}

	@Test
	public void rtmpStationsWithAacAndMp3PlayTheirTone() throws Exception {
		try (NginxRtmp nginx = new NginxRtmp(flvFolder())) {
			playsTheTone(nginx.url("vod", "tone440-aac.flv"), 1, "aac");
			playsTheTone(nginx.url("vod", "tone440-mp3.flv"), 2, "mp3");
		}
	}

	@Test
	public void flvStationsOverHttpWithAacAndMp3PlayTheirTone() throws Exception {
		try (LoopbackServer server = new LoopbackServer((head, out) -> {
			out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			// The request line is "GET /name HTTP/1.1": its second word is the path, and
			// substring(1) drops the leading '/' to name the resource.
			out.write(PlaybackRun.resource(head.split(" ")[1].substring(1)));
			// like a live station, the connection stays open
			return true;
		})) {
			playsTheTone(server.url("/tone440-aac.flv"), 1, "aac");
			playsTheTone(server.url("/tone440-mp3.flv"), 2, "mp3");
		}
	}

	@Test
	public void anApplicationTheServerRefusesIsReconnected() throws Exception {
		try (NginxRtmp nginx = new NginxRtmp(flvFolder());
				PlaybackRun run = new PlaybackRun(PlaybackRun.station(nginx.url("live", "tone440-aac.flv"), 2))) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -1);
			// After the refusal, the test expects message 1002 with arguments 1 and 1 to have
			// arrived.
			assertTrue(run.has(1002, 1, 1));
			// The refused application must not put any sound into the AudioTrack.
			assertEquals(0, run.pcmBytes());
		}
	}
}
