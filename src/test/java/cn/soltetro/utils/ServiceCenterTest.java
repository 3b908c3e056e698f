/*
 * Checks that PlaybackEngine.getIPbyServer resolves a station host through a service centre, here
 * ServiceCenterStandIn on the loopback address, and that AppServerUtils fetches the app server's
 * address from it and keeps it. DebugServicesIP and the AppServerUtils singleton are static, so
 * both are cleared after every test and no address carries over to the next one.
 */
package cn.soltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.soltetro.stubs.ServiceCenterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServiceCenterTest {

	/**
	 * Clears the private singleton field by reflection so getInstance builds a new object; the
	 * last assertions use this to show that the address outlives one instance.
	 */
	private static AppServerUtils newAppServerUtils() {
		ReflectionHelpers.setStaticField(AppServerUtils.class, "gInstance", null);
		return AppServerUtils.getInstance();
	}

	@After
	public void forgetTheServiceCentre() {
		AppServerUtils.DebugServicesIP = null;
		ReflectionHelpers.setStaticField(AppServerUtils.class, "gInstance", null);
	}

	@Test
	public void aStationHostIsLookedUpThroughTheDebugServiceCentre() throws Exception {
		// Port 0 lets the system pick a free port, which hostAndPort then reports.
		try (ServiceCenterStandIn centre = new ServiceCenterStandIn("127.0.0.1", 0)) {
			AppServerUtils.DebugServicesIP = centre.hostAndPort();
			assertEquals("127.0.0.1", PlaybackEngine.getIPbyServer("my.station.example"));
			// Without a domain the centre answers errcode 100001.
			assertEquals("", PlaybackEngine.getIPbyServer(""));
		}
	}

	@Test
	public void theAppServerIsFetchedFromTheServiceCentreAndKept() throws Exception {
		// src/test/resources/hosts maps both server names to 127.0.0.1, where the code connects on port 80.
		try (ServiceCenterStandIn centre = new ServiceCenterStandIn("127.0.0.1", 80)) {
			AppServerUtils appServer = newAppServerUtils();
			assertNull(appServer.getServerIp());

			// No address is known yet, so the lookup first fetches the app server itself.
			assertEquals("127.0.0.1", PlaybackEngine.getIPbyServer("my.station.example"));
			assertEquals("127.0.0.1:80", appServer.getServerIp());
		}
		AppServerUtils appServer = newAppServerUtils();
		// An empty address is ignored, and the one fetched earlier stays.
		appServer.setServerIp("");
		assertEquals("127.0.0.1:80", appServer.getServerIp());
		appServer.setServerIp("10.1.2.3:8080");
		assertEquals("10.1.2.3:8080", newAppServerUtils().getServerIp());
	}
}
