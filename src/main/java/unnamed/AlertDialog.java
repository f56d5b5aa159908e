/*
 * Draws an alert box centred on the screen, built either from a document element's attributes and
 * following text or from a message, icon and type index. paint first sets the static maxHeight to
 * the usable screen height, then lets layoutContent measure the content and replace maxHeight with
 * the box height. It then fills and outlines the box and draws the icon, the title or type label,
 * the text and a downward scroll arrow. handleKey moves scrollOffset by one lineHeight per key and
 * asks for a repaint, getCommandMask picks a command bitmask from the type, and show and dismiss
 * push the dialog onto the screen and remove it.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

/**
 * Alert dialog drawn over the current screen.
 */
public final class AlertDialog implements CommandHandler {
    /**
     * Dialog type keys.
     */
    private static final String[] TYPE_KEYS = {"info",  "warning",
            "error", "confirmation", "progress", "fatal",
            "custom"
    };

    /**
     * Dialog labels.
     */
    private static final String[] TYPE_LABELS = {"INFO",  "WARNING",
            "ERROR", "CONFIRM", "PLEASE WAIT", "FATAL ERROR",
            null
    };

    /**
     * A null title makes paint show the type's label from TYPE_LABELS instead.
     */
    private String title = null;
    private String text = null;
    private FrameImage icon = null;

    /**
     * Index into TYPE_KEYS and TYPE_LABELS, so it must stay within 0 to 6, because paint reads
     * TYPE_LABELS[type].
     */
    public int type = 0;
    /**
     * -1 means no timeout, and only then do types 0, 1, 2 and 6 get the dismiss mask 32 from
     * getCommandMask.
     */
    public int timeout = -1;
    public int lastKey = 32;
    /**
     * Static, so every dialog shares it; paint writes it twice per call, first as the space limit
     * and then as the box height.
     */
    public static int maxHeight;
    public int contentWidth;
    public int contentHeight;
    public static final int SCREEN_HEIGHT =
            MIDPMoblet.getInstance().getScreen().getHeight();
    public static final int SCREEN_WIDTH =
            MIDPMoblet.getInstance().getScreen().getWidth();
    public boolean scrollable = true;
    public int lineHeight;
    /**
     * Stays zero or negative: key 210 adds lineHeight only while it is below zero, and key 211
     * subtracts it while content remains below the box.
     */
    public int scrollOffset = 0;
    /**
     * Only read for the progress type (4), where true gives the command mask 512 and false the
     * fallback 8192.
     */
    public boolean indeterminate = true;
    public Style style = Style.getCurrent();
    /**
     * True once the element names its own style, so paint stops replacing style with the current
     * theme's.
     */
    private boolean ownStyle = false;
    public Document parser = null;

    public AlertDialog() {
    }

    /**
     * Constructor that allows an alert element to be rendered into an
     * dialog.
     */
    public AlertDialog(int nodeIndex, Document parser) {
        this.parser = parser;
        String type = null;
        String timeout = null;
        String style = null;
        String image = null;
        String title = null;

        if (parser != null) {
            // moveTo and next move the shared parser's cursor, so the whole read is held under its
            // lock to keep other threads from moving it in between.
            synchronized (parser) {
                parser.moveTo(nodeIndex);
                timeout = parser.getAttribute("timeout");
                style = parser.getAttribute("style");
                image = parser.getAttribute("image");
                title = parser.getAttribute("title");
                type = parser.getAttribute("type");
                // Only an event directly after the element that is text becomes the message;
                // otherwise text stays null.
                parser.next();
                if (parser.getEventType() == Document.TEXT) {
                    this.text = parser.getText().trim();
                }
            }
        }

        // A timeout that is not a number falls back to -1, the same as no timeout.
        if (timeout != null) {
            try {
                this.timeout = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                this.timeout = -1;
            }
        }

        if (style != null) {
            this.style = Style.load(style);
            ownStyle = true;
        }

        if (image != null) {
            try {
                icon = FrameImage.load(image);
            } catch (Exception e) {
                icon = null;
            }
        }

        if (title != null) {
            this.title = title;
        }

        // Unknown type strings leave type at 0 (info); for example "progress" matches index 4.
        if (type != null) {
            for (int i = 0; i < TYPE_KEYS.length; ++i) {
                if (type.equals(TYPE_KEYS[i])) {
                    this.type = i;
                }
            }
        }
    }

    public AlertDialog(String msg, FrameImage icon, int type) {
        this.text = msg;
        this.icon = icon;
        this.type = type;
    }

