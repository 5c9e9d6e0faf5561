/*
 * Full-screen canvas that serves as both the menu screen and the game screen, switching on mode (0
 * for the menu, 1 for the game). In menu mode, paint draws the current menu state straight from
 * the fields of menu, and the pointer and key handlers change those same fields. A press stores
 * the touched button's index in menu.timer so paint can highlight it, and the matching release
 * activates the item and resets timer to -1. In game mode, painting, key codes and release events
 * are passed to game, while press and drag update its boat fields directly here. menu or game must
 * be assigned before input arrives for the current mode, because only paint checks them for null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas
{
	public GameView() 
	{
		this.setFullScreenMode(true);
		// The canvas always starts in menu mode; game is only used once mode becomes 1.
		mode = 0;
	}
	
	public final void paint(Graphics g)
	{
		if (mode == 0 && menu != null)
		{
			// Clears the whole screen to black before any state draws, so states that draw only
			// images leave no leftovers from the last frame.
			g.setColor(0x000000);
			g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
			g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
			
			switch (menu.state)
			{
				case MainMenu.STATE_MENU_INTRO:
					// logo on a white background
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
					g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
					g.drawImage(menu.titleImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					return;
					
				case MainMenu.STATE_MENU_INTRO_SHOW:
					g.drawImage(menu.splashImage, menu.screenWidth >> 1, menu.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0xFFFFFF);
					g.setFont(menu.mediumFont);
					return;
					
				// menu.timer holds the index of the pressed button, 0 to 5, as set in
				// pointerPressed; -1 means no button is held.
				case MainMenu.STATE_MENU:
					// main menu
					g.setColor(0x460000);
					g.fillRect(0, 0, menu.screenWidth, menu.screenHeight);
					g.setFont(menu.smallFont);
					g.drawImage(menu.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					
					if (menu.hasSavedGame)
					{
						menu.continueButton.paint(g);
					}
					menu.newGameButton.paint(g);
					menu.optionsButton.paint(g);
					menu.helpButton.paint(g);
					menu.aboutButton.paint(g);
					menu.backButton.paint(g);
					
					// redraw the selected button highlighted
					switch (menu.timer)
					{
						// Each highlight sets the button's state to 1 just for one paint call and
						// then restores 0, so the stored state is unchanged. Values 5 (back) and
						// -1 fall to default and draw no highlight.
						case 0:
							if (menu.hasSavedGame && menu.continueButton.state == 0)
							{
								menu.continueButton.state = 1;
								menu.continueButton.paint(g);
								menu.continueButton.state = 0;
							}
							break;
						case 1:
							if (menu.newGameButton.state == 0)
							{
								menu.newGameButton.state = 1;
								menu.newGameButton.paint(g);
								menu.newGameButton.state = 0;
							}
							break;
						case 2:
							if (menu.optionsButton.state == 0)
							{
								menu.optionsButton.state = 1;
								menu.optionsButton.paint(g);
								menu.optionsButton.state = 0;
							}
							break;
						case 3:
							if (menu.helpButton.state == 0)
							{
								menu.helpButton.state = 1;
								menu.helpButton.paint(g);
								menu.helpButton.state = 0;
							}
							break;
						case 4:
							if (menu.aboutButton.state == 0)
							{
								menu.aboutButton.state = 1;
								menu.aboutButton.paint(g);
								menu.aboutButton.state = 0;
							}
							break;
						default:
							break;
					}
					
					g.setClip(0, 0, menu.screenWidth, menu.screenHeight);
					g.setColor(0xD82A2A);
					g.setFont(menu.mediumFont);
					return;
					
				// Unlike the main menu, the chosen button of each on/off pair keeps state 1 after
				// painting. Both pairs are repainted over the first pass so that only the current
				// setting looks selected.
				case MainMenu.STATE_OPTIONS:
					// options
					g.drawImage(menu.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(menu.titleImages[0], 265, 30, Graphics.TOP | Graphics.HCENTER);
					menu.soundOnButton.paint(g);
					menu.soundOffButton.paint(g);
					menu.vibrateOffButton.paint(g);
					menu.vibrateOnButton.paint(g);
					menu.backButton.paint(g);
					
					if (menu.soundEnabled)
					{
						menu.soundOnButton.state = 1;
						menu.soundOffButton.state = 0;
						menu.soundOnButton.paint(g);
						menu.soundOffButton.paint(g);
					}
					else
					{
						menu.soundOnButton.state = 0;
						menu.soundOffButton.state = 1;
						menu.soundOnButton.paint(g);
						menu.soundOffButton.paint(g);
					}
					
					if (menu.vibrationEnabled)
					{
						menu.vibrateOnButton.state = 1;
						menu.vibrateOffButton.state = 0;
						menu.vibrateOnButton.paint(g);
						menu.vibrateOffButton.paint(g);
						return;
					}
					menu.vibrateOnButton.state = 0;
					menu.vibrateOffButton.state = 1;
					menu.vibrateOnButton.paint(g);
					menu.vibrateOffButton.paint(g);
					return;
					
				case MainMenu.STATE_HELP:
					// help text with scroll arrows
					g.drawImage(menu.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(menu.titleImages[2], 250, 30, Graphics.TOP | Graphics.LEFT);
					menu.backButton.paint(g);
					
					// The same arrow image is drawn at y 205 both times, and only the clip
					// changes. The strip 205 to 213 shows its upper part while the text can still
					// scroll up, and the strip 213 to 222 shows its lower part while more text
					// lies below.
					if (menu.helpScroll > 0)
					{
						g.setClip(0, 205, menu.screenWidth, 8);
						g.drawImage(menu.arrowImages[0], 200, 205, Graphics.TOP | Graphics.HCENTER);
					}
					if (menu.helpScroll <= menu.helpTextLength - (menu.screenHeight - 80))
					{
						g.setClip(0, 213, menu.screenWidth, 9);
						g.drawImage(menu.arrowImages[0], 200, 205, Graphics.TOP | Graphics.HCENTER);
					}
					
					g.setColor(0xFFFFFF);
					g.setClip(0, 40, menu.screenWidth, menu.screenHeight);
					g.setFont(TextUtil.smallFont);
					// The text origin moves up by helpScroll, so a scroll of 30 puts the first
					// line at y 35. The clip from y 40 hides whatever has scrolled above that
					// line.
					TextUtil.drawWrapped(menu.helpText, g, 160, 65 - menu.helpScroll, menu.screenWidth - 170, 3);
					return;
					
				case MainMenu.STATE_ABOUT:
					// about
					g.drawImage(menu.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(menu.titleImage, 190, 30, Graphics.TOP | Graphics.LEFT);
					menu.backButton.paint(g);
					break;
					
				default:
					break;
			}
		}
		else if (mode == 1 && game != null)
		{
			game.paint(g);
		}
	}
	
	protected final void pointerDragged(int x, int y)
	{
		if (mode == 0)
		{
			// Drags do nothing on the main menu and options screens; only the help screen scrolls.
			if (menu.state == MainMenu.STATE_MENU ||
				menu.state == MainMenu.STATE_OPTIONS)
			{
				return;
			}
			else if (menu.state == MainMenu.STATE_HELP)
			{
				// lastDragY is first set on press, so dragging up by 10 adds 10.
				menu.helpScroll += menu.lastDragY - y;
			
				// Saving the current y makes each event add only the movement since the previous
				// event, not the total since the press.
				menu.lastDragY = y;
				
				// The upper bound is a fixed 157, not worked out from helpTextLength as the arrow
				// test in paint is.
				if (menu.helpScroll > 157)
				{
					menu.helpScroll = 157;
				}
				else if (menu.helpScroll < 0)
				{
					menu.helpScroll = 0;
				}
				
				System.out.println("dragY " + menu.helpScroll);
				
			}
		}
		else
		{
			// Dragging moves the boat only after pointerPressed has accepted a touch in the play
			// area and set both flags.
			if (!game.touchHeld || !game.tapHandled)
			{
				return;
			}
			
			// The boat follows only after 10 pixels of movement from pressX, e.g.
			// pressed at 100 it moves at 110 or 90.
			if (Math.abs(game.pressX - x) >= 10)
			{
				// follow the finger once it has moved far enough
				game.boatX = x;
			}
			
			// The left bound is gameWidth/6 for widths 400 and 320 and gameWidth/7 otherwise, e.g.
			// 400 gives 66 and 240 gives 34. The right bound keeps half the boat image on screen:
			// width 400 with a 60-pixel boat gives 370. The clamp runs even when the boat did not
			// follow the finger.
			if (game.boatX <= game.gameWidth / (game.gameWidth == 400 || game.gameWidth == 320? 6 : 7))
			{
				game.boatX = game.gameWidth / (game.gameWidth == 400 || game.gameWidth == 320? 6 : 7);
			}
			else if (game.boatX >= game.gameWidth - (game.boatImages[game.boatType].getWidth() >> 1))
			{
				game.boatX = game.gameWidth - (game.boatImages[game.boatType].getWidth() >> 1);
			}
		}
	}
	
	protected final void pointerPressed(int x, int y)
	{
		boolean internal=false;
		
		if (mode == 0)
		{
			switch (menu.state)
			{
				// Buttons are tested in a fixed order and the first hit stops the search, so
				// overlapping buttons resolve to the earlier one. The index stored in timer is the
				// one paint uses to highlight.
				case MainMenu.STATE_MENU:
					if (menu.hasSavedGame)
					{
						internal = menu.continueButton.onPress(x, y);
						if(internal)
							menu.timer = 0;
					}
					if (!internal) {
						internal = menu.newGameButton.onPress(x, y);
						if(internal)
							menu.timer = 1;
					}
					if (!internal) {	
						internal = menu.optionsButton.onPress(x, y);
						if(internal)
							menu.timer = 2;
					}				
					if (!internal) {
						internal = menu.helpButton.onPress(x, y);
						if( internal)
							menu.timer = 3;
					}
					if (!internal) {
						internal = menu.aboutButton.onPress(x, y);
						if(internal)
							menu.timer = 4;
					}
					if (!internal)
					{
						internal = menu.backButton.onPress(x, y);
						if(internal)
							menu.timer = 5;
					}
					break;
					
				case MainMenu.STATE_OPTIONS:
					// The sound pair is tested first. Its result is then overwritten by the
					// vibrate tests, so a hit here does not keep the back button from being
					// tested.
					internal = menu.soundOffButton.onPress(x, y);
					if(internal)
					{	
						menu.soundEnabled = false;
					}
					else
					{
						internal = menu.soundOnButton.onPress(x, y);
						if(internal)
						{
							menu.soundEnabled = true;
						}
					}
					
					// Vibrate buttons are tested whether or not a hit button was hit; back is
					// tried only when neither vibrate button was.
					internal = menu.vibrateOffButton.onPress(x, y);
					if(internal)
					{
						menu.vibrationEnabled = false;
					}
					else
					{
						internal = menu.vibrateOnButton.onPress(x, y);
						if(internal)
							menu.vibrationEnabled = true;
						else
						{
							internal = menu.backButton.onPress(x, y);
							if(internal)
							{
								menu.timer = 2;
							}
						}
					}
					break;
					
				case MainMenu.STATE_HELP:
					// Stores the start point that pointerDragged measures the scroll delta from.
					menu.lastDragY = y;
					internal = menu.backButton.onPress(x, y);
					if(internal)
						menu.timer = 2;
					break;
					
				case MainMenu.STATE_ABOUT:
					internal = menu.backButton.onPress(x, y);
					if(internal)
					{
						menu.timer = 2;
					}
			}				
		}
		else 
		{
			boolean hit=false;
			// After the game ends, a press selects either play again (0) or the back button (1).
			// That back button is the menu's own, reached through the midlet.
			if (game.finished)
			{
				hit = game.playAgainButton.onPress(x, y);
				if(hit)
					game.menuSelection = 0;
				else
				{
					hit = game.midlet.menu.backButton.onPress(x, y);
					if(hit)
						game.menuSelection = 1;
				}
			}
			else
			{
				hit = game.pauseButton.onPress(x, y);
				
				// ignore if touching menu bar
				if (FerryGame.isPointInRect(x, y, 0,
											40, 
											game.gameWidth,
											game.gameHeight - 40))
				{
					// Only the first press that finds tapHandled false starts steering; later
					// presses are ignored until that flag is cleared.
					if (!game.tapHandled)
					{
						game.pressX = x;
						// Velocity is the signed distance from the boat to the finger: a press at
						// 200 with the boat at 150 gives 50.
						game.velocity = game.pressX - game.boatX;
		
						if (game.boatX <= game.gameWidth / (game.gameWidth == 400 || game.gameWidth == 320? 6 : 7))
						{
							game.boatX = game.gameWidth / (game.gameWidth == 400 || game.gameWidth == 320? 6 : 7);
						}
						else if (game.boatX >= game.gameWidth - (game.boatImages[game.boatType].getWidth() >> 1))
						{
							game.boatX = game.gameWidth - (game.boatImages[game.boatType].getWidth() >> 1);
						}
						
						// Setting both flags is what allows pointerDragged to move the boat.
						game.touchHeld = true;
						game.tapHandled = true;
					}
				}
			}
		}
	}
	
	protected final void pointerReleased(int x, int y)
	{
		boolean released = false;
		if (mode == 0)
		{
			switch (menu.state)
			{
				// A release activates the first button hit, in the same order as pointerPressed.
				// timer is then reset to -1 whatever happened, which removes the highlight.
				case MainMenu.STATE_MENU:
					if (menu.hasSavedGame)
					{
						released = menu.continueButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
									
					if (!released) 
					{
						released = menu.newGameButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
						
					if (!released) 
					{
						released = menu.optionsButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
					
					if (!released) 
					{
						released = menu.helpButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
					
					if (!released) 
					{
						released = menu.aboutButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
					
					if (!released)
					{
						released = menu.backButton.onRelease(x, y);
						if(released)
							menu.activateItem();
					}
					menu.timer = -1;
					break;
				case MainMenu.STATE_OPTIONS:
					released = menu.soundOffButton.onRelease(x, y);
					if(released)
					{	
						menu.soundEnabled = false;
					}
					else
					{
						released = menu.soundOnButton.onRelease(x, y);
						if(released)
						{
							menu.soundEnabled = true;
						}
					}
					
					released = menu.vibrateOffButton.onRelease(x, y);
					if(released)
					{
						menu.vibrationEnabled = false;
					}
					else
					{
						released = menu.vibrateOnButton.onRelease(x, y);
						if(released)
							menu.vibrationEnabled = true;
						else
						{
							released = menu.backButton.onRelease(x, y);
							if(released) 
							{
								// -7 is the code keyPressed produces for the right soft key, so
								// releasing on back behaves like that soft key.
								menu.handleKey(-7);
							}
						}
					}
					menu.timer = -1;
					
					break;
				case MainMenu.STATE_HELP:
					released = menu.backButton.onRelease(x, y);
					if(released) {
						menu.handleKey(-7);
					}
					menu.timer = -1;
					break;
				case MainMenu.STATE_ABOUT:
					released = menu.backButton.onRelease(x, y);
					if(released)
					{
						menu.handleKey(-7);
					}
					menu.timer = -1;
					break;
				default:
					break;
			}
		}
		else game.handlePointer(x, y);
	}
	
	/**
	 * Normalizes a raw key code into one action code before dispatch. Soft keys (absolute code 6
	 * or 21 for left, 7 or 22 for right) become -6 or -7. Digits and their matching letters become
	 * the digit's key code, e.g. 'g' becomes KEY_NUM5. Star, pound, 'u' and 'j' are ignored. Any
	 * other key is turned into a digit through its game action, and the loop checks again, so an
	 * arrow whose action is DOWN ends as KEY_NUM8. A key with no known action ends the loop with
	 * keyAction 0, and 0 is still dispatched.
	 */
	protected final void keyPressed(int keyCode)
	{
		int keyAction=0;
		boolean done = false;
		while(!done)
		{
			// soft keys are mapped to -6 (left) and -7 (right)
			if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21)
			{
				keyAction = -6;
				done = true;
				break;
			}
			else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22)
			{
				keyAction = -7;
				done = true;
				break;
			}
		
			if (keyCode == KEY_NUM1 ||
				keyCode == 'r' || keyCode == 'R')
			{
				keyAction = KEY_NUM1;
				done = true;
				break;
			}
			
			if (keyCode == KEY_NUM2 ||
				keyCode == 't' || keyCode == 'T')
			{
				keyAction = KEY_NUM2;
				done = true;
				break;
			}
			
			if (keyCode == KEY_NUM3 ||
				keyCode == 'y' || keyCode == 'Y')
			{
				keyAction = KEY_NUM3;
				done =true;
				break;
			}
		
			if (keyCode == KEY_NUM4 ||
					keyCode == 'f' || keyCode == 'F')
			{
				keyAction = KEY_NUM4;
				done =true;
				break;
			}
			
			if (keyCode == KEY_NUM5 ||
					keyCode == 'g' || keyCode == 'G')
			{
				keyAction = KEY_NUM5;
				done =true;
				break;
			}
			
			if (keyCode == KEY_NUM6 ||
					keyCode == 'h' || keyCode == 'H')
			{
				keyAction = KEY_NUM6;
				done =true;
				break;
			}
			
			if (keyCode == KEY_NUM7 ||
					keyCode == 'v' || keyCode == 'V')
			{
				keyAction = KEY_NUM7;
				done =true;
				break;
			}
			
			if (keyCode == KEY_NUM8 ||
					keyCode == 'b' || keyCode == 'B')
			{
				keyAction = KEY_NUM8;
				done =true;
				break;
			}
			
			if (keyCode == KEY_NUM9 ||
					keyCode == 'n' || keyCode == 'N')
			{
				keyAction = KEY_NUM9;
				done =true;
				break;
			}
			
			if (keyCode == KEY_STAR ||
				keyCode == 'u' || keyCode == 'U')
			{
				return;
			}
		
			if (keyCode == KEY_POUND ||
					keyCode == 'j' || keyCode == 'J')
			{
				return;
			}
			
			// translate game actions to number keys and check again
			switch (getGameAction(keyCode))
			{
				case UP:
					keyCode = KEY_NUM2;
					break;
				case FIRE:
					keyCode = KEY_NUM5;
					break;
				case LEFT:
					keyCode = KEY_NUM4;
					break;
				case RIGHT:
					keyCode = KEY_NUM6;
					break;
				case DOWN:
					keyCode = KEY_NUM8;
					break;
				default:
					done = true;
					break;
			}
		}
		
		// Both the menu and the game receive the same normalized code, never the raw key.
		if (mode == 0)
		{
			menu.handleKey(keyAction);
		}
		else
		{
			game.handleKey(keyAction);
		}
	}
	
	protected final void keyReleased(int keyCode)
	{
		if (mode != 0)
		{
			// Releasing any key stops steering, even when another key is still held down.
			game.steer = 0;
		}
	}
	
	protected final void showNotify()
	{
		
		// Resuming happens only in game mode; the menu needs no action when the canvas becomes
		// visible again.
		if (mode == 1)
		{
			game.resume();
		}
	}
	
	protected final void hideNotify()
	{
		if (mode == 1)
		{
			// The game is paused through its midlet whenever the canvas is hidden, e.g. by an
			// incoming system screen.
			game.midlet.setPaused(true);
		}
	}
	
	/**
	 * Read by paint and the handlers whenever mode is 0, and also used in game mode for the shared
	 * back button.
	 */
	MainMenu menu;
	/**
	 * Used whenever mode is 1; only paint checks it for null.
	 */
	FerryGame game;
	
	// 0 = menu, 1 = game
	byte mode;
}
