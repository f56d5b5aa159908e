/*
 * Starts and ends the app. On first start, startApp reads the JAD settings, builds the screen, the
 * DataStore, the ActionRunner and the resource cache, then either expires the app or starts an
 * InstallAction through TaskScheduler, depending on the stored "moblet_expiration" record. A later
 * startApp is a resume that only shows the screen again. setExpiration writes the record that
 * startApp reads, as eight big-endian bytes. exit, expire and the accessors depend on the objects
 * startApp built, so they assume startApp has run.
 */
package com.mfoundry.mre.midp;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import unnamed.ActionRunner;
import unnamed.AlertDialog;
import unnamed.DataStore;
import unnamed.InstallAction;
import unnamed.ResourceCache;
import unnamed.ScreenCanvas;
import unnamed.Style;
import unnamed.TaskScheduler;

/**
 * The MIDlet: reads its settings from the JAD, creates the screen, the stores and the resource
 * cache, and starts the install. It also ends the app, on exit or when it has expired.
 */
public class MIDPMoblet extends MIDlet implements Runnable
{
    /**
     * Set by the constructor, so getInstance and toggleDebug see the last MIDlet built.
     */
    private static MIDPMoblet instance;
    public static boolean     useGetRequests;
    public static boolean     useExitTask;
    /**
     * Read only when startApp resumes after pauseApp; set through setResetOnResume.
     */
    private static boolean    resetOnResume;
    public String             serverUrl;
    public String             mediaServiceUrl;
    public String             expiredUrl;
    public int                cacheSize;
    public boolean            forceDownload;
    public boolean            debug;
    private boolean           selectsOnRelease;
    private boolean           hasSelectCommand;
    private boolean           doubleBuffered;
    private ScreenCanvas      canvas;
    private DataStore         store;
    private ActionRunner      runner;
    private ResourceCache     cache;
    private Style             defaultStyle;
    /**
     * Starts empty, so toString prints "id " with nothing after it until setMobletId runs.
     */
    private String            mobletId = "";
    private boolean           started;
    private boolean           paused;

    public MIDPMoblet()
    {
        instance = this;
    }

    public static MIDPMoblet getInstance()
    {
        return instance;
    }

    private String setting(String name, String defaultValue)
    {
        // The default is used only when the property is absent; a present value is trimmed.
        String s = getAppProperty(name);
        return s != null ? s.trim() : defaultValue;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        // Set true before any setting is read, so every later startApp call takes this resume
        // path.
        if (started)
        {
            Display.getDisplay(this).setCurrent(canvas);
            // Reopens the index only after a real pause; a startApp call without a prior pauseApp
            // just shows the canvas again.
            if (paused && resetOnResume)
            {
                ScreenCanvas.openIndex(false);
            }
            paused = false;
            return;
        }
        started = true;
        serverUrl = setting("serverUrl", null);
        mediaServiceUrl = setting("mediaServiceUrl", null);
        // A value that is not a number makes parseInt throw NumberFormatException out of startApp.
        cacheSize = Integer.parseInt(setting("cacheSize", "3"));
        // Flags match "true" exactly, so "TRUE" or "yes" counts as false.
        useGetRequests = setting("useGetRequests", "false").equals("true");
        useExitTask = setting("useExitTask", "true").equals("true");
        forceDownload = setting("forceDownload", "false").equals("true");
        selectsOnRelease = setting("selectsOnRelease", "false").equals("true");
        hasSelectCommand = setting("hasSelectCommand", "true").equals("true");
        doubleBuffered = setting("doubleBuffered", "true").equals("true");
        canvas = new ScreenCanvas();
        try
        {
            store = new DataStore();
        }
        catch (RecordStoreException e)
        {
            // A store that cannot be opened becomes a failed state change carrying the store
            // error's message.
            throw new MIDletStateChangeException(e.getMessage());
        }
        // The runner sizes its cachedIds array from cacheSize, for example 3 slots with the
        // default.
        runner = new ActionRunner(store, cacheSize);
        cache = new ResourceCache();
        Display.getDisplay(this).setCurrent(canvas);
        byte[] date = (byte[]) store.get("moblet_expiration");
        long expiration = 0;
        for (int i = 0; date != null && i < date.length; i++)
        {
            // Builds the value big-endian; & 0xff stops a negative byte from filling the high bits
            // through sign extension. For example, {0x01, 0x02} gives 1, then (1 << 8) | 2 = 258.
            expiration = (expiration << 8) | (date[i] & 0xff);
        }
        // Without a stored date the app always installs; with one, it expires only once that time
        // has passed.
        if (date != null && expiration < System.currentTimeMillis())
        {
            // run() calls expire(null) on this new thread.
            new Thread(this).start();
        }
        else
        {
            TaskScheduler.start(new InstallAction(true));
        }
    }

