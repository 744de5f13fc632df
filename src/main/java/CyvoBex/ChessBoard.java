/*
 * Holds a checkers game and its rules. setVsComputer lays out the pieces, and beginTurn lists the
 * legal moves of the side to move. pressKey narrows that list one picked square at a time, and
 * finishMove passes the turn and checks for a loss or a draw. The static rules (generateMoves,
 * addJumps, hop, play) work on copies of a 64-square array, so the alpha-beta search in bestMove
 * leaves the shown board alone. step runs the computer's side and pressKey the keys, and turn
 * decides which of the two may change the board.
 */
package CyvoBex;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The checkers board. Red at the bottom is the player; white at the top is the computer or the
 * second player. Squares are numbered row * 8 + column from the top left, and pieces stand on the
 * dark squares, where row + column is odd. A square holds 0, or the side (RED or WHITE) times 1
 * for a man and 2 for a king.
 */
public class ChessBoard {
    static final int RED = 1;
    static final int WHITE = -1;
    static final int KING = 2;
    /**
     * Rounds before a draw; finishMove compares moveCount with twice this, so the game ends after
     * 240 moves.
     */
    static final int MAX_ROUNDS = 120;
    /**
     * Plies the computer looks ahead: bestMove plays the first and search takes the remaining
     * four.
     */
    static final int SEARCH_DEPTH = 5;

    /**
     * Decides the side that setVsComputer gives the first move.
     */
    public static boolean redFirst = true;
    public static boolean onlineMode = false;

    private Font font;
    int[] squares = new int[64];
    /**
     * RED or WHITE, the side to move; negated as the last step of finishMove.
     */
    int turn;
    // Moves made by both sides; a round is one move of each.
    int moveCount;
    boolean vsComputer;
    boolean over;
    // RED or WHITE once one has won, 0 for a draw.
    int winner;
    // Set by the 选择 that follows the end of the game.
    private boolean done;
    // Set by the keys so that the next step repaints.
    private boolean changed;
    // The legal moves of the side to move whose start matches path, each the squares it visits.
    private Vector moves;
    // The squares of the move being made: the taken piece first, then each square it jumped to.
    private int[] path = new int[16];
    /**
     * How many entries of path are in use; 0 before a piece is chosen.
     */
    private int pathLength;
    // The squares the cursor steps through: pieces that may move, or the taken piece's next squares.
    private int[] options = new int[0];
    /**
     * Index into options of the square framed in yellow; reset to 0 whenever options is rebuilt.
     */
    private int cursor;

    public ChessBoard(Font font) {
        this.font = font;
    }

    /**
     * Starts a new game, against the computer or for two players.
     */
    void setVsComputer(boolean vsComputer) {
        this.vsComputer = vsComputer;
        // Dark squares of rows 0 to 2 get white men and those of rows 5 to 7 get red men, 12 each,
        // and rows 3 and 4 start empty. E.g. square 1 is row 0, column 1, an odd sum, so it gets
        // WHITE.
        for(int sq = 0; sq < 64; ++sq) {
            int row = sq / 8;
            this.squares[sq] = (row + sq % 8) % 2 == 0 ? 0 : row < 3 ? WHITE : row > 4 ? RED : 0;
        }
        this.turn = redFirst ? RED : WHITE;
        this.moveCount = 0;
        this.over = false;
        this.done = false;
        // Fills moves and options, so the first key press already has pieces to step through.
        this.beginTurn(this.turn);
    }

    /**
     * Runs one frame: the computer moves on its turn. Returns true once the game is over and the
     * player has pressed 选择 on its result.
     */
    boolean step(MainMenuCanvas canvas) {
        // over is false here, so finishMove found WHITE at least one move and bestMove has a first
        // move to take. pressKey ignores keys on this turn, so the key thread stays off the board
        // during the search.
        if(!this.over && this.vsComputer && this.turn == WHITE) {
            // The player's move is drawn before the search starts.
            canvas.flushRepaint();
            // play returns a new array, so squares is replaced by the board after the move rather
            // than changed in place.
            this.squares = play(this.squares, bestMove(this.squares, WHITE, SEARCH_DEPTH));
            this.finishMove();
            this.changed = true;
        }
        if(this.changed) {
            this.changed = false;
            canvas.repaint();
        }
        return this.done;
    }

