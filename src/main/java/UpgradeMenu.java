/*
 * A list scene that draws a titled, scrollable set of rows, each with a label and optionally a
 * right-aligned value that cycles through up to four strings, plus a helper that draws a five-dot
 * level gauge with a price. Callers fill rows with clearRows, addRow or loadRows and setRowState,
 * then call reset, which clamps the selection and computes visibleRows and topIndex. render paints
 * through paintRows and clears the arrow highlight flags 250 ms after the last move. Keys move the
 * selection past rows whose state is not 0 and cycle values. Pointer events map y to rows using
 * the same stacked layout that paintRows uses.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable menu list whose rows may carry a cycling value selector.
 */
public class UpgradeMenu implements Scene {
    public static final Font font = Fonts.font;
    public static Font titleFont = Fonts.titleFont;

    public String title = null;
    /**
     * Top y of the list panel; when a title is set, rows start 8 pixels below it.
     */
    public int listTop;
    public int listWidth;
    public int rowHeight;
    /**
     * Index of the highlighted row; select and reset keep it within 0 to rowCount - 1 (0 when the
     * list is empty).
     */
    public int selected;
    public int visibleRows;
    /**
     * First row drawn; paintRows and all three pointer hit tests start counting rows from here.
     */
    private int topIndex;
    public String[] labels = new String[16];
    /**
     * State 0 is selectable; any other value makes key navigation and taps pass over the row, and
     * 2 also draws it in the third text style.
     */
    public int[] rowState = new int[16];
    /**
     * Each row can carry up to 4 value strings; valueCount says how many are in use and valueIndex
     * picks the one shown.
     */
    public String[][] values = new String[16][4];
    public int[] valueCount = new int[16];
    public int[] valueIndex = new int[16];
    public int rowCount;
    /**
     * While positive, handleKey ignores every key; reset sets it back to 0.
     */
    public int inputLock;
    public int rightPadding;
    public int contentWidth;
    public int listHeight;
    public Image helmet = null;
    public int screenWidth;
    public int screenHeight;
    public App app;
    public boolean visible;
    public int rowSpacing;
    public int frameDelay;
    public int rowStartX;
    public BitmapFont pixSprite;
    public BitmapFont numSprite;
    public int[] rowX = new int[16];
    public int[] rowY = new int[16];
    /**
     * When true, rows are placed by rowX (an offset from screen centre) and rowY instead of being
     * stacked rowSpacing apart.
     */
    public boolean hasRowPositions;
    /**
     * With the four flags below, render clears the flags once 250 ms pass after the last
     * navigation key.
     */
    public long lastInputTime;
    public boolean scrollUp;
    public boolean scrollDown;
    public boolean pageUp;
    public boolean pageDown;

    public UpgradeMenu(App app, String title, int x, int y) {
        this.app = app;
        this.screenWidth = App.screenWidth;
        this.screenHeight = App.screenHeight;
        this.listTop = 39 + 2;
        this.listWidth = screenWidth;
        // The list fills the screen from y 41 down to 12 pixels above the bottom; a 176-pixel
        // screen gives a height of 123.
        this.listHeight = screenHeight - listTop - 12;
        this.rowHeight = 11;
        this.rightPadding = 2;
        this.contentWidth = listWidth - 16 - 1;
        this.rowSpacing = 17;
        this.frameDelay = 5;
        // Labels in the stacked layout start at x 11, the row height.
        this.rowStartX = rowHeight;
        this.title = title;
        // The offset stays in force until goBack sets it back to 0, 0.
        app.setOffset(x, y);
        visible = true;
        pixSprite = new BitmapFont("/menu/carupgrade-pix.png", 2);
        numSprite = new BitmapFont("/menu/carupgrade-num.png", 3);
        helmet = ImageLoader.loadImage("/menu/helmet.png");
    }

