/*
 * Checks that SettingManager saves its settings to a file at once and that a new instance reads
 * them back, how the play buffer of a new file and a broken line behave, that PlayPosLog keeps
 * play positions on disk across instances, and how SolteTroConfig judges phone models. Each test
 * drops a singleton with setInstance(null) and builds a new one, so only what reached the disk
 * carries over.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.soltetro.bean.RecordItemBean;
import cn.soltetro.lib.SolteTroApplication;
import cn.soltetro.protocol.AodData;
import cn.soltetro.protocol.RadioData;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPositionsTest {
	private final File settingsFile = new File(SolteTroApplication.gFilePath + "JoyFm_all_setting_mark");

	private static SettingManager newSettings() {
		SettingManager.setInstance(null);
		SettingManager settings = SettingManager.getInstance();
		settings.ReadSetFile();
		return settings;
	}

	@Test
	public void settingsAreWrittenToTheFileAndReadBack() throws Exception {
		SettingManager settings = newSettings();
		// The file on disk holds exactly the text getAllSetString gives, and the play buffer
		// starts at 3 here, against 1 on Wi-Fi in the next test.
		assertEquals(settings.getAllSetString(), new String(Files.readAllBytes(settingsFile.toPath()), "utf-8"));
		assertEquals(3, settings.getPlayBuffer());

		settings.setPlayBuffer(2);
		settings.setCheckOverflow(true);
		settings.setPercentage(50);
		settings.setMAX_FLAG_NUMBER(40);

		settings = newSettings();
		assertEquals(2, settings.getPlayBuffer());
		assertTrue(settings.isCheckOverflow());
		assertEquals(50, settings.getPercentage());
		// The warning number follows from the two settings: 50 percent of a maximum of 40 is 20.
		assertEquals(20f, settings.getTRAFFIC_WARNING_NUMBER(), 0.001f);
	}

	@Test
	public void aNewSettingsFileOnWifiBuffersOneAndABadValueStopsTheRead() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, newSettings().getPlayBuffer());

		try (FileOutputStream out = new FileOutputStream(settingsFile)) {
			// traffic_percentage comes before the empty max_number and is taken, while
			// check_overflow and play_buffer, after it, keep false and the Wi-Fi value 1 rather
			// than yes and 5.
			out.write("traffic_percentage=70\nmax_number=\ncheck_overflow=yes\nplay_buffer=5\n".getBytes("utf-8"));
		}
		SettingManager settings = newSettings();
		assertEquals(70, settings.getPercentage());
		assertEquals(30, settings.getAvailable_TRAFFIC_MAX_NUMBER());
		assertFalse(settings.isCheckOverflow());
		assertEquals(1, settings.getPlayBuffer());
	}

	@Test
	public void playPositionsOutliveTheInstance() {
		AodData aod = new AodData();
		aod.id = "12";
		aod.url = "http://aod.example/a.mp3";
		RecordItemBean record = new RecordItemBean();
		record.fileName = "rec.mp3";
		RadioData station = new RadioData();

		PlayPosLog.setInstance(null);
		PlayPosLog log = PlayPosLog.getInstance();
		log.setPos(aod, 0.25);
		log.setPosTime(record, 42);
		log.setPos(station, 0.5);

		PlayPosLog.setInstance(null);
		log = PlayPosLog.getInstance();
		assertEquals(0.25, log.getPos(aod), 0);
		assertEquals(42, log.getPosTime(record));
		// A fraction set with setPos is not read back as a time, and the RadioData gets 0 although
		// 0.5 was set for it.
		assertEquals(0, log.getPosTime(aod));
		assertEquals(0, log.getPos(station), 0);
		assertTrue(new File(SolteTroApplication.gFileFolder, "PlayLog.dat").isFile());
	}

	@Test
	public void phoneModelSupport() {
		SolteTroConfig.smNonSupportPro = new ArrayList<String>(Arrays.asList("A1", "B2"));
		SolteTroConfig.smSupportPro = new ArrayList<String>();
		// With the support list empty no model passes; once the list holds any entry, every model
		// passes except an excluded one or the empty name.
		assertFalse(SolteTroConfig.isSupport("C3"));
		SolteTroConfig.smSupportPro.add("Z9");
		assertTrue(SolteTroConfig.isSupport("C3"));
		assertFalse(SolteTroConfig.isSupport("B2"));
		assertFalse(SolteTroConfig.isSupport(""));
		// The excluded models are joined with the ideographic comma 、.
		assertEquals("A1、B2", SolteTroConfig.getNonSupoortProStr());
	}
}
