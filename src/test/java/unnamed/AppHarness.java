package unnamed;

import appserver.AppServer;
import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the app server stand-in and the MIDlet in the emulator, in this JVM, and works the phone's
 * keys on its screen as a user would.
 */
public final class AppHarness
{
    public static final int PORT = Integer.getInteger("app.port", 18080);
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public static AppServer server;
    public static File appDir = new File("stubs/app");
    private static File home;

    static
    {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                console.write(b);
                synchronized (out)
                {
                    out.write(b);
                }
            }
        }, true));
    }

    /** Starts the server on the app's port; args as on its command line. */
    public static void startServer(String version, boolean expire, Long expiresAt) throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
        server = AppServer.start(PORT, appDir, version, expire, expiresAt);
    }

    /** Serves a copy of the sample app with these files (name, text) written in, or removed if null. */
    public static void serveCopy(String... files) throws Exception
    {
        File copy = Files.createTempDirectory("app").toFile();
        java.nio.file.Path from = appDir.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(from))
        {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator)
            {
                java.nio.file.Path to = copy.toPath().resolve(from.relativize(p).toString());
                if (!Files.isDirectory(p))
                {
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
            }
        }
        for (int i = 0; i < files.length; i += 2)
        {
            if (files[i + 1] == null)
            {
                Files.delete(new File(copy, files[i]).toPath());
                continue;
            }
            Files.write(new File(copy, files[i]).toPath(), files[i + 1].getBytes("ISO-8859-1"));
        }
        appDir = copy;
        startServer(null, false, null);
    }

    /** Starts the MIDlet from the JAD, as the emulator does, and waits for its index screen. */
    public static MIDPMoblet startApp(String rms) throws Exception
    {
        if (home == null)
        {
            home = Files.createTempDirectory("apphome").toFile();
            System.setProperty("user.home", home.getPath());
        }
        MIDPMoblet before = MIDPMoblet.getInstance();
        Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "--propertiesjad", "target/app.jad", MIDPMoblet.class.getName()});
        waitFor("the MIDlet", () -> MIDPMoblet.getInstance() != before && MIDPMoblet.getInstance().getScreen() != null);
        return MIDPMoblet.getInstance();
    }

    /** Starts the app, or brings it back to its index screen whatever the case before left. */
    public static void startAtIndex() throws Exception
    {
        if (server == null)
        {
            startServer(null, false, null);
        }
        if (MIDPMoblet.getInstance() == null)
        {
            startApp("memory");
            waitForTitle("Home");
        }
        toIndex();
    }

    public static ScreenCanvas screen()
    {
        return MIDPMoblet.getInstance().getScreen();
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end)
        {
            if (check.ok())
            {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the screen shows that title, drawn, with no slide, lock or dialog left. */
    public static void waitForTitle(String title) throws Exception
    {
        waitFor("screen " + title, () -> shows(title));
    }

    private static boolean shows(String title) throws Exception
    {
        Object content = get(screen(), "content");
        return title.equals(screen().getTitle()) && content instanceof FormView && ((FormView) content).contentHeight >= 0 && idle();
    }

    /** Closes dialogs and goes Home until the index screen shows. */
    public static void toIndex() throws Exception
    {
        waitFor("the index screen", () -> {
            if (shows("Home") && screen().historySize == 1)
            {
                return true;
            }
            if (dialog() != null ? press("Cancel") || press("OK") : press("Home") || press("Back"))
            {
                Thread.sleep(200);
            }
            return false;
        });
    }

    public interface Keys
    {
        void press() throws Exception;
    }

    /**
     * Holds the canvas while the keys act: each paint takes it (updateCommands) before it moves a
     * slide on, so the slide that they start waits. Returns its mode (1 forward, 2 back).
     */
    public static int slideAfter(Keys keys) throws Exception
    {
        synchronized (screen())
        {
            keys.press();
            waitFor("a slide", () -> screen().isTransitioning());
            return ((Integer) get(screen(), "transitionMode")).intValue();
        }
    }

    public static boolean idle()
    {
        return !screen().isTransitioning() && !ScreenCanvas.isInputLocked() && !screen().hasStackedScreens() && !screen().loading;
    }

    /** Presses a key of the phone: a game action (Canvas.UP ...) or a key code such as '*'. */
    public static void key(int gameActionOrCode) throws Exception
    {
        int code = gameActionOrCode == Canvas.UP || gameActionOrCode == Canvas.DOWN || gameActionOrCode == Canvas.LEFT
                || gameActionOrCode == Canvas.RIGHT || gameActionOrCode == Canvas.FIRE ? screen().getKeyCode(gameActionOrCode) : gameActionOrCode;
        screen().keyPressed(code);
        screen().keyReleased(code);
    }

    public static void keys(int gameAction, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            key(gameAction);
        }
    }

    /** The labels of the soft commands on show. */
    public static String commands() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        for (Object c : shownCommands())
        {
            sb.append(((Command) c).getLabel()).append(' ');
        }
        return sb.toString().trim();
    }

    private static Vector shownCommands() throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(screen());
    }

    /** Presses the soft key that shows this label. */
    public static void soft(String label) throws Exception
    {
        waitFor("soft key " + label, () -> commands().contains(label));
        press(label);
    }

    private static boolean press(String label) throws Exception
    {
        for (Object c : shownCommands())
        {
            if (((Command) c).getLabel().equals(label))
            {
                screen().commandAction((Command) c, screen());
                return true;
            }
        }
        return false;
    }

    /** Moves the focus to the item with that label and selects it. */
    public static void select(String label) throws Exception
    {
        FormView form = form();
        String[] labels = (String[]) get(form, "labels");
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i].equals(label))
            {
                keys(i < form.focusIndex ? Canvas.UP : Canvas.DOWN, Math.abs(i - form.focusIndex));
                key(Canvas.FIRE);
                return;
            }
        }
        fail("no item " + label);
    }

    public static FormView form() throws Exception
    {
        return (FormView) get(screen(), "content");
    }

    /** The dialog on top, or null. */
    public static AlertDialog dialog() throws Exception
    {
        java.util.Stack stack = (java.util.Stack) get(screen(), "screenStack");
        return stack.isEmpty() ? null : (AlertDialog) stack.peek();
    }

    public static AlertDialog waitForDialog(String text) throws Exception
    {
        waitFor("dialog " + text, () -> dialog() != null && text.equals(get(dialog(), "text")));
        return dialog();
    }

    public static Object get(Object o, String field) throws Exception
    {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** How many lines of the server's log contain this text. */
    public static int requests(String text)
    {
        String log;
        synchronized (out)
        {
            log = out.toString();
        }
        int n = 0;
        for (int i = log.indexOf(text); i != -1; i = log.indexOf(text, i + 1))
        {
            n++;
        }
        return n;
    }

    public static Object value(String name)
    {
        return MIDPMoblet.getInstance().getActionRunner().getValue(name);
    }

    public static boolean destroyed()
    {
        return MIDletBridge.getCurrentMIDlet() != MIDPMoblet.getInstance();
    }
}
