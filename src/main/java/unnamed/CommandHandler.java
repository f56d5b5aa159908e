package unnamed;

/**
 * What the screen hands its commands to: the page on show, or the dialog on top of it.
 */
public interface CommandHandler
{
    /**
     * The soft commands wanted, as a mask that ScreenCanvas.setCommandMask accepts.
     */
    int getCommandMask();

    /**
     * A command code or key code from ScreenCanvas.
     */
    void handleKey(int key);
}
