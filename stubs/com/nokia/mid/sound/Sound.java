/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
 * It keeps the playing state that the game reads (0 playing, 1 stopped); no audio is made.
 */
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
