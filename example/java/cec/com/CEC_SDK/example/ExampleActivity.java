/*
 * Shows the state of a CEC USB device in one text view that fills the screen. onCreate builds the
 * probe with the device filter and this activity's receiver, then has it look for a device. The
 * receiver rewrites the text on each open, status or close action the probe sends, and onDestroy
 * releases the probe.
 */
package cec.com.CEC_SDK.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cec.com.CEC_SDK.CECHardwareInfo;
import cec.com.CEC_SDK.CECUSBProbeAPI;

public class ExampleActivity extends Activity {
	private CECUSBProbeAPI myProbe;
	private TextView myStatus;

	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context aContext, Intent aIntent) {
			String aAction = aIntent.getAction();

			// The action names come from the probe at run time, so each is compared in turn rather
			// than switched on.
			if (aAction.equals(myProbe.getACTION_USB_OPEN())) {
				CECHardwareInfo aInfo = myProbe.getCECHardwareInfo();
				// In host mode, with firmware "2" and both features, this reads "Open, mode 2,
				// firmware 2, browse, AES", as the example test expects.
				myStatus.setText("Open, mode " + myProbe.getUSBMode()
						+ ", firmware " + aInfo.getFirmwareCommandVersion()
						+ (myProbe.getSystemFeature(CECUSBProbeAPI.SYS_FUNCTION_BROWSE) ? ", browse" : "")
						+ (myProbe.getSystemFeature(CECUSBProbeAPI.SYS_FUNCTION_AES) ? ", AES" : ""));
			} else if (aAction.equals(myProbe.getACTION_USB_STATUS())) {
				myStatus.setText("Mode " + myProbe.getUSBMode());
			} else if (aAction.equals(myProbe.getACTION_USB_CLOSE())) {
				myStatus.setText("Device closed");
			}
		}
	};

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		myStatus = new TextView(this);
		setContentView(myStatus);

		myProbe = new CECUSBProbeAPI(this, R.xml.device_filter, myReceiver, 64);
		myProbe.checkRequestUSB(getIntent());
	}

	@Override
	protected void onDestroy() {
		// Runs before the activity's own teardown; the kill test shows it closes the device and
		// stops delivery to the receiver.
		myProbe.killRequestUSB();
		super.onDestroy();
	}
}
