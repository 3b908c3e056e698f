/*
 * Records live Shoutcast, WMA over MMS, RealAudio over RTSP and RTMP stations into recordDir, then
 * plays each recording back. record plays a station and records until the working file
 * "TestStation" reaches a size. It then stops recording and waits for that file to be finished
 * under a "TestStation_" name. playBack and playsBackAndSeeks then play that file to its end and
 * again from its middle. They compare the PCM with the length taken from the recording's own
 * header.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.bean.RecordItemBean;
import cn.soltetro.lib.SolteTroApplication;
import cn.soltetro.stubs.MmsServerStandIn;
import cn.soltetro.stubs.RtspServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * The working file and the finished recordings are both named after station()'s "TestStation".
	 */
	private final File recordDir = new File(SolteTroApplication.gFileFolder, "records");

	/** Records the live station at url until the file holds the given bytes, and returns the finished recording. */
	private File record(String url, int bytes) {
		recordDir.mkdirs();
		PlayEngineData data = PlaybackRun.station(url, 2);
		data.live_Channel_RecordPath = recordDir.getPath();
		File working = new File(recordDir, "TestStation");
		try (PlaybackRun run = new PlaybackRun(data)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, 4);
			run.engine.StartToRecord();
			// The engine must report that it is recording and the file must reach the given size
			// within 20 s.
			assertTrue(run.waitFor(() -> run.engine.Recording() && working.length() >= bytes, 20000));
			run.engine.StopToRecord();
			run.awaitMessage(1000, 5, 7);
			// The recorder finishes the file on a thread of its own.
			assertTrue(run.waitFor(() -> !working.exists(), 5000));
		}
		// Exactly one finished recording may exist, so a recording left over in this folder would
		// fail the test.
		File[] done = recordDir.listFiles((dir, name) -> name.startsWith("TestStation_"));
		assertEquals(1, done.length);
		return done[0];
	}

	/** Plays a recording of the given seconds back as a caller does. */
	private PlaybackRun playBack(File recording, int seconds) {
		// No URL: the station's record path, together with recordItemBean's file name and
		// duration, names what is played.
		PlayEngineData data = PlaybackRun.station("", 3);
		data.live_Channel_RecordPath = recordDir.getPath();
		data.recordItemBean = new RecordItemBean();
		data.recordItemBean.fileName = recording.getName();
		data.recordItemBean.durationSec = seconds;
		return new PlaybackRun(data);
	}

	/**
	 * Plays a recording to its end, then from the middle, checking the tone (0 for the silence the
	 * RealAudio stand-in decodes) and how much is played:
	 * the whole, less up to a second (the duration is rounded, and the WMA player leaves out the
	 * file's first packet), then half of it. Returns the PCM bytes of the whole.
	 */
	private int playsBackAndSeeks(File recording, int seconds, int bytesPerSecond, double tone) {
		try (PlaybackRun run = playBack(recording, seconds)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -9);
			int whole = run.pcmBytes();
			// The whole play is the full length less half a second, within a second either way; 6
			// s at 176400 bytes a second expects 970200 ± 176400.
			assertEquals(seconds * bytesPerSecond - bytesPerSecond / 2, whole, bytesPerSecond);
			assertEquals(tone, run.frequency(), 2);

			run.engine.seek(0.5);
			// Seeking to 0.5 must bring at least half the length less a second, and the 500 ms
			// wait lets the remainder arrive before it is checked.
			run.awaitPcm(whole + seconds * bytesPerSecond / 2 - bytesPerSecond);
			run.waitFor(() -> false, 500);
			assertEquals(seconds * bytesPerSecond / 2, run.pcmBytes() - whole, bytesPerSecond);
			return whole;
		}
	}

	@Test
	public void anIcyStationIsRecordedToMp3AndPlayedBack() throws Exception {
		File recording;
		try (LoopbackServer server = new LoopbackServer(LiveHttpTest.icy(16000))) {
			recording = record(server.url("/live"), 64000);
		}
		assertTrue(recording.getName().endsWith(".mp3"));

		try (PlaybackRun run = playBack(recording, 0)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -9);
			assertTrue(run.pcmBytes() >= 3 * 44100 * 4);
			assertEquals(440, run.frequency(), 2);
		}
	}

	@Test
	public void aWmaStationIsRecordedToAsfAndPlayedBackWithSeek() throws Exception {
		File recording;
		try (MmsServerStandIn station = WmaTest.wmaStation()) {
			recording = record("mms://127.0.0.1:" + station.port() + "/live", 3200 * 24);
		}
		assertTrue(recording.getName().endsWith(".wma"));
		byte[] asf = Files.readAllBytes(recording.toPath());
		ByteBuffer header = ByteBuffer.wrap(asf).order(ByteOrder.LITTLE_ENDIAN);
		// The header object takes 30 bytes, so the File Properties Object starts at offset 30; its
		// data packet count is at 56 within it and its play duration at 64.
		int packets = (int) header.getLong(30 + 56);
		// The file must be 542 bytes plus 3200 per packet; 30 packets make 96542 bytes.
		assertEquals(542 + packets * 3200, asf.length);
		// the play duration of the File Properties Object, in 100 ns
		playsBackAndSeeks(recording, (int) Math.round(header.getLong(30 + 64) / 1e7), 44100 * 4, 440);
	}

	@Test
	public void aMissingOrForeignRecordingIsUnsupported() throws Exception {
		recordDir.mkdirs();
		Files.write(new File(recordDir, "notes.txt").toPath(), "not a recording".getBytes("utf-8"));
		// A file that does not exist and a text file must both bring (1000,1,-2), no PCM, and an
		// engine manager thread that ends within 2 s.
		for (String name : new String[] { "missing.wma", "notes.txt" }) {
			try (PlaybackRun run = playBack(new File(recordDir, name), 10)) {
				run.engine.Play(0);
				run.awaitMessage(1000, 1, -2);
				assertEquals(0, run.pcmBytes());
				assertTrue(run.waitFor(() -> !run.engine.getPlayEngineManager().isAlive(), 2000));
			}
		}
	}

	@Test
	public void aRealAudioStationIsRecordedAndPlayedBackWithSeek() throws Exception {
		File recording;
		try (RtspServerStandIn station = new RtspServerStandIn(0, "live")) {
			recording = record("rtsp://127.0.0.1:" + station.port() + "/live", 36000);
		}
		assertTrue(recording.getName().endsWith(".ama"));
		List<String> lines = Files.readAllLines(recording.toPath(), StandardCharsets.ISO_8859_1);
		assertEquals("RA=1", lines.get(0));
		// The second line reads "duration=" followed by milliseconds, and 4600 rounds to 5 s.
		int milliseconds = Integer.parseInt(lines.get(1).substring("duration=".length()));
		playsBackAndSeeks(recording, Math.round(milliseconds / 1000f), 44100 * 4, 0);
	}

	@Test
	public void anRtmpStationIsRecordedToFlvAndPlayedBackWithSeek() throws Exception {
		File recording;
		try (NginxRtmp nginx = new NginxRtmp(FlvTest.flvFolder())) {
			recording = record(nginx.url("vod", "tone440-aac.flv"), 32000);
		}
		assertTrue(recording.getName().endsWith(".flv"));
		// the duration in the header's onMetaData, in seconds; the AAC decoder mixes down to mono
		byte[] flv = Files.readAllBytes(recording.toPath());
		// An AMF number is a big-endian double, which is ByteBuffer's default order.
		double seconds = ByteBuffer.wrap(flv, 53, 8).getDouble();
		// the tags, after the 221 bytes of the file's header: the AAC configuration, then a frame each
		List<Integer> tags = new ArrayList<Integer>();
		// Each FLV tag is an 11-byte header with a 24-bit big-endian data size at offsets 1-3,
		// then the data, then a 4-byte previous tag size; a data size of 291 puts the next tag 306
		// bytes further on.
		for (int at = 221; at < flv.length; at += 15 + ((flv[at + 1] & 0xff) << 16 | (flv[at + 2] & 0xff) << 8 | (flv[at + 3] & 0xff))) {
			tags.add(at);
		}
		// every frame's 1024 samples are played, the last one's too
		assertEquals((tags.size() - 1) * 1024 * 2, playsBackAndSeeks(recording, (int) Math.round(seconds), 44100 * 2, 440));

		// a recording cut off inside the header of its tenth tag is a bad recording
		File cut = new File(recordDir, "cut.flv");
		// tags.get(9) + 5 cuts the file 5 bytes into the 11-byte header of the tenth tag, which
		// must bring (1000,1,-6).
		Files.write(cut.toPath(), Arrays.copyOf(flv, tags.get(9) + 5));
		try (PlaybackRun run = playBack(cut, 10)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -6);
		}
	}
}