    /**
     * Returns the box height: content plus 5 when it fits in maxHeight, else maxHeight. For
     * example an icon 20 high (+5), a title block 15 high (+5), a text block 30 high (+5) and
     * lineHeight 15 give 95, so 100 is returned.
     */
    private int layoutContent(Graphics graphics) {
        lineHeight = graphics.getFont().getHeight();
        contentHeight = 0;

        // if there is no image, try to load the dialog type image
        // from the style
        if (icon == null ||
                icon.getFrameHeight() == 0) {
            String overrideImage = null;

            // Confirmation (3) and custom (6) have no case, so they never get a style icon.
            switch (type) {
                case 0:
                    overrideImage = style.getOverride(TYPE_KEYS[0]);
                    break;
                case 1:
                    overrideImage = style.getOverride(TYPE_KEYS[1]);
                    break;
                case 2:
                    overrideImage = style.getOverride(TYPE_KEYS[2]);
                    break;
                case 4:
                    overrideImage = style.getOverride(TYPE_KEYS[4]);
                    break;
                case 5:
                    overrideImage = style.getOverride(TYPE_KEYS[5]);
                    break;
            }

            if (overrideImage != null) {
                // The loaded image is kept in icon, so later paints skip this lookup.
                icon = FrameImage.load(overrideImage);
            }
        }

        if (icon != null) {
            contentHeight += icon.getFrameHeight() + 5;
        }

        // Title measured in bold and text in plain, the same fonts paint uses, so the measured
        // height matches what is drawn.
        graphics.setFont(TextUtil.boldFont);
        if (title != null) {
            contentHeight += TextUtil.drawWrappedText(graphics, title.toCharArray(),
                    9, 10, contentWidth - 10,
                    false, Graphics.TOP | Graphics.LEFT);
            contentHeight += 5;
        }
        graphics.setFont(TextUtil.plainFont);
        if (text != null) {
            contentHeight += TextUtil.drawWrappedText(graphics, text.toCharArray(),
                    9, 10, contentWidth - 10,
                    false, Graphics.TOP | Graphics.LEFT);
            contentHeight += 5;
        }
        // add a bit of padding if there are any text elements
        if (title != null || text != null) {
            contentHeight += lineHeight;
        }

        // do not enable scrolling if the contentHeight is less than the max
        // height
        if (contentHeight <= maxHeight) {
            return contentHeight + 5;
        }
        scrollable = true;
        return maxHeight;
    }

