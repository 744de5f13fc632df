/*
 * Plays checkers through the running emulator, and checks the rules directly on ChessBoard's
 * static move code. The game tests start a game from the main menu with startGame and overwrite
 * its squares and side with setUp. They then press keys and poll the shared board with
 * waitForMoves or waitForOver, because the computer's reply and the end of a game show up only
 * after the key calls return. The rule tests build a bare 64-square array with position and
 * square, then call generateMoves, hop, play or bestMove with no screen at all. Each game test
 * ends with a key press after the game is over, so that Phone's atMenu finds the main menu again.
 */
package CyvoBex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The games against the computer and for two players, the in-game menu, and the rules under them.
 */
public class ChessBoardTest extends Phone {
    /**
     * R and W are the piece values of the two sides; a king is the side value times KING, as the
     * crowning and two-player tests check.
     */
    static final int R = ChessBoard.RED;
    static final int W = ChessBoard.WHITE;

    /** Starts the game of menu item 0 or 1 and waits for the board. */
    static ChessBoard startGame(int item) throws Exception {
        // Item 0 starts the game against the computer and item 1 the two-player game; state 22 is
        // the state these tests wait for as the game's screen.
        Phone.choose(menu, item);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state(menu) == 22;
            }
        });
        return (ChessBoard)Phone.field(menu, "board");
    }

    /** Puts the given pieces on the board, with side to move. */
    static void setUp(ChessBoard board, int side, int[] pieces) {
        // The new array replaces the squares outright; moveCount, over and winner keep whatever
        // values they had.
        board.squares = position(pieces);
        board.beginTurn(side);
        board.turn = side;
    }

    /** A board holding the given pieces, each a square and its content. */
    static int[] position(int[] pieces) {
        // Every square starts at 0, which the tests use as empty; a square given twice keeps its
        // last content.
        int[] board = new int[64];
        for(int i = 0; i < pieces.length; i += 2) {
            board[pieces[i]] = pieces[i + 1];
        }
        return board;
    }

    /**
     * Gives a row-major index from 0 to 63, so square(5, 2) is 5 * 8 + 2 = 42. Red men move toward
     * row 0 and white men toward row 7, as the crowning tests show.
     */
    static int square(int row, int col) {
        return row * 8 + col;
    }

    static void waitForOver(final ChessBoard board) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return board.over;
            }
        });
    }

    @Test
    public void wonGameAgainstTheComputerOpensTheScoreForm() throws Exception {
        ChessBoard board = startGame(0);
        // The test assumes that two presses of -1 play red's first generated move, since it checks
        // the computer's answer against that position; after round i the count is 2i + 2 moves.
        for(int i = 0; i < 3; ++i) {
            int[] before = (int[])board.squares.clone();
            int[] afterRed = ChessBoard.play(before, (int[])ChessBoard.generateMoves(before, R).elementAt(0));
            menu.keyPressed(-1);
            menu.keyPressed(-1);
            waitForMoves(2 * i + 2);
            Vector answers = ChessBoard.generateMoves(afterRed, W);
            // The computer's choice is not fixed, so the check passes if any white answer turns
            // afterRed into the squares shown.
            boolean legal = false;
            for(int k = 0; k < answers.size(); ++k) {
                legal |= Arrays.equals(ChessBoard.play(afterRed, (int[])answers.elementAt(k)), board.squares);
            }
            assertTrue(legal);
        }
        // Red's man at (5, 2) must jump (4, 3) to (3, 4), which takes white's last piece, so white
        // has nothing to move and red wins.
        setUp(board, R, new int[]{square(5, 2), R, square(4, 3), W});
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        waitForOver(board);
        assertEquals(R, board.winner);
        menu.keyPressed(-1);
        ScoreUploadForm form = (ScoreUploadForm)Phone.shown(ScoreUploadForm.class);
        // 127 is getResult's sum for this win: the one red man left plus the rounds still left
        // after the seven moves made, counted as in the score test below.
        assertEquals("您的得分:127分", ((StringItem)form.get(0)).getText());
        Phone.command("取消");
        Phone.shown(MainMenuCanvas.class);
    }

    @Test
    public void twoPlayerGameTakesTurnsFromTheKeysToItsWinner() throws Exception {
        ChessBoard board = startGame(1);
        // Red's only move is the man at (7, 0) stepping to (6, 1). White's man at (5, 2) must then
        // jump it to (7, 0), which crowns the man and leaves red with no piece.
        setUp(board, R, new int[]{square(7, 0), R, square(5, 2), W, square(0, 1), W});
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        assertEquals(W, board.turn);
        assertEquals(R, board.squares[square(6, 1)]);
        menu.keyPressed(-4);
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        assertTrue(board.over);
        assertEquals(W, board.winner);
        assertEquals(W * ChessBoard.KING, board.squares[square(7, 0)]);
        // A two-player win scores 0, as the score test expects for every game not played against
        // the computer.
        assertEquals(0, board.getResult());
        menu.keyPressed(-1);
    }

    @Test
    public void inGameMenuStopsTheGameAndItsChoicesAct() throws Exception {
        final ChessBoard board = startGame(0);
        // The menu opens before the computer's side is put to move, so a moveCount still at 0
        // after 300 ms shows that the open menu holds the computer back.
        menu.keyPressed(-6);
        assertTrue(menu.screen.isOpen());
        setUp(board, W, new int[]{square(5, 2), R, square(2, 1), W});
        Thread.sleep(300);
        assertEquals(0, board.moveCount);
        menu.keyPressed(-7);
        assertFalse(menu.screen.isOpen());
        waitForMoves(1);

        // Going to the settings (state 3) and back with -6 returns to the same game in state 22.
        Phone.choose(menu, 2);
        assertEquals(3, Phone.state(menu));
        menu.keyPressed(-6);
        assertEquals(22, Phone.state(menu));

        // Item 0 in a game starts a new one. The test polls the old board object, so it expects
        // the new game to reuse that object, reset to moveCount 0 with a red man back on (5, 0).
        Phone.choose(menu, 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return board.moveCount == 0;
            }
        });
        assertEquals(R, board.squares[square(5, 0)]);
        // Marking the game over lets the -1 press leave the game, as it does after a real end.
        board.over = true;
        menu.keyPressed(-1);
    }

    /**
     * Compares for equality, so if the count passes without ever resting at count, the wait times
     * out.
     */
    static void waitForMoves(final int count) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((ChessBoard)Phone.field(menu, "board")).moveCount == count;
            }
        });
    }

    @Test
    public void aPossibleJumpMustBeTakenAndGoesOnWhileItCan() {
        // Red's man at (5, 2) jumps (4, 3) to (3, 4) and then (2, 3) to (1, 2). Because a capture
        // exists, the plain steps of the man at (5, 6) are not generated, and the two jumps form
        // one move that lists every square the man stands on.
        int[] board = position(new int[]{square(5, 2), R, square(4, 3), W, square(2, 3), W, square(5, 6), R});
        Vector moves = ChessBoard.generateMoves(board, R);
        assertEquals(1, moves.size());
        assertArrayEquals(new int[]{square(5, 2), square(3, 4), square(1, 2)}, (int[])moves.elementAt(0));
    }

    @Test
    public void crowningEndsTheMoveAndAKingMovesBack() {
        int[] board = position(new int[]{square(2, 1), R, square(1, 2), W, square(1, 4), W});
        Vector moves = ChessBoard.generateMoves(board, R);
        assertEquals(1, moves.size());
        // Landing on row 0 crowns the man and ends the move, although a king could jump (1, 4) on
        // to (2, 5).
        assertArrayEquals(new int[]{square(2, 1), square(0, 3)}, (int[])moves.elementAt(0));
        ChessBoard.hop(board, square(2, 1), square(0, 3));
        assertEquals(R * ChessBoard.KING, board[square(0, 3)]);
        // hop must also have cleared (1, 2). Otherwise the king would have a forced jump over it
        // to the empty (2, 1) instead of these two backward steps.
        board[square(1, 4)] = 0;
        moves = ChessBoard.generateMoves(board, R);
        assertEquals(2, moves.size());
        assertEquals(square(1, 2), ((int[])moves.elementAt(0))[1]);
        assertEquals(square(1, 4), ((int[])moves.elementAt(1))[1]);
    }

    @Test
    public void aSideWithNoMoveLosesAndRound120Draws() {
        ChessBoard board = new ChessBoard(null);
        board.setVsComputer(false);
        // White's only man, at (1, 0), is walled in: its step to (2, 1) and its jump over that man
        // to (3, 2) are both blocked.
        setUp(board, R, new int[]{square(5, 0), R, square(1, 0), W, square(2, 1), R, square(3, 2), R});
        board.pressKey(1);
        board.pressKey(1);
        board.pressKey(2);
        board.pressKey(2);
        assertTrue(board.over);
        assertEquals(R, board.winner);

        board.setVsComputer(false);
        // This is one move short of MAX_ROUNDS * 2, so the next move completes the last round, and
        // the game ends as a draw with winner 0.
        board.moveCount = ChessBoard.MAX_ROUNDS * 2 - 1;
        board.pressKey(2);
        board.pressKey(2);
        assertTrue(board.over);
        assertEquals(0, board.winner);
    }

    @Test
    public void scoreCountsMenKingsAndRoundsLeftOnlyForAWinAgainstTheComputer() {
        ChessBoard board = new ChessBoard(null);
        board.setVsComputer(true);
        // One man, one king and 20 moves, which make 10 rounds. The expected 10 + 20 + MAX_ROUNDS
        // - 10 counts 10 for the man, 20 for the king and the rounds still left.
        setUp(board, R, new int[]{square(3, 0), R, square(6, 1), R * ChessBoard.KING, square(0, 1), W});
        board.moveCount = 20;
        board.winner = R;
        assertEquals(10 + 20 + ChessBoard.MAX_ROUNDS - 10, board.getResult());
        board.winner = W;
        assertEquals(0, board.getResult());
        board.vsComputer = false;
        board.winner = R;
        assertEquals(0, board.getResult());
    }

    @Test
    public void computerSearchesPastTheMoveThatLosesAPiece() {
        // Stepping to (3, 3) would let red's man at (4, 2) jump it and land on the emptied (2, 4),
        // so only a search that looks at red's reply picks (3, 5).
        int[] board = position(new int[]{square(2, 4), W, square(4, 2), R, square(7, 0), R});
        assertArrayEquals(new int[]{square(2, 4), square(3, 5)}, ChessBoard.bestMove(board, W, ChessBoard.SEARCH_DEPTH));
    }
}
