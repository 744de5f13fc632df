/*
 * Fetches portal pages over HTTP, parses their WML into a list of TextElements and lays them out,
 * letting the player scroll, follow links, edit input boxes and post forms. Keys and the page
 * timer only call request, which stores an address in pending. update on the loop thread takes it,
 * puts the loading line on screen, then fetches, parses and swaps in the new elements. history
 * holds the addresses visited for back and reload, and the static tokens go with every request and
 * are replaced by any that a response returns.
 */
package CyvoBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Browser for the game's portal (游戏快车). Pages are fetched over HTTP from the address in the
 * JAD's Portal-URL and their WML is read into TextElements. Keys and the timer only ask for a
 * page; the loop thread fetches it, so the screen can say that it is loading.
 */
public class WmlPage extends GameCanvasBase implements CommandListener {
    static String scorePath = "/score";
    // Given by the portal and sent back with every request; saved with the records.
    static String mkmbToken = "";
    /**
     * Sent and updated just like mkmbToken.
     */
    static String accountId = "";

    /**
     * Set by whatever changes what is shown; update repaints once and clears it.
     */
    boolean needsRepaint = false;

    private GameCanvasBase owner;
    private Font font;
    private String portal;
    // The addresses of the pages visited, the current one last.
    private Vector history = new Vector();
    // The page's elements in reading order; null marks a line break.
    Vector elements = new Vector();
    String title = "";
    // The loading or error line, null when there is none.
    String message = null;
    // The address and POST body (null for GET) that the loop fetches next.
    private String[] pending = null;
    /**
     * True only from reload until the next request, so that the parse of a reload gives input
     * boxes their old text. request clears it, which is why reload sets it after calling request.
     */
    private boolean reloading = false;
    /**
     * Index into elements of the selected interactive element, -1 for none.
     */
    private int selected = -1;
    /**
     * Pixels by which the page is drawn shifted up.
     */
    private int scroll = 0;
    private PeriodicTask timer;
    /**
     * The box whose text the TextBox editor is changing; commandAction writes the result back into
     * it.
     */
    private TextElement editing;
    private Command okCommand = new Command("确定", Command.OK, 1);

    public WmlPage(MIDlet midlet, GameCanvasBase owner, Image tileImage, Image cursorImage) {
        super(midlet);
        this.owner = owner;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The base that fetch puts before every address that does not start with http.
        this.portal = midlet.getAppProperty("Portal-URL");
        try {
            super.screen = new ChoiceMenu(new String[]{"后退", "刷新", "返回游戏"}, tileImage, cursorImage, this.font);
        } catch (Exception e) {}
        this.timer = new PeriodicTask(this);
        super.frameDelay = 50;
        this.tryStart();
    }

    /**
     * Opens a page of the portal: path null is the home page, and a query that is not empty is
     * sent as path?query.
     */
    void load(String path, String query) {
        // E.g. path "/list" with query "page=2" asks for /list?page=2. query must not be null; ""
        // means none. Every load is pushed on history, so back can return to it.
        String url = path == null ? "/" : path;
        if(query.length() > 0) {
            url = url + "?" + query;
        }
        this.history.addElement(url);
        this.request(url, null);
    }

    /**
     * Fetches the current page again, keeping what was typed into its boxes.
     */
    void reload() {
        // Fetches the last address again without pushing it on history.
        this.request((String)this.history.lastElement(), null);
        this.reloading = true;
    }

    /**
     * Only records the request; the fetch happens in update on the loop thread. A second request
     * made before update runs replaces the first.
     */
    private void request(String url, String body) {
        this.reloading = false;
        this.message = "载入中...";
        this.pending = new String[]{url, body};
        this.needsRepaint = true;
    }

    protected void update() {
        // Read into a local and cleared before fetching, so a request made during the fetch is
        // kept for the next update rather than lost.
        String[] request = this.pending;
        if(request != null) {
            this.pending = null;
            // Painting first gets the loading line onto the screen before the blocking fetch.
            this.repaint();
            this.serviceRepaints();
            try {
                // If fetch, decoding or parse throws, elements is left as it was and only the
                // message changes.
                this.parse(new String(this.fetch(request[0], request[1]), "UTF-8"));
                this.message = null;
            } catch(Exception e) {
                // The page on screen stays usable.
                this.message = "连接失败";
            }
            this.needsRepaint = true;
        }
        if(this.needsRepaint) {
            this.needsRepaint = false;
            this.repaint();
        }
    }

