/*
 * Drives the board game's front end on a single canvas: update and keyPressed both dispatch on
 * screenState to run the chooser menu, the board, a key and option editor, and a ten-entry local
 * ranking. In menu and game states a key first goes through handleKey; a nonzero choice switches
 * state or opens another displayable, otherwise the key is looked up in keyCodes and its index is
 * sent to the board. Key bindings, the sound and first-move flags, two WmlPage strings, the online
 * flag and the ranking are written as one record by saveRecords and read back in the same field
 * order by loadRecords. A finished game with a positive result opens a score-upload form, after
 * which the canvas is back in menu state.
 */
package CyvoBex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main menu, game board, settings and local ranking screens, switched by screenState. The states
 * are 21 menu, 22 game, 1 and 2 one-frame starts of a game, 3 settings and 5 ranking. The MODE_ and
 * MENU_ values match the choices returned by handleKey and the states they lead to.
 */
public class MainMenuCanvas
extends GameCanvasBase {
    public static final int MODE_VS_COMPUTER = 1;
    public static final int MODE_TWO_PLAYER = 2;
    public static final int MENU_SETTINGS = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_RANKING = 5;
    public static final int MENU_FAST_CAR = 6;
    public static final int MENU_EXIT = 7;
    private String[] menuItems;
    /**
     * Four key bindings indexed like optionNames; the index of a matching code is what keyPressed
     * passes to board.pressKey, and the settings editor overwrites entries in place.
     */
    private int[] keyCodes;
    private String[] optionNames;
    /**
     * Result of the last finished game as returned by board.getResult; only a value above zero
     * leads to the upload form.
     */
    private int score;
    /**
     * Store name shared by loadRecords and saveRecords; it only ever needs one record.
     */
    private String recordStoreName;
    private ChessBoard board;
    /**
     * Parallel to playerNames: ten ranking slots kept in descending score order by insertRank,
     * where an empty name marks an unused slot.
     */
    private int[] scores;
    private String[] playerNames;
    private Image tileImage;
    private Image cursorImage;
    private Font font;
    /**
     * Fixed at 21 and 22; the switch statements use the same numbers as literal case labels, so
     * the two must stay in step.
     */
    private final int menuState;
    private final int gameState;
    private int screenState;
    /**
     * State to go back to when the settings or ranking screen is left, set on entry to each.
     */
    private int previousState;
    private Image backgroundImage;
    /**
     * Settings row under the cursor, kept in 0..keyCodes.length+1: rows 0-3 are key bindings, row
     * 4 the sound toggle and row 5 the first-move toggle.
     */
    private short selectedIndex;
    /**
     * First visible row, shared by the settings and ranking screens and reset to 0 whenever either
     * is entered.
     */
    private short scrollOffset;
    /**
     * While true, the next key other than the two soft keys is stored as the binding for the
     * selected row, and row navigation is suspended.
     */
    private boolean editMode;
    public static boolean soundOn = true;
    /**
     * Number of leading filled ranking slots, recomputed by recordScore before the ranking is
     * shown.
     */
    private int recordCount;
    private String[] rankHeaders;
    private String[] editButtons;
    private String keyConfigTitle;

    public MainMenuCanvas(CatMID mid, Image background) {
        super(mid);
        // Listed in the same order as the constants 1 to 7 declared above.
        this.menuItems = new String[]{"人机大战", "双人对战", "设置", "帮助", "排行榜", "游戏快车", "退出"};
        this.keyCodes = new int[]{-3, -4, -1, -2};
        this.optionNames = new String[]{"上一个", "下一个", "选择", "取消"};
        this.score = 0;
        this.recordStoreName = "wc2";
        // Ten slots, matching the fixed count of 10 used by insertRank, loadRecords and
        // saveRecords.
        this.scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.playerNames = new String[]{"", "", "", "", "", "", "", "", "", ""};
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.menuState = 21;
        this.gameState = 22;
        this.screenState = this.menuState;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.editMode = false;
        this.recordCount = 0;
        this.rankHeaders = new String[]{"昵称", "积分", "排名"};
        this.editButtons = new String[]{"好啦", "修改", "完成"};
        this.keyConfigTitle = "键盘配置";
        // Any exception here is swallowed, so a failed image load leaves the menu and board unset.
        try {
            // Runs after the arrays above are allocated, because it overwrites keyCodes,
            // playerNames and scores in place.
            this.loadRecords();
            this.backgroundImage = background;
            super.frameDelay = 50;
            this.initResources();
            this.tryStart();
        } catch (Exception e) {}
    }

    /**
     * tileImage and cursorImage are reused later by drawButton, drawSettings and the WmlPage
     * screens, so they must be loaded before any of those run.
     */
    private void initResources() throws Exception {
        this.tileImage = Image.createImage("/mbk.png");
        this.cursorImage = Image.createImage("/msl.png");
        super.screen = new ChoiceMenu(this.menuItems, this.tileImage, this.cursorImage, this.font);
        this.board = new ChessBoard(this.font);
        this.screenState = this.menuState;
    }

    /**
     * Requests a full-screen repaint and blocks in serviceRepaints until it has been painted.
     */
    void flushRepaint() {
        this.repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        this.serviceRepaints();
    }

    /**
     * Called once per frame; states 1 and 2 exist only to configure the board before play and last
     * a single frame.
     */
    protected void update() {
        try {
            switch(this.screenState) {
                case MODE_VS_COMPUTER: {
                    this.board.setVsComputer(true);
                    this.flushRepaint();
                    this.screenState = this.gameState;
                    break;
                }
                case MODE_TWO_PLAYER: {
                    this.board.setVsComputer(false);
                    this.flushRepaint();
                    this.screenState = this.gameState;
                    break;
                }
                // With the chooser closed, a -6 key is fed to handleKey; both branches after that
                // simply end the frame.
                case 21: {
                    if(!super.screen.isOpen()) {
                        this.handleKey(-6);
                    }
                    if(!super.screen.isOpen()) {
                        break;
                    }
                    return;
                }
                // step returns true once the game has ended, and only then is the result read.
                case 22: {
                    if(!this.board.step(this)) {
                        return;
                    }
                    this.score = this.board.getResult();
                    // Zero or negative results skip the upload form and go straight back to the
                    // menu.
                    if(this.score <= 0) {
                        this.screenState = this.menuState;
                        return;
                    }
                    // The canvas is hidden before the upload form is shown; the state is still
                    // reset to the menu for when control comes back.
                    this.hide();
                    this.showDisplayable(new ScoreUploadForm(this, this.score));
                    this.screenState = this.menuState;
                    return;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two soft keys are handled before edit mode is checked, so they can never be bound as
     * game keys.
     */
    protected void handleSettingsKey(int keyCode) {
        switch(keyCode) {
            case -7: {
                // Row 4 flips sound and row 5 flips who moves first; rows 0-3 toggle edit mode, so
                // selectedIndex is always below 4 while editing.
                if(this.selectedIndex == this.optionNames.length) {
                    MainMenuCanvas.soundOn = !MainMenuCanvas.soundOn;
                    this.repaint();
                    return;
                }
                if(this.selectedIndex == this.optionNames.length + 1) {
                    ChessBoard.redFirst = !ChessBoard.redFirst;
                    this.repaint();
                    return;
                }
                this.editMode = !this.editMode;
                this.repaint();
                return;
            }
            // Leaving the screen does not save; the new bindings persist only when saveRecords
            // runs later.
            case -6: {
                this.screenState = this.previousState;
                this.repaint();
                return;
            }
        }
        if(this.editMode) {
            // Navigation lives in the else branches, so the cursor stays on this row until edit
            // mode is toggled off.
            this.keyCodes[this.selectedIndex] = keyCode;
        }
        else if(keyCode == -1) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                // wrap to the last row
                this.selectedIndex = (short)(this.keyCodes.length + 1);
            }
        }
        else if(keyCode == -2) {
            ++this.selectedIndex;
            // Moving down past row 5 wraps back to row 0.
            if(this.selectedIndex > this.keyCodes.length + 1) {
                this.selectedIndex = 0;
            }
        }
        // keep the selected row inside the visible area
        if(this.scrollOffset > this.selectedIndex) {
            this.scrollOffset = this.selectedIndex;
        }
        else {
            // Example: with a font height of 12 and a screen height of 208, rowHeight is 13 and
            // visibleRows is (208-26)/13-1 = 13, so selecting row 14 from offset 0 would move the
            // offset to 1.
            int rowHeight = this.font.getHeight() + 1;
            int visibleRows = (this.getHeight() - rowHeight * 2) / rowHeight - 1;
            if(this.scrollOffset + visibleRows < this.selectedIndex) {
                this.scrollOffset = (short)(this.selectedIndex - visibleRows);
            }
        }
        this.repaint();
    }

    /**
     * Returns the key name up to its first space, or the whole name if there is none; for example
     * "x y" gives "x", and an empty name stays empty.
     */
    private String keyLabel(String keyName) {
        int length = keyName.length();
        int i;
        for(i = 0; i < length; ++i) {
            if(keyName.charAt(i) != ' ') {
                continue;
            }
            return keyName.substring(0, i);
        }
        return keyName;
    }

    /**
     * Draw the key-configuration / settings screen.
     *
     * Each option row shows:  "OptionName[KeyName]"
     */
    private void drawSettings(Graphics g) {
        int width = SCREEN_WIDTH;
        int height = SCREEN_HEIGHT;
        int rowHeight = this.font.getHeight() + 2;

        // black background
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        // ── bottom toolbar ─────────────────────────────────────
        int left = 4;
        // Both toolbar buttons share this row, 4 px above the bottom edge.
        int buttonY = height - rowHeight - 4;

        // 好啦 on the left
        int w1 = this.font.stringWidth(this.editButtons[0]);
        this.drawButton(left, buttonY,
                w1 + 6, rowHeight + 2, g, this.editButtons[0], true, true, true);

        // 修改 / 完成 on the right
        String label = !this.editMode ? this.editButtons[1] : this.editButtons[2];
        int w2 = this.font.stringWidth(label);
        // x = width - w2 - 10 with a button width of w2 + 6 puts the right edge at width - 4,
        // mirroring the left margin of 4.
        this.drawButton(SCREEN_WIDTH - w2 - 10,
                buttonY, w2 + 6, rowHeight + 2, g, label, true, true, true);

        // Title
        int rowY = 2;
        g.setColor(0xFFFFAF);
        g.drawString(this.keyConfigTitle, 4, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += rowHeight;
        g.drawLine(0, rowY, width, rowY);
        ++rowY;

        // Draws rows scrollOffset through optionNames.length + 1, in the same order that
        // handleSettingsKey uses for its toggles: bindings, then sound, then first move.
        for (int i = this.scrollOffset; i <= this.optionNames.length + 1; ++i) {
            if (i == this.selectedIndex) {
                g.setColor(0x4F4F5F);
                g.fillRect(0, rowY, width, rowHeight);
                g.drawImage(this.cursorImage, 2,
                        rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
                g.setColor(0xFFBFBF);
            } else {
                g.setColor(16777215);
            }

            if (i < this.optionNames.length) {
                // Key-config rows
                g.drawString(this.optionNames[i] + "[" + this.keyLabel(this.getKeyName(this.keyCodes[i])) + "]",
                        3 + this.cursorImage.getWidth(), rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else if (i == this.optionNames.length + 1) {
                // redFirst toggle row
                g.drawString("谁先走[" + (ChessBoard.redFirst ? "红先" : "白先") + "]",
                        3 + this.cursorImage.getWidth(), rowY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                // sound toggle row
                g.drawString("音效[" + (MainMenuCanvas.soundOn ? "开" : "关") + "]",
                        3 + this.cursorImage.getWidth(), rowY + 1, Graphics.TOP | Graphics.LEFT);
            }
            rowY += rowHeight;
        }
    }

    /**
     * States 1 and 2 have no case here, so nothing is drawn for them beyond setting the font.
     */
    protected void paint(Graphics g) {
        g.setFont(this.font);
        switch(this.screenState) {
            case MENU_SETTINGS: {
                this.drawSettings(g);
                break;
            }
            case MENU_RANKING: {
                this.drawRanking(g);
                break;
            }
            case 21: {
                g.setColor(179, 168, 202);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawImage(this.backgroundImage, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
                super.screen.render(g, 0);
                break;
            }
            // The pause label is drawn over the board, and the menu is rendered last with the
            // current base state so it appears on top.
            case 22: {
                this.board.draw(g);
                if(super.state == STATE_PAUSED) {
                    this.board.drawMessage("暂停中", g);
                }
                super.screen.render(g, super.state);
            }
        }
    }

    /**
     * The help form's only command returns to this canvas.
     */
    private void showHelp() {
        this.hide();
        this.showDisplayable(new HelpForm(this, "", "【描述】\n西洋跳棋是一种在国外非常流行的棋类游戏，既充满了趣味性和竞争性，又能锻炼智力。\n【规则】\n西洋跳棋的棋盘由颜色交错的 64 个方格组成，每方有 12 个棋子，并位于棋盘上深色的方块上，排列成 3 排。双方轮流走棋。走棋规则：斜向移动棋子，一次移动一格。只能向前移动，不能向后，如果方格中已经有棋子，则不能将棋子移动到此方格中。跳过对方的棋子可以将其吃掉。如果可以跳的话，您就不能进行其他的移动，允许连跳。当一个棋子到达对方棋盘的最底端（即对方的第一排），它就会成为国王，国王可以向后移动。当一方吃掉对方的所有棋子，或迫使对方剩余的棋子无法移动则为获胜。如果双方走满120个回合仍未能分出胜负则系统判为和局。\n本游戏支持“人机对战”和“双人对战”两种模式。\n【操作】\n左功能键弹出游戏菜单。左、右键移动光标,上键确认选择，下键取消选择,在“设置”菜单中可以重新设置按键，并可选择先走、后走。通过“游戏快车”可以上传积分战绩，和其他玩家一较高低。\n【提示】\n在人机对战游戏模式中，对手的智能相当高，需要特别小心落入“陷阱”。\n【客服】\n电话：000-00000000\nE-mail ：service@vendor.example"));
    }

    protected void keyPressed(int keyCode) {
        switch(this.screenState) {
            case MENU_SETTINGS: {
                this.handleSettingsKey(keyCode);
                break;
            }
            case MENU_RANKING: {
                this.handleRankingKey(keyCode);
                break;
            }
            case 21: {
                // In menu state the -7 key is ignored; any other key falls through to the shared
                // handling below.
                if (keyCode == -7) return;
                // otherwise handled like the other states
            }
            default: {
                int choice = this.handleKey(keyCode);
                switch (choice) {
                    case MODE_VS_COMPUTER: {
                        this.screenState = MODE_VS_COMPUTER;
                        break;
                    }
                    case MODE_TWO_PLAYER: {
                        this.screenState = MODE_TWO_PLAYER;
                        break;
                    }
                    case MENU_SETTINGS: {
                        this.openSettings();
                        break;
                    }
                    case MENU_HELP: {
                        this.showHelp();
                        break;
                    }
                    case MENU_RANKING: {
                        // A null name makes recordScore show the ranking without inserting an
                        // entry.
                        this.recordScore(null, 0);
                        break;
                    }
                    case MENU_FAST_CAR: {
                        this.openFastCar();
                        break;
                    }
                    case MENU_EXIT: {
                        // Settings and ranking are written before quitting so that changes made
                        // this session are kept.
                        this.saveRecords();
                        CatMID.quit();
                        break;
                    }
                }
                // Only when no menu choice was made is the key matched against the bindings; the
                // first match's index goes to the board, and unbound keys do nothing.
                if (choice != 0) return;
                for(int i = 0; i < this.keyCodes.length; ++i) {
                    if(this.keyCodes[i] != keyCode) {
                        continue;
                    }
                    this.board.pressKey(i);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Also closes the chooser menu if it is open, so it does not reappear over the settings
     * screen.
     */
    private void openSettings() {
        this.previousState = this.screenState;
        this.screenState = MENU_SETTINGS;
        this.editMode = false;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        if(super.screen.isOpen()) {
            super.screen.toggle();
        }
        this.repaint();
    }

    /**
     * Hides the canvas and shows a WmlPage that is given this canvas, then loads it with a null
     * path and an empty query.
     */
    private void openFastCar() {
        this.hide();
        WmlPage page = new WmlPage(super.midlet, this, this.tileImage, this.cursorImage);
        this.showDisplayable(page);
        page.load(null, "");
    }

    /**
     * The white copy is offset by one pixel down and right under the black text, giving a light
     * shadow.
     */
    static void drawShadowText(String text, int x, int y, Graphics g) {
        g.setColor(16777215);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * filled tiles tileImage over a base colour, centered centres each line horizontally, and
     * middle centres the text block vertically; afterwards the clip is reset to the full screen
     * rather than to its previous value.
     */
    void drawButton(int x, int y, int width, int height, Graphics g, String text, boolean filled, boolean centered, boolean middle) {
        if(filled) {
            g.setColor(0xDA, 0xAC, 0x9A);
            g.fillRect(x, y, width, height);
            g.setClip(x, y, width, height);
            // tile the background image over the button
            int stepX = this.tileImage.getWidth() + 1;
            int stepY = this.tileImage.getHeight() + 1;
            int right = x + width;
            int bottom = y + height;
            int tileY = y;
            while(tileY < bottom) {
                int tileX = x;
                while(tileX < right) {
                    g.drawImage(this.tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    tileX += stepX;
                }
                tileY += stepY;
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        g.setColor(0);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        if(text != null && text.length() > 0) {
            // Estimated line count; for example, a text width of 50 in a 30 px button gives
            // 50/26+1 = 2 lines.
            int lineCount = this.font.stringWidth(text) / (width - 4) + 1;
            // Vertical centring: with a height of 20, font height 12 and one line, (20-13)>>1 = 3,
            // so the text starts at y+3; the clamp below keeps it at least 2 px from the top.
            int textY = !middle ? y + 2 : y + (height - (this.font.getHeight() + 1) * lineCount >> 1);
            if(textY < y + 2) {
                textY = y + 2;
            }
            // split the text into lines that fit the button width
            int lines;
            for(lines = lineCount; lines > 0 && text.length() > 0; --lines) {
                int lineWidth = this.font.stringWidth(text);
                String line = null;
                // Text that fits is drawn whole and ends the loop by setting lines to 0; otherwise
                // characters are taken while they fit and the remainder carries to the next line.
                // If even one character does not fit, an empty line is drawn and the loop ends
                // when the line count runs out.
                if(lineWidth + 4 > width) {
                    lineWidth = 0;
                    line = "";
                    int index = 0;
                    while(lineWidth < width && index < text.length()) {
                        char ch = text.charAt(index);
                        int charWidth = this.font.charWidth(ch);
                        if(lineWidth + charWidth + 4 > width) {
                            break;
                        }
                        lineWidth += charWidth;
                        line += ch;
                        ++index;
                    }
                    text = text.substring(index);
                }
                else {
                    line = text;
                    lines = 0;
                }
                int textX = !centered ? x + 2 : x + (width - lineWidth >> 1);
                drawShadowText(line, textX, textY, g);
                textY += this.font.getHeight() + 1;
            }
        }
        // A light top and left edge and a dark bottom and right edge give the button a raised
        // bevel.
        g.setColor(255, 230, 230);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.setColor(120, 90, 90);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    protected void drawRanking(Graphics g) {
        int width = SCREEN_WIDTH;
        int height = SCREEN_HEIGHT;
        // For example, at width 176 the score column starts at 70 and the rank column at 70+53+10
        // = 133.
        int scoreX = width * 2 / 5;
        int rankX = scoreX + (width - scoreX) / 2 + 10;
        int top = 0;
        int rowHeight = this.font.getHeight() + 1;
        int[] rowColors = new int[]{0xEFEFFF, 0xFFFFEF};
        // The header is a button labelled with the first heading, and the other two headings are
        // drawn over it at their column positions.
        this.drawButton(0, 0, width, rowHeight + 3, g, this.rankHeaders[0], true, false, true);
        drawShadowText(this.rankHeaders[1], scoreX, top + 1, g);
        drawShadowText(this.rankHeaders[2], rankX, top + 1, g);
        int rowY = top + (rowHeight + 3);
        int i = this.scrollOffset;
        while(i < this.recordCount) {
            // Colours alternate by absolute index, not by screen row, so each entry keeps its
            // colour while scrolling.
            g.setColor(rowColors[i % 2]);
            g.fillRect(0, rowY, width, rowHeight);
            g.setColor(0);
            g.drawString(this.playerNames[i], 4, rowY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(rowColors[i % 2]);
            // Repaints the band from the score column onward, covering any long name that ran into
            // it before the score and rank are drawn.
            g.fillRect(scoreX - 2, rowY, width - scoreX + 2, rowHeight);
            g.setColor(0);
            g.drawString(String.valueOf(this.scores[i]), scoreX, rowY + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(i + 1), rankX, rowY + 1, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight;
            // Stops once the next row would start at or below the bottom edge; any area left over
            // is filled white.
            if(rowY < height) {
                ++i;
                continue;
            }
            break;
        }
        if(rowY < height) {
            g.setColor(16777215);
            g.fillRect(0, rowY, width, height);
        }
    }

    protected void handleRankingKey(int keyCode) {
        switch(keyCode) {
            case -2: {
                int rowHeight = this.font.getHeight() + 1;
                // Scrolling stops when the remaining entries fit below the header; for example,
                // with ten entries, rowHeight 13 and height 208, (208-16)/13 = 14 rows fit,
                // maxOffset is negative and no scrolling happens.
                int maxOffset = this.recordCount - (SCREEN_HEIGHT - rowHeight - 3) / rowHeight;
                if(this.scrollOffset >= maxOffset) {
                    break;
                }
                ++this.scrollOffset;
                this.repaint();
                break;
            }
            case -1: {
                if(this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                this.repaint();
                break;
            }
            // Any key other than the two scroll keys leaves the ranking.
            default: {
                this.screenState = this.previousState;
                this.repaint();
            }
        }
    }

    /**
     * A null name means "show the ranking only"; a non-null name also records points. Online mode
     * sends the points as an "SC=" query to WmlPage.scorePath instead of showing the local table.
     */
    public void recordScore(String name, int points) {
        if(ChessBoard.onlineMode) {
            this.hide();
            this.saveRecords();
            String query = "";
            if(name != null) {
                query = "SC=" + points;
            }
            WmlPage page = new WmlPage(super.midlet, this, this.tileImage, this.cursorImage);
            this.showDisplayable(page);
            page.load(WmlPage.scorePath, query);
        }
        else {
            if(name != null) {
                // An empty name falls back to a default label, so the filled-slot count below,
                // which stops at the first empty name, never skips the new entry.
                String playerName = name.length() == 0 ? "玩家" : name;
                this.insertRank(points, playerName);
            }
            this.saveRecords();
            this.recordCount = 0;
            // Counts filled slots from the top, relying on insertRank keeping them contiguous.
            while(this.recordCount < this.playerNames.length && this.playerNames[this.recordCount].length() > 0) {
                ++this.recordCount;
            }
            this.previousState = this.screenState;
            this.screenState = MENU_RANKING;
            this.scrollOffset = 0;
            if(super.screen.isOpen()) {
                super.screen.toggle();
            }
            // The canvas may have been hidden by a form, for example after the upload form, so it
            // is shown again here.
            this.showDisplayable(this);
        }
    }

    /**
     * Walks down past entries that score higher and inserts at the first empty slot or at the
     * first entry whose score is at most points; on a tie the new entry goes above the old one.
     * Example: with scores 50, 30 and points of 30, it returns 1 and the old 30 moves to slot 2.
     */
    private byte insertRank(int points, String name) {
        int rank = 0;
        while(rank < 10) {
            if(this.playerNames[rank].length() != 0) {
                if(points < this.scores[rank]) {
                    ++rank;
                    continue;
                }
                // shift lower entries down by one
                int i;
                // The entry in slot 9 is dropped; the shift runs only when the target slot is
                // occupied.
                for(i = 9; i > rank; --i) {
                    this.scores[i] = this.scores[i - 1];
                    this.playerNames[i] = this.playerNames[i - 1];
                }
            }
            this.scores[rank] = points;
            this.playerNames[rank] = name;
            return (byte)rank;
        }
        // Reached only when all ten slots are filled with higher scores.
        return -1;
    }

    /**
     * Uses the first record with a positive size, reading fields in exactly the order saveRecords
     * writes them; a short record keeps the values read before the error and leaves the remaining
     * fields unchanged.
     */
    void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            int id;
            // Record ids start at 1, and ids of deleted records are skipped by the size check.
            for(id = 1; id < store.getNextRecordID(); ++id) {
                if(store.getRecordSize(id) <= 0) {
                    continue;
                }
                byte[] data = store.getRecord(id);
                if(data == null) {
                    continue;
                }
                ByteArrayInputStream bytes = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    int i;
                    for(i = 0; i < this.keyCodes.length; ++i) {
                        this.keyCodes[i] = in.readInt();
                    }
                    MainMenuCanvas.soundOn = in.readBoolean();
                    WmlPage.mkmbToken = in.readUTF();
                    WmlPage.accountId = in.readUTF();
                    ChessBoard.onlineMode = in.readBoolean();
                    for(i = 0; i < 10; ++i) {
                        this.playerNames[i] = in.readUTF();
                        this.scores[i] = in.readInt();
                    }
                    ChessBoard.redFirst = in.readBoolean();
                }
                catch(Exception e) {
                }
                in.close();
                break;
            }

            store.closeRecordStore();
            return;
        }
        catch(Exception e) {
        }
    }

    /**
     * Builds the whole record in memory first and deletes the store only after every field has
     * been written, so the store holds one fresh record afterwards.
     */
    void saveRecords() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            try {
                int i = 0;
                while(i < this.keyCodes.length) {
                    out.writeInt(this.keyCodes[i]);
                    ++i;
                }
                out.writeBoolean(MainMenuCanvas.soundOn);
                out.writeUTF(WmlPage.mkmbToken);
                out.writeUTF(WmlPage.accountId);
                out.writeBoolean(ChessBoard.onlineMode);
                for(i = 0; i < 10; ++i) {
                    out.writeUTF(this.playerNames[i]);
                    out.writeInt(this.scores[i]);
                }
                out.writeBoolean(ChessBoard.redFirst);
                // replace the old store with a single fresh record
                RecordStore.deleteRecordStore(this.recordStoreName);
            }
            catch(Exception e) {
            }
            // close flushes the data stream before its bytes are taken.
            out.close();
            byte[] data = bytes.toByteArray();
            // The store is created anew here, and the finally block closes it even if adding the
            // record fails.
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            try {
                store.addRecord(data, 0, data.length);
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
