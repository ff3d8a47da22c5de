package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: locked entries lead to the buy screen, whose select opens the full version's URL and ends the game. */
public class BuyTest {
    @Test
    public void lockedEntryOpensTheBuyScreenWhoseSelectOpensTheJadUrlAndEndsTheGame() throws Exception {
        Game game = new Game();
        game.toMainMenu();
        game.frames(1);
        assertTrue(game.shows(0xE0B020, 223, 123)); // lock icon on "Level Select"
        game.select(2);
        assertEquals(51, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.state());
        game.select(4); // "Records", locked too
        assertEquals(51, game.state());
        game.press(Game.LEFT_SOFT);
        Class<?> midlet = game.type("POPZ.GloftPOPZ");
        for (int i = 0; i < 250 && !game.destroyed(); i++) {
            Thread.sleep(20); // the emulator takes about 2 s
        }
        assertEquals("http://localhost:8080/full", Game.requestedUrl);
        assertEquals(11, game.state());
        assertTrue(game.destroyed());
        assertNull(Game.of(midlet, "instance"));
    }
}