    public final void paint(Graphics graphics) {
        // A dialog without a style of its own follows the current theme.
        if (!ownStyle) {
            style = Style.getCurrent();
        }

        // we need to determine what will fit
        maxHeight = SCREEN_HEIGHT - 10;
        int startX = 4;
        contentWidth = SCREEN_WIDTH - 10 - 1;

        // calculate dialog height
        maxHeight = layoutContent(graphics);

        // recalculate position, context now contains content width/height
        int startY = (SCREEN_HEIGHT - maxHeight) / 2;

        // save the old clip
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldHeight = graphics.getClipHeight();
        int oldWidth = graphics.getClipWidth();

        // draw background
        graphics.setColor(style.getColorValue("alertbackground"));
        graphics.fillRoundRect(startX, startY, contentWidth, maxHeight, 10, 10);

        // draw border
        graphics.setColor(style.getColorValue("alertborder"));
        graphics.drawRoundRect(startX, startY, contentWidth, maxHeight, 10, 10);

        // setup to render text
        startX += 5;
        startY += 5;
        contentWidth -= 10;
        maxHeight -= 12;

        // scrollOffset is zero or negative, so adding it moves the content up as the user scrolls
        // down.
        int currentY = startY + scrollOffset;
        if (icon != null) {
            // draw the icon
            int iconWidth = icon.getFrameWidth();
            int iconHeight = icon.getFrameHeight();
            // Centres the icon frame in the inner width.
            int iconX = startX + (contentWidth / 2 - iconWidth / 2);
            // Translating puts the icon at the origin, so its clip and FrameImage.draw work in
            // icon-local coordinates; the translation is undone right after.
            graphics.translate(iconX, currentY);
            graphics.setClip(0, -scrollOffset, oldWidth, oldHeight);
            try {
                icon.draw(graphics, scrollOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            graphics.translate(-iconX, -currentY);
            graphics.setClip(0, currentY - scrollOffset - 2,
                    contentWidth + 8, maxHeight + 4);
            currentY += iconHeight + 5;
        } else {
            graphics.setClip(startX - 2, currentY - scrollOffset - 2,
                    contentWidth + 4, maxHeight + 4);
        }

        graphics.setColor(style.getColorValue("alertforeground"));
        graphics.setFont(TextUtil.boldFont);
        int boldLineHeight = graphics.getFont().getHeight();

        // draw text
        if (title != null) {
            // A title wider than the box is wrapped and advances by the height drawWrappedText
            // returns; one that fits is drawn once and advances by one bold line.
            if (graphics.getFont().stringWidth(title) > contentWidth) {
                currentY += TextUtil.drawWrappedText(graphics, title.toCharArray(),
                        startX + contentWidth / 2, currentY, contentWidth,
                        true, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString(title, startX + contentWidth / 2, currentY,
                        Graphics.HCENTER | Graphics.TOP);
                currentY += boldLineHeight;
            }
        } else if (TYPE_LABELS[type] != null) {
            // The custom type has no label, so an untitled custom dialog starts with its text.
            graphics.drawString(TYPE_LABELS[type], startX + contentWidth / 2,
                    currentY, Graphics.HCENTER | Graphics.TOP);
            currentY += boldLineHeight;
        }

        graphics.setFont(TextUtil.plainFont);
        if (text != null) {
            int textWidth = graphics.getFont().stringWidth(text);
            if (textWidth > contentWidth) {
                currentY += TextUtil.drawWrappedText(graphics, text.toCharArray(),
                        startX + contentWidth / 2, currentY, contentWidth,
                        true, Graphics.HCENTER | Graphics.TOP);
            } else {
                char[] textChars = text.toCharArray();
                graphics.drawChars(textChars, 0, textChars.length,
                        startX + contentWidth / 2, currentY,
                        Graphics.HCENTER | Graphics.TOP);
                currentY += boldLineHeight;
            }
        }
        // restore clip, render scrollbar
        graphics.setClip(oldX, oldY, oldWidth, oldHeight);

        if (scrollable) {
            // Same test that lets key 211 scroll, so the arrow shows only while more content lies
            // below. The three lines shrink from 10 pixels to 6 and then 2, forming a small
            // downward triangle.
            if (scrollOffset + contentHeight > maxHeight + 10) {
                startY = (SCREEN_HEIGHT - maxHeight) / 2;
                for (int i = 0; i < 3; i++) {
                    graphics.drawLine(
                            startX + contentWidth / 2 - 2 + (i * 2),
                            startY + maxHeight + 2 + i,
                            startX + contentWidth / 2 + 7 - (i * 2),
                            startY + maxHeight + 2 + i);
                }
            }
        }

        // Each paint of an animated icon shows the next frame and asks for another repaint after
        // 500, so the animation keeps running while the dialog is on screen.
        if (icon != null && icon.animated) {
            icon.nextFrame();
            MIDPMoblet.getInstance().getScreen().repaintAfter(500);
        }
    }

    /**
     * Types 0, 1, 2 and 6 give 32 only without a timeout, confirmation gives 544 (512 plus 32),
     * indeterminate progress 512, fatal 2048, and every other case 8192.
     */
    public final int getCommandMask() {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 6:
                // do not add the dismiss flag if there is a timeout
                if (timeout == -1) {
                    return 32;
                }
                break;

            case 3:
                return 544;

            case 4:
                if (indeterminate) {
                    return 512;
                }
                break;

            case 5:
                return 2048;
        }
        return 8192;
    }

    /**
     * When 210 or 211 cannot scroll, the key is dropped without updating lastKey; 512 stops the
     * scheduler, dismisses and then falls through to record the key.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 210:
                if (scrollOffset < 0) {
                    scrollOffset += lineHeight;
                    MIDPMoblet.getInstance().getScreen().repaintAfter(0);
                    return;
                }
                break;
            case 211:
                if (scrollable) {
                    if (scrollOffset + contentHeight > maxHeight + 10) {
                        scrollOffset -= lineHeight;
                        MIDPMoblet.getInstance().getScreen().repaintAfter(0);
                        return;
                    }
                }
                break;
            case 512:
                TaskScheduler.stop();
                dismiss();
                // falling through on purpose
            default:
                lastKey = key;
                break;
        }
    }

    /**
     * Warning, error and fatal dialogs keep their type and text, but the timeout is still cleared
     * and the dialog shown again. For example, setMessage(0, "x") on an error dialog re-shows the
     * error unchanged.
     */
    public final synchronized void setMessage(int type, String msg) {
        // return immediately if this type and message are same
        if (this.type == type && this.text != null &&
                this.text.equals(msg)) {
            return;
        }

        // cannot override an error, must dismiss to show new
        if (this.type != 2 && this.type != 1 &&
                this.type != 5) {
            this.type = type;
            this.text = msg;

        }
        timeout = -1;

        show();
    }

    /**
     * Shows the <code>AlertDialog</code>.
     */
    public final void show() {
        MIDPMoblet.getInstance().getScreen().pushDialog(this);
    }

    /**
     * Dismiss the dialog
     */
    public final void dismiss() {
        MIDPMoblet.getInstance().getScreen().removeDialog(this);
    }
}
