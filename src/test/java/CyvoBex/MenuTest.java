/*
 * Drives the main menu and its screens by key codes and form commands, and reads the results from
 * the menu's private fields through Phone.field. Each test returns to the open main menu in state
 * 21, because the next test's atMenu waits for it. Tests that change shared statics such as
 * soundOn, redFirst, onlineMode or keyCodes put them back at the end, since menu and those statics
 * last across tests. The exit test restarts CatMID in the same emulator to show that settings and
 * the ranking are read back from storage.
 */
package CyvoBex;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The start, the main menu, settings, help, the local ranking, the score form and 退出.
 */
public class MenuTest extends Phone {

    @Test
    public void startEndsInTheOpenMainMenuOnTheLoadedBackground() throws Exception {
        // Phone's start has already passed the loading canvas, so the menu is current and its
        // background is loaded.
        assertSame(menu, Phone.current());
        assertNotNull(Phone.field(menu, "backgroundImage"));
        assertEquals(220, GameCanvasBase.SCREEN_HEIGHT);
    }

    @Test
    public void menuMovesAndTheLeftSoftKeyChooses() throws Exception {
        Phone.choose(menu, 2);
        // Item 2 opens the settings in state 3 and closes the menu; -6 goes back so that the next
        // test finds the main menu.
        assertEquals(3, Phone.state(menu));
        assertFalse(menu.screen.isOpen());
        menu.keyPressed(-6);
    }

    @Test
    public void settingsRebindKeysToggleAndReturn() throws Exception {
        Phone.choose(menu, 2);
        // -5, pressed between the two -7 presses, is stored as keyCodes[0].
        menu.keyPressed(-7);
        menu.keyPressed(-5);
        menu.keyPressed(-7);
        assertEquals(-5, ((int[])Phone.field(menu, "keyCodes"))[0]);
        // Four presses of -2 reach the line where -7 turns soundOn off; one more press reaches the
        // line for redFirst.
        for(int i = 0; i < 4; ++i) {
            menu.keyPressed(-2);
        }
        menu.keyPressed(-7);
        assertFalse(MainMenuCanvas.soundOn);
        menu.keyPressed(-2);
        menu.keyPressed(-7);
        assertFalse(ChessBoard.redFirst);
        menu.keyPressed(-6);
        assertEquals(21, Phone.state(menu));
        ((int[])Phone.field(menu, "keyCodes"))[0] = -3;
        MainMenuCanvas.soundOn = true;
        ChessBoard.redFirst = true;
    }

    @Test
    public void helpFormAndBack() throws Exception {
        Phone.choose(menu, 3);
        Phone.shown(HelpForm.class);
        Phone.command("了解");
        Phone.shown(MainMenuCanvas.class);
    }

    @Test
    public void localRankingScrollsAndAnyOtherKeyReturns() throws Exception {
        // With onlineMode off, item 4 shows the local ranking in state 5 instead of the portal's
        // page.
        ChessBoard.onlineMode = false;
        Phone.choose(menu, 4);
        assertEquals(5, Phone.state(menu));
        // -2 and -1 scroll and stay in state 5; -5, like any other key, leaves it.
        menu.keyPressed(-2);
        menu.keyPressed(-1);
        assertEquals(5, Phone.state(menu));
        menu.keyPressed(-5);
        assertEquals(21, Phone.state(menu));
    }

    @Test
    public void scoreFormSavesLocallyAtItsRankOrCancels() throws Exception {
        ChessBoard.onlineMode = false;
        // The form can be shown without playing a game; its first item states the score passed in.
        menu.showDisplayable(new ScoreUploadForm(menu, 150));
        ScoreUploadForm form = (ScoreUploadForm)Phone.shown(ScoreUploadForm.class);
        assertEquals("您的得分:150分", ((StringItem)form.get(0)).getText());
        ((TextField)form.get(1)).setString("小明");
        // The choice group at item 3 is expected to start on index 1. With onlineMode off, 确定
        // saves the score locally and opens the ranking in state 5.
        assertEquals(1, ((ChoiceGroup)form.get(3)).getSelectedIndex());
        Phone.command("确定");
        Phone.shown(MainMenuCanvas.class);
        assertEquals(5, Phone.state(menu));
        String[] names = (String[])Phone.field(menu, "playerNames");
        int[] scores = (int[])Phone.field(menu, "scores");
        // If the name is missing, the index runs past the array and the test fails with an
        // exception.
        int rank = 0;
        while(!names[rank].equals("小明")) {
            ++rank;
        }
        assertEquals(150, scores[rank]);
        // Equal scores go above older ones, so the entry just above the new 150 must be strictly
        // higher.
        assertTrue(rank == 0 || scores[rank - 1] > 150);
        // Saving also keeps the name as PlayerInfo.nickname.
        assertEquals("小明", PlayerInfo.nickname);
        menu.keyPressed(-5);

        menu.showDisplayable(new ScoreUploadForm(menu, 99));
        Phone.shown(ScoreUploadForm.class);
        Phone.command("取消");
        Phone.shown(MainMenuCanvas.class);
    }

