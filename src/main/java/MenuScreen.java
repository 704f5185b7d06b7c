/*
 * Draws and drives every menu-style screen on one full-screen canvas: the splash, main and options
 * menus, sound and vibration toggles, high-score table, story, help and about pages, and
 * yes/cancel prompts. setScreen sets screenId and fills items and soft-key labels. menuType (0
 * selectable list, 1 centred message, 2 paged text, 3 score table) then steers both paint and
 * keyPressed. Keys move the cursor or reach activateSoftKey, which either calls setScreen again to
 * stay on this canvas or writes 1, 7 or 127 straight into pendingScreen, read through
 * getPendingScreen. Nothing is drawn until show is called, and update only acts on splash screen
 * 5.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
extends FullCanvas implements Screen {
    /**
     * Current screen; its value picks the content in setScreen and the branches in paint,
     * keyPressed and activateSoftKey.
     */
    private byte screenId;
    /**
     * Stays -1 until a screen sets a type; no paint branch matches it, and keyPressed uses it to
     * let a key end the splash. Screens 5 and 12 keep whatever type was set before them.
     */
    private byte menuType = -1;
    /**
     * Reset to screenId by every setScreen, so it only differs after activateSoftKey writes 1, 7
     * or 127 to it.
     */
    private byte pendingScreen;
    /**
     * Index into MenuStrings.storyTexts for screen 10, also returned by getSelection; 0 gives the
     * closing page with only a Menu key.
     */
    private byte selectedLevel;
    private Background menuBackground;
    private Image headerImage;
    private Image arrowImage;
    private boolean visible = false;
    public boolean gameStarted = false;
    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * One pixel of gap is added below each text row.
     */
    private static final int plainLineHeight = plainFont.getHeight() + 1;
    private static final int smallLineHeight = smallFont.getHeight() + 1;
    private int centerX;
    /**
     * Rows of small text that fit under the header, with one plain row kept for the soft-key
     * labels. For example, height 208, header 40 and row heights 17 and 13 give (208 - 40 - 17) /
     * 13 = 11.
     */
    public int visibleRows;
    private int dimColor = 7829367;
    private String[] items;
    private String rightLabel;
    private String leftLabel;
    private int cursor;
    /**
     * Target of the right soft key on list menus; only the options menu sets it, to 7.
     */
    private int returnScreen;
    /**
     * Serves twice on message and toggle screens: it is the screen Back returns to and the action
     * the left key confirms in activateSoftKey.
     */
    private byte messageReturnScreen = 0;
    /**
     * A key pressed on the splash after attractTime ms ends it; otherwise the splash closes on its
     * own after demoTime ms.
     */
    private int attractTime = 2000;
    private int demoTime = 5000;
    /**
     * Milliseconds spent on the splash, reset by setScreen; 0 also marks the first update, when
     * the splash sound starts.
     */
    private int elapsed;
    private Image splashImage;

    public MenuScreen(byte screen, byte level) {
        // arrowImage is an instance field, so it is null here on every construction and is loaded
        // each time.
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/scrollarrows.png");
            }
            catch (IOException iOException) {
            }
        }
        this.centerX = this.getWidth() / 2;
        // loadHeaderImage is called now for its height, loading the header image on the way.
        this.visibleRows = (this.getHeight() - this.loadHeaderImage() - plainLineHeight) / smallLineHeight;
        this.selectedLevel = level;
        this.setScreen(screen);
    }

    /**
     * Always resets cursor, timer and splash image, then fills items, labels and menuType for the
     * new id. Ids 5 and 12 set no menuType or items, so showMessage sets them before asking for
     * 12. Any exception, such as a missing image, is dropped and leaves the fields as far as they
     * got.
     */
    public void setScreen(int screen) {
        this.screenId = (byte)screen;
        this.pendingScreen = this.screenId;
        this.cursor = 0;
        this.elapsed = 0;
        this.splashImage = null;
        try {
            switch (this.screenId) {
                case 7: {
                    this.menuType = 0;
                    this.items = MenuStrings.mainMenuItems;
                    this.rightLabel = null;
                    this.leftLabel = "Select";
                    break;
                }
                case 3: {
                    this.menuType = 0;
                    this.items = MenuStrings.optionMenuItems;
                    // items is the shared MenuStrings.optionMenuItems array, so nulling an entry
                    // removes it for every later visit; paint skips null entries and keyPressed
                    // steps over them.
                    if (Rotk.vibrationDisabled) {
                        this.items[2] = null;
                    }
                    if (Rotk.soundDisabled) {
                        this.items[1] = null;
                    }
                    this.returnScreen = 7;
                    this.rightLabel = "Back";
                    this.leftLabel = "Select";
                    break;
                }
                case 16: {
                    this.menuType = 1;
                    String[] vibrationOnItems = new String[]{"Vibration: On"};
                    String[] vibrationOffItems = new String[]{"Vibration: Off"};
                    // The item shows the current state and the left label names the change it will
                    // make.
                    this.items = Rotk.vibrationEnabled ? vibrationOnItems : vibrationOffItems;
                    vibrationOnItems = null;
                    vibrationOffItems = null;
                    this.rightLabel = "Back";
                    this.leftLabel = Rotk.vibrationEnabled ? "Turn Off" : "Turn On";
                    // Return code 3 makes activateSoftKey toggle the setting on the left key and
                    // go back to options on either key.
                    this.messageReturnScreen = 3;
                    break;
                }
                case 15: {
                    this.menuType = 1;
                    String[] soundsOnItems = new String[]{"Sounds: On"};
                    String[] soundsOffItems = new String[]{"Sounds: Off"};
                    this.items = Rotk.soundEnabled ? soundsOnItems : soundsOffItems;
                    soundsOnItems = null;
                    soundsOffItems = null;
                    this.rightLabel = "Back";
                    this.leftLabel = Rotk.soundEnabled ? "Turn Off" : "Turn On";
                    this.messageReturnScreen = 3;
                    break;
                }
                case 2: {
                    this.menuType = 3;
                    this.rightLabel = "Back";
                    this.leftLabel = "Clear";
                    break;
                }
                case 10: {
                    this.menuType = 2;
                    // Story text wraps at full width and is drawn centred; a nonzero level offers
                    // Start and Back, level 0 only Menu.
                    this.items = this.wrapText(MenuStrings.storyTexts[this.selectedLevel], smallFont, this.getWidth());
                    this.rightLabel = this.selectedLevel != 0 ? "Back" : null;
                    this.leftLabel = this.selectedLevel != 0 ? "Start" : "Menu";
                    this.cursor = 0;
                    break;
                }
                case 13: {
                    this.menuType = 2;
                    // Wrapped 20 pixels narrower because paint draws help lines left-aligned from
                    // x = 10.
                    this.items = this.wrapText("Instructions\n\n2 - move up\n8 - move down\n4 - move left\n6 - move right\n5 - jump\n1 - attack left\n3 - attack right\n9 - knife right\n7 - knife left\n0 - special power\n\nTo open chests to reveal bonuses, use your sword to open them.\n\nDuring play, press \"Left Select\" to pause.\n\nCustomer Service: Send email to help@publisher.example", smallFont, this.getWidth() - 20);
                    this.rightLabel = "Back";
                    this.leftLabel = null;
                    break;
                }
                case 5: {
                    // Splash image, drawn centred by paint; menuType stays as it was.
                    this.splashImage = Image.createImage("/ls1.png");
                    break;
                }
                case 12: {
                    // Only the labels change here; showMessage has already put the message lines
                    // in items and set menuType 1.
                    this.rightLabel = "Cancel";
                    this.leftLabel = "Yes";
                    break;
                }
                case 14: {
                    this.menuType = 2;
                    // Drawn centred but wrapped with 20 pixels to spare, like the help text.
                    this.items = this.wrapText("© MMIII Example Pictures, Inc. (tm) Example Estate Ent. Lic. to Example Pictures, Inc. All Rights Reserved.\n\nGame Technology (c) Sample Mobile Inc. All Rights Reserved. Sample and Sample Mobile are trademarks of Sample Mobile, Inc.\n\nDeveloped by: Example Studio\nVersion: " + Rotk.buildVersion, smallFont, this.getWidth() - 20);
                    this.rightLabel = "Back";
                    this.leftLabel = null;
                }
            }
        }
        catch (Exception exception) {
        }
        this.repaint();
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn until show sets visible.
        if (!this.visible) {
            return;
        }
        if (this.screenId == 5) {
            graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Built on first paint and again after releaseResources clears it; if loading fails it
            // stays null and is retried next paint.
            if (this.menuBackground == null) {
                this.menuBackground = MenuScreen.createMenuBackground(this.getWidth(), this.getHeight());
            }
            // The tiles are drawn 24 pixels higher and the translation undone, so the header and
            // text use unshifted coordinates.
            graphics.translate(0, -24);
            this.menuBackground.drawTiles(graphics);
            graphics.translate(0, 24);
            this.loadHeaderImage();
            graphics.drawImage(this.headerImage, this.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
        }
        // Text starts 2 pixels under the header; the splash starts at 0 without touching
        // headerImage.
        int y = this.screenId == 5 ? 0 : this.headerImage.getHeight() + 2;
        graphics.setFont(plainFont);
        graphics.setColor(16767825);
        switch (this.menuType) {
            case 0: {
                // Disabled items get dimColor, the item under the cursor a highlight colour, the
                // rest the normal colour; null items are skipped without moving y, so the list
                // closes up.
                for (int index = 0; index < this.items.length; ++index) {
                    int color = 0;
                    boolean disabled = false;
                    // "Continue Game" is greyed out when there is no saved game
                    if (this.screenId == 7 && index == 1 && !Rotk.hasSave()) {
                        color = this.dimColor;
                        disabled = true;
                    }
                    if (!disabled) {
                        color = index == this.cursor ? 16711680 : 16767825;
                    }
                    graphics.setColor(color);
                    if (this.items[index] == null) continue;
                    graphics.drawString(this.items[index], this.centerX, y, Graphics.TOP | Graphics.HCENTER);
                    y += plainLineHeight;
                }
                break;
            }
            case 1: {
                // Centres the message using visibleRows as the room: 11 rows and 3 lines give (11
                // - 3) / 2 - 1 = 3, so drawing starts three plain rows down; negative results
                // become 0.
                int skipRows = (this.visibleRows - this.items.length) / 2 - 1;
                if (skipRows < 0) {
                    skipRows = 0;
                }
                int lineY = y + plainLineHeight * skipRows;
                for (int index = 0; index < this.items.length; ++index) {
                    graphics.drawString(this.items[index], this.centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += plainLineHeight;
                }
                break;
            }
            case 2: {
                graphics.setFont(smallFont);
                // cursor is the first shown line here, and at most visibleRows lines are drawn
                // from it.
                int end = this.cursor + this.visibleRows;
                if (end > this.items.length) {
                    end = this.items.length;
                }
                for (int index = this.cursor; index < end; ++index) {
                    if (this.screenId == 13) {
                        graphics.drawString(this.items[index], 10, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString(this.items[index], this.centerX, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    y += smallLineHeight;
                    // On the story screen the first line is the title, so a 3-pixel gap follows it
                    // when the page starts at the top.
                    if (index == 0 && this.screenId == 10) {
                        y += 3;
                    }
                }
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                graphics.setColor(16767825);
                if (end != this.items.length) {
                    canScrollDown = true;
                }
                if (this.cursor > 0) {
                    canScrollUp = true;
                }
                this.drawScrollArrows(graphics, canScrollUp, canScrollDown);
                break;
            }
            case 3: {
                int left = 10;
                int right = this.getWidth() - left;
                // Names sit left at x = 10 and scores are right-aligned 10 pixels from the edge,
                // with rows one pixel tighter than plainLineHeight.
                for (int index = 0; index < Rotk.highScores.length; ++index) {
                    graphics.drawString(Rotk.highNames[index], left, y, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("" + Rotk.highScores[index], right, y, Graphics.TOP | Graphics.RIGHT);
                    y += plainLineHeight - 1;
                }
            }
        }
        // Soft key labels sit in the bottom corners, anchored BASELINE|LEFT and BASELINE|RIGHT.
        graphics.setFont(smallFont);
        graphics.setColor(16767825);
        if (this.leftLabel != null) {
            graphics.drawString(this.leftLabel, 2, this.getHeight() - 2, Graphics.BASELINE | Graphics.LEFT);
        }
        if (this.rightLabel != null) {
            graphics.drawString(this.rightLabel, this.getWidth() - 2, this.getHeight() - 2, Graphics.BASELINE | Graphics.RIGHT);
        }
    }

    // The arrow image holds both arrows side by side; clipping shows only one of them.
    private void drawScrollArrows(Graphics graphics, boolean canScrollUp, boolean canScrollDown) {
        int arrowWidth = this.arrowImage.getWidth();
        int arrowHeight = this.arrowImage.getHeight();
        int halfWidth = arrowWidth / 2;
        int y = this.getHeight() - arrowHeight;
        // Both directions show the whole image centred. For one direction a window half the image
        // wide is clipped at the centre: drawing at x shows the left half (up), and drawing at x -
        // halfWidth moves the right half (down) into it. A 24-pixel image gives a window 12 wide
        // starting at centerX - 6.
        if (canScrollUp && canScrollDown) {
            int x = this.centerX - halfWidth;
            graphics.drawImage(this.arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (canScrollUp) {
            int x = this.centerX - halfWidth / 2;
            graphics.setClip(x, y, halfWidth, arrowHeight);
            graphics.drawImage(this.arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (canScrollDown) {
            int x = this.centerX - halfWidth / 2;
            graphics.setClip(x, y, halfWidth, arrowHeight);
            graphics.drawImage(this.arrowImage, x - halfWidth, y, Graphics.LEFT | Graphics.TOP);
        }
        // The clip is restored because the soft-key labels are drawn after this call.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Loads the header once and returns its height, which the constructor uses for visibleRows and
     * paint for placing text.
     */
    private int loadHeaderImage() {
        if (this.headerImage == null) {
            try {
                this.headerImage = Image.createImage("/l.png");
            }
            catch (Exception exception) {
            }
        }
        return this.headerImage.getHeight();
    }

    /**
     * Builds an 11 by 11 map with every cell set to tile 0 of menu.png and the camera at the
     * origin; any failure returns null.
     */
    public static Background createMenuBackground(int width, int height) {
        Background background = null;
        try {
            Image image = Image.createImage("/menu.png");
            byte[][] tiles = new byte[11][11];
            for (int row = 0; row < tiles.length; ++row) {
                for (int col = 0; col < tiles[row].length; ++col) {
                    tiles[row][col] = 0;
                }
            }
            background = new Background(image, tiles, width, height);
            background.setCameraY(0);
            background.setCameraX(0);
            ++background.endRow;
            image = null;
            tiles = null;
        }
        catch (Exception exception) {
        }
        return background;
    }

    /**
     * Only the splash uses the timer: the sound starts on the first call, and once elapsed passes
     * demoTime the main menu 7 is shown.
     */
    public void update(long elapsedMillis, boolean firstStep) {
        if (this.screenId == 5) {
            if (this.elapsed == 0) {
                Effects.playSound((byte)15);
            }
            this.elapsed += elapsedMillis;
            if (this.elapsed > this.demoTime) {
                this.setScreen(7);
            }
        }
    }

    public void keyPressed(int keyCode) {
        switch (this.menuType) {
            case 0: {
                // On lists a key code of -1 moves back and -2 forward, wrapping at both ends; on
                // the main menu index 1 is stepped over when Rotk.hasSave is false, matching its
                // dim drawing.
                if (keyCode == -1) {
                    this.cursor--;
                    if (this.screenId == 7 && this.cursor == 1 && !Rotk.hasSave()) {
                        --this.cursor;
                    }
                    if (this.cursor < 0) {
                        this.cursor = this.items.length - 1;
                    }
                    // Walks past null entries: in {Help, null, null, About}, going back from 3
                    // lands on 0 and going forward from 0 lands on 3.
                    while (this.items[this.cursor] == null) {
                        --this.cursor;
                    }
                    break;
                }
                if (keyCode == -2) {
                    ++this.cursor;
                    if (this.screenId == 7 && this.cursor == 1 && !Rotk.hasSave()) {
                        ++this.cursor;
                    }
                    if (this.cursor >= this.items.length) {
                        this.cursor = 0;
                    }
                    while (this.items[this.cursor] == null) {
                        ++this.cursor;
                    }
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // Paged text moves a whole page at a time. Up stops at 0, and down keeps the old
                // start when the new one would pass the last line; for example, 25 lines with 11
                // rows go 0, 11, 22, then stay at 22.
                if (keyCode == -1) {
                    this.cursor -= this.visibleRows;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    break;
                }
                if (keyCode == -2) {
                    int previousCursor = this.cursor;
                    this.cursor += this.visibleRows;
                    if (this.cursor >= this.items.length) {
                        this.cursor = previousCursor;
                    }
                    break;
                }
                break;
            }
            case -1: {
                // Before attractTime the key is ignored; after it, elapsed is pushed past demoTime
                // so the next update leaves the splash.
                if (this.elapsed <= this.attractTime) break;
                this.elapsed = this.demoTime + 1;
                break;
            }
        }
        // Soft keys are handled after the type-specific part on every screen; -6 and -10 both act
        // as the left key, -7 as the right.
        if (keyCode == -10 || keyCode == -6) {
            this.activateSoftKey(false);
        } else if (keyCode == -7) {
            this.activateSoftKey(true);
        }
        this.repaint();
    }

    /**
     * On the main menu the cursor index picks the action; indexes 2 and 3 fall to default and
     * become screen ids 2 (score table) and 3 (options) directly.
     */
    private void selectItem() {
        if (this.screenId == 7) {
            switch (this.cursor) {
                case 0: {
                    if (Rotk.hasSave()) {
                        // Return code 10 makes Yes delete the save and start a new game.
                        this.showMessage(this.wrapText("Starting a new game will erase your existing game! Continue?", plainFont, this.getWidth()), (byte)10);
                        break;
                    }
                    this.startNewGame();
                    break;
                }
                case 1: {
                    Rotk.loadGame();
                    // The loaded level chooses which story page is shown before play.
                    this.selectedLevel = (byte)Rotk.level;
                    this.setScreen(10);
                    break;
                }
                case 4: {
                    this.showMessage(this.wrapText("Are you sure you want to exit?", plainFont, this.getWidth()), (byte)4);
                    break;
                }
                default: {
                    this.setScreen(this.cursor);
                }
            }
        } else if (this.screenId == 3) {
            // Options indexes map to help 13, sounds 15, vibration 16 and about 14.
            byte option = (byte)this.cursor;
            if (option == 0) {
                this.setScreen(13);
            } else if (option == 1) {
                this.setScreen(15);
            } else if (option == 2) {
                this.setScreen(16);
            } else if (option == 3) {
                this.setScreen(14);
            }
        }
    }

    private void activateSoftKey(boolean rightKey) {
        // On list menus the right key goes to returnScreen, except on the main menu, which has no
        // Back; the left key selects.
        if (this.menuType == 0) {
            if (rightKey) {
                if (this.screenId != 7) {
                    this.setScreen(this.returnScreen);
                }
            } else {
                this.selectItem();
            }
        } else if (this.menuType == 1) {
            if (rightKey) {
                // Cancel on the new-game or exit prompt (codes 10 and 4) returns to the main menu;
                // other codes go back to the screen they name.
                if (this.messageReturnScreen == 10) {
                    this.messageReturnScreen = 7;
                }
                if (this.messageReturnScreen == 4) {
                    this.messageReturnScreen = 7;
                }
                this.setScreen(this.messageReturnScreen);
            } else {
                // Yes, or the left key on a toggle screen, runs the action named by the return
                // code.
                switch (this.messageReturnScreen) {
                    case 4: {
                        // On a confirmed exit, 127 is left in pendingScreen for getPendingScreen.
                        this.pendingScreen = 127;
                        break;
                    }
                    case 10: {
                        Rotk.deleteSave();
                        this.startNewGame();
                        break;
                    }
                    case 2: {
                        Rotk.resetHighScores(false);
                        this.setScreen(this.messageReturnScreen);
                        break;
                    }
                    case 3: {
                        // The two toggle screens share code 3, so screenId tells which flag to
                        // flip; Rotk.saveHighScores(false) is then called before going back to
                        // options.
                        if (this.screenId == 15) {
                            Rotk.soundEnabled = !Rotk.soundEnabled;
                            Rotk.saveHighScores(false);
                            this.setScreen(this.messageReturnScreen);
                            break;
                        }
                        if (this.screenId != 16) break;
                        Rotk.vibrationEnabled = !Rotk.vibrationEnabled;
                        Effects.vibrate();
                        Rotk.saveHighScores(false);
                        this.setScreen(this.messageReturnScreen);
                    }
                }
            }
        } else if (this.screenId == 10) {
            if (rightKey) {
                this.setScreen(7);
            } else if (this.selectedLevel != 0) {
                this.pendingScreen = 1;
            } else {
                this.pendingScreen = 7;
            }
        } else if (this.screenId == 2) {
            if (rightKey) {
                this.setScreen(7);
            } else {
                // Clearing scores goes through a prompt with code 2, whose Yes resets the table
                // and shows it again.
                this.showMessage(this.wrapText("Are you sure you want to clear your high scores?", plainFont, this.getWidth()), (byte)2);
            }
        } else if (this.screenId == 13 || this.screenId == 14) {
            // Help and About answer only the right key, which returns to options.
            if (rightKey) {
                this.setScreen(3);
            }
        }
    }

    /**
     * Must set items and menuType before setScreen(12), which leaves both alone and only sets the
     * Yes and Cancel labels.
     */
    private void showMessage(String[] lines, byte returnTo) {
        this.items = lines;
        this.messageReturnScreen = returnTo;
        this.menuType = 1;
        this.setScreen(12);
    }

    private void startNewGame() {
        // Writes a fresh save through Rotk.saveGame, then shows the story for level 1.
        Rotk.saveGame(1, 0, 2, 3);
        this.selectedLevel = 1;
        this.setScreen(10);
        this.gameStarted = true;
    }

    /**
     * Header and background come back on the next paint; the arrows load only in the constructor
     * and the splash only in setScreen(5).
     */
    public void releaseResources() {
        this.headerImage = null;
        this.menuBackground = null;
        this.arrowImage = null;
        this.splashImage = null;
    }

    public byte getScreenId() {
        return this.screenId;
    }

    public byte getPendingScreen() {
        return this.pendingScreen;
    }

    public void show() {
        this.visible = true;
    }

    public void requestRepaint() {
        this.repaint();
    }

    public byte getSelection() {
        return this.selectedLevel;
    }

    public void handleEvent(int event) {
    }

    // Builds each line by trying the delimiters in turn and appending the text up to the
    // next one while it still fits; a word wider than the whole line is cut.
    public static String[] wrapText(String text, Font font, int maxWidth) {
        // The trailing space makes the space delimiter match at the end, so the last word is
        // taken.
        text = text + ' ';
        Vector<String> vector = new Vector<String>(32, 32);
        // Delimiters are tried in this order, not by nearness, so a newline that still fits wins
        // over a nearer space; each piece includes its delimiter.
        String delimiters = "\n ,.!?;:-";
        int delimiterCount = delimiters.length();
        int length = text.length();
        int pos = 0;
        while (true) {
            String line = "";
            int lineWidth = 0;
            while (true) {
                boolean found = false;
                for (int d = 0; d < delimiterCount; ++d) {
                    int end = text.indexOf(delimiters.charAt(d), pos);
                    if (end == -1) continue;
                    // Dots right after a delimiter stay in the same piece, so an ellipsis is not
                    // split from its word.
                    if (end < length) {
                        ++end;
                        while (end < length && text.charAt(end) == '.') {
                            ++end;
                        }
                    }
                    int width = font.substringWidth(text, pos, end - pos);
                    // A piece that would reach maxWidth is passed over, and the next delimiter,
                    // often a nearer one, is tried.
                    if (lineWidth + width >= maxWidth) continue;
                    line = line + text.substring(pos, end);
                    lineWidth += width;
                    found = true;
                    pos = end;
                    break;
                }
                // When nothing fits on an empty line, characters are added until the width reaches
                // maxWidth and then the last one is dropped. With 8-pixel characters and maxWidth
                // 100, 13 characters give 104, so 12 are kept.
                if (!found && lineWidth == 0 && pos < length - 1) {
                    int cut;
                    for (cut = pos + 1; font.substringWidth(text, pos, cut - pos) < maxWidth; ++cut) {
                    }
                    line = line + text.substring(pos, --cut);
                    pos = cut;
                }
                // A line closes when no piece fits, the text is used up, or the line ends in a
                // newline; two newlines in a row therefore yield an empty line.
                if (!found || pos == length - 1 || line.endsWith("\n")) break;
            }
            // Trimming drops the delimiter spaces and the newline at the edges.
            vector.addElement(line.trim());
            // Stops on reaching the space added at the start.
            if (pos >= length - 1) break;
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
}
