import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game in MicroEmulator's headless host, in this JVM, and plays it through its canvas.
 */
final class Game {
	/**
	 * Soft and arrow keys arrive as negative codes; number keys are passed as their characters.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final long BOUND = 20000;

	/** What the headless host was asked to open through platformRequest. */
	static final List<String> requests = new Vector<>();

	static {
		// platformRequest reaches the headless host as a message. Each one is recorded so tests
		// can check what the game opened.
		Message.addListener((level, title, text, ex) -> requests.add(text));
	}

	private Game() {
	}

	/**
	 * The running game's canvas; starts the host again when the game has exited. The relaunch
	 * keeps the game's static fields, so the exit dialog is closed first, as a fresh phone start has it.
	 */
	static RaceCanvas canvas() throws Exception {
		// The game is started again when there is no instance or when its loop has stopped.
		if (MyMIDlet.instance == null || !running()) {
			final Object old = MyMIDlet.instance;
			// The test waits for the old MIDlet to go away so that the new instance can be told
			// apart from it.
			waitFor("the last game to be destroyed", () -> old == null || MIDletBridge.getCurrentMIDlet() != old);
			set(RaceCanvas.class, "exitConfirmed", false);
			// This runs in this JVM on the system class loader, so the tests and the game share
			// the same classes and static fields.
			Headless.main(new String[] {"--usesystemclassloader", "MyMIDlet"});
			waitFor("the MIDlet to start", () -> MyMIDlet.instance != old && MyMIDlet.instance != null
					&& MyMIDlet.instance.canvas != null);
		}
		return MyMIDlet.instance.canvas;
	}

	/** Presses and releases a key, once the game has taken the press (or after a few ticks). */
	static void press(final int keyCode) throws Exception {
		final RaceCanvas canvas = canvas();
		canvas.keyPressed(keyCode);
		// A press stays in pressedKeys until the game takes it. Screens that ignore the key never
		// take it, so this wait is capped at 600 ms and does not fail.
		waitFor(null, () -> (Integer) get(RaceCanvas.class, "pressedKeys") == 0, 600);
		// The key is released only after a full pass, so screens that read held keys still see it
		// down.
		settle();
		canvas.keyReleased(keyCode);
	}

	/** Waits until the game loop has ended a pass and sleeps before the next one. */
	static void settle() throws Exception {
		waitFor("the game loop to end its pass", () -> {
			// The loop is found resting when some thread is sleeping with RaceCanvas.run directly
			// below the java.lang.Thread frames.
			for (final java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				final StackTraceElement[] stack = entry.getValue();
				int i = 0;
				while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
					++i;
				}
				if (i > 0 && i < stack.length && stack[i - 1].getMethodName().equals("sleep")
						&& stack[i].getClassName().equals("RaceCanvas") && stack[i].getMethodName().equals("run")) {
					return true;
				}
			}
			return false;
		});
	}

	/** Holds a key down until the condition holds. */
	static void hold(final int keyCode, final String what, final Callable<Boolean> until) throws Exception {
		final RaceCanvas canvas = canvas();
		canvas.keyPressed(keyCode);
		try {
			waitFor(what, until);
		}
		finally {
			canvas.keyReleased(keyCode);
		}
	}

	static void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, BOUND);
	}

	/** Waits until the condition holds; fails with what when it is named and time runs out. */
	static boolean waitFor(final String what, final Callable<Boolean> condition, final long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			// The condition is polled every 10 ms.
			Thread.sleep(10);
		}
		if (what != null) {
			throw new AssertionError("timed out waiting for " + what);
		}
		// An unnamed wait reports a timeout as false instead of failing.
		return false;
	}

	static Object get(final Object target, final String name) throws Exception {
		// A Class target means a static field, which is read with a null receiver.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(final Object target, final String name, final Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	static boolean running() throws Exception {
		return (Boolean) get(RaceCanvas.class, "running");
	}

	/** The colour at (x, y) of the frame the game paints now. */
	static int pixel(final int x, final int y) throws Exception {
		final Image image = Image.createImage(RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		// This paints a fresh frame from the current state, not the frame already on screen.
		canvas().paint(image.getGraphics());
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off, so colours compare as plain RGB.
		return rgb[0] & 0xffffff;
	}

	static int state() throws Exception {
		return (Integer) get(RaceCanvas.class, "screenState");
	}

	static int menu() throws Exception {
		return (Integer) get(RaceCanvas.class, "menuSubState");
	}

	static int scene() throws Exception {
		return (Integer) get(RaceCanvas.class, "sceneMode");
	}

	static Object call(final Object target, final String name, final Object... args) throws Exception {
		final Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (final Method method : type.getDeclaredMethods()) {
			// Methods are matched by name and argument count only, and the first match wins. Boxed
			// ints are unboxed to int parameters by reflection.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(final Object target, final String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// The lookup walks up the superclasses, so inherited fields such as Slot.phase are found.
		while (type != null) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException ex) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Opens the main menu the way the game does when it leaves a race. */
	static RaceCanvas mainMenu() throws Exception {
		final RaceCanvas canvas = canvas();
		// The sub-state is set before changeState so that the menu opens on its main list.
		call(canvas, "setMenuSubState", 0);
		canvas.changeState(3);
		waitFor("the main menu", () -> state() == 3 && menu() == 0);
		return canvas;
	}

	/** From the main menu: the first car, the scene after that many downs, then the race once the car drives. */
	static RaceCanvas race(final int downs) throws Exception {
		final RaceCanvas canvas = mainMenu();
		// The first SELECT opens the car grid and the second takes the first car, which opens the
		// scene list.
		press(SELECT);
		press(SELECT);
		for (int i = 0; i < downs; ++i) {
			press(DOWN);
		}
		// The old player is kept so the wait can tell when a new race has built a new one.
		final GameScreen old = canvas.player;
		press(SELECT);
		waitFor("the race to start", () -> state() == 4 && canvas.player != old && canvas.player.mode == 1);
		return canvas;
	}

	/** A race whose loop is parked on the idle skip screen (7), to be stepped with tick. */
	static RaceCanvas frozenRace() throws Exception {
		final RaceCanvas canvas = race(0);
		// State 7 stops the loop from updating the race. The pause lets the current pass finish
		// before ticks are stepped by hand.
		canvas.changeState(7);
		Thread.sleep(200);
		return canvas;
	}

	/** Runs that many race ticks on this thread. */
	static void tick(final RaceCanvas canvas, final int ticks) throws Exception {
		for (int i = 0; i < ticks; ++i) {
			// updateRace runs on the test thread, with no frame timing involved.
			call(canvas, "updateRace");
		}
	}
}