    /**
     * Expires the app, from its own thread when the stored expiration date has passed at start.
     */
    public void run()
    {
        expire((AlertDialog) null);
    }

    protected void pauseApp()
    {
        paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        // Called by exit before notifyDestroyed, so the task scheduler is stopped before the
        // platform is told the MIDlet is gone.
        TaskScheduler.stop();
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Goes back to the index screen.
     */
    public void exitToStart()
    {
        ScreenCanvas.openIndex(true);
    }

    /**
     * Shows why the app stops, opens expiredUrl when there is one, and ends the app.
     */
    public void expire(AlertDialog dialog)
    {
        if (dialog == null)
        {
            // Default message when the caller gives no dialog, as on the expired-at-start path.
            dialog = new AlertDialog("This application has expired.", null, 5);
        }
        dialog.timeout = 3000;
        dialog.show();
        // Only a set expiredUrl is opened. When the request fails it is ignored and the app still
        // exits.
        if (expiredUrl != null)
        {
            try
            {
                platformRequest(expiredUrl);
            }
            catch (ConnectionNotFoundException e)
            {
                // no browser
            }
        }
        exit();
    }

    /**
     * Keeps the expiration date that the server sent, so a later start can check it.
     */
    public void setExpiration(long time) throws RecordStoreException
    {
        byte[] date = new byte[8];
        // Fills from the last byte forward, one byte per shift, matching the order startApp
        // decodes. For example, 258 gives date[7] = 2, date[6] = 1 and the rest 0.
        for (int i = 7; i >= 0; i--, time >>= 8)
        {
            date[i] = (byte) time;
        }
        // Persisted in the record store, so it outlives this run.
        store.put("moblet_expiration", date, true);
    }

    public void setMobletId(String id, boolean persist) throws RecordStoreException
    {
        mobletId = id;
    }

    /**
     * An id made on the first call and kept in the record store.
     */
    public String getUserId()
    {
        byte[] uid = (byte[]) store.get("uid");
        if (uid == null)
        {
            // The current time in base 36 followed by a random 0..65535 in base 36. For example, a
            // random value of 255 adds "73".
            uid = (Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt() & 0xffff, 36)).getBytes();
            try
            {
                // If this write fails, the id is returned for this call only, and the next call
                // makes a different one.
                store.put("uid", uid, true);
            }
            catch (RecordStoreException e)
            {
                // kept for this run only
            }
        }
        return new String(uid);
    }

    public String getQueryString()
    {
        return "";
    }

    public static void setResetOnResume(boolean reset)
    {
        resetOnResume = reset;
    }

    public static void toggleDebug()
    {
        instance.debug = !instance.debug;
    }

    public void setDebug(String flag)
    {
        debug = "true".equals(flag);
    }

    public String toString()
    {
        Runtime rt = Runtime.getRuntime();
        // Memory is shown in KB by integer division. Needs startApp to have built canvas and
        // runner, and prints "null" when no current_mod is held.
        return "id " + mobletId + " mem " + (rt.freeMemory() / 1024) + "/" + (rt.totalMemory() / 1024) + "K hist "
                + canvas.historySize + " mod " + runner.get("current_mod");
    }

    public boolean isColorDisplay()
    {
        return Display.getDisplay(this).isColor();
    }

    public boolean selectsOnRelease()
    {
        return selectsOnRelease;
    }

    public boolean hasSelectCommand()
    {
        return hasSelectCommand;
    }

    public boolean isDoubleBuffered()
    {
        return doubleBuffered;
    }

    public Style getDefaultStyle()
    {
        // Built on the first call and shared afterwards.
        if (defaultStyle == null)
        {
            defaultStyle = new Style();
        }
        return defaultStyle;
    }

    /**
     * The image made from the bytes stored as "resource." + name, or null.
     */
    public Image getImage(String name)
    {
        // A value in memory wins over a record of the same name.
        Object bytes = runner.get("resource." + name);
        try
        {
            // Anything that is not a byte array gives null instead of an image.
            return bytes instanceof byte[] ? Image.createImage((byte[]) bytes, 0, ((byte[]) bytes).length) : null;
        }
        catch (IllegalArgumentException e)
        {
            // Bytes that do not decode as an image also give null.
            return null;
        }
    }

    public ResourceCache getResourceCache()
    {
        return cache;
    }

    public DataStore getStore()
    {
        return store;
    }

    public ActionRunner getActionRunner()
    {
        return runner;
    }

    public ScreenCanvas getScreen()
    {
        return canvas;
    }
}
