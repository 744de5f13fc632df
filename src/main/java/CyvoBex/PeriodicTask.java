/*
 * Timer task that ticks every 500 ms, starting 500 ms after construction. setDelay arms a
 * countdown measured in ticks. When the countdown reaches zero, the task marks itself fired, and
 * on the following tick it reloads the owner page, clears the flag and asks for a repaint.
 */
package CyvoBex;

import java.util.Timer;
import java.util.TimerTask;

class PeriodicTask extends TimerTask {
    private Timer timer;
    private WmlPage owner;
    private int ticksLeft = 0;
    private boolean fired = false;

    public PeriodicTask(WmlPage owner) {
        this.owner = owner;
        timer = new Timer();
        timer.schedule(this, 500, 500);
    }

    void setDelay(int delay) {
        // Ignored while a countdown or a reload is already pending. For example, delay 3 sets
        // fired at about 1.5 s and reloads at about 2.0 s, while delay 0 reloads on the next tick.
        if (!fired && !(ticksLeft > 0)) {

            if(delay == 0) {
                fired = true;

            } else {
                ticksLeft = delay;
            }
        }
    }

    boolean isFired() { return fired; }

    public void run() {
        // Count down, then reload the page once
        if(ticksLeft > 0) {
            // The reload happens on the tick after this one, not on this one.
            if(--ticksLeft == 0) {
                fired = true;
            }

        } else if(fired) {

            try {
                owner.reload();
            } catch (Exception ex) {
            }
            fired = false;
            owner.needsRepaint = true;
        }
    }
}
