/*
 * Boots a new game and follows it from the sound prompt, answered yes with the left soft key,
 * through boot loading to the title screen and into the main menu. Along the way it checks the
 * sound switches and what loading built.
 */
package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the sound prompt's yes, boot loading, the title screen; 5 opens the main menu. */
public class TitleTest {
    @Test
    public void yesTurnsSoundOnThenBootLoadingLeadsToTheTitleWhere5OpensTheMenu() throws Exception {
        Game game = new Game();
        // until gives false if state 26 is not reached within its limit, so the test fails here
        // rather than later.
        assertTrue(game.until(26, 200));
        game.press(Game.LEFT_SOFT);
        assertEquals(81, game.state());
        assertEquals(true, game.get("musicEnabled"));
        assertEquals(true, game.get("effectsEnabled"));
        assertEquals(true, Game.of(game.type("jukebox.MusicPlayer"), "enabled"));
        assertTrue(game.until(18, 100));
        assertEquals(256, ((int[]) game.get("sinTable")).length);
        Object[] players = (Object[]) game.get("players");
        assertEquals(14, players.length);
        assertNotNull(game.get("bodyFont"));
        if (players[0] != null) {
            assertEquals(0, game.getInt("currentTrack")); // title music
        }
        // Twenty frames without a key leave the title in place.
        game.frames(20);
        assertEquals(18, game.state());
        assertTrue(game.shows(0x284C78, 0, 319)); // the wallpaper reaches the bottom edge
        game.press(Game.FIRE);
        assertEquals(2, game.state());
        assertEquals(0, game.getInt("menuCursor"));
    }
}
