import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it makes the canvas and the menu, whose intro then makes the game.
 */
public final class MPMidlet extends MIDlet {

    MainMenu menu;
    FerryGame game;
    GameView canvas;
    RecordStore settingsStore;
    byte[] settingsData;

    public void startApp() {
        // The host calls startApp again when it resumes the MIDlet; the screens are made once.
        if (canvas == null) {
            canvas = new GameView();
            menu = new MainMenu(this, canvas, false);
            canvas.menu = menu;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        setPaused(true);
    }

    public void destroyApp(boolean unconditional) {
        // Clearing the thread fields ends the menu and game loops.
        menu.thread = null;
        if (game != null) {
            game.thread = null;
        }
    }

    public void setPaused(boolean paused) {
        if (game != null) {
            game.paused = paused;
        }
    }

    /**
     * Opens the main menu over a paused game, with Continue when the game can go on.
     */
    public void showMenu(boolean withContinue) {
        setPaused(true);
        menu.hasSavedGame = withContinue;
        menu.setState((byte) MainMenu.STATE_MENU);
        menu.timer = -1;
        canvas.mode = 0;
    }

    /**
     * The options screen starts from the choices saved in record 1 of "Settings" (sound, then
     * vibration), where leaving it saves them again.
     */
    public void prepareOptions() {
        try {
            settingsStore = RecordStore.openRecordStore("Settings", true);
            settingsData = settingsStore.getRecord(1);
            settingsStore.closeRecordStore();
            menu.soundEnabled = settingsData[0] != 0;
            menu.vibrationEnabled = settingsData[1] != 0;
        } catch (Exception e) {
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
