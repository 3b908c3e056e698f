package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.bean.RecordItemBean;
import cn.soltetro.lib.SolteTroApplication;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private final File recordDir = new File(SolteTroApplication.gFileFolder, "records");

	/** Records the live station at url until the file holds the given bytes, and returns the finished recording. */
	private File record(String url, int bytes) {
		recordDir.mkdirs();
		PlayEngineData data = PlaybackRun.station(url, 2);
		data.live_Channel_RecordPath = recordDir.getPath();
		File working = new File(recordDir, "Teststation");
		try (PlaybackRun run = new PlaybackRun(data)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, 4);
			run.engine.StartToRecord();
			assertTrue(run.waitFor(() -> run.engine.Recording() && working.length() >= bytes, 20000));
			run.engine.StopToRecord();
			run.awaitMessage(1000, 5, 7);
			// The recorder finishes the file on a thread of its own.
			assertTrue(run.waitFor(() -> !working.exists(), 5000));
		}
		File[] done = recordDir.listFiles((dir, name) -> name.startsWith("Teststation_"));
		assertEquals(1, done.length);
		return done[0];
	}

	/** Plays a recording back as a caller does, and returns the run once it has finished. */
	private PlaybackRun playBack(File recording) {
		PlayEngineData data = PlaybackRun.station("", 3);
		data.live_Channel_RecordPath = recordDir.getPath();
		data.recordItemBean = new RecordItemBean();
		data.recordItemBean.fileName = recording.getName();
		return new PlaybackRun(data);
	}

	@Test
	public void anIcyStationIsRecordedToMp3AndPlayedBack() throws Exception {
		File recording;
		try (LoopbackServer server = new LoopbackServer(LiveHttpTest.icy(16000))) {
			recording = record(server.url("/live"), 64000);
		}
		assertTrue(recording.getName().endsWith(".mp3"));

		try (PlaybackRun run = playBack(recording)) {
			run.engine.Play(0);
			run.awaitMessage(1000, 1, -9);
			assertTrue(run.pcmBytes() >= 3 * 44100 * 4);
			assertEquals(440, run.frequency(), 2);
		}
	}
}
