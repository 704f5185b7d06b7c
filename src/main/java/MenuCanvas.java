import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu front end: splash, main menu, options, scrolling text pages, dialogs and the high-score
 * table. The caller polls getPendingScreen to learn when to leave it.
 */
public final class MenuCanvas extends FullCanvas implements Screen {
	// Menu system states
	private static final int STATE_SPLASH_LOGO = 5;
	private static final int STATE_MENU = 7;
	private static final int STATE_HIGH_SCORES = 2;
	private static final int STATE_OPTIONS = 3;
	private static final int STATE_CREDITS = 14;
	private static final int STATE_INSTRUCTIONS = 13;
	private static final int STATE_DISPLAY_MESSAGE = 10;
	private static final int STATE_YESNO_MESSAGE = 12;
	private static final int STATE_SOUND = 15;
	private static final int STATE_VIBRATION = 16;

	// Confirmation target for the exit question
	private static final int CONFIRM_EXIT = 4;
	// Pending states handed to the caller
	private static final int STATE_START_LEVEL = 1;
	/**
	 * 127 is the largest byte value, so it survives the cast into pendingState.
	 */
	private static final int STATE_EXIT = 127;

	// Menu system state and flow
	private byte menuType = -1; // Menu being displayed
	private byte screenType; // Current screen
	private byte pendingState; // Pending transition state
	private byte menuIndex; // Main menu selection

	// Specific menu states
	private static final int MENU_NONE = -1;
	private static final int MENU_DEFAULT = 0;
	private static final int MENU_DIALOG = 1;
	private static final int MENU_TEXTPAGE = 2;
	private static final int MENU_SETTINGS = 3;

	// Menu display
	private boolean started = false; // Set once the canvas is shown
	public boolean newGame = false; // New game flag
	private TileMap map; // Background tile map
	private Image headerImage; // Menu header image
	private Image arrowsImage; // Scroll indicator image

	// Text rendering
	public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // Small
	public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // Small

	// Menu layout and colors
	private static final int itemHeight = menuFont.getHeight() + 1; // Menu font height plus spacing
	private static final int lineHeight = textFont.getHeight() + 1; // Text font height plus spacing
	// Number of text lines that fit on a page
	public int visibleRows;
	private int dimColor = 0x777777; // Faded text color

	// Menu content and navigation
	private String[] items; // Current menu items
	private String rightLabel; // Right softkey label
	private String leftLabel; // Left softkey label
	private int cursor; // Current cursor position
	private int returnScreen; // Return screen for back navigation

	// Screen management
	private int centerX; // Screen center X coordinate
	private byte nextScreen = 0; // Screen reached from the current dialog
	/**
	 * A key press after this delay pushes elapsedTime past attractTimeout, so the next update
	 * leaves the splash. Earlier presses are ignored.
	 */
	private int attractDelay = 2000; // Time before a key press may skip the splash (ms)

	// Animation timing
	private int attractTimeout = 5000; // Splash screen duration (ms)
	private int elapsedTime; // Current elapsed time

	// Splash screen image
	private Image splashImage;

	/**
	 * selectedItem becomes menuIndex, which picks the message shown on STATE_DISPLAY_MESSAGE.
	 */
	public MenuCanvas(byte screen, byte selectedItem) {
		super();

		// Load scroll arrows
		if (arrowsImage == null) {
			try {
				arrowsImage = Image.createImage("/scrollarrows.png");
			} catch (IOException e) {
			}
		}

		// Initialize screen dimensions and layout
		this.centerX = (this.getWidth() / 2);
		// One item row is kept free for the soft key labels. Example: height 208, header 40 and
		// row heights 14 give (208 - 40 - 14) / 14 = 11 rows. A missing header counts as 0.
		this.visibleRows = (this.getHeight() - this.loadHeader() - itemHeight) / lineHeight;

		this.menuIndex = selectedItem;
		this.setScreen(screen);
	}

