/*
 * A single piece of page content, either text or an image, held in absolute screen pixels. Its
 * style decides how it is framed, whether it is interactive, and whether it becomes a form
 * attribute. setText strips control characters and calls layout, which wraps the text one
 * character at a time at SCREEN_WIDTH, sets right and bottom, and aligns single-line elements.
 * draw repeats the same wrapping with a scroll offset, stepping lines by the font height plus 2.
 */
package CyvoBex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TextElement {
    // Alignment within the screen width
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_RIGHT = 2;

    // Element types
    static final int STYLE_PLAIN = 0;
    static final int STYLE_HIGHLIGHT = 1;
    static final int STYLE_BOX = 2;
    static final int STYLE_BUTTON = 3;
    static final int STYLE_STATIC = 4;
    static final int STYLE_HIDDEN = 5;

    public int backColor;
    public int textColor;
    public int align = ALIGN_LEFT;
    public int style;
    /**
     * Bounds in screen pixels. right and bottom are derived by layout or setImage from left, top
     * and the content.
     */
    public int left, top, right, bottom, maxWidth, padding;
    public Font font;
    public String text = null;
    public String key = null;
    public String tooltip = null;
    public String label = null;
    /**
     * Stays false until setText or setImage has run, and draw does nothing while it is false.
     */
    public boolean visible = false;
    public Image image = null;

    /**
     * The starting bounds are a 4x4 box until layout or setImage sets the real size.
     */
    public TextElement(int left, int top,
      int backColor, int color, Font font, int align) {

        this.backColor = backColor;
        this.textColor = color;
        this.maxWidth = 256;
        this.padding = 0;
        this.left = left;
        this.top = top;
        this.right = this.left + 4;
        this.bottom = this.top + 4;
        this.font = font;
        this.align = align;
        this.style = STYLE_PLAIN;
    }

    /**
    * Returns the line height for this element's style
    */
    int getHeight() {
        int height = 0;
        switch(style) {
            case STYLE_BOX:
            case STYLE_BUTTON:
                // For example, a 12 px font gives 16 for boxes and buttons and 14 for every other
                // style.
                height = font.getHeight() + 4;
                break;
            default:
                height = font.getHeight() + 2;
                break;
        }
        return height;
    }

    /**
     * Only BOX and HIDDEN elements produce key="value" text. Every other style returns null. text
     * must not be null.
     */
    String toAttribute() {
        if(!(style == STYLE_BOX || style == STYLE_HIDDEN)) {
            return null;
        }
        String s = key;
        // Double quotes would end the attribute value
        String value = text.replace('"', '\'');
        s += "=";
        s += "\"" + value + "\"";

        return s;
    }

    boolean isInteractive() {
        switch(style) {
        case STYLE_HIGHLIGHT:
        case STYLE_BOX:
        case STYLE_BUTTON:
            return true;
        default:
            return false;
        }
    }

    void setColors(int backColor, int color) {
        this.backColor = backColor;
        textColor = color;
    }

    // Take a string and produce another string missing any characters out of the normal range
    static String stripControlChars(String original) {
        // Drops every character below the space character and keeps everything else. For example,
        // "a\nb\tc" becomes "abc".
        String target = "";
        for(int n = 0; n < original.length(); ++n) {
            char ch = original.charAt(n);
            if(ch >= ' ') {
                target += ch;
            }
        }
        return target;
    }

    /**
    * Takes a new piece of text
    */
    void setText(String text, int elementHeight) {
        // elementHeight is passed to layout as the step between wrapped lines.
        this.text = stripControlChars(text);
        layout(elementHeight);
        visible = true;
    }

    /**
     * Shifts the element by the free space to the right of right. For example, with a width of
     * 176, left 0 and right 60, centring adds (176 - 60) >> 1 = 58, giving 58 to 118. Right
     * alignment gives 116 to 176. LEFT leaves the element unchanged.
     */
    private void alignText() {
        switch(align) {
            case ALIGN_CENTER:
                left += (GameCanvasBase.SCREEN_WIDTH - right) >> 1;
                right += (GameCanvasBase.SCREEN_WIDTH - right) >> 1;
                break;
            case ALIGN_RIGHT:
                left += GameCanvasBase.SCREEN_WIDTH - right;
                right = GameCanvasBase.SCREEN_WIDTH;
                break;
        }
    }

    /**
     * The width is the image width plus 2. The height is at least the font height plus 2, so a 20
     * px image with a 12 px font gives bottom = top + 22.
     */
    void setImage(Image img) {
        image = img;
        right = left + img.getWidth() + 2;
        int height = img.getHeight() + 2;
        if(height < font.getHeight() + 2) {
            height = font.getHeight() + 2;
        }
        bottom = top + height;
        alignText();
        visible = true;
    }

    /**
     * height is the distance between wrapped lines. A hidden element gets zero width and one style
     * line of height.
     */
    public void layout(int height) {
        if(style == STYLE_HIDDEN) {
            right = left;
            bottom = top + getHeight();
            return;
        }
        int x = left, y = top;
        int numLines = 1;
        // Holds the largest x reached on any line. It starts at left so that an empty text has
        // zero width.
        int lastLineWidth = left;

        // A box or button starts a new line if it would stray past the edge of the screen
        if(style == STYLE_BOX || style == STYLE_BUTTON) {
            int textWidth = 0;
            if(text.length() > 0) {
                textWidth = font.stringWidth(text);
            }
            // The 16 matches the frame width added below. For example, with left 120 and text 50
            // px wide, 186 is greater than 176, so the element moves to x 0 on the next line.
            if(left + textWidth + 16 > GameCanvasBase.SCREEN_WIDTH) {
                left = 0;
                top += height;
                lastLineWidth = left;
                x = left;
                y = top;
            }
        }

        // Lay out characters manually
        for(int n = 0; n < text.length(); ++n) {
            char ch = text.charAt(n);
            int charWidth = font.charWidth(ch);
            // The character that does not fit starts the next line at x 0, so x becomes its width.
            if(x + charWidth > GameCanvasBase.SCREEN_WIDTH) {
                if(lastLineWidth < x) lastLineWidth = x;
                x = charWidth;
                y += height;
                ++numLines;

            } else {
                x += charWidth;
                if(lastLineWidth < x) {
                    lastLineWidth = x;
                }
            }
        }

        // Update line width first, as alignText places the element from it
        right = lastLineWidth;

        // Only single-line elements are aligned
        if(numLines <= 1) {
            alignText();
        }

        // Update line height
        // draw steps lines by font height + 2, so layout must get that height for bounds and
        // drawing to match.
        bottom = y + height;

        // Boxes and buttons need room for their frame
        if(style == STYLE_BOX) {
            // Boxes get 8 px on each side, buttons 8 px in total, and both get 2 px of extra
            // height.
            right += 8 << 1;
            bottom += 2;

        } else if(style == STYLE_BUTTON) {
            right += 8;
            bottom += 2;
        }
    }

    /**
     * Does not lay the element out again, so right and bottom stay where they were until layout
     * runs.
     */
    void setLocation(int left, int top) {
        this.left = left;
        this.top = top;
    }

    /**
    * Render this text element to screen,
    * given a vertical offset for animating scrolling
    */
    void draw(int yOffs, Graphics g, boolean selected) {
        // Culls elements below the screen, and those that end above the top band of the font
        // height plus 4 once the scroll offset is added.
        if(!visible) { return; }
        if(top + yOffs > GameCanvasBase.SCREEN_HEIGHT) { return; } // off the bottom
        if(bottom + yOffs < font.getHeight() + 4) { return; } // off the top

        if(style == STYLE_HIDDEN) {
            // Hidden elements are not drawn
            return;
        }

        // Draw the image instead if we have one
        if(image != null) {
            // An image takes the place of any text.
            g.drawImage(image, left, top + yOffs,
              Graphics.LEFT | Graphics.TOP);

        // Lay out manually if we don't have an image
        } else if(text != null) {

            g.setFont(font);
            int x = left, y = top + yOffs, height = font.getHeight() + 2;
            int oldBgColor = backColor, oldTextColor = textColor;

            // Selected interactive elements swap in fixed colours. These feed the highlight
            // background and the default text colour.
            if(selected && style != STYLE_PLAIN) {
                oldBgColor = (111 << 16) + (111 << 8) + 127;
                oldTextColor = (239 << 16) + (239 << 8) + 255;
            }

            switch(style) {
                case STYLE_BOX:
                    if(!selected) {
                        g.setColor((95 << 16) + (95 << 8) + 95); // shadow
                        // The shadow is offset by (2,1) and the face is drawn over it, so only the
                        // right and bottom edges of the shadow show.
                        g.fillRect(left + 2, top + 1 + yOffs, right - left - 1, bottom - top - 1);
                    }
                    g.setColor((255 << 16) + (255 << 8) + 255);
                    g.fillRect(left, top + yOffs, right - left - 1, bottom - top - 1);
                    g.setColor(0, 0, 0);
                    // Text is inset 4 px in boxes, 5 px in buttons, and 1 px down in both.
                    x += 4;
                    y += 1;
                    break;
                case STYLE_BUTTON:
                    // The bevel uses a light top and left edge and a dark bottom and right edge,
                    // drawn inside bx1..bx2 and by1..by2.
                    int bx1 = left + 1, by1 = top + yOffs;
                    int bx2 = right, by2 = bottom - 1 + yOffs;

                    if(!selected) {
                        g.setColor((95 << 16) + (95 << 8) + 95); // shadow
                        g.fillRect(bx1 + 1, by1 + 1, bx2 - bx1, by2 - by1);
                    }
                    g.setColor((175 << 16) + (175 << 8) + 175);

                    g.fillRect(bx1, by1, bx2 - bx1 - 1, by2 - by1 - 1);

                    g.setColor((239 << 16) + (239 << 8) + 239);
                    g.drawLine(bx1, by1 + 1, bx1, by2 - 3);
                    g.drawLine(bx1 + 1, by1, bx2 - 3, by1);

                    g.setColor((111 << 16) + (111 << 8) + 111);
                    g.drawLine(bx1 + 1, by2 - 2, bx2 - 3, by2 - 2);
                    g.drawLine(bx2 - 2, by1 + 1, bx2 - 2, by2 - 3);

                    x += 5;
                    y += 1;

                    // A selected button draws its text with the colour value 175, which is blue in
                    // 0xRRGGBB.
                    g.setColor(selected ? 175 : textColor);
                    break;
                default:
                    g.setColor(oldTextColor);
                    break;
            }

            // Lay out characters manually
            for(int n = 0; n < text.length(); ++n) {
                char ch = text.charAt(n);
                int charWidth = font.charWidth(ch);
                // Wraps exactly as layout does, so the drawn text stays within the bounds layout
                // computed when the same line height is used.
                if(x + charWidth > GameCanvasBase.SCREEN_WIDTH) {
                    x = 0;
                    y += height;
                    if(style == STYLE_HIGHLIGHT) {
                        g.setColor(oldBgColor);
                        // The highlight background covers the character's width and the font's
                        // height.
                        g.fillRect(x, y, charWidth, height - 2);
                        g.setColor(oldTextColor);
                    }
                    g.drawChar(ch, x, y,
                      Graphics.TOP | Graphics.LEFT);
                    x += charWidth;

                } else {
                    // Highlighted text gets its background drawn behind each character
                    if(style == STYLE_HIGHLIGHT) {
                        g.setColor(oldBgColor);
                        g.fillRect(x, y, charWidth, height - 2);
                        g.setColor(oldTextColor);
                    }
                    g.drawChar(ch, x, y,
                      Graphics.TOP | Graphics.LEFT);
                    x += charWidth;
                }
            }

            // Frame around boxes and buttons, red when selected
            if(style == STYLE_BOX || style == STYLE_BUTTON) {
                // The frame starts 1 px above top and is pure red when selected, black otherwise.
                g.setColor(selected ? (255 << 16) : 0);
                g.drawRect(left, top - 1 + yOffs, right - left - 1, bottom - top - 1);
            }
        }
    }

}
