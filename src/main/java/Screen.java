/**
 * Calls each game screen answers: timed update, repaint, show and release, plus its id, pending
 * screen and selection.
 */
public interface Screen {
    public void handleEvent(int event);

    public void update(long elapsedMillis, boolean firstStep);

    public void requestRepaint();

    public void releaseResources();

    public byte getPendingScreen();

    public byte getSelection();

    public byte getScreenId();

    public void show();
}
