/*
 * Checks the main menu, the cheat codes and the rules beneath them: key mapping and per-frame key
 * sets, menu wrapping and clamping, string tables, and the demo's play count and timer. One game
 * is booted for the whole class. Before each test the menu stack and confirm box are cleared, and
 * state 2 is set and run for a frame, so every test starts from the main menu whatever order JUnit
 * picks. Several tests write fields directly and put them back afterwards, so later tests see
 * normal values.
 */
package POPZ;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 5 (main menu, cheat codes) and the rules under them: keys, menus, strings, demo checks. */
public class MenuTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = new Game();
        game.toMainMenu();
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        // A stack depth of -1 and no confirm box undo any submenu or dialog an earlier test left
        // open.
        game.set("stackDepth", -1);
        game.set("confirmShown", false);
        game.call("setState", 2);
        game.frames(1);
    }

    /**
     * Presses each character as a key code; it is used for typing cheat codes and for digit
     * navigation.
     */
    private void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            game.press(c);
        }
    }

    @Test
    public void mainMenuShowsPlaysLeftWrapsAndOpensOptionsHelpAboutAndExit() throws Exception {
        boolean text = false; // "Plays left: 3", white, at y 50
        // Scans a 120 by 13 pixel box for any white pixel, so the check holds whatever the exact
        // glyph positions are.
        for (int x = 60; x < 180; x++) {
            for (int y = 44; y < 57; y++) {
                text |= game.shows(0xFFFFFF, x, y);
            }
        }
        assertTrue(text);
        // Up from the first entry wraps to the ninth, index 8, and down wraps back to 0.
        game.press(Game.UP);
        assertEquals(8, game.getInt("menuCursor"));
        game.press(Game.DOWN);
        assertEquals(0, game.getInt("menuCursor"));
        game.select(5); // Options: the music toggle
        assertEquals(5, game.getInt("menuType"));
        game.press(Game.FIRE);
        assertEquals(false, game.get("musicEnabled"));
        game.press(Game.FIRE);
        assertEquals(true, game.get("musicEnabled"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.getInt("menuType"));
        game.select(6); // Help: topics, then pages
        assertEquals(7, game.getInt("menuType"));
        game.press(Game.FIRE);
        assertEquals(5, game.state());
        game.press(Game.RIGHT);
        assertEquals(1, game.getInt("menuCursor"));
        game.press(Game.RIGHT_SOFT);
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.state());
        assertEquals(0, game.getInt("menuType"));
        game.select(7); // About: scrolling text with the version
        assertEquals(6, game.state());
        int y = game.getInt("titleScrollY");
        game.frames(5);
        assertTrue(game.getInt("titleScrollY") < y);
        assertTrue(((String) game.call("getString", 1, 0)).contains("Version: 1.0.0"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(2, game.state());
        game.select(8); // Exit: the confirm box; no keeps the menu
        assertEquals(true, game.get("confirmShown"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(false, game.get("confirmShown"));
        assertEquals(2, game.state());
    }

    @Test
    public void cheatCodesTypedOnTheMenusToggleTheirFlags() throws Exception {
        // hintsEnabled is a static field of the Actor class, so it is read from the class and not
        // from an instance.
        Class<?> actor = game.type("POPZ.Actor");
        // Each code is typed twice: the first entry sets its flag and the second clears it, which
        // leaves the shared game as it was.
        type("1006");
        assertEquals(true, game.get("allUnlocked"));
        type("1006");
        assertEquals(false, game.get("allUnlocked"));
        type("7409");
        assertEquals(true, Game.of(actor, "hintsEnabled"));
        type("7409");
        assertEquals(false, Game.of(actor, "hintsEnabled"));
        game.call("setState", 14); // the pause menu has a third code
        type("673*");
        assertEquals(true, game.get("vibrationOn"));
        type("673*");
        assertEquals(false, game.get("vibrationOn"));
    }

    @Test
    public void keyCodesMapToBitsAndKeySetsFollowPressAndRelease() throws Exception {
        // 99 is expected to map to 0, so a code outside the table sets no bit.
        int[][] map = {{-7, 131072}, {-6, 262144}, {-5, 65536}, {-1, 16384}, {-2, 32768}, {-3, 4096},
                {-4, 8192}, {35, 1024}, {42, 2048}, {99, 0}};
        for (int[] m : map) {
            assertEquals(m[1], game.call("mapKeyCode", m[0]));
        }
        for (int d = 0; d < 10; d++) {
            assertEquals(1 << d, game.call("mapKeyCode", '0' + d));
        }
        game.call("keyPressed", (int) '0'); // '0' does nothing on the menu
        game.frames(1);
        assertEquals(true, game.call("isHeld", 1)); // new presses: one frame
        assertEquals(true, game.call("isPressedThisFrame", 1));
        game.frames(1);
        // On the second frame the new-press flag is gone while the held bit remains.
        assertEquals(false, game.call("isHeld", 1));
        assertEquals(true, game.call("isPressedThisFrame", 1)); // still down
        game.call("keyReleased", (int) '0');
        game.frames(1);
        assertEquals(false, game.call("isPressedThisFrame", 1));
        assertEquals(true, game.call("isJustReleased", 1));
        // In play, while the level-end walk runs, every key but the left soft key is dropped.
        game.set("levelEndTimer", 1);
        // The state is set directly, not through setState, and is restored before any frame runs,
        // so only the key filtering in play is exercised.
        game.set("state", 8);
        game.call("keyPressed", Game.FIRE);
        game.call("keyPressed", Game.LEFT_SOFT);
        game.set("state", 2);
        game.set("levelEndTimer", 0);
        // 262144 is the bit the table above gives code -6. FIRE left no trace, not even in
        // keysPressed.
        assertEquals(262144, game.getInt("keysNew"));
        assertEquals(0, game.getInt("keysPressed"));
        // Drops the keys still held so they do not leak into later tests.
        game.call("clearInput");
    }

    @Test
    public void menuNavigationTakesDigitsClampsInTheLevelListAndHelpPagesWrap() throws Exception {
        // Each 8 acts as down and each 2 as up, taking the cursor from 0 to 2 and then back to 1.
        type("88"); // the digit keys move too
        assertEquals(2, game.getInt("menuCursor"));
        type("2");
        assertEquals(1, game.getInt("menuCursor"));
        // Unlike the main menu, the level list stops at its ends: up at row 0 and down at the last
        // of 9 rows both stay put.
        game.set("menuType", 2); // the level list (row 2) clamps
        game.set("levelListSize", 9);
        game.set("menuCursor", 0);
        game.press(Game.UP);
        assertEquals(0, game.getInt("menuCursor"));
        game.set("menuCursor", 8);
        game.press(Game.DOWN);
        assertEquals(8, game.getInt("menuCursor"));
        game.set("menuType", 0);
        game.set("menuCursor", 0);
        game.select(6); // Help, second topic: 8 pages that wrap
        game.select(1);
        assertEquals(1, game.getInt("helpTopic"));
        // Left from page 0 wraps to page 7, and right from page 7 wraps back to 0.
        game.press(Game.LEFT);
        assertEquals(7, game.getInt("menuCursor"));
        game.press(Game.RIGHT);
        assertEquals(0, game.getInt("menuCursor"));
    }

    @Test
    public void stringTablesLoadAndTheAboutTextTakesTheVersionOnce() throws Exception {
        assertEquals("Play", game.call("getString", 0, 2));
        assertEquals("Plays left:", game.call("getString", 7, 2));
        assertEquals("The Dungeon", game.call("getString", 2, 0));
        assertEquals("EN", game.get("language"));
        Object[] tables = (Object[]) game.get("localizedText");
        assertNull(tables[4]); // a stage's story lines load with the stage
        // Loading and unloading table 4 by hand checks that its slot in localizedText is filled
        // and then set back to null.
        game.call("loadStrings", 4);
        assertTrue(((String) game.call("getString", 4, 0)).startsWith("1 Where am I?"));
        game.call("unloadStrings", 4);
        assertNull(tables[4]);
        // Entering state 6 twice must not insert the version a second time. Equal first and last
        // indexes of "1.0.0" prove there is one copy.
        game.call("setState", 6);
        game.call("setState", 6);
        String about = (String) game.call("getString", 1, 0);
        assertTrue(about.startsWith("The Game\n\nVersion: 1.0.0\n"));
        assertEquals(about.indexOf("1.0.0"), about.lastIndexOf("1.0.0"));
    }

    @Test
    public void demoChecksNoPlaysLeadToTheDemoEndAndTheTimerEndsPlayAtZero() throws Exception {
        // saveState holds the plays left. It and record 2 are kept so the test can show the check
        // used nothing, and can then undo its change.
        byte plays = (Byte) game.get("saveState");
        byte[] record = (byte[]) game.call("readRecord", 2);
        game.set("saveState", (byte) 0);
        game.select(1);
        assertEquals(50, game.state());
        assertEquals((byte) 0, game.get("saveState"));
        assertArrayEquals(record, (byte[]) game.call("readRecord", 2));
        game.set("saveState", plays);
        // The timer counts real time in play; gaps over 500 ms count nothing; at 0 play ends in 50.
        game.set("state", 8);
        game.set("timeLeft", 1000);
        // A 2000 ms gap is over the 500 ms limit, so timeLeft stays at 1000.
        game.set("lastTickTime", System.currentTimeMillis() - 2000);
        game.call("updateTimer");
        assertEquals(1000, game.getInt("timeLeft"));
        game.set("lastTickTime", System.currentTimeMillis() - 300);
        game.call("updateTimer");
        int left = game.getInt("timeLeft");
        // About 300 ms is counted. The range allows for time passing between setting lastTickTime
        // and the update.
        assertTrue(left <= 700 && left > 600);
        assertEquals(8, game.state());
        game.set("timeLeft", 100);
        game.set("lastTickTime", System.currentTimeMillis() - 300);
        // 300 ms against 100 left takes the timer to zero or below, which ends play.
        game.call("updateTimer");
        assertEquals(50, game.state());
        // Refills the timer so later tests in this class do not end at once.
        game.set("timeLeft", 90000);
    }
}
