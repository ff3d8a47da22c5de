/*
 * Drives one booted game, shared by all three tests, through the pause menu, the scripted camera
 * and guard sequence, and the level end. After each key press or run of frames it checks state
 * codes, fields and saved bytes. The game is built and taken to the main menu only once, so each
 * test enters play itself with startPlay.
 */
package POPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10 and 11: pause, the level script, the level end with its results. */
public class LevelTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = new Game();
        game.toMainMenu();
    }

    @Test
    public void leftSoftKeyPausesAndThePauseMenuResumesHelpsAndQuits() throws Exception {
        game.startPlay();
        game.press(Game.LEFT_SOFT);
        assertEquals(14, game.state());
        game.select(1); // Resume
        assertEquals(8, game.state());
        game.press(Game.LEFT_SOFT);
        game.press(Game.RIGHT_SOFT); // back resumes too
        assertEquals(8, game.state());
        game.press(Game.LEFT_SOFT);
        // Options from the pause menu is checked by its menu type, then the right soft key backs
        // out to the pause list.
        game.select(3); // Options
        assertEquals(6, game.getInt("menuType"));
        game.press(Game.RIGHT_SOFT);
        game.select(4); // Help
        game.press(Game.FIRE);
        assertEquals(5, game.state());
        // Two backs leave the help page and its topic list and return to pause with menu type 1,
        // not to the main menu.
        game.press(Game.RIGHT_SOFT);
        game.press(Game.RIGHT_SOFT);
        assertEquals(14, game.state());
        assertEquals(1, game.getInt("menuType"));
        game.select(5); // Quit, confirmed
        game.press(Game.LEFT_SOFT);
        assertEquals(2, game.state());
        // An objectCount of 0 shows the level's objects were dropped on quitting.
        assertEquals(0, game.getInt("objectCount"));
    }

    @Test
    public void levelScriptMovesCameraAndGuardWithLetterboxAndOpensStoryPagesThatSkip() throws Exception {
        game.startPlay();
        assertTrue(game.walkRight(140, 60)); // onto the script trigger
        // The array is read once. The wait loop below sees the script finish only because the game
        // updates this same array in place.
        short[] timers = (short[]) game.get("scriptTimers");
        assertTrue(timers[0] >= 0);
        int cameraX = game.getInt("cameraLeft");
        game.frames(8);
        assertEquals(35, game.getInt("letterboxTarget")); // letterbox
        assertTrue(game.getInt("cameraLeft") > cameraX);
        Object guard = game.call("findActorById", 4);
        assertTrue((Integer) Game.of(guard, "posX") < 400);
        game.press(Game.RIGHT_SOFT); // skips to the story page
        assertTrue(game.until(21, 2));
        assertEquals(2, game.getInt("textPage"));
        assertTrue(((String[]) game.get("textLines"))[0].startsWith("Where am I?"));
        game.press(Game.FIRE); // shows the whole page, then the next one
        game.press(Game.FIRE);
        assertEquals(1, game.getInt("textLine"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(8, game.state());
        // The loop runs at most 40 frames, so a script that never ends fails on the assertion
        // below instead of hanging the run.
        for (int i = 0; i < 40 && timers[0] >= 0; i++) {
            game.frames(1);
        }
        assertEquals(-2, timers[0]); // done
        assertEquals(0, game.getInt("letterboxTarget"));
        assertEquals(340, Game.of(guard, "posX"));
    }

    @Test
    public void reachingTheExitShowsResultsAndSavesScoresAndProgress() throws Exception {
        game.startPlay();
        game.walkRight(900, 400); // the level-end walk then takes over
        assertEquals(15, game.state());
        // One frame lets the results screen run once before the save bytes are read.
        game.frames(1);
        byte[] save = (byte[]) game.get("saveData");
        assertEquals(1, save[9]); // difficulty 0 goes on at level 2
        assertEquals(1, save[6]);
        assertTrue((Short) game.call("readShort", save, 42) > 0);
        // Record 1 must match saveData byte for byte, so the results were written to the record
        // store and not only held in memory.
        assertArrayEquals(save, (byte[]) game.call("readRecord", 1));
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.state());
        assertEquals(3, game.getInt("menuType")); // the main menu of a story in progress
    }
}
