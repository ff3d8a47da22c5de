// Stand-in for the phone's music service (outside code that is not available here). It only
// holds the on/off switch and a playing state for the game's calls; it plays nothing.
package jukebox;

public final class MusicPlayer {
    public static boolean enabled = true;
    private static int state;

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            state = 0;
        }
    }

    public static void play() {
        if (enabled) {
            state = 1;
        }
    }

    public static void stop() {
        state = 0;
    }

    public static int getState() {
        return state;
    }
}
