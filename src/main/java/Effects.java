/*
 * Plays short sound effects chosen by a byte id, vibrates the device and sets the display lights,
 * then frees the last sound. playSound and vibrate do nothing unless Rotk.soundEnabled or
 * Rotk.vibrationEnabled is set, while flashLights checks no flag. playSound builds a Sound either
 * as a fixed tone or from one of the byte tables below, releases the sound it replaces, and plays
 * the new one. releaseSound frees whichever sound was made last.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class Effects {

    /**
     * Keeps the last created sound so releaseSound can free it. Each recognised id replaces it and
     * releases the one it replaces; an unlisted id keeps the previous one, which is then played
     * again.
     */
    private static Sound sound;
    /**
     * Sound data passed to the Sound constructor with type 1. Id 14 uses this table, and playSound
     * maps the other ids to the other tables.
     */
    private static final byte[] sampleOne = new byte[] {
        2, 74, 58, 64, 4, 
        0, 57, 24, -126, -44, 
        51, 83, 21, 55, 83, 53, 
        73, 26, -96, -28, 82, 78, 
        -123, -86, 82, -90, 42, 90, 
        -90, 106, 98, 36, 40, -125, 
        -108, 73, 26, 20, -95, -120, 
        40, -116, 64, 0
    };
    /**
     * Used for id 10.
     */
    private static final byte[] sampleTwo = new byte[] {
        2, 74, 58, 64, 4, 
        0, 37, 28, 86, -123, 
        40, -125, 84, 51, 68, -109, 
        -95, 42, 32, -59, 11, -48, 
        -51, 12, 80, -75, 10, 80, 
        -99, 8, -44, 0
    };
    /**
     * Shared by ids 4 to 7.
     */
    private static final byte[] sampleThree = new byte[] {
        2, 74, 58, 64, 4, 
        0, 39, 26, -125, 48, 
        49, 3, 48, 49, 4, -103, 
        -127, -120, 16, -127, 26, 32, 
        -35, 12, -48, -59, 11, 80, 
        -91, 9, -48, -116, 0, 0
    };
    /**
     * Used for id 8.
     */
    private static final byte[] sampleFour = new byte[] {
        2, 74, 58, 64, 4, 
        0, 29, 30, -125, 20, 
        51, 66, 16, 33, 67, -108, 
        49, 68, -108, -95, 26, 24, 
        -94, -120, -44, 0
    };
    /**
     * Used for id 12.
     */
    private static final byte[] sampleFive = new byte[] {
        2, 74, 58, 64, 4, 
        0, 35, 28, 86, -123, 
        -24, 102, -122, -24, -94, 52, 
        73, -70, 25, -95, 122, 
        21, -95, 58, 32, -35, 11, 
        -48, -99, 0, 0
    };
    /**
     * Used for id 9.
     */
    private static final byte[] sampleSix = new byte[] {
        2, 74, 58, 64, 4, 
        0, 33, 28, -126, -44, 
        51, 68, -111, -95, 90, 22, 
        -95, -102, 40, -115, 10, -48, 
        -75, 12, -47, 100, 104, 0
    };
    /**
     * Used for id 15.
     */
    private static final byte[] sampleSeven = new byte[] {
        2, 74, 58, 64, 4, 
        0, 35, 28, -126, -111, 
        45, 19, 17, 73, 22, -111, 
        -118, 8, -76, -54, 12, -44, 
        -59, 76, -44, -37, 76, -76, 
        -63, 0, 0
    };

    public Effects() {
    }
    
    /**
     * Ids 0 to 3 and 11 each build a new 500 Hz, 400 ms tone rather than reusing one object. An id
     * with no case, such as 13, leaves the field unchanged, so with no earlier sound and an
     * unlisted id nothing is played.
     */
    public static void playSound(byte id) {
        if(!Rotk.soundEnabled) {
            return;
        }

        // Held so the replaced sound can be released after the switch.
        Sound previous = sound;
        switch(id) {
        case 0:
            sound = new Sound(500, 400L);
            break;
        case 1:
            sound = new Sound(500, 400L);
            break;
        case 2:
            sound = new Sound(500, 400L);
            break;
        case 3:
            sound = new Sound(500, 400L);
            break;
        case 4:
            sound = new Sound(sampleThree, 1);
            break;
        case 5:
            sound = new Sound(sampleThree, 1);
            break;
        case 6:
            sound = new Sound(sampleThree, 1);
            break;
        case 7:
            sound = new Sound(sampleThree, 1);
            break;
        case 8:
            sound = new Sound(sampleFour, 1);
            break;
        case 10:
            sound = new Sound(sampleTwo, 1);
            break;
        case 11:
            sound = new Sound(500, 400L);
            break;
        // The default sits among the cases, which changes nothing: ids 12, 14, 9 and 15 still
        // reach their own cases.
        default:
            break;
        case 12:
            sound = new Sound(sampleFive, 1);
            break;
        case 14:
            sound = new Sound(sampleOne, 1);
            break;
        case 9:
            sound = new Sound(sampleSix, 1);
            break;
        case 15:
            sound = new Sound(sampleSeven, 1);
            break;
        }
        // The identity check matters for unlisted ids, where sound is still the previous object.
        // Releasing it here would free the sound that is about to be played.
        if(previous != null && previous != sound) {
            previous.release();
        }
        if(sound != null) {
            // The argument is the loop count, so the sound plays once.
            sound.play(1);
        }
    }
    
    /**
     * Runs the vibrator at strength 100 for 500 ms. An IllegalStateException from the device is
     * swallowed, so callers never see it.
     */
    public static void vibrate() {
        if(!Rotk.vibrationEnabled) {
            return;
        }
        try {
            DeviceControl.startVibra(100, 500L);
        }
        catch(IllegalStateException _ex) {
        }
    }

    /**
     * Sets light 0 to level 100, whatever the sound and vibration flags say.
     */
    public static void flashLights() {
        DeviceControl.setLights(0, 100);
    }
    
    /**
     * The field keeps its reference after release.
     */
    public static void releaseSound() {
        if(sound != null) {
            sound.release();
        }
    }
}
