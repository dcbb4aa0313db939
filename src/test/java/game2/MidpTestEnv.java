package game2;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator without a window, for starting the real MIDlets in JUnit: keys in, screen out. */
public final class MidpTestEnv {
    /**
     * Read before the emulator's own properties. "Link" is the address the buy screens request.
     */
    public static final Map<String, String> APP_PROPERTIES = new HashMap<String, String>();
    public static final List<String> PLATFORM_REQUESTS = new ArrayList<String>();
    /**
     * Written on the emulator's threads and read by test threads, hence volatile.
     */
    public static volatile int destroyed;
    private static EmulatorContext context;

    private MidpTestEnv() {
    }

    /**
     * Every test class calls this. Only the first call builds the single emulator context the JVM
     * keeps.
     */
    public static synchronized void init() throws Exception {
        if (context != null) {
            return;
        }
        APP_PROPERTIES.put("Link", "http://localhost/buy");
        APP_PROPERTIES.put("MIDlet-Version", "1.0.0");
        context = new EmulatorContext() {
            private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MidpTestEnv.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Each platform request is recorded instead of opened, so tests can check the buy link.
        // Returning false says the MIDlet need not exit for it.
        Common common = new Common(context) {
            public String getAppProperty(String key) {
                String value = APP_PROPERTIES.get(key);
                return value != null ? value : super.getAppProperty(key);
            }

            public boolean platformRequest(String url) {
                synchronized (PLATFORM_REQUESTS) {
                    PLATFORM_REQUESTS.add(url);
                }
                return false;
            }

            // Counts destructions so tests can wait for them. The trial clock is stopped first so
            // it cannot act on the next game.
            public void notifyDestroyed(MIDletContext midletContext) {
                endTrialClock(Display.getDisplay(midletContext.getMIDlet()).getCurrent());
                destroyed++;
            }
        };
        // Record stores live in memory and vanish with the JVM. The device is 240x320, the size
        // screen() paints.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet",
                "--resizableDevice", "240", "320"));
        common.initParams(params, new DeviceEntry("Resizable device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        // The record store manager is set up only after initParams has chosen the memory store.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // Threads of both the games and the emulator end up here. Only the known paint race is
        // handled; everything else is printed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                if (!restartAfterPaintRace(e)) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * MicroEmulator 2.0.4's EventDispatcher.put() reads its pending paint event under one lock while its own thread
     * clears it under another, so now and then a repaint() from a game's loop throws a NullPointerException inside
     * the emulator and ends that loop. Nothing of the game causes it: the loop of the canvas on screen is started again.
     */
    private static boolean restartAfterPaintRace(Throwable e) {
        StackTraceElement[] at = e.getStackTrace();
        // Handles only a NullPointerException thrown directly inside EventDispatcher.
        if (!(e instanceof NullPointerException) || at.length == 0
                || !at[0].getClassName().equals("org.microemu.device.ui.EventDispatcher")) {
            return false;
        }
        Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        for (int i = 0; i < at.length; i++) {
            // Restarts only if the thread that died was running the run() of the canvas now on
            // screen. Any other loop is left dead and reported.
            if (at[i].getMethodName().equals("run") && at[i].getClassName().equals(current.getClass().getName())) {
                if (current instanceof GameCanvas) {
                    ((GameCanvas) current).startThread();
                } else {
                    // A canvas other than GameCanvas must itself be Runnable, or this cast throws.
                    new Thread((Runnable) current).start();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A phone ends the VM with the MIDlet, and every timer with it; here the JVM goes on to the next test class, so the
     * ended Worms game's trial clock is stopped as the phone would stop it, and cannot send the next game to its splash.
     */
    private static void endTrialClock(Object shown) {
        // Only the Worms canvas has a trial timer. Other displayables pass untouched.
        if (shown instanceof GameCanvas) {
            try {
                Field timer = GameCanvas.class.getDeclaredField("timer");
                timer.setAccessible(true);
                ((Timer) timer.get(shown)).cancel();
            } catch (Exception e) {
                // A missing or renamed field fails loudly rather than leaving a timer running.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts a MIDlet as the emulator does and waits until it has put a canvas on the display. */
    public static MIDletAccess start(MIDlet midlet) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Made current before startApp so that calls made during startApp find this MIDlet.
        MIDletBridge.setCurrentMIDlet(midlet);
        access.startApp();
        // MicroEmulator keeps one MIDlet context per thread; the next MIDlet made on this thread gets a context of its
        // own, so that this one's destruction, which its own game thread may finish later, does not take that one's.
        MIDletBridge.setThreadMIDletContext(null);
        return access;
    }

    public static void press(MIDletAccess access, int keyCode) {
        DisplayAccess display = access.getDisplayAccess();
        // Pressed and released at once. A game that only polls held keys may miss this; hold()
        // covers that case.
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /** Presses each key, waiting between them as a player would. */
    public static void keys(MIDletAccess access, long gapMs, int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            press(access, keyCodes[i]);
            Thread.sleep(gapMs);
        }
    }

    /** Presses a key long enough for a 50 ms game loop to see it held. */
    public static void hold(MIDletAccess access, int keyCode, long ms) throws InterruptedException {
        DisplayAccess display = access.getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        // The 60 ms after release lets a 50 ms loop see the key up before the next press.
        Thread.sleep(60);
    }

    /** Presses each key, held long enough for a 50 ms game loop. */
    public static void tap(MIDletAccess access, int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            // 110 ms spans at least two frames of a 50 ms loop.
            hold(access, keyCodes[i], 110);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        // The condition is tried before the clock, so one that already holds never times out.
        // Exceptions it throws reach the test.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Paints the canvas into a 240x320 image as the phone would show it. */
    public static BufferedImage screen(Canvas canvas) {
        Image image = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        return (BufferedImage) ((J2SEMutableImage) image).getImage();
    }

    /** Number of pixels of one colour (0xRRGGBB) in a region of the screen. */
    public static int count(BufferedImage screen, int rgb, int x, int y, int w, int h) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The alpha byte is masked off, so rgb is given without it.
                if ((screen.getRGB(i, j) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    public static void deleteStore(String name) {
        try {
            // Deleting a store that does not exist throws. That is ignored, so this works on a
            // first run too.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // not there
        }
    }
}