	/**
	 * pendingState is reset to the new screen, so no transition shows until one is requested
	 * again. STATE_SPLASH_LOGO and STATE_YESNO_MESSAGE leave menuType as it was.
	 */
	public void setScreen(int screenType) {
		this.screenType = (byte) screenType;
		this.pendingState = (byte) screenType;
		this.cursor = 0;
		this.elapsedTime = 0;
		this.splashImage = null;

		try {
			switch (this.screenType) {
				case STATE_MENU:
					this.menuType = MENU_DEFAULT;
					this.items = MenuStrings.mainMenuItems;
					this.rightLabel = null; // Don't show right soft key on main menu
					this.leftLabel = "Select";
					break;
				case STATE_OPTIONS:
					this.menuType = MENU_DEFAULT;
					this.items = MenuStrings.optionMenuItems;
					// Null entries are skipped by drawing and cursor movement. Indexes 1 and 2 are
					// sound and vibration, as in activateItem.
					if (Rotk.vibrationDisabled) {
						this.items[2] = null;
					}
					if (Rotk.soundDisabled) {
						this.items[1] = null;
					}

					this.returnScreen = STATE_MENU;
					this.rightLabel = "Back";
					this.leftLabel = "Select";
					break;
				case STATE_HIGH_SCORES:
					this.menuType = MENU_SETTINGS;
					this.rightLabel = "Back";
					this.leftLabel = "Clear";
					break;
				case STATE_DISPLAY_MESSAGE:
					this.menuType = MENU_TEXTPAGE;
					this.items = wrapText(MenuStrings.storyTexts[this.menuIndex], textFont, this.getWidth());
					// Message 0 has no right soft key and offers "Menu";
					// story screens show "Back" and "Start"
					this.rightLabel = (this.menuIndex != 0) ? "Back" : null;
					this.leftLabel = (this.menuIndex != 0) ? "Start" : "Menu";
					this.cursor = 0; // Start at top of new text
					break;
				case STATE_INSTRUCTIONS:
					this.menuType = MENU_TEXTPAGE;
					// Create instructions text
					String instructionsText = "Instructions\n\n" +
							"2 - move up\n" +
							"8 - move down\n" +
							"4 - move left\n" +
							"6 - move right\n" +
							"5 - jump\n" +
							"1 - attack left\n" +
							"3 - attack right\n" +
							"9 - knife right\n" +
							"7 - knife left\n" +
							"0 - special power\n\n" +
							"To open chests to reveal bonuses, use your sword to open them.\n\n" +
							"During play, press \"Left Select\" to pause.\n\n" +
							"Customer Service: Send email to help@northwind.example";
					// Leaves a 10 pixel margin each side, matching the x of 10 used to draw
					// instructions.
					this.items = wrapText(instructionsText, textFont, this.getWidth() - 20);
					this.rightLabel = "Back";
					this.leftLabel = null; // No left soft key on instructions
					break;
				case STATE_CREDITS:
					this.menuType = MENU_TEXTPAGE;
					// Create credits text with version
					String creditsText = "© MMIII Harbor Pictures, Inc. (tm) " +
							"Story Rights Ent. Lic. to Harbor Pictures, Inc. " +
							"All Rights Reserved.\n\n" +
							"Game Technology (c) Northwind Mobile Inc. " +
							"All Rights Reserved. " +
							"Northwind and Northwind Mobile are trademarks of Northwind Mobile, Inc.\n\n" +
							"Developed by: Brightforge\n" +
							"Version: " + Rotk.buildVersion;
					this.items = wrapText(creditsText, textFont, this.getWidth() - 20);
					this.rightLabel = "Back";
					this.leftLabel = null; // No left soft key on credits
					break;
				case STATE_SPLASH_LOGO:
					this.splashImage = Image.createImage("/ls1.png");
					break;
				case STATE_YESNO_MESSAGE:
					this.rightLabel = "Cancel";
					this.leftLabel = "Yes";
					break;
				case STATE_SOUND:
					this.menuType = MENU_DIALOG;
					final String[] soundOnItems = new String[] { "Sounds: On" };
					final String[] soundOffItems = new String[] { "Sounds: Off" };
					this.items = (Rotk.soundEnabled ? soundOnItems : soundOffItems);
					this.rightLabel = "Back";
					this.leftLabel = (Rotk.soundEnabled ? "Turn Off" : "Turn On");
					// Marks this dialog as a toggle for handleSoftKey and is where both keys
					// return.
					this.nextScreen = STATE_OPTIONS;
					break;
				case STATE_VIBRATION:
					this.menuType = MENU_DIALOG;
					final String[] vibrationOnItems = new String[] { "Vibration: On" };
					final String[] vibrationOffItems = new String[] { "Vibration: Off" };
					this.items = (Rotk.vibrationEnabled ? vibrationOnItems : vibrationOffItems);
					this.rightLabel = "Back";
					this.leftLabel = (Rotk.vibrationEnabled ? "Turn Off" : "Turn On");
					this.nextScreen = STATE_OPTIONS;
					break;
			}
		} catch (Exception e) {
		}

		this.repaint();
	}

