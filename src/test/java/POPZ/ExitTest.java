package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: Exit, confirmed, shows the demo end screen; back there ends the loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitFromTheDemoEndScreenEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Game game = new Game();
        game.toMainMenu();
        game.select(8);
        game.press(Game.LEFT_SOFT); // yes
        assertEquals(50, game.state());
        game.press(Game.RIGHT_SOFT);
        assertEquals(11, game.state());
        Class<?> midlet = game.type("POPZ.GloftPOPZ");
        for (int i = 0; i < 250 && !game.destroyed(); i++) {
            Thread.sleep(20); // the emulator takes about 2 s
        }
        assertTrue(game.destroyed()); // destroyApp ran
        assertNull(Game.of(midlet, "instance"));
        assertNull(game.get("players")); // after the resources were released
        assertNull(game.get("saveData"));
        assertNull(Game.requestedUrl);
    }
}
