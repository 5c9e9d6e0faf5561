import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MPMidlet in MicroEmulator's headless host, in this JVM, and hands it
 * pointer and key events through the host's display, as the emulator's window does.
 */
final class Phone {

    final MPMidlet midlet;
    private final DisplayAccess display;

    Phone() throws Exception {
        this("memory");
    }

    Phone(String rms) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "400", "240",
            "--appclassloader", "system", "MPMidlet"});
        waitFor(() -> {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != before && now instanceof MPMidlet && ((MPMidlet) now).menu != null;
        });
        midlet = (MPMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Skips the intro with keys, as a player does, and waits for the main menu. */
    Phone toMenu() throws Exception {
        key('0');
        waitFor(() -> midlet.menu.state == MainMenu.STATE_MENU_INTRO_SHOW && midlet.menu.timer > 5);
        key('0');
        // setState sets the state first and lays out the buttons after; the skip then selects.
        waitFor(() -> midlet.menu.state == MainMenu.STATE_MENU && midlet.menu.timer == 1);
        return this;
    }

    void key(int code) throws Exception {
        down(code);
        up(code);
    }

    void down(int code) throws Exception {
        display.keyPressed(code);
        settle();
    }

    void up(int code) throws Exception {
        display.keyReleased(code);
        settle();
    }

    void press(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        settle();
    }

    void drag(int x, int y) throws Exception {
        display.pointerDragged(x, y);
        settle();
    }

    void release(int x, int y) throws Exception {
        display.pointerReleased(x, y);
        settle();
    }

    void tap(int x, int y) throws Exception {
        press(x, y);
        release(x, y);
    }

    /** The host queues input; a call queued behind it runs once the canvas has handled it. */
    private void settle() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        handled.await(2, TimeUnit.SECONDS);
    }

    /** Paints the canvas into an image and returns the colour at x, y. */
    int pixel(int x, int y) {
        Image image = Image.createImage(400, 240);
        midlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** JPEG keeps a colour only within a few steps a channel. */
    void assertColour(int expected, int x, int y) {
        int actual = pixel(x, y);
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 4) {
                throw new AssertionError(Integer.toHexString(expected) + " expected at " + x + "," + y
                    + " but was " + Integer.toHexString(actual));
            }
        }
    }

    void close() {
        midlet.exitApp();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
