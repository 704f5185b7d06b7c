/*
 * Asks for up to three initials after a high score, and on OK stores them upper-cased with the
 * score through Rotk.insertHighScore and sets the next screen id. The form is its own command
 * listener. getPendingScreen returns 11, the same as getScreenId, until OK sets it to 7 or 10.
 * Drawing and input are left to the platform form, so the update, repaint and event methods are
 * empty.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class HighScoreForm
extends Form implements Screen, CommandListener {
    private boolean submitted = false;
    private byte nextScreen = 11;
    private TextField initialsField;
    private Command okCommand = new Command("OK", Command.OK, 0);
    private int score = 0;

    public HighScoreForm(int score) {
        super(null);
        this.score = score;
        this.append(new StringItem(null, "You got a High Score!"));
        // Size 3 caps the initials at three characters; TextField.ANY accepts any input, so
        // toUpperCase changes letters only.
        this.initialsField = new TextField("Enter Your Initials", null, 3, TextField.ANY);
        this.append(this.initialsField);
        this.addCommand(this.okCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // Empty initials are passed to insertHighScore as an empty string.
            String initials = this.initialsField.getString().toUpperCase();
            Rotk.insertHighScore(this.score, initials);
            // After the last level (storyLevel 0) go on to the closing story page;
            // otherwise go to the main menu.
            if (Rotk.storyLevel != 0) {
                this.nextScreen = 7;
            } else {
                this.nextScreen = 10;
            }
        }
    }

    public void handleEvent(int event) {
    }

    public void update(long elapsedMillis, boolean firstStep) {
    }

    public void requestRepaint() {
    }

    public void releaseResources() {
        this.initialsField = null;
    }

    public byte getPendingScreen() {
        return this.nextScreen;
    }

    public byte getSelection() {
        return 0;
    }

    public byte getScreenId() {
        return 11;
    }

    public void show() {
        this.submitted = true;
    }
}
