/*
 * Talks to one or two networked devices over TCP, opening a short-lived socket for each command
 * and reporting results through Android broadcasts. A lazily created singleton keeps the TX and RX
 * addresses and ports, the current socket and its buffered streams, and a busy flag that
 * wifi_ConnectOn sets and that wifi_ConnectOff or wifi_TryConnect clear. wifi_DoCmd opens a
 * connection, sends a CR-terminated line through wifi_SendCmd, reads one reply line and closes.
 * wifi_DoConnect and wifi_AutoIP run the same probe on background threads and announce the outcome
 * with the fire helpers. wifi_InitUtility must supply a Context before any broadcast is sent.
 */
package com.ZENNORA.WIFIUtility;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WIFIUtility  {
	
	private static WIFIUtility mMe = null;
	private static Context mContext = null;
	/**
	 * Packed IPv4 address from which wifi_AutoIP starts its search.
	 */
	private int mAutoIP_Val;
	
	private Socket mWifiClient = null;
	private InetSocketAddress mIsa = null;
	
	private String mIPAddr = null;
	private int mIPPort = 2200;
	
	private String mIPAddrRX = null;
	private int mIPPortRX = 2201;
	
	private static int mCmdDelay;
	
	/**
	 * Set while a socket is in use, so a second wifi_ConnectOn call returns false instead of
	 * reusing the socket.
	 */
	private boolean mWifiBusy = false;
	/**
	 * Set when a connect or send throws an IOException; read back through wifi_ConnErrStatus.
	 */
	private boolean mWifiConnErr = false;
	
    /**
     * Last exception message, sent out as the disconnect reason by wifi_DoConnect.
     */
    private String message = "";
    
    BufferedOutputStream rBufOut = null;
    BufferedReader rBufIn = null;
	
    /**
     * Reply to the probe in wifi_TryConnect, read by wifi_AutoIP to tell TX from RX.
     */
    private String mTryAck = null;

	public static final String ACTION_SENCMD_READ_CONTENT = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_READ_CONTENT";	
	public static final String ACTION_SENCMD_READING = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_READING";	
	public static final String ACTION_SENCMD_BEGIN = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_BEGIN";	
	public static final String ACTION_SENCMD_OK = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_OK";	
	public static final String ACTION_SENCMD_READ_FAIL = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_READ_FAIL";	
	public static final String ACTION_SENCMD_FAIL = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_FAIL";	
	public static final String ACTION_SENCMD_SWFORCE = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_SWFORCE";	
	public static final String ACTION_ITEM_READ_UPDATE = "com.ZENNORA.WIFIUtility.ACTION_ITEM_READ_UPDATE";	
	public static final String ACTION_ITEM_READ_END = "com.ZENNORA.WIFIUtility.ACTION_ITEM_READ_END";	
	public static final String ACTION_SENCMD_READ_CONTENT_KEY = "com.ZENNORA.WIFIUtility.ACTION_SENCMD_READ_CONTENT_KEY";
	public static final String ACTION_SENCMD_CONTENT_KEY = "ACTION_SENCMD_CONTENT_KEY";
	public static final String ACTION_CONNSTATE_DISCONNECTED = "ACTION_CONNSTATE_DISCONNECTED";	
	public static final String ACTION_CONNSTATE_CONNECTED = "ACTION_CONNSTATE_CONNECTED";	
	public static final String ACTION_CONNSTATE_DISCONNECTED_KEY = "ACTION_CONNSTATE_DISCONNECTED_KEY";
	
	public static final String ACTION_DSP_PROGRESS = "ACTION_DSP_PROGRESS";	
	public static final String ACTION_DSP_PROGRESS_KEY = "ACTION_DSP_PROGRESS_KEY";

	public static final String ACTION_CONNSTATE_TRYCONNOK = "ACTION_CONNSTATE_TRYCONNOK";
	public static final String ACTION_DSP_MSG = "ACTION_DSP_MSG";
	public static final String ACTION_POP_MSG = "ACTION_POP_MSG";
	
	public static final String DISCONNECTED_CAUSE_DIS = "Disconneted";
	
	void f_wifi_fireconnected() {
    	Intent brd=new Intent(ACTION_CONNSTATE_CONNECTED);
        mContext.sendBroadcast(brd);		
	}
	
	void f_wifi_firedisconnect(String msgstr) {
    	Intent brd=new Intent(ACTION_CONNSTATE_DISCONNECTED);
        brd.putExtra(ACTION_CONNSTATE_DISCONNECTED_KEY, msgstr);
        mContext.sendBroadcast(brd);		
	}
	
	void f_wifi_fireprogress(String msgstr) {
    	Intent brd=new Intent(ACTION_DSP_PROGRESS);
        brd.putExtra(ACTION_DSP_PROGRESS_KEY, msgstr);
        mContext.sendBroadcast(brd);		
	}

	/**
	 * Uses ACTION_SENCMD_CONTENT_KEY as the extra name, so receivers read the text under that key.
	 */
	void f_wifi_firemessage(String msgstr) {
    	Intent brd=new Intent(ACTION_DSP_MSG);
    	brd.putExtra(ACTION_SENCMD_CONTENT_KEY, msgstr);
        mContext.sendBroadcast(brd);		
	}
	
	void f_wifi_firetryconnok() {
    	Intent brd=new Intent(ACTION_CONNSTATE_TRYCONNOK);
        mContext.sendBroadcast(brd);		
	}	
	
	
	private WIFIUtility()  {
		mCmdDelay = 500;
	}
	
	/**
	 * All callers share this one instance, and with it one socket and one busy flag.
	 */
	public static WIFIUtility getInstance() {
		if (mMe == null) {
			mMe = new WIFIUtility();
		}
		return mMe;
	}
	
	public static void wifi_InitUtility(Context context) {
		mContext = context; 
	}
	
	public void wifi_SetCmdDelay(int nCmdDelay) {
		if (mCmdDelay != 0) {
			mCmdDelay = nCmdDelay;
		}
	}
	
	public boolean wifi_ConnErrStatus() {
		return mWifiConnErr;
	}
	
	
	/**
	 * Returns false without touching the socket when busy. Otherwise it marks busy even if the
	 * connect fails, so the caller must call wifi_ConnectOff to release it. A nonzero rForRX
	 * selects the RX address and port, and the connect waits at most 3000 ms.
	 */
	public boolean wifi_ConnectOn(int rForRX) {
		boolean fg_Sts = false;
		if (!mWifiBusy) {		
			mWifiBusy = true;
			mWifiConnErr = false;
			try {
				if (mWifiClient == null) {
					mWifiClient = new Socket();
				}
				if (rForRX != 0) {
					mIsa = new InetSocketAddress(mIPAddrRX, mIPPortRX);
				} else {
					mIsa = new InetSocketAddress(mIPAddr, mIPPort);	
				}
				mWifiClient.connect(mIsa, 3000); // 3 second.
				rBufOut = new BufferedOutputStream(mWifiClient.getOutputStream());
				rBufIn = new BufferedReader(new InputStreamReader(mWifiClient.getInputStream()));
			} catch (IOException e) {
				message = e.getMessage();
				System.out.println(message);
				mWifiConnErr = true;
			}
			if (mWifiConnErr == false) {
				fg_Sts = true;
			}
		}
		return fg_Sts;
	}
	
	/**
	 * Close errors are ignored. The busy flag is cleared only after a 100 ms pause.
	 */
	public void wifi_ConnectOff() {
		try {
			if (rBufOut != null) {
				rBufOut.close();
				rBufOut = null;
			}
			if (mWifiClient != null) {
				mWifiClient.close();
				mWifiClient = null;
			}
		} catch (IOException e) {
		}
		try {
			Thread.sleep(100);	
		} catch (Exception ex) {	
		}		
		mWifiBusy = false;
	}	
	
	/**
	 * Needs a connection opened by wifi_ConnectOn or wifi_TryConnect. Returns the first reply
	 * line, or "Error" if nothing is readable within about one second (100 polls of 10 ms) or if
	 * the write or read throws.
	 */
	public String wifi_SendCmd(String strCommand) {
		boolean fg_OK = false;
		String strAck = null;
		try {
			rBufOut.write(strCommand.getBytes());
			rBufOut.write('\r');
			rBufOut.flush();
			boolean ready;
			int waitTime = 0;
			// wait up to one second for a reply
			do {
	        	try{
		        	Thread.sleep(10);
		        	waitTime += 10;
		        	ready = rBufIn.ready();
	        	} catch (Exception e) {
		            message = e.getMessage();
		            System.out.println(message);
		            break;
	        	}
	        } while((ready == false) && (waitTime < 1000));
			
			// Re-checks readiness because the loop also ends on timeout or when the sleep throws.
			if (rBufIn.ready() == true) {
				strAck = new String(rBufIn.readLine());
				fg_OK = true;
			}

			if (fg_OK == true) {
				return strAck;
			} else {
				return "Error";	
			}
			
		} catch (IOException e) {
            message = e.getMessage();
            System.out.println(message);
            mWifiConnErr = true;
		} finally {  
			if (fg_OK == true) {
				return strAck;
			} else {
				return "Error";	
			}
		} 
	}

	/**
	 * Stores both address pairs for later commands. It then checks the TX device on a background
	 * thread by sending one probe, and broadcasts connected or disconnected.
	 */
	public void wifi_DoConnect(final String rIPAddr, final int rIPPort, final String rIPAddrRX, final int rIPPortRX) {
		mIPAddr = rIPAddr;
		mIPPort = rIPPort;
		mIPAddrRX = rIPAddrRX;
		mIPPortRX = rIPPortRX;
		
		Thread connectWifiThread = new Thread() {
		    public void run() {
				// Busy state is sampled before connecting, so a failure caused by another holder
				// of the socket can be told apart from a real one.
				boolean fg_Busy = mWifiBusy;
				boolean fg_Sts = wifi_ConnectOn(0);
				if (fg_Sts != true) {
					try {
						Thread.sleep(200);	
					} catch (Exception ex) {	
					}
				} else {
					wifi_SendCmd("get inseltx0");
				}
				// busy: another connection holds the socket, so leave it open
				if (fg_Sts == true || fg_Busy == false) {
					wifi_ConnectOff();								
				}
				if (fg_Sts == true) {
					f_wifi_fireconnected();
				} else {
					f_wifi_firedisconnect(message);
				}
		    }
	    };
	    connectWifiThread.start();
	}	
	

	/**
	 * Runs synchronously and blocks for up to the connect timeout plus two reply waits. Returns
	 * the reply, "Error" after two failed sends or a failed connect, or "Busy" when another
	 * connection was already open.
	 */
	public String wifi_DoCmd(String strCommand) {
		String strAck = null;
		int rRetryCnt;
		boolean fg_Sts;
		boolean fg_Busy = mWifiBusy;
		
		// a "rx:" prefix routes the command to the RX device
		if (strCommand.indexOf("rx:") != -1) {
			// Every occurrence of the prefix is removed before sending, not only a leading one.
			strCommand = strCommand.replace("rx:", "");
			fg_Sts = wifi_ConnectOn(1);
		} else {
			fg_Sts = wifi_ConnectOn(0);
		}
		
		if (fg_Sts == true) {
			rRetryCnt = 0;
			while (true) {
				// Pauses 50 ms only before the second attempt; the loop sends at most twice.
				if (rRetryCnt != 0) {
					try {
						Thread.sleep(50);	
					} catch (Exception ex) {	
					}
				}				
				strAck = wifi_SendCmd(strCommand);
				rRetryCnt++;
				if (strAck.equals("Error") == false) break;
				if (rRetryCnt >= 2) break;
			}
			wifi_ConnectOff();
		} else {
			// busy: another connection holds the socket, so leave it open
			if (fg_Busy) {
				strAck = "Busy";
			} else {
				wifi_ConnectOff();
				strAck = "Error";
			}
		}
		return strAck;
	}
	
	public String wifi_GetIP() {
		return mIPAddr;
	}

	public String wifi_GetIPRX() {
		return mIPAddrRX;
	}

	/**
	 * Probe used by the address search. It connects with a 150 ms timeout, sends the same query as
	 * wifi_DoConnect and keeps the reply in mTryAck. It always closes the socket and clears the
	 * busy flag, whatever connection was open before. Returns true when no IOException occurred,
	 * even if the reply was "Error".
	 */
	public boolean wifi_TryConnect(String rIPAddr, int rIPPort) {
		boolean fg_Sts = false;
		
		mWifiBusy = true;
		mWifiConnErr = false;
		try {
			if (mWifiClient == null) {
				mWifiClient = new Socket();
			}			
			mIsa = new InetSocketAddress(rIPAddr, rIPPort);
			mWifiClient.connect(mIsa, 150);
			rBufOut = new BufferedOutputStream(mWifiClient.getOutputStream());
			rBufIn = new BufferedReader(new InputStreamReader(mWifiClient.getInputStream()));
			mTryAck = wifi_SendCmd("get inseltx0");
		} catch (IOException e) {
            mWifiConnErr = true;
		}
		
		try {
			if (rBufOut != null) {
				rBufOut.close();
				rBufOut = null;
			}
			if (mWifiClient != null) {
				mWifiClient.close();
				mWifiClient = null;
			}
		} catch (IOException e) {
		}
		
		mWifiBusy = false;		
		if (mWifiConnErr == false) {
			fg_Sts = true;
		}
		return fg_Sts;
	}	
	
	
	/**
	 * Searches the addresses that share the first three octets of ipAddress for the TX and RX
	 * devices, on a background thread.
	 */
	public void wifi_AutoIP(final int ipAddress, final int ipPort, final int ipPortRX) {
		mAutoIP_Val = ipAddress;		
		mIPPort = ipPort;
		mIPPortRX = ipPortRX;
		Thread connectWifiThread = new Thread() {
		    public void run() {
				int addr_Byte4;
				int addr_Byte3;
				int addr_Byte2;
				int addr_Byte1;
				int rCnt;
				String rIPAddr;
				boolean fg_Add;
				boolean fg_AddEnd;
				boolean fg_SubEnd;
				boolean fg_TXOK;
				boolean fg_RXOK;
				fg_Add = true;
				fg_AddEnd = false;
				fg_SubEnd = false;
				fg_TXOK = false;
				fg_RXOK = false;
				// The lowest byte becomes the first dotted octet, so 0x04030201 yields 1.2.3.4.
				addr_Byte1 = (mAutoIP_Val & 0x000000ff);
				addr_Byte2 = (mAutoIP_Val>>8)& 0x000000ff;
				addr_Byte3 = (mAutoIP_Val>>16)& 0x000000ff;
				addr_Byte4 = (mAutoIP_Val>>24)& 0x000000ff;				
				f_wifi_fireprogress("Searching...");
				// probe last-octet addresses alternately above and below the start address
				rCnt = 1;
				while (true) {
					if ((fg_AddEnd == true) && (fg_SubEnd == true)) break;
					if (fg_Add) {
						addr_Byte4 += rCnt;
						fg_Add = false;
						if (addr_Byte4 > 255) fg_AddEnd = true;
					} else {
						addr_Byte4 -= rCnt;
						fg_Add = true;
						if (addr_Byte4 < 0) fg_SubEnd = true;
					}
					if ((addr_Byte4 < 0) || (addr_Byte4 > 255)) {
						rCnt++;
						continue;
					}
					rIPAddr = String.format("%d.%d.%d.%d", addr_Byte1, addr_Byte2, addr_Byte3, addr_Byte4);
					if ((fg_TXOK == false) && (wifi_TryConnect(rIPAddr, mIPPort) == true)) {
						// With one shared port, both devices answer the probe. A reply containing
						// "inseltx0" marks the TX device, and any other reply marks the RX device.
						if (mIPPort == mIPPortRX) {
							if (mTryAck.indexOf("inseltx0") != -1) {
								mIPAddr = rIPAddr;
								fg_TXOK = true;										
							} else {
								if (fg_RXOK == false) {
									mIPAddrRX = rIPAddr;
									fg_RXOK = true;	
								}								
							}
						} else {
							mIPAddr = rIPAddr;
							fg_TXOK = true;
						}
					} else if ((fg_RXOK == false) && (wifi_TryConnect(rIPAddr, mIPPortRX) == true)) {
						mIPAddrRX = rIPAddr;
						fg_RXOK = true;
					}														
					if ((fg_TXOK == true) && (fg_RXOK == true)) {									
						f_wifi_firetryconnok();
						break;
					}					
					rCnt++;
				}									
				// Sent when the search ran out before both addresses were found; any address
				// already found stays stored.
				if ((fg_TXOK == false) || (fg_RXOK == false)) {
					f_wifi_firemessage("Not found the available IP of Maestro(TX/RX)");
				}
		    }
	    };
	    connectWifiThread.start();
	}		
}
