/*
 * Models a two-image touch button. The constructor loads an up image and a down image, and the
 * button's size comes from whichever one loaded. onPress and onRelease form a press-then-release
 * cycle through the shared state field, which also picks the image paint draws: 0 for up and 1 for
 * down. A release counts as a click only when it lands back on the button.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//BUTTON CLASS CODE

public final class Button2 {
    private int posX;
    int posY;
    int width;
    int height;
    /**
     * 0 while up and 1 while pressed; paint also uses it as the index into images and colors.
     */
    byte state = 0;
    private byte mode = 1;
    private Image[] images;
    private Sprite sprite;
    private int[] colors = {0, 0xff0000};
    private String label = "button";    //Default text
    private int flags = 0;
    /**
     * Shared by all buttons; each image constructor increments it and appends it to label, so the
     * first such button gets "button1".
     */
    private static byte count = 0;  //Used to set default labels

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public Button2() {
        images = new Image[2];
    }

    public Button2(int x, int y, String upImg, String downImg) {
        this.posX = x;
        this.posY = y;
        if (images == null) {
            images = new Image[2];
        }

        try {
            images[0] = Image.createImage(upImg);
        } catch (Exception e) {
        }
        try {
            images[1] = Image.createImage(downImg);
        } catch (Exception e) {
        }
        // A missing down image falls back to the up image, so a pressed button still draws
        // something.
        if ((images[1] == null) && (images[0] != null)) {
            images[1] = images[0];
        }

        // If neither image loads, width and height stay 0, and the rectangle test in onPress can
        // never hit.
        if (images[0] != null) {
            width = images[0].getWidth();
            height = images[0].getHeight();
        } else if (images[1] != null) {
            width = images[1].getWidth();
            height = images[1].getHeight();
        }
        mode = 1;

        count++;
        label += count; //Make sure each button's label is unique (just in case)
    }

    public final boolean onPress(int x, int y) {
        // A press while the button is already down is ignored, so a second touch cannot restart
        // the cycle.
        if (state != 0) {
          return false;
      }

      boolean hit = false;

      // mode 2 uses a pixel-level collision test against the button image
      if (mode == 2 && images != null) {
          if (sprite == null) {
              sprite = new Sprite(Image.createImage(2, 2));
          }
          // The sprite is a 2x2 probe placed at the touch point; a pixel-level collision against
          // the image at the button's position decides the hit.
          sprite.setPosition(x, y);
          if (images[0] != null) {
              hit = sprite.collidesWith(images[0], posX, posY, true);
          } else {
              hit = sprite.collidesWith(images[1], posX, posY, true);
          }
      } else {
          // The button covers width pixels from posX: with posX 10 and width 40, x from 10 to 49
          // hits.
          hit = ((x >= posX) && (x < posX + width) && (y >= posY) && (y < posY +
              height));
      }

      if (!hit) {
          return false;
      }

      state = 1;

      return true;
	  }

    public final boolean onRelease(int x, int y) {
        if (state != 1) {
            return false;
        }
        // Re-runs the hit test at the release point: onPress sets state back to 1 only if the
        // point is inside, and either way state ends at 0.
        state = 0;
        onPress(x, y);
        if (state == 1) {
            state = 0;
            return true;
        }
        return false;
    }

	public final void paint(Graphics g) {
	  if (images != null) {
		  if (images[state] != null) {
			  g.drawImage(images[state], posX, posY, Graphics.TOP | Graphics.LEFT);
		  }
	  } else {
			  // A color of -1 skips the fill and leaves only the label.
			  if (colors[state] != -1) {
				  g.setColor(colors[state]);
				  g.fillRect(posX, posY, width, height);
			  }
			  g.setColor(0);
			  g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
			  }
	  }
}

//END OF BUTTON ClASS CODE