    /**
     * Takes a game key by its index: 0 上一个, 1 下一个, 2 选择, 3 取消. Keys are ignored on the
     * computer's turn, so the two threads never change the board at once.
     */
    void pressKey(int index) {
        if(this.over) {
            // After the game only 选择 counts: it sets done, which step hands back to its caller;
            // any other key clears it again.
            this.done = index == 2;
            return;
        }
        if((this.vsComputer && this.turn == WHITE) || this.options.length == 0) {
            return;
        }
        this.changed = true;
        switch(index) {
            case 0:
                // Adding length - 1 instead of subtracting 1 keeps the index from going negative:
                // with 3 options, cursor 0 steps back to 2.
                this.cursor = (this.cursor + this.options.length - 1) % this.options.length;
                break;
            case 1:
                this.cursor = (this.cursor + 1) % this.options.length;
                break;
            case 2: {
                int sq = this.options[this.cursor];
                // The first pick only chooses the piece. Each later pick moves it one hop on the
                // live board, taking the jumped piece and crowning at once, so the board shows a
                // jump chain as it is made.
                if(this.pathLength > 0) {
                    hop(this.squares, this.path[this.pathLength - 1], sq);
                }
                this.path[this.pathLength++] = sq;
                // Drops the moves that do not pass through the square just picked at this point of
                // the path.
                this.keepMatchingMoves();
                // A jump that can go on continues from where it landed.
                for(int i = 0; i < this.moves.size(); ++i) {
                    // A remaining move longer than the path has more squares to come, and
                    // updateOptions then offers each next square.
                    if(((int[])this.moves.elementAt(i)).length > this.pathLength) {
                        this.updateOptions();
                        return;
                    }
                }
                // Otherwise the path is a whole legal move, already applied to the board by hop.
                this.finishMove();
                break;
            }
            case 3:
                // Only a piece that has not moved yet can be let go.
                if(this.pathLength == 1) {
                    // Rebuilds moves from the unchanged board and clears the path, putting the
                    // cursor back on the list of pieces that can move.
                    this.beginTurn(this.turn);
                }
                break;
        }
    }

    /**
     * The score of the game just ended: only a win against the computer scores, 10 for each man
     * and 20 for each king left, plus the rounds left of the 120.
     */
    int getResult() {
        if(!this.vsComputer || this.winner != RED) {
            return 0;
        }
        // moveCount / 2 is the rounds played: after 40 moves, 120 - 20 = 100 rounds are left.
        int score = MAX_ROUNDS - this.moveCount / 2;
        for(int sq = 0; sq < 64; ++sq) {
            if(this.squares[sq] > 0) {
                // Only red pieces are positive: a man adds 1 * 10 and a king 2 * 10. A win with 5
                // men and 2 kings after 40 moves scores 100 + 50 + 40 = 190.
                score += this.squares[sq] * 10;
            }
        }
        return score;
    }

    private void finishMove() {
        if(MainMenuCanvas.soundOn) {
            // A short tone of 880 Hz for 80 ms, played once.
            new Sound(880, 80).play(1);
        }
        ++this.moveCount;
        // The moves of the side about to move are listed while turn still names the side that just
        // moved; whether that list is empty decides the game.
        this.beginTurn(-this.turn);
        // A side with no move left loses; the loss is checked before the draw.
        this.over = this.moves.isEmpty() || this.moveCount >= MAX_ROUNDS * 2;
        // turn has not been negated yet, so a side left without moves makes the side that just
        // moved the winner. With moves left, a game stopped at 240 moves is a draw with winner 0.
        this.winner = this.moves.isEmpty() ? this.turn : 0;
        // The turn passes last, as each thread acts only on its own side's turn.
        this.turn = -this.turn;
    }

    /**
     * Lists the legal moves of side on the shown board and empties the path, so options become the
     * start squares of those moves.
     */
    void beginTurn(int side) {
        this.moves = generateMoves(this.squares, side);
        this.pathLength = 0;
        this.updateOptions();
    }