    /**
     * Call after the rows change, since the selection clamp and the visible row count both depend
     * on rowCount.
     */
    public void reset() {
        rowStartX = rowHeight;
        scrollUp = scrollDown = pageUp = pageDown = false;
        lastInputTime = System.currentTimeMillis();
        inputLock = 0;
        if (selected >= rowCount) {
            selected = rowCount - 1;
        }
        // With no rows, the first clamp gives -1 and this one brings it to 0.
        if (selected < 0) {
            selected = 0;
        }
        // select scrolls using the old visibleRows, so topIndex is cleared and scrolled again once
        // the count is refreshed.
        select(selected);
        updateVisibleRows();
        topIndex = 0;
        scrollToSelected();
    }

    public void render(Graphics g) {
        long now = System.currentTimeMillis();
        // A key held down keeps refreshing lastInputTime, so the arrow stays highlighted; 250 ms
        // after the last press the flags drop.
        if ((scrollUp || scrollDown || pageUp || pageDown) && now - lastInputTime > 250) {
            scrollDown = scrollUp = pageUp = pageDown = false;
        }
        paintRows(g);
        app.waitFrame(frameDelay);
    }

    public final void paintRows(Graphics g) {
        if (!visible) {
            return;
        }
        int y = 0;
        if (title != null) {
            y = listTop + 8;
        }
        int last = topIndex + visibleRows;
        if (last > rowCount) {
            last = rowCount;
        }
        drawPreview(g, 0, listTop, listWidth, listHeight);
        int visibleCount = 0;
        for (int i = topIndex; i < last && i <= rowCount; ++i) {
            int rowX = rowStartX;
            if (hasRowPositions) {
                // rowX entries are offsets from the screen centre, so 0 puts the label's left edge
                // at the middle.
                rowX = App.screenWidth / 2 + this.rowX[i];
                y = this.rowY[i];
            }
            // Style 0 is normal and 1 is the selection; state 2 overrides both, so a disabled row
            // never looks selected.
            int fontId = i == selected ? 1 : 0;
            if (rowState[i] == 2) {
                fontId = 2;
            }
            int itemX = rowX;
            int itemY = y + 2;
            // The selected row gets a 2-pixel bar 10 pixels below its text top, except on screen
            // 12.
            if (fontId == 1 && GameState.screenId != 12) {
                g.setColor(0x7F6200);
                g.fillRect(4, itemY + 8 + 2, listWidth - 8, 2);
            }
            drawRow(g, labels[i], itemX, itemY, Graphics.TOP | Graphics.LEFT, fontId);
            visibleCount++;
            // The value shares the row's style and is right-aligned at rightPadding from the
            // screen edge.
            if (valueCount[i] != 0) {
                drawRow(g, values[i][valueIndex[i]], App.screenWidth - rightPadding, y + 2, Graphics.TOP | Graphics.RIGHT, fontId);
            }
            y += rowSpacing;
        }
        // The panel is drawn after the rows and before the title and scroll bar.
        if (rowCount > 0) {
            app.drawPanel(0, listTop - 1, listWidth, listHeight);
        }
        if (title != null) {
            drawLabel(g, title);
        }
        if (rowCount != 0) {
            // The scroll bar position and thumb size are percentages of rowCount. The thumb counts
            // the drawn rows, plus 2. The bar is hidden once the thumb reaches 100.
            int percent = topIndex * 100 / rowCount;
            int scrollThumbSize = (visibleCount * 100 / rowCount) + 2;
            if (scrollThumbSize < 100) {
                app.drawScrollBar(listWidth - 12, listTop + 16, listHeight - 32, percent, scrollThumbSize, scrollUp, scrollDown);
            }
        }
    }

    public final void updateVisibleRows() {
        // 16 + 4 pixels are held back; with listHeight 123 this leaves 103, so 103 / 17 gives 6
        // rows.
        int availableHeight = listHeight - 16 - 4;
        int rows = availableHeight / rowSpacing;
        visibleRows = rows;
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
    }

