/*
 * Pops up a centred list of strings and draws two arrows in the bottom corners, with a different
 * arrow image section depending on whether the list is open. The caller passes key codes to
 * handleKey and calls tickArrows each frame to animate the cursors. To draw, it calls render and
 * then refresh. Opening or closing sets a dirty flag, so the next refresh repaints the whole
 * screen instead of only the menu box. Size and position are computed once in the constructor from
 * the item widths and GameCanvasBase's screen size.
 */
package CyvoBex;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceMenu
{
  private String[] items = null;
  private Font font;
  private int menuX;
  private int menuY;
  private int menuWidth;
  private int menuHeight;
  private int arrowSize;
  private Image tileImage;
  private Image arrowImage;
  private Image cursorImage;
  private static final int MODE_NONE = 0;
  private static final int MODE_LEFT = 1;
  private static final int MODE_BOTH = 2;
  private int rowHeight;
  private int selectedIndex = 0;
  /**
   * Per-tick horizontal offsets for the selection cursors; with nine entries one cycle takes nine
   * calls to tickArrows.
   */
  private int[] bounceOffsets = {0,-1,-2,-3,-4,-3,-2,-1,0};
  private int bounceIndex = 0;
  private boolean open = false;
  /**
   * Starts true so the first refresh repaints the whole screen; toggle sets it again.
   */
  private boolean dirty = true;
  
  public static final int RESULT_NONE = 0;
  public static final int RESULT_SELECT = 1;
  public static final int RESULT_CANCEL = 2;
  public static final int RESULT_NEXT = 3;
  public static final int RESULT_PREV = 4;
  
  /**
   * A dirty menu gets one full-screen repaint, which also clears the flag; after that only the
   * menu rectangle is repainted.
   */
  void refresh(Canvas canvas) {
    if (dirty) {
      canvas.repaint(0,0,GameCanvasBase.SCREEN_WIDTH,GameCanvasBase.SCREEN_HEIGHT);
      dirty = false;
    } else {
      canvas.repaint(menuX,menuY,menuWidth,menuHeight);
    }
  }
  
  boolean isDirty() {
    return dirty;
  }
  
  public ChoiceMenu(String[] items,Image tile,Image cursor,Font font)
    throws Exception
  {
    this.items = items;
    // The arrow image is loaded here rather than passed in, so a missing resource makes the
    // constructor throw; its height becomes the size of each square arrow section.
    this.arrowImage = Image.createImage("/mmm.png");
    this.tileImage = tile;
    this.font = font;
    this.arrowSize = this.arrowImage.getHeight();
    this.cursorImage = cursor;
    int maxWidth = 0;
    for(int k = 0;k < this.items.length;k ++)
    {
      int itemWidth = this.items[k].length() > 0 ? this.font.stringWidth(this.items[k]) : 0;
      if(maxWidth < itemWidth)
        maxWidth = itemWidth;
    }
    // Leaves room for a cursor plus 8 pixels on each side of the widest item, plus 2; e.g. a
    // widest item of 40 and a cursor 6 wide give 40 + 14*2 + 2 = 70.
    this.menuWidth = maxWidth + (this.cursorImage.getWidth() + 8) * 2 + 2;
    this.rowHeight = (this.font.getHeight() + 4);
    this.menuHeight = (this.rowHeight * this.items.length + 4);
    // Subtraction binds tighter than >>, so this halves the free space; e.g. a 128-pixel screen
    // and a 70-pixel menu give x = 29. The screen size is read only here, so it must be set before
    // construction.
    this.menuX = (GameCanvasBase.SCREEN_WIDTH - this.menuWidth >> 1);
    this.menuY = (GameCanvasBase.SCREEN_HEIGHT - this.menuHeight >> 1);
  }
  
  boolean isOpen() {
    return this.open;
  }
  
  /**
   * Closing returns the 1-based index of the highlighted item (selectedIndex 2 gives 3) and
   * opening returns -1. The selection is kept between openings.
   */
  int toggle() {
    dirty = true;
    if(this.open)
    {
      this.open = false;
      return this.selectedIndex + 1;
    }
    this.open = true;
    return -1;
  }
  
  /**
   * Wraps from the first item to the last; moveDown wraps the other way.
   */
  void moveUp()
  {
    this.selectedIndex -= 1;
    if(this.selectedIndex < 0)
      this.selectedIndex = (this.items.length - 1);
  }
  
  void moveDown()
  {
    this.selectedIndex += 1;
    if(this.selectedIndex >= this.items.length)
      this.selectedIndex = 0;
  }
  
  /**
   * Advances the bounce only while open; the index runs 0 to 8 and then restarts at 0.
   */
  void tickArrows()
  {
    if(!this.open) {
      return;
    }
    if(this.bounceIndex + 1 < this.bounceOffsets.length) {
      this.bounceIndex += 1;
    } else {
      this.bounceIndex = 0;
    }
  }
  
  /**
   * Returns -1 when the key is consumed while the menu is or becomes open, 0 when the menu is
   * closed and the key is ignored, and a 1-based item number when key -6 or -10 closes it. Key -6
   * opens or closes, -10 only closes, and -7 closes without a choice but still returns -1.
   */
  int handleKey(int keyCode)
  {
    switch(keyCode)
    {
    case -1: 
      if(isOpen())
      {
        moveUp();
        return -1;
      }
      break;
    case -2: 
      if(isOpen())
      {
        moveDown();
        return -1;
      }
      break;
    case -6: 
      return toggle();
    case -10: 
      if(isOpen()) {
        return toggle();
      }
      break;
    case -7: 
      if(isOpen())
      {
        toggle();
        return -1;
      }
      break;
    }
    // Any other key is swallowed while open, so the caller sees -1 rather than 0.
    return isOpen() ? -1 : 0;
  }
  
  /**
   * The arrow image is used as a strip of arrowSize-wide sections: each arrow clips a square and
   * shifts the image left by a multiple of arrowSize. When closed, the left arrow shows section 2
   * and the right arrow section 0. When open, the left arrow shows section 0 and the right arrow
   * section 1, unless mode is MODE_NONE.
   */
  void render(Graphics g,int mode)
  {
    int rightArrowX = 
      GameCanvasBase.SCREEN_WIDTH - arrowSize;
    int y = GameCanvasBase.SCREEN_HEIGHT - arrowSize;
    if(!this.open)
    {
      g.setClip(1, y, arrowSize, arrowSize);
      g.drawImage(this.arrowImage, 1 - 2 * this.arrowSize, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(rightArrowX, y, arrowSize, arrowSize);
      // When closed, the right arrow is drawn only for MODE_NONE and MODE_BOTH.
      switch(mode)
      {
      case MODE_NONE: 
      case MODE_BOTH: 
        g.drawImage(this.arrowImage, rightArrowX - 0 * arrowSize, y, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT);
      return;
    }
    g.setClip(1, y, arrowSize, arrowSize);
    g.drawImage(this.arrowImage, 1 - 0 * arrowSize, y, Graphics.TOP | Graphics.LEFT);
    if(mode != MODE_NONE)
    {
      g.setClip(rightArrowX, y, arrowSize, arrowSize);
      g.drawImage(this.arrowImage, rightArrowX - 1 * arrowSize, y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, GameCanvasBase.SCREEN_WIDTH, GameCanvasBase.SCREEN_HEIGHT);
    g.setColor(4144959);
    // The fill starts 2 pixels in from the border drawn next, so it shows 2 pixels beyond it on
    // the right and bottom edges.
    g.fillRect(this.menuX + 2, this.menuY + 2, this.menuWidth - 2, this.menuHeight - 2);
    g.setColor(0);
    g.drawRect(this.menuX, this.menuY, this.menuWidth - 3, this.menuHeight - 3);
    int itemY = this.menuY + 1;
    int itemX = this.menuX + 1;
    
    g.setFont(this.font);
    for(int k = 0; k < this.items.length; k++)
    {
      drawItem(itemX, itemY, this.menuWidth - 4, this.rowHeight, g, k == this.selectedIndex, this.items[k]);
      
      itemY += this.rowHeight;
    }
  }
  
  /**
   * The parameters hide the fields of the same names; here menuWidth is the row width. As many
   * whole tiles as fit are centred, with the leftover split evenly; e.g. a 66-pixel row and
   * 8-pixel tiles give 8 tiles starting at x+1.
   */
  private void drawItem(int x, int y, int menuWidth, int rowHeight, Graphics g, boolean selected, String text)
  {
    g.setColor(218, 172, 154);
    g.fillRect(x, y, menuWidth, rowHeight);
    int tileSize = this.tileImage.getWidth();
    int imageCount = menuWidth / tileSize;
    int x0 = x + (menuWidth - imageCount * tileSize >> 1);
    int y0 = y + (rowHeight >> 1);
    for(int k = 0; k < imageCount; k++)
    {
      g.drawImage(this.tileImage, x0, y0, Graphics.LEFT | Graphics.VCENTER);
      x0 += tileSize;
    }
    int strWidth = 
      text.length() > 0 ? 
      this.font.stringWidth(text) : 0;
    int strX = x + (menuWidth - strWidth >> 1);
    int strY = y + (rowHeight - this.font.getHeight() >> 1);
    // Unselected rows get a bevel, light on the left and top and dark on the bottom and right;
    // selected rows get the two cursors instead.
    if(!selected)
    {
      g.setColor(255, 230, 230);
      g.drawLine(x, y + 1, x, y + rowHeight - 2);
      g.drawLine(x + 1, y, x + menuWidth - 2, y);
      g.setColor(120, 90, 90);
      g.drawLine(x + 1, y + rowHeight - 1, x + menuWidth - 2, y + rowHeight - 1);
      g.drawLine(x + menuWidth - 1, y + 1, x + menuWidth - 1, y + rowHeight - 2);
    }
    else
    {
      // The offsets run from 0 to -4 and back, so the two cursors move apart and together
      // symmetrically. The right cursor is the left one flipped with
      // DirectGraphics.FLIP_HORIZONTAL.
      g.drawImage(this.cursorImage, strX - 3 + this.bounceOffsets[this.bounceIndex], y + (rowHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.drawImage(this.cursorImage, strX + strWidth + 3 - this.bounceOffsets[this.bounceIndex], y + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
    }
    // The text is drawn twice, first one pixel down and right, then on top in the
    // selection-dependent colour, which gives a shadow.
    g.setColor(16777215);
    g.drawString(text, strX + 1, strY + 1, Graphics.LEFT | Graphics.TOP);
    g.setColor(selected ? 12517376 : 0);
    g.drawString(text, strX, strY, Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * Compares only the clip origin with the menu's top-left corner, the rectangle refresh repaints
   * when not dirty; width and height are not checked.
   */
  boolean isClipAtMenu(Graphics g)
  {
    int curClipX = g.getClipX();
    int curClipY = g.getClipY();
    if((curClipX == this.menuX) && 
      (curClipY == this.menuY)) {
      return true;
    }
    return false;
  }
}