	public void paint(Graphics g) {
		if (!this.started) {
			return;
		}

		if (this.screenType == STATE_SPLASH_LOGO) {

			g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
		} else {
			if (this.map == null) {
				this.map = createMap(this.getWidth(), this.getHeight());
			}


			// The map is drawn one tile row higher; createMap adds a row so the bottom stays
			// covered.
			g.translate(0, -24);
			this.map.drawMap(g);
			g.translate(0, 24);

			this.loadHeader();
			if (this.headerImage != null) {
				final int x = this.getWidth() / 2;
				final int y = 1;
				final int anchor = 17;
				g.drawImage(this.headerImage, x, y, anchor);
			}
		}

		int initialY = (screenType == STATE_SPLASH_LOGO) ? 0 : getHeaderHeight() + 2;
		g.setFont(menuFont);



		g.setColor(0xFFDB51);
		switch (this.menuType) {
			case MENU_DEFAULT: {
				int itemY = initialY;
				for (int i = 0; i < this.items.length; ++i) {
					int color = 0;
					boolean dimmed = false;
					// Load is greyed out on the main menu when there is no saved game
					if (this.screenType == STATE_MENU && i == 1 && !Rotk.hasSave()) {
						color = this.dimColor;
						dimmed = true;
					}
					if (!dimmed) {
						color = (i == this.cursor) ? 0xFF0000 : 0xFFDB51;
					}
					g.setColor(color);
					// A null item takes no space, so later items move up.
					if (this.items[i] != null) {
						g.drawString(this.items[i], this.centerX, itemY, 17);
						itemY += itemHeight;
					}
				}
				break;
			}
			case MENU_DIALOG: {
				int itemY = initialY;
				// Centres dialog text one row above the middle. Example: 11 rows and 3 lines give
				// (11 - 3) / 2 - 1 = 3 rows of padding. Too many lines clamp it to 0.
				int step = (this.visibleRows - this.items.length) / 2 - 1;
				if (step < 0) {
					step = 0;
				}
				itemY += step * itemHeight;
				for (int i = 0; i < this.items.length; ++i) {
					g.drawString(this.items[i], this.centerX, itemY, 17);
					itemY += itemHeight;
				}
				break;
			}
			case MENU_TEXTPAGE: { // Text pages
				// Scrollable page - draw from cursor position
				g.setFont(textFont);
				int itemY = initialY;
				int endIndex = this.cursor + this.visibleRows;
				if (endIndex > this.items.length) {
					endIndex = this.items.length;
				}
				for (int i = this.cursor; i < endIndex; ++i) {
					// Align left for instructions screen (indent for readability)
					if (this.screenType == STATE_INSTRUCTIONS) {
						g.drawString(this.items[i], 10, itemY, 20);
					} else {
						g.drawString(this.items[i], this.centerX, itemY, 17);
					}
					itemY += lineHeight;
					// Add extra spacing after first line (title) - only on message screens
					if (i == 0 && this.screenType == STATE_DISPLAY_MESSAGE) {
						itemY += 3; // Extra spacing between title and rest
					}
				}

				// Draw scroll indicators (up/down arrows)
				boolean up = false;
				boolean down = false;
				g.setColor(0xFFDB51); // Same color as text
				// The down arrow shows while lines remain past this page, the up arrow while the
				// page is not the first.
				if (endIndex != this.items.length)
					down = true;
				if (this.cursor > 0)
					up = true;
				drawScrollArrows(g, up, down);
				break;
			}
			case MENU_SETTINGS: {
				final int x1 = 10; // Left margin
				final int x2 = this.getWidth() - x1; // Right margin (value position)
				final int step = itemHeight - 1;
				int itemY = initialY;

				// highScoreNames must be at least as long as highScores.
				for (int k = 0; k < Rotk.highScores.length; ++k) {
					final int labelAnchor = 20; // Left align
					final int valueAnchor = 24; // Right align (RIGHT | TOP)
					g.drawString(Rotk.highNames[k], x1, itemY, labelAnchor);
					g.drawString("" + Rotk.highScores[k], x2, itemY, valueAnchor);
					itemY += step;
				}
				break;
			}
		}
		g.setFont(textFont);
		g.setColor(0xFFDB51);
		if (this.leftLabel != null) {
			// 68 is LEFT | BOTTOM and 72 is RIGHT | BOTTOM.
			g.drawString(this.leftLabel, 2, this.getHeight() - 2, 68);
		}
		if (this.rightLabel != null) {
			g.drawString(this.rightLabel, this.getWidth() - 2, this.getHeight() - 2, 72);
		}
	}

