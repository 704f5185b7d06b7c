/*
 * Runs one level of the game as a full-screen canvas. show() reads the level from an entry of
 * m.bin, builds the tile map and preloads sprite frames into a static image cache. update() is
 * then driven with elapsed milliseconds: it ticks controllers, steps actors, resolves collisions,
 * handles respawn and game over, and removes expired actors. paint() draws tiles, depth-sorted
 * actors, popups, the HUD and any pause, level-complete or game-over overlay, and locks the shared
 * actors vector just as update() does. Key handlers store a pending key for handleEvent() and set
 * nextState, which the owner reads through getPendingScreen().
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Radar extends FullCn implements Screen
{

    /**
     * Every live Vehicle, the player included. update() and paint() both lock this vector, and
     * expired actors are removed only at the end of update().
     */
    private Vector actors = new Vector(5, 1);
    /**
     * Set by spawnActor() for a type 50 record. update(), paint() and resolveCollisions()
     * dereference it, so the level must contain such a record.
     */
    private Vehicle player;
    private Vehicle bossActor;
    private Background tileMap;
    /**
     * Accumulates elapsed milliseconds; update() steps every actor once it reaches 142 and then
     * resets it to 0.
     */
    private int stepTimer = 0;
    private Image hudImage;
    
    /**
     * Per-family frame tables of 13 triples. loadSprites() checks the first value of each of the
     * first 12 triples and loads that frame number only when it is nonzero.
     */
    private static final short[] playerFrames = {
        1, 19, 10, 3, 23, 9, 2, 40, 10, 3, 51, 18, 2, 21, 7, 0, 0, 0, 0, 0, 0, 3, 38, 20, 2, 19, 7, 2, 19, 11, 0, 0, 0, 3, 34, 20, 0, 0, 0
    };
    private static final short[] orbFrames = {
        1, 21, 9, 2, 22, 8, 2, 50, 18, 0, 0, 0, 2, 28, 11, 1, 21, 8, 0, 0, 0, 3, 50, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final short[] towerFrames = {
        1, 36, 12, 2, 42, 12, 2, 61, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 45, 25, 1, 47, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    public static final short[] guardFrames = {
        1, 34, 15, 2, 37, 10, 2, 50, 14, 0, 0, 0, 0, 0, 0, 1, 21, 10, 0, 0, 0, 3, 43, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final short[] bossFrames = {
        1, 25, 12, 2, 28, 14, 2, 48, 17, 0, 57, 14, 0, 0, 0, 1, 20, 6, 0, 0, 0, 3, 43, 18, 0, 0, 0, 0, 0, 0, 0, 34, 14, 0, 0, 0, 0, 0, 0
    };
    
    private static final short[] coinFrames = {2, 16, 6};
    private static final short[] potionFrames = {3, 16, 0};
    
    /**
     * Per-family stat tables read through getStat(index). Index 0 is contact damage, 1 is
     * overlay-hit damage, 5 is the health scale used by the boss bar and by heals, and 13 is
     * passed as the third takeHit argument. currentStats is compared against these arrays by
     * reference to tell which enemy family is loaded.
     */
    public final int[] playerStats = {
        10, 10, 50, 2097152, 5, 100, 500, 0, 800, 300, 750, 500, 500, 10
    };
    public final int[] orbStats = {
        3, 5, 0, 917504, 6, 40, 500, 200, 500, 400, 3000, 700, 700, 10
    };
    public final int[] towerStats = {
        10, 0, 0, 524288, 13, 200, 2000, 1000, 1000, 700, 1000, 1000, 700, 30
    };
    
    public final int[] guardStats = {
        3, 5, 0, 1441792, 6, 30, 500, 100, 600, 300, 3000, 700, 900, 10
    };
    public final int[] bossStats = {
        15, 5, 0, 2293760, 6, 500, 500, 10000, 400, 300, 3000, 700, 900, 10
    };
    public final int[] coinStats = {0, 0, 0, 0, 7, 0, 1000, 0, 0, 0, 0, 0, 0, 0};
    public final int[] potionStats = {0, 0, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Working copy of healthBarRect; paint() fills it and picks its colour from its width.
     */
    public int[] healthBar = new int[4];
    
    public int iconCount = 5;
    public int[] bossBar = null;
    public int[] currentStats = null;
    private int lives = 3;
    private Background overlay = null;
    /**
     * Integer.MIN_VALUE means no key is held; it is otherwise the last pressed key code, passed to
     * the player by handleEvent().
     */
    private int pendingKey = Integer.MIN_VALUE;
    private byte[][] tileData;
    /**
     * Level sections in file order. Each is a short array whose first four values are a rectangle,
     * followed by spawn records that are five values long for type 1 and four values long
     * otherwise.
     */
    private Vector levelEntries = new Vector(15, 1);
    public short[] currentLevel;
    public short[] previousLevel;
    private int levelIndex;
    /**
     * Rectangles from the type 1 records of the current section, rebuilt by every loadSection()
     * call.
     */
    public Vector hitBoxes = new Vector(2, 1);
   
    /**
     * Static cache shared by all instances, keyed by frame name plus 'i'. show() creates it and
     * the exit paths set it to null, so getImage() must only run in between.
     */
    private static Hashtable imageCache;
    private static int screenWidth;
    private static int screenHeight;
    static int hudTop;
    public static final int[] healthBarRect = new int[]{25, 12, 70, 4};
    public static final int[] bossBarRect = new int[]{37, 120, 67, 4};
    public static final int[] hintRect = new int[]{45, 23, 38, 4};
    public static final Random random = new Random();
    private boolean loaded = false;
    private byte nextState = 0;
    /**
     * Integer.MIN_VALUE means no respawn countdown is running; otherwise it holds the milliseconds
     * left before the player is revived or the game ends.
     */
    private int respawnTimer = Integer.MIN_VALUE;
    /**
     * Exit rectangle set by a type 29 record; update() completes the level once the player's point
     * enters it.
     */
    private int[] triggerRect = null;

    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Five parallel popup slots. A null text marks a free slot; positions are world coordinates
     * and popupMinY caps how far each popup rises.
     */
    private String[] popupTexts = new String[5];
    private int[] popupTimers = new int[5];

    private int[] popupX = new int[5];
    private int[] popupY = new int[5];

    private int[] popupMinY = new int[5];
    private Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int score = 0;
    
    /**
     * Scratch rectangle reused by updateTriggers(), triggerPendingAttacks() and enterLevelFor();
     * each of them overwrites it before reading it.
     */
    public int[] screenRect = new int[4];
    /**
     * Point the player is moved back to on respawn after falling past Background.limitY or in
     * controller state 103.
     */
    public int lastHitX;
    public int lastHitY;

    private static int centerX;
    private static int centerY;
    private boolean paused = false;
    private boolean confirmingExit = false;
    private boolean gameOver = false;
    private int levelNumber = 1;
    private boolean levelComplete = false;
    private int totalKills = 0;
    public int kills = 0;
    private int totalChests = 0;
    public int chestsOpened = 0;
    private int completionPercent = 0;
    private int bonus = 0;
    private int lifeBonus = 0;
    private int bossHealth = -1;

    private long elapsedTime = 0L;
    
    public int[] actorRect = new int[4];
    public Image knifeImage;
    public String statusText = null;
    
    public void show() {
        // Cache screen dimensions
        screenWidth = this.getWidth();
        // loaded is false here, so repaint() with serviceRepaints() gets the loading screen drawn
        // before the slow loading below runs.
        screenHeight = this.getHeight();
        centerX = this.getWidth() / 2;
        centerY = this.getHeight() / 2;
        this.loaded = false;
        this.repaint();
        this.serviceRepaints();
        int level = Rotk.level;
        this.levelNumber = level;
        this.score = Rotk.score;
        this.lives = Rotk.lives;
        this.iconCount = Rotk.iconCount;
        
        // Load arrow overlay image
        try {
        	knifeImage = Image.createImage("/arrow.png");
        }
        catch (Exception e) {
            // Ignore
        }
        
        this.overlay = MenuScreen.createMenuBackground(screenWidth, screenHeight);
        
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        
        // Read all level data from single binary file
        byte tileset = 0;
        byte[] levelTileData = null;
        try {
            // The m.bin entry is picked by the saved level number. The entry holds a tileset byte,
            // the chest and kill totals, the starting section index, the tile grid size, the grid
            // bytes row by row, and then the sections.
            levelTileData = readBinEntry("m.bin", level, this);
            DataInputStream levelStream = new DataInputStream(new ByteArrayInputStream(levelTileData));
            
            // This first byte only selects the tile image "/tiles<n>.png" further down.
            tileset = levelStream.readByte();
            this.totalChests = levelStream.readShort();
            this.totalKills = levelStream.readShort();
            this.levelIndex = levelStream.readByte();
            
            short tileCols = levelStream.readShort();
            short tileRows = levelStream.readShort();
            tileData = null; // Allow garbage collection
            // Rows come first: the grid is indexed as tileData[row][col].
            tileData = new byte[tileRows][tileCols];
            
            // Read tile rows
            for(int row = 0; row < tileRows; row++) {
                for(int col = 0; col < tileCols; col++) {
                    tileData[row][col] = levelStream.readByte();
                }
            }
            
            // Read level sections
            byte triggerCount = levelStream.readByte();
            // Each section is a count byte followed by that many shorts. A count of 9, for
            // example, gives a four-value rectangle plus one five-value type 1 record. A zero
            // count or the end of the stream ends the loop.
            while(triggerCount != 0) {
                short[] trigger = new short[triggerCount];
                for(int i = 0; i < triggerCount; i++) {
                    trigger[i] = levelStream.readShort();
                }
                levelEntries.addElement(trigger);
                
                triggerCount = 0;
                byte nextCount = 0;
                
                // A missing count byte at the end of the stream is not an error: nextCount stays 0
                // and the loop stops.
                try {
                    nextCount = levelStream.readByte();
                } catch (EOFException e) {
                    // End of file
                }
                // A read failure in the main try leaves the sections read so far in place and
                // skips the rest silently.
                triggerCount = nextCount;
            }
            
            levelStream.close();
            levelTileData = null;
            
        } catch (IOException e) {
            // Ignore
        }
        
        // Load HUD graphics
        try {
            hudImage = Image.createImage("/hud.png");
            // hudTop is used as the height of the visible play rectangle in updateTriggers() and
            // triggerPendingAttacks().
            hudTop = screenHeight - hudImage.getHeight();
        } catch (Exception e) {
            // Ignore
        }
        
        try {
            // tileData may still be null here if the level entry failed to load; any exception
            // just leaves tileMap unset.
            Image tileImage = Image.createImage("/tiles" + tileset + ".png");
            tileMap = new Background(tileImage, tileData, screenWidth, screenHeight);
            tileImage = null;
        } catch (Exception e) {
            // Ignore
        }
  
        // Player frames are cached before loadSection() spawns the player from the starting
        // section's type 50 record.
        this.loadSprites("a", playerFrames);
        this.loadSection(this.levelIndex);
        System.arraycopy(healthBarRect, 0, this.healthBar, 0, healthBarRect.length);
        
 
        
        // Starting at the 142 ms threshold makes the first update() step every actor at once.
        this.stepTimer = 142;
        
        // Levels 1 and 2 preload the guard family, later levels the orb family. Setting
        // currentStats to match stops spawnActor() from reloading that family.
        if (this.levelNumber < 3) {
            this.loadSprites("g", guardFrames);
            this.currentStats = this.guardStats;
        } else {
            this.loadSprites("o", orbFrames);
            this.currentStats = this.orbStats;
        }
        
        this.loaded = true;
    }
    
    /**
     * Makes section `section` current. It records the previous section, rebuilds hitBoxes from the
     * type 1 records and spawns only type 50 records whose status is -1, marking them 1 and
     * pointing the camera at the new actor. Other actors are left to updateTriggers().
     */
    private void loadSection(int section) {
        System.gc();
        this.levelIndex = section;
        
        // On the first call there is no earlier section, so previousLevel is made equal to the new
        // one instead of null.
        boolean init = (currentLevel == null);
        previousLevel = currentLevel;
        currentLevel = (short[]) this.levelEntries.elementAt(this.levelIndex);
        
        if (init) {
            previousLevel = currentLevel;
        }
        
        hitBoxes.removeAllElements();
        
        int i = 0;
        try {
            if (currentLevel.length > 4) {
                // Records start after the four-value rectangle. Type 1 reads w and h, so with the
                // i++ at the bottom it consumes five values; every other type consumes four, the
                // last one being a status.
                for(i = 4; i < currentLevel.length; ) {
                    short type = currentLevel[i++];
                    short x = currentLevel[i++];
                    short y = currentLevel[i++];
                    
                    if (type == 1) {
                        short w = currentLevel[i++];
                        short h = currentLevel[i];
                        int[] rect = new int[]{x, y, w, h};
                        this.hitBoxes.addElement(rect);
                    }
                    else if (currentLevel[i] == -1 && type == 50) {
                        this.spawnActor(type, x, y, currentLevel);
                        currentLevel[i] = 1;
                        // The actor just spawned is the last element of actors.
                        this.tileMap.followTarget((Vehicle) this.actors.elementAt(this.actors.size() - 1), true);
                    }
                    
                    i++;
                }
            }
        }
        catch (Exception e) {
            // A malformed section, such as one whose last record is cut short, stops the scan here
            // and keeps the hit boxes collected so far.
            System.out.println("error here " + i + " " + currentLevel.length);
        }
    }
    
    /**
     * Spawns and retires actors as the camera moves. Each section rectangle is grown 44 units
     * upward and tested against the visible area below the HUD. Records in an overlapping section
     * with status -1 spawn once their point, or the point 44 above it, is on screen, and are then
     * marked 1. Records marked 1 in a section that no longer overlaps expire their actors and go
     * back to -1, so they can spawn again later.
     */
    public void updateTriggers() {
        // The visible rectangle starts at the camera, pushed down by the HUD height, and is hudTop
        // units tall.
        this.screenRect[0] = this.tileMap.getCameraX();
        this.screenRect[1] = this.tileMap.getCameraY() + this.hudImage.getHeight();
        this.screenRect[2] = screenWidth;
        this.screenRect[3] = hudTop;
        
        int count = this.levelEntries.size();
        
        for(int i = 0; i < count; i++) {
            short[] trigger = (short[]) this.levelEntries.elementAt(i);
            
            this.actorRect[0] = trigger[0];
            this.actorRect[1] = trigger[1];
            this.actorRect[2] = trigger[2];
            this.actorRect[3] = trigger[3];
            
            // Extending the section upward by 44 lets actors placed near its top edge spawn before
            // the section itself scrolls into view.
            int expand = 44;
            this.actorRect[1] -= expand;
            this.actorRect[3] += expand;
            
            boolean overlaps = Vehicle.rectsOverlap(this.screenRect, this.actorRect);
            
            // Same record layout as in loadSection(): type 1 takes five values, the p += 4 below
            // skipping its x, y, w and h; others take four.
            if (trigger.length > 4) {
                for(int p = 4; p < trigger.length; ) {
                    short type = trigger[p++];
                    
                    if (type != 1) {
                        short x = trigger[p++];
                        short y = trigger[p++];
                        short status = trigger[p];
                        
                        if (overlaps && status == -1) {
                            // The point test uses the actual record point and the point 44 above
                            // it, so a record just below the view top still spawns. actorRect is
                            // shrunk back by 44 on this path.
                            boolean checkTop = Vehicle.pointInRect(x, y - expand, this.screenRect);
                            this.actorRect[1] += expand;
                            this.actorRect[3] -= expand;
                            boolean checkBottom = Vehicle.pointInRect(x, y, this.screenRect);
                            
                            if (checkTop || checkBottom) {
                                this.spawnActor(type, x, y, trigger);
                                trigger[p] = 1;
                            }
                        }
                        else if (!overlaps && status == 1) {
                            // The actor is found by its spawnX and spawnY fields equalling the
                            // record's x and y. Disabling it and setting displayTime to -1 makes
                            // the removal pass in update() drop it.
                            for(int j = 0; j < this.actors.size(); j++) {
                                Vehicle actor = (Vehicle) this.actors.elementAt(j);
                                if (actor != this.player && actor.canAct && actor.spawnX == x && actor.spawnY == y) {
                                    actor.canAct = false;
                                    actor.displayTime = -1;
                                    trigger[p] = -1;
                                }
                            }
                        }
                        
                        p++;
                    }
                    else {
                        p += 4;
                    }
                }
            }
        }
    }
    
    /**
     * Finds the section whose rectangle holds the actor's point and which actor.isOnPlatform()
     * accepts. It makes that section current, stores the point as the respawn point, passes the
     * section to the actor's controller and returns it, or returns null when none matches.
     */
    public short[] enterLevelFor(Vehicle actor) {
        int checkX = actor.getX();
        int checkY = actor.getY();
        
        int count = this.levelEntries.size();
        
        for(int i = 0; i < count; i++) {
            short[] trigger = (short[]) this.levelEntries.elementAt(i);
            
            this.screenRect[0] = trigger[0];
            this.screenRect[1] = trigger[1];
            this.screenRect[2] = trigger[2];
            this.screenRect[3] = trigger[3];
            
            // Sections are checked in file order, so the first match wins when rectangles overlap.
            if (Vehicle.pointInRect(checkX, checkY, this.screenRect) && actor.isOnPlatform(trigger)) {
                this.loadSection(i);
                this.lastHitX = checkX;
                this.lastHitY = checkY;
                actor.controller.setPattern(trigger);
                return currentLevel;
            }
        }
        
        return null;
    }
    
    /**
     * Builds the actor for one spawn record and adds it to actors. Enemy families share a single
     * sprite family slot: spawning from another family evicts the old one's frames and expires its
     * live actors first. Non-collectibles get an Autopilot driven by the section data and a start
     * state chosen by type. Type 29 records only set the exit rectangle and return null.
     */
    private Vehicle spawnActor(short type, short x, short y, short[] data) {
        Vehicle newActor = null;
        
        // Types 51 to 55 are orbs. Type 55 also gets the arrow overlay image loaded in show().
        if (type >= 51 && type <= 55) {
            if (this.currentStats != this.orbStats) {
                this.clearLevelSprites();
                this.loadSprites("o", orbFrames);
                this.currentStats = this.orbStats;
            }
            
            newActor = new Vehicle("o", orbFrames, this.orbStats, x, y, this);
            
            if(type == 55)
            {
            	newActor.setOverlay(knifeImage);
            }
        }
        else if (type == 56) {
            // Type 56 is a tower, using the same swap-on-change family handling as orbs.
            if (this.currentStats != this.towerStats) {
                this.clearLevelSprites();
                this.loadSprites("t", towerFrames);
                this.currentStats = this.towerStats;
            }
            
            newActor = new Vehicle("t", towerFrames, this.towerStats, x, y, this);
        }
        else if (type != 61 && type != 62) {
            // The player: creating it also sets the player field and attaches the knife overlay
            // image. If knife.png fails to load, a null overlay is passed.
            if (type == 50) {
                newActor = new Vehicle("a", playerFrames, this.playerStats, x, y, this);
                this.player = newActor;
                Image knifeImg = null;
                try {
                    knifeImg = Image.createImage("/knife.png");
                } catch (Exception e) {
                    // Ignore
                }
                newActor.setOverlay(knifeImg);
            }
            else if (type >= 30 && type <= 39) {
                // Types 30 to 39 share one coin family and store type - 30 through setStat, so
                // type 37 stores 7.
                newActor = new Vehicle("c", coinFrames, this.coinStats, x, y, this);
                newActor.setStat((short)(type - 30));
            }
            else if (type == 60) {
                // Types 60 and 67 both build a potion; they differ only in the controller state
                // set below.
                newActor = new Vehicle("p", potionFrames, this.potionStats, x, y, this);
            }
            else if (type == 67) {
                newActor = new Vehicle("p", potionFrames, this.potionStats, x, y, this);
            }
            else if (type == 29) {
                // The exit rectangle takes its x from the record, its top and height from the
                // section rectangle (data[1], data[3]) and a fixed width of 24. No actor is
                // created.
                if (this.triggerRect == null) {
                    this.triggerRect = new int[4];
                }
                
                this.triggerRect[0] = x;
                this.triggerRect[1] = data[1];
                this.triggerRect[2] = 24;
                this.triggerRect[3] = data[3];
                return newActor;
            }
            else if (type == 63) {
                // Type 63 is the boss, stored in bossActor for the boss bar.
                if (this.currentStats != this.bossStats) {
                    this.clearLevelSprites();
                    this.loadSprites("b", bossFrames);
                    this.currentStats = this.bossStats;
                }
                
                newActor = new Vehicle("b", bossFrames, this.bossStats, x, y, this);
                this.bossActor = newActor;
                
                // The first boss spawn sets up the boss bar. Later spawns restore the health saved
                // in bossHealth when an earlier boss actor was removed, so the boss keeps its
                // damage across despawns.
                if (this.bossBar == null) {
                    this.bossBar = new int[4];
                    System.arraycopy(bossBarRect, 0, this.bossBar, 0, this.bossBar.length);
                } else {
                    this.bossActor.setHealth(this.bossHealth);
                }
            }
        }
        else {
            // Types 61 and 62 reach this branch and are guards.
            if (this.currentStats != this.guardStats) {
                this.clearLevelSprites();
                this.loadSprites("g", guardFrames);
                this.currentStats = this.guardStats;
            }
            
            newActor = new Vehicle("g", guardFrames, this.guardStats, x, y, this);
        }
        
        // Position is set again after construction, using the record's x and y.
        newActor.setPosX(x);
        newActor.setPosY(y);
        this.actors.addElement(newActor);
        
        // Collectibles get no controller, so update() only counts their displayTime down once they
        // stop acting.
        if (!newActor.isCollectible) {
            newActor.controller = new Autopilot(newActor);
            newActor.controller.setPattern(data);
            
            // Start states by type: 51 and 61 get state 8 and facing 8192, 52 and 62 get 8, 53
            // gets 4, 54 gets 5, 55 gets 6, 60 gets -1 and 67 gets 51. Other types keep the
            // Autopilot default.
            if (type != 51 && type != 61) {
                if (type != 52 && type != 62) {
                    if (type == 53) {
                        newActor.controller.setState(4);
                    }
                    else if (type == 54) {
                        newActor.controller.setState(5);
                    }
                    else if (type == 55) {
                        newActor.controller.setState(6);
                    }
                    else if (type == 60) {
                        newActor.controller.setState(-1);
                    }
                    else if (type == 67) {
                        newActor.controller.setState(51);
                    }
                }
                else {
                    newActor.controller.setState(8);
                }
            }
            else {
                newActor.controller.setState(8);
                newActor.setFacing(8192);
            }
        }
        
        return newActor;
    }
    
    /**
     * Scores the level, saves progress and raises levelComplete, which stops update() and switches
     * paint() to the summary. Level 6 is the last, so its save is deleted instead of advanced.
     */
    public void completeLevel() {
        // Worked example: 4 chests and 16 kills give total 20; opening 3 chests and getting 12
        // kills gives completed 1500; 1500 / 20 = 75 percent, and the bonus is 750.
        int total = this.totalChests + this.totalKills;
        int completed = (this.chestsOpened + this.kills) * 100;
        
        // With no chests or kills in the level, completionPercent stays at its previous value, 0
        // on first completion.
        if (total != 0) {
            this.completionPercent = Vehicle.divFixed(completed, total);
            this.completionPercent = Vehicle.mulFixed(this.completionPercent, 100 << 16);
            this.completionPercent >>= 16;
            // This final assignment sets the stored percentage by integer division of completed by
            // total.
            this.completionPercent = completed / total;
        }
        
        this.bonus = this.completionPercent * 10;
        this.addScore(this.bonus);
        // lifeBonus is only computed here, as 100 per remaining life.
        this.lifeBonus = this.lives * 100;
        
        if (this.levelNumber == 6) {
            Rotk.deleteSave();
        } else {
            Rotk.saveGame(this.levelNumber + 1, this.score, this.lives, this.iconCount);
        }
        
        this.levelComplete = true;
        Effects.playSound((byte) 14);
    }
    
    /**
     * One game tick. It does nothing while paused, complete or over. Steps run in a fixed order:
     * exit check, popups, controller ticks, the timed actor step, collisions, controller adjust,
     * respawn, camera and triggers, and finally removal of expired actors. All of it holds the
     * actors lock so paint() never sees a half-updated list.
     */
    public void update(long deltaMs, boolean firstStep) {
        if (this.paused || this.levelComplete || this.gameOver) {
            return;
        }
        
        this.elapsedTime += deltaMs;
        
        synchronized(this.actors) {
            // Reaching the exit rectangle ends the level before anything else moves in this tick.
            if (this.triggerRect != null && Vehicle.pointInRect(this.player.getX(), this.player.getY(), this.triggerRect) && !this.levelComplete) {
                this.completeLevel();
                return;
            }
            
            int delta = (int) deltaMs;
            int actorCount = this.actors.size();
            
            // Update popup texts
            for(int i = 0; i < this.popupTexts.length; i++) {
                // Popups rise one unit per tick until they are 30 units above where they started,
                // and free their slot once the timer goes negative.
                if (this.popupTexts[i] != null) {
                    this.popupTimers[i] -= delta;
                    this.popupY[i]--;
                    if (this.popupY[i] < this.popupMinY[i]) {
                        this.popupY[i] = this.popupMinY[i];
                    }
                    
                    if (this.popupTimers[i] < 0) {
                        this.popupTexts[i] = null;
                    }
                }
            }
            
            // Update actor controllers
            for(int i = 0; i < actorCount; i++) {
                // Enemies tick with a reference to the player; the player's controller uses
                // update() instead.
                Vehicle actor = (Vehicle) this.actors.elementAt(i);
                if (actor.controller != null) {
                    if (actor != this.player) {
                        actor.controller.tick(delta, this, this.player);
                    } else {
                        actor.controller.update(delta, this);
                    }
                } else if (!actor.canAct) {
                    // Actors without a controller, such as collectibles, count displayTime down
                    // once they stop acting; a negative value gets them removed below.
                    actor.displayTime -= delta;
                }
            }
            
            this.stepTimer = (int)(this.stepTimer + deltaMs);
            // At most one actor step per tick: the timer is reset to 0 rather than reduced by 142,
            // so leftover time is dropped.
            if (this.stepTimer >= 142) {
                for(int i = 0; i < actorCount; i++) {
                    Vehicle actor = (Vehicle) this.actors.elementAt(i);
                    actor.update(this);
                }
                this.stepTimer = 0;
            }
            
            // Collisions run after the actor step and before adjust(), so controllers see this
            // tick's hits.
            this.resolveCollisions();
            
            for(int i = 0; i < actorCount; i++) {
                Vehicle actor = (Vehicle) this.actors.elementAt(i);
                if (actor.controller != null) {
                    actor.controller.adjust();
                }
            }
            
            if (!this.player.canAct) {
                // The first tick after death starts a 3000 ms countdown and plays a sound; later
                // ticks count down by deltaMs.
                if (this.respawnTimer == Integer.MIN_VALUE) {
                    Effects.playSound((byte) 10);
                    this.respawnTimer = 3000;
                } else {
                    this.respawnTimer = (int)(this.respawnTimer - deltaMs);
                    if (this.respawnTimer < 0) {
                        this.respawnTimer = Integer.MIN_VALUE;
                        // Example: with lives at 0 the decrement gives -1, which is game over and
                        // is clamped back to 0 for display. With lives at 1 it gives 0 and the
                        // player still respawns.
                        --this.lives;
                        if (this.lives >= 0) {
                            this.player.canAct = true;
                            this.player.heal(10000, this);
                            this.player.visible = true;
                            this.player.displayTime = 1000;
                            // A player who fell below Background.limitY, or whose controller is in
                            // state 103, is moved to the stored respawn point. Otherwise they
                            // revive where they fell.
                            if (this.player.getY() >= Background.limitY || this.player.controller.getState() == 103) {
                                this.player.setPosX(this.lastHitX);
                                this.player.setPosY(this.lastHitY);
                            }
                            
                            this.player.controller.active = true;
                            this.player.controller.setState(-1);
                            this.player.setState(0);
                            // Re-entering the section under the revived player reloads its hit
                            // boxes and updates the respawn point.
                            this.enterLevelFor(this.player);
                        } else {
                            this.lives = 0;
                            // Game over still saves the current level, with score 0, lives 2 and
                            // icon count 3.
                            Rotk.saveGame(this.levelNumber, 0, 2, 3);
                            this.gameOver = true;
                            Effects.playSound((byte) 13);
                        }
                    }
                }
            }
            
            boolean shouldUpdateTriggers = false;
            // The camera does not follow in controller states 102 and 103. Triggers are only
            // rechecked when followTarget() reports the view changed.
            if (this.player.controller.getState() != 102 && this.player.controller.getState() != 103) {
                shouldUpdateTriggers = this.tileMap.followTarget(this.player, firstStep);
            }
            
            if (shouldUpdateTriggers) {
                this.updateTriggers();
            }
            
            int offset = 0;
            int i = this.actors.size() - 1;
            
            // Actors are removed only here, walking backwards so removeElementAt does not shift
            // entries not yet visited. This keeps actorCount, captured above, valid for every
            // earlier loop.
            while(i >= 0) {
                Vehicle actor = (Vehicle) this.actors.elementAt(i);
                if (actor.displayTime < 0) {
                    this.actors.removeElementAt(i);
                    offset = 1;
                    
                    // A removed boss either ends the level, when no boss bar exists, or leaves its
                    // health in bossHealth for the next boss spawn.
                    if (actor.hasTag("b")) {
                        if (this.bossBar == null) {
                            this.completeLevel();
                        } else {
                            this.bossHealth = actor.getHealth();
                        }
                    }
                }
                i--;
            }
        }
    }
    
    /**
     * Returns the first free popup index, or -1 when all five are showing; showPopup() then drops
     * the message.
     */
    private int findFreePopupSlot() {
        for(int i = 0; i < this.popupTexts.length; i++) {
            if (this.popupTexts[i] == null) {
                return i;
            }
        }
        return -1;
    }
    
    public void requestRepaint() {
        this.repaint();
    }
    
    /**
     * Returns the first rectangle in boxes that holds the point, or null when boxes is null, empty
     * or has no match.
     */
    public int[] findHitBox(int x, int y, Vector boxes) {
        if (boxes == null) {
            return null;
        } else {
            int count = boxes.size();
            
            for(int i = 0; i < count; i++) {
                int[] box = (int[]) boxes.elementAt(i);
                if (Vehicle.pointInRect(x, y, box)) {
                    return box;
                }
            }
            
            return null;
        }
    }
    
    /**
     * Hits every on-screen actor at once. Each actor that is not static, still acting, drawn and
     * not tagged "a" is reset to state 0 and takes playerStats[2] damage from the player.
     */
    public void triggerPendingAttacks() {
        for(int i = 0; i < this.actors.size(); i++) {
            Vehicle actor = (Vehicle) this.actors.elementAt(i);
            // screenRect is refilled inside the loop because takeHit may call code that uses the
            // same scratch rectangle.
            if (!actor.isStatic && actor.canAct && actor.visible && !actor.hasTag("a")) {
                this.screenRect[0] = this.tileMap.getCameraX();
                this.screenRect[1] = this.tileMap.getCameraY() + this.hudImage.getHeight();
                this.screenRect[2] = screenWidth;
                this.screenRect[3] = hudTop;
                actor.updateBoxes();
                if (Vehicle.rectsOverlap(this.screenRect, actor.hitBox)) {
                    actor.setState(0);
                    actor.takeHit(this.playerStats[2], this.player, 5, this, true);
                }
            }
        }
    }
    
    /**
     * Three passes over the actors, all sharing one count. First, each pair is tested once (i < j)
     * for contact and platform landing. Second, the player's melee is checked against at most one
     * target, with enemy contact attacks checked otherwise. Third, overlay rectangles are tested
     * against attack boxes in both directions.
     */
    private void resolveCollisions() {
        int count = this.actors.size();
        
        for(int i = 0; i < count; i++) {
            Vehicle primary = (Vehicle) this.actors.elementAt(i);
            primary.updateBoxes();
            
            int startIdx = i + 1;
            // Collectibles and inactive non-platform actors never act as the first actor of a
            // pair; they are only reached as the second actor of an earlier one.
            if (primary.isCollectible) {
                startIdx = count;
            }
            
            if (!primary.canAct && !primary.isPlatform) {
                startIdx = count;
            }
            
            for(int j = startIdx; j < count; j++) {
                Vehicle secondary = (Vehicle) this.actors.elementAt(j);
                secondary.updateBoxes();

                if (primary.isPlatform && secondary == this.player) {
                    // The platform's top is lowered by 5 and its height reduced to match, so the
                    // player must be inside it to land. The box is restored after the test.
                    int margin = 5;
                    primary.hitBox[1] += margin;
                    primary.hitBox[3] -= margin;
                    
                    if (Vehicle.pointInRect(this.player.getX(), this.player.getY(), primary.hitBox) && this.player.controller.getState() != 102 && this.player.controller.getState() != 103) {
                        this.player.interact(primary, this.player, this);
                        // The respawn point is set just left of the platform: a platform box at x
                        // 100 and y 50, with a player 10 wide, gives 85 and 55, since the 5-unit
                        // margin is still applied.
                        this.lastHitX = primary.hitBox[0] - this.player.hitBox[2] - 5;
                        this.lastHitY = primary.hitBox[1];
                    }
                    
                    primary.hitBox[1] -= margin;
                    primary.hitBox[3] += margin;
                }
                else if (secondary.canAct && primary.collidesWith(secondary, true, true)) {
                    // Boxes are refreshed after interact() because it can move the primary actor.
                    primary.interact(secondary, this.player, this);
                    primary.updateBoxes();
                }
            }
        }
        
        Vehicle player = this.player;
        player.updateBoxes();
        // striking is read once before the loop. consumed then limits the player's strike to the
        // first qualifying actor in list order.
        boolean striking = player.isStriking();
        boolean consumed = false;
        
        for(int i = 0; i < count; i++) {
            Vehicle other = (Vehicle) this.actors.elementAt(i);
            
            if (other != this.player) {
                other.updateBoxes();
                
                if (player.collidesWith(other, false, false)) {
                    if (striking && !consumed) {
                        // Hitting a collectible first applies its effect; applyPowerup() ignores
                        // anything that is not a collectible still acting.
                        if (other.isAheadOf(player) && player.collidesWith(other, false, true)) {
                            this.applyPowerup(other, player);
                            
                            int damage = player.getStat(0);
                            // A non-static target facing the same way as the player is struck from
                            // behind: damage doubles, a popup appears, and the target turns toward
                            // the player, facing 0 when it is at or left of the player's x and
                            // 8192 otherwise.
                            if (!other.isStatic && other.isFacingRight() == player.isFacingRight()) {
                                damage *= 2;
                                this.showPopup("Double Damage", other.getX(), other.getY() - 15, 2000);
                                other.setFacing(other.getX() <= player.getX() ? 0 : 8192);
                            }
                            
                            other.takeHit(damage, player, player.getStat(13), this, false);
                            consumed = true;
                        }
                    }
                    else if (other.isStriking() && player.isAheadOf(other) && player.collidesWith(other, true, false)) {
                        // Enemy contact damage is checked only when the player is not attacking or
                        // has already spent the strike, because this branch belongs to the
                        // striking test.
                        player.takeHit(other.getStat(0), other, other.getStat(13), this, false);
                    }
                }
            }
        }
        
        player.updateBoxes();
        int[] playerOverlay = player.getOverlayRect();
        
        for(int i = 0; i < count; i++) {
            Vehicle other = (Vehicle) this.actors.elementAt(i);
            
            if (other != this.player) {
                other.updateBoxes();

                // Overlay hits deal stat 1 damage and set the attacker's driftSpeed to 0; the
                // player's overlay skips platforms and inactive actors.
                if (playerOverlay != null && !other.isPlatform && other.canAct && Vehicle.rectsOverlap(playerOverlay, other.attackBox)) {
                    other.takeHit(player.getStat(1), player, 5, this, true);
                    player.driftSpeed = 0;
                }
                
                int[] otherOverlay = other.getOverlayRect();
                if (!other.isPlatform && otherOverlay != null && Vehicle.rectsOverlap(otherOverlay, this.player.attackBox)) {
                    this.player.takeHit(other.getStat(1), other, 5, this, true);
                    other.driftSpeed = 0;
                }
            }
        }
    }
    
    /**
     * Applies a collectible's effect by its stat 0 value. With playerStats[5] at 100, case 0 heals
     * 50 and case 1 heals 100. Cases 2 to 5 raise max energy or level, case 6 adds a life, and
     * cases 7 to 9 add score. Any other value does nothing.
     */
    public void applyPowerup(Vehicle powerup, Vehicle collector) {
        if (powerup.isCollectible && powerup.canAct) {
            switch(powerup.getStat(0)) {
                case 0:
                    collector.heal(this.playerStats[5] / 2, this);
                    break;
                case 1:
                    collector.heal(this.playerStats[5], this);
                    break;
                case 2:
                    collector.addMaxEnergy(5, this);
                    break;
                case 3:
                    collector.addMaxEnergy(10, this);
                    break;
                case 4:
                    collector.adjustLevel(1, this);
                    break;
                case 5:
                    collector.adjustLevel(5, this);
                    break;
                case 6:
                    ++this.lives;
                    break;
                case 7:
                    this.addScore(500);
                    break;
                case 8:
                    this.addScore(1000);
                    break;
                case 9:
                    this.addScore(5000);
            }
        }
    }
    
    public void addScore(int points) {
        this.score += points;
    }
    
    /**
     * Sends the held key and the event to the player. KEY_NUM5 (jump) is consumed by one event,
     * while other keys persist until keyReleased() or hideNotify() clears them.
     */
    public void handleEvent(int event) {
        if (this.paused) {
            return;
        }
        this.player.tick(this.pendingKey, event, this);
        if (this.pendingKey == KEY_NUM5) {
            this.pendingKey = Integer.MIN_VALUE;
        }
    }
    
    /**
     * Places a floating message in world coordinates, clamped to stay inside the camera view with
     * a 2-unit margin. With camera x 0, screen width 128 and text 40 wide: x 10 becomes 22, and x
     * 120 overflows by 12 and becomes 106. The popup rises at most 30 units.
     */
    public void showPopup(String msg, int x, int y, int timeoutMs) {
        int slot = this.findFreePopupSlot();
        if (slot == -1) {
            return;
        }
        
        this.popupTexts[slot] = msg;
        this.popupTimers[slot] = timeoutMs;
        this.popupX[slot] = x;
        int cameraX = this.tileMap.getCameraX();
        int halfWidth = this.smallFont.stringWidth(this.popupTexts[slot]) / 2;
        
        if (this.popupX[slot] - halfWidth < cameraX) {
            this.popupX[slot] = cameraX + halfWidth + 2;
        } else {
            // Only one side is clamped; text wider than the screen keeps the left-edge fix.
            int rightEdge = cameraX + screenWidth;
            int overflow = this.popupX[slot] + halfWidth - rightEdge;
            if (overflow > 0) {
                this.popupX[slot] -= overflow + 2;
            }
        }
        
        this.popupY[slot] = y;
        this.popupMinY[slot] = this.popupY[slot] - 30;
    }
    
    /**
     * Draws the loading screen until show() finishes. After that it draws the world and HUD under
     * the actors lock, then the pause, level-complete or game-over overlay. While paused the
     * method returns after the pause overlay.
     */
    public void paint(Graphics g) {
        if (!this.loaded) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("Loading...", centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        
        synchronized(this.actors) {
            // On the complete screen the world is not drawn, but the HUD still is, before the
            // summary overlay.
            if (!this.levelComplete) {
                this.tileMap.drawTiles(g);
                
                // Sort actors by Y position for depth (painter's algorithm)
                int count = this.actors.size();
                // Sorts by y so lower actors are drawn later and appear in front. Platforms count
                // as y -1 and go first. Only adjacent pairs where both are drawn are swapped, and
                // each swap restarts the scan from the top.
                boolean swapped = true;
                
                while(swapped) {
                    swapped = false;
                    int j = 0;
                    
                    for(int i = 1; i < count; i++) {
                        Vehicle a = (Vehicle) this.actors.elementAt(j);
                        Vehicle b = (Vehicle) this.actors.elementAt(i);
                        
                        int yA = a.isPlatform ? -1 : a.getY();
                        int yB = b.isPlatform ? -1 : b.getY();
                        
                        if (yA > yB && a.visible && b.visible) {
                            this.actors.setElementAt(a, i);
                            this.actors.setElementAt(b, j);
                            swapped = true;
                            break;
                        }
                        
                        ++j;
                    }
                }
                
                // Paint all actors
                for(int i = 0; i < count; i++) {
                    // Only visible actors are drawn, offset by the camera.
                    Vehicle actor = (Vehicle) this.actors.elementAt(i);
                    if (actor.visible) {
                        actor.paint(g, this.tileMap.getCameraX(), this.tileMap.getCameraY());
                    }
                }
                
                // Draw popups
                g.setColor(16711680);
                g.setFont(this.smallFont);
                int anchor = Graphics.TOP | Graphics.HCENTER;
                
                for(int i = 0; i < this.popupTexts.length; i++) {
                    if (this.popupTexts[i] != null) {
                        // Popups are stored in world coordinates and converted to screen
                        // coordinates here.
                        g.drawString(this.popupTexts[i], this.popupX[i] - this.tileMap.getCameraX(), this.popupY[i] - this.tileMap.getCameraY(), anchor);
                    }
                }
            }
            
            // Draw HUD
            int x = 54;
            
            if (this.hudImage != null) {
                g.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            
            // Icons take 7 units each from x 54, and the black fill covers what is left up to 89:
            // 3 icons give x 75 and a width of 14, while 5 icons give a width of 0.
            for(int i = 0; i < this.iconCount; i++) {
                x += 7;
            }
            
            // Health bar
            g.setColor(0);
            g.fillRect(x, 19, 89 - x, 7);
            
            int healthColor = 65280; // Green
            // With the bar rectangle 70 wide, a width under 17 is drawn red and under 35 yellow.
            if (this.healthBar[2] < healthBarRect[2] / 4) {
                healthColor = 16711680; // Red
            } else if (this.healthBar[2] < healthBarRect[2] / 2) {
                healthColor = 16776960; // Yellow
            }
            
            g.setColor(healthColor);
            g.fillRect(this.healthBar[0], this.healthBar[1], this.healthBar[2], this.healthBar[3]);
            
            // HUD text
            g.setColor(16711680);
            g.setFont(this.bigFont);
            g.drawString(String.valueOf(this.score), healthBarRect[0] + 15, 2, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(this.player.getEnergy()), this.hudImage.getWidth() - 11, 13, Graphics.RIGHT | Graphics.TOP);
            g.drawString(String.valueOf(this.lives), 1, 20, Graphics.LEFT | Graphics.TOP);
            
            // Boss health bar
            if (this.bossBar != null) {
                g.setColor(16777215);
                g.drawRect(bossBarRect[0] - 1, bossBarRect[1] - 1, bossBarRect[2] + 2, bossBarRect[3] + 2);
                g.setColor(16711680);
                
                // Boss health is scaled against bossStats[5] (500) and multiplied by the bar width
                // 67, both shifted left 16 bits, and the result shifted back. At 250 health the
                // bar is 33 wide.
                int bossHealth = Vehicle.divFixed(this.bossActor.getStat(5) << 16, bossStats[5] << 16);
                int barWidth = Vehicle.mulFixed(bossBarRect[2] << 16, bossHealth);
                this.bossBar[2] = barWidth >> 16;
                
                g.fillRect(this.bossBar[0], this.bossBar[1], this.bossBar[2], this.bossBar[3]);
                g.setFont(MenuScreen.smallFont);
                g.drawString("Boss ", this.bossBar[0] - 4, this.bossBar[1] + bossBarRect[3], Graphics.RIGHT | Graphics.BASELINE);
            }
            else if (this.elapsedTime < 10000L) {
                // Without a boss bar, a "Pause" hint sits over the left soft key for the first 10
                // seconds of play.
                g.setColor(16711680);
                g.setFont(MenuScreen.smallFont);
                g.drawString("Pause", 2, screenHeight - 2, Graphics.BASELINE | Graphics.LEFT);
            }
        }
        
        // Draw pause menu
        if (this.paused) {
            // Labels at the bottom corners match the soft keys: left resumes or confirms exit,
            // right asks to exit or cancels.
            this.drawOverlay(g);
            g.setColor(16711680);
            
            if (this.confirmingExit) {
                String[] lines = MenuScreen.wrapText("Are you sure you want to exit?", g.getFont(), screenWidth);
                
                for(int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], centerX, centerY + g.getFont().getHeight() * i, Graphics.BASELINE | Graphics.HCENTER);
                }
                
                g.drawString("Yes", 2, screenHeight - 2, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("Cancel", screenWidth - 2, screenHeight - 2, Graphics.BASELINE | Graphics.RIGHT);
            } else {
                g.setFont(MenuScreen.plainFont);
                g.drawString("Paused", centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                g.setFont(MenuScreen.smallFont);
                g.drawString("Resume", 2, screenHeight - 2, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("Exit", screenWidth - 2, screenHeight - 2, Graphics.BASELINE | Graphics.RIGHT);
            }
            return;
        }
        
        // Draw level complete screen
        if (this.levelComplete) {
            this.drawOverlay(g);
            // x is the right edge of the labels and y is the left edge of the values, both
            // horizontal positions; yPos is the running line position.
            int x = 60;
            int y = 68;
            int yPos = this.hudImage.getHeight();
            int ySpacing = 13;
            
            g.setColor(16711680);
            g.setFont(MenuScreen.plainFont);
            g.drawString("Level Complete!", centerX, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += 23;
            g.setFont(MenuScreen.smallFont);
            
            g.drawString("Kills:", x, yPos, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + this.kills + " of " + this.totalKills, y, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += ySpacing;
            
            g.drawString("Chests:", x, yPos, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + this.chestsOpened + " of " + this.totalChests, y, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += ySpacing;
            
            g.drawString("Complete:", x, yPos, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + this.completionPercent + "%", y, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += ySpacing;
            
            g.drawString("Bonus:", x, yPos, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + this.bonus, y, yPos, Graphics.TOP | Graphics.LEFT);
            
            g.drawString("Continue", 2, screenHeight - 2, Graphics.BASELINE | Graphics.LEFT);
        }
        
        // Draw game over screen
        if (this.gameOver) {
            this.drawOverlay(g);
            int yPos = this.hudImage.getHeight() + 24;
            
            g.setColor(16711680);
            g.setFont(MenuScreen.plainFont);
            g.drawString("Game Over", centerX, yPos, Graphics.TOP | Graphics.HCENTER);
            g.setFont(MenuScreen.smallFont);
            g.drawString("Try Again!", centerX, yPos + 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Exit", 2, screenHeight - 2, Graphics.BASELINE | Graphics.LEFT);
        }
    }
    
    private void drawOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The menu background is drawn shifted up by the HUD height. The translation is then
        // undone so later drawing uses screen coordinates again.
        g.translate(0, -this.hudImage.getHeight());
        this.overlay.drawTiles(g);
        g.translate(0, this.hudImage.getHeight());
    }
    
    /**
     * Losing visibility pauses the game and forgets any held key, since its release will not
     * arrive.
     */
    public void hideNotify() {
        this.pendingKey = Integer.MIN_VALUE;
        this.paused = true;
    }
    
    /**
     * Ignored until loaded. The left soft key advances from the complete or game-over screen,
     * confirms exit, or toggles pause. The right soft key moves between the pause and exit-confirm
     * views. Any other key is stored as pending unless the level is over.
     */
    public synchronized void keyPressed(int keyCode) {
        if (!this.loaded) {
            return;
        }
        
        Effects.flashLights();
        
        if (keyCode == -6) {  // Left soft key
            if (this.levelComplete) {
                // After level 6 the high-score check picks state 11 or 10. Otherwise the level
                // number is incremented and passed on through storyLevel.
                if (this.levelNumber == 6) {
                    // All levels complete - check high score
                    if (Rotk.isHighScore(this.score)) {
                        Rotk.storyLevel = 0;
                        Rotk.newHighScore = this.score;
                        this.nextState = 11;
                    } else {
                        Rotk.storyLevel = 0;
                        this.nextState = 10;
                    }
                } else {
                    Rotk.storyLevel = (byte) ++this.levelNumber;
                    this.nextState = 10;
                }
                // Dropping the static cache on every exit path means the next show() starts with
                // an empty one.
                imageCache = null;
            } else if (this.gameOver) {
                // Game over - check high score
                if (Rotk.isHighScore(this.score)) {
                    // The score goes to Rotk.newHighScore for state 11; otherwise state 7
                    // follows.
                    Rotk.newHighScore = this.score;
                    this.nextState = 11;
                } else {
                    this.nextState = 7;
                }
                imageCache = null;
            } else {
                // Toggling pause returns at once, so the soft key is never stored as pendingKey.
                if (!this.confirmingExit) {
                    if (!this.paused) {
                        this.paused = true;
                        return;
                    } else {
                        this.paused = false;
                        return;
                    }
                } else {
                    imageCache = null;
                    System.gc();
                    this.nextState = 7;
                }
            }
        }
        
        // Right soft does nothing unless paused, where it flips between the pause view and exit
        // confirmation.
        if (keyCode == -7) {  // Right soft key
            if (this.confirmingExit) {
                this.confirmingExit = !this.confirmingExit;
            } else if (this.paused) {
                this.confirmingExit = true;
            }
        }
        
        // Left soft on the complete or game-over screen falls through to here but is not stored.
        if (!this.levelComplete && !this.gameOver) {
            this.pendingKey = keyCode;
        }
    }
    
    /**
     * Releasing any key clears the pending key, not only the key that set it.
     */
    public synchronized void keyReleased(int keyCode) {
        if (!this.levelComplete && !this.gameOver) {
            this.pendingKey = Integer.MIN_VALUE;
        }
    }
    
    /**
     * Drops references to the actors, map, images and cache and releases sounds. Calling update()
     * or paint() afterwards would dereference the nulled fields.
     */
    public void releaseResources() {
        imageCache = null;
        this.actors = null;
        this.tileMap = null;
        this.hudImage = null;
        this.healthBar = null;
        imageCache = null;
        this.knifeImage = null;
        Effects.releaseSound();
    }
    
    /**
     * Cache-first frame lookup: the key is the frame name plus 'i', the same key
     * loadAndCacheImage() stores, and a miss loads the frame from the bin file.
     */
    public static final Image getImage(String prefix, int frameIndex, short[] frameData, Object instance) {
        String cacheKey = prefix + 'i';
        // Try cache first
        Image cachedImage = (Image)imageCache.get(cacheKey);
        
        if (cachedImage != null) {
            return cachedImage;
        }
        
        // Load from file
        return loadAndCacheImage(prefix, frameIndex, frameData, instance);
    }
       
    /**
     * Decodes one entry of a bin file as an image; a missing entry leaves imageData null, which
     * fails here.
     */
    public static Image loadImageFromResource(String filename, int imageIndex, Object instance) throws IOException {
        byte[] imageData = readBinEntry(filename, imageIndex, instance);
        return Image.createImage(imageData, 0, imageData.length);
    }
    
    /**
     * Bin format: one count byte, then for each entry a four-byte length followed by that many
     * bytes. Earlier entries are skipped by length, and null is returned when imageIndex is not
     * below the count.
     */
    public static byte[] readBinEntry(String filename, int imageIndex, Object instance) throws IOException {
        InputStream inputStream = instance.getClass().getResourceAsStream(filename);
        DataInputStream dataStream = new DataInputStream(inputStream);
        try {
        
            // The count is a signed byte, so a file read as a negative count returns null at once.
            byte imageCount = dataStream.readByte();
        
            for(int i = 0; i < imageCount; ++i) {
                int imageSize = dataStream.readInt();
            
                if (i == imageIndex) {
                    byte[] imageData = new byte[imageSize];
                
                    for(int j = 0; j < imageData.length; ++j) {
                        imageData[j] = dataStream.readByte();
                    }
                
                    return imageData;
                }
            
                dataStream.skipBytes(imageSize);
            }
        
            return null;
        } finally {
            // The stream is closed on every return and on a failed read.
            dataStream.close();
        }
    }
    
    /**
     * The bin file is named by the prefix's first character and the entry by frameIndex: prefix
     * "g3" with index 3 reads entry 3 of g.bin and caches it as "g3i". Any failure returns null
     * and caches nothing.
     */
    public static Image loadAndCacheImage(String prefix, int frameIndex, short[] frameData, Object instance) {
        Image image = null;
        
        try {
            String binFilename = prefix.substring(0, 1) + ".bin";
            image = loadImageFromResource(binFilename, frameIndex, instance);
            
            if (image != null) {
                String cacheKey = prefix + 'i';
                imageCache.put(cacheKey, image);
            }
        } catch (Exception e) {
            // Handle error silently
        }
        
        return image;
    }
    
    /**
     * Preloads frames 0 to 11 of a family whose triple in frameData starts with a nonzero value.
     * With guardFrames that is frames 0, 1, 2, 5 and 7.
     */
    public void loadSprites(String prefix, short[] frameData) {
        boolean hasNonZero = false;
        
        final int MAX_FRAMES = 12;
        for(int i = 0; i < MAX_FRAMES; ++i) {
            hasNonZero = frameData[i * 3] != 0;
            
            if (hasNonZero) {
                String frameName = prefix + i;
                loadAndCacheImage(frameName, i, frameData, this);
            }
        }
    }
    
    /**
     * Evicts the current enemy family's 12 cached frames and expires its live actors, so they are
     * dropped at the end of the next update(). Callers switch currentStats afterwards.
     */
    public void clearLevelSprites() {
        if (this.currentStats != null) {
            String prefix = null;
            
            // Only the four enemy tables map to a prefix; with any other table prefix stays null.
            if (this.currentStats == this.orbStats) {
                prefix = "o";
            }
            else if (this.currentStats == this.towerStats) {
                prefix = "t";
            }
            else if (this.currentStats == this.guardStats) {
                prefix = "g";
            }
            else if (this.currentStats == this.bossStats) {
                prefix = "b";
            }
            
            for(int i = 0; i < 12; ++i) {
                String cacheKey = prefix + i + 'i';
                imageCache.remove(cacheKey);
            }
            
            for(int i = 0; i < this.actors.size(); ++i) {
                Vehicle actor = (Vehicle) this.actors.elementAt(i);
                
                if (actor.hasTag(prefix)) {
                    actor.displayTime = -1;
                    actor.canAct = false;
                }
            }
            
            // The collector runs here, before the caller loads the replacement family's frames.
            System.gc();
        }
    }
    
    public byte getScreenId() {
        return 0;
    }
    
    /**
     * Stays 0 during play; keyPressed() sets 7, 10 or 11 when the screen should change.
     */
    public byte getPendingScreen() {
        return this.nextState;
    }
    
    public byte getSelection() {
        return 1;
    }
}
