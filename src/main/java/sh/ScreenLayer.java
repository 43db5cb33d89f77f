package sh;

import javax.microedition.lcdui.Graphics;

// Text painter: draws a string with the current font and colour of the Graphics.
public class ScreenLayer {
   public ScreenLayer() {
   }

   /**
    * An anchor of 0 is drawn as TOP | LEFT; any other anchor is passed through unchanged.
    */
   static void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }
}
