/*
 * Lets the player confirm a score for recording. The form shows the score, two text fields
 * prefilled from PlayerInfo, and a two-option exclusive choice that mirrors ChessBoard.onlineMode.
 * The OK command writes the fields and the choice back into those static values and calls
 * listener.recordScore once. Any other command asks the listener to show itself again.
 */
package CyvoBex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 上传积分表单
 */
public class ScoreUploadForm extends Form implements CommandListener{
    private MainMenuCanvas listener = null;
    private StringItem scoreItem;
    private TextField nameField;
    private TextField phoneField;
    private Command okCommand;
    private ChoiceGroup modeGroup;

    private int score;
    /**
     * Set after the first OK, so repeated OK commands do not record the score twice.
     */
    private boolean submitted = false;

    public ScoreUploadForm(MainMenuCanvas listener,int score) {
        super("\u4e0a\u4f20\u79ef\u5206");
        this.listener = listener;
        this.score = score;

        // TextField throws IllegalArgumentException if a prefilled value is longer than its
        // maximum size (8 or 12) or breaks the NUMERIC constraint. The catch then leaves the later
        // items unadded.
        try {
            scoreItem = new StringItem("","\u60a8\u7684\u5f97\u5206:" + this.score + "\u5206");
            nameField = new TextField("\u60a8\u7684\u6635\u79f0:",PlayerInfo.nickname,8,TextField.ANY);
            phoneField = new TextField("\u60a8\u7684\u624b\u673a\u53f7:",PlayerInfo.phoneNumber,12,TextField.NUMERIC);
            modeGroup = new ChoiceGroup("\u6392\u884c\u65b9\u5f0f",Choice.EXCLUSIVE);
            modeGroup.append("\u4e0a\u4f20\u5230\u670d\u52a1\u5668",null);
            modeGroup.append("\u4fdd\u5b58\u5728\u672c\u5730",null);
            // Index 0 is preselected when ChessBoard.onlineMode is true and index 1 otherwise;
            // commandAction writes the choice back the same way.
            modeGroup.setSelectedIndex(ChessBoard.onlineMode?0:1,true);
            setCommandListener(this);
            okCommand = new Command("\u786e\u5b9a",Command.STOP,1);
            addCommand(okCommand);
            addCommand(new Command("\u53d6\u6d88",Command.CANCEL,1));
            append(scoreItem);
            append(nameField);
            append(phoneField);
            append(modeGroup);
        } catch (Exception e) {

        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (!submitted) {
                PlayerInfo.phoneNumber = phoneField.getString();
                PlayerInfo.nickname = nameField.getString();
                ChessBoard.onlineMode = (modeGroup.getSelectedIndex() == 0);
                listener.recordScore(PlayerInfo.nickname,score);
                submitted = true;
            }
        } else {
            // Reached by the cancel command, or by any command other than okCommand.
            listener.showDisplayable(listener);
        }
    }
}