    /**
     * Sends the tokens with the request and keeps the new ones that the response carries.
     */
    private byte[] fetch(String url, String body) throws IOException {
        // Absolute addresses are used as they stand, so an img src may point off the portal; all
        // others are appended to portal.
        HttpConnection connection = (HttpConnection)Connector.open(url.startsWith("http") ? url : this.portal + url);
        try {
            connection.setRequestProperty("mkmbToken", mkmbToken);
            connection.setRequestProperty("accountId", accountId);
            // A body turns the request into a POST, with the UTF-8 text written before the
            // response is read.
            if(body != null) {
                byte[] data = body.getBytes("UTF-8");
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream out = connection.openOutputStream();
                out.write(data);
                out.close();
            }
            // Any status but 200 throws: update shows 连接失败, and parse keeps an image's alt text.
            if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // A token is replaced only when the response carries one; otherwise the old value is
            // kept.
            if(connection.getHeaderField("mkmbToken") != null) {
                mkmbToken = connection.getHeaderField("mkmbToken");
            }
            if(connection.getHeaderField("accountId") != null) {
                accountId = connection.getHeaderField("accountId");
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            // Reads in 512-byte chunks until read returns no more bytes.
            while((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Runs on every path, errors included.
            connection.close();
        }
    }

    /**
     * Reads a WML page into elements: the card's title, paragraphs and their align, text, br, a
     * links, input boxes, anchor buttons with their postfields, img and timer.
     */
    void parse(String wml) {
        // The new page is built aside and only replaces elements at the end, so paint and a
        // reload's input boxes still see the old page meanwhile.
        Vector parsed = new Vector();
        // A link or button whose text is still being read.
        TextElement open = null;
        int align = TextElement.ALIGN_LEFT;
        int pos = 0;
        // Each pass takes the text before the next '<', then one tag.
        while(pos < wml.length()) {
            int start = wml.indexOf('<', pos);
            if(start < 0) {
                start = wml.length();
            }
            // Text is trimmed, so whitespace between tags adds nothing; inside an open link or
            // button it is added to that element's text.
            String text = decode(wml.substring(pos, start)).trim();
            if(text.length() > 0) {
                if(open != null) {
                    open.text += text;
                } else {
                    parsed.addElement(this.element(TextElement.STYLE_PLAIN, align, text));
                }
            }
            int end = wml.indexOf('>', start);
            if(end < 0) {
                // A '<' without a closing '>' ends the parse; the text before it was already
                // taken.
                break;
            }
            String tag = wml.substring(start + 1, end);
            pos = end + 1;
            // The tag name runs to the first space, and the '/' of a self-closing tag such as br/
            // is dropped.
            String name = tag.indexOf(' ') < 0 ? tag : tag.substring(0, tag.indexOf(' '));
            if(name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            if(name.equals("card")) {
                this.title = attribute(tag, "title");
            } else if(name.equals("p")) {
                String value = attribute(tag, "align");
                // The alignment applies to every following element until the next p.
                align = value.equals("center") ? TextElement.ALIGN_CENTER
                        : value.equals("right") ? TextElement.ALIGN_RIGHT : TextElement.ALIGN_LEFT;
                // A p also starts a new line, through a null.
                parsed.addElement(null);
            } else if(name.equals("/p") || name.equals("br")) {
                parsed.addElement(null);
            } else if(name.equals("a") || name.equals("anchor")) {
                // a becomes a link and anchor a button; text is collected until the closing tag,
                // and a go inside an anchor gives the address it posts to.
                open = this.element(name.equals("a") ? TextElement.STYLE_HIGHLIGHT : TextElement.STYLE_BUTTON, align, "");
                open.key = attribute(tag, "href");
            } else if((name.equals("/a") || name.equals("/anchor")) && open != null) {
                parsed.addElement(open);
                open = null;
            } else if(name.equals("go") && open != null) {
                open.key = attribute(tag, "href");
            } else if(name.equals("postfield")) {
                // Each postfield keeps its name in key and its value in text, for formBody.
                TextElement field = this.element(TextElement.STYLE_HIDDEN, align, attribute(tag, "value"));
                field.key = attribute(tag, "name");
                parsed.addElement(field);
            } else if(name.equals("input")) {
                TextElement box = this.element(TextElement.STYLE_BOX, align, attribute(tag, "value"));
                box.key = attribute(tag, "name");
                box.label = attribute(tag, "title");
                // A reload keeps what was typed.
                for(int i = 0; this.reloading && i < this.elements.size(); ++i) {
                    TextElement old = (TextElement)this.elements.elementAt(i);
                    // Boxes are matched by name against the page still held in elements.
                    if(old != null && old.style == TextElement.STYLE_BOX && old.key.equals(box.key)) {
                        box.text = old.text;
                    }
                }
                parsed.addElement(box);
            } else if(name.equals("img")) {
                TextElement picture = this.element(TextElement.STYLE_PLAIN, align, attribute(tag, "alt"));
                try {
                    // The image is fetched at once, on the loop thread, in the middle of the
                    // parse.
                    byte[] data = this.fetch(attribute(tag, "src"), null);
                    picture.image = Image.createImage(data, 0, data.length);
                } catch(Exception e) {
                    // The alt text stands in for an image that can't be had.
                }
                parsed.addElement(picture);
            } else if(name.equals("timer")) {
                // The value is in tenths of a second, and the task ticks every 500 ms.
                this.timer.setDelay(Integer.parseInt(attribute(tag, "value")) / 5);
            }
        }
        // Layout runs before the swap, so elements never holds unplaced items.
        this.layoutPage(parsed);
        // A reload keeps the selection and scroll position; a new page starts at the top with
        // nothing selected.
        if(!this.reloading) {
            this.selected = -1;
            this.scroll = 0;
        }
        this.elements = parsed;
    }

    private TextElement element(int style, int align, String text) {
        // Only links get the colour 0x0000CC; the other arguments are the same for every element.
        TextElement element = new TextElement(0, 0, 0xDDDDFF, style == TextElement.STYLE_HIGHLIGHT ? 0x0000CC : 0, this.font, align);
        element.style = style;
        element.text = text;
        return element;
    }

    /**
     * The value of name="value" in a tag, with its entities decoded; "" when it is missing.
     */
    static String attribute(String tag, String name) {
        // Finds only the form name="value" with a space before the name and double quotes. Adding
        // length + 3 skips the space, the name, '=' and the quote: for href that is the 7
        // characters of ' href="'.
        int start = tag.indexOf(" " + name + "=\"");
        if(start < 0) {
            return "";
        }
        start += name.length() + 3;
        return decode(tag.substring(start, tag.indexOf('"', start)));
    }

    /**
     * Replaces the five XML entities in one pass and copies any other '&' as it is. The output is
     * never scanned again, so "a&amp;lt;b" becomes "a&lt;b".
     */
    static String decode(String text) {
        String[] entities = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
        String chars = "&<>\"'";
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < text.length(); ++i) {
            int k = 0;
            while(k < entities.length && !text.startsWith(entities[k], i)) {
                ++k;
            }
            if(k < entities.length) {
                out.append(chars.charAt(k));
                // Skips the rest of the entity; the loop's ++i passes its last character.
                i += entities[k].length() - 1;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * Places the elements from below the title bar. Elements follow each other on a line; a
     * line break, an aligned element and an element that took more than one line end it.
     */
    private void layoutPage(Vector page) {
        int lineHeight = this.font.getHeight() + 2;
        int x = 0;
        // Content starts below the title bar, which paint draws font height + 4 tall.
        int y = this.font.getHeight() + 4;
        int lineBottom = y;
        for(int i = 0; i < page.size(); ++i) {
            TextElement element = (TextElement)page.elementAt(i);
            // A break, or a centred or right-aligned element that would follow others, moves down
            // to the next line.
            if(element == null || (element.align != TextElement.ALIGN_LEFT && x > 0)) {
                x = 0;
                y = lineBottom;
            }
            if(element == null) {
                continue;
            }
            element.setLocation(x, y);
            if(element.image != null) {
                element.setImage(element.image);
            } else {
                element.setText(element.text, lineHeight);
            }
            // lineBottom is the lowest bottom on the line so far, so a tall image pushes the next
            // line down.
            lineBottom = Math.max(lineBottom, element.bottom);
            if(element.align != TextElement.ALIGN_LEFT || element.bottom - element.top > lineHeight + 2) {
                x = 0;
                y = lineBottom;
            } else {
                x = element.right;
                y = element.top;
            }
        }
    }

    /**
     * The body that a button posts: the attributes of the page's boxes and hidden fields.
     */
    String formBody() {
        String body = "";
        for(int i = 0; i < this.elements.size(); ++i) {
            TextElement element = (TextElement)this.elements.elementAt(i);
            String attribute = element == null ? null : element.toAttribute();
            if(attribute != null) {
                // Attributes are joined by single spaces, and an element whose toAttribute gives
                // null adds nothing.
                body = body.length() == 0 ? attribute : body + " " + attribute;
            }
        }
        return body;
    }

    protected void keyPressed(int keyCode) {
        // handleKey's 0 leaves the key to the page, 1 to 3 are back, reload and return in the
        // order of the menu's labels, and any other value ends the handling.
        switch(this.handleKey(keyCode)) {
            case 0:
                break;
            case 1:
                this.back();
                return;
            case 2:
                this.reload();
                return;
            case 3:
                this.close();
                return;
            default:
                return;
        }
        switch(keyCode) {
            case -1:
                this.select(-1);
                break;
            case -2:
                this.select(1);
                break;
            case -5:
                this.activate();
                break;
            case -7:
                this.back();
                break;
        }
    }

    /**
     * Selects the previous or next interactive element and scrolls to keep it on screen.
     */
    private void select(int step) {
        // From -1, a step of 1 finds the first interactive element. If none lies that way,
        // selected stays as it was and the screen only repaints.
        for(int i = this.selected + step; i >= 0 && i < this.elements.size(); i += step) {
            TextElement element = (TextElement)this.elements.elementAt(i);
            if(element != null && element.isInteractive()) {
                this.selected = i;
                int top = this.font.getHeight() + 4;
                // Scrolls just enough: an element hidden under the title bar is brought up to its
                // lower edge, and one below the screen up to the bottom.
                if(element.top - this.scroll < top) {
                    this.scroll = element.top - top;
                } else if(element.bottom - this.scroll > SCREEN_HEIGHT) {
                    this.scroll = element.bottom - SCREEN_HEIGHT;
                }
                break;
            }
        }
        this.repaint();
    }

    /**
     * Follows the selected link, edits the selected box or posts the form of the selected button.
     */
    private void activate() {
        if(this.selected < 0) {
            return;
        }
        TextElement element = (TextElement)this.elements.elementAt(this.selected);
        switch(element.style) {
            case TextElement.STYLE_HIGHLIGHT:
                // Links are loaded with an empty query.
                this.load(element.key, "");
                break;
            case TextElement.STYLE_BOX:
                this.editing = element;
                // The box holds at least 32 characters, more if the text is already longer.
                TextBox editor = new TextBox(element.label, element.text, Math.max(32, element.text.length()), TextField.ANY);
                editor.addCommand(this.okCommand);
                editor.addCommand(new Command("取消", Command.CANCEL, 1));
                editor.setCommandListener(this);
                this.showDisplayable(editor);
                break;
            case TextElement.STYLE_BUTTON:
                // A button is pushed on history like a link, and the page's form goes to its
                // address as a POST.
                this.history.addElement(element.key);
                this.request(element.key, this.formBody());
                break;
        }
    }

    /**
     * OK writes the edited text back into its box; both commands return to the page.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(command == this.okCommand) {
            this.editing.text = ((TextBox)displayable).getString();
            // Laid out again, since the new text can change the box's size and move everything
            // after it.
            this.layoutPage(this.elements);
        }
        this.showDisplayable(this);
    }

    /**
     * Goes back a page; from the first page the owner canvas is shown again.
     */
    private void back() {
        if(this.history.size() > 1) {
            // The current address is dropped and the one before it is fetched again with GET, even
            // if it was first reached by a post.
            this.history.removeElementAt(this.history.size() - 1);
            this.request((String)this.history.lastElement(), null);
        } else {
            this.close();
        }
    }

    private void close() {
        // The timer is cancelled before the owner is shown again.
        this.timer.cancel();
        this.terminate();
        this.owner.showDisplayable(this.owner);
    }

    protected void paint(Graphics g) {
        int width = SCREEN_WIDTH;
        int height = SCREEN_HEIGHT;
        // Title bar height, the same offset at which layoutPage starts the content.
        int bar = this.font.getHeight() + 4;
        g.setFont(this.font);
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        // Taken once, so a single paint draws one page even if parse replaces elements meanwhile.
        Vector page = this.elements;
        for(int i = 0; i < page.size(); ++i) {
            TextElement element = (TextElement)page.elementAt(i);
            if(element != null) {
                element.draw(-this.scroll, g, i == this.selected);
            }
        }
        // The title bar is drawn after the elements, so it covers any that are scrolled up under
        // it.
        g.setColor(0x4F4F5F);
        g.fillRect(0, 0, width, bar);
        g.setColor(0xFFFFAF);
        g.drawString(this.title, 4, 2, Graphics.TOP | Graphics.LEFT);
        if(this.message != null) {
            // The message line sits one bar above the bottom, drawn in the title colour.
            g.fillRect(0, height - 2 * bar, width, bar);
            MainMenuCanvas.drawShadowText(this.message, 4, height - 2 * bar + 2, g);
        }
        // The menu is drawn last, over the page.
        super.screen.render(g, 2);
    }
}
