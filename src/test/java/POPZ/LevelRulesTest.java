package POPZ;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of a loaded level (stage 0, a 40 x 14 map of 24 px tiles): tiles, camera, scripts. */
public class LevelRulesTest {
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        game = new Game();
        game.toMainMenu();
        game.startPlay();
    }

    /** The camera's left edge after a reset with the player at x, y. */
    private int cameraFor(int x, int y, boolean facingLeft) throws Exception {
        Object player = game.get("player");
        Game.invoke(player, "setPosition", x, y);
        Game.put(player, "facingLeft", facingLeft);
        game.call("resetCamera");
        return game.getInt("cameraLeft");
    }

    @Test
    public void cellsOutsideTheMapAreSolidAndTheCameraStaysInsideIt() throws Exception {
        int[][] tiles = {{-1, 5, 20}, {40, 5, 20}, {5, 14, 20}, {5, -1, 20}, {0, 0, 0}, {0, 12, 20}, {8, 9, 20}, {13, 9, 0}};
        for (int[] t : tiles) {
            assertEquals(t[2], game.call("tileAt", t[0], t[1]));
        }
        assertEquals(440, cameraFor(500, 288, false)); // 60 px behind a player facing right
        assertEquals(320, cameraFor(500, 288, true)); // 180 px when facing left
        assertEquals(16, game.getInt("cameraTop")); // the map is 336 px high
        assertEquals(0, cameraFor(30, 288, false));
        assertEquals(720, cameraFor(950, 288, false));
        cameraFor(500, 100, false);
        assertEquals(0, game.getInt("cameraTop"));
        cameraFor(48, 288, false);
        game.set("graphics", game.get("bufferGraphics"));
        game.call("drawTiledBackground", 0, -10); // a view above row 0 flags the exit state and draws on
        assertEquals(11, game.state());
        game.set("state", 8);
    }

    /** Script bytes: "sN" is a little-endian short, any other number a byte. */
    private static byte[] bytes(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String t : script.trim().split("\\s+")) {
            int v = Integer.parseInt(t.replace("s", ""));
            out.write(v);
            if (t.startsWith("s")) {
                out.write(v >> 8);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void scriptCommandsMoveCameraAndActorsSetTheLetterboxAndOpenTheStageIntro() throws Exception {
        game.call("loadScripts", bytes("1  s9 2 0 0"
                + "  1 0 s4  s10 1 12 s500 s100  s20 2 11 s5000 s0 38 s1 s0  s21 1 105 s1 s1 s2  s25 1 38 s2 s0"
                + "  2 0 s5 s2  s0 1 100 s5 s100 s288  s5 2 21 s200 s288 22 s2"));
        game.call("startScript", game.call("findScriptIndex", 9));
        Object checkpoint = game.call("findActorById", 5);
        int timeLeft = game.getInt("timeLeft");
        game.frames(1);
        assertEquals(100, Game.of(checkpoint, "posX")); // placed (100)
        game.frames(5);
        assertEquals(200, Game.of(checkpoint, "posX")); // walked (21), then animation 2 (22)
        assertEquals(2, Game.of(checkpoint, "state"));
        game.frames(5);
        assertEquals(500 - 120, game.getInt("cameraLeft")); // centred on x 500 (12)
        Thread.sleep(20);
        game.frames(10);
        assertEquals(720, game.getInt("cameraLeft")); // clamped to the map (11)
        assertEquals(35, game.getInt("letterboxTarget")); // letterbox event (38)
        assertEquals(timeLeft, game.getInt("timeLeft")); // no demo time passes in a script
        game.frames(1);
        assertEquals(21, game.state()); // the stage intro (105)
        assertEquals(8, game.getInt("textPage"));
        assertEquals("The Dungeon", ((String[]) game.get("textLines"))[1]);
        game.press(Game.RIGHT_SOFT);
        assertEquals(8, game.state());
        game.frames(5);
        assertEquals(-2, ((short[]) game.get("scriptTimers"))[0]);
        assertEquals(0, game.getInt("letterboxTarget"));
    }
}
