/*
 * Entry MIDlet that keeps itself and the current canvas in statics. startApp creates a
 * LoadingCanvas only when no canvas exists yet, showMainMenu replaces it with a MainMenuCanvas,
 * and quit shuts the canvas down before exiting.
 */
package CyvoBex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet{
    static CatMID instance;
    static GameCanvasBase game = null;

    public CatMID() {
        instance = this;
    }

    public void startApp() {
        if(game == null) {
            game = new LoadingCanvas(this);
            game.showDisplayable(game);
	}
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    static void showMainMenu(Image background) {
        game = new MainMenuCanvas(instance, background);
        game.showDisplayable(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Needs game to be set. instance is cleared last, so getDisplay and showMainMenu cannot be
     * used after this.
     */
    public static void quit() {
        game.terminate();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
