/*
 * Plays FerryGame through Phone and sets its private fields by reflection, so catches, misses,
 * hazards, level goals and game over happen without waiting for chance. newGame starts each test
 * from New game with a memory store, deletes the sound file and captures standard output; close
 * exits and restores System.out. Sound and vibration are judged only by their traces:
 * target/sound.raw becoming non-empty, and a startVibra line printed by DeviceControl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, SELECT = -5, RIGHT_SOFT = -7;
    /**
     * Deleted before each test, so any content it has was written during that test.
     */
    static final File SOUND = new File("target/sound.raw");

    private Phone phone;
    private FerryGame game;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void newGame() throws Exception {
        console = System.out;
        // Autoflush makes each printed line readable in out at once, while the game keeps running.
        System.setOut(new PrintStream(out, true));
        SOUND.delete();
        phone = new Phone().toMenu();
        phone.tap(270, 90);
        game = phone.midlet.game;
        assertEquals(1, phone.midlet.canvas.mode);
    }

    @After
    public void close() {
        phone.close();
        System.setOut(console);
    }

    /**
     * The game's counters are bytes or ints, so they are read through Number.
     */
    private int get(String field) throws Exception {
        return ((Number) Phone.get(game, field)).intValue();
    }

    /** Puts a drop just under the water line, away from the boat, as if it had fallen there. */
    private Button fallen(int slot, int kind) throws Exception {
        // The slot is overwritten whatever the game had there. With falling left true, the game
        // itself finds a drop under the water at x 350, away from the boat, and handles it as a
        // real miss.
        Button drop = ((Button[]) Phone.get(game, "drops"))[slot];
        drop.kind = (byte) kind;
        drop.x = 350;
        drop.y = get("waterY") + 15;
        drop.speed = 3;
        drop.frame = 7;
        drop.falling = true;
        drop.active = true;
        return drop;
    }

    /** Drops hazard 1 onto the boat's hull while it carries three, and lets the game land it. */
    private void hazardOnBoat() throws Exception {
        // Three type-0 passengers, with -1 for the empty seats. The hazard is placed at boatX +
        // 20, one pixel above the water, so it hits the hull on the next step.
        Phone.set(game, "carriedTypes", new byte[] {0, 0, 0, -1, -1});
        Phone.set(game, "carriedCount", 3);
        Phone.set(game, "hazardX", game.boatX + 20);
        Phone.set(game, "hazardY", get("waterY") - 1);
        Phone.set(game, "hazardIndex", (byte) 1);
        // hazardIndex returns to -1 once the hazard has landed.
        Phone.waitFor(() -> get("hazardIndex") == -1);
    }

    @Test
    public void boatFollowsTapsDragsAndHeldKeys() throws Exception {
        phone.tap(300, 150);
        // A tap moves the boat over several frames until boatX equals the tap's x, so the test
        // waits; a drag sets it at once, so that is asserted straight away.
        Phone.waitFor(() -> game.boatX == 300);
        phone.press(300, 150);
        phone.drag(150, 150);
        assertEquals(150, game.boatX);
        phone.release(150, 150);
        phone.down('6');
        Phone.waitFor(() -> game.boatX > 200);
        phone.up('6');
        // steer back at 0 on key release shows the release stops the steering.
        assertEquals(0, game.steer);
        int x = game.boatX;
        phone.down(LEFT);
        Phone.waitFor(() -> game.boatX < x - 50);
        phone.up(LEFT);
        assertEquals(0, game.steer);
    }

    @Test
    public void caughtParachutistsRideToTheShoreAndScore() throws Exception {
        // The pointer stays down and the boat is dragged under each falling drop not yet caught,
        // until one lands in it; splashing marks a drop already caught.
        phone.press(game.boatX, 150);
        Button[] drops = (Button[]) Phone.get(game, "drops");
        Phone.waitFor(() -> {
            for (Button drop : drops) {
                if (drop.active && drop.falling && !drop.splashing) {
                    phone.drag(drop.x + 10, 150);
                }
            }
            return get("carriedCount") > 0;
        });
        phone.release(game.boatX, 150);
        assertEquals(1, get("carriedCount"));
        Phone.waitFor(() -> SOUND.length() > 0);
        assertEquals(0, get("score"));
        phone.press(game.boatX, 150);
        phone.drag(20, 150);
        Phone.waitFor(() -> get("score") > 0);
        // Dragging to x 20 brings the boat ashore, where the one passenger is delivered:
        // carriedCount goes from 1 to 0, score to 30, and health stays 50.
        assertEquals(30, get("score"));
        assertEquals(0, get("carriedCount"));
        assertEquals(50, get("health"));
    }

    @Test
    public void missedParachutistCostsHealthAndABoxDoesNot() throws Exception {
        Button man = fallen(13, 0);
        Button box = fallen(14, 4);
        // Read at once, while both drops still sit where fallen put them.
        assertEquals("ripple where it fell", 0xDDEEFF, phone.pixel(362, 215));
        Phone.waitFor(() -> !man.falling && !box.falling);
        // Health goes from 50 to 49 because only the parachutist counts; the box, kind 4, costs
        // nothing.
        assertEquals(49, get("health"));
        Phone.waitFor(() -> SOUND.length() > 0);
        // Both then sink for Button's 20 steps and free their slots.
        Phone.waitFor(() -> !man.active && !box.active);
    }

    @Test
    public void hazardFallsOnceAFrameThenChangesTheBoatAndVibrates() throws Exception {
        Phone.set(game, "hazardX", 380);
        Phone.set(game, "hazardY", 0);
        Phone.set(game, "hazardIndex", (byte) 0);
        int tick = get("tick");
        Thread.sleep(500);
        // Starting from y 0, after 500 ms hazardY matches the ticks passed within 2, so the hazard
        // falls a pixel a tick even though pixel() and the host paint more often.
        assertEquals("a pixel a game frame, however often it is painted", get("tick") - tick, get("hazardY"), 2);
        hazardOnBoat();
        // The hazard cuts capacity to 1, so of the three carried, two are lost at one health each:
        // 50 to 48, with 1 left aboard.
        assertEquals(1, get("capacity"));
        assertEquals(0, game.boatType);
        assertEquals("two passengers lost", 48, get("health"));
        assertEquals(1, get("carriedCount"));
        // DeviceControl prints the request, and newGame's redirect catches it in out.
        assertTrue(out.toString().contains("startVibra(50, 1000)"));
    }

    @Test
    public void soundAndVibrationOffSilenceTheGame() throws Exception {
        // (379, 20) opens the menu over the game, (270, 127) Options, the two taps at x 220 turn
        // sound and vibration off, Back returns, and (270, 43) is Continue.
        phone.tap(379, 20);
        phone.tap(270, 127);
        phone.tap(220, 110);
        phone.tap(220, 175);
        phone.tap(378, 219);
        phone.tap(270, 43);
        assertFalse(game.paused);
        Button man = fallen(13, 0);
        Phone.waitFor(() -> !man.active);
        assertEquals(49, get("health"));
        hazardOnBoat();
        assertEquals(0, game.boatType);
        // With sound off the file is never made, and with vibration off nothing is printed.
        assertFalse(SOUND.exists());
        assertFalse(out.toString().contains("startVibra"));
    }

    @Test
    public void levelGoalShowsTheBannerAndDropsComeFaster() throws Exception {
        assertEquals(80, get("dropInterval"));
        Phone.set(game, "peopleDelivered", get("levelGoal") + 1);
        // Passing the goal raises level to 1 and cuts dropInterval from 80 to 75.
        Phone.waitFor(() -> get("level") == 1);
        assertTrue((Boolean) Phone.get(game, "levelCompleted"));
        assertEquals(75, get("dropInterval"));
    }

    @Test
    public void pauseAndHostPauseStopTheSameGameUntilContinue() throws Exception {
        phone.tap(379, 20);
        assertEquals(0, phone.midlet.canvas.mode);
        assertTrue(phone.midlet.menu.hasSavedGame && game.paused);
        int tick = get("tick");
        Thread.sleep(200);
        // tick unchanged over 200 ms shows the loop stops counting while paused.
        assertEquals(tick, get("tick"));
        phone.tap(270, 43);
        assertEquals(1, phone.midlet.canvas.mode);
        // Continue resumes the same FerryGame, not a new one.
        assertSame(game, phone.midlet.game);
        Phone.waitFor(() -> get("tick") > tick);
        phone.key(RIGHT_SOFT);
        assertTrue(game.paused);
        phone.key(DOWN);
        // showMenu leaves timer at -1, so DOWN selects 0, which is Continue now that a game is
        // saved.
        assertEquals("Continue is the first item", 0, phone.midlet.menu.timer);
        phone.key(SELECT);
        assertFalse(game.paused);
        // Showing another screen hides the canvas and pauses the game; showing the canvas again
        // resumes it, and a host pauseApp pauses it too.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> game.paused);
        Display.getDisplay(phone.midlet).setCurrent(phone.midlet.canvas);
        Phone.waitFor(() -> !game.paused);
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue(game.paused);
    }

    @Test
    public void gameOverShowsTheEndScreenUntilPlayAgainOrBack() throws Exception {
        // Health 0 ends the game on its next step.
        Phone.set(game, "health", 0);
        Phone.waitFor(() -> game.finished);
        assertEquals(0xE8D8A8, phone.pixel(160, 40));
        // (250, 155) is Play again: the same game restarts with health 50.
        phone.tap(250, 155);
        assertFalse(game.finished);
        assertEquals(50, get("health"));
        Phone.set(game, "health", 0);
        Phone.waitFor(() -> game.finished);
        // Back after game over leaves no saved game, so the menu has no Continue.
        phone.tap(378, 219);
        assertEquals(0, phone.midlet.canvas.mode);
        assertFalse(phone.midlet.menu.hasSavedGame);
    }

    @Test
    public void endScreenKeysChooseAndSelect() throws Exception {
        Phone.set(game, "health", 0);
        Phone.waitFor(() -> game.finished);
        // -1 means nothing is selected yet; DOWN selects 0, Play again, and '2' selects 1, the
        // Back button at (378, 219).
        assertEquals(-1, game.menuSelection);
        phone.key(DOWN);
        Thread.sleep(100);
        assertEquals("the game loop keeps the choice", 0, game.menuSelection);
        assertEquals(0x7FFFD4, phone.pixel(250, 155));
        phone.key('2');
        assertEquals(1, game.menuSelection);
        assertEquals(MenuTest.PRESSED, phone.pixel(378, 219));
        phone.key(SELECT);
        assertEquals(0, phone.midlet.canvas.mode);
        assertFalse(phone.midlet.menu.hasSavedGame);
        phone.key(DOWN);
        // On the menu, DOWN and SELECT start play again.
        phone.key(SELECT);
        assertEquals(1, phone.midlet.canvas.mode);
        Phone.set(game, "health", 0);
        Phone.waitFor(() -> game.finished);
        phone.key(UP);
        // UP from no selection also lands on Play again, and '5' chooses it like SELECT.
        phone.key('5');
        assertFalse(game.finished);
        assertEquals(50, get("health"));
    }
}
