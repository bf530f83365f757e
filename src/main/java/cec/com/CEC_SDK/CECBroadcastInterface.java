/*
 * Lets apps using this SDK tell each other which one holds a device, over one shared broadcast
 * action. A request is that action with no Module extra. An app whose caller passes isActive
 * answers with the module, PID and VID given to the setters. An app hearing an answer that names a
 * device it supports sets usbSignStatus to 8.
 */
package cec.com.CEC_SDK;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public class CECBroadcastInterface {
	/**
	 * CECUSBProbe uses these as the actions of the permission answers, one for each kind of
	 * device.
	 */
	final static public String ACTION_USB_PERMISSION_HOST = "com.USBDevice.PermissionHost";
	final static public String ACTION_USB_PERMISSION_ACCE = "com.USBDevice.PermissionAccessory";
	/**
	 * One action carries both requests and answers.
	 */
	final static String ACTION_USB_SIGN_STATUS = "com.USBDevice.SignStatus";

	// Extras of the answer from the app that holds the device
	final static String EXTRA_MODULE = "Module";
	final static String EXTRA_PID = "PID";
	final static String EXTRA_VID = "VID";

	/**
	 * Holds 1 after a request and 8 once an answer names a supported device; only a new request
	 * sets it back to 1.
	 */
	public byte usbSignStatus = 1;

	private String[] mySupportPID;
	private String[] mySupportVID;
	private String[] mySupportModuleName;

	// The device that this app holds open
	private String myModule;
	private String myPID;
	private String myVID;

	public CECBroadcastInterface(Context aContext, String[] aPID, String[] aVID, String[] aModuleName) {
		mySupportPID = aPID;
		mySupportVID = aVID;
		mySupportModuleName = aModuleName;
	}

	public void setModule(String aModule) { myModule = aModule; }
	public void setPID(String aPID) { myPID = aPID; }
	public void setVID(String aVID) { myVID = aVID; }

	public void clearModule() { myModule = null; }
	public void clearPID() { myPID = null; }
	public void clearVID() { myVID = null; }

	// Ask the other apps whether one of them holds the device
	public void USBDeviceSignRequest(Context aContext) {
		// Reset before asking, so an 8 from an earlier exchange no longer counts.
		usbSignStatus = 1;
		aContext.sendBroadcast(new Intent(ACTION_USB_SIGN_STATUS));
	}

	public void USBDeviceSignReceive(Context aContext, Intent aIntent, boolean isActive) {
		// hasExtra is true for a key stored with a null value, so an answer whose module is null
		// is still an answer.
		if (!aIntent.hasExtra(EXTRA_MODULE)) {	// A request
			if (isActive) {
				aContext.sendBroadcast(new Intent(ACTION_USB_SIGN_STATUS).putExtra(EXTRA_MODULE, myModule)
						.putExtra(EXTRA_PID, myPID).putExtra(EXTRA_VID, myVID));
			}
		} else {	// An answer: another app holds the device
			String aModule = aIntent.getStringExtra(EXTRA_MODULE);
			String aPID = aIntent.getStringExtra(EXTRA_PID);
			String aVID = aIntent.getStringExtra(EXTRA_VID);

			// Either test suffices. Example: PID "0x5678" and VID "4660" both pass Integer.decode,
			// giving 22136 and 4660; if that pair is in the filter, the status becomes 8.
			if (Arrays.asList(mySupportModuleName).contains(aModule)
					|| (aPID != null && CECUSBProbe.isSupportHost(mySupportPID, mySupportVID, Integer.decode(aPID), Integer.decode(aVID))))
				usbSignStatus = 8;
		}
	}
}
