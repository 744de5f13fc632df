/*
 * Exercises WmlPage's loading and showing of WML cards against a Portal server started on this
 * machine for the class. It also checks the parser, the form body and the reload timer on pages
 * built without the network. Browsing tests open a menu item, and loaded then polls until the page
 * has no message and has the wanted title, because fetching finishes after the key press returns.
 * Tests that turn onlineMode on turn it off again. The test that stops the portal starts a new one
 * on the same port, and that new one forgets every account and score.
 */
package CyvoBex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import portal.Portal;

/**
 * 游戏快车, the online ranking and the score upload, against the portal stand-in.
 */
public class WmlPageTest extends Phone {
    static HttpServer portal;
    static int port;

    @BeforeClass
    public static void startPortal() throws Exception {
        // The port is whatever follows the last colon of Portal-URL, so a URL ending in :8080
        // gives 8080; the property must therefore end with its port.
        port = Integer.parseInt(CatMID.instance.getAppProperty("Portal-URL").replaceAll(".*:", ""));
        portal = Portal.start(port);
    }

    @AfterClass
    public static void stop() {
        // With a delay of 0, the server closes at once without waiting for open exchanges.
        portal.stop(0);
    }

    static WmlPage open(int item, String title) throws Exception {
        Phone.choose(menu, item);
        WmlPage page = (WmlPage)Phone.shown(WmlPage.class);
        loaded(page, title);
        return page;
    }

