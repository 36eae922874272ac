// Stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which no registry
// serves: it takes the tune and the play and stop calls, and decodes and sounds nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
