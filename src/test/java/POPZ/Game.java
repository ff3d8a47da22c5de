package POPZ;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game as the emulator runs it: its classes are loaded through MicroEmulator's MIDlet class
 * loader (which routes the game's resource reads to target/classes) on a headless device with an
 * in-memory record store. Frames are painted into a 240x320 image, keys go to the canvas.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53;
    private static Object midlet;
    /** The last URL the MIDlet asked the phone to open (platformRequest). */
    static volatile String requestedUrl;
    final Class<?> canvasClass;
    final Object canvas;
    final Image screen;
    final Graphics graphics;

    Game() throws Exception {
        if (midlet == null) {
            Common emulator = new Common(new EmulatorContext() {
                final DeviceDisplay display = new J2SEDeviceDisplay(this);
                final DisplayComponent screen = new DisplayComponent() {
                    public void addDisplayRepaintListener(DisplayRepaintListener l) {}
                    public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
                    public void repaintRequest(int x, int y, int w, int h) {}
                    public MutableImage getDisplayImage() { return null; }
                };
                public DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return new J2SEInputMethod(); }
                public FontManager getDeviceFontManager() { return new J2SEFontManager(); }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public java.io.InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { requestedUrl = url; return false; }
            });
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--propertiesjad");
            args.add("POPZ.jad");
            args.add("POPZ.GloftPOPZ");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
        canvas = field(midlet.getClass(), "canvas").get(midlet);
        canvasClass = canvas.getClass();
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(canvasClass, name).get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(canvasClass, name).set(null, value);
    }

    Object call(String name, Object... args) throws Exception {
        return invoke(canvas, name, args);
    }

    /** Calls a method of a game object (static ones too) by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(m.getModifiers() % 16 >= 8 ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class of the game, as the emulator's class loader loaded it (e.g. POPZ.Actor). */
    Class<?> type(String name) throws Exception {
        return canvasClass.getClassLoader().loadClass(name);
    }

    /** A field of a game object, or a static field when target is a Class. */
    static Object of(Object target, String name) throws Exception {
        return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
    }

    static void put(Object target, String name, Object value) throws Exception {
        if (target instanceof Class) {
            field((Class<?>) target, name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /** An int field of the player Actor. */
    int player(String name) throws Exception {
        return ((Number) of(get("player"), name)).intValue();
    }

    /** Whether the pixel at x, y of the last painted frame has about this colour (0xRRGGBB). */
    boolean shows(int colour, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb[0] >> shift & 255) - (colour >> shift & 255)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** Whether the MIDlet was destroyed (after notifyDestroyed the emulator runs its launcher). */
    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    int state() throws Exception {
        return getInt("state");
    }

    /** Paints n frames, as the game loop's repaints do. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("paint", graphics);
        }
    }

    /** Paints frames until the state is s, at most max frames; returns whether it got there. */
    boolean until(int s, int max) throws Exception {
        for (int i = 0; i < max && state() != s; i++) {
            frames(1);
        }
        return state() == s;
    }

    /** Presses and releases a key, with a frame in between so the game sees it held. */
    void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        frames(1);
        call("keyReleased", keyCode);
        frames(1);
    }

    /** In a menu with the cursor on its first item: moves down to the item at index and selects it. */
    void select(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Back to the main menu with no level loaded, as quitting a game does. */
    void quitToMenu() throws Exception {
        call("resetGame");
        call("setState", 2);
    }

    /** From the main menu: Play, the level loading to its end, 5, and the frames that drop input. */
    void startPlay() throws Exception {
        quitToMenu();
        select(1);
        frames(102);
        press(FIRE);
        frames(2);
    }

    /** Holds right until the player reaches x, skipping story pages; false if max frames pass. */
    boolean walkRight(int x, int max) throws Exception {
        for (int i = 0; i < max && player("posX") < x && (state() == 8 || state() == 21); i++) {
            if (state() == 21) {
                press(RIGHT_SOFT);
            }
            call("keyPressed", RIGHT);
            frames(1);
        }
        call("keyReleased", RIGHT);
        return player("posX") >= x;
    }

    /** From the start to the main menu: boot, sound prompt (yes), boot loading, title, 5. */
    void toMainMenu() throws Exception {
        until(26, 200);
        press(LEFT_SOFT);
        until(18, 200);
        press(FIRE);
    }
}
