// Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's tone player (a device; Nokia UI API,
// served by no registry): it keeps the tone, and play and stop change its state without a noise.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] tone;
    private boolean playing;

    public Sound(byte[] data, int type) {
        tone = data;
    }

    /**
     * This makes no sound, unlike Nokia's Sound, which plays the tone.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
