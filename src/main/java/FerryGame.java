/*
 * Runs a catching game on a 400 by 240 play area centred on the canvas. Items fall from the top,
 * the boat is steered with the left and right keys to catch them, and carrying people to the left
 * shore scores points. The constructor loads every image, and startGame resets the state and
 * starts one worker thread. That thread's run loop advances the simulation about every 30 ms and
 * asks the canvas to repaint, while paint draws the scene or the end screen. handleKey,
 * handlePointer and the Listener callback handle feed input and caught items into the same shared
 * fields that the simulation step and paint read under the object's lock.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class FerryGame implements Listener, Runnable {

    public MPMidlet midlet;
    public Thread thread;
    private Random random;
    /**
     * numberImages[0] is the digit strip drawn by drawNumber with 9 px cells for the score and
     * health display, and numberImages[1] is the strip drawn with 23 px cells on the game-over
     * screen.
     */
    private Image background, numberImages[];
    /**
     * Translation that centres the play area on the screen; it is negative on an axis where the
     * screen is smaller than 400 by 240.
     */
    private int offsetX, offsetY;
    public int gameWidth, gameHeight;
    private int screenWidth, screenHeight;
    private long lastFrameTime = 0, frameTime = 0;
    public boolean paused = false;
    private int score = 0;
    public int menuSelection = 0;
    private boolean levelCompleted = false;
    /**
     * elapsedSeconds is recomputed every simulated frame as baseSeconds plus the whole seconds
     * since startTime.
     */
    int elapsedSeconds;
    private long startTime;
    int baseSeconds;
    private boolean gameOver = false;
    boolean touchHeld = false;
    private int level;
    /**
     * hazardTimer counts simulated frames since the last hazard appeared, and a new hazard appears
     * when it equals nextHazardTime.
     */
    private int hazardTimer, nextHazardTime;
    private boolean keyHeld = false;
    boolean finished = false;
    private Image messageBox;
    private Image[] menuImages;
    private Image[] rippleImages;
    Image[] boatImages;
    /**
     * rippleFrame indexes rippleImages under the boat and wraps at rippleCount.
     */
    private int rippleFrame, rippleCount;
    private Image[][] walkImages;
    private int walkFrameCount;
    /**
     * A pool of ten walking figures that delivered people turn into on the shore; inactive entries
     * are reused.
     */
    private Swimmer[] swimmers;
    int boatX;
    private int waterY;
    int pressX = 0;
    /**
     * Starts at 50. Each non-box item that reaches the water costs one, and cargo thrown off by a
     * hazard costs one per item; zero or less ends the game.
     */
    private int health;
    /**
     * Shared frame counter for the level banner, which runs up to 51, and for the delay before the
     * end screen takes input.
     */
    private byte animFrame;
    private Image[][] parachuteImages;
    /**
     * A pool of 15 falling items; a spawn takes the first inactive entry.
     */
    private Button[] drops;
    private boolean delivering = false;
    /**
     * tick is the frame counter, kept in 0..1023. While delivering is true, deliverTimer counts
     * down one frame per unloaded item before another unload is allowed.
     */
    private int tick, deliverTimer, carriedCount;
    /**
     * Cargo slots in loading order: -1 is empty, 0 and 1 are the two seated figure images, and 2
     * is a box.
     */
    private byte[] carriedTypes;
    /**
     * Boat capacity: 3 on the normal boat, and 1 or 5 after a hazard changes the boat.
     */
    private byte capacity;
    private Image[] hazardImages;
    private Image[] sittingImages;
    /**
     * -1 when no hazard is on screen; otherwise 0 or 1, which selects the image, the fall speed
     * and the boat it swaps in.
     */
    private byte hazardIndex;
    private int hazardX, hazardY;
    private GameView canvas;
    private Image landImage, woodBox;
    private Image[] manRippleImages;

    /**
     * Per boatType offset and width of the hit rectangle that run tests a landing hazard against.
     * For example, boatType 1 at boatX 200 gives a box from x 210, 68 px wide and 20 px deep below
     * waterY.
     */
    private int[] boatOffsetX = new int[]{35, 20, 18};
    private int[] boatWidths = new int[]{23, 48, 51};
    /**
     * Index into boatImages and the two tables above: 1 is the normal boat, and 0 and 2 are the
     * boats swapped in by hazards.
     */
    byte boatType;
    /**
     * One row per level and seven columns cycled by dropIndex. Each value is a drop kind from 0 to
     * 4, and kind 4 is drawn as the box and costs no health when missed. Row 0 is all zeros, so
     * the first level drops only kind 0.
     */
    private byte dropTable[][] = new byte[][]{
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 1, 0, 0, 0, 1},
        {0, 0, 1, 0, 4, 0, 1},
        {0, 1, 0, 4, 2, 1, 1},
        {0, 3, 1, 0, 2, 0, 3},
        {0, 3, 1, 4, 2, 2, 3},
        {1, 3, 1, 0, 2, 2, 3},
        {3, 3, 1, 4, 2, 0, 4},
        {2, 1, 3, 1, 3, 2, 4},
        {2, 0, 3, 1, 3, 2, 4},
        {2, 3, 1, 2, 3, 2, 4}
    };
    /**
     * dropInterval is the number of frames between spawns. peopleDelivered is compared with
     * levelGoal to end a level.
     */
    private int dropIndex, dropInterval, peopleDelivered, levelGoal;
    Button2 playAgainButton, pauseButton;
    boolean tapHandled = false;
    private Player sounds[];

    /**
     * Loads every image inside one try block, so the first failing load skips all later ones and
     * is only printed. It then fixes the logical 400 by 240 size and the centring offsets.
     */
    public FerryGame(MPMidlet midlet, GameView canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        try {
            random = new Random();
            background = Image.createImage("/background.jpg");
            landImage = Image.createImage("/land.png");
            numberImages = new Image[2];
            numberImages[0] = Image.createImage("/number1.png");
            numberImages[1] = Image.createImage("/number2.png");
            menuImages = new Image[2];
            messageBox = Image.createImage("/msgbox.png");
            if (playAgainButton == null) {
                playAgainButton = new Button2(180, 170, "/playagain0.png", "/playagain1.png");
                pauseButton = new Button2(358, 0, "/menu/pause0.png", "/menu/pause1.png");
            }
            // The position passed to the Button2 constructor is replaced at once.
            playAgainButton.setPosition(190, 140);
            menuImages[0] = Image.createImage("/menu1_n.png");
            menuImages[1] = Image.createImage("/menu1_h.png");
            rippleCount = 7;
            rippleImages = new Image[rippleCount];
            for (int i = 0; i < rippleCount; ++i) {
                rippleImages[i] = Image.createImage("/ripple" + i + ".png");
            }
            boatImages = new Image[3];
            boatImages[0] = Image.createImage("/boat1.png");
            boatImages[1] = Image.createImage("/boat2.png");
            boatImages[2] = Image.createImage("/boat3.png");
            walkFrameCount = 4;
            walkImages = new Image[2][walkFrameCount];
            for (int i = 0; i < walkFrameCount; ++i) {
                walkImages[0][i] = Image.createImage("/02/walk1" + (i + 1) + ".png");
                walkImages[1][i] = Image.createImage("/02/walk2" + (i + 1) + ".png");
            }
            swimmers = new Swimmer[10];
            for (int i = 0; i < 10; ++i) {
                swimmers[i] = new Swimmer(this);
            }
            drops = new Button[15];
            for (int i = 0; i < 15; ++i) {
                drops[i] = new Button(this);
            }
            // One row per drop kind 0 to 3, with room for 15 frames. Rows 0 and 1 fill slots 0 to
            // 7, and rows 2 and 3 fill slots 0 to 4.
            parachuteImages = new Image[4][15];
            for (int i = 0; i < 5; ++i) {
                parachuteImages[0][i] = Image.createImage("/02/paraman1" + i + ".png");
                parachuteImages[1][i] = Image.createImage("/02/paraman2" + i + ".png");
            }
            // Slots 5 to 7 repeat frames 3, 2 and 1, so an index running from 0 to 7 plays the
            // swing forward and back without extra images.
            parachuteImages[0][5] = parachuteImages[0][3];
            parachuteImages[0][6] = parachuteImages[0][2];
            parachuteImages[0][7] = parachuteImages[0][1];
            parachuteImages[1][5] = parachuteImages[1][3];
            parachuteImages[1][6] = parachuteImages[1][2];
            parachuteImages[1][7] = parachuteImages[1][1];
            for (int i = 0; i < 5; ++i) {
                parachuteImages[2][i] = Image.createImage("/02/paraman3" + i + ".png");
                parachuteImages[3][i] = Image.createImage("/02/paraman4" + i + ".png");
            }
            woodBox = Image.createImage("/woodbox.png");
            sittingImages = new Image[3];
            sittingImages[0] = Image.createImage("/sitting1.png");
            sittingImages[1] = Image.createImage("/sitting2.png");
            // Putting the box at index 2 lets the cargo value 2 pick the box from the same array
            // as the two seated figures.
            sittingImages[2] = woodBox;
            hazardImages = new Image[2];
            hazardImages[0] = Image.createImage("/sym_02.png");
            hazardImages[1] = Image.createImage("/sym_01.png");
            manRippleImages = new Image[7];
            for (int i = 0; i < 7; ++i) {
                manRippleImages[i] = Image.createImage("/02/manripple" + i + ".png");
            }
            Image.createImage("/scoretxt.png");
        } catch (Exception error) {
            error.printStackTrace();
            System.out.println("image error :" + error);
        }
        gameWidth = 400;
        gameHeight = 240;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // The shift halves the spare space: a 480 by 320 screen gives offsets of 40 and 40.
        offsetX = (screenWidth - gameWidth) >> 1;
        offsetY = (screenHeight - gameHeight) >> 1;
    }

    /**
     * Resets every per-game field, so it serves both the first start and play again. The worker
     * thread is only created when none exists, so a restart keeps the loop that is already
     * running.
     */
    public void startGame() {
        finished = false;
        gameOver = false;
        elapsedSeconds = baseSeconds = 1;
        score = 0;
        tapHandled = false;
        boatX = 200;
        waterY = gameHeight - 25;
        pressX = 0;
        health = 50;
        delivering = false;
        // run increments tick before using it, so the first simulated frame sees 50.
        tick = 49;
        carriedCount = 0;
        // Five slots, the most any boat can hold; handle also never fills more than five.
        carriedTypes = new byte[5];
        for (int i = 0; i < carriedTypes.length; ++i) {
            carriedTypes[i] = -1;
        }
        for (int i = 0; i < drops.length; ++i) {
            drops[i].active = false;
        }
        for (int i = 0; i < swimmers.length; ++i) {
            swimmers[i].active = false;
        }
        hazardTimer = 1;
        hazardIndex = -1;
        // The next hazard comes after 700 to 949 hazardTimer steps. The exact equality test works
        // because hazardTimer only rises by one and is reset only when a hazard spawns.
        nextHazardTime = 700 + (Math.abs(random.nextInt()) % 250);
        animFrame = 0;
        capacity = 3;
        boatType = 1;
        dropIndex = 0;
        // level must be set before configureLevel, which derives levelGoal and dropInterval from
        // it.
        level = 0;
        configureLevel();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        paused = false;
        startTime = System.currentTimeMillis();
        rippleFrame = 0;
        // Starting at 1 means level 0 ends after 15 deliveries, because 1 + 15 = 16 exceeds
        // levelGoal 15.
        peopleDelivered = 1;
    }

    /**
     * Plays clip 0, loaded from plop.wav and used when an item is caught, or clip 1, loaded from
     * water.wav and used when an item hits the water. Each index has one Player, created on first
     * use and replayed afterwards. Index 3 is set to loop forever and the others play once. Any
     * exception is caught and printed, so sound never interrupts the caller.
     */
    private void playSound(int index) {
        // The array is created before the sound setting is read, so it exists even while sound is
        // off.
        if (sounds == null) {
            sounds = new Player[4];
        }
        try {
            if (!midlet.menu.soundEnabled) {
                return;
            }
            if (sounds[index] != null) {
                // A sound that is still playing is not restarted.
                if (sounds[index].getState() == Player.STARTED) {
                    return;
                }
                // A finished player is taken back through deallocate, realize and prefetch before
                // it starts again.
                sounds[index].setLoopCount(index == 3 ? -1 : 1);
                sounds[index].stop();
                sounds[index].deallocate();
                sounds[index].realize();
                sounds[index].prefetch();
                sounds[index].start();
                return;
            }
            InputStream stream = null;
            if (index == 1) {
                stream = getClass().getResourceAsStream("/water.wav");
            } else if (index == 0) {
                stream = getClass().getResourceAsStream("/plop.wav");
            }
            sounds[index] = Manager.createPlayer(stream, "audio/x-wav");
            if (sounds[index].getState() == Player.STARTED) {
                return;
            }
            sounds[index].realize();
            sounds[index].prefetch();
            sounds[index].start();
        } catch (Exception exception) {
            System.out.println("Exception at playMusic");
        }
    }

    /**
     * Vibrates at level 50 for 1000 ms when vibration is enabled in the menu. Any exception is
     * swallowed, so a failed vibration never stops the game loop that calls it.
     */
    private void vibrate() {
        try {
            if (midlet.menu.vibrationEnabled) {
                DeviceControl.startVibra(50, 1000);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Draws one frame in play-area coordinates after translating by the centring offsets. It draws
     * the score and health first. During play it then draws the ripple, shore, walking figures,
     * falling items, boat, cargo, hazard and level banner in that order, so later items cover
     * earlier ones. After game over it draws the end screen instead.
     */
    public synchronized void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, gameWidth, gameHeight);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        int width, x, y;
        // Counts 9 px per digit; the do-while gives a score of 0 one digit.
        int digitCount = 0, number = score;
        do {
            digitCount += 9;
        } while ((number /= 10) != 0);
        // drawNumber takes the right edge, and this centres the digits in a 72 px field starting
        // at x 52. A score of 120 is 27 px wide, so the right edge is 27 + 52 + 22 = 101 and the
        // digits span 74 to 101.
        drawNumber(numberImages[0], score, graphics, digitCount + 52 + ((72 - digitCount) / 2), 7, 9);
        digitCount = 0;
        number = health;
        do {
            digitCount += 9;
        } while ((number /= 10) != 0);
        // The right edge is the width plus 333, so the left edge stays at 333. A health of 50
        // gives a right edge of 351.
        drawNumber(numberImages[0], health, graphics, digitCount + 333, 7, 9);
        if (!gameOver && !finished) {
            pauseButton.paint(graphics);
            graphics.drawImage(rippleImages[rippleFrame], boatX, waterY, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(landImage, 0, gameHeight, Graphics.BOTTOM | Graphics.LEFT);
            for (byte j = 0; j < swimmers.length; ++j) {
                if (swimmers[j].active) {
                    graphics.drawImage(walkImages[swimmers[j].type][swimmers[j].frame], swimmers[j].x, swimmers[j].y, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            for (byte j = 0; j < drops.length; ++j) {
                if (drops[j].active) {
                    // Kind 4 is the box. It is drawn with the box image while falling and shows
                    // the man-ripple animation once it is below the waterline.
                    if (drops[j].kind == 4) {
                        if (drops[j].y > waterY) {
                            graphics.drawImage(manRippleImages[drops[j].frame % manRippleImages.length], drops[j].x + (parachuteImages[0][0].getWidth() >> 1), waterY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (!drops[j].splashing) {
                            // The clip height works out to waterY minus 20, so the box is cut off
                            // at the waterline and looks as if it sinks.
                            graphics.setClip(0, 20, screenWidth, screenHeight - 20 - (screenHeight - waterY));
                            graphics.drawImage(sittingImages[2], drops[j].x + (sittingImages[2].getWidth() - 5), drops[j].y, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else if (!drops[j].splashing && drops[j].frame < 29) {
                        if (drops[j].y > waterY) {
                            graphics.drawImage(manRippleImages[drops[j].frame % manRippleImages.length], drops[j].x + (parachuteImages[0][0].getWidth() >> 1), waterY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // As with the box, the clip height reduces to waterY minus its top, so the
                        // figure disappears below the waterline.
                        graphics.setClip(0, pauseButton.height - 20, screenWidth, screenHeight - (pauseButton.height - 20) - (screenHeight - waterY));
                        graphics.drawImage(parachuteImages[drops[j].kind][drops[j].frame], drops[j].x, drops[j].y, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            // The boat is centred on boatX and waterY, so boatX is the hull centre.
            graphics.drawImage(boatImages[boatType], boatX, waterY, Graphics.VCENTER | Graphics.HCENTER);
            // Seated figures (types 0 and 1) are clipped to a band just above the waterline; boxes
            // (type 2) use the box image. Slots step by the seated image width plus 2 px, and the
            // first slot starts 15 px in from the hull's left edge when fewer than four are
            // carried, 21 px for a single item, and otherwise 5 px.
            for (byte j = 0; j < carriedCount; ++j) {
                if (carriedTypes[j] < 2) {
                    // The band is 5 px taller at the standard 400 by 240 size.
                    graphics.setClip(0, waterY - (10 + sittingImages[carriedTypes[j]].getHeight()), screenWidth, (gameWidth != 400 && gameHeight != 240) ? sittingImages[carriedTypes[j]].getHeight() : sittingImages[carriedTypes[j]].getHeight() + 5);
                    graphics.drawImage(sittingImages[carriedTypes[j]], boatX - (boatImages[boatType].getWidth() >> 1) + (carriedCount < 4 ? 15 : 5) + (carriedCount < 2 ? 6 : 0) + j * (sittingImages[0].getWidth() + 2), waterY, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.setClip(0, waterY - (5 + sittingImages[carriedTypes[j]].getHeight()), screenWidth, 10 + sittingImages[carriedTypes[j]].getHeight());
                    graphics.drawImage(woodBox, boatX - ((boatImages[boatType].getWidth() >> 1) - 10) + j * (sittingImages[0].getWidth() + 2 + (carriedCount < 4 ? 6 : 0)), waterY - 3, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            // The hazard timer and hazard fall advance in run() alone; here a hazard that has
            // reached the water is checked against the drawn boat. paint and run's step hold the
            // game's lock, so neither changes the hazard, health or cargo under the other.
            if (hazardIndex != -1) {
                if (hazardY >= waterY) {
                    // overlap between the widened hazard rectangle and the boat rectangle
                    int boatLeft = boatX - (boatImages[boatType].getWidth() >> 1);
                    int boatTop = waterY - (boatImages[boatType].getHeight() >> 1);
                    boolean touched = hazardX - 5 + 20 + hazardImages[hazardIndex].getWidth() > boatLeft
                            && hazardX - 5 < boatLeft + boatImages[boatType].getWidth()
                            && hazardY + hazardImages[hazardIndex].getHeight() > boatTop
                            && hazardY < boatTop + boatImages[boatType].getHeight();
                    if (touched) {
                        vibrate();
                        // Hazard 1 swaps in boat 0, which holds one, and hazard 0 swaps in boat 2,
                        // which holds five. Cargo above the new capacity is dropped and costs one
                        // health each. For example, carrying 3 when hazard 1 lands leaves 1 aboard
                        // and takes 2 health.
                        capacity = (byte) (hazardIndex == 1 ? 1 : 5);
                        boatType = (byte) (hazardIndex == 1 ? 0 : 2);
                        if (carriedCount > capacity) {
                            health -= (carriedCount - capacity);
                            carriedCount = capacity;
                        }
                    }
                    // The hazard is removed once it reaches the water, whether or not it touched
                    // the boat.
                    hazardIndex = -1;
                }
            } else if (hazardTimer == nextHazardTime) {
                hazardTimer = 0;
                hazardIndex = (byte) (Math.abs(random.nextInt()) % 2);
                nextHazardTime = 700 + (Math.abs(random.nextInt()) % 250);
                hazardX = gameWidth / (gameWidth == 400 ? 5 : 6) + 10 + ((Math.abs(random.nextInt()) % 16) * 22);
                if (hazardX >= gameWidth - hazardImages[hazardIndex].getWidth()) {
                    hazardX = gameWidth - (hazardImages[hazardIndex].getWidth() + (Math.abs(random.nextInt()) % 100));
                }
                hazardY = 0;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (hazardIndex != -1) {
                // Clips out the strip under the pause button so a hazard appears to fall from
                // below it.
                graphics.setClip(0, pauseButton.height - 10, screenWidth, screenHeight - (pauseButton.height + 10));
                graphics.drawImage(hazardImages[hazardIndex], hazardX, hazardY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (levelCompleted) {
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                // Blends the text colour linearly as animFrame goes from 0 to 50, per channel from
                // 1, 105, 176 towards 208, 241, 255; at 25 the colour is 104, 173, 215. The text
                // also slides down one pixel per frame from 60 px above the centre.
                graphics.setColor((((animFrame * 208 + (50 - animFrame) * 1) / 50) << 16) | (((animFrame * 241 + (50 - animFrame) * 105) / 50) << 8) | ((animFrame * 255 + (50 - animFrame) * 176) / 50));
                // level has already been advanced when the banner starts, so finishing the first
                // level shows LEVEL 1.
                graphics.drawString("LEVEL " + level + " COMPLETED", gameWidth / 2, gameHeight / 2 - 60 + animFrame, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The end screen shows the final score in the large digits inside the message box, plus
        // the play-again and back buttons.
        if (gameOver) {
            graphics.drawImage(canvas.menu.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(messageBox, 150, 30, Graphics.TOP | Graphics.LEFT);
            width = 0;
            number = score;
            do {
                // In the large font a 1 advances 11 px and every other digit 23 px, the same rule
                // drawNumber uses with spacing 23.
                width += (number % 10 == 1) ? 11 : 23;
            } while ((number /= 10) != 0);
            // Centres the score in the 203 px box starting at x 150. For example, 310 is 23 + 11 +
            // 23 = 57 px wide, so x is 150 + 73 = 223 and the right edge is 280.
            x = 150 + ((203 - width) / 2);
            y = 95;
            drawNumber(numberImages[1], score, graphics, x + width, y, 23);
            playAgainButton.paint(graphics);
            midlet.menu.backButton.paint(graphics);
            // The option chosen by keys is painted pressed, as in the main menu.
            Button2 chosen = menuSelection == 0 ? playAgainButton : menuSelection == 1 ? midlet.menu.backButton : null;
            if (chosen != null && chosen.state == 0) {
                chosen.state = 1;
                chosen.paint(graphics);
                chosen.state = 0;
            }
        }
    }

    /**
     * Restarts the clock that elapsedSeconds is measured from, so time spent paused is not
     * counted.
     */
    public void resume() {
        paused = false;
        startTime = System.currentTimeMillis();
    }

    /**
     * Key codes -7 to -1 are handled alongside the number keys. The left and right keys only set
     * steer, which the run loop turns into motion, and the end-screen actions apply only once
     * finished is true.
     */
    protected void handleKey(int key) {
        switch (key) {
            case -7: // RSK
                if (!finished) {
                    // The right soft key opens the menu with true during play. It is ignored on
                    // the end screen, where the back option uses showMenu(false) instead.
                    midlet.showMenu(true);
                }
                break;
            case -6: // LSk
                return;
            case -5: // SK
            case Canvas.KEY_NUM5:
                // On the end screen the select key acts on menuSelection: 0 restarts and 1 returns
                // to the menu. During the delay after game over, menuSelection is -1, so nothing
                // happens.
                if (finished) {
                    if (menuSelection == 1) {
                        midlet.showMenu(false);
                    } else if (menuSelection == 0) {
                        startGame();
                    }
                }
                canvas.repaint();
                return;
            case -4: // Right
            case Canvas.KEY_NUM6:
                // steer reuses the key codes as direction values: -4 pushes right and -3 pushes
                // left.
                steer = -4;
                return;
            case -3: // Left
            case Canvas.KEY_NUM4:
                steer = -3;
                return;
            // Canvas game actions DOWN and UP are accepted alongside key codes; on the end
            // screen both just toggle the selection.
            case -2: // Bottom
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (finished) {
                    menuSelection = menuSelection == 0 ? 1 : 0;
                    return;
                }
                break;
            case -1: // Top
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (finished) {
                    menuSelection = menuSelection == 0 ? 1 : 0;
                    return;
                }
                break;
            default:
                return;
        }
    }
    /**
     * steer holds the last direction value, which run applies every frame. velocity is the boat's
     * momentum in pixels, positive to the right.
     */
    public int steer;
    int velocity = 0;

    /**
     * Worker loop. Each frame it locks the game, then moves the boat, animates, moves and spawns
     * items, handles the hazard and unloads cargo at the shore. After the lock it checks game over
     * and level progress, requests a repaint and sleeps to pace frames.
     */
    public void run() {
        Thread current = Thread.currentThread();
        startTime = System.currentTimeMillis();
        // The loop ends once the thread field no longer refers to this thread, for example when it
        // is set to null.
        while (thread == current) {
            lastFrameTime = System.currentTimeMillis();
            if (!paused) synchronized (this) {
                ++tick;
                // Each frame the boat moves by 1 plus a seventh of the momentum, and the same
                // amount is taken off the momentum. For example, velocity 14 moves the boat 3 px
                // and leaves 11. Integer division truncates toward zero, so negative momentum
                // mirrors this exactly.
                if (velocity > 0) {
                    boatX += 1 + (velocity / 7);
                    velocity -= (1 + (velocity / 7));
                    // Stops the boat 10 px plus the boat image's width short of the right edge;
                    // the left stop is at x 50.
                    if (boatX >= gameWidth - (boatImages[boatType].getWidth() + 10)) {
                        boatX = gameWidth - (boatImages[boatType].getWidth() + 10);
                        velocity = 0;
                    }
                } else if (velocity < 0) {
                    boatX += ((-1) + (velocity / 7));
                    velocity -= ((-1) + (velocity / 7));
                    if (boatX <= 50) {
                        boatX = 50;
                        velocity = 0;
                    }
                }
                // Reversing direction cancels the old momentum first, then each frame adds 5 plus
                // a third of the current momentum. For example, velocity 4 becomes 4 + 5 + 1 = 10.
                if (steer == -4) {
                    if (velocity < 0) {
                        velocity = 0;
                    }
                    velocity += 5 + velocity / 3;
                } else if (steer == -3) {
                    if (velocity > 0) {
                        velocity = 0;
                    }
                    velocity -= (5 - velocity / 3);
                }
                elapsedSeconds = baseSeconds + (int) (System.currentTimeMillis() - startTime) / 1000;
                // With seven ripple images, one full ripple cycle takes 56 frames.
                if (tick % 8 == 0) {
                    rippleFrame = (rippleFrame + 1) % rippleCount;
                }
                for (int i = 0; i < 10; ++i) {
                    if (swimmers[i].active) {
                        swimmers[i].frame = (swimmers[i].frame + 1) % walkFrameCount;
                        // Walking figures move left 3 or 4 px per frame, chosen by the parity of
                        // the current millisecond, and free their slot once past x -50.
                        swimmers[i].x -= (3 + System.currentTimeMillis() % 2);
                        if (swimmers[i].x < -50) {
                            swimmers[i].active = false;
                        }
                    }
                }
                for (int i = 0; i < drops.length; ++i) {
                    if (drops[i].active) {
                        // An item more than 10 px below the waterline stops falling. A box only
                        // plays the splash, while any other kind costs one health and vibrates
                        // when health reaches zero.
                        if (drops[i].y > waterY + 10 && drops[i].kind == 4 && drops[i].falling) {
                            drops[i].falling = false;
                            playSound(1);
                        } else if (drops[i].falling && drops[i].kind != 4 && drops[i].y > waterY + 10) {
                            drops[i].falling = false;
                            --health;
                            if (health <= 0) {
                                vibrate();
                            }
                            playSound(1);
                        } else {
                            if (drops[i].falling && !drops[i].splashing && carriedCount < capacity) {
                                // The catch box starts the boat width minus 12 px left of boatX,
                                // is the width plus 5 px wide, and runs from 10 px above the
                                // waterline down one boat height.
                                int hitX = boatX - (boatImages[boatType].getWidth() - 12);
                                int hitY = waterY - 10;
                                int hitWidth = boatImages[boatType].getWidth() + 5;
                                int hitHeight = boatImages[boatType].getHeight();
                                boolean isHit = drops[i].y > hitY && drops[i].y < hitY + hitHeight && drops[i].x > hitX && drops[i].x < hitX + hitWidth;
                                if (isHit) {
                                    // A caught item is marked splashing and set to frame 10, the
                                    // splash sound plays, and continue skips its update for this
                                    // frame.
                                    if (!drops[i].splashing) {
                                        drops[i].splashing = true;
                                        drops[i].frame = 10;
                                    } else {
                                        drops[i].update(tick);
                                    }
                                    playSound(0);
                                    continue;
                                }
                            }
                            drops[i].update(tick);
                        }
                    }
                }
                // Hazard 0 falls 1 px per frame and hazard 1 falls 2 px per frame.
                ++hazardTimer;
                if (hazardIndex != -1) {
                    hazardY += 1 + hazardIndex;
                    if (hazardY > waterY) {
                        // isPointInRect tests only the hazard's left bottom point against the
                        // boatX-relative box from boatOffsetX and boatWidths.
                        boolean touched = isPointInRect(hazardX, hazardY, boatX + boatOffsetX[boatType] - 10, waterY, boatWidths[boatType] + 20, 20);
                        if (touched) {
                            vibrate();
                            capacity = (byte) (hazardIndex == 1 ? 1 : 5);
                            boatType = (byte) (hazardIndex == 1 ? 0 : 2);
                            if (carriedCount > capacity) {
                                health -= (carriedCount - capacity);
                                carriedCount = capacity;
                            }
                        }
                        hazardIndex = -1;
                    }
                } else if (hazardTimer == nextHazardTime) {
                    hazardTimer = 0;
                    hazardIndex = (byte) (Math.abs(random.nextInt()) % 2);
                    nextHazardTime = 700 + (Math.abs(random.nextInt()) % 250);
                    // Positions from the run loop are 100 to 280 px in 20 px steps.
                    hazardX = 100 + (Math.abs(random.nextInt()) % 10) * 20;
                    hazardY = 0;
                }
                // At level 0, dropInterval is 65 + 15 = 80, so one item spawns every 80 frames,
                // about 2.4 s at the 30 ms pace.
                if (tick % dropInterval == 0) {
                    int spawned = 0;
                    // The spawn position is 100 to 316 px in 24 px steps.
                    int spawnX = 100 + (Math.abs(random.nextInt()) % 10) * 24;
                    // The drop kind comes from row level of dropTable, its last row from level 10
                    // on, and a column that cycles through seven entries. The column advances
                    // even when all 15 slots are busy and nothing spawns.
                    byte[] row = dropTable[Math.min(level, dropTable.length - 1)];
                    byte type = row[dropIndex];
                    dropIndex = (dropIndex + 1) % row.length;
                    for (int i = 0; i < drops.length; ++i) {
                        if (!drops[i].active) {
                            drops[i].frame = 0;
                            drops[i].active = true;
                            drops[i].x = spawnX;
                            drops[i].y = -10;
                            drops[i].splashing = false;
                            drops[i].falling = true;
                            drops[i].kind = type;
                            // fall speed, with random variation from level 3 on
                            if (level < 3) {
                                // Kinds 0 and 1 fall at 3 and the others at 5. From level 3 on,
                                // the parity of the current millisecond adds 0 or 1.
                                drops[i].speed = (byte) (type > 1 ? 5 : 3);
                            } else {
                                drops[i].speed = (byte) ((type > 1 ? 5 : 3) + System.currentTimeMillis() % 2);
                            }
                            ++spawned;
                            // The counter limits each interval to one spawned item.
                            if (spawned == 1) {
                                break;
                            }
                        }
                    }
                }
                if (!delivering) {
                    // The boat unloads once its x is at or left of a fifth of the area width, 80
                    // px when the width is 400, with at least one item aboard; the normal boat and
                    // capacity come back at the same time.
                    if (boatX <= gameWidth / ((gameWidth == 400) ? 5 : 6) && carriedCount > 0) {
                        capacity = 3;
                        boatType = 1;
                        deliverTimer = carriedCount;
                        delivering = true;
                        int delivered = carriedCount;
                        carriedCount = 0;
                        int typeIndex = 0;
                        // Each seated figure takes the next free walker slot and scores 30 for
                        // type 0 or 60 for type 1, while a box only advances typeIndex. For
                        // example, cargo 0, 2, 1 starts walkers at x 40 and x 60 and scores 90.
                        // The loop stops when typeIndex reaches the unloaded count.
                        for (int i = 0; i < 10; ++i) {
                            if (!swimmers[i].active && carriedTypes[typeIndex] < 2) {
                                swimmers[i].frame = 0;
                                swimmers[i].active = true;
                                swimmers[i].x = typeIndex * 10 + 40;
                                swimmers[i].y = waterY + 5;
                                swimmers[i].type = carriedTypes[typeIndex];
                                score += (carriedTypes[typeIndex] == 0) ? 30 : 60;
                                ++typeIndex;
                                // peopleDelivered drives both the speed-up below and the level
                                // goal check.
                                ++peopleDelivered;
                                // Every fifth person delivered shortens the spawn interval by one
                                // frame.
                                if ((peopleDelivered % 5) == 0) {
                                    --dropInterval;
                                }
                            } else if (carriedTypes[typeIndex] == 2) {
                                ++typeIndex;
                            }
                            if (typeIndex == delivered) {
                                break;
                            }
                        }
                    } else if (boatX <= 25) {
                        capacity = 3;
                        boatType = 1;
                    }
                } else {
                    --deliverTimer;
                    if (deliverTimer <= 0) {
                        deliverTimer = 0;
                        delivering = false;
                    }
                }
                // Keeps tick within 0 to 1023, so the modulo tests above work on that range.
                tick &= 0x3FF;
            }
            // These checks run even while paused. Game over halts the simulation, and after 31
            // more frames finished enables end-screen input; until then menuSelection is -1,
            // which matches neither option.
            if (health <= 0) {
                gameOver = true;
                paused = true;
                ++animFrame;
                if (!finished) {
                    menuSelection = -1;
                }
                if (animFrame > 30) {
                    finished = true;
                }
            } else if (levelCompleted) {
                ++animFrame;
                if (animFrame > 50) {
                    levelCompleted = false;
                }
            } else if (peopleDelivered > levelGoal) {
                peopleDelivered = 0;
                ++level;
                configureLevel();
                levelCompleted = true;
                animFrame = 0;
            }
            canvas.repaint();
            // Sleeps the rest of a 30 ms frame, capping the loop at about 33 frames per second;
            // slower frames do not sleep.
            frameTime = System.currentTimeMillis() - lastFrameTime;
            if (frameTime < 30) {
                try {
                    Thread.sleep(30 - frameTime);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Listener callback that records a caught item in the next cargo slot. Kinds 0 and 2 become
     * seated type 0, kinds 1 and 3 become type 1, and any other kind becomes the box. Nothing is
     * stored once five items or the current capacity is reached.
     */
    public void handle(Button button) {
        if (carriedCount < 5 && carriedCount < capacity) {
            if (button.kind == 0 || button.kind == 2) {
                carriedTypes[carriedCount] = 0;
            } else if (button.kind == 1 || button.kind == 3) {
                carriedTypes[carriedCount] = 1;
            } else {
                carriedTypes[carriedCount] = 2;
            }
            ++carriedCount;
        }
    }

    /**
     * A release on the end screen runs play again or back. During play, only a release on the
     * pause button is acted on, and it behaves like the right soft key.
     */
    protected void handlePointer(int x, int y) {
        touchHeld = false;
        keyHeld = false;
        if (finished) {
            if (playAgainButton.onRelease(x, y)) {
                menuSelection = 0;
                startGame();
                return;
            }
            if (midlet.menu.backButton.onRelease(x, y)) {
                midlet.showMenu(false);
            }
            return;
        }
        tapHandled = false;
        if (pauseButton.onRelease(x, y)) {
            handleKey(-7);
        }
    }

    /**
     * Uses strict comparisons, so points on an edge are outside. A rectangle at x 10 and 20 px
     * wide accepts x from 11 to 29.
     */
    public static boolean isPointInRect(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
        return rectX < pointX && rectX + rectW > pointX && rectY < pointY && rectY + rectH > pointY;
    }

    /**
     * Draws digits from the least significant leftward, starting from the right edge x. Each digit
     * is clipped to one cell, and the strip is shifted left by digit times spacing so only that
     * digit shows. With spacing 23, a 1 advances only 11 px. The full clip is restored afterwards.
     */
    private void drawNumber(Image image, int number, Graphics graphics, int x, int y, int spacing) {
        int digit;
        do {
            digit = number % 10;
            if (spacing == 23 && digit == 1) {
                x -= 11;
            } else {
                x -= spacing;
            }
            graphics.setClip(x, 0, spacing, gameHeight);
            graphics.drawImage(image, x - (digit * spacing), y, Graphics.TOP | Graphics.LEFT);
        } while ((number /= 10) != 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets the goal to 15 plus 5 per level, and the spawn interval from a table that shrinks from
     * 65 at level 0 to 24 from level 9 on, plus 15. Level 2, for example, gives goal 25 and
     * interval 70.
     */
    private void configureLevel() {
        levelGoal = 15 + (level * 5);
        switch (level) {
            case 0:
                dropInterval = 65;
                break;
            case 1:
                dropInterval = 60;
                break;
            case 2:
                dropInterval = 55;
                break;
            case 3:
                dropInterval = 50;
                break;
            case 4:
                dropInterval = 45;
                break;
            case 5:
                dropInterval = 40;
                break;
            case 6:
                dropInterval = 35;
                break;
            case 7:
                dropInterval = 32;
                break;
            case 8:
                dropInterval = 28;
                break;
            default:
                dropInterval = 24;
                break;
        }
        dropInterval += 10 + 5;
    }
}
