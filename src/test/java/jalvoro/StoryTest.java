/*
 * Plays the story in order through one game: dialog 0 on a new game, dialog 1 at the hall, the gem
 * pieces (2 and 3) that bring the first enemy, the sealed door (4 before both pieces, 5 after),
 * the trap-room cutscene, and the level's end. Tests run in name order and each continues from the
 * state the one before left. frozen moves the player and clears enemies between story steps.
 */
package jalvoro;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jalvoro.GameDriver.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Set by the first test and used by the rest.
     */
    static World w;

    @BeforeClass
    public static void play() {
        start();
    }

    /** walks right until a dialog opens; returns its number */
    private static int walkToDialog() {
        // Holds walk-right until a dialog opens, so the dialog index shows which trigger was
        // crossed.
        press('6');
        waitFor("a dialog", 8000, () -> GameCanvas.sceneState == 127);
        release('6');
        return GameCanvas.dialogIndex;
    }

    @Test
    public void a_dialogZeroOpensANewGameAndPlayResumesAfterIt() {
        while (canvas.menu.menuIndex != 0) {
            tap('6');
        }
        tap('5');
        // -6 skips the story crawl.
        tap(-6);
        waitFor("dialog", 3000, () -> GameCanvas.sceneState == 127);
        assertEquals(0, GameCanvas.dialogIndex);
        assertEquals(8, GameCanvas.prevState);
        readDialog();
        assertEquals(8, GameCanvas.sceneState);
        assertEquals(0, GameCanvas.maxStage);
        w = canvas.world;
    }

    @Test
    public void b_theInnerHallOpensDialogOne() {
        // Starts 20 px short of HALL_X.
        frozen(() -> w.playerX = 180);
        assertEquals(1, walkToDialog());
        assertTrue(w.playerX >= World.HALL_X);
        readDialog();
        assertEquals(1, GameCanvas.maxStage);
    }

    @Test
    public void c_soulGemPiecesOpenDialogsTwoAndThreeThenAnEnemyComes() {
        frozen(() -> {
            // 284 is just short of the first gem, in map column 12. The dialog must not treat the
            // still-held 5 as a page turn.
            w.playerX = 284;
            clearEnemies(w);
        });
        press('5');
        waitFor("a dialog", 3000, () -> GameCanvas.sceneState == 127);
        ticks(2);
        release('5');
        assertEquals("a held strike turns no page", 127, GameCanvas.sceneState);
        assertEquals(2, GameCanvas.dialogIndex);
        assertEquals("得到一颗灵魂宝石", GameCanvas.message);
        readDialog();
        // The second gem's dialog brings an enemy only once it is read. The enemy spawns at the
        // camera's left edge, falls, and comes for the player.
        assertEquals(3, walkToDialog());
        assertEquals("得到一颗灵魂宝石", GameCanvas.message);
        assertEquals(0, enemyCount(w));
        readDialog();
        assertEquals(3, GameCanvas.maxStage);
        assertEquals(1, enemyCount(w));
        short[] e = w.enemies[0];
        assertEquals(w.scrollX, e[6]);
        waitFor("it lands and fights", 10000, () -> w.hpWidth < World.HP_MAX);
    }

    @Test
    public void d_theSealedDoorNeedsBothPieces() {
        frozen(() -> {
            // One piece short, walking into the door from 490 opens dialog 4. Holding right
            // afterwards neither moves the player nor reopens the dialog.
            GameCanvas.maxStage = 2;
            w.playerX = 490;
            clearEnemies(w);
        });
        assertEquals(4, walkToDialog());
        int x = w.playerX;
        readDialog();
        hold('6', 6);
        assertEquals("shut", x, w.playerX);
        assertEquals("once per touch", 8, GameCanvas.sceneState);

        frozen(() -> {
            // With maxStage 3, dialog 5 opens the door and the player walks through.
            GameCanvas.maxStage = 3;
            w.playerX = 490;
            clearEnemies(w);
        });
        assertEquals(5, walkToDialog());
        readDialog();
        hold('6', 6);
        assertTrue("open", w.playerX > x + 12);
    }

    @Test
    public void e_theTrapRoomRunsTheCutsceneOnce() {
        // Walking on right from past the door reaches TRAP_X.
        press('6');
        waitFor("cutscene", 8000, () -> GameCanvas.sceneState == 126);
        release('6');
        assertEquals(0, GameCanvas.scriptStep);
        boolean wall = false, beside = false, turned = false;
        boolean[] strikes = new boolean[3];
        long end = System.currentTimeMillis() + 60000;
        // Pages each cutscene dialog with 5, records what the script did at dialogs 6, 7 and 8 and
        // which strike states appeared, and stops once play (8) resumes or a minute passes.
        while (GameCanvas.sceneState != 8 && System.currentTimeMillis() < end) {
            if (GameCanvas.sceneState == 127) {
                int d = GameCanvas.dialogIndex;
                wall |= d == 6 && w.player.state == 7;
                beside |= d == 7 && w.strangerX == w.playerX + 38 && w.stranger.state == 3;
                turned |= d == 8 && w.player.state == 6;
                tap('5');
            }
            int s = w.player.state;
            if (s == 70 || s == 72 || s == 74) {
                strikes[(s - 70) / 2] = true;
            }
            sleep(20);
        }
        assertTrue("walked left to the wall", wall);
        assertTrue("the stranger appears beside", beside);
        assertTrue("turned to it", turned);
        assertTrue("the combo", strikes[0] && strikes[1] && strikes[2]);
        // The cutscene leaves the player near 920 with magic granted, and 7 then casts (76).
        assertTrue(910 < w.playerX && w.playerX < 930);
        assertEquals(1, w.abilityLevel);
        assertEquals(1, w.abilityIndex);
        tap('7');
        assertEquals(76, w.player.state);
        waitFor("stand", 3000, () -> w.player.state == 6);
        // Walking back left does not rerun the cutscene, because the gate is now shut.
        hold('4', 40);
        assertEquals("never again", 8, GameCanvas.sceneState);
    }

    @Test
    public void f_theTrialEndsAtTheLevelsEnd() {
        // Walking right from 1050 crosses END_X (1100) into scene 123. That scene ignores every
        // key except -6, which ends the midlet.
        frozen(() -> {
            w.playerX = 1050;
            clearEnemies(w);
        });
        press('6');
        waitFor("trial end", 5000, () -> GameCanvas.sceneState == 123);
        release('6');
        for (int key : new int[]{'5', -7, '6', '0'}) {
            tap(key);
            assertEquals("no key passes it", 123, GameCanvas.sceneState);
        }
        tap(-6);
        waitFor("destroyed", 2000, () -> GameMIDlet.instance == null);
    }
}
