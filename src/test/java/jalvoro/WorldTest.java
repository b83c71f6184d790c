/*
 * Checks the play rules one at a time in a single running game: walking and the camera, jumps and
 * wall rebounds, crouch and roll, the strike combo, magic, enemy contact, pause and menu, death
 * and restart, energy refill, and quitting. The game starts once. Each test calls fresh, which
 * resets the level under pause and stands the player at (x, 96) with no enemies. Only z_ leaves
 * the game unusable, so it runs last.
 */
package jalvoro;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jalvoro.GameDriver.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void play() {
        start();
        newGame();
    }

    @Test
    public void a_newGameStandsOnTheFloorWithFullBars() {
        World w = canvas.world;
        assertEquals(8, GameCanvas.sceneState);
        assertEquals(96, w.playerY);
        assertEquals(6, w.player.state);
        assertEquals(World.HP_MAX, w.hpWidth);
        // Energy 160 shifted right by 3 is 20, and times 3 is 60, the same width as the full hp
        // bar.
        assertEquals("energy bar full", 60, (w.energy >> 3) * 3);
        assertEquals(0, w.abilityLevel);
    }

    @Test
    public void b_walkMovesFacingTheWayWithTheCameraUntilAWall() {
        World w = fresh(150, 1);
        // -4 walks right (state 8) and -3 walks left (9); releasing the key stands.
        press(-4);
        ticks(6);
        assertEquals(8, w.player.state);
        assertTrue(w.playerX > 160);
        release(-4);
        ticks(2);
        assertEquals(6, w.player.state);
        // The camera keeps the player 88 px from its left edge, half the screen width.
        assertEquals("camera follows", w.playerX - 88, w.scrollX);
        press(-4);
        ticks(2);
        release(-4);
        press(-3);
        ticks(4);
        assertEquals("a key pressed right after a release holds", 9, w.player.state);
        release(-3);
        // Walking left from 150 ends flush against the wall cell in column 0, facing left (7),
        // with the camera clamped at 0.
        hold('4', 40);
        assertEquals("the wall stops the player", 32, w.playerX);
        assertEquals(7, w.player.state);
        assertEquals(0, w.scrollX);
        assertEquals(96, w.playerY);
    }

    @Test
    public void c_jumpsRiseAndFallBackOntoTheFloor() {
        World w = fresh(150, 1);
        // '2' jumps straight up (42); the top at 64 is 32 px above the floor.
        tap('2');
        assertEquals(42, w.player.state);
        int top = 96;
        while (w.player.state != 6) {
            top = Math.min(top, w.playerY);
            ticks(1);
        }
        assertEquals("rises 8 frames of 4", 64, top);
        assertEquals(96, w.playerY);
        assertEquals(150, w.playerX);

        // '3' jumps right (92) and lands 96 px further on; '1' jumps left (93) back to 150, facing
        // left.
        tap('3');
        assertEquals(92, w.player.state);
        waitFor("landing", 3000, () -> w.player.state == 6);
        assertEquals(96, w.playerY);
        assertEquals(150 + 96, w.playerX);
        tap('1');
        assertEquals(93, w.player.state);
        waitFor("landing", 3000, () -> w.player.state == 7);
        assertEquals(150, w.playerX);
    }

    @Test
    public void d_jumpIntoTheFacedWallAndTwoReboundsOffIt() {
        World w = fresh(60, 1);
        // Jumping left from 60 reaches the wall. Holding up against it gives rebound 80, which
        // faces right and carries the player more than 40 px away.
        tap('1');
        press('2');
        waitFor("rebound", 2000, () -> w.player.state == 80);
        release('2');
        assertEquals("against the wall", 32, w.playerX);
        waitFor("landing", 3000, () -> w.player.state == 6);
        assertTrue(w.playerX > 32 + 40);
        assertEquals(96, w.playerY);

        // When jumping right away from the wall, up finds nothing solid ahead.
        tap('3');
        press('2');
        ticks(14);
        release('2');
        assertNotEquals("no wall faced, no rebound", 80, w.player.state);
    }

    @Test
    public void e_crouchThenFacingKeyOrEightAgainRolls() {
        World w = fresh(150, 1);
        // '8' crouches (28) and the crouch holds with no key pressed; a fresh '8' rolls (52) the
        // 24 px from 150 to 174.
        press('8');
        ticks(3);
        assertEquals(28, w.player.state);
        release('8');
        ticks(2);
        assertEquals("crouch holds after release", 28, w.player.state);
        tap('8');
        assertEquals(52, w.player.state);
        waitFor("roll ends", 3000, () -> w.player.state == 6);
        assertEquals("a roll covers 24", 174, w.playerX);

        // -2 also crouches, keeping the left facing from the '4' tap; the facing key '4' then
        // rolls left (53).
        tap('4');
        tap(-2);
        assertEquals(29, w.player.state);
        tap('4');
        assertEquals(53, w.player.state);
        waitFor("roll ends", 3000, () -> w.player.state == 7);
        assertTrue(w.playerX < 174 - 20);
    }

    @Test
    public void f_strikeChainsTheComboAndKillsTheEnemy() {
        World w = fresh(150, 1);
        tap('5');
        assertEquals(70, w.player.state);
        waitFor("strike ends", 2000, () -> w.player.state == 6);

        // An enemy 40 px ahead is within the widened strike reach. Holding 5 chains 70, 72 and 74
        // with one hit each, so its 3 hp run out before it costs the player hp.
        frozen(() -> w.spawnAt(1, 190, 96));
        boolean[] seen = new boolean[3];
        press('5');
        long end = System.currentTimeMillis() + 4000;
        while (enemyCount(w) > 0 && System.currentTimeMillis() < end) {
            if (w.player.state >= 70 && w.player.state <= 74) {
                seen[(w.player.state - 70) / 2] = true;
            }
            sleep(20);
        }
        release('5');
        assertTrue("70, 72 and 74", seen[0] && seen[1] && seen[2]);
        assertEquals("three strikes kill it", 0, enemyCount(w));
        assertEquals(World.HP_MAX, w.hpWidth);
    }

    @Test
    public void g_magicCastsOnlyWhenUnlockedAndPaidFor() {
        World w = fresh(150, 1);
        // With no abilityLevel, 7 only stands.
        tap('7');
        assertEquals("no magic unlocked", 6, w.player.state);
        frozen(() -> {
            w.abilityLevel = 1;
            w.abilityIndex = 1;
            w.spawnAt(0, 260, 96);
            // hp 9 keeps the enemy alive through the bolt, so the damage can be read: 9 - (1 + 1)
            // = 7.
            w.enemies[0][1] = 9;
        });
        tap('7');
        assertEquals(76, w.player.state);
        // From full, energy drops by 48, then regains a few points in the ticks before the check.
        assertTrue(w.energy < World.ENERGY_MAX - World.MAGIC_COST + 4);
        int[] fx = w.effects[0];
        assertEquals(34, fx[2]);
        int x = fx[1];
        ticks(1);
        assertTrue("flies forward", fx[1] > x);
        waitFor("burst", 3000, () -> fx[2] == 33);
        assertEquals("hurt by 1 + abilityIndex", 7, w.enemies[0][1]);
        waitFor("burst ends", 2000, () -> w.effects[0] == null);

        // 10 is below MAGIC_COST, so there is no cast and no effect.
        frozen(() -> w.energy = 10);
        tap('7');
        assertNotEquals("too little energy", 76, w.player.state);
        assertNull(w.effects[0]);
        assertTrue("energy comes back", w.energy > 10);
    }

    @Test
    public void h_spawnedEnemyFallsWalksUpAndHurtsOnContact() {
        World w = fresh(150, 1);
        // Spawned at the camera's top-left, the enemy falls to the floor at 96, then turns right
        // (state 0) toward the player.
        frozen(() -> w.spawnAt(17, w.scrollX, w.scrollY));
        short[] e = w.enemies[0];
        waitFor("lands", 3000, () -> e[0] == 96);
        int x = e[6];
        waitFor("walks toward the player", 3000, () -> e[4] == 0 && e[6] > x);
        waitFor("contact", 5000, () -> w.hpWidth < World.HP_MAX);
        // One contact costs 10, and hurt state 23 faces the enemy on the left.
        assertEquals(World.HP_MAX - 10, w.hpWidth);
        assertEquals("hurt, facing it", 23, w.player.state);
    }

    @Test
    public void i_softKeysPauseResumeAndOpenTheMenu() {
        World w = fresh(150, 1);
        // -7 pauses and freezes the player; -6 resumes. A second -6 opens the in-game menu (125),
        // where 5 resumes play.
        tap(-7);
        assertTrue(GameCanvas.paused);
        hold('6', 4);
        assertEquals("frozen", 150, w.playerX);
        tap(-6);
        assertFalse(GameCanvas.paused);
        tap(-6);
        assertEquals(125, GameCanvas.sceneState);
        tap('5');
        assertEquals("resume", 8, GameCanvas.sceneState);
        hold('6', 4);
        assertTrue(w.playerX > 150);
    }

    @Test
    public void j_deathGoesToTheTitleAndANewGameStartsClean() {
        World w = fresh(150, 3);
        frozen(() -> {
            w.abilityLevel = 1;
            w.energy = 20;
            // With hp 5 and an enemy at 170, one contact takes 10 and the bar clamps at 0; scene 9
            // follows, then the title.
            w.hpWidth = 5;
            w.spawnAt(1, 170, 96);
        });
        waitFor("death", 3000, () -> GameCanvas.sceneState == 9);
        assertEquals("hp stops at 0", 0, w.hpWidth);
        waitFor("title", 3000, () -> GameCanvas.sceneState == 3);
        // A new game resets hp, ability and story stage, and starts the player at x 48.
        newGame();
        assertEquals(World.HP_MAX, w.hpWidth);
        assertEquals(0, w.abilityLevel);
        assertEquals("story back at its start", 0, GameCanvas.maxStage);
        assertEquals(48, w.playerX);
    }

    @Test
    public void k_energyRefillsToItsMaximumOnly() {
        World w = fresh(150, 1);
        // Starting two below the maximum, four ticks of +1 stop at 160.
        frozen(() -> w.energy = World.ENERGY_MAX - 2);
        ticks(4);
        assertEquals(World.ENERGY_MAX, w.energy);
    }

    @Test
    public void l_strikeWithoutFiveAgainEndsStanding() {
        World w = fresh(150, 1);
        // Without a second 5 the chain flag stays clear, and the strike ends in standing.
        tap('5');
        waitFor("stand", 2000, () -> w.player.state != 70);
        assertEquals(6, w.player.state);
    }

    @Test
    public void z_menuQuitEndsTheGame() {
        fresh(150, 1);
        // -6 opens the in-game menu, three '8' taps move its cursor to 2, and '5' there quits.
        tap(-6);
        tap('8');
        tap('8');
        tap('8');
        assertEquals(2, canvas.cursor);
        tap('5');
        waitFor("destroyed", 2000, () -> GameMIDlet.instance == null);
    }
}
