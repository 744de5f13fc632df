/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker (no registry serves that API): a
 * plain stand-in with the members the game calls; it plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    /** A tone sequence in the given format. */
    public Sound(byte[] data, int type) {
    }

    /** A single tone of frequency Hz lasting duration ms. */
    public Sound(int frequency, long duration) {
    }

    public void setGain(int gain) {
    }

    /**
     * Plays nothing in this stub, unlike Nokia's Sound, which sounds through the phone's speaker.
     */
    public void play(int loop) {
    }
}
