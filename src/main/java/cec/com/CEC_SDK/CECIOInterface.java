/*
 * Speaks the device's command protocol over whichever link is set: a pair of bulk endpoints in
 * host mode, or a stream pair in accessory mode. Host mode wins whenever a connection is held.
 * Each public command frames one request through sendCommand and, where a reply is expected, reads
 * it with receiveReply. Information replies are parsed into the shared myCECHardwareInfo.
 */
package cec.com.CEC_SDK;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CECIOInterface {
	final static byte CMD_INFORMATION = 0x01;
	final static byte CMD_FINGERPRINT_PASSWORD = 0x02;
	final static byte CMD_DEBUG_SHOW = 0x03;

	/**
	 * Public and updated in place by getInformation, so readers see the latest reply.
	 */
	public CECHardwareInfo myCECHardwareInfo = new CECHardwareInfo();

	// Accessory mode
	private InputStream myInput;
	private OutputStream myOutput;

	// Host mode
	private UsbDeviceConnection myConnection;
	private UsbEndpoint myEndpointIn;
	private UsbEndpoint myEndpointOut;

	public void setUSBDeviceInferface(InputStream aInput, OutputStream aOutput) {
		myInput = aInput;
		myOutput = aOutput;
	}

	/**
	 * A connection set here takes precedence over any streams, since sending and receiving both
	 * test myConnection first.
	 */
	public void setUSBDeviceInferface(UsbDeviceConnection aConnection, UsbEndpoint aEndpointIn, UsbEndpoint aEndpointOut) {
		myConnection = aConnection;
		myEndpointIn = aEndpointIn;
		myEndpointOut = aEndpointOut;
	}

	/**
	 * Leaves no link, so a new setUSBDeviceInferface must come before the next command.
	 */
	public void killUSBDeviceInferface() {
		myInput = null;
		myOutput = null;
		myConnection = null;
		myEndpointIn = null;
		myEndpointOut = null;
	}

	// Send a command: its code byte followed by the payload
	private boolean sendCommand(byte aCode, byte[] aPayload) {
		// Example: debugShow("hi") frames {0x03, 'h', 'i'}, three bytes sent in one transfer or
		// write.
		byte[] aCommand = new byte[aPayload.length + 1];
		aCommand[0] = aCode;
		System.arraycopy(aPayload, 0, aCommand, 1, aPayload.length);

		try {
			// Host mode counts success only if every byte goes out within 1000 ms; stream mode
			// counts any write that does not throw.
			if (myConnection != null)
				return (myConnection.bulkTransfer(myEndpointOut, aCommand, aCommand.length, 1000) == aCommand.length);
			myOutput.write(aCommand);
			return true;
		} catch (IOException e) { return false; }
	}

	// Read the reply into the buffer, returns its length or -1
	private int receiveReply(byte[] aBuffer) {
		try {
			// Both paths may return fewer bytes than the buffer holds; bulkTransfer gives a
			// negative value on failure and read gives -1 at end of stream.
			if (myConnection != null)
				return myConnection.bulkTransfer(myEndpointIn, aBuffer, aBuffer.length, 1000);
			return myInput.read(aBuffer);
		} catch (IOException e) { return -1; }
	}

	public void getInformation(byte[] aBuffer) {
		// The buffer is parsed even when sending fails or the reply is short, so it needs at least
		// 5 bytes and may keep earlier contents.
		if (sendCommand(CMD_INFORMATION, new byte[0]))
			receiveReply(aBuffer);
		myCECHardwareInfo.setInformation(aBuffer);
	}

	public boolean checkFingerprintPassword() {
		// True only for exactly one reply byte equal to 0; a failed send, an empty reply or a
		// non-zero byte give false.
		byte[] aReply = new byte[1];
		return (sendCommand(CMD_FINGERPRINT_PASSWORD, new byte[0])
				&& receiveReply(aReply) == 1 && aReply[0] == 0);
	}

	public void debugShow(String aText) {
		// No reply is read; getBytes uses the platform default charset.
		sendCommand(CMD_DEBUG_SHOW, aText.getBytes());
	}
}
