/*
 * Checks the Options screen, where each row has an On and an Off button. Tapping one sets
 * MainMenu's soundEnabled or vibrationEnabled and redraws the chosen button in PRESSED. The
 * choices are saved when the screen is left and, with a file-backed store, they outlast a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * The On and Off x positions are shared by the sound row and the vibration row.
     */
    static final int SOUND_ON_X = 310, SOUND_OFF_X = 220, SOUND_Y = 110, VIBRATE_Y = 175;

    @Test
    public void optionsToggleByTouchAndShowTheChoice() throws Exception {
        Phone phone = new Phone().toMenu();
        MainMenu menu = phone.midlet.menu;
        phone.tap(270, 130);
        assertEquals(MainMenu.STATE_OPTIONS, menu.state);
        // With a new Phone's memory store, sound starts on.
        assertEquals(MenuTest.PRESSED, phone.pixel(SOUND_ON_X, SOUND_Y));
        phone.tap(SOUND_OFF_X, SOUND_Y);
        assertFalse(menu.soundEnabled);
        assertEquals(MenuTest.PRESSED, phone.pixel(SOUND_OFF_X, SOUND_Y));
        assertEquals(MenuTest.BUTTON, phone.pixel(SOUND_ON_X, SOUND_Y));
        phone.tap(SOUND_OFF_X, VIBRATE_Y);
        assertFalse(menu.vibrationEnabled);
        assertTrue("vibration off leaves sound as it was", !menu.soundEnabled);
        // Leaving Options is what writes the choices back to the Settings store; both RIGHT_SOFT
        // and the tapped Back button are used here.
        phone.key(MenuTest.RIGHT_SOFT);
        assertEquals(MainMenu.STATE_MENU, menu.state);
        phone.tap(270, 130);
        phone.tap(SOUND_ON_X, VIBRATE_Y);
        assertTrue(menu.vibrationEnabled);
        phone.tap(378, 219);
        assertEquals(MainMenu.STATE_MENU, menu.state);
        phone.close();
    }

    @Test
    public void choicesSurviveARestart() throws Exception {
        // The "file" store outlives exiting the MIDlet, unlike the default memory store, so a
        // second Phone reads what the first saved. Flipping whatever sound was keeps the test
        // valid whatever an earlier run left in the file.
        Phone phone = new Phone("file").toMenu();
        boolean sound = phone.midlet.menu.soundEnabled;
        boolean vibration = phone.midlet.menu.vibrationEnabled;
        phone.tap(270, 130);
        phone.tap(sound ? SOUND_OFF_X : SOUND_ON_X, SOUND_Y);
        phone.key(MenuTest.RIGHT_SOFT);
        phone.close();

        phone = new Phone("file").toMenu();
        assertEquals(!sound, phone.midlet.menu.soundEnabled);
        assertEquals(vibration, phone.midlet.menu.vibrationEnabled);
        phone.tap(270, 130);
        // prepareOptions loads record 1 before the screen opens, so the saved choice already shows
        // as pressed.
        assertEquals(MenuTest.PRESSED, phone.pixel(sound ? SOUND_OFF_X : SOUND_ON_X, SOUND_Y));
        phone.close();
    }
}
