package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

/**
 * Base for lists built from the children of a Document node. It keeps parallel item ids, heights
 * and selectable flags, and subclasses paint the list through paintContent.
 */
public abstract class ScrollableList {
    public int listNode;

    public String tagName;

    public Document source;

    public int[] itemIds;

    public boolean[] selectable;

    public int[] itemHeights;

    /**
     * Screen size is read once, when the class is first loaded, so the screen must already exist
     * by then.
     */
    public static final int screenWidth;

    public static final int screenHeight;

    public Style theme;

    public int topIndex;

    public int visibleCount;

    public int focusIndex;

    public int contentHeight;

    /**
     * Marquee offsets are static, so every list shares and advances the same values.
     */
    public static int marqueeOffset;

    public static int selectedMarqueeOffset;

    private long lastMarqueeTime;

    public boolean marqueeStarted;

    public int scrollPosition;

    public int scrollBarWidth;

    static {
        screenWidth = MIDPMoblet.getInstance().getScreen().getWidth();
        screenHeight = MIDPMoblet.getInstance().getScreen().getHeight();
        marqueeOffset = 0;
        selectedMarqueeOffset = 0;
    }

    public ScrollableList() {
        // The value -1 marks an index, count or contentHeight that has not been computed yet.
        this.listNode = -1;
        this.tagName = null;
        this.source = null;
        this.itemIds = null;
        this.itemHeights = null;
        this.scrollPosition = 0;
        this.scrollBarWidth = 4;
        this.theme = Style.getCurrent();
        this.topIndex = -1;
        this.visibleCount = -1;
        this.focusIndex = -1;
        this.contentHeight = -1;
        this.lastMarqueeTime = 0L;
        this.marqueeStarted = false;
    }

    public static void resetMarqueeOffset() {
        marqueeOffset = 0;
    }

    public final void resetSelectedMarquee() {
        selectedMarqueeOffset = 0;
        this.marqueeStarted = false;
    }

    public final void paintBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(theme.getColorValue("background"));
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public abstract void paintContent(Graphics g);

