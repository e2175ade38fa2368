/*
 * Checks DalteNixSetting's string settings store under Robolectric. setUp drops and reopens the
 * store against the test application before each test. The first test checks how initData treats
 * keys that are missing, stored, or stored empty. The second checks that values and the
 * auto-connect flag are still there after the store is dropped and reopened.
 */
package com.UI.MaestroDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalteNixSettingTest {

	@Before
	public void setUp() {
		// Destroy comes before init. The second test shows that destroy keeps the stored values
		// and only drops the open store, so init then reopens it for this test.
		DalteNixSetting.destroySharedPreferences();
		DalteNixSetting.initSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void initDataFillsEmptyKeysKeepsStoredValuesAndResetsEmptyOnes() {
		// 3300 is a value already stored, and the empty TX1 is a stored but empty one. The table
		// below expects initData to keep the first and to put the default back for the second.
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPPORT, "3300");
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_apptx1, "");
		DalteNixSetting.initData();

		String[][] expected = {
			{DalteNixSetting.Cmd_IPADDR, "192.168.2.100"}, {DalteNixSetting.Cmd_IPPORT, "3300"},
			{DalteNixSetting.Cmd_IPADDRRX, "192.168.2.101"}, {DalteNixSetting.Cmd_IPPORTRX, "2201"},
			{DalteNixSetting.Cmd_apposdurlen, "off"}, {DalteNixSetting.Cmd_appin0, "In0"},
			{DalteNixSetting.Cmd_appin1, "In1"}, {DalteNixSetting.Cmd_appin2, "In2"},
			{DalteNixSetting.Cmd_appin3, "In3"}, {DalteNixSetting.Cmd_apptx0, "TX0"},
			{DalteNixSetting.Cmd_apptx1, "TX1"},
		};
		for (String[] pair : expected) {
			// The key is also the assertion message, so a failure names the setting that differs.
			assertEquals(pair[0], pair[1], DalteNixSetting.getStrData(pair[0]));
		}
	}

	@Test
	public void storedValuesOutliveANewInitAndAutoConnFollowsItsSetting() {
		assertFalse(DalteNixSetting.isAutoConn());
		DalteNixSetting.setStrData(DalteNixSetting.Cmd_IPADDRRX, "127.0.0.7");
		DalteNixSetting.setAutoConn(true);

		// Dropping and reopening imitates a restart. The address and the flag read back
		// afterwards, so they live in the store, not only in memory.
		DalteNixSetting.destroySharedPreferences();
		DalteNixSetting.initSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("127.0.0.7", DalteNixSetting.getStrData(DalteNixSetting.Cmd_IPADDRRX));
		assertTrue(DalteNixSetting.isAutoConn());
		DalteNixSetting.setAutoConn(false);
		assertFalse(DalteNixSetting.isAutoConn());
	}
}