    /**
     * Drops each move that is shorter than the path or has another square at the newest path
     * position. Earlier positions were checked on earlier picks, so the survivors match the whole
     * path. Walking backwards keeps a removal from skipping the next element.
     */
    private void keepMatchingMoves() {
        for(int i = this.moves.size() - 1; i >= 0; --i) {
            int[] move = (int[])this.moves.elementAt(i);
            if(move.length < this.pathLength || move[this.pathLength - 1] != this.path[this.pathLength - 1]) {
                this.moves.removeElementAt(i);
            }
        }
    }

    /**
     * Gathers the square at index pathLength of each remaining move, without duplicates and in
     * move order. These are the start squares while the path is empty and the next landing squares
     * afterwards.
     */
    private void updateOptions() {
        // 64 slots are enough, since every option is a different square.
        int[] found = new int[64];
        int count = 0;
        for(int i = 0; i < this.moves.size(); ++i) {
            int sq = ((int[])this.moves.elementAt(i))[this.pathLength];
            int k = 0;
            while(k < count && found[k] != sq) {
                ++k;
            }
            if(k == count) {
                found[count++] = sq;
            }
        }
        int[] options = new int[count];
        System.arraycopy(found, 0, options, 0, count);
        this.cursor = 0;
        this.options = options;
    }

    /**
     * The square dist steps from sq in direction d (0 up-left, 1 up-right, 2 down-left, 3
     * down-right), or -1 off the board.
     */
    private static int neighbour(int sq, int d, int dist) {
        // E.g. square 19 (row 2, column 3) in direction 1 at distance 2 gives row 0, column 5,
        // which is square 5. Direction 0 from square 8 (column 0) gives column -1 and so -1.
        int row = sq / 8 + (d < 2 ? -dist : dist);
        int col = sq % 8 + ((d & 1) == 0 ? -dist : dist);
        return row < 0 || row > 7 || col < 0 || col > 7 ? -1 : row * 8 + col;
    }

    /** Men go forward only, red up and white down; kings go both ways. */
    private static boolean canGo(int piece, int d) {
        // A positive piece is red and may take directions 0 and 1, up the board; white men take 2
        // and 3, down.
        return piece == KING || piece == -KING || (piece > 0) == (d < 2);
    }

    /**
     * Moves the piece on from to to, taking the piece jumped over, and crowns a man on the far row.
     */
    static void hop(int[] board, int from, int to) {
        int piece = board[from];
        board[from] = 0;
        // A row change of two is a jump, and the taken piece sits midway: a jump from 42 to 28
        // clears square 35.
        if(to / 8 - from / 8 == 2 || from / 8 - to / 8 == 2) {
            board[(from + to) / 2] = 0;
        }
        // Only men are crowned: piece *= 2 turns RED into KING and WHITE into -KING. A king on a
        // far row is no longer equal to RED or WHITE, so it is left as it is.
        if((piece == RED && to / 8 == 0) || (piece == WHITE && to / 8 == 7)) {
            piece *= KING;
        }
        board[to] = piece;
    }

    /**
     * The legal moves of side, each the squares the piece visits: only jumps when any jump is
     * possible, each jump going on while it can.
     */
    static Vector generateMoves(int[] board, int side) {
        Vector moves = new Vector();
        for(int sq = 0; sq < 64; ++sq) {
            // A product above 0 picks the pieces of side, men and kings alike.
            if(board[sq] * side > 0) {
                addJumps(board, new int[]{sq}, moves);
            }
        }
        // Jumps are compulsory: when any piece can jump, no simple move is listed.
        if(!moves.isEmpty()) {
            return moves;
        }
        for(int sq = 0; sq < 64; ++sq) {
            if(board[sq] * side <= 0) {
                continue;
            }
            for(int d = 0; d < 4; ++d) {
                int to = neighbour(sq, d, 1);
                // A simple move is one diagonal step onto an empty square, in a direction the
                // piece may go.
                if(to >= 0 && board[to] == 0 && canGo(board[sq], d)) {
                    moves.addElement(new int[]{sq, to});
                }
            }
        }
        return moves;
    }

