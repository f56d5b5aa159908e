/*
 * Builds a scrolling page of items, optionally headed by wrapped text, and turns keys into focus
 * moves, selection or going back. loadItems fills the per-item labels and icons, and paintContent
 * measures every row from the font and icon heights. It stores itemHeights, textHeight and
 * contentHeight, which move then uses to work out scrollPosition from topIndex. Select and back
 * both lock input and hand their work to TaskScheduler, and handleKey asks for a repaint after
 * each key it handles.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The page of a form, list or textarea: draws the items with the theme's colours, the focus and
 * the scroll bar, moves the focus with up and down, runs the focused item's action with select or
 * fire, and goes back with Back or left. A media item opens the media page.
 */
public final class FormView extends ScrollableList implements CommandHandler
{
    private String[]     labels;
    private FrameImage[] icons;
    private String       text;
    private int          textHeight;

    public final synchronized void loadItems(int node, Document doc)
    {
        super.loadItems(node, doc);
        // The cursor moved by moveTo is what getCurrentAttribute reads, so the document stays
        // locked from the move until the reads are done.
        synchronized (doc)
        {
            if (tagName.equals("textarea"))
            {
                text = doc.textOf(node);
            }
            // Sized from itemIds as set by super.loadItems, so index i means the same item in
            // labels, icons, itemHeights and selectable.
            labels = new String[itemIds.length];
            icons = new FrameImage[itemIds.length];
            for (int i = 0; i < itemIds.length; i++)
            {
                doc.moveTo(itemIds[i]);
                String label = doc.getCurrentAttribute("label");
                String image = doc.getCurrentAttribute("image");
                // The label comes from the label attribute, then title, then the item's own text.
                if (label == null)
                {
                    label = doc.getCurrentAttribute("title");
                }
                labels[i] = label != null ? label : doc.textOf(itemIds[i]);
                icons[i] = image != null ? FrameImage.load(image) : null;
                // Provisional row height of one line plus 4, which paintContent recomputes once
                // icon heights are known.
                itemHeights[i] = TextUtil.plainFont.getHeight() + 4;
            }
        }
    }

    /**
     * Screen height minus banner and title, e.g. 320 - (20 + 24) = 276 pixels for content.
     */
    private int viewHeight()
    {
        ScreenCanvas screen = MIDPMoblet.getInstance().getScreen();
        return screen.getHeight() - (screen.getBannerHeight() + screen.getTitleHeight());
    }

