package wellarel;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import static org.junit.Assert.assertEquals;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM, and drives it with its own
 * keys. The game's classes live in the MIDlet's class loader, so they are reached by name only:
 * a path such as "MainCanvas.player.posX" or "MainCanvas.enemies[2].health" names a static field
 * and the fields behind it.
 */
public class GameDriver {

    /**
     * The arrow and soft keys use MicroEmulator's negative codes; digits use their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, KEY_5 = 53, KEY_7 = 55;

    /**
     * Shared by every test class: there is one emulator per JVM, so each test starts from toMenu.
     */
    static ClassLoader loader;
    static Object canvas;

    /** Starts the emulator with the game, once per JVM, and waits for the sound question. */
    static void start() throws Exception {
        // Later calls return at once and keep whatever state the previous test left.
        if (canvas != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Record stores kept in memory, so no scores or progress carry over between runs;
                // the screen is 240x320.
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "wellarel.StartGame"});
            }
        });
        // Daemon, so the JVM can exit when the tests end.
        host.setDaemon(true);
        host.start();
        MIDlet midlet;
        long end = System.currentTimeMillis() + 30000;
        // Polls up to 30 s; if no MIDlet appears, midlet stays null and the next line throws.
        while ((midlet = org.microemu.MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The game's classes must come from this loader; a class named through the test's loader
        // would have separate statics.
        loader = midlet.getClass().getClassLoader();
        canvas = get("StartGame.canvas");
        waitFor("MainCanvas.phase", 2);
        // Phase 2 is the sound question; firstLoad false means loading is done.
        waitFor("MainCanvas.firstLoad", false);
    }

    /** From the sound question: music on, skip the story, and wait until the menu takes keys. */
    static void toMenu() throws Exception {
        start();
        tap(LEFT_SOFT);
        waitFor("MainCanvas.phase", 6);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.phase", 3);
        // 180 is where the menu slide stops and keys start to count.
        waitFor("MainCanvas.menuSlide", 180);
    }

    /** From the main menu: start the given mission and wait until play, with its dialogs closed. */
    static void startMission(int mission) throws Exception {
        set("MainCanvas.unlockedMission", mission);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 8);
        set("MainCanvas.menuIndex", mission);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 10);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.phase", 4, 30000);
        sleep(300);
        closeDialogs();
    }

    static void closeDialogs() throws Exception {
        for (int i = 0; i < 20 && num("MainCanvas.gameState") == 1; i++) {
            tap(KEY_5);
            sleep(200);
        }
        waitFor("MainCanvas.gameState", 0);
    }

    /** Loads another scene of the current mission as a door would, with the player at (x,y). */
    static void goToScene(int scene, int x, int y) throws Exception {
        // Saved before initAllObjects clears the objects, as a door does.
        call("saveSceneState");
        call("initAllObjects");
        set("MainCanvas.sceneId", scene);
        set("MainCanvas.startX", x);
        set("MainCanvas.startY", y);
        set("MainCanvas.menuScreen", 2);
        set("MainCanvas.phase", 3);
        waitFor("MainCanvas.phase", 4, 20000);
        waitFor("MainCanvas.player.posX", x);
        sleep(200);
    }

    /** Puts the player at (x,y) with the camera on him. */
    static void teleport(int x, int y) throws Exception {
        set("MainCanvas.player.posX", x);
        set("MainCanvas.player.posY", y);
        set("MainCanvas.player.mode", 0);
        // State 0 with the camera centred, so the next order starts from a known cursor.
        call("MainCanvas.cursor.setPosition", x, y, 0);
        call("MainCanvas.cursor.centerCamera", true);
        sleep(150);
    }

    /** Cursor on (x,y), showing the given state; 5 is held until the game has taken it, however slow the frame. */
    static void order(int x, int y, int state) throws Exception {
        set("MainCanvas.cursor.posX", x);
        set("MainCanvas.cursor.posY", y);
        // Confirms the cursor shows the expected action before firing; fails after 10 s.
        waitFor("MainCanvas.cursor.currentState", state);
        tap(KEY_5);
    }

    /** Presses a key until the game has taken it (most handlers release it themselves), then releases it. */
    static void tap(int key) throws Exception {
        // keyMask gives the key's bit in keyState; the loop waits for the game to clear it.
        int mask = ((Integer) call("keyMask", key)).intValue();
        press(key);
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5 s and releases anyway.
        while ((num("StartGame.canvas.keyState") & mask) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        release(key);
        // A gap so the next press is seen as a new one.
        sleep(60);
    }

    static void press(int key) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    static void release(int key) throws Exception {
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    static void waitFor(String path, Object value) throws Exception {
        waitFor(path, value, 10000);
    }

    /** Waits until the value at path equals value (compared as text), or fails after timeout ms. */
    static void waitFor(String path, Object value, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // Compared as text so 5 matches an Integer, a byte or a short, and false a Boolean.
        String now = text(get(path));
        while (!now.equals(String.valueOf(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            now = text(get(path));
        }
        assertEquals(path, String.valueOf(value), now);
    }

    static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    static boolean bool(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    static Object get(String path) throws Exception {
        // The first part names a class in wellarel; each later part is a field with at most one
        // [index].
        String[] parts = path.split("\\.");
        Class<?> type = Class.forName("wellarel." + parts[0], true, loader);
        Object value = null;
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i];
            int index = -1;
            if (name.endsWith("]")) {
                index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
                name = name.substring(0, name.indexOf('['));
            }
            // The first field is static, read with a null target.
            value = field(type, name).get(value);
            if (index >= 0) {
                value = Array.get(value, index);
            }
            // Later fields are looked up on the runtime class; a null in the middle of a path ends
            // in NoSuchFieldException.
            type = value == null ? null : value.getClass();
        }
        return value;
    }

    static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        // An owner without a dot is a class, so the field is static.
        Object target = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> type = target == null ? Class.forName("wellarel." + owner, true, loader) : target.getClass();
        Field f = field(type, path.substring(dot + 1));
        // Field.set does not narrow an Integer to byte, so byte fields take setByte.
        if (f.getType() == byte.class) {
            f.setByte(target, ((Number) value).byteValue());
        } else {
            f.set(target, value);
        }
    }

    /** Calls a method on the canvas ("checkMissions") or on the object at a path ("MainCanvas.player.findPath"). */
    static Object call(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        // A name without a dot is a method of the canvas.
        Object target = dot < 0 ? canvas : get(path.substring(0, dot));
        String name = path.substring(dot + 1);
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Matched by name and argument count only; the first found wins, subclass first.
                // invoke unboxes the arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(path);
    }

    /** The given fields of the live objects of one array, sorted, so slot order does not matter. */
    static List<String> live(String array, String test, String... fields) throws Exception {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < Array.getLength(get("MainCanvas." + array)); i++) {
            String at = "MainCanvas." + array + "[" + i + "].";
            if (Boolean.TRUE.equals(call(at + test))) {
                StringBuilder b = new StringBuilder();
                for (String f : fields) {
                    // Fields joined by commas, as "664,56".
                    b.append(b.length() == 0 ? "" : ",").append(get(at + f));
                }
                out.add(b.toString());
            }
        }
        // Text order: "5" before "7", but "100" before "15".
        Collections.sort(out);
        return out;
    }

    static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Arrays become "[a,b]", nested ones too; null becomes "null".
     */
    static String text(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            b.append(i == 0 ? "" : ",").append(text(Array.get(value, i)));
        }
        return b.append(']').toString();
    }
}
