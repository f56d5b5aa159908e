package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.util.Hashtable;

/**
 * A named set of color and icon overrides. Any color not overridden falls back to the shared
 * defaults.
 */
public final class Style {
    /**
     * The default colors hashtable.
     */
    private static Hashtable defaultColors = new Hashtable();

    static {
        // Defaults are six-digit hex RGB strings, parsed base 16 by getColorValue.
        defaultColors.put("background", "CCCCCC");
        defaultColors.put("foreground", "000000");
        defaultColors.put("disabledforeground", "FFFFFF");
        defaultColors.put("label", "000000");
        defaultColors.put("border", "000000");
        defaultColors.put("activebackground", "000000");
        defaultColors.put("activeforeground", "FFFFFF");
        defaultColors.put("activelabel", "FFFFFF");
        defaultColors.put("bannerbackground", "FFFFFF");
        defaultColors.put("scrollbarbackground", "000000");
        defaultColors.put("scrollbarforeground", "000000");
        defaultColors.put("scrollbarborder", "000000");
        defaultColors.put("alertbackground", "FFFFFF");
        defaultColors.put("alertforeground", "000000");
        defaultColors.put("alertborder", "000000");
    };

    private Hashtable overrides = new Hashtable();
    private String styleId;

    /**
     * The name of the last theme requested.
     */
    private static String themeName = null;

    /**
     * The style currently being used.
     */
    public static Style current = null;

    /**
     * The name of the currently active style
     */
    public static String loadedName = null;

    /**
     * Sets the current theme.
     */
    public static void setTheme(String theme) {
        // Clearing the cached style forces the next getCurrent to look the theme up again.
        themeName = theme;
        current = null;
        loadedName = null;
    }

    /**
     * Gets the style of the current theme.
     */
    public static Style getCurrent() {
        return load(themeName);
    }

    /**
     * Loads the named style, falling back to the default style.
     */
    public static Style load(String theme) {
        // A theme equal to loadedName reuses current. Any other theme, or a missing one, is looked
        // up as "<theme>.style" and falls back to the default style. The result is cached under
        // the requested name, so a missing theme keeps the default until setTheme or parseStyle
        // clears it.
        Style style = null;
        // first check for no specified style and loaded style
        if (theme == null && loadedName == null) {
            // no specified style and no loaded style
            if (current != null) {
                return current;
            }
        }

        // check for matching specified and loaded style
        if (theme != null && theme.equals(loadedName))
            return current;
        else if (theme != null) {
            style =
                    (Style) MIDPMoblet.getInstance().getActionRunner().get(theme + ".style");
        }
        if (style == null) {
            style = MIDPMoblet.getInstance().getDefaultStyle();
        }
        current = style;
        loadedName = theme;
        return style;
    }

    /**
     * Parses styles.
     *
     * @param styleIndex  the index of the style element
     * @param parser      the XML parser
     */
    public static Style parseStyle(int styleIndex, Document parser) {
        Style style = new Style();
        int type;
        style.styleId = parser.getNodeAttribute(styleIndex, "id");

        // moveTo and next move the parser's shared cursor, so the whole walk holds the parser
        // lock.
        synchronized (parser) {
            parser.moveTo(styleIndex);
            boolean inStyle = true;
            while (inStyle) {
                parser.next();
                try {
                    type = parser.getEventType();
                    // Only START_TAG and END_TAG events reach the name check below. Any other type
                    // continues straight to the next event. The walk ends at either event named
                    // "style".
                    switch (type) {
                        case Document.START_TAG:
                            if (parser.getName().equals("color")) {
                                String name = parser.getAttribute("name");
                                String value = parser.getAttribute("value");
                                style.setColor(name, value);
                            } else if (parser.getName().equals("icon")) {
                                String name = parser.getAttribute("name");
                                String image = parser.getAttribute("value");
                                style.setIcon(name, image);
                            }
                            break;
                        case Document.END_TAG:
                            break;
                        default:
                            continue;
                    }
                    if (parser.getName().equals("style"))
                        inStyle = false;
                } catch (Exception e) {
                    // A failing element is reported and the walk carries on with the next event.
                    AlertDialog alert =
                            new AlertDialog(e.getMessage(), null, 1);
                    alert.show();
                }
            }
        }

        // add the style into the map by id
        MIDPMoblet.getInstance().getActionRunner().put(style.styleId + ".style", style);
        current = null;
        loadedName = null;
        return style;
    }

    private void setColor(String name, String value) throws Exception {
        overrides.put(name, value);
    }

    /**
     * Gets the named color of this <code>Style</code> as an
     * <code>int</code>.
     *
     * @return an <code>int</code> containing the color value.
     */
    public final int getColorValue(String name) {
        String value = (String) overrides.get(name);
        if (value == null)
            value = (String) defaultColors.get(name);
        // The name must exist in overrides or defaults. A null value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(value, 16);
    }

    /**
     * Determines whether this <code>Style</code> should be rendered with a
     * gradient.
     *
     * @return <code>true</code> if this <code>Style</code> should be rendered
     * with a gradient, <code>false</code> otherwise.
     */
    public final boolean hasGradient() {
        String gradient = (String) overrides.get("gradient");
        if (gradient == null)
            return false;
        // Only the exact, case-sensitive value "on" turns the gradient on.
        return overrides.get("gradient").equals("on");
    }

    /**
     * Gets a style setting override.
     */
    public final String getOverride(String name) {
        return (String) overrides.get(name);
    }

    /**
     * Icons share the overrides table with colors, so a name used for both keeps whichever was set
     * last.
     */
    private void setIcon(String name, String image) {
        overrides.put(name, image);
    }
}
