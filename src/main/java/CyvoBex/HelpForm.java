/*
 * Shows a form titled with a fixed caption that holds one labelled text item and a single
 * cancel-type command; choosing that command passes the owner canvas to the owner's
 * showDisplayable, so the form returns straight to where it was opened from.
 */
package CyvoBex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class HelpForm
extends Form
implements CommandListener {
    private GameCanvasBase owner;
    private StringItem textItem;

    public HelpForm(GameCanvasBase owner, String label, String text) {
        super("帮助");
        this.owner = owner;
        // Errors while building the item or command are printed and swallowed, so the form may
        // open with fewer parts than intended.
        try {
            this.textItem = new StringItem(label, text);
            this.setCommandListener(this);
            this.addCommand(new Command("了解", Command.CANCEL, 1));
            this.append(this.textItem);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only one command is ever added, so any command event means "done"; the displayable argument
     * is not consulted.
     */
    public void commandAction(Command command, Displayable displayable) {
        this.owner.showDisplayable(this.owner);
    }
}
