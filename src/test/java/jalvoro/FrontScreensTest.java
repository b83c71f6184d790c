/*
 * Drives the front screens of one running game through the real key handler: intro to title, menu
 * movement, help and about pages, settings, a new game into play, and quitting. NAME_ASCENDING
 * runs t1 to t6 in order, and each test begins where the previous one left the game and
 * GameDriver's shared canvas.
 */
package jalvoro;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jalvoro.GameDriver.*;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {

    @Test
    public void t1_startShowsSplashWobblingLogoThenTitle() {
        launch();
        // Launches without start() so the splash and logo phases can be checked; the canvas is
        // fetched once the midlet exists.
        waitFor("intro", 10000, () -> GameCanvas.sceneState == 1 && GameMIDlet.instance != null);
        canvas = (GameCanvas) javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent();
        // Image heights tell the splash image apart from the logo.
        assertEquals("splash is mobile.png", 60, canvas.menu.images[0].getHeight());
        waitFor("wobbling logo", 6000, () -> canvas.menu.logo != null);
        assertEquals("logo is mojalogo.png", 40, canvas.menu.images[0].getHeight());
        waitFor("title", 6000, () -> GameCanvas.sceneState == 3);
        assertNotNull("the world is made during the intro", canvas.world);
        assertEquals("turning globe frames", 4, canvas.sprite.frames.length);
        assertEquals(0, canvas.menu.menuIndex);
    }

    @Test
    public void t2_menuMovesThroughSixItemsAndWraps() {
        // -3 steps back from 0 and wraps to 5; '6' steps forward and wraps from 5 to 0; -4 steps
        // forward.
        tap(-3);
        assertEquals(5, canvas.menu.menuIndex);
        tap('6');
        assertEquals(0, canvas.menu.menuIndex);
        for (int i = 1; i <= 5; i++) {
            tap(-4);
            assertEquals(i, canvas.menu.menuIndex);
        }
        tap('6');
        assertEquals(0, canvas.menu.menuIndex);
    }

    /**
     * Relies on '6' wrapping, so any item can be reached from any index; '5' then picks it.
     */
    private void select(int item) {
        while (canvas.menu.menuIndex != item) {
            tap('6');
        }
        tap('5');
    }

    @Test
    public void t3_helpAndAboutTurnPagesAndGoBack() {
        select(3);
        assertEquals(4, GameCanvas.sceneState);
        assertEquals("帮助", canvas.menu.title);
        assertTrue(canvas.menu.lines.length > 8);
        // -2 turns forward a page and -1 back, clamped at both ends; -7 returns to the title.
        tap(-2);
        assertEquals(1, canvas.menu.pageIndex);
        tap(-2);
        assertEquals("no page past the last", 1, canvas.menu.pageIndex);
        tap(-1);
        assertEquals(0, canvas.menu.pageIndex);
        tap(-7);
        assertEquals(3, GameCanvas.sceneState);

        select(4);
        assertEquals("关于", canvas.menu.title);
        tap('8');
        assertEquals("one page only", 0, canvas.menu.pageIndex);
        tap(-7);
        assertEquals(3, GameCanvas.sceneState);
    }

    @Test
    public void t4_settingsSelectsOnOffAndGoesBack() {
        select(2);
        assertEquals(5, GameCanvas.sceneState);
        // -2 turns sound off and -1 turns it on. The help visit in between checks that its page
        // keys leave soundOff alone.
        tap(-2);
        assertEquals("off", 1, canvas.menu.soundOff);
        tap('5');
        select(3);
        tap(-2);
        tap(-7);
        select(2);
        assertEquals("help's pages leave it off", 1, canvas.menu.soundOff);
        tap(-1);
        assertEquals("on", 0, canvas.menu.soundOff);
        tap('5');
        assertEquals(3, GameCanvas.sceneState);
        // Both soft keys also leave settings.
        for (int key : new int[]{-6, -7}) {
            select(2);
            assertEquals(5, GameCanvas.sceneState);
            tap(key);
            assertEquals(3, GameCanvas.sceneState);
        }
    }

    @Test
    public void t5_newGameCrawlsStoryThenLoadsPlay() {
        select(0);
        assertEquals(124, GameCanvas.sceneState);
        // -6 skips the crawl. Play is reached through dialog 0, state 127 over previous state 8.
        tap(-6);
        waitFor("play", 3000, () -> GameCanvas.sceneState == 127 && GameCanvas.prevState == 8);
        assertEquals("loaded", 1, canvas.world.pendingScene);
    }

    @Test
    public void t6_exitEndsTheLoopAndDestroysTheMidlet() {
        // Closes dialog 0, which t5 left open. -6 then opens the in-game menu (125), and one '8'
        // followed by '5' goes to the main menu.
        readDialog();
        tap(-6);
        assertEquals(125, GameCanvas.sceneState);
        tap('8');
        tap('5');
        assertEquals("main menu", 3, GameCanvas.sceneState);
        select(5);
        // Item 5 quits: the instance is cleared and the scene ends at 2.
        waitFor("destroyed", 2000, () -> GameMIDlet.instance == null);
        assertEquals(2, GameCanvas.sceneState);
    }
}
