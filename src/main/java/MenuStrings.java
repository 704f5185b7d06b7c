/**
 * Fixed texts for the menus and story. The menu arrays keep the order in which MenuScreen maps
 * cursor indexes to actions, and the options array is changed in place when sound or vibration is
 * unavailable. storyTexts is indexed by level: entry 0 is the closing page, and each other entry
 * opens with a title line before a newline, which the story screen spaces apart. The rest hold
 * default high-score names and power-up labels.
 */
public class MenuStrings {
    public static final String[] mainMenuItems = new String[]{"New Game", "Continue Game", "Hi-Scores", "Options", "Exit"};
    public static final String[] optionMenuItems = new String[]{"Help", "Sounds", "Vibration", "About"};
    public static final String[] storyTexts = new String[]{"A great cheer rises in Middle-earth: \"The reign of Sauron has ended! The Ringbearer has fulfilled his quest!\"", "Paths of the Dead\nAragorn arrives at the Paths of the Dead, a cursed cavern stretching deep into the mountains.", "Paths of the Dead\nTo fulfill his destiny, Aragorn must survive the Army of the Dead on his way to Minas Tirith.", "Minas Tirith\nThe armies of Mordor are laying siege to Minas Tirith. Defeat Sauron’s warriors to achieve victory.", "Minas Tirith\nAragorn is called to defend the battlements of Minas Tirith. Fight to save Middle-earth!", "Minas Tirith\nDefeat Sauron’s final offensive against Minas Tirith in the battle of Pelennor Fields.", "Black Gate of Mordor\nAt the Black Gate, Aragorn must confront the forces of Mordor to give Frodo some more time."};
    public static final String[] defaultHighNames = new String[]{"AAA", "BBB", "CCC", "DDD", "YYZ"};
    public static final String[] powerUpNames = new String[]{"+50 Health", "Max Health", "+5 Ammo", "+10 Ammo", "Power", "Max Power", "1 Up", "+500", "+1000", "+5000"};
}
