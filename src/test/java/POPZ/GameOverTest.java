package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the guard beats the player, the game over message leads back to the menu. */
public class GameOverTest {
    @Test
    public void losingToTheGuardShowsGameOverAndOkGoesBackToTheMenu() throws Exception {
        Game game = new Game();
        game.toMainMenu();
        game.startPlay();
        assertTrue(game.walkRight(330, 200)); // the guard waits at 340
        assertTrue(game.until(13, 1500));
        assertEquals(0, game.player("health"));
        game.frames(10);
        assertEquals(13, game.state());
        game.press(Game.FIRE);
        assertEquals(2, game.state());
        game.select(1); // Play straight from that menu: the new stage holds only its own units
        game.frames(102);
        game.press(Game.FIRE);
        assertEquals(5, game.getInt("objectCount"));
        Object guard = ((Object[]) game.get("objects"))[2];
        assertEquals(27, Game.of(guard, "kind"));
        assertEquals(400, Game.of(guard, "posX"));
    }
}
