package POPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The results screen: score = base + (kills + items) * rate + time bonus, and what it saves. */
public class ResultsTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = new Game();
        game.toMainMenu();
        Game.put(game.type("POPZ.Actor"), "totalItems", 4);
    }

    @Before
    public void clearSaveData() throws Exception {
        game.set("saveData", new byte[512]);
    }

    /** Opens the results of level stage (mode 0 story, 1 time attack, 2 survival) and paints its first frame. */
    private byte[] results(int mode, int difficulty, int stage, int kills, int items, int seconds) throws Exception {
        game.set("playMode", mode);
        game.set("difficulty", difficulty);
        game.set("stage", stage);
        game.set("levelStats", new int[] {kills, 0, seconds * 1000, items, 0});
        game.call("setState", 15);
        game.frames(1);
        byte[] save = (byte[]) game.get("saveData");
        assertArrayEquals(save, (byte[]) game.call("readRecord", 1));
        return save;
    }

    private short at(byte[] save, int offset) throws Exception {
        return (Short) game.call("readShort", save, offset);
    }

    @Test
    public void storyResultsSaveBestScoreItemsAndProgress() throws Exception {
        // Normal (300 + 100 a unit), 200 s: the middle time bonus, 150
        byte[] save = results(0, 1, 2, 2, 3, 200);
        assertEquals(300 + 5 * 100 + 150, at(save, 42 + 18 + 4));
        assertEquals(4, at(save, 141 + 4)); // items in the level
        assertEquals(3, at(save, 159 + 18 + 4)); // items found
        assertEquals(0, save[114 + 2]); // under 80 % found
        assertEquals(1, save[3]); // difficulty
        assertEquals(3, save[9 + 1]); // level to go on with
        assertEquals(3, save[6 + 1]); // furthest level
        assertEquals(3, game.getInt("stage"));
        results(0, 1, 2, 0, 4, 700); // a lower score stays out; 4 of 4 items sets the flag
        assertEquals(950, at(save, 42 + 18 + 4));
        assertEquals(1, save[114 + 2]);
        assertEquals(1, game.getInt("difficulty"));
        game.press(Game.FIRE); // on to the next level
        assertEquals(9, game.state());
        assertEquals(3, game.getInt("stage"));
    }

    @Test
    public void timeAttackAndSurvivalKeepTheirBests() throws Exception {
        byte[] save = results(1, 0, 0, 1, 1, 700); // Easy: 200 + 2 * 50, no time bonus
        assertEquals(300, at(save, 96));
        assertEquals(210, at(save, 123)); // time capped at the level's limit
        results(1, 0, 0, 0, 0, 100); // 200 + the fast bonus 150
        assertEquals(350, at(save, 96));
        assertEquals(100, at(save, 123));
        results(1, 0, 0, 0, 0, 650);
        assertEquals(350, at(save, 96));
        assertEquals(100, at(save, 123));
        results(2, 0, 0, 7, 0, 60);
        results(2, 0, 0, 5, 0, 80);
        assertEquals(80, at(save, 213)); // best time
        assertEquals(7, at(save, 215)); // best kills
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.state());
    }
}
