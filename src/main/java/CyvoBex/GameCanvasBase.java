/*
 * Full-screen canvas that starts its own loop thread as soon as it is constructed. Each pass of
 * the loop sleeps while the canvas is hidden, lets the attached screen animate or redraw, and
 * calls update only when no screen is open and the state is STATE_RUNNING. Callers change the byte
 * state through tryStart, pause, resume, reset and terminate, and the loop reads it on every pass.
 * paint and handleKey hand their work to the same screen object.
 */
package CyvoBex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
* Canvas with its own loop thread. While running, update() is called and the
* loop waits so that a frame takes at least frameDelay milliseconds.
*/
public abstract class GameCanvasBase extends FullCanvas implements Runnable {
    /**
     * Set by the constructor and cleared when run ends or terminate is called. Nothing shown
     * starts a second thread.
     */
    private Thread thread = null;

    /**
     * State starts at STATE_ACTIVE. tryStart moves it to RUNNING, pause and resume switch between
     * RUNNING and PAUSED, and STOPPED ends the loop.
     */
    public static final byte STATE_ACTIVE = 0;
    public static final byte STATE_RUNNING = 1;
    public static final byte STATE_PAUSED = 2;
    public static final byte STATE_READY = 3;
    public static final byte STATE_SUSPENDED = 4;
    public static final byte STATE_STOPPED = 5;

    /**
     * Read by TextElement to wrap and align text and to cull drawing. These are mutable statics
     * shared by every element.
     */
    public static int SCREEN_WIDTH = 176;
    public static int SCREEN_HEIGHT = 208;

    protected byte state = STATE_ACTIVE;
    /**
     * Minimum frame length in milliseconds, also used as the idle sleep. A value of zero or less
     * makes the loop stop after one pass.
     */
    protected int frameDelay = 0;
    /**
     * Set by hide and hideNotify, and cleared only by showNotify.
     */
    private boolean hidden = false;

    // The screen that draws and handles keys for this canvas
    protected ChoiceMenu screen;
    protected MIDlet midlet;

    public GameCanvasBase(MIDlet midlet) {
        this.midlet = midlet;
        thread = new Thread(this);
        thread.start();
    }

    byte getState() { return state; }

    void setFrameDelay(int delay) { frameDelay = delay; }

    protected abstract void update();

    void showDisplayable(Displayable page) {
        // Showing the current page again would end in hideNotify, which stops the loop.
        if(Display.getDisplay(midlet).getCurrent() != page) {
            Display.getDisplay(midlet).setCurrent(page);
        }
    }

    /**
     * The loop ends when state is STATE_STOPPED at the top of a pass, so a sleep already under way
     * finishes first.
     */
    public void run() {
        // Start of the current frame, used to pad each frame to frameDelay.
        long time = System.currentTimeMillis();
        while(state != STATE_STOPPED) {
            try {
                // While hidden, only poll briefly
                if(hidden) {
                    Thread.sleep(10);
                    continue;
                }

                // Let the screen animate and redraw
                if(screen != null) {
                    // An open screen is ticked and repainted on every pass. A closed screen is
                    // repainted only when it reports itself dirty.
                    if(screen.isOpen()) {
                        screen.tickArrows();
                        screen.refresh(this);

                    } else if(screen.isDirty()) {
                        screen.refresh(this);
                    }
                }

                // Update only when a screen isn't open
                if(screen == null || !screen.isOpen()) {

                    // When not running, the loop sleeps frameDelay ms, or 50 ms if frameDelay is
                    // not positive, and then skips the timing code.
                    if(state != STATE_RUNNING) {
                        // Idle while not running
                        if(frameDelay > 0) {
                            Thread.sleep(frameDelay);
                        } else {
                            Thread.sleep(50);
                        }
                        continue;
                    }

                    update();
                }

                // Without a frame delay the loop runs only once
                if(frameDelay <= 0) {
                    state = STATE_STOPPED;
                    break;
                }
                // For example, with frameDelay 100 and a pass that took 30 ms, the loop sleeps 70
                // ms. If the pass took 120 ms, it does not sleep.
                long now = System.currentTimeMillis();
                long delay = now - time;
                if(delay < frameDelay) {
                    Thread.sleep(frameDelay - delay);
                }
                // The time is read again after the sleep, so the next frame is measured from here.
                time = System.currentTimeMillis();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        thread = null;
    }

    /**
     * Succeeds only from STATE_ACTIVE. It returns false and leaves the state unchanged otherwise.
     */
    boolean tryStart() {
        if(state != STATE_ACTIVE) {
            return false;
        }
        state = STATE_RUNNING;
        return true;
    }

    protected void paint(Graphics g) {
        if(screen != null) {
            screen.render(g, state);
        }
    }

    /**
     * Returns 0 when there is no screen, otherwise whatever the screen returns.
     */
    protected int handleKey(int key) {
        if(screen == null) {
            return 0;
        }
        return screen.handleKey(key);
    }

    /**
     * Only checks a transition and never changes state. READY needs ACTIVE, PAUSED needs RUNNING,
     * SUSPENDED needs PAUSED, and ACTIVE needs RUNNING or PAUSED. Any other target, such as
     * RUNNING or STOPPED, returns true.
     */
    boolean canEnterState(byte state) {
        boolean success = true;

        switch(state) {
            case STATE_ACTIVE:
                if(this.state != STATE_RUNNING &&
                    this.state != STATE_PAUSED) {
                    success = false;
                }
                break;
            case STATE_PAUSED:
                if(this.state != STATE_RUNNING) {
                    success = false;
                }
                break;
            case STATE_READY:
                if(this.state != STATE_ACTIVE) {
                    success = false;
                }
                break;
            case STATE_SUSPENDED:
                if(this.state != STATE_PAUSED) {
                    success = false;
                }
                break;
        }
        return success;
    }

    /**
     * Works only from PAUSED.
     */
    boolean resume() {
        if (state != STATE_PAUSED) { return false; }
        state = STATE_RUNNING;
        return true;
    }

    /**
     * Moves any state other than ACTIVE back to ACTIVE, including STOPPED. Once run has exited,
     * though, nothing restarts the loop.
     */
    boolean reset() {
        if (state == STATE_ACTIVE) {
            return false;
        }
        state = STATE_ACTIVE;
        return true;
    }

    boolean pause() {
        if(state != STATE_RUNNING) { return false; }
        state = STATE_PAUSED;
        return true;
    }

    /**
     * The loop thread sees STOPPED at its next check and exits.
     */
    void terminate() {
        state = STATE_STOPPED;
        thread = null;
    }

    /**
     * Has the same effect as hideNotify but can be called directly. Only showNotify clears it.
     */
    void hide() {
        hidden = true;
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void showNotify() {
        hidden = false;
    }
}
