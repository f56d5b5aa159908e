/*
 * Plays one audio or video resource full screen and draws its caption, time labels and a progress
 * bar over it. The constructor picks a VideoPlayer or a plain MediaPlayerWrapper and fixes the
 * layout. togglePlayback switches the screen to direct painting, starts a repaint timer and flips
 * between play and pause. After that, paintContent redraws only the caption and bar strips, so the
 * playing media underneath stays visible. getCommandMask reports Back with Play or Pause from the
 * player state, and the leave codes in handleKey release the player before going back.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class MediaController extends ScrollableList implements CommandHandler
{
    private int                    topAreaTop;
    private int                    topAreaBottom;
    private int                    barTop;
    private int                    barBottom;
    /**
     * Shared by every instance; the repaint task takes it both to repaint and to cancel, so a
     * cancel cannot run while a repaint is being issued.
     */
    private static final Object    lock = new Object();
    /**
     * True until the first togglePlayback, so early paints fill the whole screen and later ones
     * clear only the two text strips.
     */
    private boolean                paintFullBackground;
    private MediaPlayerWrapper player;
    private Timer                  updateTimer;
    private String                 caption;
    private int                    textY;
    /**
     * Stays false for a null, empty or unsupported resource; the player is then left null and no
     * layout is set.
     */
    public boolean                 enabled;

    public MediaController(String type, String resource)
    {
        enabled = false;
        if (resource != null && resource.length() > 0)
        {
            if (MediaPlayerWrapper.isSupported(resource))
            {
                enabled = true;
            }
            else
            {
                enabled = false;
            }
        }
        if (enabled)
        {
            // Example: a line height of 15 becomes 16, so the top strip spans 10 to 27; on a
            // 320-pixel screen the bar strip spans 284 to 301 and covers the time labels drawn
            // with their bottom at 300.
            int lineHeight = TextUtil.getLineHeight();
            lineHeight++;
            paintFullBackground = true;
            topAreaTop = 10;
            topAreaBottom = topAreaTop + lineHeight + 1;
            barTop = screenHeight - 20 - lineHeight;
            barBottom = barTop + lineHeight + 1;
            // Video captions sit near the bottom edge, clear of the picture; audio captions are
            // centred vertically.
            if (type != null && type.equals("video"))
            {
                player = new VideoPlayer(resource, screenWidth, screenHeight, MIDPMoblet.getInstance().getScreen());
                textY = screenHeight - 38;
            }
            else
            {
                player = new MediaPlayerWrapper(resource);
                textY = screenHeight / 2;
            }
        }
    }

    /**
     * Restores the double buffering that togglePlayback turned off.
     */
    private synchronized void stopPlayback()
    {
        if (updateTimer != null)
        {
            updateTimer.cancel();
        }
        if (player != null)
        {
            player.releaseResource();
        }
        MIDPMoblet.getInstance().getScreen().doubleBuffered = true;
    }

    /**
     * ScreenCanvas.updateCommands reads this on each paint, so Back with Pause shows while playing
     * and Back with Play otherwise; both sums are pairs that ScreenCanvas.setCommandMask accepts.
     */
    public final int getCommandMask()
    {
        if (player.updateState() == Player.STARTED)
        {
            return 1024 + 32768;
        }
        else
        {
            return 1024 + 16384;
        }
    }

    public final void handleKey(final int command)
    {
        switch (command)
        {
            case 10:
            case 16:
            case 256:
            case 16384:
            case 32768:
                togglePlayback();
            break;
            case 210:
                if (player != null)
                {
                    player.volumeUp();
                }
                break;
            case 211:
                if (player != null)
                {
                    player.volumeDown();
                }
                break;
            // The player is released and double buffering restored before the back task starts, so
            // the next page is painted through the buffer again.
            case 212:
            case 512:
            case 1024:
                stopPlayback();
                TaskScheduler.start(new BackCommand());
                MIDPMoblet.getInstance().getScreen().repaintAfter(0);
                break;
            default:
                break;
        }
    }

    public final synchronized void paintContent(Graphics g)
    {
        try
        {
            if (paintFullBackground)
            {
                paintBackground(g);
            }
            else
            {
                g.setColor(theme.getColorValue("background"));
                g.fillRect(0, topAreaTop, screenWidth, topAreaBottom - topAreaTop);
                g.fillRect(0, barTop, screenWidth, barBottom - barTop);
            }
            g.setColor(theme.getColorValue("foreground"));
            g.setFont(TextUtil.plainFont);
            // A media node without a title draws no caption.
            if (caption != null)
            {
                char[] chars = caption.toCharArray();
                TextUtil.drawWrappedText(g, chars, screenWidth / 2, textY, screenWidth - 10, true, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (player != null)
            {
                g.drawString("0:00", 5, screenHeight - 20, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(player.timeText, screenWidth - 5, screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                if (player.getPercentPlayed() >= 0)
                {
                    // Example: on a 240-pixel screen, with "0:00" 20 pixels wide and the time text
                    // 30 pixels wide, the bar runs from 30 to 200; at 50 percent the fill is 85,
                    // and at 100 percent 170 is clamped to 169 so the fill stays inside the
                    // outline.
                    int barLeft = 5 + g.getFont().stringWidth("0:00") + 5;
                    int barRight = screenWidth - 5 - g.getFont().stringWidth(player.timeText) - 5;
                    g.drawRect(barLeft, barTop + 5, barRight - barLeft, 5);
                    int fillWidth = (int) ((barRight - barLeft) * player.getPercentPlayed() / 100);
                    if (fillWidth > (barRight - barLeft - 1))
                    {
                        fillWidth = (barRight - barLeft - 1);
                    }
                    g.fillRect(barLeft + 1, barTop + 6, fillWidth, 4);
                }
            }
        }
        catch (Exception e)
        {
            // paint errors are ignored
        }
    }

    /**
     * Only the first call creates the timer, which repaints every 100 ms after a 5 ms delay until
     * stopPlayback cancels it.
     */
    private void togglePlayback()
    {
        // With double buffering off, ScreenCanvas.paint also paints this content straight onto the
        // screen.
        MIDPMoblet.getInstance().getScreen().doubleBuffered = false;
        if (updateTimer == null)
        {
            updateTimer = new Timer();
            updateTimer.schedule(new TimerTask()
            {
                public final void run()
                {
                    synchronized (getLock())
                    {
                        MIDPMoblet.getInstance().getScreen().repaint();
                    }
                }

                public final boolean cancel()
                {
                    synchronized (getLock())
                    {
                        return super.cancel();
                    }
                }
            }, 5, 100);
        }
        int state;
        if (player != null)
        {
            state = player.updateState();
            // Any state below STARTED starts playback; a started player is paused.
            if (state < Player.STARTED)
            {
                player.play();
            }
            else
            {
                player.pause();
            }
        }
        paintFullBackground = false;
    }

    /**
     * Keeps the document locked across moving to the node and reading its title, as
     * ScreenCanvas.showPage locks the same document.
     */
    public final void loadItems(int parent, Document doc)
    {
        super.loadItems(parent, doc);
        if (doc != null)
        {
            synchronized (doc)
            {
                doc.moveTo(parent);
                caption = doc.getAttribute(parent, "title");
            }
        }
    }

    /**
     * The media page takes the whole screen, so the screen draws no banner and no title over it.
     */
    public final boolean showsBanner()
    {
        return false;
    }

    public final boolean showsTitle()
    {
        return false;
    }

    public static Object getLock()
    {
        return lock;
    }
}
