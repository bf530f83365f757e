// Stand-in for the CEC USB device under Robolectric, not the device: it attaches a host device or an
// accessory to Robolectric's ShadowUsbManager and answers the SDK's protocol from its own state.
package cec.com.CEC_SDK.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.file.Files;
import java.util.*;

public class StandInDevice {
	public static String firmware = "2";
	public static byte features = 0;
	public static byte fingerprint = 0;
	public static final List<String> debugTexts = new ArrayList<String>();
	public static boolean isOpen = false;

	private static Object myRequested;
	private static PendingIntent myPermissionIntent;

	// One command: its code byte, then the payload
	static synchronized byte[] answer(byte[] aCommand) {
		switch (aCommand[0]) {
			case 0x01:
				byte[] aInfo = Arrays.copyOf(firmware.getBytes(), 5);
				aInfo[4] = features;
				return aInfo;
			case 0x02:
				return new byte[] { fingerprint };
			case 0x03:
				debugTexts.add(new String(aCommand, 1, aCommand.length - 1));
		}
		return new byte[0];
	}

	private static ShadowUsbManager manager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
	}

	public static void attachHost(int aVendorId, int aProductId, boolean hasPermission) {
		UsbInterface aInterface = new UsbInterface(0, 0, null, 255, 0, 0);
		aInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(1, 2, 64, 0) });
		UsbConfiguration aConfiguration = new UsbConfiguration(1, null, 0, 0);
		aConfiguration.setInterfaces(new Parcelable[] { aInterface });
		manager().addOrUpdateUsbDevice(new UsbDevice.Builder("d", aVendorId, aProductId, 0, 0, 0, null, null, "1"
				, new UsbConfiguration[] { aConfiguration }, null, false, false, false, false, false)
				.build(IUsbSerialReader.Stub.asInterface(new Binder())), hasPermission);
	}

	public static void attachAccessory(String aModel, boolean hasPermission) {
		UsbAccessory aAccessory = new UsbAccessory("m", aModel, null, null, null, (String) null);
		manager().setAttachedUsbAccessory(aAccessory);
		if (hasPermission) manager().grantPermission(aAccessory);
	}

	// The user's answer to the last permission request, sent as Android sends it; false when none was asked
	public static boolean answerPermission(boolean isGranted) throws Exception {
		if (myPermissionIntent == null) return false;
		if (isGranted && myRequested instanceof UsbDevice) manager().addOrUpdateUsbDevice((UsbDevice) myRequested, true);
		if (isGranted && myRequested instanceof UsbAccessory) manager().grantPermission((UsbAccessory) myRequested);

		myPermissionIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, isGranted));
		myPermissionIntent = null;
		return true;
	}

	@Implements(UsbManager.class)
	public static class ShadowManager extends ShadowUsbManager {
		/**
		 * Unlike Android, which asks the user and then sends the PendingIntent, this only records
		 * the request; nothing is sent until answerPermission.
		 */
		@Implementation
		protected void requestPermission(UsbDevice aDevice, PendingIntent aIntent) {
			myRequested = aDevice;
			myPermissionIntent = aIntent;
		}

		@Implementation
		protected void requestPermission(UsbAccessory aAccessory, PendingIntent aIntent) {
			myRequested = aAccessory;
			myPermissionIntent = aIntent;
		}

		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice aDevice) {
			isOpen = true;
			return super.openDevice(aDevice);
		}

		// The app's end of a Unix socket; a thread answers on the device's end
		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory aAccessory) {
			try {
				ServerSocketChannel aServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(null);
				SocketChannel aApp = SocketChannel.open(aServer.getLocalAddress());
				SocketChannel aDevice = aServer.accept();
				Files.delete(((UnixDomainSocketAddress) aServer.getLocalAddress()).getPath());
				aServer.close();

				new Thread(() -> {
					ByteBuffer aBuffer = ByteBuffer.allocate(1024);
					try {
						while (aDevice.read(aBuffer.clear()) > 0)
							aDevice.write(ByteBuffer.wrap(answer(Arrays.copyOf(aBuffer.array(), aBuffer.position()))));
					} catch (IOException e) {}
				}).start();

				Field aField = aApp.getClass().getDeclaredField("fd");
				aField.setAccessible(true);
				isOpen = true;
				return new ParcelFileDescriptor((FileDescriptor) aField.get(aApp)) {
					@Override
					public void close() throws IOException {
						isOpen = false;
						aApp.close();
					}
				};
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Implements(UsbDeviceConnection.class)
	public static class ShadowConnection extends ShadowUsbDeviceConnection {
		private byte[] myReply = new byte[0];

		/**
		 * The timeout is ignored: an IN transfer returns the stored reply at once, even 0 bytes,
		 * where Android waits for data and fails on timeout.
		 */
		@Implementation
		protected int bulkTransfer(UsbEndpoint aEndpoint, byte[] aBuffer, int aLength, int aTimeout) {
			if (aEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				myReply = answer(Arrays.copyOf(aBuffer, aLength));
				return aLength;
			}
			int aSize = Math.min(aLength, myReply.length);
			System.arraycopy(myReply, 0, aBuffer, 0, aSize);
			return aSize;
		}

		/**
		 * Only marks the device closed; the Robolectric close is not called.
		 */
		@Implementation
		protected void close() {
			isOpen = false;
		}
	}
}
