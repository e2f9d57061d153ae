import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs the real MIDlet in MicroEmulator's headless host. Each boot has a class loader of its own, so a
 * second boot is a fresh start of the phone, with the record stores kept in files under the phone's home.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static final int[] HOUR_ON = { 50, 52, 54, 56, 55, 51, 51, 52 };

	final File home;
	private ClassLoader loader;

	Phone() throws Exception {
		this(Files.createTempDirectory("phone").toFile());
	}

	Phone(File home) throws Exception {
		this.home = home;
		boot();
	}

	void boot() throws Exception {
		System.setProperty("user.home", home.getPath());
		URL game = Init.class.getProtectionDomain().getCodeSource().getLocation();
		URL host = org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation();
		loader = new URLClassLoader(new URL[] { game, host }, ClassLoader.getPlatformClassLoader());
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] { "--usesystemclassloader", "--rms", "file", "Init" });
	}

	/** Starts the phone and takes it through the intro and the language choice to the main menu. */
	static Phone atMenu() throws Exception {
		Phone phone = new Phone();
		phone.waitFor("the intro", () -> phone.state() == 1);
		phone.press(FIRE);
		phone.waitFor("the language choice", () -> phone.state() == 2);
		phone.press(FIRE);
		phone.waitFor("the main menu", () -> phone.state() == 3);
		return phone;
	}

	/** From the main menu: Start, the man, and the welcome message closed. */
	void startGame() {
		pressAll(FIRE, FIRE);
		waitFor("a new game", () -> is("DatingGame", "gameReady") && is("DatingGame", "messagePending"));
		sleep(1100);
		press(FIRE);
		waitFor("the welcome message to close", () -> !is("DatingGame", "messagePending"));
		sleep(1100);
	}

	/** From the penthouse's start: the bed, and the two hours of sleep with the looks they give. */
	void sleepInBed() {
		walkOn(UP);
		pressAll(FIRE, FIRE);
		waitFor("the looks and hours from sleeping", () -> getInt("DatingGame", "hour") == 13);
		sleep(1500);
	}

	/**
	 * From a room: down to the elevator, whose keys 2,4,6,8,7,3,3,4 move the clock on one hour, and on until
	 * it is time.
	 */
	void hoursOnUntil(BooleanSupplier time) {
		walkOn(DOWN);
		waitFor("the elevator", () -> getInt("DatingGame", "screenId") == 6);
		sleep(1100);
		while (!time.getAsBoolean()) {
			for (int key : HOUR_ON) {
				key(key);
				sleep(120);
			}
		}
	}

	/** Waits for a talk to open and for the keys to be taken again. */
	void inDialog() {
		waitFor("the talk", () -> is("DatingGame", "dialogOpen"));
		sleep(1100);
	}

	/** In the penthouse dialog: the answers that win the night, up to the night's message. */
	void winTheNight() {
		pressAll(FIRE, FIRE);
		shows("Das wird eine Nacht");
		press(FIRE);
		waitFor("the won night", () -> getInt("DatingGame", "screenId") == 7 && is("DatingGame", "messagePending"));
	}

	/** From the won night's message: closes it, and fire on the night's screen begins the next day. */
	void nextDay() {
		sleep(1100);
		press(FIRE);
		sleep(1100);
		press(FIRE);
	}

	/** Waits until the dialog shows that text, or a text that holds it. */
	void shows(String text) {
		waitFor("the text " + text, () -> String.valueOf(get("DatingGame", "lastText")).contains(text));
	}

	/** Walks in that direction until the player stands where wanted, and stops. */
	void walk(int key, BooleanSupplier there) {
		key(key);
		waitFor("the player to get there", there);
		key(key);
		sleep(300);
	}

	/** Walks in that direction until something stops the player. */
	void walkOn(int key) {
		press(key);
		waitFor("the player to stop", () -> getInt("DatingGame", "moveDirection") == 0);
		sleep(300);
	}

	int column() {
		return getInt("DatingGame", "tileColumn");
	}

	int row() {
		return getInt("DatingGame", "tileRow");
	}

	/** Rides the elevator from a room's door to that floor. */
	void ride(int floor) {
		waitFor("the elevator", () -> getInt("DatingGame", "screenId") == 6);
		sleep(300);
		while (getInt("DatingGame", "selectedFloor") != floor) {
			press(getInt("DatingGame", "selectedFloor") < floor ? DOWN : UP);
		}
		press(FIRE);
		waitFor("floor " + floor, () -> getInt("DatingGame", "screenId") == floor);
		sleep(1100);
	}

	int state() {
		return (Integer) get("GameCanvas", "state");
	}

	void press(int key) {
		key(key);
		sleep(250);
	}

	void key(int key) {
		Object display = display();
		call(display, "keyPressed", key);
		call(display, "keyReleased", key);
	}

	/** The host's access to the MIDlet's display. */
	Object display() {
		return call(callOn(loaderClass("org.microemu.MIDletBridge"), null, "getMIDletAccess"), "getDisplayAccess");
	}

	void pressAll(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	Object get(String className, String field) {
		try {
			Field f = loaderClass(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int getInt(String className, String field) {
		return ((Number) get(className, field)).intValue();
	}

	boolean is(String className, String field) {
		return (Boolean) get(className, field);
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	Class<?> loaderClass(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Object target, String method, Object... args) {
		return callOn(target.getClass(), target, method, args);
	}

	static Object callOn(Class<?> type, Object target, String method, Object... args) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Class<?> face : c.getInterfaces()) {
				Object result = invoke(face, target, method, args);
				if (result != NONE) {
					return result;
				}
			}
			Object result = invoke(c, target, method, args);
			if (result != NONE) {
				return result;
			}
		}
		throw new AssertionError("no method " + method);
	}

	private static final Object NONE = new Object();

	private static Object invoke(Class<?> c, Object target, String method, Object[] args) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return NONE;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
