package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Collection methods for rendering text.
 * They contain font management, colour and wrapping routines
 */
public final class TextUtil {
  /**
   * The various fonts available, together 
   * describe all possible combinations
   */
  public static Font plainFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.getDefaultFont().getSize());
  public static Font boldFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.getDefaultFont().getSize());
  public static Font italicFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.getDefaultFont().getSize());
  public static Font underlineFont=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.getDefaultFont().getSize());
  /**
   * The maximum height of all fonts, computed once
   */
  private static int lineHeight = -1;
  /**
   * Use the plain font when bold looks the same width.
   */
  static {
    if (boldFont.charWidth('W') == plainFont.charWidth('W')) {
      boldFont = plainFont;
    }
  }
  /**
   * Fills a rectangle. When gradients are enabled the colour is lightened
   * row by row (vertical true) or column by column, otherwise it is filled plainly.
   * @param g graphics
   * @param x
   * @param y
   * @param w width
   * @param h height
   * @param vertical true for a vertical gradient
   */
  public static void fillGradientRect(Graphics g , int x,int y, int w, int h, boolean vertical) {
    boolean colorDisplay = MIDPMoblet.getInstance().isColorDisplay();
    boolean gradientOn = Style.getCurrent().hasGradient();
    if (colorDisplay && gradientOn) {
    	int color = g.getColor();
    	int lighten = 0;
    	if(vertical) {
    		// Starting from the bottom, each row lightens every channel by 2 more, capped at 0xff;
    		// the top byte is kept. Example: with 0x000080 the bottom row is 0x000080 and the next
    		// is 0x020282.
    		for (int row = y + h - 1; row >= y; row--) {
    			g.setColor((color & ~0xffffff) + (Math.min(0xff,((color&0x00ff0000)>>16)+lighten)<<16) +
    			(Math.min (0xff,((color&0x0000ff00)>>8)+lighten)<<8) +
    			Math.min(0xff,((color&0x000000ff)+lighten)));
    			g.fillRect(x,row,w,1);
    			lighten +=2;
    		}
    		// The top row is redrawn in the base colour, and g is left with its original colour.
    		g.setColor(color);
    		g.fillRect(x,y,w,1);
    		return;
   	} 
   	for (int col = x + w - 1; col >= x; col--) {
   		g.setColor((color & ~0xffffff) + (Math.min(0xff,((color&0x00ff0000)>>16)+lighten)<<16) +
          			  (Math.min (0xff,((color&0x0000ff00)>>8)+lighten)<<8) +
          			  Math.min(0xff,((color&0x000000ff)+lighten)));
   		g.fillRect(col,y,1,h);
   		// The horizontal step is 20, so from the 14th column counted from the right every channel
   		// is 0xff.
   		lighten += 20;
   	}
       g.setColor(color);
       g.fillRect(x,y,1,h);
       return;
    } 
    g.fillRect(x,y,w,h);
	}
   /**
    * Word wraps text using the font
    * which sits on the graphics object. 
    * @param g the graphics object
    * @param c the chars to wrap
    * @param startX the left position
    * @param currentY the Y coordinate to start rendering
    * @param maxWidth the maximum width of a line
    * @param draw true to render the text, false to only measure it
    * @param anchor the anchor used to draw the text
    * @return the height used by the text
    */
   public static int drawWrappedText(Graphics g, char[] c, int startX ,int currentY, int maxWidth, boolean draw,int anchor) {
    Font f = g.getFont();
    int width = f.charsWidth(c,0,c.length);
    int totalHeight = 0;
    // Text narrower than maxWidth is drawn on one line, and one font height is returned.
    if (width < maxWidth) {
      if(draw) g.drawChars(c ,0 ,c.length,startX, currentY,anchor);
      return g.getFont().getHeight();
    } else {
      /**
       * Now wrap the text
       */
      int fontHeight = f.getHeight();
      int lineY = currentY;
      int lineEnd = 1;
      int lineStart= 0;
      // The line grows one char at a time while it fits, then breaks after the last space, or
      // mid-word when there is none. The space stays at the end of the drawn line. The result is
      // the line count times the font height. A char wider than the line is drawn alone.
      while (lineStart < c.length) {
        lineEnd = lineStart;
        int lastSpace = -1;
        for (int end= lineStart; end < c.length; end++) {
          width = g.getFont().charsWidth(c,lineStart,end + 1-lineStart);
          if (width <= maxWidth) {
            if (c[end] == 32)
            lastSpace = end;
            lineEnd = end;
            continue;
          } else {
            //break the line at the last space
            if (lastSpace != -1 && lastSpace < c.length-1) {
              lineEnd = lastSpace;
           }
           break;
        }
      }
      if(draw) g.drawChars(c, lineStart, lineEnd- lineStart + 1,startX, lineY,anchor);
      totalHeight = totalHeight + fontHeight;
      lineY = lineY + fontHeight;
      lineStart = lineEnd+ 1;
    }
  }
  return totalHeight;
}
   /**
    * Retrieves the maximum height of the fonts
    * @return the line height
    */
   public static int getLineHeight() {
     // This is computed on first use, after the static block has possibly replaced boldFont with
     // plainFont.
     if (lineHeight == -1) {
       int h1 = plainFont.getHeight();
       int h2 = italicFont.getHeight();
       int h3  = boldFont.getHeight();
       int h4 = underlineFont.getHeight();
       int h12 = h1 > h2?h1:h2;
       int h34 = h3 > h4?h3:h4;
       lineHeight = h12 > h34 ? h12:h34;
     }
    return lineHeight;
  }
}