    /**
     * Extends path, whose last square holds the jumping piece on board, by every jump open from
     * there. It recurses on the board after each jump, so a chain of jumps becomes one move, and
     * each way of finishing a chain is added to moves separately.
     */
    private static void addJumps(int[] board, int[] path, Vector moves) {
        int sq = path[path.length - 1];
        int piece = board[sq];
        boolean jumped = false;
        for(int d = 0; d < 4; ++d) {
            int to = neighbour(sq, d, 2);
            // The landing square must be on the board and empty, with an opposing piece between.
            // The product with piece is negative only for opposite signs, and distance 1 is on the
            // board whenever distance 2 is.
            if(to < 0 || board[to] != 0 || board[neighbour(sq, d, 1)] * piece >= 0 || !canGo(piece, d)) {
                continue;
            }
            jumped = true;
            int[] next = new int[path.length + 1];
            System.arraycopy(path, 0, next, 0, path.length);
            next[path.length] = to;
            // play copies board, so each direction tries its jump on its own copy and board stays
            // as it was for the next direction.
            int[] after = play(board, new int[]{sq, to});
            // Becoming a king ends the move.
            if(after[to] != piece) {
                moves.addElement(next);
            } else {
                addJumps(after, next, moves);
            }
        }
        // A path that got no further is a finished move. A bare start square of length 1 is never
        // added, so a piece with no jump adds nothing.
        if(!jumped && path.length > 1) {
            moves.addElement(path);
        }
    }

    /** Material from red's side: a man is worth 100, a king 160. */
    private static int material(int[] board) {
        int value = 0;
        for(int sq = 0; sq < 64; ++sq) {
            int piece = board[sq];
            // A king is ±2, so piece * 80 gives ±160, and a man gives ±100; red's pieces count as
            // plus.
            value += piece == KING || piece == -KING ? piece * 80 : piece * 100;
        }
        return value;
    }

    /**
     * Minimax with alpha-beta, from the side to move: a side with no move has lost, and the
     * sooner the worse.
     */
    private static int search(int[] board, int side, int depth, int alpha, int beta) {
        // Negamax: every value is from the view of side, so a child's value is negated for its
        // parent.
        Vector moves = generateMoves(board, side);
        if(moves.isEmpty()) {
            // -100000 - depth is lower the more plies were still left to search, so a loss that
            // comes sooner scores worse than a later one.
            return -100000 - depth;
        }
        if(depth == 0) {
            // Material is from red's side, so multiplying by side gives it from the view of the
            // side to move.
            return side * material(board);
        }
        // Stops once alpha reaches beta, as the opponent already has a better choice elsewhere.
        for(int i = 0; i < moves.size() && alpha < beta; ++i) {
            // The window is negated and swapped for the opponent.
            int value = -search(play(board, (int[])moves.elementAt(i)), -side, depth - 1, -beta, -alpha);
            if(value > alpha) {
                alpha = value;
            }
        }
        return alpha;
    }

    /**
     * Scores each move with search at depth - 1 and keeps the first of the highest-scoring ones;
     * the move list must not be empty. Passing -bestValue as the bound lets later moves stop early
     * once they can't beat the best so far. -Integer.MAX_VALUE rather than MIN_VALUE keeps the
     * negated bounds from overflowing.
     */
    static int[] bestMove(int[] board, int side, int depth) {
        Vector moves = generateMoves(board, side);
        int[] best = (int[])moves.elementAt(0);
        int bestValue = -Integer.MAX_VALUE;
        for(int i = 0; i < moves.size(); ++i) {
            int[] move = (int[])moves.elementAt(i);
            int value = -search(play(board, move), -side, depth - 1, -Integer.MAX_VALUE, -bestValue);
            if(value > bestValue) {
                bestValue = value;
                best = move;
            }
        }
        return best;
    }

