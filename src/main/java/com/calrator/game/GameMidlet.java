/*
 * Runs the whole application on one worker thread, started once by startApp, that loops until an
 * exception escapes it. The thread drives a screen state machine keyed by a byte code: setState
 * does the one-time entry work for a screen, the run loop does that screen's per-tick work, and
 * commandAction, called by the platform on soft-key presses, moves between screens. Sound,
 * difficulty and unlocked levels are kept in one record store and a ten-entry score table in
 * another, while playMusic switches between looping MIDI players. Before a level, a briefing is
 * typed out character by character through startDialog, wrapDialogLine and advanceTyping. The
 * static accessors near the end, which take the instance explicitly, give other classes access to
 * private fields.
 */
package com.calrator.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.Menu;
import unnamed.Sprite;

/**
 * Serves as the command listener for every screen and as the Runnable for the loop thread. The
 * constructor stores itself in the static instance field so that static music helpers can reach
 * the display to show alerts.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {

    private static int EXPIRATION_SECONDS = 30 * 24 * 3600;

    /**
     * Current screen code, written only at the end of setState. By behaviour: 0 loading form, 1
     * and 2 timed two-second screens, 3 main menu, 4 instructions form, 5 about form, 6 and 7
     * sound option (opened from the main menu and from pause), 8 score table, 9 gameplay, 10
     * difficulty, 11 and 19 mission selection, 12 pause menu, 15 quit confirmation, 16
     * end-of-level menu, 17 typed briefing, 18 score table after a new entry.
     */
    private byte state;
    private Thread thread;
    private Display display;
    public GameCanvas gameCanvas;
    private GameData gameData;
    /**
     * When set, the loop clears it and repaints once at the start of its next pass, before that
     * pass's per-state work.
     */
    private boolean sharedFlag$repaint;
    /**
     * Set by the constructor; the static music methods use it to put alerts on this instance's
     * display.
     */
    public static GameMidlet instance;
    private Image spdLogo;
    private Image csLogo;
    /**
     * Deadline in System.currentTimeMillis terms for states 1 and 2, set 2000 ms ahead on entry.
     */
    private long stateTimer;
    /**
     * Cycles 0, 1, 2 while a menu screen is shown, computed from the clock as (milliseconds / 100)
     * % 3, so the frame changes every 100 ms.
     */
    private byte animFrame;
    /**
     * Set true on entering state 3 and cleared by the very next menu tick of the loop, so it stays
     * true for about one pass.
     */
    private boolean titleActive;
    /**
     * Position in MENU. In state 3 commandAction maps 0 to state 19, 1 to 4, 2 to 10, 3 to 6, 4 to
     * 8, 5 to 5 and 6 to quit, following the order of the MENU entries.
     */
    private byte menuIndex;
    public boolean paused;
    public int[] missionStars;
    public int selectedMission;
    private static final byte[] UNLOCK_CODE_1 = { 2, 4, 2, 7, 5, 4, 3 };
    private static final byte[] UNLOCK_CODE_2 = { 2, 6, 7, 5, 3, 9, 0 };
    public String statusText;
    // Counts down by one every menu tick and stops at zero
    public int inputDelay;
    /**
     * Rows 0 to 2 hold a mission's heading, name and tip lines; row 3 is the text for a mission
     * that is still locked. Rows differ in length, so readers must use each row's own length.
     */
    public static final String[][] MISSION_TEXTS = new String[][] {
        {
            "Mission 1", "Road Cyclone", "", "Tip: Jump on the boss", "to finish him."
        },
        {
            "Mission 2", "Death From Above", "", "Tip: Outlast the", "helicopter's", "attacks."
        },
        {
            "Mission 3", "Truck Stop", "", "Tip: Damage the truck", "with enemy", "bikes."
        },
        {
            "", "To unlock this", "mission, pass the", " previous mission."
        }
    };
    public static final String[] DIFFICULTY_LABELS = {
        "Easy", "Normal", "Hard"
    };
    /**
     * Indexed by characterIndex. Element 0 is the name spliced into briefing lines and into
     * getPartnerNames; the remaining elements are description lines.
     */
    public static final String[][] BIOS = {
        {
            "Hope", "Sexy, streetwise and", "always ready for fun,", "Hope is the toughest", "of the angels."
        },
        {
            "Sandra", "An astute young woman", "with a need for speed,", "Sandra is the fastest", "of the angels."
        },
        {
            "Mira", "A jack of all trades", "and master of several,", "Mira is the most agile", "of the angels."
        }
    };
    /**
     * Table position 0 to 9 returned by addHighScore, or -1 when the score table is opened from
     * the main menu.
     */
    public byte rank;
    /**
     * Counts 1 up to 10 and then back to 0 on each 100 ms tick of states 8 and 18, giving a period
     * of 11 ticks.
     */
    public int frameCounter;
    /**
     * Set to min(5, rank) after a new score entry and to 0 when the table is opened from the menu;
     * for example, rank 2 gives 2 and rank 7 gives 5.
     */
    private byte stars;
    /**
     * Indexes BIOS and is stored as the type byte of a new score entry.
     */
    public byte characterIndex;
    /**
     * Level index 0 to 2. Choosing the next level wraps it with (currentLevel + 1) % 3.
     */
    public byte currentLevel;
    /**
     * Highest level index the player may start; it is persisted with the options and raised only
     * by handleLevelResult.
     */
    private byte unlockedLevels;
    public static final Font FONT_PLAIN_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font FONT_PLAIN_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font FONT_BOLD_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font FONT_BOLD_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public GameMidlet() {
        instance = this;

        // The generator is seeded from the clock so that each run gets a different sequence.
        GameMidlet.random.setSeed(System.currentTimeMillis());

        this.missionStars = new int[7];
        this.display = Display.getDisplay((MIDlet) this);
        // The commands must exist before run's loading state adds exitCommand to the loading form.
        this.createCommands();
    }

    public void startApp() {
        // The platform calls startApp again after every resume from pause; this guard keeps the
        // loop thread from being started a second time.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
        // Music was stopped by pauseApp, so a resume restarts the last track if sound is on.
        GameMidlet.resumeMusic();
    }

    public void pauseApp() {
        // Only gameplay is interrupted: any unsaved game data is saved and the player is put on
        // the pause menu, so that resuming never drops straight back into action.
        if (this.state == 9) {
            if (!this.gameData.saved) {
                this.gameData.save();
            }
            // Preselects the first pause entry, so a single press continues the game.
            this.pauseMenu.setSelected(0);
            this.setState((byte) 12);
        }
        GameMidlet.stopMusic();
    }

    public void destroyApp(boolean b) throws MIDletStateChangeException {
        GameMidlet.stopMusic();
    }

    private void createCommands() {
        exitCommand = new Command("Exit", 1, 1);
        selectCommand = new Command("Select", 1, 1);
        doneCommand = new Command("Done", 1, 1);
        backCommand = new Command("Back", 1, 1);
        cancelCommand = new Command("Cancel", 1, 1);
        pauseCommand = new Command("Pause", 1, 1);
    }

    /**
     * Leaves at most one soft command on the canvas: all six are removed first, then the given one
     * is added, and passing null leaves none.
     */
    private void setMenuCommand(Command command) {
        ((Displayable) this.gameCanvas).removeCommand(exitCommand);
        ((Displayable) this.gameCanvas).removeCommand(selectCommand);
        ((Displayable) this.gameCanvas).removeCommand(doneCommand);
        ((Displayable) this.gameCanvas).removeCommand(backCommand);
        ((Displayable) this.gameCanvas).removeCommand(cancelCommand);
        ((Displayable) this.gameCanvas).removeCommand(pauseCommand);
        if (command != null) {
            ((Displayable) this.gameCanvas).addCommand(command);
        }
        // Forms such as instructions and about replace the canvas, so entering a canvas screen
        // through this method also brings the canvas back.
        if (this.display.getCurrent() != this.gameCanvas) {
            this.display.setCurrent((Displayable) this.gameCanvas);
        }
    }

    /**
     * With visible false, the level is started fresh with its briefing (state 17); with visible
     * true, currentLevel is reloaded directly into gameplay and the briefing is skipped.
     */
    private void startLevel(byte level, boolean visible) {
        if (!visible) {
            this.currentLevel = level;
            this.portraitsSprite = null;
            // The menu art is dropped while holding the canvas monitor, and the new dialog state
            // is prepared before state 17 begins, so the loop's first dialog tick sees fresh
            // fields.
            synchronized (this.gameCanvas) {
                this.angelsImage = null;
                this.titleImage = null;
                this.patternImage = null;
                this.facesSprite = null;
                this.startDialog(level);
                this.setState((byte) 17);
            }
        } else {
            this.portraitsSprite = null;
            this.facesSprite = null;
            this.patternImage = null;
            this.gameData.loadLevel(this.currentLevel);
            this.setState((byte) 9);
        }
    }

    /**
     * Any soft command acts on the current state; the command object itself is not checked.
     * Selection within a screen comes from the screen's Menu or from menuIndex.
     */
    public synchronized void commandAction(Command command, Displayable d) {
        switch (this.state) {
            case 3: {
                switch (this.menuIndex) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.setState((byte) 19);
                        break;
                    }
                    case 1: {
                        this.setState((byte) 4);
                        break;
                    }
                    case 3: {
                        this.setState((byte) 6);
                        break;
                    }
                    case 4: {
                        this.setState((byte) 8);
                        break;
                    }
                    case 5: {
                        this.setState((byte) 5);
                        break;
                    }
                    case 6: {
                        this.quit();
                        break;
                    }
                    case 2: {
                        this.setState((byte) 10);
                        break;
                    }
                }
                break;
            }
            // Done on the instructions or about form sets backPressed and returns to the main
            // menu; setState(3) then puts the canvas back through setMenuCommand.
            case 5:
            case 4: {
                GameMidlet.backPressed = true;
                this.setState((byte) 3);
                break;
            }
            case 6:
            case 7: {
                // Entry 0 of the sound menu means On. The toggle happens only when the choice
                // differs from soundOn: for example, with soundOn true and Off chosen, false !=
                // true, so sound is turned off, music stops and the options are saved.
                if (this.soundOption.getSelected() == 0 != GameMidlet.soundOn) {
                    GameMidlet.soundOn = !GameMidlet.soundOn;
                    if (GameMidlet.soundOn) {
                        GameMidlet.playMusic(currentTrack);
                    } else {
                        GameMidlet.stopMusic();
                    }
                    this.saveOptions();
                }
                // State 7 was entered from the pause menu and returns there; state 6 returns to
                // the main menu.
                if (this.state == 7) {
                    this.setState((byte) 12);
                    break;
                }
                this.setState((byte) 3);
                break;
            }
            case 8: {
                this.setState((byte) 3);
                break;
            }
            case 10: {
                // The difficulty index is written to the record store only when it has changed.
                if (this.gameData.difficulty != this.difficultyList.getSelected()) {
                    this.gameData.difficulty = (byte) this.difficultyList.getSelected();
                    this.saveOptions();
                }
                this.setState((byte) 3);
                break;
            }
            case 11: {
                // A mission above unlockedLevels cannot be started, so the press is ignored and
                // the selection screen stays up.
                if (this.currentLevel <= this.unlockedLevels) {
                    this.startLevel(this.currentLevel, false);
                }
                break;
            }
            case 9: {
                this.setState((byte) 12);
                break;
            }
            case 12: {
                // Pause entries are, in order, resume, sound and quit.
                switch (this.pauseMenu.getSelected()) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.setState((byte) 9);
                        break;
                    }
                    case 1: {
                        this.setState((byte) 7);
                        break;
                    }
                    case 2: {
                        this.setState((byte) 15);
                        break;
                    }
                }
                break;
            }
            case 15: {
                // Entry 0 confirms: the game data is reset and the main menu is shown. Entry 1
                // returns to pause.
                switch (this.quitConfirm.getSelected()) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.gameData.reset();
                        this.setState((byte) 3);
                        break;
                    }
                    case 1: {
                        this.setState((byte) 12);
                        break;
                    }
                }
                break;
            }
            case 16: {
                // The game data is reset before the choice is read, whichever entry is picked.
                // Next level wraps: from level 2, (2 + 1) % 3 gives level 0.
                this.gameData.reset();
                switch (this.gameOverMenu.getSelected()) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.startLevel((byte) ((this.currentLevel + 1) % 3), false);
                        break;
                    }
                    case 1: {
                        this.startLevel(this.currentLevel, true);
                        break;
                    }
                    case 2: {
                        this.setState((byte) 3);
                        break;
                    }
                }
                break;
            }
            case 17: {
                // Any press during the briefing ends it; the loop then switches to gameplay on its
                // next pass.
                this.textFinished = true;
                break;
            }
            case 18: {
                // After a new score entry has been shown, the end-of-level menu follows.
                this.setState((byte) 16);
                break;
            }
            case 0: {
                break;
            }
            case 19: {
                // The first press after choosing Play moves from state 19 to state 11, and only a
                // press in state 11 starts a level.
                this.setState((byte) 11);
                break;
            }
        }
    }

    /**
     * Raises unlockedLevels only when the level just won is the highest one unlocked, so winning
     * an earlier level again unlocks nothing. It then routes to the score table if the score
     * ranks, or otherwise to the end-of-level menu.
     */
    public void handleLevelResult(boolean won) {
        if (won) {
            if (this.currentLevel == this.unlockedLevels) {
                this.unlockedLevels += 1;
                this.saveOptions();
            }
            // A win passes 60 to the menu's setWidth; a loss passes 40 and also resets the first
            // visible entry to 0.
            this.gameOverMenu.setWidth(60);
        } else {
            this.gameOverMenu.setWidth(40);
            this.gameOverMenu.setFirstVisible(0);
        }
        // A qualifying score is inserted and saved by addHighScore, which returns the table
        // position used for rank and stars.
        if (this.isHighScore(this.gameData.score)) {
            this.rank = this.addHighScore(this.gameData.score, this.characterIndex);
            this.stars = (byte) Math.min(5, this.rank);
            this.setState((byte) 18);
        } else {
            this.setState((byte) 16);
        }
    }

    /**
     * Each pass does one tick of the current state and then sleeps 100 ms, except during gameplay.
     * An exception escaping any state leaves the loop and ends the thread.
     */
    public void run() {
        this.setState((byte) 0);
        try {
            Gauge loadGauge;
            Form form;

            while (true) {

                if (this.sharedFlag$repaint) {
                    this.sharedFlag$repaint = false;
                    this.refresh();
                }

                switch (this.state) {
                    // Gameplay ticks as fast as update and a blocking repaint allow, because the
                    // sleep at the end of the pass is skipped for this state.
                    case 9:
                        this.gameData.update();
                        this.refresh();
                        break;
                    case 17:
                        // advanceText is raised by startDialog for the first line and by
                        // advanceTyping after a line has been fully shown; each time, the next
                        // dialog line is wrapped into textLines.
                        if (this.advanceText) {
                            this.lineIndex++;
                            this.wrapDialogLine(this.lineIndex);
                            this.advanceText = false;
                        }
                        // delay holds off typing for that many ticks; after it runs out, one
                        // character is revealed per tick.
                        if (this.delay > 0) {
                            this.delay--;
                        } else {
                            this.advanceTyping(this.lineIndex);
                        }

                        try {
                            Thread.currentThread();
                            Thread.sleep(0L);
                        } catch (InterruptedException e) {}

                        this.refresh();
                        // The level is loaded after setState(9) has released the menu art and
                        // called System.gc.
                        if (this.textFinished) {
                            this.introImage = null;
                            this.setState((byte) 9);
                            this.gameData.loadLevel(this.currentLevel);
                        }
                        break;
                    case 8:
                    case 18:
                        // Drives the 0 to 10 animation counter described at its field.
                        if (++this.frameCounter > 10) {
                            this.frameCounter = 0;
                        }
                        this.refresh();
                        break;
                    case 1:
                    case 2:
                        // The timed screens step from 1 to 2 to 3 once the two-second deadline has
                        // passed.
                        if (this.stateTimer < System.currentTimeMillis()) {
                            this.setState((byte) (this.state + 1));
                        }
                        break;
                    case 0:
                        // Loading runs once: it shows a progress form, builds the canvas and data,
                        // reads the stores, prepares music, creates the menus and images, and ends
                        // by entering state 1.
                        loadGauge = new Gauge("", false, 10, 0);
                        form = new Form("");
                        form.addCommand(exitCommand);
                        form.setCommandListener((CommandListener) this);
                        form.append("Loading\nCharlie's Angels: Road Cyclone\n");
                        form.append(loadGauge);
                        this.display.setCurrent((Displayable) form);
                        loadGauge.setValue(2);
                        this.gameCanvas = new GameCanvas(this);
                        // gameData must exist before loadOptions, which writes its difficulty
                        // field.
                        this.gameData = new GameData();
                        this.loadOptions();
                        this.loadHighScores();
                        loadGauge.setValue(3);
                        this.loadMusic();
                        ((Displayable) this.gameCanvas).setCommandListener((CommandListener) this);
                        loadGauge.setValue(8);
                        this.soundOption = new Menu("Sound", new String[]{"On", "Off"}, 18, 40, 90, 40, false);
                        this.difficultyList = new Menu("Difficulty", DIFFICULTY_LABELS, 8, 30, 110, 60, false);
                        this.pauseMenu = new Menu("Pause", new String[]{"Resume", "Sound", "Quit"}, 8, 30, 110, 60, false);
                        this.quitConfirm = new Menu("Quit?", new String[]{"Yes", "No"}, 8, 50, 110, 40, false);
                        this.gameOverMenu = new Menu("Game Over", new String[]{"Next Level", "Replay Level", "Main Menu"}, 8, 50, 110, 60, false);
                        loadGauge.setValue(9);
                        this.spdLogo = Image.createImage("/spd_logo128x128.png");
                        this.csLogo = Image.createImage("/cs_logo101x80.png");
                        this.setState((byte) 1);
                        loadGauge.setValue(10);
                        break;
                    case 11:
                    case 19:
                        // Mission selection and the main menu share the same per-tick work: a
                        // clock-based frame, clearing titleActive, counting down inputDelay and
                        // repainting.
                        this.animFrame = (byte) (System.currentTimeMillis() / 100L % 3L);
                        this.titleActive = false;
                        this.inputDelay--;
                        if (this.inputDelay < 0) {
                            this.inputDelay = 0;
                        }
                        this.refresh();
                        break;
                    case 3:
                        this.animFrame = (byte) (System.currentTimeMillis() / 100L % 3L);
                        this.titleActive = false;
                        this.inputDelay--;
                        if (this.inputDelay < 0) {
                            this.inputDelay = 0;
                        }
                        this.refresh();
                        break;
                    case 16:
                        this.refresh();
                        break;
                    case 12:
                    case 13:
                    case 14:
                    default:
                        break;
                }
                // Every state except gameplay is paced at roughly ten passes per second.
                if (this.state != 9) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so callers such as the loop are
     * paced by drawing time.
     */
    private void refresh() {
        ((Canvas) this.gameCanvas).repaint();
        ((Canvas) this.gameCanvas).serviceRepaints();
    }

    /**
     * Does the entry work for the new state before storing it. An exception in that work, such as
     * a failed image load, is swallowed and the state still changes. When flag is set, the canvas
     * is repainted once after the new state is stored.
     */
    public void setState(final byte state) {
        boolean flag = false;
        try {
            switch (state) {
                default: {
                    break;
                }
                case 0: {
                    break;
                }
                case 1:
                case 2: {
                    // The run loop compares this deadline with the clock to advance from state 1
                    // to 2 and from 2 to 3.
                    this.stateTimer = System.currentTimeMillis() + 2000L;
                    flag = true;
                    if (this.display.getCurrent() != this.gameCanvas) {
                        this.display.setCurrent((Displayable) this.gameCanvas);
                    }
                    break;
                }
                case 3: {
                    // Entering the main menu releases the logos and loads the title art only when
                    // it is missing. The art is nulled again when a level or briefing starts, so
                    // it is reloaded on return.
                    GameMidlet.playMusic((byte) 0);
                    this.spdLogo = null;
                    this.csLogo = null;
                    if (this.patternImage == null) {
                        this.createPatternImage();
                    }
                    if (this.titleImage == null) {
                        this.titleImage = Image.createImage("/title_top101x80.png");
                    }
                    if (this.angelsImage == null) {
                        this.angelsImage = Image.createImage("/title_angels101x80.png");
                    }
                    if (this.portraitsSprite == null) {
                        this.portraitsSprite = new Sprite("portraits101x80");
                    }
                    this.titleActive = true;
                    this.setMenuCommand(selectCommand);
                    flag = true;
                    break;
                }
                case 4: {
                    // The form replaces the canvas. Done returns through commandAction, whose
                    // setState(3) puts the canvas back.
                    final Form form = new Form("Instructions");
                    form.append("Use the keypad to maneuver your angel's bike around the screen.\nRun into abandoned bikes to switch bikes and regain full health.\n1 - Up and left\n2 - Up\n3 - Up and right\n4 - Left\n6 - Right\n7 - Down and left\n8 - Down\n9 - Down and Right\nTips:\n - Wobbling bikers are sometimes vulnerable to attacks.\n - Try to get enemies to shoot each other.");
                    form.addCommand(doneCommand);
                    form.setCommandListener((CommandListener) this);
                    this.display.setCurrent((Displayable) form);
                    break;
                }
                case 5: {
                    final Form form = new Form("About");
                    String version = this.getAppProperty("MIDlet-Version");
                    // getAppProperty returns null when the descriptor has no version entry, so "0"
                    // is shown instead.
                    if (version == null) {
                        version = "0";
                    }
                    form.append("Charlie's Angels (c)2003 Columbia Pictures Industries Inc. All rights reserved.\n\nPublished by Sony Pictures Digital.\n\nDeveloped by Calrator, Inc.\n\nVersion " + version + " Released Apr 15, 2003");
                    form.addCommand(doneCommand);
                    form.setCommandListener((CommandListener) this);
                    this.display.setCurrent((Displayable) form);
                    break;
                }
                case 6:
                case 7: {
                    // Preselects the menu entry that matches the current setting: 0 for on, 1 for
                    // off.
                    this.soundOption.setSelected(GameMidlet.soundOn ? 0 : 1);
                    flag = true;
                    break;
                }
                case 10: {
                    this.difficultyList.setSelected(this.gameData.difficulty);
                    flag = true;
                    break;
                }
                case 15: {
                    // Preselects No, so an accidental press does not quit the game.
                    this.quitConfirm.setSelected(1);
                    flag = true;
                    break;
                }
                case 16: {
                    this.gameOverMenu.setSelected(0);
                    flag = true;
                    this.setMenuCommand(selectCommand);
                    break;
                }
                case 8: {
                    // Opened from the main menu, the table has no new entry to mark: rank -1 and
                    // no stars. The case then falls through to the setup shared with state 18.
                    this.rank = -1;
                    this.stars = 0;
                }//fallthru
                case 18: {
                    // The game data is reset and the heap collected before the pattern image and
                    // face sprite are created.
                    this.gameData.reset();
                    System.gc();
                    this.createPatternImage();
                    if (this.facesSprite == null) {
                        this.facesSprite = new Sprite("faces101x80");
                    }
                    this.setMenuCommand(doneCommand);
                    break;
                }
                case 17: {
                    // The briefing needs none of the menu art, so all of it is released; a null
                    // here makes state 3 reload it later.
                    this.portraitsSprite = null;
                    this.angelsImage = null;
                    this.titleImage = null;
                    this.patternImage = null;
                    this.facesSprite = null;
                    GameMidlet.playMusic((byte) 0);
                    this.setMenuCommand(doneCommand);
                    break;
                }
                case 11:
                case 19: {
                    GameMidlet.playMusic((byte) 1);
                    flag = true;
                    break;
                }
                case 12: {
                    flag = true;
                    this.setMenuCommand(selectCommand);
                    break;
                }
                case 9: {
                    // Gameplay drops the menu sprites and pattern and collects the heap before
                    // play; its only soft command is pause.
                    this.portraitsSprite = null;
                    this.facesSprite = null;
                    this.patternImage = null;
                    System.gc();
                    this.setMenuCommand(pauseCommand);
                    break;
                }
            }
        } catch (Exception ex) {
        }

        // Stored only after the entry work, so for states that set flag the repaint below already
        // sees the new state.
        this.state = state;
        if (flag) {
            this.refresh();
        }
    }

    /**
     * Draws a 127 by 128 crosshatch once, in a fixed RGB colour on black, and keeps it until a
     * state releases it.
     */
    private void createPatternImage() {
        if (this.patternImage != null) {
            return;
        }
        this.patternImage = Image.createImage(127, 128);
        final Graphics g = this.patternImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 127, 128);
        g.setColor(10357518);
        int size = 127;
        if (size < 128) {
            size = 128;
        }
        // The span is grown to a multiple of 3 above the larger side: the larger side is 128, and
        // (128 / 3 + 1) * 3 = 129.
        size = (size / 3 + 1) * 3;
        // Centres the 129-pixel square over the image: with integer division this is translate(-1,
        // 0).
        g.translate(-(size - 127) / 2, -(size - 128) / 2);
        // Each step draws one line of each diagonal family, 3 pixels apart, from i = 0 to 129, so
        // the two families cross into a grid.
        for (int i = 0; i <= size; i += 3) {
            g.drawLine(i, 0, size - i, size);
            g.drawLine(0, i, size, size - i);
        }
    }

    /**
     * Defaults are set first (sound on, difficulty 0, only level 0 unlocked), so any failure while
     * reading simply leaves them in place.
     */
    private void loadOptions() {
        GameMidlet.soundOn = true;
        this.gameData.difficulty = 0;
        this.unlockedLevels = 0;
        try {
            // Opening with false throws when the store does not exist yet, which is the first-run
            // case handled by the defaults.
            final RecordStore store = RecordStore.openRecordStore("opt", false);
            if (store.getNumRecords() > 0) {
                final byte[] data = store.getRecord(1);
                if (data != null) {
                    // Record 1 holds a boolean and two bytes, in the same order that saveOptions
                    // writes them.
                    final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    GameMidlet.soundOn = dis.readBoolean();
                    this.gameData.difficulty = dis.readByte();
                    this.unlockedLevels = dis.readByte();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes sound, difficulty and unlocked levels to record 1 of the store, creating the store
     * and the record when missing. A failure closes the store and shows an alert that stays up
     * until dismissed.
     */
    private void saveOptions() {
        RecordStore store = null;
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(GameMidlet.soundOn);
            dos.writeByte(this.gameData.difficulty);
            dos.writeByte(this.unlockedLevels);
            final byte[] data = bos.toByteArray();
            store = RecordStore.openRecordStore("opt", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            final Alert alert = new Alert("Save Error", ex.toString(), null, null);
            // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
            alert.setTimeout(-2);
            this.display.setCurrent((Displayable) alert);
        }
    }

    /**
     * destroyApp only stops the music; notifyDestroyed then tells the platform that the MIDlet has
     * ended.
     */
    public void quit() {
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
        }
    }

    /**
     * Reads ten (type byte, score int) pairs from record 1. When the store is empty, a default
     * table is built instead. Fresh arrays are allocated first, so entries not reached before a
     * read error stay 0.
     */
    public void loadHighScores() {
        this.highScores = new int[10];
        this.highScoreTypes = new byte[10];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ca_sc", true);
            DataInputStream dis = null;
            if (store.getNumRecords() > 0) {
                dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            for (int i = 0; i < 10; ++i) {
                if (dis != null) {
                    this.highScoreTypes[i] = dis.readByte();
                    this.highScores[i] = dis.readInt();
                } else {
                    this.highScoreTypes[i] = (byte) (i % 3);
                    // The default table counts down from 2000 at position 0 to 1100 at position 9,
                    // with types cycling 0, 1, 2.
                    this.highScores[i] = (10 - i) * 100 + 1000;
                }
            }
        } catch (Exception ex) {
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes all ten pairs as one 50-byte record in table order; the format must match
     * loadHighScores.
     */
    public void saveHighScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ca_sc", true);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 10; ++i) {
                dos.writeByte(this.highScoreTypes[i]);
                dos.writeInt(this.highScores[i]);
            }
            final byte[] data = bos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Strictly greater than the last entry, so a score equal to the tenth does not qualify.
     */
    public boolean isHighScore(final int score) {
        return score > this.highScores[9];
    }

    /**
     * Inserts at the first position whose score is beaten, shifts the rest down and drops the last
     * entry, then saves. For example, 1550 against the default table beats 1500 at position 5:
     * positions 5 to 8 move to 6 to 9, 1100 is dropped and 5 is returned. Ties rank below existing
     * entries.
     */
    public byte addHighScore(final int score, final byte type) {
        for (int i = 0; i < 10; ++i) {
            if (score > this.highScores[i]) {
                for (int j = 9; j > i; --j) {
                    this.highScores[j] = this.highScores[j - 1];
                    this.highScoreTypes[j] = this.highScoreTypes[j - 1];
                }
                this.highScoreTypes[i] = type;
                this.highScores[i] = score;
                this.saveHighScores();
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Creates one realized, prefetched player per entry of midiPaths, each set to loop forever
     * (-1). The first failure stops the remaining loads and shows an alert.
     */
    private void loadMusic() {
        GameMidlet.players = new Player[6];
        DataInputStream midiIS = null;
        try {
            for (int i = 0; i < this.midiPaths.length; ++i) {
                GameMidlet.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(this.midiPaths[i]), "audio/midi");
                GameMidlet.players[i].realize();
                GameMidlet.players[i].prefetch();
                GameMidlet.players[i].setLoopCount(-1);
            }
        } catch (Exception ex) {
            final Alert alert = new Alert("sound init error", ex.toString(), null, null);
            alert.setTimeout(-2);
            GameMidlet.instance.display.setCurrent((Displayable) alert);
        }
        finally {
            if (midiIS != null) {
                try {
                    midiIS.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clearing currentPlayer makes the next playMusic start a player even when it is the one last
     * used.
     */
    public static final void stopMusic() {
        try {
            if (GameMidlet.currentPlayer != null) {
                GameMidlet.currentPlayer.stop();
            }
            GameMidlet.currentPlayer = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts the track last chosen through playMusic, so resuming after a pause plays the same
     * music.
     */
    private static final void resumeMusic() {
        if (!GameMidlet.soundOn) {
            return;
        }
        GameMidlet.playMusic(GameMidlet.currentTrack);
    }

    /**
     * Arguments 3 and 4 select the third player, 2 the second, and anything else the first.
     * currentTrack keeps the argument, so resuming with it selects the same player again.
     */
    public static final void playMusic(final byte what) {
        // With sound off, nothing plays and currentTrack is left unchanged.
        if (!GameMidlet.soundOn) {
            return;
        }
        int idx = 0;
        switch (what) {
            case 3:
            case 4: {
                idx = 2;
                break;
            }
            case 2: {
                idx = 1;
                break;
            }
            default: {
                idx = 0;
                break;
            }
        }
        // Returning early when the player is already current keeps repeated screen changes from
        // restarting music. For example, moving from track 0 to track 1 selects the same first
        // player, so the music carries on and currentTrack stays 0.
        if (GameMidlet.currentPlayer == GameMidlet.players[idx]) {
            return;
        }
        GameMidlet.currentTrack = what;
        try {
            if (GameMidlet.currentPlayer != null) {
                GameMidlet.currentPlayer.stop();
            }
            GameMidlet.currentPlayer = GameMidlet.players[idx];
            GameMidlet.currentPlayer.start();
        } catch (Exception ex) {
            final Alert alert = new Alert("sound error", "idx:" + idx + ex.toString(), null, null);
            alert.setTimeout(-2);
            GameMidlet.instance.display.setCurrent((Displayable) alert);
        }
    }

    public static int randomInt(final int max) {
        // The remainder lies between -(max - 1) and max - 1, and Math.abs folds it into 0 to max -
        // 1. max must not be 0, because the remainder would then throw.
        int rdm = Math.abs(GameMidlet.random.nextInt() % max);
        return rdm;
    }

    // Fixed-point helpers with 10 fractional bits
    public static long fixedDivide(final long a, final long b) {
        // A zero divisor yields 0 instead of throwing. Example: 3.0 / 2.0 is (3072 << 10) / 2048 =
        // 1536, which is 1.5.
        if (b == 0L) {
            return 0L;
        }
        return (a << 10) / b;
    }

    public static long fixedMultiply(final long a, final long b) {
        // Example: 1.5 * 2.0 is 1536 * 2048 >> 10 = 3072, which is 3.0.
        return a * b >> 10;
    }

    /**
     * Prepares a level's briefing: the intro image, the lines with the chosen character's name and
     * partner names filled in, and cleared reveal counters. The loop then types it out in state
     * 17.
     */
    private void startDialog(final byte level) {
        this.lineIndex = -1;
        this.textFinished = false;
        this.advanceText = true;
        try {
            this.introImage = Image.createImage("/intro101x80.png");
        } catch (Exception ex) {
        }
        switch (level) {
            default: {
                break;
            }
            case 0: {
                this.dialogLines = new String[]{
                    "Good morning, Angels...",
                    "We've been hired to find a dangerous woman",
                    "named Diva Indigo.",
                    "Diva Indigo is recruiting an army of highly",
                    "mobile soldiers.",
                    "We need you, " + BIOS[this.characterIndex][0] + ", to go undercover and find out her plans.",
                    this.getPartnerNames() + " will be in position waiting to act.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
            }
            case 1: {
                this.dialogLines = new String[]{
                    "Good morning, Angels...",
                    "Good work capturing Davrem. Diva Indigo is still a threat.",
                    "Diva has been hired by a foreign power to",
                    "destroy a national landmark.",
                    "We need you, " + BIOS[this.characterIndex][0] + " to learn Diva's plans.",
                    this.getPartnerNames() + " have extracted",
                    "the location from Davrem.",
                    "Getting the plans back from Diva's camp",
                    "will be the tough part.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
            }
            case 2: {
                this.dialogLines = new String[]{
                    "We don't have much time. We know Ms. Indigo's plans.",
                    "Three trucks carrying explosives are on",
                    "their way to targets.",
                    this.getPartnerNames() + " have already been sent to handle trucks.",
                    "We need you, " + BIOS[this.characterIndex][0] + ", to stop the third truck.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
            }
        }
        // Clears the reveal counters, so nothing is typed until wrapDialogLine fills the rows.
        for (int i = 0; i < this.textLines.length; ++i) {
            this.textCharCounts[i] = 0;
        }
    }

    /**
     * Splits one dialog line into at most three rows of textLines and clears their counters. An
     * index past the last line marks the briefing as finished instead.
     */
    private void wrapDialogLine(final byte index) {
        if (index >= this.dialogLines.length) {
            this.textFinished = true;
            return;
        }
        this.delay = (byte) ((index == 0) ? 0 : 0);
        this.visibleLine = 0;
        this.idleTicks = 0;
        // The trailing space makes the last word end in a space, so the scan below finds it like
        // any other word.
        final String content = this.dialogLines[index] + ' ';
        int lastSpace = 0;
        int space = 0;
        int line = 0;
        for (int j = 0; j < this.textLines.length; ++j) {
            this.textLines[j] = null;
            this.textCharCounts[j] = 0;
        }
        // Break at the last space whose text still fits in 124 pixels
        while (true) {
            // Extends the current row one word at a time while it still fits. For example, "Good
            // morning, Angels... " first measures "Good" and then "Good morning,", and when no
            // space is left the rest becomes the last row, trailing space included.
            final int next = content.indexOf(32, space);
            if (next == -1) {
                this.textLines[line++] = content.substring(lastSpace, content.length());
                return;
            }
            if (italicMonoFont.substringWidth(content, lastSpace, next - lastSpace) <= 124) {
                space = next + 1;
                continue;
            }
            // The word that overflowed is not consumed: the row ends before the previous space,
            // and the next pass measures that word again from the new row start.
            this.textLines[line++] = content.substring(lastSpace, space - 1);
            lastSpace = space;
            // After three rows, the remaining words of the line are not shown.
            if (line == this.textLines.length) {
                break;
            }
        }
    }

    /**
     * Reveals one more character of the current row per call. A call on a fully shown row moves to
     * the next row. After three rows, or on an empty row, it waits 10 ticks (about a second at the
     * loop's pace) and then asks for the next line.
     */
    private void advanceTyping(final byte index) {
        if (index >= this.dialogLines.length) {
            this.textFinished = true;
            return;
        }
        if (this.visibleLine < 3 && this.textLines[this.visibleLine] != null) {
            if (this.textCharCounts[this.visibleLine] == this.textLines[this.visibleLine].length()) {
                this.visibleLine++;
            } else {
                this.textCharCounts[this.visibleLine]++;
            }
        } else if (this.idleTicks < 10) {
            this.idleTicks++;
        } else {
            this.advanceText = true;
        }
    }

    /**
     * Returns the names of the two characters that were not chosen, in index order; for example,
     * characterIndex 1 gives "Hope and Mira". Any index other than 0 or 1 gives the first two
     * names.
     */
    private String getPartnerNames() {
        byte first = 0;
        byte second = 1;
        switch (this.characterIndex) {
            case 0: {
                first = 1;
                second = 2;
                break;
            }
            case 1: {
                first = 0;
                second = 2;
                break;
            }
            case 2: {
                break;
            }
        }
        return BIOS[first][0] + " and " + BIOS[second][0];
    }

    /**
     * Shared by all code through the static music helpers, persisted with the options and changed
     * only by the sound menu.
     */
    public static boolean soundOn;

    /**
     * The static accessors below take the instance as a parameter and read or write private fields
     * directly; the getters for arrays and menus hand out the live objects.
     */
    public static Image getPatternImage(GameMidlet instance) {
        return instance.patternImage;
    }

    public static Image getTitleImage(GameMidlet instance) {
        return instance.titleImage;
    }

    public static Image getAngelsImage(GameMidlet instance) {
        return instance.angelsImage;
    }

    public static int[] getHighScores(GameMidlet instance) {
        return instance.highScores;
    }

    public static byte[] getHighScoreTypes(GameMidlet instance) {
        return instance.highScoreTypes;
    }

    public static byte getStars(GameMidlet instance) {
        return instance.stars;
    }

    public static Sprite getFacesSprite(GameMidlet instance) {
        return instance.facesSprite;
    }

    public static byte getState(GameMidlet instance) {
        return instance.state;
    }

    public static Image getSpdLogo(GameMidlet instance) {
        return instance.spdLogo;
    }

    public static Image getCsLogo(GameMidlet instance) {
        return instance.csLogo;
    }

    public static boolean isTitleActive(GameMidlet instance) {
        return instance.titleActive;
    }

    public static String[] getMenuItems() {
        return GameMidlet.MENU;
    }

    public static byte getMenuIndex(GameMidlet instance) {
        return instance.menuIndex;
    }

    public static byte getAnimFrame(GameMidlet instance) {
        return instance.animFrame;
    }

    public static GameData getGameData(GameMidlet instance) {
        return instance.gameData;
    }

    public static Menu getGameOverMenu(GameMidlet instance) {
        return instance.gameOverMenu;
    }

    public static Image getIntroImage(GameMidlet instance) {
        return instance.introImage;
    }

    public static Font getItalicFont() {
        return GameMidlet.italicMonoFont;
    }

    public static String[] getTextLines(GameMidlet instance) {
        return instance.textLines;
    }

    public static int[] getTextCharCounts(GameMidlet instance) {
        return instance.textCharCounts;
    }

    public static int[] getSpeedValues() {
        return GameMidlet.speedValues;
    }

    public static Menu getSoundOption(GameMidlet instance) {
        return instance.soundOption;
    }

    public static Menu getDifficultyList(GameMidlet instance) {
        return instance.difficultyList;
    }

    public static Menu getPauseMenu(GameMidlet instance) {
        return instance.pauseMenu;
    }

    public static Menu getQuitConfirm(GameMidlet instance) {
        return instance.quitConfirm;
    }

    public static byte getUnlockedLevels(GameMidlet instance) {
        return instance.unlockedLevels;
    }

    public static Sprite getPortraitsSprite(GameMidlet instance) {
        return instance.portraitsSprite;
    }

    /**
     * The setters return the value they store.
     */
    public static boolean setTextFinished(GameMidlet instance, boolean textFinished) {
        instance.textFinished = textFinished;
        return textFinished;
    }

    /**
     * Like the other increment and decrement helpers, this returns the value from before the
     * change (postfix).
     */
    public static byte decrementStars(GameMidlet instance) {
        return instance.stars--;
    }

    public static byte setStars(GameMidlet instance, byte stars) {
        instance.stars = stars;
        return stars;
    }

    public static byte incrementStars(GameMidlet instance) {
        return instance.stars++;
    }

    public static byte decrementMenuIndex(GameMidlet instance) {
        return instance.menuIndex--;
    }

    public static byte setMenuIndex(GameMidlet instance, byte menuIndex) {
        instance.menuIndex = menuIndex;
        return menuIndex;
    }

    public static boolean setTitleActive(GameMidlet instance, boolean titleActive) {
        instance.titleActive = titleActive;
        return titleActive;
    }

    public static void refreshCanvas(GameMidlet instance) {
        instance.refresh();
    }

    public static byte incrementMenuIndex(GameMidlet instance) {
        return instance.menuIndex++;
    }

    public static byte[] getUnlockCode1() {
        return UNLOCK_CODE_1;
    }

    public static byte[] getUnlockCode2() {
        return UNLOCK_CODE_2;
    }

    public static byte setUnlockedLevels(GameMidlet instance, byte unlockedLevels) {
        instance.unlockedLevels = unlockedLevels;
        return unlockedLevels;
    }

    public static Command getSelectCommand() {
        return selectCommand;
    }

    private Image introImage;
    /**
     * The up to three wrapped rows of the dialog line being typed; a null row ends typing early.
     */
    private String[] textLines = new String[3];
    /**
     * Number of characters shown so far from the matching row in textLines.
     */
    private int[] textCharCounts = new int[3];
    /**
     * Index into dialogLines of the line now shown; it moves forward by one each time advanceText
     * is raised.
     */
    private byte lineIndex;
    private static Command exitCommand;
    private static Command selectCommand;
    private static Command doneCommand;
    private static Command backCommand;
    private static Command cancelCommand;
    private static Command pauseCommand;
    /**
     * Ticks to wait before typing starts on a line; it counts down in the loop.
     */
    private byte delay;
    /**
     * Ten scores in descending order, kept in step with highScoreTypes.
     */
    private int[] highScores;
    /**
     * The character index of the player who made each score.
     */
    private byte[] highScoreTypes;
    /**
     * Main menu labels; their order has to match the menuIndex mapping in commandAction.
     */
    private static final String[] MENU;
    private Image patternImage;
    private Image angelsImage;
    private Image titleImage;
    private Sprite facesSprite;
    private Sprite portraitsSprite;
    private Menu soundOption;
    private Menu pauseMenu;
    private Menu difficultyList;
    private Menu quitConfirm;
    private Menu gameOverMenu;
    /**
     * Entry i is loaded into players[i]; playMusic selects slots 0 to 2.
     */
    private String[] midiPaths = new String[]{"/ca_full.midi", "/game_theme.midi", "/tense.midi"};
    private static Player[] players;
    /**
     * The player now running, or null after stopMusic; playMusic compares it with the requested
     * slot.
     */
    private static Player currentPlayer;
    public static boolean backPressed;
    /**
     * The last argument that actually switched the player; resumeMusic replays it.
     */
    private static byte currentTrack;
    public static Random random = new Random();
    private static final int[] speedValues;
    private static final Font italicMonoFont;
    /**
     * Ticks spent waiting after a line is fully shown; reset by wrapDialogLine.
     */
    private int idleTicks;
    /**
     * Raised when the next dialog line should be wrapped; the loop clears it after doing so.
     */
    private boolean advanceText;
    /**
     * Ends the briefing. It is set when the lines run out or by a key press, and the loop then
     * switches to gameplay.
     */
    private boolean textFinished;
    private String[] dialogLines;
    /**
     * Row of textLines now being typed, from 0 to 3.
     */
    private byte visibleLine;

    static {
        MENU = new String[]{"Play", "Instructions", "Difficulty", "Sound", "High Scores", "About", "Exit"};
        speedValues = new int[]{55, 65, 75};
        // 32, 2 and 8 are Font.FACE_MONOSPACE, Font.STYLE_ITALIC and Font.SIZE_SMALL.
        // wrapDialogLine measures row widths with this font, so drawing must use it too.
        italicMonoFont = Font.getFont(32, 2, 8);
    }
}
