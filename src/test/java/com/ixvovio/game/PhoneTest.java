package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game in MicroEmulator's Headless phone, in this JVM, and drives it with keys and
 * commands. Each launch loads the game's classes afresh, as a phone starts a new VM.
 */
public abstract class PhoneTest {
	static final String JAD = "target/bead-serpent.jad";
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The URLs the game asked the platform to open */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/** What the stand-in server printed */
	static final List<String> stubLines = new CopyOnWriteArrayList<>();
	static Process stub;

	static {
		Message.addListener((level, title, text, e) -> requests.add(text));
	}

	MIDlet midlet;

	@After
	public void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
			stub = null;
		}
	}

	static void startStub() throws Exception {
		stubLines.clear();
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		new Thread(() -> out.lines().forEach(stubLines::add)).start();
		waitFor(() -> stubLines.stream().anyMatch(l -> l.contains("listening")), 30000);
	}

	void launch(String jad) {
		Headless.main(new String[] { "--quiet", "--rms", "memory", "--propertiesjad", jad, MIDLET });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	void launchToMenu() {
		launch(JAD);
		waitScreen(1);
	}

	/** Starts the game again on this phone, its record store kept */
	void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts again after the trial was used, the licence screen told to say yes */
	void restartLicensed() {
		restart();
		set("unnamed.LicenseCanvas.forcedCode", 200);
		waitScreen(1);
	}

	MIDletAccess lifecycle() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	boolean exited() {
		return (Boolean) get(midlet, "destroyed");
	}

	/** The value at a path of fields, from the MIDlet, or from a class of the game given as "unnamed.X" */
	Object get(String path) {
		Object o = midlet;
		if (path.startsWith("unnamed.")) {
			int dot = path.indexOf('.', 8);
			if (dot < 0) {
				return gameClass(path);
			}
			o = gameClass(path.substring(0, dot));
			path = path.substring(dot + 1);
		}
		for (String name : path.split("\\.")) {
			o = get(o, name);
		}
		return o;
	}

	int getInt(String path) {
		return ((Number) get(path)).intValue();
	}

	void set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? midlet : get(path.substring(0, dot));
		try {
			field(o, path.substring(dot + 1)).set(o instanceof Class ? null : o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Object o, String name) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	Class<?> gameClass(String name) {
		try {
			return midlet.getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a static method of the game's GameState */
	Object gameState(String method, Class<?>[] types, Object... args) throws Exception {
		Method m = gameClass("unnamed.GameState").getMethod(method, types);
		return m.invoke(null, args);
	}

	byte[] record(int id) throws Exception {
		return (byte[]) gameState("readRecord", new Class<?>[] { String.class, int.class }, "s.dat", id);
	}

	void writeRecord(int id, byte... data) throws Exception {
		gameState("writeRecord", new Class<?>[] { String.class, int.class, byte[].class }, "s.dat", id, data);
	}

	/** Starts behind the licence check: the trial is used and the licence screen said yes */
	void licensed() {
		set("musicEnabled", false);
		set("trialExpired", true);
	}

	int screen() {
		return getInt("currentScreen");
	}

	/** Waits until the MIDlet is on that screen and the phone shows it */
	void waitScreen(int s) {
		String shown = s == 24 ? "GameCanvas" : s == 29 ? "Form" : "MessageCanvas";
		waitFor(() -> screen() == s && showing(shown), 15000);
		pause(50);
	}

	static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			pause(2);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	boolean showing(String simpleName) {
		return current() != null && current().getClass().getSimpleName().equals(simpleName);
	}

	void press(int code) {
		lifecycle().getDisplayAccess().keyPressed(code);
		settle();
	}

	void release(int code) {
		lifecycle().getDisplayAccess().keyReleased(code);
		settle();
	}

	void key(int... codes) {
		for (int code : codes) {
			press(code);
			if (!exited()) {
				release(code);
			}
		}
	}

	void command(Object command) {
		lifecycle().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) command, current());
		settle();
	}

	/** Waits until the events sent so far have been handled */
	void settle() {
		if (exited()) {
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		try {
			Display.getDisplay(midlet).callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} catch (NullPointerException e) {
			// the MIDlet exited, so its display is gone
			assertTrue(exited());
		}
	}

	String selected() throws Exception {
		Object menu = get("menuScreen");
		return (String) menu.getClass().getMethod("getSelectedText").invoke(menu);
	}

	/** Moves the menu selection down to the item and chooses it with FIRE */
	void choose(String item) throws Exception {
		for (int i = 0; i < 15 && !item.equals(selected()); i++) {
			key(DOWN);
		}
		assertEquals(item, selected());
		key(FIRE);
	}

	/** The lines the menu screen shows */
	String shown() {
		return String.join(" ", (String[]) get("menuScreen.lines"));
	}

	/** From the main menu: Challenge (or Practice) on a stage and level, through the instructions, into play */
	void play(String mode, int stage, int level) throws Exception {
		choose(mode);
		waitScreen(15);
		for (int i = 0; i < stage; i++) {
			key(DOWN);
		}
		key(FIRE);
		for (int i = 0; i < level; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitScreen(22);
		key(FIRE);
		waitInPlay();
	}

	/** From the main menu, behind the licence: Play from that start level, into play */
	void playMain(int startLevel) throws Exception {
		choose("Play");
		set("gameState.highestLevel", startLevel);
		for (int i = 0; i < startLevel; i++) {
			key(RIGHT);
		}
		key(FIRE, FIRE);
		waitInPlay();
	}

	void waitInPlay() {
		waitScreen(24);
		waitFor(() -> getInt("gameState.state") == 2 && getInt("gameState.map.fadeAlpha") == 0, 10000);
	}

	/** Where the lead bead stands on the path */
	int lead() {
		return ((int[]) get("gameState.map.chain.pos"))[0];
	}

	/** The beads that are on the path */
	int[] onPath() {
		int count = getInt("gameState.map.chain.count");
		int[] pos = (int[]) get("gameState.map.chain.pos");
		return java.util.stream.IntStream.range(0, count).filter(i -> pos[i] >= 0).toArray();
	}

	/** Waits until the chain has rolled in, then turns the shooter at the bead nearest to it but the lead, and fires */
	int shootNearest(boolean sameColour) {
		waitFor(() -> onPath().length == getInt("gameState.map.chain.count"), 15000);
		int[] colour = (int[]) get("gameState.map.chain.color");
		int target = nearest();
		int mine = getInt("gameState.map.shooter.color");
		for (int i = 0; i < colour.length; i++) {
			colour[i] = sameColour || i == target || i == target + 1 ? mine : (mine + 1 + i % 2) % 3;
		}
		int key = 0;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			int turn = (aim(target) - getInt("gameState.map.shooter.angle") + 64) % 64;
			int want = turn == 0 ? 0 : turn < 32 ? RIGHT : LEFT;
			if (want != key) {
				if (key != 0) {
					release(key);
				}
				if (want == 0) {
					break;
				}
				press(key = want);
			}
			pause(1);
		}
		key(FIRE);
		return target;
	}

	int nearest() {
		int best = -1;
		double dist = 1e9;
		for (int i : onPath()) {
			if (i == 0) {
				continue;
			}
			double[] xy = beadAt(i);
			double d = Math.hypot(xy[0] - 88, xy[1] - 100);
			if (d < dist) {
				dist = d;
				best = i;
			}
		}
		return best;
	}

	int aim(int bead) {
		double[] xy = beadAt(bead);
		return (int) Math.round(Math.atan2(xy[1] - 100, xy[0] - 88) * 32 / Math.PI) & 63;
	}

	double[] beadAt(int i) {
		int p = ((int[]) get("gameState.map.chain.pos"))[i] / 32;
		return new double[] { ((int[]) get("gameState.map.pathX"))[p], ((int[]) get("gameState.map.pathY"))[p] };
	}

	static final String MIDLET = "com.ixvovio.game.GameMIDletZUMA";

	static File jadWithout(String property) throws Exception {
		File jad = File.createTempFile("bead", ".jad");
		List<String> lines = java.nio.file.Files.readAllLines(new File(JAD).toPath());
		lines.removeIf(l -> l.startsWith(property + ":"));
		java.nio.file.Files.write(jad.toPath(), lines);
		return jad;
	}
}