    public void goBack() {
        app.setOffset(0, 0);
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {
    }

    public void onPointerPressed(int x, int y) {
        selectRowAt(x, y);
    }

    public void onPointerDragged(int x, int y) {
        hoverRowAt(x, y);
    }

    public void onPointerReleased(int x, int y) {
        pointerPressed(x, y);
    }

    /**
     * Codes 50 to 56 are the digit keys 2, 4, 5, 6 and 8, each paired with a negative device key
     * code; always returns true, even while inputLock is set.
     */
    public boolean handleKey(int key) {
        if (inputLock > 0) {
            return true;
        }
        switch (key) {
        case 50:
        case -1:
            if (rowCount == 0) {
                break;
            }
            // Steps and wraps until a row with state 0 is found; with 3 rows, selected 0 and row 2
            // in state 2, it goes to 2, passes it and stops at 1.
            do {
                selected--;
                if (selected < 0) {
                    selected = rowCount - 1;
                }
            } while (rowState[selected] != 0);
            // select re-checks the range and scrolls the window to keep the new row visible.
            select(selected);
            scrollUp = true;
            lastInputTime = System.currentTimeMillis();
            break;
        case 56:
        case -2:
            if (rowCount == 0) {
                break;
            }
            do {
                selected++;
                if (selected >= rowCount) {
                    selected = 0;
                }
            } while (rowState[selected] != 0);
            select(selected);
            scrollDown = true;
            lastInputTime = System.currentTimeMillis();
            break;
        case 52:
        case -3:
            // Left and right cycle the selected row's value; the page flags only drive the
            // highlight timeout.
            decrementValue();
            pageUp = true;
            lastInputTime = System.currentTimeMillis();
            break;
        case 54:
        case -4:
            incrementValue();
            pageDown = true;
            lastInputTime = System.currentTimeMillis();
            break;
        case 53:
        case -5:
            // increment and decrement are overridable, so fire and code -100 can do more than
            // cycle the value.
            increment();
            break;
        case -100:
            decrement();
            break;
        case -6:
            // Soft keys pass the app's current command id, which handleCommand maps to increment
            // or decrement.
            handleCommand(app.leftSoftKey);
            break;
        case -7:
            handleCommand(app.rightSoftKey);
            break;
        default:
            break;
        }
        return true;
    }

    public void pointerPressed(int x, int y) {
        // Taps in the soft key strip at the bottom act as soft key presses
        if (y > App.screenHeight - app.font.lineHeight) {
            // Strip taps right of x 64 act as the right soft key, the rest as the left.
            if (x > 64) {
                handleKey(-7);
            } else {
                handleKey(-6);
            }
            return;
        }
        // A hidden list still takes soft key taps but no row taps.
        if (!visible) {
            return;
        }
        int rowY = 0;
        if (title != null) {
            rowY = listTop + 8;
        }
        int last = topIndex + visibleRows;
        if (last > rowCount) {
            last = rowCount;
        }
        int i = topIndex;
        while (i < last) {
            if (hasRowPositions) {
                rowY = this.rowY[i];
            }
            // A row is hit only strictly inside its band; with a title and listTop 41, the first
            // row spans y 49 to 66, so a tap at 60 hits topIndex.
            if (y <= rowY || y >= rowY + rowSpacing) {
                rowY += rowSpacing;
                ++i;
            } else {
                // A tap on a row whose state is not 0 is absorbed without changing the selection.
                if (rowState[i] != 0) {
                    return;
                }
                selected = i;
                // Releasing over a row selects it and then acts as the left soft key.
                handleKey(-6);
                return;
            }
        }
    }

    /**
     * Called while dragging: the highlight follows the finger without activating or scrolling.
     */
    public void hoverRowAt(int x, int y) {
        int rowY = 0;
        if (title != null) {
            rowY = listTop + 8;
        }
        int last = topIndex + visibleRows;
        if (last > rowCount) {
            last = rowCount;
        }
        int i = topIndex;
        while (i < last) {
            if (hasRowPositions) {
                rowY = this.rowY[i];
            }
            if (y <= rowY || y >= rowY + rowSpacing) {
                rowY += rowSpacing;
                ++i;
            } else {
                if (rowState[i] != 0) {
                    return;
                }
                selected = i;
                return;
            }
        }
    }

    /**
     * Same hit test as hoverRowAt; on press only the selection moves, and activation waits for the
     * release.
     */
    public void selectRowAt(int x, int y) {
        int rowY = 0;
        if (title != null) {
            rowY = listTop + 8;
        }
        int last = topIndex + visibleRows;
        if (last > rowCount) {
            last = rowCount;
        }
        int i = topIndex;
        while (i < last) {
            if (hasRowPositions) {
                rowY = this.rowY[i];
            }
            if (y <= rowY || y >= rowY + rowSpacing) {
                rowY += rowSpacing;
                ++i;
            } else {
                if (rowState[i] != 0) {
                    return;
                }
                selected = i;
                return;
            }
        }
    }

    public final void incrementValue() {
        // Wraps forward; with 3 values, index 2 goes to 0, and a row with no values is left alone.
        if (valueCount[selected] != 0) {
            valueIndex[selected]++;
            if (valueIndex[selected] >= valueCount[selected]) {
                valueIndex[selected] = 0;
            }
        }
    }

    public final void decrementValue() {
        // Wraps backward; index 0 goes to valueCount - 1.
        if (valueCount[selected] != 0) {
            valueIndex[selected]--;
            if (valueIndex[selected] < 0) {
                valueIndex[selected] = valueCount[selected] - 1;
            }
        }
    }

    public void onSelect(int id) {
    }

    public void onCancel(int id) {
    }

    public void increment() {
        incrementValue();
    }

    public void decrement() {
        decrementValue();
    }

    public final void handleCommand(int command) {
        // Commands 2 and 3 step the value back, 1, 4, 6 and 7 step it forward, and any other id
        // does nothing.
        switch (command) {
        case 2:
        case 3:
            decrement();
            break;
        case 1:
        case 4:
        case 6:
        case 7:
            increment();
            break;
        default:
            break;
        }
    }

    public final void scrollToSelected() {
        // Keeps one row of context where possible; selecting row 4 with topIndex 6 sets topIndex
        // to 3, leaving row 3 above it.
        if (selected <= topIndex) {
            topIndex = selected;
            if (topIndex > 0) {
                topIndex--;
            }
        } else if (selected >= topIndex + visibleRows - 1) {
            // With 7 visible of 12 rows, topIndex 0 and selected 6, topIndex becomes 0 and then 1,
            // so row 7 shows below the selection.
            topIndex = selected - visibleRows + 1;
            if (topIndex + visibleRows < rowCount) {
                topIndex++;
            }
        }
    }

    public final void select(int index) {
        // An out-of-range index resets to the first row rather than the nearest end.
        if (index >= 0 && index < rowCount) {
            selected = index;
        } else {
            selected = 0;
        }
        scrollToSelected();
    }

    public final void clearRows() {
        // Only the count is reset; addRow overwrites each slot's label, state and value count as
        // rows are added again.
        rowCount = 0;
    }

    public final void addRow(String text) {
        // Appends at rowCount into the 16-slot arrays; the slot's old values and valueIndex are
        // kept, but valueCount 0 hides them.
        labels[rowCount] = text;
        rowState[rowCount] = 0;
        valueCount[rowCount] = 0;
        rowCount++;
    }

    public final void setRowState(int state, int index) {
        int actual = index;
        // -1 addresses the row most recently added, so it is meant to follow addRow directly.
        if (actual == -1) {
            actual = rowCount - 1;
        }
        rowState[actual] = state;
    }

    public final void loadRows(int[] indexes, int count) {
        clearRows();
        for (int i = 0; i < count; i++) {
            // Each entry of indexes selects a string from App.strings.
            addRow(App.strings[indexes[i]]);
        }
    }

    public final int drawTitle(Graphics g, String labelText) {
        // The title is drawn 4 pixels above listTop in white; the return value is always 81.
        app.drawTitle(labelText, listTop - 8 + 4, font, 0xFFFFFF);
        return 81;
    }

    public final int drawLabel(Graphics g, String labelText) {
        return drawTitle(g, labelText);
    }

    public final void drawPreview(Graphics g, int x, int y, int w, int h) {
        if (App.flagImage != null) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // Drawing is clipped to the rectangle inset 5 pixels on each side, and the old clip is
            // restored so later drawing is not cut.
            g.setClip(x + 5, y + 5, w - 10, h - 10);
            g.drawImage(App.flagImage, x + 5, y + 5, 0);
            g.setClip(cx, cy, cw, ch);
        }
    }