    static void loaded(final WmlPage page, final String title) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // A title match alone is not enough: the message must also be clear, and on a
                // failed load it holds the error.
                return page.message == null && page.title.equals(title);
            }
        });
    }

    static String text(WmlPage page) {
        String text = "";
        // A null element stands for a line break, as the parse test shows for <br/>.
        for(int i = 0; i < page.elements.size(); ++i) {
            TextElement element = (TextElement)page.elements.elementAt(i);
            text += element == null ? "\n" : element.text;
        }
        return text;
    }

    static WmlPage blankPage() throws Exception {
        // This page is not loaded from anywhere; the tests fill it by calling parse.
        return new WmlPage(CatMID.instance, menu, Image.createImage("/mbk.png"), Image.createImage("/msl.png"));
    }

    @Test
    public void homePageFollowsLinksPostsTheBoxAndReloadsOnItsTimer() throws Exception {
        final WmlPage page = open(5, "游戏快车");
        // -2 then -5 follows the first link, to the ranking; -7 there returns to the home page.
        page.keyPressed(-2);
        page.keyPressed(-5);
        loaded(page, "排行榜");
        page.keyPressed(-7);
        loaded(page, "游戏快车");
        // Two presses of -2 reach the nickname box. -5 opens it as a TextBox, whose 确定 writes the
        // text back.
        page.keyPressed(-2);
        page.keyPressed(-2);
        page.keyPressed(-5);
        ((TextBox)Phone.shown(TextBox.class)).setString("小红");
        Phone.command("确定");
        Phone.shown(WmlPage.class);
        // The next element is the 保存 button, whose post carries the box, so the portal answers
        // with the saved nickname.
        page.keyPressed(-2);
        page.keyPressed(-5);
        loaded(page, "昵称");
        assertTrue(text(page).indexOf("昵称已保存: 小红") >= 0);
        page.keyPressed(-7);
        loaded(page, "游戏快车");
        // The portal's home page shows its request count and sets a timer. The text therefore
        // changes with no key pressed only when the timer has reloaded the page.
        final String shown = text(page);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return page.message == null && !text(page).equals(shown);
            }
        });
        // -7 on the home page leaves for the main menu.
        page.keyPressed(-7);
    }

    @Test
    public void onlineRankingIsThePortals() throws Exception {
        // With onlineMode on, item 4 loads the portal's ranking instead of the local ranking that
        // MenuTest sees.
        ChessBoard.onlineMode = true;
        WmlPage page = open(4, "排行榜");
        assertTrue(text(page).indexOf("积分排行") >= 0);
        page.keyPressed(-7);
        ChessBoard.onlineMode = false;
    }

    @Test
    public void uploadedScoreIsListedUnderTheNickname() throws Exception {
        WmlPage page = open(5, "游戏快车");
        // Element 12 is the value of the home page's nickname box: 玩家 followed by the account
        // number, or a nickname saved by an earlier test.
        String nickname = ((TextElement)page.elements.elementAt(12)).text;
        page.keyPressed(-7);
        Phone.shown(MainMenuCanvas.class);
        ChessBoard.onlineMode = true;
        // In online mode, 确定 uploads the score and shows the portal's ranking. Portal lists each
        // entry as its position, ". ", the nickname, a space and the score.
        menu.showDisplayable(new ScoreUploadForm(menu, 4321));
        Phone.shown(ScoreUploadForm.class);
        Phone.command("确定");
        page = (WmlPage)Phone.shown(WmlPage.class);
        loaded(page, "排行榜");
        assertTrue(text(page).indexOf(". " + nickname + " 4321") >= 0);
        page.keyPressed(-7);
        ChessBoard.onlineMode = false;
    }

    @Test
    public void tokensAreGivenSentBackAndKeptAfterExit() throws Exception {
        // Cleared so that the portal treats the page as new and hands out an account and token in
        // its reply headers.
        WmlPage.accountId = "";
        WmlPage.mkmbToken = "";
        open(5, "游戏快车").keyPressed(-7);
        String account = WmlPage.accountId;
        String token = WmlPage.mkmbToken;
        assertTrue(account.length() > 0 && token.length() > 0);
        Phone.shown(MainMenuCanvas.class);
        // The second visit sends both back. The portal issues new ones only for a missing or
        // unmatched pair, so the token must stay the same.
        open(5, "游戏快车").keyPressed(-7);
        assertEquals(token, WmlPage.mkmbToken);

        Phone.shown(MainMenuCanvas.class);
        // Exit saves the pair, and the restart reads it back after both have been cleared in
        // memory.
        Phone.choose(menu, 6);
        WmlPage.accountId = "";
        WmlPage.mkmbToken = "";
        menu = Phone.restart();
        assertEquals(account, WmlPage.accountId);
        assertEquals(token, WmlPage.mkmbToken);
    }

    @Test
    public void portalDownShowsTheErrorLineAndBackReturnsToTheMenu() throws Exception {
        // With the portal stopped, the page's message becomes 连接失败 instead of a loaded card.
        portal.stop(0);
        Phone.choose(menu, 5);
        final WmlPage page = (WmlPage)Phone.shown(WmlPage.class);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return "连接失败".equals(page.message);
            }
        });
        page.keyPressed(-7);
        Phone.shown(MainMenuCanvas.class);
        // A new Portal starts empty, so the stored account and token no longer match, and the next
        // visit gets new ones.
        portal = Portal.start(port);
    }

    @Test
    public void readsEachElementKindWithEntitiesAndAlignment() throws Exception {
        WmlPage page = blankPage();
        // One card holding every element kind, with entities in both attributes and text, all of
        // which must come out decoded.
        page.parse("<?xml version=\"1.0\"?><wml><card title=\"A&amp;B\"><p align=\"center\">x &lt;y&gt;</p>"
                + "<p align=\"right\">r</p><p>t<br/><a href=\"/l\">link</a><input name=\"n\" value=\"v&quot;&apos;\" title=\"T\"/>"
                + "<anchor>go<go href=\"/g\"><postfield name=\"h\" value=\"1\"/></go></anchor>"
                + "<img src=\"/logo.png\" alt=\"logo\"/><img src=\"/none\" alt=\"none\"/><timer value=\"30\"/></p></card></wml>");
        assertEquals("A&B", page.title);
        TextElement centred = (TextElement)page.elements.elementAt(1);
        assertEquals("x <y>", centred.text);
        // A centred line has equal margins, so left + right is the screen width, give or take 1
        // from halving an odd leftover.
        assertTrue(Math.abs(centred.left + centred.right - GameCanvasBase.SCREEN_WIDTH) <= 1);
        // A right-aligned line ends at the screen's right edge.
        assertEquals(GameCanvasBase.SCREEN_WIDTH, ((TextElement)page.elements.elementAt(4)).right);
        // From element 7 on, in order: the text t, the <br/> as null, the link, the input box, the
        // postfield as a hidden field, the anchor's button, and the two images shown by their alt
        // text.
        int[] styles = {TextElement.STYLE_PLAIN, -1, TextElement.STYLE_HIGHLIGHT, TextElement.STYLE_BOX,
                TextElement.STYLE_HIDDEN, TextElement.STYLE_BUTTON, TextElement.STYLE_PLAIN, TextElement.STYLE_PLAIN};
        String[] keys = {null, null, "/l", "n", "h", "/g", null, null};
        String[] texts = {"t", null, "link", "v\"'", "1", "go", "logo", "none"};
        for(int i = 0; i < styles.length; ++i) {
            TextElement element = (TextElement)page.elements.elementAt(7 + i);
            if(styles[i] < 0) {
                assertNull(element);
                continue;
            }
            assertEquals(styles[i], element.style);
            assertEquals(keys[i], element.key);
            assertEquals(texts[i], element.text);
        }
        assertEquals("T", ((TextElement)page.elements.elementAt(10)).label);
        assertNotNull(((TextElement)page.elements.elementAt(13)).image);
        // The second image yields no picture and keeps only its alt text.
        assertNull(((TextElement)page.elements.elementAt(14)).image);
        // The timer's value of 30 is expected to leave 6 ticks on the page's timer object.
        assertEquals(6, ((Integer)Phone.field(Phone.field(page, "timer"), "ticksLeft")).intValue());
    }

    @Test
    public void buttonPostsTheBoxesAndHiddenFieldsJoinedBySpaces() throws Exception {
        WmlPage page = blankPage();
        page.parse("<wml><card title=\"f\"><p><input name=\"a\" value=\"1\"/><input name=\"b\" value=\"x&quot;y\"/>"
                + "<anchor>s<go href=\"/g\"><postfield name=\"c\" value=\"3\"/></go></anchor></p></card></wml>");
        // Inputs and postfields alike become name="value" pairs joined by single spaces. A double
        // quote inside a value turns into a single quote, so it cannot end the quoted value early;
        // this is the form Portal's /nick pattern reads.
        assertEquals("a=\"1\" b=\"x'y\" c=\"3\"", page.formBody());
    }

    @Test
    public void timerCountsItsTicksDownThenReloadsOnce() throws Exception {
        final int[] reloads = {0};
        WmlPage page = new WmlPage(CatMID.instance, menu, Image.createImage("/mbk.png"), Image.createImage("/msl.png")) {
            // Counts calls instead of fetching, so the test can see each reload.
            void reload() {
                ++reloads[0];
            }
        };
        PeriodicTask task = new PeriodicTask(page);
        task.cancel();
        task.setDelay(2);
        task.run();
        task.setDelay(9);
        task.run();
        assertTrue(task.isFired());
        assertEquals(0, reloads[0]);
        // Four runs in all give exactly one reload, after which isFired is false again, so the
        // timer does not keep reloading.
        task.run();
        task.run();
        assertEquals(1, reloads[0]);
        assertFalse(task.isFired());
    }
}
