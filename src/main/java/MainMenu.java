/*
 * Runs the game's front menu as a state machine driven by a background thread and by key events.
 * The thread ticks about every 100 ms, counting through the splash intro in timer, creating the
 * game partway through the second intro stage and then moving to the menu; it repaints the canvas
 * on every tick. Once the menu shows, timer is reused as the index of the selected item, which
 * handleKey moves and activateItem acts on. setState loads each screen's images and labels, and
 * the sound and vibration choices persist as two booleans in record 1 of the "Settings" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenu implements Runnable {

    private MPMidlet midlet;
    Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                  Font.SIZE_SMALL);
    Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                   Font.SIZE_SMALL);

    /** true if the menu offers to continue a game */
    public boolean hasSavedGame = false;

    /** true if sound's enabled */
    public boolean soundEnabled = true;

    /** true if vibration's enabled */
    public boolean vibrationEnabled = true;

    /**
     * Holds one of the STATE_ constants declared below; changed through setState.
     */
    public int state = 0;

    public Thread thread;

    public Image titleImage, splashImage;
	public int screenWidth = 400;
	public int screenHeight= 240;
	/**
	 * Tick counter during the two intro states; in STATE_MENU, the selected item index, from 0 for
	 * Continue to 5 for Exit, or -1 for none.
	 */
	public byte timer =  0;
    /**
     * Number of menu items shown, 6 with a saved game and 5 without, so the visible indexes run
     * from 6 - itemCount to 5.
     */
    private byte itemCount =  0;
    private String[] menuItems;
    private Image[] menuFontImages;
    Image[] titleImages;
    Image menuBackground;
    Image[] arrowImages;
    private GameView canvas;
    String helpText = "The hapless paratroopers will drown if they fall into the water. Use the humble boats to rescue them and row them to the shore. You have limited life-line to accomplish your mission. "
            +"\nMany other things are falling along with the paratroopers, some are good to catch and \nsome not.";
    /**
     * helpTextLength is the help text's height in pixels; helpScroll is the current scroll offset,
     * moved in lineHeight steps.
     */
    int helpTextLength, helpScroll;

    Button2 continueButton, newGameButton, optionsButton, helpButton, aboutButton;
    Button2 soundOnButton, soundOffButton, vibrateOnButton, vibrateOffButton, backButton;

    private RecordStore recordStore;
    private boolean initialized = false;
    int lastDragY, spareY;

    public MainMenu(MPMidlet midlet, GameView canvas, boolean continueStatus) {

        byte[] menuFontTable = {17, 17, 17, 17, 17,
                               17, 17, 17, 5, 17,
                               17, 17, 21, 17, 17,
                               17, 17, 17, 17, 17,
                               17, 17, 21, 17, 17,
                                            17, };
        String[] menuText = {"CONTINUE", "NEW   GAME", "OPTIONS", "HELP", "ABOUT", "EXIT", "SOUND   OFF", "SOUND   ON", "VIBRATION   OFF", "VIBRATION   ON"  };
        this.smallFont.getHeight();
        this.midlet = midlet;
        hasSavedGame = false;
        this.canvas = canvas;
        // Resets timer to 0 before the thread starts, so the intro count begins from zero.
        setState((byte)MainMenu.STATE_MENU_INTRO);


        // All loads share one try block: if any image is missing, the loads after it are skipped
        // and helpTextLength stays 0.
        try {
            titleImage = Image.createImage("/logo.png");
            this.splashImage = Image.createImage("/splash.jpg");
			menuFontImages = new Image[20];
			menuFontImages[0] =  Image.createImage("/menufont_n.png");
            menuFontImages[1] =  Image.createImage("/menufont_h.png");
            titleImages = new Image[3];
            titleImages[0] = Image.createImage("/option_title.png");
            titleImages[2] = Image.createImage("/help_title.png");
			arrowImages = new Image[1];
			arrowImages[0] =  Image.createImage("/arrow.png");
            // Wraps at screenWidth - 110, which is 290 pixels on the default 400-wide screen; the
            // line count times lineHeight gives the height that limits scrolling.
            helpTextLength = TextUtil.countLines(helpText, TextUtil.smallFont,screenWidth-110);
            helpTextLength *= TextUtil.lineHeight;
            helpScroll = 0;
        } catch (Exception e) {
            System.out.println("Error in image loading");
        }
        // Started last, so run sees every field above already set.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stores the same FerryGame in both the midlet and the canvas, so both act on one instance.
     */
    private synchronized void createGame() {
        midlet.game = new FerryGame(midlet, canvas);
        canvas.game = midlet.game;
    }
    public static final int  STATE_MENU_INTRO = 0;
    public static final int  STATE_MENU_INTRO_SHOW = 1;
    public static final int  STATE_MENU = 2;
    public static final int  STATE_OPTIONS = 3;
    public static final int  STATE_HELP = 4;
    public static final int  STATE_ABOUT = 5;

    public  final void run() {
        Thread currentThread = Thread.currentThread();
        // The loop ends once thread no longer refers to this thread, for example after it is set
        // to null.
        while (currentThread == thread) {
            try {
                long sTime = System.currentTimeMillis();
                if (state == STATE_MENU_INTRO) {
                    System.out.println("===================");
					// Counts to 26 ticks, about 2.6 seconds, before switching to the second intro
					// stage.
					timer++;
                    if (timer > 25) {
                        setState((byte) STATE_MENU_INTRO_SHOW);
                        timer = 0;
                    }
                } else if (state == STATE_MENU_INTRO_SHOW) {
                    timer ++;
                    // The game is created on tick 4 of the intro show. After 21 ticks the menu
                    // opens with timer -1, so no item is selected. The first down press then
                    // selects the first item shown.
                    if(timer == 4) {
                        createGame();
                    }
                    else if (timer > 20) {
                        setState((byte) STATE_MENU);
                        timer = -1;
                    }
                }

                canvas.repaint();
                long sleepTime;
                // Sleeps only for the rest of the 100 ms tick: work that took 30 ms leads to a 70
                // ms sleep, and work over 100 ms leads to no sleep.
                if ((sleepTime = System.currentTimeMillis() - sTime) < 100L) {
                    Thread.sleep(100L - sleepTime);
                }
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        } // end of loop
    }

   public final void saveSettings() {
          try {
              // Opens the store, creating it if it does not exist yet.
              recordStore = RecordStore.openRecordStore("Settings", true);

              // The size given is only an initial capacity; the record holds two bytes, sound then
              // vibration, the same order setState reads them in.
              ByteArrayOutputStream byteOut = new ByteArrayOutputStream(4 *
                  WORDS_PER_RECORD);
              DataOutputStream dataOut = new DataOutputStream(byteOut);

              dataOut.writeBoolean(soundEnabled);
              dataOut.writeBoolean(vibrationEnabled);

              dataOut.flush();
              dataOut.close();
              byte[] data = byteOut.toByteArray();
              dataOut.close();

              // Overwrites record 1 once any record exists; otherwise it adds the first record,
              // which a new store numbers 1.
              if (recordStore.getNumRecords() > 0) {
                  recordStore.setRecord(1, data, 0, data.length);
              } else {
                  recordStore.addRecord(data, 0, data.length);
              }

              recordStore.closeRecordStore();
          } catch (Exception re) {
              re.printStackTrace();
          }
      }

    /**
     * Used only to size the initial output buffers.
     */
    private final static byte WORDS_PER_RECORD = 15;

    /**
     * Switches to state st and prepares it: the intro states reset timer, the menu loads its
     * background and buttons, and the other screens fill menuItems with their labels.
     */
    public final void setState(byte st) {
        state = st;
        switch (st) {
        case STATE_MENU_INTRO:
            timer = 0;
            break;


        case STATE_MENU_INTRO_SHOW: {
            timer = 0;
            titleImage = null;
            // Reads the settings into the midlet's menu object. With no record yet, both choices
            // default to true and are written as the first record.
            MainMenu menu = midlet.menu;
            try {
                menu.recordStore = RecordStore.openRecordStore("Settings", true);

                if(menu.recordStore.getNumRecords() > 0) {
                    byte[] setStatus = menu.recordStore.getRecord(1);
                    DataInputStream dataIN = new DataInputStream(new ByteArrayInputStream(setStatus));

                    menu.soundEnabled = dataIN.readBoolean();
                    menu.vibrationEnabled = dataIN.readBoolean();
                    dataIN.close();
                }
                else {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(4 *
                        MainMenu.WORDS_PER_RECORD);
                    DataOutputStream dataOut = new DataOutputStream(byteOut);

                    menu.soundEnabled = true;
                    menu.vibrationEnabled = true;

                    dataOut.writeBoolean(menu.soundEnabled);
                    dataOut.writeBoolean(menu.vibrationEnabled);
                    dataOut.flush();
                    dataOut.close();
                    byte[] data = byteOut.toByteArray();
                    dataOut.close();

                    menu.recordStore.addRecord(data, 0, data.length);
                }
                menu.recordStore.closeRecordStore();

            } catch (Exception re) {
                re.printStackTrace();
            }
        }
            break;
        case STATE_MENU:
            // The splash is not needed once the menu shows, so it is released.
            if(splashImage != null) {
                splashImage = null;
            }
            try {
                menuBackground = Image.createImage("/menubg.jpg");
                // Buttons are built only on the first entry; later entries only reposition them.
                if(continueButton == null) {
                    continueButton = new Button2(0, 0, "/menu/continue0.png", "/menu/continue1.png");
                    newGameButton = new Button2(0, 0, "/menu/play0.png", "/menu/play1.png");
                    optionsButton = new Button2(0, 0, "/menu/option0.png", "/menu/option1.png");
                    helpButton = new Button2(0, 0, "/menu/help0.png", "/menu/help1.png");
                    aboutButton = new Button2(0, 0, "/menu/about0.png", "/menu/about1.png");
                    backButton = new Button2(357, 198, "/menu/back0.png", "/menu/back1.png");
                    soundOnButton = new Button2(268, 80, "/menu/soundon0.png", "/menu/soundon1.png");
                    soundOffButton = new Button2(178, 80, "/menu/soundoff0.png", "/menu/soundoff1.png");
                    vibrateOnButton = new Button2(268, 80 + 65, "/menu/vibrateon0.png", "/menu/vibrateon1.png");
                    vibrateOffButton = new Button2(178, 80 + 65, "/menu/vibrateoff0.png", "/menu/vibrateoff1.png");
                }
            } catch(Exception e) {      }

            if(hasSavedGame) {
                itemCount = 6;
            } else {
                itemCount = 5;
            }
            // Buttons are centred on x = 270, so a 120-wide button gets posX 210. With a saved
            // game they stack from y = 25 in 42-pixel steps (25, 67, 109, 151, 193); without one,
            // Continue is not placed and the rest start at y = 72 in 40-pixel steps.
            if(hasSavedGame) {
                continueButton.setPosition(270 - continueButton.width/2, 25);
                newGameButton.setPosition(270 - newGameButton.width/2, continueButton.posY + 42);
                optionsButton.setPosition(270 - optionsButton.width/2, newGameButton.posY + 42);
                helpButton.setPosition(270 - helpButton.width/2, optionsButton.posY + 42);
                aboutButton.setPosition(270 - aboutButton.width/2, helpButton.posY + 42);
            } else {
                newGameButton.setPosition(270 - newGameButton.width/2,72);
                optionsButton.setPosition(270 - optionsButton.width/2, newGameButton.posY + 40);
                helpButton.setPosition(270 - helpButton.width/2, optionsButton.posY + 40);
                aboutButton.setPosition(270 - aboutButton.width/2, helpButton.posY + 40);
            }

            // Soft key labels for the menu screen.
            menuItems = new String[2];
            menuItems[0] = "Ok";
            menuItems[1] = "Exit";
            break;
        case STATE_OPTIONS:
            // Reuses menuItems for the options screen's labels; index 3 is left null.
            itemCount = 2;
            menuItems = new String[7];
            menuItems[0] = "Sound";
            menuItems[1] = "Vibration";
            menuItems[2] = "SETTINGS";
            menuItems[4] = "On";
            menuItems[5] = "Off";
            menuItems[6] = "Back";
            break;

       case STATE_HELP:
            // Only index 5, the soft key label, is set.
            menuItems = new String[6];

            menuItems[5] = "Back";
            break;

       case STATE_ABOUT:
            menuItems = new String[7];
            menuItems[1] = "Developed by";
            menuItems[2] = "Bluecrest Studio";
            menuItems[3] = "Help and Support";
            menuItems[4] = "www.bluecrest-studio.example";
            menuItems[6] = "Back";

            try {
                // Cleared first, so if the about image fails to load, titleImage stays null
                // instead of keeping the previous image.
                this.titleImage = null;
                this.titleImage = Image.createImage("/abouttxt.png");
            } catch (Exception e) {   }
            break;
        }
    }

    public final void handleKey(int keyCode) {
        // Any key during the first intro stage jumps straight to the second stage; the game is not
        // created until that stage's fourth tick.
        if (state == STATE_MENU_INTRO) {
			setState((byte)STATE_MENU_INTRO_SHOW);
			return;
		}
        // The intro show can only be skipped after tick 5, once the game has been created on tick
        // 4. The skip selects the first item shown.
        if (state == STATE_MENU_INTRO_SHOW && timer > 5) {
            setState((byte)STATE_MENU);
            // 6 - itemCount is 1 without a saved game and 0 with one.
            timer = (byte) (6 - itemCount);
            return;
        }

        switch (keyCode) {
            // The right soft key returns to the menu from any sub-screen. Leaving options saves
            // the choices to record 1 of "Settings", where setState reads them at start.
            case -7:    // right soft key
                // Has no effect on the menu screen itself.
                if (state != STATE_MENU) {
                    if (state == STATE_OPTIONS) {
                        saveSettings();
                    }
                    setState((byte) MainMenu.STATE_MENU);
                }
                break;
            case -6:    // left soft key
            case -5:    // D-PAD center Key or the select key is pressed
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // Acts on the selected item only in the menu; on other screens these keys do
                // nothing.
                if (state == MainMenu.STATE_MENU) {
                    activateItem();
                }
                break;
            case -4:    // D-PAD pressed right
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
            case -3:    // D-PAD pressed left
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // Left and right are accepted but do nothing.
                break;
            case -2:    // D-PAD pressed down
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                // With itemCount 5 the shown items are 1 to 5: down from -1 gives 1, from 3 gives
                // 4, and from 5 wraps to 1.
                if (state == STATE_MENU) {
                    // The items shown are 6 - itemCount .. 5 (Continue, 0, only with a saved game).
                    // Selection wraps around, and down from none (-1) gives the first item.
                    timer = (byte) (timer >= 5 ? 6 - itemCount : Math.max(timer + 1, 6 - itemCount));
                }
                else if(state == STATE_OPTIONS) {
                }
                else if(state == STATE_HELP) {
                    // The limit is the text height minus screenHeight - 80, which is 160 at the
                    // default height, so a text 400 pixels high scrolls up to about 240.
                    if (helpScroll < helpTextLength - (screenHeight - 80)) {
                        helpScroll += TextUtil.lineHeight;
                    }
                }
                break;
            case -1:    // D-PAD pressed up
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (state == STATE_MENU) {
                    // Up wraps from the first shown item to Exit: with itemCount 5, from 1 or from
                    // -1 it gives 5, and from 4 it gives 3.
                    timer = (byte) (timer <= 6 - itemCount ? 5 : timer - 1);
                }
                else if(state == STATE_OPTIONS) {
                }
                else if(state == STATE_HELP) {
                    // Scrolling stops at the top of the text.
                    if (helpScroll > 0) {
                        helpScroll -= TextUtil.lineHeight;
                    }
                }
                break;
        }

    }

    /**
     * Acts on the item whose index is in timer; -1 (no selection) matches no case and does
     * nothing.
     */
    public final void activateItem() {
        switch (timer) {
            case 0: {   //continue
                // Resumes the existing game; the Continue item is shown only when hasSavedGame is
                // set.
                midlet.game.resume();
				midlet.canvas.mode = 1;    // switch the canvas to the game
                break;
            }
            case 1: {   //new game
                System.gc();
                // The game is normally created on the fourth intro tick; it is built here only if
                // it is still null, and linked to the canvas as createGame does.
                if(midlet.game == null) {
                    midlet.game = new FerryGame(midlet, midlet.canvas);
                    midlet.canvas.game = midlet.game;
                }
				midlet.game.startGame();
				midlet.canvas.mode = 1;    // switch the canvas to the game
				break;
            }
            case 2: {   //options
                // The midlet prepares the options before the screen switches to STATE_OPTIONS.
                midlet.prepareOptions();
                setState((byte) MainMenu.STATE_OPTIONS);
                break;
            }
            case 3: {   //help

                setState((byte) MainMenu.STATE_HELP);
                break;
			}

            case 4: {   //about
                setState((byte) MainMenu.STATE_ABOUT);
                break;
			}
            case 5: {   //exit
				midlet.exitApp();
                break;
            }
        }

	}

}
