package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootScreensLeadThroughTheSoundPromptAndTitleToTheMainMenu() throws Exception {
        Game game = new Game();
        assertTrue(game.until(80, 5));
        assertTrue(game.until(26, 100));
        game.press(Game.RIGHT_SOFT);
        assertEquals(false, game.get("musicEnabled"));
        assertTrue(game.until(18, 100));
        game.press(Game.FIRE);
        assertEquals(2, game.state());
    }
}
