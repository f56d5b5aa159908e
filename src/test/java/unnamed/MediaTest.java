/*
 * Opens each media item of the index, waits until the screen's content is a MediaController and
 * the app is idle, then drives the page with keys: FIRE switches between play and pause, UP and
 * DOWN step the volume and Back releases the player. Private fields of the page and its player
 * wrapper are read through get. The streamed case goes through the /media context, whose logged
 * request line requests() counts.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * The media page, opened from the media items of the index screen, on the media device stand-in.
 */
public class MediaTest
{
    @Before
    public void start() throws Exception
    {
        startAtIndex();
    }

    private static MediaController open(String label) throws Exception
    {
        select(label);
        // Waiting for idle as well as for the content type keeps the first key press from arriving
        // while the page is still loading.
        waitFor("media page", () -> get(screen(), "content") instanceof MediaController && idle());
        return (MediaController) get(screen(), "content");
    }

    @Test(timeout = 60000)
    public void fireplaysAndPausesUpRaisesTheVolumeAndBackStops() throws Exception
    {
        MediaController page = open("Play a sound");
        assertEquals("A short clip", get(page, "caption"));
        assertTrue(commands().contains("Play"));
        key(Canvas.FIRE);
        waitFor("playing", () -> commands().contains("Pause"));
        MediaPlayerWrapper player = (MediaPlayerWrapper) get(page, "player");
        assertEquals("00:04", player.timeText);
        waitFor("elapsed bar", () -> player.getPercentPlayed() > 10);
        VolumeControl volume = (VolumeControl) get(player, "volumeControl");
        key(Canvas.UP);
        // The volume moves in steps of 10 here: one UP gives 30, and two DOWNs from there give 10.
        assertEquals(30, volume.getLevel());
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        assertEquals(10, volume.getLevel());
        key(Canvas.FIRE);
        waitFor("paused", () -> commands().contains("Play"));
        // Two media-time readings 300 ms apart must match, which shows pause stops the playback
        // and not just the command label.
        long at = player.player.getMediaTime();
        Thread.sleep(300);
        assertEquals(at, player.player.getMediaTime());
        key(Canvas.FIRE);
        waitFor("playing again", () -> commands().contains("Pause"));
        // Back at once after Pause: the run loop wakes from its sleep after Back's notify.
        key(Canvas.FIRE);
        soft("Back");
        waitForTitle("Home");
        // Back sets the wrapper's player field to null once the player is released.
        assertNull("released", player.player);
    }

    @Test
    public void aStreamedSoundComesThroughTheMediaService() throws Exception
    {
        MediaController page = open("Stream a sound");
        // The download waits on the console until both presses are in: the second finds no player yet.
        synchronized (System.out)
        {
            key(Canvas.FIRE);
            key(Canvas.FIRE);
        }
        waitFor("playing", () -> commands().contains("Pause"));
        assertEquals(1, requests("media w=" + screen().getWidth() + " h=" + screen().getHeight() + " url=localhost:" + PORT + "/pages/clip.wav"));
        waitFor("duration", () -> "00:04".equals(((MediaPlayerWrapper) get(page, "player")).timeText));
    }

    @Test
    public void aVideoPlaysThroughVideoPlayerOnTheScreen() throws Exception
    {
        MediaController page = open("Watch a video");
        assertTrue(get(page, "player") instanceof VideoPlayer);
        key(Canvas.FIRE);
        waitFor("playing", () -> commands().contains("Pause"));
        VideoControl video = (VideoControl) get(get(page, "player"), "videoControl");
        assertEquals(10, video.getDisplayX());
        // The video starts 10 pixels from the left and is the screen width minus 20 wide, so it
        // has a 10 pixel margin on each side.
        assertEquals(screen().getWidth() - 20, video.getDisplayWidth());
    }

    @Test
    public void listContentTypesNamesWhatThePhonePlays()
    {
        String types = MediaCapabilities.listContentTypes("http");
        // The list for http begins with the protocol name and includes both WAV audio and MPEG
        // video types.
        assertTrue(types, types.startsWith("http:  "));
        assertTrue(types, types.contains("audio/x-wav") && types.contains("video/mpeg"));
    }
}
