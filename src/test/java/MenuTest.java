/*
 * Drives the main menu through Phone with taps, drags and key codes, and checks MainMenu's fields
 * and the colours of the painted canvas. Each test builds its own Phone, usually skipped to the
 * menu by toMenu, and close exits the MIDlet after every test, so the next test starts with a new
 * one. Coordinates assume the 400 by 240 screen that Phone asks for. A pixel read repaints the
 * canvas, so it shows the state at the moment of the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * Arrow, select and right soft key codes as the host delivers them; digit keys such as '2' and
     * '8' are sent as their character codes instead.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, RIGHT_SOFT = -7;
    /**
     * Fill colours read at a button's centre: BUTTON for an idle button, PRESSED for one held down
     * or selected by keys.
     */
    static final int BUTTON = 0x8B0000, PRESSED = 0xFFD700;

    private Phone phone;

    /**
     * Runs after every test, failing ones too, so no MIDlet is left running when the next test
     * starts another.
     */
    @After
    public void close() {
        phone.close();
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception {
        phone = new Phone();
        MainMenu menu = phone.midlet.menu;
        // The intro state is already current when Phone's constructor returns; the later checks
        // wait on state changes rather than on time, since the intro moves on by itself.
        assertEquals(MainMenu.STATE_MENU_INTRO, menu.state);
        assertEquals(0x1E90FF, phone.pixel(200, 120));
        Phone.waitFor(() -> menu.state == MainMenu.STATE_MENU_INTRO_SHOW);
        // assertColour allows a few steps a channel, because this image does not keep its exact
        // colours.
        phone.assertColour(0x003366, 200, 120);
        // timer -1 means the menu was reached without a key skip, so no item is selected; after
        // toMenu the same field holds the selected item.
        Phone.waitFor(() -> menu.state == MainMenu.STATE_MENU && menu.timer == -1);
        assertEquals(BUTTON, phone.pixel(270, 90));
        // The intro makes the game, so it exists before New game is chosen.
        assertTrue(phone.midlet.game != null);
    }

    @Test
    public void menuButtonsShowPressedAndActOnRelease() throws Exception {
        phone = new Phone().toMenu();
        MainMenu menu = phone.midlet.menu;
        // Pressing only draws the button in PRESSED; the menu acts on release, which is why the
        // state is unchanged between press and release.
        phone.press(270, 130);
        assertEquals(PRESSED, phone.pixel(270, 130));
        assertEquals(MainMenu.STATE_MENU, menu.state);
        phone.release(270, 130);
        assertEquals(MainMenu.STATE_OPTIONS, menu.state);
        // (378, 219) is the bottom-right button: Back in Options, Help and About, and Exit on the
        // main menu.
        phone.tap(378, 219);
        assertEquals(MainMenu.STATE_MENU, menu.state);
        phone.tap(270, 170);
        assertEquals(MainMenu.STATE_HELP, menu.state);
        phone.tap(378, 219);
        phone.press(270, 90);
        phone.release(10, 10);
        assertEquals("a release off the button does nothing", MainMenu.STATE_MENU, menu.state);
        phone.tap(270, 90);
        // canvas.mode 1 shows the game and 0 the menu, which showMenu sets.
        assertEquals(1, phone.midlet.canvas.mode);
    }

    @Test
    public void aboutShowsItsImageUntilBack() throws Exception {
        phone = new Phone().toMenu();
        phone.tap(270, 210);
        assertEquals(MainMenu.STATE_ABOUT, phone.midlet.menu.state);
        assertEquals(0xE8D8A8, phone.pixel(290, 100));
        phone.tap(378, 219);
        assertEquals(MainMenu.STATE_MENU, phone.midlet.menu.state);
    }

    @Test
    public void helpScrollsByDragAndKeysWithArrows() throws Exception {
        phone = new Phone().toMenu();
        MainMenu menu = phone.midlet.menu;
        phone.tap(270, 170);
        assertEquals(MainMenu.STATE_HELP, menu.state);
        phone.assertColour(0x5A1010, 200, 208);
        // Dragging from y 150 to 100 scrolls the text by the 50 pixels dragged, and the point at
        // (200, 208) turns from the dark colour to white.
        phone.press(100, 150);
        phone.drag(100, 100);
        phone.release(100, 100);
        assertEquals(50, menu.helpScroll);
        assertEquals(0xFFFFFF, phone.pixel(200, 208));
        phone.key('2');
        // '2' moves back by one TextUtil.lineHeight, so the step follows the font rather than a
        // fixed number.
        assertEquals(50 - TextUtil.lineHeight, menu.helpScroll);
        phone.key(DOWN);
        assertEquals("the text already fits the view", 50 - TextUtil.lineHeight, menu.helpScroll);
        phone.press(100, 100);
        phone.drag(100, 300);
        // A 200-pixel drag down would pass the top, so helpScroll stops at 0 instead of going
        // negative.
        assertEquals(0, menu.helpScroll);
        phone.key(RIGHT_SOFT);
        assertEquals(MainMenu.STATE_MENU, menu.state);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = new Phone().toMenu();
        MPMidlet midlet = phone.midlet;
        phone.tap(378, 219);
        // Exit ends the MIDlet through the host, so the test waits until the host no longer
        // reports it as current; by then destroyApp has cleared menu.thread.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(midlet.menu.thread);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void menuKeysMoveOverTheItemsShownAndSelect() throws Exception {
        phone = new Phone().toMenu();
        MainMenu menu = phone.midlet.menu;
        // timer holds the selected index: 1 New game, 2 Options, 5 Exit. UP or '2' moves up and
        // DOWN or '8' moves down, wrapping at both ends; with no saved game, Continue at 0 is left
        // out, so the range is 1 to 5.
        assertEquals("skipping the intro selects New game", 1, menu.timer);
        assertEquals(PRESSED, phone.pixel(270, 90));
        phone.key(UP);
        assertEquals("up from the first item wraps to Exit", 5, menu.timer);
        phone.key(DOWN);
        assertEquals(1, menu.timer);
        phone.key(UP);
        phone.key('2');
        phone.key('8');
        assertEquals("down reaches Exit", 5, menu.timer);
        phone.key(DOWN);
        phone.key('8');
        assertEquals(2, menu.timer);
        assertEquals(PRESSED, phone.pixel(270, 130));
        phone.key(SELECT);
        assertEquals(MainMenu.STATE_OPTIONS, menu.state);
    }
}
