/*
 * Checks that Robolectric builds the manifest's SolteTroApplication and that its static paths
 * agree: the folder exists, gFilePath ends in a separator, and FileUtils reports the same base.
 */
package cn.soltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.soltetro.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class SolteTroApplicationTest {

	@Test
	public void hostCreatesTheApplicationFromTheManifest() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SolteTroApplication);
		assertNotNull(SolteTroApplication.getContext());
		// "1.0" must match the version name that the test manifest declares.
		assertEquals("1.0", SolteTroApplication.getVersionInfo());

		File folder = new File(SolteTroApplication.gFileFolder);
		assertTrue(folder.isDirectory());
		assertEquals(SolteTroApplication.AppBaseFolder, folder.getName());
		// gFilePath is the folder plus one separator, so code that appends a file name to it needs
		// no separator of its own.
		assertEquals(SolteTroApplication.gFileFolder + File.separator, SolteTroApplication.gFilePath);
		assertEquals(SolteTroApplication.gFileFolder, FileUtils.getAppBasePath());
	}
}