    public final boolean needsScrolling() {
        ScreenCanvas screen = MIDPMoblet.getInstance().getScreen();
        int viewHeight = screen.getHeight() - (screen.getBannerHeight() + screen.getTitleHeight());

        // An empty list counts as needing scrolling. paintScrollbar still skips it when the
        // content fits.
        if (this.contentHeight > viewHeight || this.itemIds.length == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Paints scroll bar.
     *
     * @param g
     *            the <code>Graphics</code>.
     */
    public final void paintScrollbar(Graphics g) {
        if (!needsScrolling()) {
            return;
        }

        ScreenCanvas screen = MIDPMoblet.getInstance().getScreen();
        // The clip starts at y -1 so that the border drawn at -1 stays visible.
        g.setClip(0, -1, screen.getWidth(), screen.getHeight());

        int wHeight = screen.getHeight() - (screen.getBannerHeight() + screen.getTitleHeight());
        int wWidth = screen.getWidth();
        int thumbHeight;
        int thumbPosition;

        if (this.itemIds.length == 0 && this.contentHeight <= wHeight) {
            return;
        }

        // The thumb height is proportional to the share of content shown. For example, wHeight 202
        // and contentHeight 400 give 200*100/400 = 50, then 50*200/100 = 100.
        thumbHeight = ((wHeight - 2) * 100 / this.contentHeight) * (wHeight - 2) / 100;

        {
            int percent;
            int maxScrollPosition;

            if ((this.contentHeight - wHeight - 2) > 0) {
                percent = this.scrollPosition * 100 / (this.contentHeight - wHeight - 2);
            }
            else {
                // When the content barely exceeds the viewport, percent is not divided down. The
                // cap below limits it to 100.
                percent = (this.scrollPosition * 100);
            }
            if (percent > 100) {
                percent = 100;
            }

            maxScrollPosition = (wHeight - thumbHeight);

            // The result is negated, so a negative scrollPosition gives a positive offset. For
            // example, scrollPosition -50 over a range of 100 gives percent -50 and a thumb at
            // half of maxScrollPosition. Only the upper bound is clamped.
            thumbPosition = -(maxScrollPosition * percent) / 100;

            if (thumbPosition > maxScrollPosition) {
                thumbPosition = maxScrollPosition;
            }
        }

        g.setColor(theme.getColorValue("scrollbarbackground"));
        g.fillRect(wWidth - this.scrollBarWidth, 0, this.scrollBarWidth, wHeight);

        g.setColor(theme.getColorValue("scrollbarforeground"));
        TextUtil.fillGradientRect(g, wWidth - this.scrollBarWidth, 0 + thumbPosition, this.scrollBarWidth, thumbHeight, false); // set gradient

        g.setColor(theme.getColorValue("scrollbarborder"));
        g.drawRect(wWidth - this.scrollBarWidth, -1, this.scrollBarWidth, wHeight);

    }

    /**
     * This method is used to load list items from the specific source.
     *
     * @param node  the position on the source.
     */

    public synchronized void loadItems(int node, Document source) {
        this.listNode = node;
        this.source = source;
        this.tagName = source.getNodeName(node);
        this.theme = source.getStyle();
        this.contentHeight = -1;
        this.itemIds = null;
        this.itemHeights = null;

        collectItems(source, node);

        if (itemIds != null && itemIds.length > 0) {
            topIndex = 0;
            // "topItem" is consulted only when an item is marked selected. If the focus would fall
            // inside the first visibleCount rows from topItem, the top snaps to the focused item.
            // A non-numeric topItem leaves topIndex at 0.
            if (focusIndex != -1) {
                synchronized (source) {
                    source.moveTo(node);
                    String topItem = source.getCurrentAttribute("topItem");
                    if (topItem != null) {
                        try {
                            topIndex = Integer.parseInt(topItem);
                            if ((topIndex + visibleCount) > focusIndex) {
                                topIndex = focusIndex;
                            }
                        }
                        catch (NumberFormatException nfe) {
                            // do nothing
                        }
                    }
                }
            }
            // With nothing selected, focus goes to the first selectable item. If no item is
            // selectable, focus stays -1.
            if (focusIndex == -1) {
                for (int i = 0; i != selectable.length; i++) {
                    if (selectable[i]) {
                        focusIndex = i;
                        break;
                    }
                }
            }
        }
        // Requests collection of the arrays that were dropped during reloading.
        System.gc();
    }

    /**
     * This method is used to draw moving text on the screen.
     *
     * @param g  the graphics.
     * @param text  the moving displayed text.
     * @param startX  the starting x of the text area.
     * @param startY  the starting y of the text.
     * @param itemWidth  the width of the item.
     * @param selected if this item is selected.
     */

    public final void drawMarquee(Graphics g, String text, int startX, int startY, int itemWidth, boolean selected) {
        int textWidth = g.getFont().stringWidth(text);
        int offset;
        int offsetWidth = 0;

        if (selected) {
            offset = this.selectedMarqueeOffset;
        }
        else {
            offset = this.marqueeOffset;
        }
        // Two copies are drawn textWidth+30 apart, so the text loops. For example, with textWidth
        // 100, the offset wraps modulo 130, and offset 0 puts the copies at startX and startX+130.
        offsetWidth = (offset + 30) % (textWidth + 30);

        int wHeight = MIDPMoblet.getInstance().getScreen().getHeight();

        // clip region

        g.setClip(startX, 0, itemWidth, wHeight);
        g.drawString(text, startX + offsetWidth - 30, startY, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, startX + offsetWidth + textWidth, startY, Graphics.LEFT | Graphics.TOP);
        // Restores the full-screen clip for whatever is painted next.
        g.setClip(0, 0, MIDPMoblet.getInstance().getScreen().getWidth(), wHeight);

        {
            long currentTime = System.currentTimeMillis();

            // Both offsets move 4 pixels left at most once every 300 ms, however often this is
            // painted.
            if (currentTime - lastMarqueeTime >= 300) {
                lastMarqueeTime = currentTime;

                selectedMarqueeOffset -= 4;
                this.marqueeOffset -= 4;
            }
        }
    }

    /**
     * This method is called when there is a need to determine if an item is
     * currently visible..
     *
     * @param index  the index of the item.
     */

    public final boolean isItemVisible(int index) {
        // An item is visible from topIndex through the last item that ends above the bottom of the
        // viewport; FormView.move scrolls until the focused or last item is shown whole. An item
        // taller than the viewport leaves only topIndex visible.
        if (index < this.topIndex) {
            return false;
        }
        else {
            ScreenCanvas screen = MIDPMoblet.getInstance().getScreen();
            int wHeight = screen.getHeight() - (screen.getBannerHeight() + screen.getTitleHeight());
            int shownHeight = itemHeights[this.topIndex];
            int lastVisible = 0;

            int counter = topIndex;

            if (shownHeight < wHeight) {
                for (; shownHeight < wHeight; shownHeight += itemHeights[++counter]) {
                    lastVisible = counter;
                    if (counter >= itemHeights.length - 1) {
                        break;
                    }
                }
            }
            else {
                lastVisible = this.topIndex;
            }

            if ((lastVisible + 1) <= index) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method collects items from the specific source.
     *
     * @param source <code>Document</code>
     * @param index an index corresponding to the list source which items will be collected
     */

    private void collectItems(Document source, int index) {

        int[] includedIds;
        int[] allItems;
        int includedCount = 0;

        topIndex = -1;
        focusIndex = -1;

        // Access is synchronized on source because moveTo changes its shared cursor.
        synchronized (source) {
            source.moveTo(index);
            allItems = source.getCurrentChildren(false);
            int i, t = 0;

            itemIds = new int[allItems.length];
            itemHeights = new int[allItems.length];

            for (i = 0; i < allItems.length; i++) {
                int item = allItems[i];

                source.moveTo(item);

                // Only included children are kept. itemIds is trimmed afterwards, while
                // itemHeights keeps one slot per child.
                if (source.isIncluded()) {
                    includedCount++;
                    itemHeights[t] = 0;
                    itemIds[t++] = item;

                    // Only the first child with selected="true" sets focus and top.
                    if (focusIndex == -1) {
                        source.moveTo(item);
                        String selected = source.getCurrentAttribute("selected");

                        if (selected != null && selected.equals("true")) {
                            focusIndex = t - 1;
                            topIndex = t - 1;
                        }
                    }
                }
            }
        }
        if (includedCount < allItems.length) {
            includedIds = new int[includedCount];
            System.arraycopy(itemIds, 0, includedIds, 0, includedCount);
            itemIds = includedIds;
        }
        selectable = new boolean[itemIds.length];

        synchronized (source) {
            for (int i = 0; i < itemIds.length; i++) {
                source.moveTo(itemIds[i]);
                String selectableString = source.getCurrentAttribute("selectable");

                // An item is selectable unless its attribute is exactly "false".
                boolean canSelect = true;

                if (selectableString != null && selectableString.equals("false")) {
                    canSelect = false;
                }

                selectable[i] = canSelect;
            }
        }

    }

    /**
     * Whether the screen draws its banner over this list.
     */

    public boolean showsBanner() {
        return true;
    }

    /**
     * Whether the screen draws its title over this list.
     */

    public boolean showsTitle() {
        return true;
    }

}
