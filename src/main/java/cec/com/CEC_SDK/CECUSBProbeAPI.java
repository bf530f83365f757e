/*
 * Connects an Android app to a USB peripheral that may appear either as a host-mode device or as
 * an accessory, and keeps the connection mode and feature flags in static fields shared by all
 * instances. The constructor reads the supported IDs from an XML resource and registers an
 * internal receiver for detach, permission and sign-status broadcasts. It also registers the
 * caller's receiver for open, close and status actions. checkRequestUSB either opens the device or
 * asks for a sign status; a one-second timer hands that status to a Handler, which sets the mode.
 * Mode 2 (host) or 4 (accessory) opens the bus and reads hardware info to set feature flags and
 * broadcast open. Detach or close requests go through closeDevice, and killRequestUSB releases
 * everything.
 */
package cec.com.CEC_SDK;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CECUSBProbeAPI {
	/**
	 * These action names are static and the constructor prefixes each one with the context class
	 * name and a dot, so every further instance prefixes the already prefixed value again.
	 */
	static public String ACTION_USB_STATUS_OPEN = "com.USBDevice.StatusOpen";
	static public String ACTION_USB_STATUS_CLOSE = "com.USBDevice.StatusClose";
	static public String ACTION_USB_STATUS = "com.USBDevice.Status";

	final static public byte SECURE_LINK_LUN0     = 0x00;
	final static public byte SECURE_LINK_LUN1     = 0x01;

	public static int availablePort = 0;

	/**
	 * Filled by setRequestUSB; a PID and VID are added together for each usb-device tag, so equal
	 * indexes belong to the same device entry.
	 */
	private static ArrayList<String> myHostPID = new ArrayList<String>();
	private static ArrayList<String> myHostVID = new ArrayList<String>();
	private static ArrayList<String> myAccessoryModuleName = new ArrayList<String>();

	private static Context refContext = null;
	private BroadcastReceiver refUsbReceiver;

	/**
	 * Guards openDevice and closeDevice so that a repeated open or close does no work twice.
	 */
	private static boolean isUSBOpen = false;
	/**
	 * 2 means host and 4 means accessory; close paths store 1, or 16 for a device that needs an
	 * update, and any value other than 2 or 4 leaves the bus closed.
	 */
	private static byte usbCurrentMode = 0;
	public static boolean isDeviceNeedUpdate = false;

	private Timer myUSBSignTimer;
	private USBSignTask myUSBSignTask;
	private USBSignTimerHandler myUSBSignTimerHandler;

	private CECUSBProbe myUSBDetect;
	private CECBroadcastInterface myUSBBroadcast;

	/**
	 * NONE is its own bit, 0x01, which setSystemFeature clears as soon as any real feature is set.
	 */
	final static public byte SYS_FUNCTION_NONE = 0x01;
	final static public byte SYS_FUNCTION_BROWSE = 0x02;
	final static public byte SYS_FUNCTION_AES = 0x04;
	final static public byte SYS_FUNCTION_FAST_CHARGE = 0x08;
	final static public byte SYS_FUNCTION_FINGERPRINT = 0x10;
	final static public byte SYS_FUNCTION_SECURE_LINK = 0x20;

	/**
	 * Evaluates to 0x02 | 0x04 | 0x08 = 0x0E.
	 */
	final static public byte SYS_FUNCTION_FULL = SYS_FUNCTION_BROWSE | SYS_FUNCTION_AES | SYS_FUNCTION_FAST_CHARGE;

	/**
	 * mUsbReceiver is a field initializer, so it already exists when setRequestUSB registers it
	 * here, and the XML must be parsed before the broadcast interface is built from the
	 * supported-ID arrays.
	 */
	public CECUSBProbeAPI(Context aContext, int aXmlID, BroadcastReceiver aReceiver, int aBufSize) {
		refContext = aContext;
		refUsbReceiver = aReceiver;

		myHostPID.clear();
		myHostVID.clear();
		myAccessoryModuleName.clear();

		setRequestUSB(aXmlID);
		myUSBDetect = new CECUSBProbe();
		myUSBBroadcast = new CECBroadcastInterface(refContext
				, getSupportHostPID(), getSupportHostVID(), getSupportAccessoryModuleName());
		myUSBSignTimerHandler = new USBSignTimerHandler(this);

		ACTION_USB_STATUS_OPEN = aContext.getClass().getName() + "." + ACTION_USB_STATUS_OPEN;
		ACTION_USB_STATUS_CLOSE = aContext.getClass().getName() + "." + ACTION_USB_STATUS_CLOSE;
		ACTION_USB_STATUS = aContext.getClass().getName() + "." + ACTION_USB_STATUS;

		// The caller's receiver hears only these three prefixed actions; detach and permission
		// events go to mUsbReceiver.
		IntentFilter aFilter = new IntentFilter(ACTION_USB_STATUS);
		aFilter.addAction(ACTION_USB_STATUS_OPEN);
		aFilter.addAction(ACTION_USB_STATUS_CLOSE);
		refContext.registerReceiver(refUsbReceiver, aFilter);

		myBufSize = aBufSize;
	}

	private int myBufSize;

	// System variable
	private static int mySystemFunction = SYS_FUNCTION_NONE;
	private static CECIOInterface myCECIOInterface;
	private static CECHardwareInfo myCECHardwareInfo;

	/**
	 * Accessory mode gets the stream pair and host mode gets the connection with both endpoints;
	 * in any other mode the new interface is left without a device.
	 */
	private void setCECIOInterface() {
		myCECIOInterface = new CECIOInterface();

		if (isUSBInAccessory()) {
			myCECIOInterface.setUSBDeviceInferface(myUSBDetect.getUSBStreamInput()
					, myUSBDetect.getUSBStreamOutput());
		}

		if (isUSBInHost()) {
			myCECIOInterface.setUSBDeviceInferface(myUSBDetect.getUSBConnection()
					, myUSBDetect.getUSBEndpointIn()
					, myUSBDetect.getUSBEndpointOut());
		}
	}

	private void setCECHardwareInfo() {
		// The hardware info object belongs to the IO interface, so it is only filled once
		// getInformation has run in openSystem.
		myCECHardwareInfo = myCECIOInterface.myCECHardwareInfo;
	}

	private void killCECIOInterface() {
		myCECIOInterface.killUSBDeviceInferface();
		myCECIOInterface = null;
	}

	private void killCECHardwareInfo() {
		myCECHardwareInfo = null;
	}

	public CECHardwareInfo getCECHardwareInfo() { return myCECHardwareInfo; }
	public CECIOInterface getCECIOInterface() {	return myCECIOInterface; }

	// System function flag
	private void clearSystemFeature() { mySystemFunction = SYS_FUNCTION_NONE; }
	/**
	 * Starting from 0x01, setting BROWSE gives 0x01 & ~0x01 | 0x02 = 0x02, and then adding AES
	 * gives 0x06.
	 */
	private void setSystemFeature(int aFeature) { mySystemFunction &= ~SYS_FUNCTION_NONE; mySystemFunction |= aFeature; }

	/**
	 * True only when every bit of aFeature is set; with flags 0x06, asking for SYS_FUNCTION_FULL
	 * (0x0E) gives 0x06 & 0x0E = 0x06, which is not 0x0E, so the result is false.
	 */
	public boolean getSystemFeature(byte aFeature)
	{ return ((mySystemFunction & aFeature) == aFeature); }

	/**
	 * "AFD" counts as supported only when the hardware reports neither AES width; any other string
	 * must parse to a positive integer, so "3" passes while "0", "-1" and "abc" fail.
	 */
	private boolean isSupportTheDevice(String aVersion) {
		boolean isSupport = false;

		if (aVersion.equals("AFD")) {
			if (!getCECHardwareInfo().isSupportAES128()
					&& !getCECHardwareInfo().isSupportAES256()) {
				isSupport = true;
			}
		} else {
			int aVersionNumber = 0;
			try {
				aVersionNumber = Integer.valueOf(aVersion);
			} catch (NumberFormatException e) {
				aVersionNumber = 0;
			} finally {
				if (aVersionNumber > 0) isSupport = true;
			}
		}

		return isSupport;
	}

	// Open/Close system
	private void openSystem() {
		// The IO interface must exist before its hardware info is taken, and getInformation must
		// fill that info before the firmware version is checked.
		setCECIOInterface();
		setCECHardwareInfo();

		byte[] aBuffer = new byte[myBufSize];
		myCECIOInterface.getInformation(aBuffer);

		// An unsupported firmware returns here with the bus still marked active, no features set
		// and no open broadcast sent.
		if (!isSupportTheDevice(myCECHardwareInfo.getFirmwareCommandVersion())) {
			isDeviceNeedUpdate = true;
			return;
		}

		// Browsing data feature
		if (myCECHardwareInfo.isSupportSDHotPlug()) {
			if (myCECHardwareInfo.isSDCardReady()) {
				setSystemFeature(SYS_FUNCTION_BROWSE);
			}
		} else {
			setSystemFeature(SYS_FUNCTION_BROWSE);
		}

		// AES feature
		if (myCECHardwareInfo.isSupportAES128()
				|| myCECHardwareInfo.isSupportAES256()) {
			setSystemFeature(SYS_FUNCTION_AES);
		}

		if (isSupportAccessory()) {
			myUSBBroadcast.setModule(getAccessoryModel());
		}

		if (isSupportHost()) {
			myUSBBroadcast.setPID(getHostProductId());
			myUSBBroadcast.setVID(getHostVendorId());
		}

		sendBroadcastMessage(getACTION_USB_OPEN());
	}
	private void closeFileSystem(byte aUSBMode) {
		// Modes 1 and 16 are neither host nor accessory, so setUSBMode sends a status broadcast
		// rather than reopening the device.
		setUSBMode(aUSBMode);
		clearSystemFeature();
		killCECHardwareInfo();
		killCECIOInterface();

		myUSBBroadcast.clearModule();
		myUSBBroadcast.clearPID();
		myUSBBroadcast.clearVID();

		// Only an ordinary close (mode 1) sends the close broadcast; a need-update close (mode 16)
		// sends only the status broadcast.
		if (getUSBMode() == 1)
			sendBroadcastMessage(getACTION_USB_CLOSE());
	}

	// Check request USB permission
	public void checkRequestUSB(Intent aIntent) {
		// If the mode is already host or accessory, the device is opened, which does nothing when
		// it is already active. Otherwise the supported IDs and any permission intent are handed
		// to the probe and a new sign status is requested.
		if (isUSBInAccessory() || isUSBInHost()) { openDevice(); }
		else {
			if (isSupportHost()) {
				myUSBDetect.usbHostInfo.hostPID = getSupportHostPID();
				myUSBDetect.usbHostInfo.hostVID = getSupportHostVID();

				if (aIntent != null) {
					myUSBDetect.usbHostInfo.usbIntent = aIntent;
					myUSBDetect.usbHostInfo.usbPermission = CECBroadcastInterface.ACTION_USB_PERMISSION_HOST;
				}
			}

			if (isSupportAccessory()) {
				myUSBDetect.usbAccessoryInfo.accModuleName = getSupportAccessoryModuleName();

				if (aIntent != null) {
					myUSBDetect.usbAccessoryInfo.usbIntent = aIntent;
					myUSBDetect.usbAccessoryInfo.usbPermission = CECBroadcastInterface.ACTION_USB_PERMISSION_ACCE;
				}
			}

			requestUSBSignStatus();
		}
	}
	public void killRequestUSB() {
		// Each unregister may throw when the receiver is already gone; those errors are ignored so
		// teardown continues.
		try { refContext.unregisterReceiver(refUsbReceiver); } catch (Exception e) {}
		try { refContext.unregisterReceiver(mUsbReceiver); } catch (Exception e) {}

		// Accessory support is closed whenever it was configured, but host support only when the
		// current mode is host.
		if(isSupportAccessory()) { myUSBDetect.closeAccessory(); }
		if (isUSBInHost()) { myUSBDetect.closeHost(); }

		clearSystemFeature();
		setUSBActive(false);
		// The mode is written directly, not through setUSBMode, so no broadcast or reopen follows.
		usbCurrentMode = 1;

		myUSBDetect = null;
		myUSBBroadcast = null;

		if (myUSBSignTimer != null) myUSBSignTimer.cancel();
		myUSBSignTask = null;
		myUSBSignTimer = null;
		myUSBSignTimerHandler = null;

		// These lists are static, so clearing them makes isSupportHost and isSupportAccessory
		// false for every instance.
		myHostPID.clear();
		myHostVID.clear();
		myAccessoryModuleName.clear();
	}
	
	// Set XML file to detect available USB device
	private void setRequestUSB(int aXmlID){
		Resources aRes = refContext.getResources();
		XmlResourceParser aXMLResParser = aRes.getXml(aXmlID);

		try {
			// Each usb-accessory tag adds its first attribute as a module name; a usb-device tag
			// missing an attribute adds null. A parse error ends the loop and keeps the entries
			// read so far.
			while(aXMLResParser.getEventType() != XmlResourceParser.END_DOCUMENT){
	        	switch (aXMLResParser.getEventType()){
	        		case XmlResourceParser.START_TAG:
	        			String tagName = aXMLResParser.getName();

	        			// Get CEC accessory
	        			if(tagName.equals("usb-accessory"))
	        				myAccessoryModuleName.add(aXMLResParser.getAttributeValue(0));

	        			// Get CEC host
	        			if(tagName.equals("usb-device")){
	        				myHostPID.add(aXMLResParser.getAttributeValue(null, "product-id"));
	        				myHostVID.add(aXMLResParser.getAttributeValue(null, "vendor-id"));
	        			}
	        			
						break;
	        	}

				aXMLResParser.next();
			}
		} catch (Exception e) {}
		aXMLResParser.close();
		
		// This literal must match the sign-status test in mUsbReceiver; the detach and permission
		// actions are added only for the kinds of support that the XML declared.
		IntentFilter aFilter = new IntentFilter("com.USBDevice.SignStatus");
		if (isSupportHost()) {
			aFilter.addAction(CECBroadcastInterface.ACTION_USB_PERMISSION_HOST);
			aFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}

		if (isSupportAccessory()) {
			aFilter.addAction(CECBroadcastInterface.ACTION_USB_PERMISSION_ACCE);
			aFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		}
		
		refContext.registerReceiver(mUsbReceiver, aFilter);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context aContext, Intent aIntent) {
	        String aAction = aIntent.getAction();

	        // Here "this" is the anonymous receiver, so its callbacks are serialized on that
	        // object.
	        synchronized (this) {
	        	if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(aAction)) {			// HOST detached
					// A detach of either kind clears the pending request and closes with mode 1.
					myUSBDetect.clearUSBRequest();
					closeDevice((byte) 1);
	        	} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(aAction)) {	//Accessory detached
					myUSBDetect.clearUSBRequest();
					closeDevice((byte) 1);
	            } else if (CECBroadcastInterface.ACTION_USB_PERMISSION_ACCE.equals(aAction)) {							//Get Accessory permission
	        		checkRequestUSB(aIntent);
	        	} else if (CECBroadcastInterface.ACTION_USB_PERMISSION_HOST.equals(aAction)) {							//Get Host permission
	        		checkRequestUSB(aIntent);
	            } else if ("com.USBDevice.SignStatus".equals(aAction)) {							//Get the USB sign
	            	try {
	            		// The current active flag goes along with the intent; any exception from
	            		// handling the sign is ignored.
	            		myUSBBroadcast.USBDeviceSignReceive(refContext, aIntent, isUSBActive());
	            	} catch (Exception e) {}
				}
	        }
	    }
	};

	/**
	 * Cancelling the old timer means that only the latest request's one-shot check runs, 1000 ms
	 * after the request is sent.
	 */
	public void requestUSBSignStatus() {
		myUSBBroadcast.USBDeviceSignRequest(refContext);

		if (myUSBSignTimer != null) {
			myUSBSignTimer.cancel();
			myUSBSignTimer = null;
		}

		myUSBSignTask = new USBSignTask();
		myUSBSignTimer = new Timer();
		myUSBSignTimer.schedule(myUSBSignTask, 1000);
	}

	private class USBSignTask extends TimerTask{
		public void run() {
			 try {
				 // Runs on the timer thread and passes usbSignStatus as the message code to the
				 // Handler.
				 myUSBSignTimerHandler.sendEmptyMessage(myUSBBroadcast.usbSignStatus);
			 } catch (Exception e) {}
		 }
	}

	/**
	 * Holds the API only weakly, so a pending message does not keep it alive; after collection,
	 * messages are ignored.
	 */
	private static class USBSignTimerHandler extends Handler {
		WeakReference<CECUSBProbeAPI> myProbeAPI;

        /**
         * The no-argument Handler superconstructor binds to the looper of the thread that builds
         * the API, so handleMessage runs there.
         */
        USBSignTimerHandler(CECUSBProbeAPI aProbeAPI) {
        	myProbeAPI = new WeakReference<CECUSBProbeAPI>(aProbeAPI);
        }

        @Override
		public void handleMessage(Message aMessage) {
		      super.handleMessage(aMessage);

		      // A code of 1 sets the mode to the value that checkUSBMode returns; any other code
		      // becomes the mode directly, e.g. 2 opens host mode, 4 opens accessory mode, and
		      // other values send a status broadcast.
		      CECUSBProbeAPI aProbeAPI = myProbeAPI.get();
		      // Sign status 1 means the mode has to be detected again
		      if (aMessage.what == 1) {
		          if (aProbeAPI != null)
		              aProbeAPI.setUSBMode(aProbeAPI.myUSBDetect.checkUSBMode(aProbeAPI.getRefContext()));
		      } else if (aProbeAPI != null) {
		          aProbeAPI.setUSBMode((byte)aMessage.what);
		      }
		}
    }

	// OPEN/CLOSE USB BUS
	private void openDevice(){	// connect
		if(!isUSBActive()) {
			setUSBActive(true);

			if (isUSBInAccessory()) { myUSBDetect.openAccessory(); }
			if (isUSBInHost()) { myUSBDetect.openHost(); }

			openSystem();
		}
	}
	
	/**
	 * When the bus is already inactive, the mode is still set to 1 so that a status broadcast goes
	 * out.
	 */
	private void closeDevice(byte aUSBMode){	//disconnect
		if(isUSBActive()) {
			setUSBActive(false);

			if (isUSBInAccessory()) { myUSBDetect.closeAccessory(); }
			if (isUSBInHost()) { myUSBDetect.closeHost(); }

			closeFileSystem(aUSBMode);
		}
		else setUSBMode((byte) 1);
	}

	// Send the broadcast message
	private void sendBroadcastMessage(String aMsg) {
		refContext.sendBroadcast(new Intent(aMsg));
	}

	private Context getRefContext() { return refContext; }

	private void setUSBMode(byte aMode) {
		usbCurrentMode = aMode;
		// Entering host or accessory mode opens the device at once; the isUSBOpen guard keeps a
		// repeated call from opening it again.
		if (isUSBInHost() || isUSBInAccessory()) openDevice();
		else sendBroadcastMessage(getACTION_USB_STATUS());
	}
	private void setUSBActive(boolean isActive) { isUSBOpen = isActive; }

	private boolean isUSBActive() { return isUSBOpen; }

	private boolean isSupportAccessory() { return (myAccessoryModuleName.size() != 0); }
	/**
	 * Host support needs both a PID and a VID list that are not empty.
	 */
	private boolean isSupportHost() { return (myHostPID.size() != 0 && myHostVID.size() != 0); }

	private String[] getSupportHostPID() {
		return myHostPID.toArray(new String[myHostPID.size()]);
	}

	private String[] getSupportHostVID() {
		return myHostVID.toArray(new String[myHostVID.size()]);
	}

	private String[] getSupportAccessoryModuleName() {
		return myAccessoryModuleName.toArray(new String[myAccessoryModuleName.size()]);
	}

	private String getAccessoryModel() {
		return myUSBDetect.getAccessoryModel();
	}

	public String getHostProductId() {
		return myUSBDetect.getHostProductId();
	}

	public String getHostVendorId() {
		return myUSBDetect.getHostVendorId();
	}

	// Current USB mode
	public byte getUSBMode() {
		return usbCurrentMode;
	}

	public boolean isUSBInAccessory() { return (getUSBMode() == 4); }
	public boolean isUSBInHost() { return (getUSBMode() == 2); }

	// Catch the external request
	public void setDeviceClose() {
		closeDevice((byte) 1);
	}

	public void setDeviceNeedUpdate() {
		// Mode 16 ends up in closeFileSystem, which sends a status broadcast but no close
		// broadcast.
		closeDevice((byte) 16);
	}

	// receiver status
	public String getACTION_USB_OPEN() {
		return ACTION_USB_STATUS_OPEN; }

	public String getACTION_USB_CLOSE() {
		return ACTION_USB_STATUS_CLOSE; }

	public String getACTION_USB_STATUS() {
		return ACTION_USB_STATUS; }

	public static int getAvailablePort() {
		return availablePort;
	}

	public static void setAvailablePort(int availablePort) {
		CECUSBProbeAPI.availablePort = availablePort;
	}
	
	private boolean initialFingerPrintModule() {
		boolean bRet = false;
		
		if(myCECIOInterface.checkFingerprintPassword()) {
			bRet = true;
			myCECIOInterface.debugShow("check_FP_Password Fail\r\n" + '\0');
		} else {
			myCECIOInterface.debugShow("FP Initialization Complete\r\n" + '\0');
		}
		
		return bRet;
	}

	/**
	 * Refreshes the supported IDs in the probe and runs checkUSBMode, but the result is not passed
	 * to setUSBMode here, so no open or broadcast follows from this call alone.
	 */
	public void deviceFound() {
		if (isSupportHost()) {
			myUSBDetect.usbHostInfo.hostPID = getSupportHostPID();
			myUSBDetect.usbHostInfo.hostVID = getSupportHostVID();
		}

		if (isSupportAccessory()) {
			myUSBDetect.usbAccessoryInfo.accModuleName = getSupportAccessoryModuleName();
		}

		myUSBDetect.checkUSBMode(getRefContext());
	}
}
