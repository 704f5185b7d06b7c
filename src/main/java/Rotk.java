/*
 * Runs the game as a MIDlet. startApp reads the application properties, loads a saved game and the
 * high score table from record stores, shows the first screen and starts one thread that runs the
 * frame loop. setScreen builds a screen for an id and hands it to the display, and run adopts that
 * screen as current only once the display reports it. After that, each pass feeds the screen its
 * input and the elapsed time in slices of at most 25 ms, roughly every 40 ms. Game progress lives
 * in static fields saved as record 1 of the "save" store, while the high scores, their names and
 * the sound and vibration settings share record 1 of "hi".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Rotk extends MIDlet implements Runnable {

	/**
	 * Progress fields written and read as record 1 of "save" by saveGame and loadGame; resetState
	 * sets them to 1, 0, 3 and 3.
	 */
	public static int level;
	public static int score;
	public static int lives;
	public static int iconCount;
	
    /**
     * Taken from a build property, falling back to MIDlet-Version when that property is absent.
     */
    public static String buildVersion;

    private Display display;
    private long lastTime;
    private long currentTime;
    private Thread gameThread;
    /**
     * Set by setScreen and adopted by run as currentScreen once the display shows it; cleared at
     * adoption.
     */
    private Screen currentScreen;
    private Screen nextScreen;
    /**
     * Id of the adopted screen, reused by startApp when the app is resumed.
     */
    private byte screenId;
    
    /**
     * highScores starts as this same array rather than a copy, and resetHighScores points it back
     * here.
     */
    private static final int[] defaultScores;

    public static int[] highScores;
    public static String[] highNames;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Set only when the matching application property exists; its value does not matter.
     */
    public static boolean vibrationDisabled;
    public static boolean soundDisabled;
    /**
     * Passed to HighScoreForm when screen 11 is set.
     */
    public static int newHighScore;
    /**
     * Passed to every MenuScreen; starts at -1.
     */
    public static byte storyLevel;

    /**
     * Decides whether saveGame adds record 1 or overwrites it.
     */
    private static boolean hasSave;
    
    static {
        defaultScores = (new int[] {
            10000, 9000, 8000, 7000, 100
        });
        highScores = defaultScores;
        highNames = MenuStrings.defaultHighNames;
        soundEnabled = true;
        vibrationEnabled = true;
        vibrationDisabled = false;
        soundDisabled = false;
        newHighScore = 0;
        storyLevel = -1;
        hasSave = false;
    }

    public Rotk() {
    }

    /**
     * Only the first call, while display is still null, reads properties and stores; a later call
     * after a pause just shows screenId again. The thread is started once.
     */
    public void startApp() {
        if(display == null) {
            display = Display.getDisplay(this);
            screenId = 5;
            buildVersion = getAppProperty("JAMDAT-BUILD");
            if(buildVersion == null) {
                buildVersion = getAppProperty("MIDlet-Version");
            }
            if(getAppProperty("VIBRATIONDISABLED") != null) {
                vibrationDisabled = true;
                vibrationEnabled = false;
            }
            if(getAppProperty("SOUNDDISABLED") != null) {
                soundDisabled = true;
                soundEnabled = false;
            }
            // loadGame checks the store again itself, and resets the fields when the store is
            // missing.
            hasSave = checkSaveStore();
            if(hasSave) {
                loadGame();
            }
            // Also reads the stored sound and vibration settings, after the property checks above.
            loadHighScores();
        }
        // Same lock as setScreen and the adoption step in run.
        synchronized(this) {
            setScreen(screenId);
            if(gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }
    
    /**
     * Opens without creating, so any failure, not only a missing store, counts as no save.
     */
    private static boolean checkSaveStore() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("save", false);
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
            return true;
        }
        catch(RecordStoreNotFoundException _ex) { }
        catch(Exception _ex) { }
        return false;
    }
    
    /**
     * Closes a store left open by a read or write that failed; null or an already closed store is
     * ignored.
     */
    private static void closeStore(RecordStore recordstore) {
        try {
            if(recordstore != null) {
                recordstore.closeRecordStore();
            }
        }
        catch(Exception _ex) { }
    }
    
    public static boolean hasSave() {
        return hasSave;
    }
    
    /**
     * resetState runs only if the delete succeeds; when there is nothing to delete, the fields and
     * hasSave stay as they were.
     */
    public static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("save");
            resetState();
        }
        catch(Exception _ex) { }
    }
    
    /**
     * Reads record 1 as four ints in the order saveGame writes them: level, score, lives and
     * iconCount.
     * An unreadable or short record leaves the fields wholly or partly unchanged; a missing store
     * resets them instead.
     */
    public static void loadGame() {
        if(checkSaveStore()) {
            RecordStore recordstore = null;
            byte record[] = null;
            try {
                recordstore = RecordStore.openRecordStore("save", false);
                // RMS record ids start at 1, and saveGame's first addRecord creates that record.
                record = recordstore.getRecord(1);
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) {
                closeStore(recordstore);
            }
            DataInputStream datainputstream = null;
            if(record != null) {
                try {
                    datainputstream = new DataInputStream(new ByteArrayInputStream(record));
                    level = datainputstream.readInt();
                    score = datainputstream.readInt();
                    lives = datainputstream.readInt();
                    iconCount = datainputstream.readInt();
                    datainputstream.close();
                }
                catch(Exception _ex) { }
            }
            datainputstream = null;
            recordstore = null;
            record = null;
        }
        else {
            resetState();
        }
    }
    
    private static void resetState() {
        hasSave = false;
        Rotk.level = 1;
        Rotk.score = 0;
        Rotk.lives = 3;
        Rotk.iconCount = 3;
    }
    
    /**
     * The static fields are updated before writing, so they hold the new values even if the write
     * fails.
     */
    public static void saveGame(int level, int score, int lives, int iconCount) {
        Rotk.level = level;
        Rotk.score = score;
        Rotk.lives = lives;
        Rotk.iconCount = iconCount;
        // The first write must add record 1; later writes replace it.
        boolean firstWrite = !hasSave();
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("save", true);
        }
        catch(Exception _ex) { }
        if(recordstore != null) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            byte record[] = null;
            try {
                dataoutputstream.writeInt(Rotk.level);
                dataoutputstream.writeInt(Rotk.score);
                dataoutputstream.writeInt(Rotk.lives);
                dataoutputstream.writeInt(Rotk.iconCount);
                // Four ints make a 16-byte record.
                record = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            catch(Exception _ex) {
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            finally {
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            if(record != null) {
            	try	{
                	if(firstWrite) {
                    	recordstore.addRecord(record, 0, record.length);
                	}
                	else {
                    	recordstore.setRecord(1, record, 0, record.length);
                	}
                	recordstore.closeRecordStore();
                	recordstore = null;
                	// Set only after the record is written and the store is closed.
                	hasSave = true;
                	record = null;
            	}
            	catch(Exception _ex) {
            		closeStore(recordstore);
            	}
            	finally {
            		recordstore = null;
            	}
            }
        }
    }

	/**
	 * Record 1 of "hi" holds, for each entry, a UTF name then an int score, followed by the sound
	 * and vibration flags. The entry count is taken from MenuStrings.defaultHighNames.length, so the
	 * writer must produce exactly that many.
	 */
	public static void loadHighScores() {
        RecordStore recordstore = null;
        byte record[] = null;
        DataInputStream datainputstream = null;
        try {
            recordstore = RecordStore.openRecordStore("hi", false);
            record = recordstore.getRecord(1);
        }
        catch(RecordStoreNotFoundException _ex) {
            // Creates the store with the default table and settings as a new record 1.
            resetHighScores(true);
            return;
        }
        catch(RecordStoreException _ex) { }
        try {
            // The entries are read into new tables, which replace the shown ones only once all are
            // read, so a store that cannot be read or a short record keeps the tables as they were.
            int scores[] = new int[MenuStrings.defaultHighNames.length];
            String names[] = new String[MenuStrings.defaultHighNames.length];
            datainputstream = new DataInputStream(new ByteArrayInputStream(record));
            for(int n = 0; n < MenuStrings.defaultHighNames.length; n++) {
                names[n] = datainputstream.readUTF();
                scores[n] = datainputstream.readInt();
            }
            // The flags are read after the tables are swapped, so a record that ends before them
            // still updates the tables but keeps the old settings.
            highScores = scores;
            highNames = names;
            
            soundEnabled = datainputstream.readBoolean();
            vibrationEnabled = datainputstream.readBoolean();
            datainputstream.close();
            recordstore.closeRecordStore();
            recordstore = null;
            record = null;
            datainputstream = null;
        }
        catch(Exception _ex) {
            closeStore(recordstore);
            recordstore = null;
            record = null;
            datainputstream = null;
        }
        finally {
            recordstore = null;
            record = null;
            datainputstream = null;
        }
        
    }
	
    /**
     * addRecord is passed on; true adds record 1 to a new store, false overwrites it.
     */
    public static void resetHighScores(boolean addRecord) {
        // Assigns the default arrays themselves, not copies.
        highNames = MenuStrings.defaultHighNames;
        highScores = defaultScores;
        saveHighScores(addRecord);
    }
    
    /**
     * Writes highScores.length entries, which loadHighScores reads back as
     * MenuStrings.defaultHighNames.length entries. The sound and vibration settings share this
     * record.
     */
    public static void saveHighScores(boolean addRecord) {
        RecordStore recordstore = null;
        try {
            // Created when missing; with addRecord false, setRecord then fails on an empty store
            // and the error is swallowed.
            recordstore = RecordStore.openRecordStore("hi", true);
        }
        catch(RecordStoreException _ex) { }
        if(recordstore != null) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            byte record[] = null;
            try {
                // Each entry is a UTF name (a two-byte length plus its bytes) and a four-byte int,
                // and two boolean bytes follow the last entry.
                for(int n = 0; n < highScores.length; n++) {
                    dataoutputstream.writeUTF(highNames[n]);
                    dataoutputstream.writeInt(highScores[n]);
                }

                dataoutputstream.writeBoolean(soundEnabled);
                dataoutputstream.writeBoolean(vibrationEnabled);
                record = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            catch(Exception _ex) {
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            finally {
                dataoutputstream = null;
                bytearrayoutputstream = null;
            }
            
            if(record != null) {
            	try	{
	                if(addRecord) {
	                    recordstore.addRecord(record, 0, record.length);
	                }
	                else {
	                    recordstore.setRecord(1, record, 0, record.length);
	                }
	                
	                recordstore.closeRecordStore();
	                recordstore = null;
	                record = null;
            	}
            	catch(Exception _ex) {
            		closeStore(recordstore);
            	}
            	finally {
            		recordstore = null;
            		record = null;
            	}
            }
        }
    }
    
    /**
     * True if the score matches or beats any entry. With the table kept in descending order, that
     * means beating or tying the last one: with the defaults, 100 qualifies and 99 does not.
     */
    public static boolean isHighScore(int score) {
        for(int n = 0; n < highScores.length; n++) {
            if(score >= highScores[n]) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reloads first so insertion works on the stored table. A tie goes above the existing entry:
     * with 10000, 9000, 8000, 7000, 100 and score 9000, place is 1, the old 9000 moves to index 2
     * and 100 drops off.
     */
    public static void insertHighScore(int score, String name) {
        loadHighScores();
        
        int place = 0;
        // Stops at the first entry the score is not below; with the defaults, 8500 passes 10000
        // and 9000 and stops at index 2.
        for(place = 0; place < highScores.length && score < highScores[place]; place++);
        // place equals the length when the score is below every entry; the table is then left as
        // it was, but it is still saved.
        if(place < highScores.length) {
            // Snapshots of the old table. The rebuild below overwrites the live arrays in place,
            // reading from these, and the last old entry is dropped once index place is taken.
            int oldScores[] = new int[5];
            System.arraycopy(highScores, 0, oldScores, 0, highScores.length);
            String oldNames[] = new String[5];
            System.arraycopy(highNames, 0, oldNames, 0, highNames.length);
            int k = 0;
            // k trails l by one after place, so entries past the insertion point shift down one
            // slot.
            for(int l = 0; l < highScores.length; l++) {
                if(l == place) {
                    highScores[l] = score;
                    highNames[l] = name;
                }
                else {
                    highScores[l] = oldScores[k];
                    highNames[l] = oldNames[k];
                    k++;
                }
            }

        }
        // Overwrites record 1, which loadHighScores above has just read.
        saveHighScores(false);
    }
    
    /**
     * Ids 1 and 9 give a Radar, 11 a HighScoreForm and 127 ends the app; every other id builds a
     * MenuScreen.
     */
    private synchronized void setScreen(byte id) {
        if(id != 9 && id != 1 && id != 11) {
            if(id != 127) {
                nextScreen = new MenuScreen(id, storyLevel);
            }
            else {
                destroyApp(false);
            }
        }
        else if(id == 11) {
            nextScreen = new HighScoreForm(newHighScore);
        }
        else {
            nextScreen = new Radar();
        }
        // The display switches now, but run keeps the old screen current until getCurrent returns
        // this one.
        display.setCurrent((Displayable) nextScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing gameThread ends the frame loop, so it does not ask to be destroyed again.
        gameThread = null;
        notifyDestroyed();
    }

    /**
     * Loops until destroyApp clears gameThread.
     */
    public void run() {
        currentTime = System.currentTimeMillis();

        while(gameThread == Thread.currentThread())  {
            
        try {
            lastTime = currentTime;
            currentTime = System.currentTimeMillis();
            long elapsed = currentTime - lastTime;
            // Capping at 200 ms limits a catch-up after a stall to eight 25 ms steps.
            if(elapsed > 200L) {
                elapsed = 200L;
            }
            byte step = 25;
            if(nextScreen != null) {
                // Until the display shows the queued screen, nothing is updated, because the
                // update branch is skipped while nextScreen is set.
                if(nextScreen == display.getCurrent()) {
                    if(currentScreen != null) {
                        // The old screen frees its resources before the new one is shown.
                        currentScreen.releaseResources();
                    }
                    currentScreen = null;
                    // startApp queues a screen from another thread under the same lock, so the
                    // adopted screen and the cleared queue are one step.
                    synchronized(this) {
                        currentScreen = nextScreen;
                        screenId = currentScreen.getScreenId();
                        nextScreen = null;
                    }
                    currentScreen.show();
                }
            }
            else if(currentScreen != null) {
                currentScreen.handleEvent((int)elapsed);
                boolean firstStep = true;
                
                // advance the screen in steps of at most 25 ms
                while(elapsed > step)  {
                    currentScreen.update(step, firstStep);
                    firstStep = false;
                    elapsed -= step;
                }
                
                if(elapsed > 0L) {
                    currentScreen.update(elapsed, firstStep);
                }
                currentScreen.requestRepaint();
                // A screen asks for a change by returning another id here; setScreen queues it,
                // and the next pass adopts it.
                if(currentScreen.getPendingScreen() != currentScreen.getScreenId()) {
                    setScreen(currentScreen.getPendingScreen());
                }
            }
            // Aims for about 40 ms per pass but always sleeps at least 10 ms; a pass that took 35
            // ms sleeps 10.
            long delay = 40L - (System.currentTimeMillis() - currentTime);
            if(delay < 10L) {
                delay = 10L;
            }
            // Any exception in a pass is swallowed, and the loop carries on with the next pass.
            Thread.sleep(delay);
        }
        catch(Exception _ex) {
        	
        }
        }
    }
}
