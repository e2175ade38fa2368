/*
 * Persists connection and app settings as strings, plus an auto-connect flag, in one private
 * SharedPreferences file held in a static field. initSharedPreferences must run before any getter
 * or setter, since they all dereference that field. destroySharedPreferences clears it, after
 * which another init call is needed. initData then seeds defaults for the address, port and app
 * keys.
 */
package com.UI.MaestroDevice;

import android.content.Context;
import android.content.SharedPreferences;

public class DalteNixSetting {
	
	/**
	 * Shared by all static methods; null until initSharedPreferences runs and again after
	 * destroySharedPreferences.
	 */
	private static SharedPreferences _sp;
	private static final String _NAME = "DalteNixSetting";
	
	private static final String CmdData_IPADDR = "192.168.2.100";
	private static final String CmdData_IPPORT = "2200";
	private static final String CmdData_IPADDRRX = "192.168.2.101";
	private static final String CmdData_IPPORTRX = "2201";
	private static final String CmdData_off = "off";
	private static final String CmdData_appin0 = "In0";
	private static final String CmdData_appin1 = "In1";
	private static final String CmdData_appin2 = "In2";
	private static final String CmdData_appin3 = "In3";
	private static final String CmdData_apptx0 = "TX0";
	private static final String CmdData_apptx1 = "TX1";
	
	public static final String Cmd_IPADDR = "IPAddr";
	public static final String Cmd_IPPORT = "IPPort";
	public static final String Cmd_IPADDRRX = "IPAddrRX";
	public static final String Cmd_IPPORTRX = "IPPortRX";
		
	public static final String Cmd_appin0 = "app:in0";
	public static final String Cmd_appin1 = "app:in1";
	public static final String Cmd_appin2 = "app:in2";
	public static final String Cmd_appin3 = "app:in3";

	public static final String Cmd_apptx0 = "app:tx0";
	public static final String Cmd_apptx1 = "app:tx1";
	
	public static final String Cmd_apposdurlen = "app:osdurlen";
		
    private static final String AUTOCONN = "AutoConn";

	
	/**
	 * Writes a default only for keys whose stored value reads back empty, so values the user saved
	 * survive repeated calls; each write commits separately.
	 */
	public static void initData() {
		if (getStrData(Cmd_IPADDR).equals("")) {
			setStrData(Cmd_IPADDR, CmdData_IPADDR);
		}
		if (getStrData(Cmd_IPPORT).equals("")) {
			setStrData(Cmd_IPPORT, CmdData_IPPORT);
		}
		if (getStrData(Cmd_IPADDRRX).equals("")) {
			setStrData(Cmd_IPADDRRX, CmdData_IPADDRRX);
		}
		if (getStrData(Cmd_IPPORTRX).equals("")) {
			setStrData(Cmd_IPPORTRX, CmdData_IPPORTRX);
		}
		
		if (getStrData(Cmd_apposdurlen).equals("")) {
			setStrData(Cmd_apposdurlen, CmdData_off);
		}
		
		if (getStrData(Cmd_appin0).equals("")) {
			setStrData(Cmd_appin0, CmdData_appin0);
		}
		if (getStrData(Cmd_appin1).equals("")) {
			setStrData(Cmd_appin1, CmdData_appin1);
		}
		if (getStrData(Cmd_appin2).equals("")) {
			setStrData(Cmd_appin2, CmdData_appin2);
		}
		if (getStrData(Cmd_appin3).equals("")) {
			setStrData(Cmd_appin3, CmdData_appin3);
		}
		if (getStrData(Cmd_apptx0).equals("")) {
			setStrData(Cmd_apptx0, CmdData_apptx0);
		}
		if (getStrData(Cmd_apptx1).equals("")) {
			setStrData(Cmd_apptx1, CmdData_apptx1);
		}
	}	
	
	/**
	 * commit writes synchronously before returning, so a following getStrData sees the new value.
	 */
	public static void setStrData(String rLabel, String rStr) {
		SharedPreferences.Editor editor = _sp.edit();
		editor.putString(rLabel, rStr);
		editor.commit();
	}
	
	public static String getStrData(String rLabel) {
		// A missing key yields an empty string, which initData treats as unset.
		return _sp.getString(rLabel, "");
	}
	
    public static void initSharedPreferences(Context c){
        // Keeps the first instance; later calls with another Context do not replace it.
        if(_sp == null){
        	_sp = c.getSharedPreferences(_NAME, Context.MODE_PRIVATE);
        }
    }


    public static void destroySharedPreferences() {
    	_sp = null;
    }	
    

    public static boolean isAutoConn() {
        // Defaults to false until setAutoConn has stored a value.
        return _sp.getBoolean(AUTOCONN, false);
    }


    public static void setAutoConn(boolean enable) {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putBoolean(AUTOCONN, enable);
        editor.commit();
    }
	
	
}
