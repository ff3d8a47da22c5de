package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The demo holds the texts of stages 0-2 only: its play must end before a player clears them. */
public class DemoLengthTest {
    @Test
    public void theStageAfterTheFirstOutlastsWhatIsLeftOfThePlay() throws Exception {
        Game game = new Game();
        game.toMainMenu();
        game.startPlay();
        game.walkRight(900, 400);
        game.frames(1);
        game.press(Game.FIRE); // results: on to the next level
        game.frames(102);
        game.press(Game.FIRE);
        assertEquals(1, game.getInt("stage"));
        int walk = (Integer) Game.of(game.call("findActorById", 6), "posX") - game.player("posX");
        assertTrue(walk / 3 * 76 > 90000); // 3 px a frame at most, a frame at least 76 ms
    }
}
