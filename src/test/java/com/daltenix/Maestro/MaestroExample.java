/*
 * Runs the app's flow by hand against devices named in system properties, printing each step. It
 * prints the settings after initData, writes the tx and rx addresses into the store, and reads
 * them back as the connection parameters. It then connects, sends the semicolon-separated commands
 * and prints each reply. Finally it searches from the "from" address and prints the TX and RX
 * found. Every broadcast is printed with any known extras as it arrives, and await consumes one
 * broadcast per wait.
 */
package com.daltenix.Maestro;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.UI.MaestroDevice.DalteNixSetting;
import com.ZENNORA.WIFIUtility.WIFIUtility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, hosted by Robolectric; not in the normal test run. Run it with
 * mvn -q test -Dtest=MaestroExample -Dtx=ADDR:PORT -Drx=ADDR:PORT -Dcmds="CMD;CMD" -Dfrom=ADDR
 */
@RunWith(RobolectricTestRunner.class)
public class MaestroExample {

	/**
	 * The settings printed after initData, so the defaults show when nothing is stored.
	 */
	private static final String[] SETTINGS = {
		DalteNixSetting.Cmd_IPADDR, DalteNixSetting.Cmd_IPPORT, DalteNixSetting.Cmd_IPADDRRX,
		DalteNixSetting.Cmd_IPPORTRX, DalteNixSetting.Cmd_apposdurlen, DalteNixSetting.Cmd_appin0,
		DalteNixSetting.Cmd_appin1, DalteNixSetting.Cmd_appin2, DalteNixSetting.Cmd_appin3,
		DalteNixSetting.Cmd_apptx0, DalteNixSetting.Cmd_apptx1,
	};
	/**
	 * The extras whose string values are appended to the printed line when an intent carries them.
	 */
	private static final String[] EXTRAS = {
		WIFIUtility.ACTION_CONNSTATE_DISCONNECTED_KEY, WIFIUtility.ACTION_DSP_PROGRESS_KEY,
		WIFIUtility.ACTION_SENCMD_CONTENT_KEY,
	};

	/**
	 * Action names only. await removes each one it matches, so one broadcast ends at most one
	 * wait.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DalteNixSetting.initSharedPreferences(app);
		DalteNixSetting.initData();
		for (String key : SETTINGS) {
			System.out.println("setting " + key + " = " + DalteNixSetting.getStrData(key));
		}
		// Each of tx and rx must be ADDR:PORT. A missing property makes getProperty return null
		// and the split throw, and a value without a colon fails on index 1.
		String[] tx = System.getProperty("tx").split(":");
		String[] rx = System.getProperty("rx").split(":");
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPADDR, tx[0]);
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPPORT, tx[1]);
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPADDRRX, rx[0]);
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPPORTRX, rx[1]);
		// The connection values are read back from the store rather than from the properties, so
		// the connect uses what the settings hold. A port that is not a number throws
		// NumberFormatException.
		String ip = DalteNixSetting.getStrData(DalteNixSetting.Cmd_IPADDR);
		int port = Integer.parseInt(DalteNixSetting.getStrData(DalteNixSetting.Cmd_IPPORT));
		String ipRX = DalteNixSetting.getStrData(DalteNixSetting.Cmd_IPADDRRX);
		int portRX = Integer.parseInt(DalteNixSetting.getStrData(DalteNixSetting.Cmd_IPPORTRX));

		WIFIUtility.wifi_InitUtility(app);
		WIFIUtility wifi = WIFIUtility.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_CONNECTED);
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_DISCONNECTED);
		filter.addAction(WIFIUtility.ACTION_DSP_PROGRESS);
		filter.addAction(WIFIUtility.ACTION_CONNSTATE_TRYCONNOK);
		filter.addAction(WIFIUtility.ACTION_DSP_MSG);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String line = "broadcast " + intent.getAction();
				for (String key : EXTRAS) {
					if (intent.hasExtra(key)) line += ": " + intent.getStringExtra(key);
				}
				System.out.println(line);
				received.add(intent.getAction());
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		wifi.wifi_DoConnect(ip, port, ipRX, portRX);
		// Either outcome, or a timeout, lets the run go on to the commands.
		await(WIFIUtility.ACTION_CONNSTATE_CONNECTED, WIFIUtility.ACTION_CONNSTATE_DISCONNECTED);
		// With no cmds the split yields one empty string, which is skipped, as are empty pieces
		// such as the one in "a;;b".
		for (String command : System.getProperty("cmds", "").split(";")) {
			if (!command.isEmpty()) System.out.println(command + " -> " + wifi.wifi_DoCmd(command));
		}

		// the start address as WifiInfo.getIpAddress() gives it: the lowest byte is the first octet
		String[] octets = System.getProperty("from").split("\\.");
		int start = 0;
		for (int i = 3; i >= 0; i--) {
			start = (start << 8) | Integer.parseInt(octets[i]);
		}
		wifi.wifi_AutoIP(start, port, portRX);
		// Prints the result only on success. A DSP_MSG has already been printed by the receiver,
		// and a timeout returns null.
		if (WIFIUtility.ACTION_CONNSTATE_TRYCONNOK.equals(await(WIFIUtility.ACTION_CONNSTATE_TRYCONNOK, WIFIUtility.ACTION_DSP_MSG))) {
			System.out.println("found TX " + wifi.wifi_GetIP() + ", RX " + wifi.wifi_GetIPRX());
		}
	}

	// Idles the main looper, which delivers the broadcasts, until one of the actions arrives.
	private String await(String... actions) throws InterruptedException {
		// Waits up to 30 s. On timeout it prints and returns null rather than failing, so the run
		// continues.
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String action : actions) {
				// The actions are checked in the order given, and remove consumes one matching
				// entry.
				if (received.remove(action)) return action;
			}
			Thread.sleep(20);
		}
		System.out.println("no broadcast within 30 s");
		return null;
	}
}