    @Test
    public void rankingInsertsEqualScoresAboveAndDropsScoresBelowAllTen() throws Exception {
        ChessBoard.onlineMode = false;
        String[] names = (String[])Phone.field(menu, "playerNames");
        int[] scores = (int[])Phone.field(menu, "scores");
        // Ten entries from 100 down to 10 fill the table: p0 has 100, p2 has 80 and p8 has 20.
        for(int i = 0; i < 10; ++i) {
            names[i] = "p" + i;
            scores[i] = 100 - i * 10;
        }
        // 80 ties with p2 and goes above it at index 2, so p2 to p8 move down one place and p9's
        // 10 drops off the end.
        menu.recordScore("new", 80);
        menu.keyPressed(-5);
        assertEquals("new", names[2]);
        assertEquals("p2", names[3]);
        assertEquals("p8", names[9]);
        // 5 is below the last score, now p8's 20, so nothing changes.
        menu.recordScore("low", 5);
        menu.keyPressed(-5);
        assertEquals("p8", names[9]);
        // An empty name is stored as 玩家. Each recordScore shows the ranking, so -5 leaves it.
        menu.recordScore("", 200);
        assertEquals("玩家", names[0]);
        menu.keyPressed(-5);
    }

    @Test
    public void choiceMenuKeyResults() throws Exception {
        ChoiceMenu choices = new ChoiceMenu(new String[]{"a", "b", "c"}, Image.createImage("/mbk.png"),
                Image.createImage("/msl.png"), Font.getDefaultFont());
        // While the menu is closed, -1 and -7 give 0; opening it with -6 and moving inside it give
        // -1.
        assertEquals(0, choices.handleKey(-1));
        assertEquals(0, choices.handleKey(-7));
        assertEquals(-1, choices.handleKey(-6));
        assertEquals(-1, choices.handleKey(-1));
        assertEquals(-1, choices.handleKey(-5));
        // The second -6 is the only press here that closes the menu with a non-negative result;
        // after -2, -7 closes it with -1 instead.
        assertEquals(3, choices.handleKey(-6));
        assertFalse(choices.isOpen());
        choices.handleKey(-6);
        choices.handleKey(-2);
        assertEquals(-1, choices.handleKey(-7));
        assertFalse(choices.isOpen());
        assertEquals(-1, choices.handleKey(-6));
        assertEquals(1, choices.handleKey(-10));
    }

    @Test
    public void exitSavesTheRecordsAndTheNextStartLoadsThem() throws Exception {
        ((int[])Phone.field(menu, "keyCodes"))[3] = 35;
        MainMenuCanvas.soundOn = false;
        ChessBoard.redFirst = false;
        ChessBoard.onlineMode = true;
        WmlPage.accountId = "7";
        ((String[])Phone.field(menu, "playerNames"))[9] = "last";
        Phone.choose(menu, 6);
        // Item 6 exits the MIDlet, which leaves CatMID.instance null.
        assertNull(CatMID.instance);

        // The defaults are written back before the restart, so values that differ from them
        // afterwards can only come from storage.
        MainMenuCanvas.soundOn = true;
        ChessBoard.redFirst = true;
        ChessBoard.onlineMode = false;
        WmlPage.accountId = "";
        MainMenuCanvas old = menu;
        // menu now points to the new canvas, which every later test uses.
        menu = Phone.restart();
        assertNotSame(old, menu);
        assertEquals(35, ((int[])Phone.field(menu, "keyCodes"))[3]);
        assertFalse(MainMenuCanvas.soundOn);
        assertFalse(ChessBoard.redFirst);
        assertTrue(ChessBoard.onlineMode);
        assertEquals("7", WmlPage.accountId);
        assertEquals("last", ((String[])Phone.field(menu, "playerNames"))[9]);
        ((int[])Phone.field(menu, "keyCodes"))[3] = -2;
        MainMenuCanvas.soundOn = true;
        ChessBoard.redFirst = true;
        ChessBoard.onlineMode = false;
        WmlPage.accountId = "";
    }
}
