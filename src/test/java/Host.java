import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default device, for tests that draw with its fonts and images without a MIDlet. */
final class Host {

	private static boolean ready;

	static synchronized void device() throws Exception {
		if (ready) {
			return;
		}
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(new Headless());
		common.initParams(new ArrayList<String>(), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		ready = true;
	}
}
