/*
 * Runs CECUSBProbeAPI under Robolectric against StandInDevice. StandInDevice attaches host devices
 * or accessories, answers permission requests on demand and replies to commands from its static
 * fields. Each test attaches a device, starts a probe, then checks the probe's mode, the
 * broadcasts that myReceiver collects into myHeard, and the device's open flag. StandInDevice's
 * fields are static, so setUp resets firmware and features before every test.
 */
package cec.com.CEC_SDK;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.TextView;

import cec.com.CEC_SDK.example.*;
import cec.com.CEC_SDK.stubs.StandInDevice;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CECUSBProbeAPITest {
	private final Context myContext = RuntimeEnvironment.getApplication();
	private final List<Intent> myHeard = new ArrayList<Intent>();
	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context aContext, Intent aIntent) { myHeard.add(aIntent); }
	};

	@Before
	public void setUp() {
		StandInDevice.firmware = "2";
		StandInDevice.features = 0;
	}

	private CECUSBProbeAPI start() throws Exception {
		CECUSBProbeAPI aProbe = new CECUSBProbeAPI(myContext, R.xml.device_filter, myReceiver, 64);
		aProbe.checkRequestUSB(null);
		waitSign();
		return aProbe;
	}

	private void waitSign() throws Exception {
		// Delivers queued broadcasts, waits 1.1 s of real time, then delivers whatever was posted
		// meanwhile. Tests call it wherever the probe's reaction must be complete before they
		// check.
		shadowOf(getMainLooper()).idle();
		Thread.sleep(1100);
		shadowOf(getMainLooper()).idle();
	}

	private void send(Intent aIntent) {
		myContext.sendBroadcast(aIntent);
		shadowOf(getMainLooper()).idle();
	}

	private Intent lastHeard() {
		// Idles first so that queued broadcasts are counted; it throws if nothing was heard.
		shadowOf(getMainLooper()).idle();
		return myHeard.get(myHeard.size() - 1);
	}

	private void assertOpenAndTalks(CECUSBProbeAPI aProbe, int aMode) throws Exception {
		assertEquals(aMode, aProbe.getUSBMode());
		assertTrue(StandInDevice.isOpen);
		assertTrue(aProbe.getSystemFeature(CECUSBProbeAPI.SYS_FUNCTION_BROWSE));
		assertEquals(aProbe.getACTION_USB_OPEN(), lastHeard().getAction());

		CECIOInterface aIO = aProbe.getCECIOInterface();
		// Reading back "7", changed after the open, shows that getInformation asks the device each
		// time.
		StandInDevice.firmware = "7";
		aIO.getInformation(new byte[8]);
		assertEquals("7", aProbe.getCECHardwareInfo().getFirmwareCommandVersion());
		// A reply of 1 fails and 0 passes, since only a single zero byte counts.
		StandInDevice.fingerprint = 1;
		assertFalse(aIO.checkFingerprintPassword());
		StandInDevice.fingerprint = 0;
		assertTrue(aIO.checkFingerprintPassword());
		StandInDevice.debugTexts.clear();
		aIO.debugShow("hi");
		// In accessory mode the device answers on its own thread, so the text arrives only after a
		// pause.
		Thread.sleep(99);
		assertEquals(List.of("hi"), StandInDevice.debugTexts);
	}

	private void assertClosed(CECUSBProbeAPI aProbe) {
		assertEquals(aProbe.getACTION_USB_CLOSE(), lastHeard().getAction());
		assertEquals(1, aProbe.getUSBMode());
		assertFalse(StandInDevice.isOpen);
		assertTrue(aProbe.getSystemFeature(CECUSBProbeAPI.SYS_FUNCTION_NONE));
	}

	@Test
	public void opensHostDeviceAndTalksThenDetaches() throws Exception {
		StandInDevice.features = 0x01;
		StandInDevice.attachHost(0x1234, 0x5678, true);
		CECUSBProbeAPI aProbe = start();
		// attachHost takes the vendor first; 0x1234 is 4660 and 0x5678 is 22136 in decimal, the
		// form the getters return.
		assertEquals("4660", aProbe.getHostVendorId());
		assertEquals("22136", aProbe.getHostProductId());
		assertTrue(aProbe.getSystemFeature(CECUSBProbeAPI.SYS_FUNCTION_AES));
		assertOpenAndTalks(aProbe, 2);

		// The detach broadcast alone must close the device and send the close action.
		send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertClosed(aProbe);
	}

	@Test
	public void opensAccessoryAndTalksThenClosesOnRequest() throws Exception {
		// 0x0C sets the SD hot-plug and SD-ready bits but neither AES bit.
		StandInDevice.features = 0x0C;
		StandInDevice.attachAccessory("CEC Probe", true);
		CECUSBProbeAPI aProbe = start();
		assertOpenAndTalks(aProbe, 4);

		aProbe.setDeviceClose();
		assertClosed(aProbe);
	}

	@Test
	public void statusUnderContextNameWhenNoDeviceInFilter() throws Exception {
		// The vendor matches, but product 0x9999 is not in the filter and "Other" is not an
		// accepted model, so nothing opens.
		StandInDevice.attachHost(0x1234, 0x9999, true);
		StandInDevice.attachAccessory("Other", true);
		CECUSBProbeAPI aProbe = start();
		assertEquals(1, aProbe.getUSBMode());
		assertTrue(aProbe.getACTION_USB_STATUS().startsWith(myContext.getClass().getName() + "."));
		assertEquals(aProbe.getACTION_USB_STATUS(), lastHeard().getAction());
	}

	@Test
	public void asksPermissionAgainOnlyAfterDetach() throws Exception {
		// Without permission, start makes a request, and the test refuses it.
		StandInDevice.attachHost(0x1234, 0x5678, false);
		CECUSBProbeAPI aProbe = start();
		assertTrue(StandInDevice.answerPermission(false));
		waitSign();
		// After the refusal no new request is recorded, so answerPermission finds nothing to
		// answer.
		assertFalse(StandInDevice.answerPermission(false));
		assertEquals(1, aProbe.getUSBMode());

		// After a detach, the refusal no longer blocks and the next check asks once more.
		send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		aProbe.checkRequestUSB(null);
		waitSign();
		assertTrue(StandInDevice.answerPermission(false));
	}

	@Test
	public void answersAndHearsTheSignOfAnotherApp() throws Exception {
		StandInDevice.attachHost(0x1234, 0x5678, true);
		CECUSBProbeAPI aProbe = start();
		// Registering on the sign action lets the test hear the probe's answer to a bare request.
		myContext.registerReceiver(myReceiver, new IntentFilter("com.USBDevice.SignStatus"));
		send(new Intent("com.USBDevice.SignStatus"));
		assertEquals("22136", lastHeard().getStringExtra("PID"));

		aProbe.setDeviceClose();
		aProbe.checkRequestUSB(null);
		// Another app's answer: the Module key is present but null, and PID "0x5678" with VID
		// "4660" decode to the attached pair, so the mode must become 8.
		send(new Intent("com.USBDevice.SignStatus").putExtra("Module", (String) null)
				.putExtra("PID", "0x5678").putExtra("VID", "4660"));
		waitSign();
		assertEquals(8, aProbe.getUSBMode());
		assertEquals(aProbe.getACTION_USB_STATUS(), lastHeard().getAction());
	}

	@Test
	public void needsUpdateForAFDFirmwareWithAES() throws Exception {
		StandInDevice.firmware = "AFD";
		StandInDevice.features = 0x02;
		StandInDevice.attachHost(0x1234, 0x5678, true);
		CECUSBProbeAPI aProbe = start();
		// With firmware "AFD" and AES256 bit 0x02, the test expects this static flag to be set and
		// nothing broadcast yet.
		assertTrue(CECUSBProbeAPI.isDeviceNeedUpdate);
		assertTrue(myHeard.isEmpty());
		aProbe.setDeviceNeedUpdate();
		assertEquals(16, aProbe.getUSBMode());
		assertEquals(aProbe.getACTION_USB_STATUS(), lastHeard().getAction());

		// The flag is static and would carry into later probes and tests, so it is reset before
		// checking again.
		CECUSBProbeAPI.isDeviceNeedUpdate = false;
		StandInDevice.features = 0;
		aProbe.checkRequestUSB(null);
		waitSign();
		assertTrue(aProbe.isUSBInHost());
		aProbe.setDeviceClose();
	}

	@Test
	public void deviceFoundAsksPermission() throws Exception {
		StandInDevice.attachAccessory("CEC Probe", false);
		// No start here: deviceFound alone must make the accessory permission request.
		CECUSBProbeAPI aProbe = new CECUSBProbeAPI(myContext, R.xml.device_filter, myReceiver, 64);
		aProbe.deviceFound();
		assertTrue(StandInDevice.answerPermission(true));
		waitSign();
		assertTrue(aProbe.isUSBInAccessory());
		aProbe.setDeviceClose();
	}

	@Test
	public void killRequestUSBClosesAndUnregisters() throws Exception {
		StandInDevice.attachHost(0x1234, 0x5678, true);
		CECUSBProbeAPI aProbe = start();
		aProbe.killRequestUSB();
		assertFalse(StandInDevice.isOpen);
		myHeard.clear();
		// After killRequestUSB, a status broadcast no longer reaches myReceiver.
		send(new Intent(aProbe.getACTION_USB_STATUS()));
		assertTrue(myHeard.isEmpty());
		aProbe = start();
		assertTrue(StandInDevice.isOpen);
		aProbe.setDeviceClose();
	}

	@Test
	public void exampleShowsTheDevice() throws Exception {
		StandInDevice.features = 0x01;
		StandInDevice.attachHost(0x1234, 0x5678, true);
		// setup runs onCreate, which creates the probe and starts the device check.
		var aController = Robolectric.buildActivity(ExampleActivity.class).setup();
		waitSign();
		ViewGroup aContent = aController.get().findViewById(android.R.id.content);
		assertEquals("Open, mode 2, firmware 2, browse, AES", ((TextView) aContent.getChildAt(0)).getText().toString());
		send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		aController.destroy();
	}
}
