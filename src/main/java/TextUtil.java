/*
 * Breaks text into lines no wider than wrapAt pixels, breaking at spaces and at '\n' characters. A
 * word that is too wide on its own is cut at the last character that fits. drawWrapped draws each
 * line centred in its column and moves down one font height per line; countLines runs the same
 * scan without drawing and returns the number of lines, which MainMenu turns into the help text's
 * height. lineHeight is set once, from the small font, when the class loads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.
                                                STYLE_BOLD, Font.SIZE_SMALL);

    private static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.
        STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int lineHeight;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Matches text counted with smallFont, so a line count times lineHeight gives that text's
        // height in pixels.
        lineHeight = TextUtil.smallFont.getHeight();
        mediumFont.getHeight();
        mediumFont.getHeight();
    }

    public static void drawWrapped(String text, Graphics g, int xpos, int
        ypos, int wrapAt,
                                   int color) {

        // start is the current line's first index, end its candidate end, and newEnd the position
        // where the search for the next space begins.
        int start = 0;
        int end = 0;
        int newEnd = 0;
        int newline = 0;
        int width = 0;
        int height = 0;
        // All widths are measured with the font already set on g.
        Font currentFont = g.getFont();

        // lines are centred around a fixed column starting at x = 160
        while (text != null && text.length() > 0 && start < text.length()) {
            newEnd = start;
            // Extends the line one word at a time until a word no longer fits, a newline is met or
            // the text ends.
            while (end < text.length()) {
                int prevEnd = end;
                if ((end = text.indexOf(' ', newEnd)) == -1) {
                    end = text.length();
                }
                newline = text.substring(start, end).indexOf('\n');
                int space = text.substring(start, end).indexOf(' ');

                // A newline ends the line there; if the part up to it is too wide, the line falls
                // back to the last word that fitted.
                if (newline != -1) {
                    end = start + newline;
                    width = currentFont.substringWidth(text, start, end - start);
                     if (width > wrapAt) {
                        end = prevEnd;
                    }
                    break;
                } else {
                    width = currentFont.substringWidth(text, start, end - start);
                    if (width > wrapAt) {
                        // A single word is wider than wrapAt: i grows until the word's first i
                        // characters reach wrapAt, so i - 1 characters are the widest prefix below
                        // it; that piece is drawn and the scan resumes from its end.
                        if (space == -1) {
                            int i = 1;
                            while (currentFont.substringWidth(text, start, i) <
                                   wrapAt) {
                                ++i;
                            }
                            width = currentFont.substringWidth(text, start,
                                    (end = start + i -
                                     1) -
                                    start);
                            g.drawSubstring(text, start, end - start,
                                            160 + ((wrapAt - width) >> 1),
                                            ypos,
                                            Graphics.TOP | Graphics.LEFT);
                            ypos += currentFont.getHeight();
                            start = end;
                            newEnd = end;
                        } else {
                            // The line has more than one word, so it ends after the last word that
                            // fitted.
                            end = prevEnd;
                            break;
                        }
                    } else {
                        // The word fits, so the next search starts past its space.
                        newEnd = end + 1;
                    }
                }
            }

            width = currentFont.substringWidth(text, start, end - start);
            // For example, with wrapAt 200 and a 120-pixel line, x is 160 + 40 = 200.
            g.drawSubstring(text, start, end - start, 160 + ((wrapAt - width) >>
                1), ypos, Graphics.TOP | Graphics.LEFT);
            // Skips the space or newline that ended the line.
            start = end + 1;
            ypos += currentFont.getHeight();
        }

    }

    /**
     * Counts lines with the same scan as drawWrapped, measured in font, and returns 0 for null or
     * empty text. For "one two" where only "one" fits, the first pass ends the line after "one"
     * and the second takes "two", giving 2.
     */
    public static byte countLines(String text, Font font, int wrapAt) {
        byte lines = 0;
        int start = 0;
        int end = 0;
        int newEnd = 0;
        int newline = 0;
        int width = 0;
        int height = 0;
        while (text != null && text.length() > 0 && start < text.length()) {
            newEnd = start;
            while (end < text.length()) {
                int prevEnd = end;
                if ((end = text.indexOf(' ', newEnd)) == -1) {
                    end = text.length();
                }
                newline = text.substring(start, end).indexOf('\n');
                int space = text.substring(start, end).indexOf(' ');

                if (newline != -1) {
                    end = start + newline;
                    width = font.substringWidth(text, start, end - start);
                    if (width > wrapAt) {
                        end = prevEnd;
                    }
                    break;
                } else {
                    width = font.substringWidth(text, start, end - start);
                    if (width > wrapAt) {
                        if (space == -1) {
                            int i = 1;
                            while (font.substringWidth(text, start, i) < wrapAt) {
                                ++i;
                            }
                            // A word too wide on its own counts one line for each cut piece, and
                            // the scan resumes after the piece.
                            end = newEnd = start + i - 1;
                            start = newEnd;
                            ++lines;
                        } else {
                            end = prevEnd;
                            break;
                        }
                    } else {
                        newEnd = end + 1;
                    }

                }
            }
            start = end + 1;
            ++lines;
        }
        return lines;
    }
}
