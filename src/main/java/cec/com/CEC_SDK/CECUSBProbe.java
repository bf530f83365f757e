/*
 * Finds the first attached device that the filter supports, asks Android for permission when
 * needed, and opens it as a USB host device or as an accessory. checkUSBMode must run first: it
 * fetches the UsbManager and remembers the chosen target. openHost or openAccessory then open that
 * target, and the getters hand out its connection, endpoints or streams. usbHostInfo and
 * usbAccessoryInfo are filled from outside; they carry the filter and the last permission answer,
 * which decide whether to ask again. The close methods release the connection or descriptor but
 * leave the endpoint and stream fields set.
 */
package cec.com.CEC_SDK;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class CECUSBProbe {
	// The supported devices and the last permission answer
	public static class USBHostInfo {
		/**
		 * hostPID[i] and hostVID[i] form one supported pair, stored as strings that Integer.decode
		 * reads (decimal or 0x-prefixed).
		 */
		public String[] hostPID = {};
		public String[] hostVID = {};
		/**
		 * usbIntent is the last answer stored from outside, and usbPermission is the action that
		 * an answer of this kind carries.
		 */
		public Intent usbIntent;
		public String usbPermission;
	}

	public static class USBAccessoryInfo {
		/**
		 * Compared exactly with UsbAccessory.getModel().
		 */
		public String[] accModuleName = {};
		public Intent usbIntent;
		public String usbPermission;
	}

	public USBHostInfo usbHostInfo = new USBHostInfo();
	public USBAccessoryInfo usbAccessoryInfo = new USBAccessoryInfo();

	private UsbManager myUsbManager;
	private UsbDevice myDevice;
	private UsbAccessory myAccessory;

	private UsbDeviceConnection myConnection;
	private UsbEndpoint myEndpointIn;
	private UsbEndpoint myEndpointOut;

	private ParcelFileDescriptor myFileDescriptor;
	private FileInputStream myStreamInput;
	private FileOutputStream myStreamOutput;

	// Is one of the vendor/product id pairs of the filter
	static boolean isSupportHost(String[] aPID, String[] aVID, int aProductId, int aVendorId) {
		// Pairs are matched by index, so aVID needs at least as many entries as aPID. Example:
		// {"0x5678"} and {"0x1234"} match product 22136 with vendor 4660.
		for (int i = 0; i < aPID.length; i++) {
			if (Integer.decode(aPID[i]) == aProductId && Integer.decode(aVID[i]) == aVendorId) return true;
		}
		return false;
	}

	/**
	 * True only when the stored intent is this kind's answer and lacks a true
	 * EXTRA_PERMISSION_GRANTED; with no stored intent it is false, so the first request is always
	 * made.
	 */
	private static boolean isDenied(Intent aIntent, String aPermission) {
		return (aIntent != null && aPermission.equals(aIntent.getAction())
				&& !aIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
	}

	private static PendingIntent getPermissionIntent(Context aContext, String aAction) {
		// Limited to this app's package; FLAG_MUTABLE lets the system add its grant extra when it
		// sends the answer.
		return PendingIntent.getBroadcast(aContext, 0, new Intent(aAction).setPackage(aContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
	}

	// 4 accessory, 2 host, 1 none (or permission asked)
	public byte checkUSBMode(Context aContext) {
		myUsbManager = (UsbManager) aContext.getSystemService(Context.USB_SERVICE);
		// Both targets are cleared first, so after a return of 1 neither is set and nothing
		// earlier is reopened.
		myDevice = null;
		myAccessory = null;

		UsbAccessory[] aAccessoryList = myUsbManager.getAccessoryList();
		// getAccessoryList gives null, not an empty array, when nothing is attached.
		if (aAccessoryList != null) {
			for (UsbAccessory aAccessory : aAccessoryList) {
				if (!Arrays.asList(usbAccessoryInfo.accModuleName).contains(aAccessory.getModel())) continue;

				if (myUsbManager.hasPermission(aAccessory)) {
					myAccessory = aAccessory;
					return 4;
				}
				// A refused request is not repeated while that answer stays stored, yet the result
				// is still 1.
				if (!isDenied(usbAccessoryInfo.usbIntent, usbAccessoryInfo.usbPermission))
					myUsbManager.requestPermission(aAccessory
							, getPermissionIntent(aContext, CECBroadcastInterface.ACTION_USB_PERMISSION_ACCE));
				// The first accepted accessory decides, even without permission, and host devices
				// are then not looked at.
				return 1;
			}
		}

		for (UsbDevice aDevice : myUsbManager.getDeviceList().values()) {
			if (!isSupportHost(usbHostInfo.hostPID, usbHostInfo.hostVID, aDevice.getProductId(), aDevice.getVendorId())) continue;

			if (myUsbManager.hasPermission(aDevice)) {
				myDevice = aDevice;
				return 2;
			}
			if (!isDenied(usbHostInfo.usbIntent, usbHostInfo.usbPermission))
				myUsbManager.requestPermission(aDevice
						, getPermissionIntent(aContext, CECBroadcastInterface.ACTION_USB_PERMISSION_HOST));
			return 1;
		}

		// Finding nothing also gives 1, the same value as a pending request.
		return 1;
	}

	public void clearUSBRequest() {
		// Forgetting both answers makes isDenied false, so the next check may ask again.
		usbHostInfo.usbIntent = null;
		usbAccessoryInfo.usbIntent = null;
	}

	// Host mode
	public void openHost() {
		// Only interface 0 is used; claiming it with force true detaches any kernel driver bound
		// to it.
		UsbInterface aInterface = myDevice.getInterface(0);
		myConnection = myUsbManager.openDevice(myDevice);
		myConnection.claimInterface(aInterface, true);

		for (int i = 0; i < aInterface.getEndpointCount(); i++) {
			UsbEndpoint aEndpoint = aInterface.getEndpoint(i);
			// If several bulk endpoints share a direction, the last one wins.
			if (aEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;

			if (aEndpoint.getDirection() == UsbConstants.USB_DIR_IN) myEndpointIn = aEndpoint;
			else myEndpointOut = aEndpoint;
		}
	}

	public void closeHost() {
		if (myConnection != null) myConnection.close();
		myConnection = null;
	}

	public UsbDeviceConnection getUSBConnection() { return myConnection; }
	public UsbEndpoint getUSBEndpointIn() { return myEndpointIn; }
	public UsbEndpoint getUSBEndpointOut() { return myEndpointOut; }

	/**
	 * A decimal string, so vendor 0x1234 reads "4660"; null while no host device is chosen.
	 */
	public String getHostVendorId() { return (myDevice == null) ? null : String.valueOf(myDevice.getVendorId()); }
	public String getHostProductId() { return (myDevice == null) ? null : String.valueOf(myDevice.getProductId()); }

	// Accessory mode
	public void openAccessory() {
		// Both streams share the one descriptor, which closeAccessory closes; the streams
		// themselves are never closed.
		myFileDescriptor = myUsbManager.openAccessory(myAccessory);
		myStreamInput = new FileInputStream(myFileDescriptor.getFileDescriptor());
		myStreamOutput = new FileOutputStream(myFileDescriptor.getFileDescriptor());
	}

	public void closeAccessory() {
		try {
			if (myFileDescriptor != null) myFileDescriptor.close();
		} catch (IOException e) {}
		myFileDescriptor = null;
	}

	public FileInputStream getUSBStreamInput() { return myStreamInput; }
	public FileOutputStream getUSBStreamOutput() { return myStreamOutput; }

	public String getAccessoryModel() { return (myAccessory == null) ? null : myAccessory.getModel(); }
}
