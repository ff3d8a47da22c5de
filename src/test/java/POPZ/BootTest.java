/*
 * Boots the game in the emulator, checks the logo and loading bar pixels, then waits for the sound
 * prompt. Pressing the right soft key there moves to state 81 with music, effects and the music
 * player's own flag all turned off.
 */
package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: boot screens, logo and loading bar, then the sound prompt. */
public class BootTest {
    @Test
    public void bootShowsLogoAndBarThenTheSoundPromptWhoseNoTurnsSoundOff() throws Exception {
        Game game = new Game();
        // until paints at most 5 frames, so the boot must reach state 80 almost at once.
        assertTrue(game.until(80, 5));
        game.frames(25);
        assertTrue(game.shows(0x3274C2, 120, 160)); // logo
        assertTrue(game.shows(0xFF0000, 2, 280)); // loading bar
        assertTrue(game.until(26, 100));
        assertEquals("Enable sound?", game.call("getString", 0, 21));
        game.frames(10);
        assertEquals(26, game.state()); // waits for an answer
        game.press(Game.RIGHT_SOFT);
        assertEquals(81, game.state());
        assertEquals(false, game.get("musicEnabled"));
        assertEquals(false, game.get("effectsEnabled"));
        assertEquals(false, Game.of(game.type("jukebox.MusicPlayer"), "enabled"));
    }
}
