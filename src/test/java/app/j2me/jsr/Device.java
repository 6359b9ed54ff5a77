package app.j2me.jsr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Sets up MicroEmulator's headless default device once, so MIDP images, fonts and record stores work in tests.
public final class Device
{
	private static boolean ready;

	public static synchronized void setUp() throws Exception
	{
		// Runs once per test run; synchronized so parallel callers wait for the first.
		if (ready)
			return;
		// Set before any AWT class is used.
		System.setProperty("java.awt.headless", "true");
		// Headless holds its emulator in a private field; reflection reaches it so Common can be
		// set up without a window.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common common = (Common) f.get(new Headless());
		// Record stores are kept in memory.
		common.initParams(new ArrayList<>(List.of("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		ready = true;
	}
}