    public final void drawRow(Graphics g, String text, int x, int y, int anchor, int fontId) {
        // The anchor is given as Graphics' TOP | LEFT or TOP | RIGHT; App aligns by 1 left, 8 right.
        int align = (anchor & Graphics.RIGHT) != 0 ? 8 : 1;
        switch (fontId) {
        case 0:
            // Unselected text drops 4 pixels; the selected style rises 1 pixel and, on screen 12,
            // uses the offset variant with -3.
            app.drawText(text, x, y + 4, align, 5);
            break;
        case 1:
            if (GameState.screenId != 12) {
                app.drawTextColored(text, x, y - 1, align, 6, 16777215, 14);
            } else {
                app.drawTextColoredOffset(text, x, y - 1, align, 6, 16777215, 14, -3);
            }
            break;
        case 2:
            app.drawText(text, x, y + 4, align, 7);
            break;
        default:
        }
    }

    /**
     * upgradeValue counts filled dots from 1 to 5; price 0 hides the price.
     */
    public final void drawGauge(Graphics g, int x, int y, int upgradeValue, int price, boolean blink, boolean isSelected) {
        int dotStart = 6;
        g.setColor(0x7F6200);
        g.fillRect(x, y + 3, 0, 2);
        g.fillRect(x + 70 + 7, y + 3, 0, 2);
        pixSprite.drawText(g, "0", x, y);
        pixSprite.drawText(g, "4", x + 70, y);
        int[] rect = new int[4];
        rect[0] = x + 7;
        rect[1] = y - 1;
        rect[2] = 63;
        rect[3] = 1;
        g.setColor(0xFFC600);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        // Two 63-pixel lines bracket the dots, at y - 1 and y + 8.
        rect[1] = rect[1] + 9;
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        // Makes the level a zero-based dot index; level 3 draws dots 0 and 1 as glyph 1 and dot 2
        // as glyph 2 or 3, alternating with blink when selected.
        upgradeValue--;
        for (int i = 0; i < 5; i++) {
            // Dots above the level, and the level dot when not selected, use glyph 3.
            if (i <= upgradeValue) {
                if (i == upgradeValue) {
                    if (isSelected) {
                        if (blink) {
                            pixSprite.drawText(g, "2", x + dotStart + i * 6, y);
                        } else {
                            pixSprite.drawText(g, "3", x + dotStart + i * 6, y);
                        }
                    } else {
                        pixSprite.drawText(g, "3", x + dotStart + i * 6, y);
                    }
                } else {
                    pixSprite.drawText(g, "1", x + dotStart + i * 6, y);
                }
            } else {
                pixSprite.drawText(g, "3", x + dotStart + i * 6, y);
            }
        }
        if (price != 0) {
            String priceText = "$" + price;
            int textWidth = numSprite.measure(priceText);
            // The price ends at x 118 whatever x is, so the gauge and price are placed
            // independently.
            int rightX = 118 - textWidth;
            numSprite.drawText(g, priceText, rightX, y);
        }
    }
}
