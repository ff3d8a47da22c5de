package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: music per screen, the sound option, stop and resume when the phone hides and shows the game. */
public class SoundTest {
    @Test
    public void musicFollowsScreensAndOptionsAndStopsAndResumesWithThePhone() throws Exception {
        Game game = new Game();
        game.toMainMenu(); // sound on
        Object[] players = (Object[]) game.get("players");
        Class<?> jukebox = game.type("jukebox.MusicPlayer");
        if (players[0] != null) {
            assertEquals(0, game.getInt("currentTrack")); // menu music
        }
        game.select(5); // Options: sound off, then on again
        game.press(Game.FIRE);
        assertEquals(false, game.get("musicEnabled"));
        assertEquals(false, game.get("effectsEnabled"));
        assertEquals(false, Game.of(jukebox, "enabled"));
        assertEquals(-1, game.getInt("currentTrack"));
        game.press(Game.FIRE);
        assertEquals(true, game.get("musicEnabled"));
        assertEquals(true, game.get("effectsEnabled"));
        assertEquals(true, Game.of(jukebox, "enabled"));
        game.startPlay();
        if (players[1] != null) {
            assertEquals(1, game.getInt("currentTrack")); // level music
        }
        Thread.sleep(20);
        game.frames(1);
        assertTrue(game.getInt("timeLeft") < 90000);
        assertEquals((byte) 1, game.call("getMusicState", 0)); // the jukebox started with the demo timer
        game.call("hideNotify");
        assertEquals(true, game.get("paused"));
        assertEquals(-1, game.getInt("currentTrack"));
        int remembered = game.getInt("pendingTrack"); // the track, if it was still playing
        assertTrue(remembered == -1 || remembered == 1);
        game.call("showNotify");
        assertEquals(14, game.state()); // back in play: the pause menu, on Resume
        assertEquals(1, game.getInt("menuCursor"));
        game.press(Game.FIRE);
        assertEquals(8, game.state());
        assertEquals(remembered, game.getInt("currentTrack"));
    }
}
