import javax.microedition.lcdui.Font;

/**
 * The device fonts that menu and dialog text is drawn with.
 */
public final class Fonts {
    /**
     * Both fonts are fetched once at class load and shared.
     */
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
