package com.ZENNORA.WIFIUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MaestroDevice;

/** Each test uses its own 127.0.N.x addresses and ports, so no device of another test answers. */
@RunWith(RobolectricTestRunner.class)
public class WIFIUtilityTest {

	/**
	 * Holds every broadcast since the last clear, so await also matches one that arrived before it
	 * was called. This is why tests clear the list before a second scenario.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * Closed in tearDown so that the bound address and port are free again for later tests.
	 */
	private final List<ServerSocket> devices = new ArrayList<>();
	private WIFIUtility wifi;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_CONNECTED);
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_DISCONNECTED);
		filter.addAction(WIFIUtility.ACTION_DSP_PROGRESS);
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_TRYCONNOK);
		filter.addAction(WIFIUtility.ACTION_DSP_MSG);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The utility is initialised before getInstance is called.
		WIFIUtility.wifi_InitUtility(context);
		wifi = WIFIUtility.getInstance();
	}

	@After
	public void tearDown() throws IOException {
		for (ServerSocket device : devices) {
			device.close();
		}
	}

	private void device(String address, int port, String... keyValues) throws IOException {
		devices.add(MaestroDevice.start(address, port, keyValues));
	}

	private Intent await(String action) throws InterruptedException {
		// Returns the first matching intent in arrival order, not the newest. If nothing matches
		// within 20 s, the test fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			// Broadcasts wait on the main looper until it is idled, so each pass runs that queue
			// before scanning.
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(action)) return intent;
			}
			Thread.sleep(20);
		}
		fail("no broadcast " + action);
		// fail throws, so this return only satisfies the compiler.
		return null;
	}

	// The int that WifiInfo.getIpAddress() gives: the lowest byte is the first octet.
	private static int wifiInfoAddress(int o1, int o2, int o3, int o4) {
		return o1 | (o2 << 8) | (o3 << 16) | (o4 << 24);
	}

	@Test
	public void connectCheckReportsConnectedOrDisconnectedWithCause() throws Exception {
		device("127.0.1.1", 22100, "inseltx0=0");
		wifi.wifi_DoConnect("127.0.1.1", 22100, "127.0.1.2", 22101);
		await(WIFIUtility.ACTION_CONNSTATE_CONNECTED);

		// a check while another connection holds the busy flag leaves that connection open
		assertTrue(wifi.wifi_ConnectOn(0));
		// With the busy flag held by ConnectOn, this connect reports DISCONNECTED. The held
		// connection still answers SendCmd below.
		wifi.wifi_DoConnect("127.0.1.1", 22100, "127.0.1.2", 22101);
		await(WIFIUtility.ACTION_CONNSTATE_DISCONNECTED);
		assertEquals("inseltx0 0", wifi.wifi_SendCmd("get inseltx0"));
		wifi.wifi_ConnectOff();

		received.clear();
		wifi.wifi_DoConnect("127.0.1.3", 22100, "127.0.1.2", 22101);
		Intent disconnected = await(WIFIUtility.ACTION_CONNSTATE_DISCONNECTED);
		assertEquals("Connection refused", disconnected.getStringExtra(WIFIUtility.ACTION_CONNSTATE_DISCONNECTED_KEY));
	}

	@Test
	public void commandsReachTxOrRxAndFailuresReadAsError() throws Exception {
		device("127.0.2.1", 22200, "inseltx0=1");
		device("127.0.2.2", 22201, "mute=off");
		wifi.wifi_DoConnect("127.0.2.1", 22200, "127.0.2.2", 22201);
		await(WIFIUtility.ACTION_CONNSTATE_CONNECTED);

		assertEquals("inseltx0 1", wifi.wifi_DoCmd("get inseltx0"));
		// The "rx:" prefix routes a command to the RX device. Without it, "get mute" goes to TX,
		// whose table lacks mute, so no reply comes and the result is Error.
		assertEquals("mute off", wifi.wifi_DoCmd("rx:get mute"));
		assertEquals("Error", wifi.wifi_DoCmd("get mute"));

		// while another connection holds the busy flag, a command is refused and leaves it open
		assertTrue(wifi.wifi_ConnectOn(0));
		assertEquals("Busy", wifi.wifi_DoCmd("get inseltx0"));
		assertEquals("inseltx0 1", wifi.wifi_SendCmd("get inseltx0"));
		wifi.wifi_ConnectOff();

		received.clear();
		wifi.wifi_DoConnect("127.0.2.1", 22200, "127.0.2.3", 22201);
		await(WIFIUtility.ACTION_CONNSTATE_CONNECTED);
		assertEquals("Error", wifi.wifi_DoCmd("rx:get mute"));
		assertTrue(wifi.wifi_ConnErrStatus());
	}

	@Test
	public void searchFindsTxAndRxOnSeparateOrSharedPorts() throws Exception {
		device("127.0.3.11", 22300, "inseltx0=0");
		device("127.0.3.9", 22301);
		wifi.wifi_AutoIP(wifiInfoAddress(127, 0, 3, 10), 22300, 22301);
		assertEquals("Searching...", await(WIFIUtility.ACTION_DSP_PROGRESS).getStringExtra(WIFIUtility.ACTION_DSP_PROGRESS_KEY));
		await(WIFIUtility.ACTION_CONNSTATE_TRYCONNOK);
		assertEquals("127.0.3.11", wifi.wifi_GetIP());
		assertEquals("127.0.3.9", wifi.wifi_GetIPRX());

		// on one port, the device whose reply holds "inseltx0" is TX, whichever is probed first
		received.clear();
		device("127.0.4.11", 22400);
		device("127.0.4.9", 22400, "inseltx0=0");
		wifi.wifi_AutoIP(wifiInfoAddress(127, 0, 4, 10), 22400, 22400);
		await(WIFIUtility.ACTION_CONNSTATE_TRYCONNOK);
		assertEquals("127.0.4.9", wifi.wifi_GetIP());
		assertEquals("127.0.4.11", wifi.wifi_GetIPRX());
	}

	@Test
	public void searchWithoutDevicesReportsNotFound() throws Exception {
		wifi.wifi_AutoIP(wifiInfoAddress(127, 0, 5, 10), 22500, 22501);
		Intent message = await(WIFIUtility.ACTION_DSP_MSG);
		assertEquals("Not found the available IP of Maestro(TX/RX)", message.getStringExtra(WIFIUtility.ACTION_SENCMD_CONTENT_KEY));
	}
}