    /**
     * Copies the board and applies each hop of move in turn: a move [a, b, c] jumps from a to b
     * and then from b to c. The given board is never changed.
     */
    static int[] play(int[] board, int[] move) {
        int[] after = new int[64];
        System.arraycopy(board, 0, after, 0, 64);
        for(int i = 1; i < move.length; ++i) {
            hop(after, move[i - 1], move[i]);
        }
        return after;
    }

    void draw(Graphics g) {
        int width = GameCanvasBase.SCREEN_WIDTH;
        int height = GameCanvasBase.SCREEN_HEIGHT;
        // The squares fit the width or the height left above the status line, whichever is
        // smaller, and left centres the board. E.g. a 176 by 208 screen with a 14-pixel font gives
        // min(176, 190) / 8 = 22 pixels per square and left 0.
        int size = Math.min(width, height - this.font.getHeight() - 4) / 8;
        int left = (width - size * 8) / 2;
        g.setFont(this.font);
        g.setColor(0xB3A8CA);
        g.fillRect(0, 0, width, height);
        for(int sq = 0; sq < 64; ++sq) {
            int x = left + sq % 8 * size;
            int y = sq / 8 * size;
            // Light where row + column is even, the squares that setVsComputer leaves empty.
            g.setColor((sq / 8 + sq % 8) % 2 == 0 ? 0xF0D9B5 : 0x8B5A2B);
            g.fillRect(x, y, size, size);
            int piece = this.squares[sq];
            if(piece == 0) {
                continue;
            }
            g.setColor(piece > 0 ? 0xD02020 : 0xF8F8F8);
            g.fillArc(x + 2, y + 2, size - 4, size - 4, 0, 360);
            g.setColor(0);
            g.drawArc(x + 2, y + 2, size - 5, size - 5, 0, 360);
            // A king is marked with a gold ring.
            if(piece == KING || piece == -KING) {
                g.setColor(0xFFD700);
                g.fillArc(x + size / 3, y + size / 3, size / 3, size / 3, 0, 360);
            }
        }
        // The frames are shown only while the player can act: green for the piece being moved,
        // yellow for the option under the cursor.
        boolean playerTurn = !this.over && !(this.vsComputer && this.turn == WHITE);
        if(playerTurn && this.pathLength > 0) {
            this.drawFrame(g, this.path[this.pathLength - 1], left, size, 0x00FF00);
        }
        if(playerTurn && this.options.length > 0) {
            this.drawFrame(g, this.options[this.cursor], left, size, 0xFFFF00);
        }
        String side = this.over ? "" : this.turn == RED ? "红方走棋" : this.vsComputer ? "电脑思考中" : "白方走棋";
        // Clamped so that after move 240 the line still reads round 120 and not 121.
        int round = Math.min(this.moveCount / 2 + 1, MAX_ROUNDS);
        MainMenuCanvas.drawShadowText(side + "  第" + round + "回合", 4, size * 8 + 2, g);
        if(this.over) {
            this.drawMessage(this.winner == 0 ? "和局" : this.vsComputer ? (this.winner == RED ? "你赢了" : "你输了")
                    : (this.winner == RED ? "红方胜" : "白方胜"), g);
        }
    }

    /**
     * Two nested rectangles make a frame two pixels wide inside the square's edge.
     */
    private void drawFrame(Graphics g, int sq, int left, int size, int color) {
        g.setColor(color);
        g.drawRect(left + sq % 8 * size, sq / 8 * size, size - 1, size - 1);
        g.drawRect(left + sq % 8 * size + 1, sq / 8 * size + 1, size - 3, size - 3);
    }

    /**
     * A message box in the middle of the screen.
     */
    void drawMessage(String text, Graphics g) {
        g.setFont(this.font);
        // The box is 8 pixels wider than the text on each side and 6 pixels taller above and
        // below, which is where drawString puts the text.
        int width = this.font.stringWidth(text) + 16;
        int height = this.font.getHeight() + 12;
        int x = (GameCanvasBase.SCREEN_WIDTH - width) / 2;
        int y = (GameCanvasBase.SCREEN_HEIGHT - height) / 2;
        g.setColor(0x4F4F5F);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFAF);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawString(text, x + 8, y + 6, Graphics.TOP | Graphics.LEFT);
    }
}
