import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameView {

    /**
     * @noinspection FieldCanBeLocal, UnusedDeclaration
     */
    private boolean active2 = false;

    private int seconds;

    private int minutes;

    private int balance;

    private int cameraMode;

    private int lineHeight;

    private Image ballImage = null;

    private void setSmallFont(Graphics g) {
        g.setFont(Font.getFont(64, 1, 8));
        this.lineHeight = g.getFont().getHeight();
    }

    private void setMediumFont(Graphics g) {
        g.setFont(Font.getFont(64, 1, 0));
        this.lineHeight = g.getFont().getHeight();
    }

    private void drawDigits(final Graphics g, int x, final int y,
                            int value, final boolean drawComma) {
        final int digitWidth = this.ballImage.getWidth() / 11;
        int digitCount;
        if (drawComma) {
            digitCount = 3;
        } else if (value >= 10) {
            digitCount = 2;
        } else {
            digitCount = 1;
            x += digitWidth;
        }
        // Draws right to left from the ones digit. A single digit moves one cell right to stay
        // right-aligned with two-digit values. Without a separator, values of 100 or more show
        // only their last two digits.
        int currentX = x + (digitCount - 1) * digitWidth;
        for (int i = 0; i < digitCount; i++) {
            int digit = value % 10;
            value /= 10;

            // the last glyph cell (index 10) is the separator
            if (drawComma && i == digitCount - 1) {
                digit = 10;
            }

            // Resets the clip to the full screen before narrowing it, so clipRect does not
            // intersect the previous cell's clip.
            g.setClip(0, 0, 176, 182);
            this.setStatusColor(g);
            g.fillRect(currentX, 1, digitWidth, this.ballImage.getHeight());
            g.clipRect(currentX, 1, digitWidth, this.ballImage.getHeight());
            // Shifts the strip left so the wanted cell lands inside the clip; digit 7 with
            // 10-pixel cells draws the image at currentX - 70.
            g.drawImage(this.ballImage, currentX - digit * digitWidth, 1, 20);
            currentX -= digitWidth;
        }
    }

    private static void setColorIndex(final Graphics g, final int color) {
        switch (color) {
            case 0:
                g.setColor(144, 140, 183);
                return;
            case 1:
                g.setColor(255, 255, 255);
                return;
            case 2:
                g.setColor(0, 0, 0);
                return;
            case 3:
                g.setColor(255, 255, 0);
                return;
            case 4:
                g.setColor(255, 0, 0);
                return;
            case 5:
                g.setColor(0, 0, 255);
                return;
            // Unknown indexes leave the current colour unchanged.
            default:
        }
    }

    private void drawTextColor(final Graphics g, final String text, final int x, final int y, final int color) {
        setColorIndex(g, color);
        g.drawString(text, x, y, 20);
    }

    private void drawCenteredText(final Graphics g, final String text, final int y, final int color) {
        this.drawShadowText(g, text, (176 - g.getFont().stringWidth(text)) / 2, y, color);
    }

    /**
     * The black copy one pixel to the right is drawn first so the coloured text sits on top.
     */
    private void drawShadowText(final Graphics g, final String text, final int x, final int y, final int color) {
        g.setColor(0, 0, 0);
        g.drawString(text, x + 1, y, 20);
        setColorIndex(g, color);
        g.drawString(text, x, y, 20);
    }

    private static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(27, 14, 89);
        g.fillRect(0, 31, 176, 151);
        g.setColor(144, 140, 183);
        g.fillRect(0, 31, 176, 1);
        g.fillRect(0, 31, 1, 151);
        g.setColor(0, 0, 0);
        g.fillRect(175, 31, 1, 151);
        g.fillRect(0, 181, 176, 1);
    }

    private void drawBackdrop(Graphics g) {
        final int x = 0;
        final int y = 0;
        /**
         * @noinspection UnnecessaryLocalVariable
         */
        final int width = 176;
        final int height = 31;
        for (int n = 0; n < 30; g.fillRect(0, n + y, 176, 1), ++n) {
            // Ramps the shade over the rows. Row 29 gives n2 = 93, colour (143,133,176).
            int n2 = n * 100 / 31;
            g.setColor(n2 + 50, n2 + 40, 130 + (n2 >> 1));
        }
        g.setColor(144, 140, 183);
        g.fillRect(0, 0, 176, 1);
        g.fillRect(0, 0, 1, 31);
        g.setColor(0, 0, 0);
        g.fillRect(175, 0, 1, 31);
        g.fillRect(0, 29, 176, 2);
        drawPanel(g, 0, 31, 176, 151);
    }

    private static String formatTime(final int hours, final int minutes, final int seconds) {
        String str;
        // Minutes are zero-padded only after an hour field: (0,5,3) gives "5:03" and (1,5,3) gives
        // "1:05:03".
        if (minutes < 10 && hours != 0) {
            str = "0" + minutes;
        } else {
            str = "" + minutes;
        }
        String secondsText;
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }
        if (hours == 0) {
            return str + ":" + secondsText;
        }
        return "" + hours + ":" + str + ":" + secondsText;
    }

}
