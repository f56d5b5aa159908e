/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager plays nothing here and its jars have no VideoControl. This Player
 * only keeps the state, the media time and the controls' settings, and tells its listeners.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Media time runs with the clock while STARTED and stops at the duration, when endOfMedia is sent
 * and the player goes back to PREFETCHED. Listeners are told on the player's own Timer thread, in
 * the order the events happened.
 */
final class StubPlayer implements Player
{
    private static final String CONTROL_PACKAGE = "javax.microedition.media.control.";

    private final String contentType;
    private final long duration;
    private final Vector listeners = new Vector();
    // Pending events as pairs of elements: the event name, then its data.
    private final Vector events = new Vector();
    private final Volume volume = new Volume();
    private final Video video;

    private int state = UNREALIZED;
    // Media time in microseconds at the last start, stop or setMediaTime.
    private long mediaTime;
    // Clock time in milliseconds at the last start or setMediaTime while STARTED.
    private long startMillis;
    private int loopCount = 1;
    private int loopsLeft = 1;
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
        checkNotClosed();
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
        checkNotClosed();
        if (state == UNREALIZED)
        {
            realize();
        }
        if (state == REALIZED)
        {
            state = PREFETCHED;
        }
    }

    /**
     * Starting at the end of the media starts again from 0.
     */
    public synchronized void start() throws MediaException
    {
        checkNotClosed();
        if (state == STARTED)
        {
            return;
        }
        prefetch();
        if (duration != TIME_UNKNOWN && mediaTime >= duration)
        {
            mediaTime = 0;
        }
        state = STARTED;
        startMillis = System.currentTimeMillis();
        scheduleEnd();
        post(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException
    {
        checkNotClosed();
        halt();
    }

    public synchronized void deallocate()
    {
        checkNotClosed();
        halt();
        if (state == PREFETCHED)
        {
            state = REALIZED;
        }
    }

    public synchronized void close()
    {
        if (state == CLOSED)
        {
            return;
        }
        cancelEnd();
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
    }

    /**
     * Clamped to 0..duration. While STARTED the media time goes on from the new value.
     */
    public synchronized long setMediaTime(long now) throws MediaException
    {
        checkNotClosed();
        if (state == UNREALIZED)
        {
            throw new IllegalStateException("Player is unrealized");
        }
        if (now < 0)
        {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration)
        {
            now = duration;
        }
        mediaTime = now;
        if (state == STARTED)
        {
            startMillis = System.currentTimeMillis();
            scheduleEnd();
        }
        return now;
    }

    public synchronized long getMediaTime()
    {
        checkNotClosed();
        return currentTime();
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized long getDuration()
    {
        checkNotClosed();
        return duration;
    }

    public synchronized String getContentType()
    {
        checkNotClosed();
        return contentType;
    }

    /**
     * -1 loops until stopped. endOfMedia is sent at the end of every pass, and started again at
     * the beginning of every pass after the first.
     */
    public synchronized void setLoopCount(int count)
    {
        checkNotClosed();
        if (state == STARTED)
        {
            throw new IllegalStateException("Player is started");
        }
        if (count == 0)
        {
            throw new IllegalArgumentException("loop count is 0");
        }
        loopCount = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener)
    {
        synchronized (this)
        {
            checkNotClosed();
        }
        if (listener != null && !listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener)
    {
        synchronized (this)
        {
            checkNotClosed();
        }
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls()
    {
        checkRealized();
        if (video == null)
        {
            return new Control[] { volume };
        }
        return new Control[] { volume, video };
    }

    /**
     * Takes "VolumeControl" or "VideoControl", with or without the package
     * javax.microedition.media.control. VideoControl is there only for video types.
     */
    public synchronized Control getControl(String type)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("control type is null");
        }
        checkRealized();
        if (type.startsWith(CONTROL_PACKAGE))
        {
            type = type.substring(CONTROL_PACKAGE.length());
        }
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

    private void checkNotClosed()
    {
        if (state == CLOSED)
        {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void checkRealized()
    {
        checkNotClosed();
        if (state == UNREALIZED)
        {
            throw new IllegalStateException("Player is unrealized");
        }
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
        post(PlayerListener.STOPPED, new Long(mediaTime));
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
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
        if (loopsLeft != 1)
        {
            if (loopsLeft > 1)
            {
                loopsLeft--;
            }
            mediaTime = 0;
            startMillis = System.currentTimeMillis();
            scheduleEnd();
            post(PlayerListener.STARTED, new Long(0));
        }
        else
        {
            loopsLeft = loopCount;
            mediaTime = duration;
            state = PREFETCHED;
        }
    }

    private Timer timer()
    {
        if (timer == null)
        {
            timer = new Timer(true);
        }
        return timer;
    }

    // Called holding this player's lock. Nothing is posted after closed.
    private void post(String event, Object data)
    {
        synchronized (events)
        {
            events.addElement(event);
            events.addElement(data);
        }
        timer().schedule(new TimerTask()
        {
            public void run()
            {
                deliver();
            }
        }, 0);
    }

    // Runs on the Timer thread. Each run delivers every pending event, oldest first.
    private void deliver()
    {
        while (true)
        {
            String event;
            Object data;
            PlayerListener[] targets;
            synchronized (events)
            {
                if (events.isEmpty())
                {
                    return;
                }
                event = (String) events.elementAt(0);
                data = events.elementAt(1);
                events.removeElementAt(0);
                events.removeElementAt(0);
            }
            synchronized (listeners)
            {
                targets = new PlayerListener[listeners.size()];
                listeners.copyInto(targets);
            }
            for (int i = 0; i < targets.length; i++)
            {
                try
                {
                    targets[i].playerUpdate(this, event, data);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
            if (event.equals(PlayerListener.CLOSED))
            {
                synchronized (this)
                {
                    timer.cancel();
                }
                return;
            }
        }
    }

    /**
     * Level 0..100, clamped, 100 at first. A change of level or mute sends volumeChanged with
     * this control as the data.
     */
    private final class Volume implements VolumeControl
    {
        private int level = 100;
        private boolean muted;

        public int setLevel(int level)
        {
            synchronized (StubPlayer.this)
            {
                if (level < 0)
                {
                    level = 0;
                }
                if (level > 100)
                {
                    level = 100;
                }
                if (level != this.level)
                {
                    this.level = level;
                    changed();
                }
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
            synchronized (StubPlayer.this)
            {
                if (mute != muted)
                {
                    muted = mute;
                    changed();
                }
            }
        }

        public boolean isMuted()
        {
            synchronized (StubPlayer.this)
            {
                return muted;
            }
        }

        private void changed()
        {
            if (state != CLOSED)
            {
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }
    }

    /**
     * Only USE_DIRECT_VIDEO on a Canvas. Keeps the location, size and visibility and draws
     * nothing. The source size is unknown, so it is 0.
     */
    private static final class Video implements VideoControl
    {
        private boolean initialized;
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean visible;

        public synchronized Object initDisplayMode(int mode, Object arg)
        {
            if (initialized)
            {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas))
            {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas is supported");
            }
            initialized = true;
            return null;
        }

        public synchronized void setDisplayLocation(int x, int y)
        {
            checkInitialized();
            this.x = x;
            this.y = y;
        }

        public synchronized void setDisplaySize(int width, int height) throws MediaException
        {
            checkInitialized();
            if (width <= 0 || height <= 0)
            {
                throw new IllegalArgumentException("display size must be positive");
            }
            this.width = width;
            this.height = height;
        }

        public synchronized void setVisible(boolean visible)
        {
            checkInitialized();
            this.visible = visible;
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

        public synchronized int getDisplayY()
        {
            return y;
        }

        public synchronized int getDisplayWidth()
        {
            return width;
        }

        public synchronized int getDisplayHeight()
        {
            return height;
        }

        private void checkInitialized()
        {
            if (!initialized)
            {
                throw new IllegalStateException("initDisplayMode has not been called");
            }
        }
    }
}