    public final synchronized void paintContent(Graphics g)
    {
        paintBackground(g);
        Font font = TextUtil.plainFont;
        g.setFont(font);
        // Width left after the scroll bar and one spacing pixel; rows and text never draw into it.
        int w = screenWidth - scrollBarWidth - 1;
        // move only sets scrollPosition to zero or less, so content shifts upward as it scrolls.
        int y = scrollPosition;
        textHeight = 0;
        if (text != null)
        {
            g.setColor(theme.getColorValue("foreground"));
            // The text is drawn 2 pixels down and takes the returned height plus 4, so items start
            // below it.
            textHeight = TextUtil.drawWrappedText(g, text.toCharArray(), 3, y + 2, w - 6, true, Graphics.TOP | Graphics.LEFT) + 4;
        }
        int height = textHeight;
        y += textHeight;
        for (int i = 0; i < itemIds.length; i++)
        {
            FrameImage icon = icons[i];
            int iconWidth = icon == null ? 0 : icon.getFrameWidth();
            int iconHeight = icon == null ? 0 : icon.getFrameHeight();
            // A row is as tall as its font or its icon, whichever is larger, plus 4, e.g. font 14
            // and icon 20 give 24.
            itemHeights[i] = Math.max(font.getHeight(), iconHeight) + 4;
            boolean focused = i == focusIndex;
            if (focused)
            {
                g.setColor(theme.getColorValue("activebackground"));
                g.fillRect(0, y, w, itemHeights[i]);
            }
            if (icon != null)
            {
                g.translate(2, y + 2);
                icon.draw(g, 0);
                g.translate(-2, -y - 2);
            }
            // Unselectable items use the label colour; only a focused selectable item gets
            // activeforeground.
            g.setColor(theme.getColorValue(!selectable[i] ? "label" : focused ? "activeforeground" : "foreground"));
            int x = iconWidth > 0 ? iconWidth + 6 : 4;
            // A focused label wider than its room scrolls as a marquee, and the repaint after 300
            // ms keeps it moving.
            if (focused && font.stringWidth(labels[i]) > w - x)
            {
                drawMarquee(g, labels[i], x, y + 2, w - x, true);
                MIDPMoblet.getInstance().getScreen().repaintAfter(300);
            }
            else
            {
                // Clipping to w keeps long labels off the scroll bar; the full clip is restored
                // for the next row.
                g.setClip(0, 0, w, screenHeight);
                g.drawString(labels[i], x, y + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            y += itemHeights[i];
            height += itemHeights[i];
        }
        // The total height painted is what move's text-only scrolling clamps against.
        contentHeight = height;
        paintScrollbar(g);
    }

    /**
     * Up and down move the focus to the next selectable item and keep it on screen; where there is
     * none, they scroll.
     */
    private void move(int step)
    {
        // Skips unselectable items in the step's direction; next may run past either end.
        int next = focusIndex + step;
        while (next >= 0 && next < itemIds.length && !selectable[next])
        {
            next += step;
        }
        // Focus moves only if something was already focused and a selectable target exists;
        // otherwise the keys scroll instead.
        if (focusIndex >= 0 && next >= 0 && next < itemIds.length)
        {
            focusIndex = next;
            resetSelectedMarquee();
            if (focusIndex < topIndex)
            {
                topIndex = focusIndex;
            }
            // Advances topIndex one row at a time until the focused row fits on screen.
            while (topIndex < focusIndex && !isItemVisible(focusIndex))
            {
                topIndex++;
            }
        }
        else if (itemIds.length > 0)
        {
            if (step > 0 && !isItemVisible(itemIds.length - 1))
            {
                topIndex++;
            }
            else if (step < 0 && topIndex > 0)
            {
                topIndex--;
            }
        }
        int position = 0;
        if (itemIds.length == 0)
        {
            int lineHeight = TextUtil.plainFont.getHeight();
            position = Math.max(Math.min(scrollPosition - step * lineHeight, 0), Math.min(viewHeight() - contentHeight, 0));
        }
        else
        {
            // The header text scrolls away once topIndex passes 0, e.g. textHeight 30 and two rows
            // of 24 above topIndex give -78.
            position = topIndex > 0 ? -textHeight : 0;
            for (int i = 0; i < topIndex; i++)
            {
                position -= itemHeights[i];
            }
        }
        scrollPosition = position;
    }

    /**
     * The focused item's action runs as an ActionTask; a media item opens the media page.
     */
    private void select()
    {
        // With no focus or an unselectable focus, select does nothing.
        if (focusIndex < 0 || !selectable[focusIndex])
        {
            return;
        }
        int item = itemIds[focusIndex];
        Action action;
        synchronized (source)
        {
            if (source.getNodeName(item).equals("media"))
            {
                MediaController page = new MediaController(source.getAttribute(item, "type"), source.getAttribute(item, "resource"));
                page.loadItems(item, source);
                action = new ActionTask(page, 1);
            }
            else
            {
                action = new ActionTask(item, source, 1);
            }
        }
        ScreenCanvas.setInputLocked(true);
        TaskScheduler.start(action);
    }

    public final int getCommandMask()
    {
        // 16 is the same code handleKey treats as select, offered only while a selectable item is
        // focused.
        return focusIndex >= 0 && selectable[focusIndex] ? 16 : 0;
    }

    public final void handleKey(int key)
    {
        switch (key)
        {
            case 210:
                move(-1);
                break;
            case 211:
                move(1);
                break;
            case 16:
            case 256:
                select();
                break;
            case 212:
            case 1024:
                ScreenCanvas.setInputLocked(true);
                TaskScheduler.start(new BackCommand());
                break;
            // Other keys return without the repaint below.
            default:
                return;
        }
        MIDPMoblet.getInstance().getScreen().repaintAfter(0);
    }
}
