/*
 * Plays one media source through the Mobile Media API on a worker thread. When no player exists,
 * play starts run. run downloads http media into the ActionRunner value resource.mediaDownload if
 * needed, builds a player from those bytes or a bundled resource by trying MIME types guessed from
 * the extension, starts it, then idles until ended is set. pause and play toggle playback and wake
 * the idle loop through pauseLock; releaseResource ends the loop and waits on threadLock until the
 * worker has closed the player. This object also listens for end of media and duration changes.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayerWrapper
  implements PlayerListener, Runnable
{
  /**
   * Non-null while a worker runs; guarded by threadLock so play starts a worker only when none is
   * running.
   */
  private Thread playerThread;
  private Object threadLock;
  /**
   * While true, the worker loop waits on pauseLock.
   */
  private boolean paused;
  private Object pauseLock;
  /**
   * Set by endOfMedia or releaseResource; ends the worker loop, which then closes the player.
   */
  private boolean ended;
  /**
   * Formatted duration, "-:--" until known.
   */
  public String timeText;
  public String source;
  public Player player;
  /**
   * True once a download has left bytes under resource.mediaDownload; only then does createPlayer
   * build from http media.
   */
  public boolean mediaDownloaded;
  private long duration;
  /**
   * Simplified state: CLOSED, REALIZED or STARTED.
   */
  private int playerState;
  private VolumeControl volumeControl;

  public MediaPlayerWrapper(String link)
  {
    this.timeText = "-:--";

    this.source = link;
    this.paused = true;
    this.ended = false;
    this.threadLock = new Object();
    this.pauseLock = new Object();
    this.playerState = Player.REALIZED;
    this.mediaDownloaded = false;
  }

  /**
   * Tries types in getMimeTypes order and keeps the first accepted. player stays null if no type
   * works, the source matches neither branch, or an IOException occurs.
   */
  public void createPlayer()
  {
    try
    {
      if ((this.source.startsWith("http:")) && (this.mediaDownloaded))
      {
        byte[] bytes = (byte[])MIDPMoblet.getInstance().getActionRunner().getValue("resource.mediaDownload");
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

        String[] types = getMimeTypes(this.source);
        if (types != null) {
          for (int i = 0; i < types.length; i++) {
            try {
              this.player = Manager.createPlayer(stream, types[i]);
              break;
            } catch (MediaException me) {
              // Rewinds the byte stream to its start so the next type reads the data from the
              // beginning.
              stream.reset();
            }
          }
        }

      }
      else if (this.source.startsWith("resource"))
      {
        int colon = this.source.indexOf(':');


        // For "resource:song.mid" the file "/song.mid" is loaded from the class path.
        String fileName = this.source.substring(colon + 1);

        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
        String[] types = getMimeTypes(this.source);

        if (is != null)
          if (types != null) {
            for (int i = 0; i < types.length; i++) {
              try {
                this.player = Manager.createPlayer(is, types[i]);
                break;
              } catch (MediaException me) {
              }
            }
          }
        // The resource stream is closed here only when no player took it.
        if ((is != null) && (this.player == null))
          is.close();

      }

      if (this.player != null)
        this.player.addPlayerListener(this);
    }
    catch (IOException ex)
    {
    }
  }

  /**
   * Converts microseconds to [hh:]mm:ss, with hours only when nonzero. Example: 3,725,000,000
   * gives 3725 seconds, so h = 1, m = 2, s = 5 and "01:02:05"; 65,000,000 gives "01:05".
   */
  public static String formatTime(long microseconds)
  {
    long totalSeconds = microseconds / 1000000L;
    int h = (int)totalSeconds / 3600;
    int m = (int)(totalSeconds - h * 3600) / 60;
    int s = (int)(totalSeconds - h * 3600 - m * 60);
    if (s == 60) {
      s = 0;
      m++;
    }
    if (m == 60) {
      m = 0;
      h++;
    }

    String dur = "";
    if (h > 0)
      if (h >= 10)
        dur = new StringBuffer().append(String.valueOf(h)).append(":").toString();
      else
        dur = new StringBuffer().append("0").append(String.valueOf(h)).append(":").toString();

    if (m < 10)
      dur = new StringBuffer().append(dur).append("0").append(String.valueOf(m)).append(":").toString();
    else
      dur = new StringBuffer().append(dur).append(String.valueOf(m)).append(":").toString();
    if (s < 10)
      dur = new StringBuffer().append(dur).append("0").append(String.valueOf(s)).toString();
    else
      dur = new StringBuffer().append(dur).append(String.valueOf(s)).toString();
    return dur;
  }

  private void downloadMedia()
  {
    // Runs the download on the calling thread and ignores any error; success is judged only by
    // whether resource.mediaDownload holds a value afterwards.
    MediaDownloader task = new MediaDownloader(this.source);
    try {
      task.execute();
    } catch (Throwable ex) {
    } finally {
      if (MIDPMoblet.getInstance().getActionRunner().getValue("resource.mediaDownload") != null)
        this.mediaDownloaded = true;
    }
  }

  /**
   * Sets ended and wakes a paused worker, then waits on threadLock. The wait releases that lock,
   * so the worker can clear playerThread and notify after closing the player. The downloaded bytes
   * are dropped, so a later play fetches them again.
   */
  public final void releaseResource()
  {
    synchronized (this.threadLock) {
      try {
        this.ended = true;
        synchronized (this.pauseLock) {
          this.pauseLock.notify();
        }
        if (this.playerThread != null) {
          this.threadLock.wait();
        }
        MIDPMoblet.getInstance().getActionRunner().removeValue("resource.mediaDownload");
        this.mediaDownloaded = false;
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  /**
   * Returns -1 unless the player is started and both media time and duration are known; 30,000,000
   * microseconds into a 120,000,000 microsecond clip gives 25.
   */
  public final long getPercentPlayed()
  {
    if ((this.player != null) && (this.player.getState() >= Player.STARTED)) {
      try {
        long mediaTime = this.player.getMediaTime();
        if (mediaTime == -1L)
          return -1L;
        if (this.duration <= 0L) {
          return -1L;
        }
        return 100L * mediaTime / this.duration;
      } catch (Exception ex) {
      }
    }
    return -1L;
  }

  /**
   * Collapses the player's state into CLOSED, REALIZED or STARTED; any other state keeps the
   * previous value. A missing player reports CLOSED without changing the field.
   */
  public final int updateState()
  {
    if (this.player == null)
      return Player.CLOSED;
    switch (this.player.getState())
    {
    case Player.CLOSED:
      this.playerState = Player.CLOSED;
      break;
    case Player.UNREALIZED:
    case Player.REALIZED:
    case Player.PREFETCHED:
      this.playerState = Player.REALIZED;
      break;
    case Player.STARTED:
      this.playerState = Player.STARTED;
    }

    return this.playerState;
  }

  /**
   * Builds "proto:" followed by each supported content type after two spaces, for example "http:
   * audio/x-wav"; null means http.
   */
  public static String describeContentTypes(String protocol)
  {
    String s = null;

    if (protocol == null) {
      protocol = "http";
    }
    s = new StringBuffer().append(protocol).append(":").toString();
    String[] types = Manager.getSupportedContentTypes(protocol);
    if (types != null) {
      for (int i = 0; i < types.length; i++)
        s = new StringBuffer().append(s).append("  ").append(types[i]).toString();
    }
    return s;
  }

  /**
   * Always returns six slots: candidates for the extension from the start, then nulls, and all
   * nulls for an unknown extension. The match is on the end of the whole string.
   */
  public static String[] getMimeTypes(String url)
  {
    String[] types = new String[6];

    if (url.endsWith("wav"))
    {
      types[0] = "audio/x-wav";
      types[1] = "audio/wav";
    }
    else if (url.endsWith("jts"))
    {
      types[0] = "audio/x-tone-seq";
    }
    else if (url.endsWith("mid"))
    {
      types[0] = "audio/midi";
      types[1] = "audio/x-midi";
      types[2] = "audio/sp-midi";
      types[3] = "audio/mid";
      types[4] = "audio/x-mid";
    }
    else if (url.endsWith("mp3"))
    {
      types[0] = "audio/mpeg";
      types[1] = "audio/x-mpeg";
      types[2] = "audio/mpeg3";
      types[3] = "audio/x-mpeg-3";
      types[4] = "audio/x-mp3";
      types[5] = "audio/mp3";
    }
    else if ((url.endsWith("mpg")) || (url.endsWith("mpeg")))
    {
      types[0] = "video/mpeg";
    }
    else if ((url.endsWith("3gp")) || (url.endsWith("3gpp")))
    {
      types[0] = "video/3gpp";
    }

    return types;
  }

  /**
   * After a successful stop, sets paused so the worker blocks on pauseLock at its next check;
   * errors from stop are ignored.
   */
  public final void pause() {
    try {
      if (this.player != null) {
        this.player.stop();
        this.paused = true;
        this.playerState = Player.REALIZED;
      }
    }
    catch (MediaException ex) {
    }
  }

  /**
   * With a player, clears paused and wakes the loop before restarting playback. Without one,
   * starts a fresh thread, which builds the player in run(), unless one is still building it.
   */
  public final void play()
  {
    if (this.player != null) {
      synchronized (this.pauseLock) {
        this.paused = false;
        this.pauseLock.notify();
      }
      try {
        this.player.start();
        updateState();
      } catch (MediaException ex) {
      }
    }
    else
      synchronized (this.threadLock) {
        if (this.playerThread != null)
          return;
        // Reset before the thread starts; a leftover ended flag would make the new worker close
        // the player at once.
        this.ended = false;
        this.paused = false;
        this.timeText = "-:--";
        this.playerThread = new Thread(this);
        this.playerThread.start();
      }
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // endOfMedia ends the worker loop within about 50 ms; durationUpdated carries the duration as
    // a Long in microseconds.
    if (event.equals("endOfMedia"))
      this.ended = true;
    else if (event.equals("durationUpdated"))
      if (eventData != null) {
        this.duration = ((Long)eventData).longValue();
        this.timeText = formatTime(this.duration);
      }
  }

  /**
   * Worker body; the player it builds lives until the loop ends and is closed and cleared on this
   * thread.
   */
  public final void run()
  {
    this.timeText = "-:--";

    if ((!this.mediaDownloaded) && (this.source.startsWith("http"))) {
      downloadMedia();
    }

    createPlayer();
    if (this.player != null)
      try
      {
        this.player.prefetch();
        updateState();

        this.duration = this.player.getDuration();
        // -1 means the duration is still unknown; playerUpdate fills in timeText later.
        if (this.duration != -1L)
          this.timeText = formatTime(this.duration);

        // Above REALIZED means PREFETCHED or STARTED, when controls are available.
        if (this.player.getState() > Player.REALIZED) {
          this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");

          if (this.volumeControl != null) {
            // Starts at 20 on the control's 0 to 100 scale.
            this.volumeControl.setLevel(20);
          }
        }
        this.player.start();
      } catch (Throwable ex) {
      }
    else
      synchronized (this.threadLock) {
        // With no player, clears playerThread and notifies, so a waiting releaseResource returns
        // and play can start again.
        this.playerThread = null;
        this.threadLock.notify();
        return;
      }


    // Polls every 50 ms; while paused it blocks on pauseLock until play or releaseResource
    // notifies.
    while (!this.ended) {
      try {
        Thread.sleep(50L);
      }
      catch (Exception ex) {
      }

      synchronized (this.pauseLock) {
        if ((this.paused) && (!this.ended)) {
          try {
            this.pauseLock.wait();
          }
          catch (InterruptedException ex)
          {
          }
        }
      }
    }

    this.player.close();
    // Clearing the player makes the next play start a new worker.
    this.player = null;
    synchronized (this.threadLock) {
      this.playerThread = null;
      this.threadLock.notify();
    }
  }

  public static boolean isSupported(String filename)
  {
    String[] mimetypes = getMimeTypes(filename);
    String proto = filename.substring(0, filename.indexOf(":"));
    String[] protocols = null;
    if (!proto.equals("resource")) {
      String list = describeContentTypes(proto);
      for (int i = 0; i < mimetypes.length; i++) {
        if (mimetypes[i] == null)
          break;
        if (list.indexOf(mimetypes[i]) >= 0) {
          return true;
        }
      }

      return false;
    }

    if (mimetypes.length > 0) {
      if (mimetypes[0] != null) {
        protocols = Manager.getSupportedProtocols(mimetypes[0]);
        for (int i = 0; i < protocols.length; i++) {
          if ((protocols[i].equals("file")) || (protocols[i].equals("http")))
          {
            return true;
          }
        }
        return false;
      }
    }

    return false;
  }

  public final void volumeUp() {
    if ((this.player != null) && (this.volumeControl != null) && (this.player.getState() != Player.CLOSED))
    {
      // Steps by 10 and clamps at 100, so 95 becomes 100.
      this.volumeControl.setLevel(Math.min(this.volumeControl.getLevel() + 10, 100));
    }
  }

  public final void volumeDown() {
    if ((this.player != null) && (this.volumeControl != null) && (this.player.getState() != Player.CLOSED))
    {
      // Steps by 10 and clamps at 0, so 5 becomes 0.
      this.volumeControl.setLevel(Math.max(this.volumeControl.getLevel() - 10, 0));
    }
  }
}
