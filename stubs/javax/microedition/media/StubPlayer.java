/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager plays nothing here and its jars have no VideoControl. This Player
 * only keeps the state, the media time and the volume level, and tells its listeners of the
 * duration and the end of the media.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Media time runs with the clock while STARTED and stops at the duration, when endOfMedia is sent
 * and the player goes back to PREFETCHED, on the player's Timer thread. durationUpdated is sent
 * when a player whose duration is known is realized, on the thread that realizes it.
 */
final class StubPlayer implements Player
{
    private final String contentType;
    private final long duration;
    private final Vector listeners = new Vector();
    private final Volume volume = new Volume();
    private final Video video;

    private int state = UNREALIZED;
    // Media time in microseconds at the last start or stop.
    private long mediaTime;
    // Clock time in milliseconds at the last start.
    private long startMillis;
    private Timer timer;
    private TimerTask endTask;

    StubPlayer(String contentType, long duration)
    {
        this.contentType = contentType;
        this.duration = duration;
        this.video = contentType.startsWith("video/") ? new Video() : null;
    }

    /**
     * For a RIFF/WAVE file, the data chunk's size divided by the fmt chunk's byte rate, in
     * microseconds. For anything else, TIME_UNKNOWN. A data chunk longer than the bytes present
     * counts only the bytes present.
     */
    static long readDuration(byte[] data)
    {
        if (data.length < 12 || !hasTag(data, 0, "RIFF") || !hasTag(data, 8, "WAVE"))
        {
            return TIME_UNKNOWN;
        }
        long byteRate = 0;
        long pos = 12;
        while (pos + 8 <= data.length)
        {
            int chunk = (int) pos;
            long size = readInt(data, chunk + 4);
            long body = pos + 8;
            if (hasTag(data, chunk, "fmt ") && size >= 12 && body + 12 <= data.length)
            {
                byteRate = readInt(data, (int) body + 8);
            }
            else if (hasTag(data, chunk, "data"))
            {
                if (byteRate <= 0)
                {
                    return TIME_UNKNOWN;
                }
                long present = Math.min(size, data.length - body);
                return present * 1000000L / byteRate;
            }
            // Chunks are padded to an even length.
            pos = body + size + (size & 1);
        }
        return TIME_UNKNOWN;
    }

    private static boolean hasTag(byte[] data, int offset, String tag)
    {
        for (int i = 0; i < 4; i++)
        {
            if (data[offset + i] != tag.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    // Unsigned 32-bit little-endian.
    private static long readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xFFL)
            | (data[offset + 1] & 0xFFL) << 8
            | (data[offset + 2] & 0xFFL) << 16
            | (data[offset + 3] & 0xFFL) << 24;
    }

    public synchronized void realize() throws MediaException
    {
        if (state == UNREALIZED)
        {
            state = REALIZED;
            if (duration != TIME_UNKNOWN)
            {
                post(PlayerListener.DURATION_UPDATED, new Long(duration));
            }
        }
    }

    public synchronized void prefetch() throws MediaException
    {
        if (state == UNREALIZED)
        {
            realize();
        }
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException
    {
        if (state == STARTED)
        {
            return;
        }
        prefetch();
        state = STARTED;
        startMillis = System.currentTimeMillis();
        scheduleEnd();
    }

    public synchronized void stop() throws MediaException
    {
        halt();
    }

    public void deallocate()
    {
    }

    public synchronized void close()
    {
        cancelEnd();
        if (timer != null)
        {
            timer.cancel();
        }
        state = CLOSED;
    }

    public long setMediaTime(long now) throws MediaException
    {
        throw new MediaException("setMediaTime is not supported");
    }

    public synchronized long getMediaTime()
    {
        return currentTime();
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized long getDuration()
    {
        return duration;
    }

    public synchronized String getContentType()
    {
        return contentType;
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener listener)
    {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener)
    {
    }

    public Control[] getControls()
    {
        return null;
    }

    /**
     * Takes "VolumeControl" or "VideoControl". VideoControl is there only for video types.
     */
    public synchronized Control getControl(String type)
    {
        if (type.equals("VolumeControl"))
        {
            return volume;
        }
        if (type.equals("VideoControl"))
        {
            return video;
        }
        return null;
    }

    private long currentTime()
    {
        long t = mediaTime;
        if (state == STARTED)
        {
            t += (System.currentTimeMillis() - startMillis) * 1000L;
        }
        if (duration != TIME_UNKNOWN && t > duration)
        {
            t = duration;
        }
        return t;
    }

    // STARTED to PREFETCHED, keeping the media time reached.
    private void halt()
    {
        if (state != STARTED)
        {
            return;
        }
        mediaTime = currentTime();
        cancelEnd();
        state = PREFETCHED;
    }

    private void scheduleEnd()
    {
        cancelEnd();
        if (duration == TIME_UNKNOWN)
        {
            return;
        }
        endTask = new TimerTask()
        {
            public void run()
            {
                reachEnd(this);
            }
        };
        timer().schedule(endTask, (duration - mediaTime + 999) / 1000);
    }

    private void cancelEnd()
    {
        if (endTask != null)
        {
            endTask.cancel();
            endTask = null;
        }
    }

    private synchronized void reachEnd(TimerTask task)
    {
        if (task != endTask || state != STARTED)
        {
            return;
        }
        endTask = null;
        mediaTime = duration;
        state = PREFETCHED;
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    private Timer timer()
    {
        if (timer == null)
        {
            timer = new Timer(true);
        }
        return timer;
    }

    private void post(String event, Object data)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /**
     * Keeps the level it is given, 100 at first. Mute is not kept.
     */
    private final class Volume implements VolumeControl
    {
        private int level = 100;

        public int setLevel(int level)
        {
            synchronized (StubPlayer.this)
            {
                this.level = level;
                return level;
            }
        }

        public int getLevel()
        {
            synchronized (StubPlayer.this)
            {
                return level;
            }
        }

        public void setMute(boolean mute)
        {
        }

        public boolean isMuted()
        {
            return false;
        }
    }

    /**
     * Keeps the x and the width it is given and draws nothing. The source size is unknown, so it
     * is 0.
     */
    private static final class Video implements VideoControl
    {
        private int x;
        private int width;

        public Object initDisplayMode(int mode, Object arg)
        {
            return null;
        }

        public synchronized void setDisplayLocation(int x, int y)
        {
            this.x = x;
        }

        public synchronized void setDisplaySize(int width, int height) throws MediaException
        {
            this.width = width;
        }

        public void setVisible(boolean visible)
        {
        }

        public int getSourceWidth()
        {
            return 0;
        }

        public int getSourceHeight()
        {
            return 0;
        }

        public synchronized int getDisplayX()
        {
            return x;
        }

        public synchronized int getDisplayWidth()
        {
            return width;
        }
    }
}
