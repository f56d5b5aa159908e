/*
 * Wraps an image that may be a horizontal strip of equal-width frames and shows one frame at a
 * time. load shares one instance per base name through the action runner under
 * "resource.<name>.multi", so frame position and animation state are shared by every holder. A
 * "[n]" suffix on the name picks a start frame on a cached instance and turns animation off. The
 * image itself is loaded lazily from the "resource.<name>.node" record, whose "frames" attribute
 * gives the frame count.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lazily loaded image that may hold several frames side by side.
 */
public final class FrameImage {
    private Image image;
    private String name;
    /**
     * Number of frames across the image width; multi becomes 1 once there is more than one frame.
     */
    private int frameCount = 1;
    private int multi = 0;
    private int frameIndex = 0;
    public boolean animated = true;

    public static FrameImage load(String name) {

        String reqName = name;
        FrameImage frameImage = null;
        // For "spin[2]" the lookup name is "spin", and the 2 is parsed only when a cached instance
        // already exists; a new instance starts at frame 0.
        int argIndex = name.indexOf('[');

        if (argIndex != -1) {
            name = name.substring(0, argIndex);
        }

        // look up image
        String key = "resource." + name + ".multi";
        frameImage = (FrameImage) MIDPMoblet.getInstance().getActionRunner().get(key);

        if (frameImage == null) {
            frameImage = new FrameImage(name);
        } else {

            int startIndex = 0;

            if (argIndex > 0) {
                try {
                    startIndex = Integer.parseInt(reqName
                            .substring(argIndex + 1, reqName.indexOf(']')));
                } catch (java.lang.NumberFormatException ex) {
                    startIndex = 0;
                }
            }

            frameImage.frameIndex = startIndex;
        }

        // Only a plain name with several frames animates; this also changes the flag for every
        // holder of the shared instance.
        frameImage.animated = argIndex == -1 && frameImage.multi == 1;
        return frameImage;
    }

    private FrameImage(String name) {
        this.name = name;
        loadImage();
        // explicitly store the image here
        String key = "resource." + name + ".multi";
        MIDPMoblet.getInstance().getActionRunner().put(key, this);
    }

    /**
     * A frames value that is not a number throws NumberFormatException out of this constructor.
     */
    public FrameImage(String name, String frames) {
        this.name = name;
        frameCount = 1;
        if (frames != null) {
            frameCount = Integer.parseInt(frames);
        }

        image = MIDPMoblet.getInstance().getImage(name);
        if (frameCount > 1) {
            multi = 1;
        }
    }

    /**
     * With no node record the image stays null, sizes read 0 and draw retries the load on each
     * call.
     */
    private void loadImage() {
        if (image != null)
            return;

        ActionRunner runner = MIDPMoblet.getInstance().getActionRunner();
        ResultRef ref = runner.getResultRef("resource." + name + ".node");
        if (ref != null) {
            int nodeIndex = ref.recordId;
            Document parser = ref.store;
            String frames = parser.getNodeAttribute(nodeIndex, "frames");
            if (frames != null) {
                try {
                    frameCount = Integer.parseInt(frames);
                    if (frameCount > 1) {
                        multi = 1;
                    }
                } catch (NumberFormatException e) {
                    frameCount = 1;
                }
            }
            image = MIDPMoblet.getInstance().getImage(name);
        }
    }

    public final void draw(Graphics graphics, int offset) {
        if (image == null) {
            loadImage();
        } else {
            int width = getFrameWidth();
            int height = getFrameHeight();
            int oldX = graphics.getClipX();
            int oldY = graphics.getClipY();
            int oldWidth = graphics.getClipWidth();
            int oldHeight = graphics.getClipHeight();
            // Clips to one frame, then shifts the strip left so the current frame lands in it:
            // frame 2 of 16 wide frames is drawn at x -32.
            graphics.setClip(0, -offset, width, height);
            graphics.drawImage(image, -(width * frameIndex), 0,
                    Graphics.LEFT | Graphics.TOP);
            graphics.setClip(oldX, oldY, oldWidth, oldHeight);
        }
    }

    public final int getFrameWidth() {
        if (image != null) {
            if (frameCount > 0) {
                // A 64 wide strip with 4 frames gives frames 16 wide.
                return image.getWidth() / frameCount;
            } else {
                return image.getWidth();
            }
        } else {
            return 0;
        }
    }

    public final int getFrameHeight() {
        if (image != null) {
            return image.getHeight();
        } else {
            return 0;
        }
    }

    public final void nextFrame() {
        // Wraps around: with 4 frames, index 3 goes back to 0.
        frameIndex++;
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
    }
}
