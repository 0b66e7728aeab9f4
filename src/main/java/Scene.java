import javax.microedition.lcdui.Graphics;

/**
 * A screen that App drives: it is reset when it becomes current, painted every frame and given
 * the keys and taps.
 */
public interface Scene {
    void reset();

    /**
     * Painting may also move the scene on, as LoadingScene runs its loading steps here.
     */
    void render(Graphics g);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void onPointerPressed(int x, int y);

    void onPointerDragged(int x, int y);

    void onPointerReleased(int x, int y);
}
