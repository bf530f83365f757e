/*
 * Holds the firmware command version and the feature bits parsed from the device's information
 * reply; until then the version is empty and every feature reads false.
 */
package cec.com.CEC_SDK;

import java.nio.charset.StandardCharsets;

public class CECHardwareInfo {
	private String myFirmwareCommandVersion = "";
	private byte myFeature = 0;

	// Reply of the information command: bytes 0-3 the firmware command version, byte 4 the feature bits
	void setInformation(byte[] aBuffer) {
		// The buffer needs at least 5 bytes; trim also drops the zero bytes padding a short
		// version, so "7" followed by three zeros reads "7".
		myFirmwareCommandVersion = new String(aBuffer, 0, 4, StandardCharsets.US_ASCII).trim();
		myFeature = aBuffer[4];
	}

	public String getFirmwareCommandVersion() { return myFirmwareCommandVersion; }

	public boolean isSupportAES128() { return ((myFeature & 0x01) != 0); }
	public boolean isSupportAES256() { return ((myFeature & 0x02) != 0); }
	public boolean isSupportSDHotPlug() { return ((myFeature & 0x04) != 0); }
	public boolean isSDCardReady() { return ((myFeature & 0x08) != 0); }
}