	/**
	 * The image holds the up arrow in its left half and the down arrow in its right. A single
	 * arrow is clipped to a half-width window centred on centerX. The clip is then restored so
	 * later drawing is not cut.
	 */
	private void drawScrollArrows(Graphics g, boolean showup, boolean showdown) {
		// Draw scroll indicators at the bottom of the screen
		int w = arrowsImage.getWidth();
		int h = arrowsImage.getHeight();
		int hw = w / 2;
		int ypos = this.getHeight() - h;

		if (showup && showdown) {
			// Draw up and down arrows (centered)
			int xpos = centerX - hw;
			g.drawImage(arrowsImage, xpos, ypos, 20);
		} else if (showup) {
			// Draw up arrow only (left half of the image) - centered on menu center
			int xpos = centerX - (hw / 2);
			g.setClip(xpos, ypos, hw, h);
			g.drawImage(arrowsImage, xpos, ypos, 20);
		} else if (showdown) {
			// Draw down arrow only (right half of the image) - centered on menu center
			int xpos = centerX - (hw / 2);
			g.setClip(xpos, ypos, hw, h);
			// Shifting left by half the width puts the right half, the down arrow, in the window.
			g.drawImage(arrowsImage, xpos - hw, ypos, 20);
		}

		// Reset clip to full screen
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * Loads the header on first use and returns its height, 0 while missing. A failed load is
	 * retried on the next call.
	 */
	private int loadHeader() {
		if (this.headerImage == null) {
			try {
				this.headerImage = Image.createImage("/l.png");
			} catch (Exception ex) {
			}
		}
		return this.getHeaderHeight();
	}

	private int getHeaderHeight() {
		if (this.headerImage != null) {
			return this.headerImage.getHeight();
		}
		return 0;
	}

	/**
	 * Builds the menu background, an 11 by 11 map of tile 0. Returns null if loading fails.
	 */
	public static TileMap createMap(final int width, final int height) {
		TileMap map = null;
		try {
			// Load custom tiles for menu
			final Image tiles = Image.createImage("/menu.png");
			final byte[][] tileMap = new byte[11][11];

			// Empty tile map
			for (int x = 0; x < tileMap.length; ++x) {
				for (int y = 0; y < tileMap[x].length; ++y) {
					tileMap[x][y] = 0; // Empty map
				}
			}

			map = new TileMap(tiles, tileMap, width, height);

			// Set the map to a fixed position (no scrolling)
			map.setScrollX(0);
			map.setScrollY(0);

			map.endRow++;
		} catch (Exception ex) {
		}
		return map;
	}

	/**
	 * Only the splash uses time; past attractTimeout it opens the main menu.
	 */
	public void update(final long elapsedMillis, final boolean firstStep) {
		if (this.screenType == STATE_SPLASH_LOGO) {

			// Play the splash sound only on the first update
			if (this.elapsedTime == 0) {
				Effects.playSound((byte) 15);
			}
			this.elapsedTime += elapsedMillis;

			if (this.elapsedTime > this.attractTimeout) {
				this.setScreen(STATE_MENU);
			}
		}
	}

	/**
	 * -1 and -2 move up and down; -6 and -10 act as the left soft key, -7 as the right. Navigation
	 * runs before soft keys, and every key repaints.
	 */
	public void keyPressed(final int keyCode) {
		switch (this.menuType) {
			case MENU_NONE: {
				if (this.elapsedTime > this.attractDelay) {
					this.elapsedTime = this.attractTimeout + 1;
				}
				break;
			}
			case MENU_DEFAULT: { // Menu
				if (keyCode == -1) {
					// Move up
					--this.cursor;

					// Skip Load (index 1) if no saved game and we're on main menu
					if (this.screenType == STATE_MENU && this.cursor == 1 && !Rotk.hasSave()) {
						// Without a saved game, up from 2 lands on 0 and down from 0 lands on 2.
						--this.cursor;
					}

					if (this.cursor < 0) {
						this.cursor = this.items.length - 1;
					}
					// Skip removed (null) items
					while (this.items[this.cursor] == null) {
						// Index 0 must never be null, or this walks below zero.
						--this.cursor;
					}
					break;
				}
				if (keyCode == -2) {
					// Move down
					++this.cursor;

					// Skip Load (index 1) if no saved game and we're on main menu
					if (this.screenType == STATE_MENU && this.cursor == 1 && !Rotk.hasSave()) {
						++this.cursor;
					}

					if (this.cursor >= this.items.length) {
						this.cursor = 0;
					}
					// Skip removed (null) items
					while (this.items[this.cursor] == null) {
						// The last item must never be null, or this runs past the end.
						++this.cursor;
					}
					break;
				}
				break;
			}
			case MENU_TEXTPAGE: { // Text pages with scrolling
				if (keyCode == -1) {
					// Scroll up
					this.cursor -= this.visibleRows;
					// Moves a whole page, not one line.
					if (this.cursor < 0) {
						this.cursor = 0;
					}
				} else if (keyCode == -2) {
					// Scroll down
					int old = this.cursor;
					this.cursor += this.visibleRows;
					if (this.cursor >= this.items.length) {
						// A page starting past the last line is refused, so the cursor stays on
						// multiples of visibleRows.
						this.cursor = old;
					}
				}
				break;
			}
		}
		if (keyCode == -10 || keyCode == -6) {
			// Left soft key (activate)
			this.handleSoftKey(false);
		} else if (keyCode == -7) {
			// Right soft key (cancel/back)
			this.handleSoftKey(true);
		}
		this.repaint();
	}

	private void activateItem() {
		if (this.screenType == STATE_MENU) {
			switch ((byte) this.cursor) {
			case 0: // New game
				if (Rotk.hasSave()) {
					this.showConfirm(
						wrapText("Starting a new game will erase your existing game! Continue?", menuFont, this.getWidth()),
						(byte) STATE_DISPLAY_MESSAGE
					);
					break;
				}
				this.startNewGame();
				break;
			case 1: // Load game
				// Reachable only with a saved game; menuIndex takes the saved level so its story
				// message shows.
				Rotk.loadGame();
				this.menuIndex = (byte) Rotk.level;
				this.setScreen(STATE_DISPLAY_MESSAGE);
				break;
			case 4: // Exit
				this.showConfirm(
					wrapText("Are you sure you want to exit?", menuFont, this.getWidth()),
					(byte) CONFIRM_EXIT
				);
				break;
			// Main menu order must match the state numbers: index 2 is STATE_HIGH_SCORES and 3 is
			// STATE_OPTIONS.
			default:
				this.setScreen((byte) this.cursor);
				break;
			}
		} else if (this.screenType == STATE_OPTIONS) {
			final byte option = (byte) this.cursor;
			if (option == 0) {
				this.setScreen(STATE_INSTRUCTIONS);
			} else if (option == 1) {
				this.setScreen(STATE_SOUND);
			} else if (option == 2) {
				this.setScreen(STATE_VIBRATION);
			} else if (option == 3) {
				this.setScreen(STATE_CREDITS);
			}
		}
	}

	/**
	 * isBack is the right soft key. It works even when its label is hidden, as on message 0. On
	 * instructions and credits the left key does nothing.
	 */
	private void handleSoftKey(boolean isBack) {
		if (this.menuType == MENU_DEFAULT) {
			if (isBack) {
				if (this.screenType != STATE_MENU) {
					this.setScreen(this.returnScreen);
				}
			} else {
				this.activateItem();
			}
		} else if (this.menuType == MENU_DIALOG) {
			if (isBack) { // Cancel / Back
				// nextScreen tags the question. Cancelling a new-game or exit question returns to
				// the main menu; others go back to nextScreen.
				if (this.nextScreen == STATE_DISPLAY_MESSAGE) {
					this.nextScreen = STATE_MENU;
				}
				if (this.nextScreen == CONFIRM_EXIT) {
					this.nextScreen = STATE_MENU; // Cancelled exit returns to main menu
				}
				this.setScreen(this.nextScreen);
			} else { // Yes / toggle
				switch (this.nextScreen) {
					case STATE_HIGH_SCORES: {
						Rotk.resetHighScores(false);
						this.setScreen(this.nextScreen);
						break;
					}
					case STATE_OPTIONS: {
						if (this.screenType == STATE_SOUND) { // Sounds
							Rotk.soundEnabled = !Rotk.soundEnabled;
						} else if (this.screenType == STATE_VIBRATION) { // Vibration
							Rotk.vibrationEnabled = !Rotk.vibrationEnabled;
							Effects.vibrate();
						} else {
							return;
						}
						Rotk.saveHighScores(false);
						this.setScreen(this.nextScreen);
						break;
					}
					case CONFIRM_EXIT: { // Yes - Exit game
						// The screen stays; the caller acts on getPendingScreen.
						this.pendingState = STATE_EXIT;
						break;
					}
					case STATE_DISPLAY_MESSAGE: {
						// Yes - Start new game
						Rotk.deleteSave();
						this.startNewGame();
						break;
					}
				}
			}
		} else if (this.screenType == STATE_DISPLAY_MESSAGE) {
			if (isBack) {
				this.setScreen(STATE_MENU);
			} else {
				if (this.menuIndex != 0) {
					// Start play from story screen
					this.pendingState = STATE_START_LEVEL;
				} else {
					// Message 0 leads back to the main menu
					this.pendingState = STATE_MENU;
				}
			}
		} else if (this.screenType == STATE_HIGH_SCORES) {
			if (isBack) {
				this.setScreen(STATE_MENU);
			} else {
				// Clear high scores
				this.showConfirm(
					wrapText("Are you sure you want to clear your high scores?", menuFont, this.getWidth()),
					(byte) STATE_HIGH_SCORES
				);
			}
		} else if ((this.screenType == STATE_INSTRUCTIONS || this.screenType == STATE_CREDITS) && isBack) {
			// Back button returns to options menu
			this.setScreen(STATE_OPTIONS);
		}
	}

	// Shows a yes/cancel question; nextScreen decides what "Yes" does
	private void showConfirm(String[] items, byte nextScreen) {
		// These are set before setScreen, whose STATE_YESNO_MESSAGE case sets only the labels.
		this.items = items;
		this.nextScreen = nextScreen;
		this.menuType = MENU_DIALOG;
		this.setScreen(STATE_YESNO_MESSAGE);
	}

	private void startNewGame() {
		Rotk.saveGame(1, 0, 2, 3);

		// Message 1 is the first story screen; its left key starts the level.
		this.menuIndex = 1;
		this.setScreen(STATE_DISPLAY_MESSAGE);
		// This class never clears the flag.
		this.newGame = true;
	}

	/**
	 * Header and map are rebuilt on the next paint, the splash only by setScreen; arrowsImage is
	 * kept.
	 */
	public void releaseResources() {
		this.headerImage = null;
		this.map = null;
		this.splashImage = null;
	}

	public byte getScreenId() {
		return this.screenType;
	}

	public byte getPendingScreen() {
		return this.pendingState;
	}

	public void show() {
		this.started = true;
	}

	public void requestRepaint() {
		this.repaint();
	}

	public void handleEvent(final int count) {
	}

	public byte getSelection() {
		return this.menuIndex;
	}

	/**
	 * Splits text into lines narrower than screenWidth. A piece runs from pos through the next
	 * delimiter; delimiters are tried in listed order and the first piece that fits is appended,
	 * so a newline ends the line whenever the text up to it fits. Lines are trimmed; blank lines
	 * stay as empty entries.
	 */
	public static String[] wrapText(String text, final Font font, final int screenWidth) {
		// Ensures the last word ends in a delimiter; the end is tested against n - 1, this space.
		text += ' ';
		final Vector vResult = new Vector(32, 32);
		final String delimiters = "\n ,.!?;:-";
		final int nDelimiterLen = delimiters.length();
		final int n = text.length();

		int pos = 0;
		nextLine:
		while (true) {
			String line = "";
			int lineW = 0;

			while (true) {
				boolean found = false;
				int i = 0;

				while (true) {
					if (i < nDelimiterLen) {
						int idx = text.indexOf(delimiters.charAt(i), pos);
						if (idx == -1) {
							++i;
							continue;
						}

						if (idx < n) {
							++idx;
							// A run of dots stays with the piece before it
							while (idx < n && text.charAt(idx) == '.') {
								++idx;
							}
						}
						final int w = font.substringWidth(text, pos, idx - pos);
						// A piece reaching screenWidth is rejected; a later delimiter may give a
						// shorter one.
						if (lineW + w >= screenWidth) {
							++i;
							continue;
						}

						line += text.substring(pos, idx);
						lineW += w;
						found = true;
						pos = idx;
					}

					// Nothing fits on an empty line: cut the word at the screen edge
					if (!found && lineW == 0 && pos < n - 1) {
						// Takes the longest prefix narrower than screenWidth, splitting a word
						// wider than the screen.
						int end;
						for (end = pos + 1; font.substringWidth(text, pos, end - pos) < screenWidth; ++end) {
						}
						--end;
						line += text.substring(pos, end);
						pos = end;
					}

					// Keep filling the current line
					if (found && pos != n - 1 && !line.endsWith("\n")) {
						// Only a newline, the end of text or a piece that no longer fits ends the
						// line.
						break;
					}

					vResult.addElement(line.trim());
					if (pos >= n - 1) {
						final String[] aResult = new String[vResult.size()];
						vResult.copyInto(aResult);
						return aResult;
					}
					continue nextLine;
				}
			}
		}
	}
}
