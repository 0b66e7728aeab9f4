import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from an image holding the glyphs of ASCII 32 to 126 in one row. Without an image
 * it draws and measures with the device font.
 */
public final class BitmapFont {
    public Image image;
    public int cellWidth;
    public int lineHeight;

    public BitmapFont(String path, int id) {
        image = path == null ? null : ImageLoader.loadImage(path);
        if (image != null) {
            // The image holds 95 cells of equal width: 570 pixels give 6 per glyph.
            cellWidth = image.getWidth() / 95;
            lineHeight = image.getHeight();
        } else {
            lineHeight = Fonts.font.getHeight();
        }
    }

    public int measure(String text) {
        return image == null ? Fonts.font.stringWidth(text) : text.length() * cellWidth;
    }

    /** Draws text with its top left corner at x, y. */
    public void drawText(Graphics g, String text, int x, int y) {
        if (image == null) {
            g.setFont(Fonts.font);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            // Characters outside 32-126 leave an empty cell but still advance the position, just
            // as measure counts them.
            int c = text.charAt(i) - 32;
            if (c >= 0 && c < 95) {
                g.drawRegion(image, c * cellWidth, 0, cellWidth, lineHeight, 0, x + i * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
