/*
 * Follows one shared game from the main menu into a level. It spends a play and runs the loading
 * steps. It then walks, jumps, picks up an item, beats a guard and passes a checkpoint until the
 * demo timer ends play. The game is booted once, and each test enters play itself through
 * quitToMenu and select, or through startPlay.
 */
package POPZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7 and 8: a game uses a play, the level loads, the level plays until the demo timer ends it. */
public class PlayTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = new Game();
        game.toMainMenu();
    }

    @Test
    public void playUsesOnePlayKeptInTheRecordStoreAndRefillsTheTimer() throws Exception {
        byte plays = (Byte) game.get("saveState");
        assertTrue(plays > 0);
        // A nearly empty timer before starting shows that a new play refills it to 90000.
        game.set("timeLeft", 5);
        game.quitToMenu();
        game.select(1);
        assertEquals(9, game.state());
        assertEquals((byte) (plays - 1), game.get("saveState"));
        // Byte 0 of record 2 holds the same count, so the used play is stored and not only held in
        // the field.
        assertEquals(plays - 1, ((byte[]) game.call("readRecord", 2))[0]);
        assertEquals(90000, game.getInt("timeLeft"));
    }

    @Test
    public void levelLoadingRunsItsStepsAndTakes5OnlyOnceDone() throws Exception {
        game.quitToMenu();
        game.select(1);
        game.frames(20);
        assertTrue(game.shows(0xFF0000, 2, 280)); // loading bar
        assertNotNull(((Object[]) game.get("localizedText"))[4]); // stage texts
        assertEquals(960, game.getInt("levelWidth")); // map
        game.frames(70); // units built at step 86
        assertEquals(48, game.player("posX"));
        game.press(Game.FIRE);
        assertEquals(9, game.state()); // the prompt shows from frame 103
        game.frames(10);
        game.press(Game.FIRE);
        assertEquals(8, game.state());
    }

    @Test
    public void playMovesPlayerAndCameraTakesItemsFightsGuardsPassesCheckpointsUntilTheTimerEnds() throws Exception {
        game.startPlay();
        game.frames(8); // the letterbox opens
        assertTrue(game.shows(0xE94A2B, 50, 21)); // HUD health bar
        assertTrue(game.walkRight(170, 60));
        assertTrue(game.getInt("cameraLeft") > 0); // the camera follows
        // Right is held down, not tapped, while up is pressed for the jump.
        game.call("keyPressed", Game.RIGHT);
        game.press(Game.UP); // jump onto the platform with the item
        assertTrue(game.player("posY") < 288);
        assertTrue(game.walkRight(330, 200));
        assertEquals(1, ((int[]) game.get("levelStats"))[3]);
        Object guard = game.call("findActorById", 4);
        game.frames(1);
        // The bar's screen position is the guard's world position minus the camera, moved 15
        // pixels left and 7 pixels above the top of its bounds.
        int x = (Integer) Game.of(guard, "posX") - game.getInt("cameraLeft") - 15;
        int y = ((int[]) Game.of(guard, "bounds"))[1] - game.getInt("cameraTop") - 7;
        assertTrue(game.shows(0xFF0000, x, y)); // its health bar
        // At most 20 attacks, 12 frames apart; the loop stops as soon as the guard's health
        // reaches 0.
        for (int i = 0; i < 20 && (Integer) Game.of(guard, "health") > 0; i++) {
            game.press(Game.FIRE);
            game.frames(12);
        }
        assertEquals(1, ((int[]) game.get("levelStats"))[0]);
        assertTrue(game.walkRight(650, 200));
        assertEquals((short) 1, game.call("readShort", Game.of(game.type("POPZ.Actor"), "actorData"), 0)); // checkpoint
        int left = game.getInt("timeLeft");
        assertTrue(left < 90000);
        game.set("timeLeft", 1);
        // Sleeping lets real time pass, so the next frame's timer update takes the single unit
        // that remains.
        Thread.sleep(20);
        game.frames(1);
        assertEquals(50, game.state());
    }
}
