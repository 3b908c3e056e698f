/*
 * Drives GetRadio.refreshData_Read as an app would and reads back the station Vector that arrives
 * with READ_OVER. It checks that favourites come first, that the packaged list is unpacked to
 * JoyFm_list.zip, that lines rejected by GetRadioBean are skipped, and that an unusable list file
 * is replaced from the asset.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.soltetro.bean.RadioItemBean;
import cn.soltetro.lib.SolteTroApplication;

@RunWith(RobolectricTestRunner.class)
public class GetRadioTest {
	/**
	 * The list file lives under gFilePath, so the tests can both plant and inspect it.
	 */
	private final File listZip = new File(SolteTroApplication.gFilePath + "JoyFm_list.zip");

	private Vector<RadioItemBean> readStations() throws InterruptedException {
		return readStations(new GetRadio(RuntimeEnvironment.getApplication()));
	}

	/** Runs refreshData_Read as a caller does and returns what its handler receives. */
	@SuppressWarnings("unchecked")
	private Vector<RadioItemBean> readStations(GetRadio radio) throws InterruptedException {
		final Message[] received = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				received[0] = Message.obtain(msg);
			}
		};
		radio.refreshData_Read(handler);
		// The test waits at most 500 × 10 ms, about five seconds, idling the main looper each time
		// so the posted message is delivered.
		for (int i = 0; i < 500 && received[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no READ_OVER", received[0]);
		assertEquals(GetRadio.READ_OVER, received[0].what);
		return (Vector<RadioItemBean>) received[0].obj;
	}

	@Test
	public void readsThePackagedStationListAfterTheFavourites() throws Exception {
		RadioItemBean favourite = new RadioItemBean();
		favourite.ChannelID = "7";
		favourite.ChannelName = "My station";
		Vector<RadioItemBean> favourites = new Vector<RadioItemBean>();
		favourites.add(favourite);
		// One favourite is saved where ReadFavorates looks for it.
		ObjectUtils.saveObjectData(favourites, SolteTroApplication.gFilePath + SolteTroApplication.gFavorateFile);

		Vector<RadioItemBean> stations = readStations();

		// One favourite plus the packaged list's four stations makes five.
		assertEquals(5, stations.size());
		assertEquals("My station", stations.get(0).ChannelName);
		RadioItemBean first = stations.get(1);
		assertEquals("1001", first.ChannelID);
		assertEquals("Soltetro Music", first.ChannelName);
		// convert2RadioData carries ChannelAddress over as the station's url.
		assertEquals("http://music.radio.example/live.mp3", first.convert2RadioData().url);
		assertEquals("http://music.radio.example/logo.png", first.RadioLogo);
		assertEquals("rtmp://classics.radio.example/live/classics", stations.get(4).ChannelAddress);
		assertTrue(listZip.isFile());
	}

	@Test
	public void skipsTheLinesGetRadioBeanRejects() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("list.txt"));
			out.write(("1|One|One|Pop|Here|http://one.example/live\n"
					+ "2|No address|x|y|z\n"
					+ "|No id|x|y|z|http://none.example/live\n"
					+ "3|Three|Three|News|There|http://three.example/live|news\n").getBytes("utf-8"));
		}
		byte[] bytes = zip.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			// Every byte is XORed with 0x6e, the form in which the test expects GetRadio to read
			// the list file.
			bytes[i] ^= 0x6e;
		}
		try (FileOutputStream out = new FileOutputStream(listZip)) {
			out.write(bytes);
		}

		GetRadio radio = new GetRadio(RuntimeEnvironment.getApplication());
		// The result of the first read is discarded.
		readStations(radio);
		// read again, as a caller refreshing the list does
		Vector<RadioItemBean> stations = readStations(radio);

		// The second read must still give only the two valid stations, with nothing added twice.
		assertEquals(2, stations.size());
		assertEquals("One", stations.get(0).ChannelName);
		assertEquals("3", stations.get(1).ChannelID);
		assertEquals("news", stations.get(1).ChannelType);
	}

	@Test
	public void anUnreadableListFileIsDeletedAndRebuiltFromTheAsset() throws Exception {
		// A folder at the list file's path makes the file unreadable.
		assertTrue(listZip.mkdir());

		assertEquals(4, readStations().size());
		// The folder has been replaced by a file copied from the asset, which gives four stations.
		assertTrue(listZip.isFile());
	}
}
