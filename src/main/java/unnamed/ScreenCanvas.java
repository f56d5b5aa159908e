/*
 * Shows one page at a time on the MIDP canvas, with optional dialogs on top. showPage reads a page
 * node's children for banner, title and content, and setContent installs that content either in
 * place or with a slide. paint then draws the banner and title straight to the screen, the content
 * through one of two off-screen buffers chosen by history depth, and the top dialog last. Key
 * presses and soft-key commands become numeric codes that handleCommand sends to the top dialog or
 * the content. setCommandMask rebuilds the soft keys from the mask that dialog or content reports,
 * and the history of page references sets the depth that decides between Exit and Back.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.IOException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends Canvas implements CommandListener
{
    /**
     * Each Command maps to one numeric code in commandAction, and addMaskedCommands and
     * removeMaskedCommands use the same codes: for example Back is 1024, Play 16384 and Pause
     * 32768.
     */
    private static final Command  selectCommand      = new Command("Select", Command.ITEM, 1);
    private static final Command  changeCommand      = new Command("Change", Command.ITEM, 1);
    public static final Command   doneCommand        = new Command("Done", Command.SCREEN, 2);
    private static final Command  backCommand        = new Command("Back", Command.BACK, 1);
    public static final Command   cancelCommand      = new Command("Cancel", Command.CANCEL, 1);
    private static final Command  exitCommand        = new Command("Exit", Command.EXIT, 1);
    private static final Command  okCommand          = new Command("OK", Command.OK, 1);
    private static final Command  homeCommand        = new Command("Home", Command.ITEM, 2);
    private static final Command  deleteCommand      = new Command("Delete", Command.ITEM, 2);
    private static final Command  pauseCommand       = new Command("Pause", Command.OK, 1);
    private static final Command  playCommand        = new Command("Play", Command.OK, 1);
    private static final Command  snapCommand        = new Command("Snap", Command.OK, 1);
    private static final Command  keepCommand        = new Command("Keep", Command.OK, 1);
    private int                   pageId;
    private Document              pageDoc;
    /**
     * The banner and title are drawn above the content only when the content's showsBanner or
     * showsTitle returns true.
     */
    private Image                 banner             = null;
    public String                 title              = null;
    /**
     * Set by paint each time the title is drawn, so it stays 0 until the first such paint.
     */
    private int                   titleHeight        = 0;
    private ScrollableList        content            = null;
    /**
     * Mode 0 draws the page in place, 1 slides the new page in from the right and 2 slides it in
     * from the left; transitionProgress is how far the slide has moved, in pixels.
     */
    private int                   transitionMode     = 0;
    private int                   transitionProgress = 0;
    /**
     * The page at an odd history depth uses bufferA and the page at an even depth uses bufferB, so
     * during a slide the page being left and the page entering sit in different buffers.
     */
    private Image                 bufferA            = null;
    private Image                 bufferB            = null;
    private Graphics              graphicsA          = null;
    private Graphics              graphicsB          = null;
    /**
     * AlertDialogs shown over the page; only the top one is drawn and gets input.
     */
    private Stack                 screenStack        = new Stack();
    // bitmask of the currently loaded command set
    public int                    commandMask        = 0xffffffff;
    // history depth at which the command mask was set
    public int                    commandMaskDepth   = -1;
    /**
     * Cleared only by a page whose showback attribute is "false"; Back is then hidden and the back
     * and left codes do nothing.
     */
    private boolean               showBack           = true;
    /**
     * paint sets this false while a transition pre-renders the new page into its buffer; the title
     * marquee only runs while it is true.
     */
    public static boolean         drawing            = false;
    private static ScreenCanvas   instance           = null;
    public Timer                  repaintTimer;
    /**
     * When false, paint draws the content onto the screen directly as well as into the buffer, and
     * skips copying the buffer.
     */
    public boolean                doubleBuffered;
    /**
     * While set, paint returns at once without drawing anything.
     */
    public boolean                loading;
    private FormView              lastForm;
    /**
     * Blocks Exit and commands meant for the page, but commands for a dialog still pass;
     * commandsDisabled below blocks everything.
     */
    public static boolean         inputLocked        = false;
    private static boolean        commandsDisabled   = false;
    /**
     * Reference strings of visited pages, bottom first; historySize is the depth, which picks the
     * page buffer and chooses between Exit and Back.
     */
    public String[]               history;
    public int                    historySize;

    public ScreenCanvas()
    {
        doubleBuffered = true;
        loading = false;
        history = new String[10];
        historySize = 0;
        setCommandListener(this);
        // Each new canvas replaces the one getInstance returns.
        instance = this;
    }

    public static ScreenCanvas getInstance()
    {
        return instance;
    }

    public final boolean hasStackedScreens()
    {
        if (screenStack.size() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * True only when the given dialog is the top of the stack, not merely somewhere in it.
     */
    public final boolean isShowing(AlertDialog dialog)
    {
        if (screenStack.isEmpty())
        {
            return false;
        }
        else if (screenStack.peek() == dialog)
        {
            return true;
        }
        return false;
    }

    /**
     * One Timer is created on first use and reused; each call schedules a single repaint, so zero
     * asks for one as soon as that timer thread gets to it.
     */
    public final void repaintAfter(int millis)
    {
        if (repaintTimer == null)
            repaintTimer = new Timer();
        repaintTimer.schedule(new TimerTask()
        {
            public final void run()
            {
                ScreenCanvas.this.repaint();
            }
        }, millis);
    }

    public final void paint(Graphics g)
    {
        if (loading)
        {
            return;
        }
        try
        {
            int w = getWidth();
            int h = getHeight();
            // Buffers are made on the first paint at the canvas size at that moment, and
            // doubleBuffered is read from the device at the same point, replacing whatever it
            // held.
            if (bufferA == null)
            {
                doubleBuffered = MIDPMoblet.getInstance().isDoubleBuffered();
                bufferA = Image.createImage(w, h);
                bufferB = Image.createImage(w, h);
                graphicsA = bufferA.getGraphics();
                graphicsB = bufferB.getGraphics();
            }
            // Depth 1 gives 0 (bufferA) and depth 2 gives 1 (bufferB); an empty history gives -1,
            // which Java's remainder keeps negative, and the normal path then uses bufferA.
            int pageBufferIndex = (historySize - 1) % 2;
            Style style = Style.getCurrent();
            // The banner and title are drawn straight onto the screen, outside the buffers, and
            // each moves the origin down by its height so the content lands below them.
            if (banner != null && content != null && content.showsBanner())
            {
                if (style != null)
                {
                    g.setColor(style.getColorValue("bannerbackground"));
                    g.fillRect(0, 0, w, banner.getHeight());
                    g.drawImage(banner, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    if (style.getColorValue("bannerbackground") != style.getColorValue("border"))
                    {
                        g.setColor(style.getColorValue("border"));
                        g.drawLine(0, banner.getHeight() - 1, w, banner.getHeight() - 1);
                    }
                    // Later drawing starts below the banner. The translation is reset after the
                    // transition switch.
                    g.translate(0, banner.getHeight());
                }
            }
            if (title != null && content != null && content.showsTitle())
            {
                if (style != null)
                {
                    Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.getDefaultFont().getSize());
                    int height = titleFont.getHeight();
                    g.setColor(style.getColorValue("background"));
                    g.fillRect(0, 0, w, height);
                    g.setFont(titleFont);
                    g.setColor(style.getColorValue("foreground"));
                    titleHeight = height;
                    // A title wider than the screen is drawn as a marquee instead of being
                    // centred, but only outside transitions; a repaint 300 ms later drives its
                    // next step unless a dialog is showing.
                    if ((titleFont.stringWidth(title) > w))
                    {
                        if (transitionMode == 0 && drawing)
                        {
                            content.drawMarquee(g, title, 0, 0, w, true);
                            content.marqueeStarted = true;
                            if (!hasStackedScreens())
                            {
                                MIDPMoblet.getInstance().getScreen().repaintAfter(300);
                            }
                        }
                    }
                    else
                    {
                        g.drawString(title, w / 2 - titleFont.stringWidth(title) / 2, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (style.getColorValue("background") != style.getColorValue("border"))
                    {
                        g.setColor(style.getColorValue("border"));
                        g.drawLine(0, titleHeight - 1, w, titleHeight - 1);
                    }
                    g.translate(0, height);
                }
            }
            // Called on every frame so the soft keys follow changes in the content's or dialog's
            // mask, such as the media page switching between Play and Pause.
            updateCommands();
            switch (transitionMode)
            {
                case 0:
                    drawing = true;
                    Graphics primary = null;
                    Image buffer = null;
                    if (pageBufferIndex == 1)
                    {
                        primary = graphicsB;
                        buffer = bufferB;
                    }
                    else
                    {
                        primary = graphicsA;
                        buffer = bufferA;
                    }
                    if (content != null)
                    {
                        // The content always paints into its buffer at 0,0; the buffer is then
                        // copied at the translated origin, below the banner and title.
                        content.paintContent(primary);
                        if (!doubleBuffered)
                        {
                            content.paintContent(g);
                        }
                    }
                    else
                    {
                        primary.setColor(style.getColorValue("background"));
                        primary.fillRect(0, 0, w, h);
                    }
                    if (doubleBuffered)
                    {
                        g.drawImage(buffer, 0, 0, 0);
                    }
                    // The dialog is drawn in full-screen coordinates: the banner and title offsets
                    // are removed and the clip reset before it paints.
                    if (!screenStack.isEmpty())
                    {
                        updateCommands();
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.setClip(0, 0, w, h);
                        AlertDialog topAlert = (AlertDialog) screenStack.peek();
                        topAlert.paint(g);
                    }
                    break;
                case 1:
                    // On the first frame the new page is rendered into its buffer once, with
                    // drawing false; later frames only move the two images.
                    if (transitionProgress == 0)
                    {
                        drawing = false;
                        if (pageBufferIndex == 1)
                        {
                            content.paintContent(graphicsB);
                        }
                        else
                        {
                            content.paintContent(graphicsA);
                        }
                        drawing = true;
                    }
                    // Each frame moves a tenth of the width: on a 240-pixel screen the step is 24,
                    // so the slide takes 10 frames, and the clamp makes the last frame land
                    // exactly on w.
                    transitionProgress += w / 10;
                    if (transitionProgress > w)
                    {
                        transitionProgress = w;
                    }
                    // The outgoing page moves off to the left while the incoming one enters from
                    // the right edge; once progress equals w, only the incoming page is drawn.
                    if (pageBufferIndex == 1)
                    {
                        if (transitionProgress != w)
                            g.drawImage(bufferA, -transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bufferB, w - transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        if (transitionProgress != w)
                            g.drawImage(bufferB, -transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bufferA, w - transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (transitionProgress == w)
                    {
                        // Finishing returns to mode 0, and the repaint scheduled below then draws
                        // the page normally, dialogs included.
                        transitionMode = 0;
                        transitionProgress = 0;
                    }
                    repaintAfter(0);
                    break;
                case 2:
                    if (transitionProgress == 0)
                    {
                        drawing = false;
                        if (pageBufferIndex == 1)
                        {
                            content.paintContent(graphicsB);
                        }
                        else
                        {
                            content.paintContent(graphicsA);
                        }
                        drawing = true;
                    }
                    transitionProgress += w / 10;
                    if (transitionProgress > w)
                    {
                        transitionProgress = w;
                    }
                    // This mirrors mode 1: the outgoing page moves to the right and the incoming
                    // one enters from the left at -w plus progress.
                    if (pageBufferIndex == 0)
                    {
                        if (transitionProgress != w)
                            g.drawImage(bufferB, transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bufferA, -w + transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        if (transitionProgress != w)
                            g.drawImage(bufferA, transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bufferB, -w + transitionProgress, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (transitionProgress == w)
                    {
                        transitionMode = 0;
                        transitionProgress = 0;
                    }
                    repaintAfter(0);
                    break;
            }
            // Undoes the banner and title offsets, whichever were applied and whether or not a
            // dialog has reset them already, so the debug strip starts at the top.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // The debug strip is clipped to one text line at the top and shows MIDPMoblet's
            // toString in black on white.
            if (MIDPMoblet.getInstance().debug)
            {
                g.clipRect(0, 0, getWidth(), g.getFont().getHeight());
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), g.getFont().getHeight());
                g.setColor(0x000000);
                g.drawString(MIDPMoblet.getInstance().toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Throwable e)
        {
            // A failure while drawing is only printed, and the frame may be left partly drawn.
            System.out.println(e.getClass().getName() + ":" + e.getMessage());
        }
    }

    /**
     * The top dialog's command mask takes precedence over the content's mask. Content that is not
     * a CommandHandler leaves the current commands in place.
     */
    private synchronized void updateCommands()
    {
        if (!screenStack.isEmpty())
        {
            AlertDialog topAlert = (AlertDialog) screenStack.peek();
            setCommandMask(topAlert.getCommandMask());
        }
        else if (content instanceof CommandHandler)
        {
            setCommandMask(((CommandHandler) content).getCommandMask());
        }
    }

    /**
     * Turns each soft-key Command into its numeric code for handleCommand; Back does nothing while
     * showBack is false.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            if (showBack)
            {
                handleCommand(1024);
            }
        }
        else if (c == cancelCommand)
        {
            handleCommand(512);
        }
        else if (c == changeCommand)
        {
            handleCommand(64);
        }
        else if (c == doneCommand)
        {
            handleCommand(13);
        }
        else if (c == exitCommand)
        {
            handleCommand(2048);
        }
        else if (c == okCommand)
        {
            handleCommand(32);
        }
        else if (c == selectCommand)
        {
            handleCommand(16);
        }
        else if (c == homeCommand)
        {
            handleCommand(4096);
        }
        else if (c == deleteCommand)
        {
            handleCommand(128);
        }
        else if (c == playCommand)
        {
            handleCommand(16384);
        }
        else if (c == pauseCommand)
        {
            handleCommand(32768);
        }
        else if (c == snapCommand)
        {
            handleCommand(65536);
        }
        else if (c == keepCommand)
        {
            handleCommand(131072);
        }
    }

    public final void keyPressed(int keyCode)
    {
        try
        {
            // 42 toggles the debug strip and 63 is ignored; 48 to 57, the digit key codes, leave
            // the switch and go to handleCommand unchanged.
            switch (keyCode)
            {
                case 42:
                    MIDPMoblet.toggleDebug();
                    repaintAfter(0);
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    break;
                case 63:
                    return;
                default:
                    // navigation keys map to 210 (up), 211 (down), 212 (left), 213 (right) and 256 (fire)
                    switch (getGameAction(keyCode))
                    {
                        case Canvas.UP:
                            handleCommand(210);
                            return;
                        case Canvas.LEFT:
                            handleCommand(212);
                            return;
                        case Canvas.RIGHT:
                            // On devices that select on release, right and fire are left to
                            // keyReleased, so each press is handled once.
                            if (!MIDPMoblet.getInstance().selectsOnRelease())
                            {
                                handleCommand(213);
                            }
                            return;
                        case Canvas.DOWN:
                            handleCommand(211);
                            return;
                        case Canvas.FIRE:
                            if (!MIDPMoblet.getInstance().selectsOnRelease())
                            {
                                handleCommand(256);
                            }
                            return;
                        default:
                            handleCommand(keyCode);
                            return;
                    }
            }
            handleCommand(keyCode);
        }
        catch (Exception e)
        {
            System.out.println("midpscreen::onEvent " + e.getClass() + "," + e.getMessage());
        }
    }

    /**
     * Handles only right and fire, and only on devices that select on release; exceptions from the
     * handlers are swallowed.
     */
    public final void keyReleased(int keyCode)
    {
        if (MIDPMoblet.getInstance().selectsOnRelease())
        {
            try
            {
                switch (getGameAction(keyCode))
                {
                    case Canvas.RIGHT:
                        handleCommand(213);
                        break;
                    case Canvas.FIRE:
                        handleCommand(256);
                        break;
                    default:
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Takes a single command code rather than a combined mask; any code it does not list adds
     * nothing.
     */
    private void addMaskedCommands(int mask)
    {
        switch (mask)
        {
            case 13:
                addCommand(doneCommand);
                return;
            case 16:
                addCommand(selectCommand);
                return;
            case 32:
                addCommand(okCommand);
                return;
            case 64:
                addCommand(changeCommand);
                return;
            case 128:
                addCommand(deleteCommand);
                return;
            case 512:
                addCommand(cancelCommand);
                return;
            case 1024:
                // Back is offered only while showBack is set, whatever the mask asks for.
                if (showBack)
                {
                    addCommand(backCommand);
                }
                return;
            case 2048:
                addCommand(exitCommand);
                return;
            case 4096:
                addCommand(homeCommand);
                return;
            case 16384:
                addCommand(playCommand);
                return;
            case 32768:
                addCommand(pauseCommand);
                return;
            case 65536:
                addCommand(snapCommand);
                return;
            case 131072:
                addCommand(keepCommand);
                return;
        }
    }

    /**
     * Back is removed regardless of showBack, so every command that addMaskedCommands can add is
     * also removed.
     */
    private void removeMaskedCommands(int mask)
    {
        switch (mask)
        {
            case 13:
                removeCommand(doneCommand);
                return;
            case 16:
                removeCommand(selectCommand);
                return;
            case 32:
                removeCommand(okCommand);
                return;
            case 64:
                removeCommand(changeCommand);
                return;
            case 128:
                removeCommand(deleteCommand);
                return;
            case 512:
                removeCommand(cancelCommand);
                return;
            case 1024:
                removeCommand(backCommand);
                return;
            case 2048:
                removeCommand(exitCommand);
                return;
            case 4096:
                removeCommand(homeCommand);
                return;
            case 16384:
                removeCommand(playCommand);
                return;
            case 32768:
                removeCommand(pauseCommand);
                return;
            case 65536:
                removeCommand(snapCommand);
                return;
            case 131072:
                removeCommand(keepCommand);
                return;
        }
    }

    public final int getBannerHeight()
    {
        if (banner == null)
        {
            return 0;
        }
        return banner.getHeight();
    }

    public final int getTitleHeight()
    {
        if (title == null)
        {
            return 0;
        }
        return titleHeight;
    }

    /**
     * Removes all thirteen commands and re-adds the set for the mask, using Exit at depth 1 and
     * Back deeper where a case depends on depth. Example: 1024 + 32768 shows Back and Pause; 0
     * with no dialog shows Exit, plus Select if the device has one, at depth 1 and Back deeper. A
     * mask not listed throws.
     */
    private void setCommandMask(int mask)
    {
        // An unchanged mask at the same depth is kept as it is; an unchanged mask at a new depth
        // is rebuilt only for 0, 16 and 64.
        if (mask == commandMask)
        {
            if (commandMaskDepth == historySize)
            {
                return;
            }
            else if (mask != 16 && mask != 64 && mask != 0)
            {
                return;
            }
        }
        commandMask = mask;
        commandMaskDepth = historySize;
        removeMaskedCommands(16);
        removeMaskedCommands(64);
        removeMaskedCommands(13);
        removeMaskedCommands(1024);
        removeMaskedCommands(512);
        removeMaskedCommands(2048);
        removeMaskedCommands(32);
        removeMaskedCommands(4096);
        removeMaskedCommands(128);
        removeMaskedCommands(16384);
        removeMaskedCommands(32768);
        removeMaskedCommands(65536);
        removeMaskedCommands(131072);
        // Cases that set hasBack skip the Home command added after the switch.
        boolean hasBack = false;
        switch (mask)
        {
            case 0:
                if (screenStack.isEmpty())
                {
                    if (historySize == 1)
                    {
                        addMaskedCommands(2048);
                        if (MIDPMoblet.getInstance().hasSelectCommand())
                        {
                            addMaskedCommands(16);
                        }
                    }
                    else
                    {
                        addMaskedCommands(1024);
                    }
                }
                break;
            case 13:
                if (MIDPMoblet.getInstance().hasSelectCommand())
                {
                    addMaskedCommands(16);
                }
                addMaskedCommands(13);
                hasBack = true;
                break;
            case 16:
                if (historySize == 1)
                {
                    addMaskedCommands(2048);
                }
                else
                {
                    addMaskedCommands(1024);
                }
                addMaskedCommands(16);
                break;
            case 13 + 16:
                addMaskedCommands(13);
                addMaskedCommands(16);
                break;
            case 32:
                addMaskedCommands(32);
                hasBack = true;
                break;
            case 64:
                if (historySize == 1)
                {
                    addMaskedCommands(2048);
                }
                else
                {
                    addMaskedCommands(1024);
                }
                addMaskedCommands(64);
                break;
            case 64 + 13:
                addMaskedCommands(64);
                addMaskedCommands(13);
                break;
            // This case falls through into 2048, so Delete always comes with Exit; at depth 1 Exit
            // is added twice, which MIDP treats as a single command.
            case 128:
                if (historySize == 1)
                {
                    addMaskedCommands(2048);
                }
                addMaskedCommands(128);
            case 2048:
                addMaskedCommands(2048);
                break;
            // Cancel alone returns before the Home step, so it never gets Home.
            case 512:
                addMaskedCommands(512);
                return;
            case 512 + 16:
                addMaskedCommands(512);
                addMaskedCommands(16);
                hasBack = true;
                break;
            case 512 + 32:
                addMaskedCommands(32);
                addMaskedCommands(512);
                hasBack = true;
                break;
            // Shows no commands and is excluded from the Home step.
            case 8192:
                break;
            case 1024 + 16384:
                addMaskedCommands(1024);
                addMaskedCommands(16384);
                hasBack = true;
                break;
            case 1024 + 32768:
                addMaskedCommands(1024);
                addMaskedCommands(32768);
                hasBack = true;
                break;
            case 1024 + 65536:
                addMaskedCommands(1024);
                addMaskedCommands(65536);
                hasBack = true;
                break;
            case 1024 + 131072:
                addMaskedCommands(1024);
                addMaskedCommands(131072);
                hasBack = true;
                break;
            default:
                throw new RuntimeException("Invalid Command Pair");
        }
        // Deeper than the first page, any mask that did not set hasBack, other than 8192 and 512,
        // also gets Home.
        if (historySize > 1 && !hasBack && mask != 8192)
        {
            addMaskedCommands(4096);
        }
    }

    /**
     * Sets loading so paint draws nothing until setContent runs, or the page fails to load. Title
     * and banner are cleared, so a page without them shows neither.
     */
    public final void showPage(int id, Document doc, int transition) throws IOException
    {
        loading = true;
        try
        {
            title = null;
            this.banner = null;
            this.pageId = id;
            pageDoc = doc;
            int[] items;
            // The node's children are read under the document lock, the same lock that content
            // loading takes.
            synchronized (doc)
            {
                doc.moveTo(id);
                items = doc.getChildren(id);
            }
            String back = doc.getAttribute(id, "showback");
            showBack = true;
            // Only the exact string "false" hides Back; a missing attribute leaves it shown.
            if (back != null && back.equals("false"))
            {
                showBack = false;
            }
            // Later children overwrite earlier ones, so the last banner, title and content child
            // win. Because content is only ever assigned here, a page with no form, list or
            // textarea child installs the previous content again.
            for (int i = 0; i < items.length; i++)
            {
                int node = items[i];
                String tag = doc.getNodeName(node);
                if (tag.equals("banner"))
                {
                    String resource = doc.getAttribute(node, "resource");
                    banner = MIDPMoblet.getInstance().getImage(resource);
                }
                else if (tag.equals("form"))
                {
                    content = createForm(node, doc);
                }
                else if (tag.equals("list"))
                {
                    content = createForm(node, doc);
                }
                else if (tag.equals("textarea"))
                {
                    content = createForm(node, doc);
                }
                else if (tag.equals("title"))
                {
                    title = doc.getAttribute(node, "label");
                }
            }
            setContent(content, transition);
        }
        finally
        {
            // A page that fails to load leaves the previous content to be drawn.
            loading = false;
        }
    }

    public final void setContent(ScrollableList newContent, int transition)
    {
        transitionMode = transition;
        content = newContent;
        // Without a transition the soft keys change now; with one, the updateCommands call in each
        // paint picks them up.
        if (transition == 0)
        {
            updateCommands();
        }
        // Cleared here as well, so content installed without going through showPage is painted.
        loading = false;
        repaintAfter(0);
    }

    /**
     * Scans from bottom to top; the first dialog of type 2, 3 or 5 empties the whole stack and is
     * returned, and pushDialog then pushes it again in place of the new dialog.
     */
    private AlertDialog clearStackForDialog()
    {
        for (int i = 0; i < screenStack.size(); i++)
        {
            AlertDialog dialog = (AlertDialog) screenStack.elementAt(i);
            if (dialog.type == 2 || dialog.type == 5 || dialog.type == 3)
            {
                screenStack.removeAllElements();
                return dialog;
            }
        }
        return null;
    }

    /**
     * Blocks the calling thread for dialogs that wait. Type 4 returns at once. Type 3, or a
     * timeout of -1, waits until handleCommand removes the dialog on OK or Cancel and calls
     * notifyAll. Any other dialog waits up to timeout milliseconds and then removes itself; a
     * timeout of 0 waits with no limit, as Object.wait(0) does.
     */
    public final void pushDialog(AlertDialog dialog)
    {
        if (dialog == null)
        {
            return;
        }
        AlertDialog clearedDialog = clearStackForDialog();
        if (clearedDialog != null)
        {
            dialog = clearedDialog;
        }
        // wait releases this monitor, which lets handleCommand enter synchronized (dialog) to send
        // the notification.
        synchronized (dialog)
        {
            screenStack.push(dialog);
            repaintAfter(0);
            if (dialog.type == 4)
            {
                return;
            }
            else if (dialog.type == 3 || dialog.timeout == -1)
            {
                // wait until the dialog is dismissed
                try
                {
                    dialog.wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
            else
            {
                try
                {
                    dialog.wait(dialog.timeout);
                    removeDialog(dialog);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Removes every occurrence of the dialog, then repaints once.
     */
    public final void removeDialog(AlertDialog dialog)
    {
        while (true)
        {
            if (!screenStack.removeElement(dialog))
            {
                repaintAfter(0);
                return;
            }
        }
    }

    public final boolean isTransitioning()
    {
        if (transitionMode != 0)
        {
            return true;
        }
        return false;
    }

    private FormView createForm(int node, Document doc)
    {
        lastForm = new FormView();
        lastForm.loadItems(node, doc);
        return lastForm;
    }

    public static void setInputLocked(boolean locked)
    {
        inputLocked = locked;
    }

    public static boolean isInputLocked()
    {
        return inputLocked;
    }

    public static void setCommandsDisabled(boolean disabled)
    {
        commandsDisabled = disabled;
    }

    /**
     * Exit, and any command while no dialog is showing, goes to the page; every other command goes
     * to the top dialog, so Exit bypasses a dialog. Commands for the page are dropped while input
     * is locked or a transition runs.
     */
    private synchronized void handleCommand(int command)
    {
        if (commandsDisabled)
        {
            return;
        }
        if (command == 2048 || screenStack.isEmpty())
        {
            if (isInputLocked() || transitionMode != 0)
            {
                return;
            }
            CommandHandler commandContent = null;
            if (content != null)
            {
                commandContent = (CommandHandler) content;
            }
            switch (command)
            {
                case 4096:
                    TaskScheduler.start(new HomeTask(pageId, pageDoc));
                break;
                case 2048:
                    if (MIDPMoblet.useExitTask)
                    {
                        TaskScheduler.start(new ExitTask());
                    }
                    else
                    {
                        MIDPMoblet.getInstance().exit();
                    }
                break;
                // While Back is hidden, left and back reach neither the content nor anything else.
                case 212:
                case 1024:
                    if (!showBack)
                    {
                        break;
                    }
                if (commandContent != null)
                {
                    commandContent.handleKey(command);
                }
                break;
                default:
                if (commandContent != null)
                {
                    commandContent.handleKey(command);
                }
            }
        }
        else
        {
            AlertDialog topAlert = (AlertDialog) screenStack.peek();
            topAlert.handleKey(command);
            // OK and Cancel close the top dialog after it has handled the key, and wake any thread
            // blocked on it in pushDialog.
            switch (command)
            {
                case 32:
                case 512:
                    if (topAlert != null)
                    {
                        synchronized (topAlert)
                        {
                            removeDialog(topAlert);
                            topAlert.notifyAll();
                        }
                    }
                break;
            }
        }
    }

    /**
     * Reloads the manifest document, reads its index attribute and starts an ActionTask for it
     * with input locked; leftAppended passes 2 to the task instead of 0.
     */
    public static void openIndex(boolean leftAppended)
    {
        Document doc = Document.load("mil.manifest");
        synchronized (doc)
        {
            doc.reset();
            doc.load();
            String index = doc.getCurrentAttribute("index");
            ScreenCanvas.setInputLocked(true);
            if (leftAppended)
            {
                TaskScheduler.start(new ActionTask(index, 2));
            }
            else
            {
                TaskScheduler.start(new ActionTask(index, 0));
            }
        }
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String t)
    {
        title = t;
    }

    /**
     * Grows by doubling when full. A null top entry is replaced instead of being stacked on:
     * pushing B onto [A, null] gives [A, B] at depth 2.
     */
    public final void pushHistory(String refString)
    {
        if (historySize == history.length)
        {
            String[] temp = new String[history.length * 2];
            System.arraycopy(history, 0, temp, 0, historySize);
            history = temp;
        }
        if (historySize > 0 && history[historySize - 1] == null)
        {
            history[historySize - 1] = refString;
        }
        else
        {
            history[historySize] = refString;
            historySize++;
        }
    }

    /**
     * Requires historySize > 0. Returns the page that ActionRunner.resolve gives for the entry
     * being removed, not for the new top.
     */
    public final ResultRef popHistory()
    {
        historySize--;
        String ref = history[historySize];
        ResultRef before = MIDPMoblet.getInstance().getActionRunner().resolve(ref);
        history[historySize] = null;
        return before;
    }

    /**
     * Unwinds from the top looking for refString and clears each entry it passes, but never the
     * bottom one; refString must not be null. Example: from [A, B, C], B gives [A, B], D gives [A,
     * D] and A gives [A].
     */
    public final ResultRef goToHistory(String refString)
    {
        boolean found = false;
        while (historySize > 1 && !found)
        {
            historySize--;
            if (refString.equals(history[historySize]))
            {
                historySize++;
                found = true;
            }
            else
            {
                history[historySize] = null;
            }
        }
        if (historySize == 1 && !refString.equals(history[historySize - 1]))
        {
            pushHistory(refString);
        }
        return MIDPMoblet.getInstance().getActionRunner().resolve(refString);
    }

    public final ResultRef getPreviousPage()
    {
        return getPageAt(1);
    }

    /**
     * Offset 1 resolves the top entry and offset 2 the one below it, so offset must lie between 1
     * and historySize; an empty history resolves the first slot whatever the offset.
     */
    public final ResultRef getPageAt(int offset)
    {
        ResultRef ref;
        if (historySize > 0)
        {
            ref = MIDPMoblet.getInstance().getActionRunner().resolve(history[historySize - offset]);
        }
        else
        {
            ref = MIDPMoblet.getInstance().getActionRunner().resolve(history[0]);
        }
        return ref;
    }

    /**
     * Keeps the grown array and nulls every slot.
     */
    public final void clearHistory()
    {
        historySize = 0;
        for (int i = 0; i < history.length; i++)
        {
            history[i] = null;
        }
    }
}
