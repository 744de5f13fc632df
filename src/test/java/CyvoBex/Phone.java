/*
 * Gives the tests one running CatMID and the means to act on it. start and restart boot the MIDlet
 * and wait past the loading screen for the open main menu, and waitFor polls any Condition with a
 * timeout. choose, command, field and shown press keys, fire commands, read private fields and
 * wait for a screen. startPhone fills the static menu for each test class, and backToMenu waits
 * before every test until that menu is open in state 21, so each test must leave it there.
 */
package CyvoBex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs CatMID in MicroEmulator without a window, as the README's start does in one, and drives it
 * as a person would: keys on the canvas and commands on the forms. Each test starts and ends on the
 * open main menu.
 */
public abstract class Phone {
    /**
     * waitFor tests this repeatedly; it does not catch exceptions, so any exception thrown here
     * ends the wait at once.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The canvas the tests drive. restart returns a new one, and tests that restart assign it back
     * here.
     */
    static MainMenuCanvas menu;

    @BeforeClass
    public static void startPhone() throws Exception {
        menu = start();
    }

    @Before
    public void backToMenu() throws Exception {
        // Waits rather than checks, so a test may end while the menu is still closing or loading.
        atMenu(menu);
    }

    /** Starts the emulator with the JAD's properties and waits for the open main menu. */
    static MainMenuCanvas start() throws Exception {
        // The JAD supplies the app properties, such as the Portal-URL that WmlPageTest reads. The
        // system class loader makes the MIDlet's statics, such as CatMID.game, the same ones the
        // tests read.
        Headless.main(new String[]{"--propertiesjad", "CatMID.jad", "--appclassloader", "system", "CyvoBex.CatMID"});
        return menu();
    }

    /** Starts CatMID again in the same emulator, whose record stores are kept, as a new start does. */
    static MainMenuCanvas restart() throws Exception {
        // Cleared first, so that menu() waits for the canvas of the new start instead of accepting
        // the old one, which could still pass its check.
        CatMID.game = null;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return menu();
    }

    private static MainMenuCanvas menu() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Pressing -5 on each poll moves past the loading screen.
                if(CatMID.game instanceof LoadingCanvas) {
                    ((LoadingCanvas)CatMID.game).keyPressed(-5);
                }
                return CatMID.game instanceof MainMenuCanvas && CatMID.game.screen.isOpen();
            }
        });
        return (MainMenuCanvas)CatMID.game;
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms and gives up after 10 seconds, failing the test with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.holds()) {
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static int state(MainMenuCanvas menu) throws Exception {
        // Reflection returns the int field boxed as an Integer; atMenu waits for 21, the menu
        // state.
        return ((Integer)field(menu, "screenState")).intValue();
    }

    /** Waits for the main menu, open on the menu state. */
    static void atMenu(final MainMenuCanvas menu) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state(menu) == 21 && menu.screen.isOpen();
            }
        });
    }

    /** Chooses item index (0 人机大战 ... 6 退出) of the main menu, in a game too, opening it first if needed. */
    static void choose(MainMenuCanvas canvas, int index) throws Exception {
        // In a game the menu starts closed, so -6 opens it first.
        if(!canvas.screen.isOpen()) {
            canvas.keyPressed(-6);
        }
        // Moves down with -2 until the selection matches. This loop has no timeout, unlike
        // waitFor, so index must be one the menu can reach.
        while(((Integer)field(canvas.screen, "selectedIndex")).intValue() != index) {
            canvas.keyPressed(-2);
        }
        canvas.keyPressed(-6);
    }

    /** A private field's value, for what the program keeps to itself. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there; a primitive comes back boxed.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until a screen of the given type is on display, and returns it. */
    static Displayable shown(final Class type) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
        return current();
    }

    static Displayable current() {
        return CatMID.getDisplay().getCurrent();
    }

    /** Fires the command labelled label of the screen on display, as its soft key does. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // MIDP's Displayable offers no public getter for its commands or listener, so they are
        // reached reflectively; the listener then runs on the test's thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector)commands.invoke(screen);
        for(int i = 0; i < all.size(); ++i) {
            Command command = (Command)all.elementAt(i);
            // Only the first command with the label fires; if there is none, the test fails.
            if(command.getLabel().equals(label)) {
                ((CommandListener)listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
