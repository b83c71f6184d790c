package jalvoro;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertTrue;

/** Runs the real GameMIDlet in MicroEmulator's headless runner and plays it by keys. */
public class GameDriver {
    public interface Condition {
        boolean holds();
    }

    public static GameCanvas canvas;

    public static void launch() {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "jalvoro.GameMIDlet"});
    }

    public static void start() {
        launch();
        waitFor("title", 20000, () -> GameCanvas.sceneState == 3);
        // Set only after the title shows, so keys reach a live canvas.
        canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    public static void waitFor(String what, long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so one that already holds passes even with ms
        // 0. Otherwise it polls every 10 ms.
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so lambdas and tests need not declare it.
            throw new RuntimeException(e);
        }
    }

    public static void ticks(int n) {
        // One tick is taken as 125 ms plus 60 ms of slack, so ticks(2) sleeps 310 ms.
        sleep(n * 125L + 60);
    }

    /** presses and releases a key: the game sees it for one tick */
    public static void tap(int key) {
        press(key);
        release(key);
        ticks(2);
    }

    public static void press(int key) {
        canvas.keyPressed(key);
    }

    public static void release(int key) {
        canvas.keyReleased(key);
    }

    public static void hold(int key, int n) {
        // The key stays down for n ticks, then two ticks let the release take effect.
        press(key);
        ticks(n);
        release(key);
        ticks(2);
    }

    /** from the title: a new game, the story crawl skipped, dialog 0 read, play */
    public static void newGame() {
        while (canvas.menu.menuIndex != 0) {
            tap('6');
        }
        tap('5');
        waitFor("story crawl", 3000, () -> GameCanvas.sceneState == 124);
        tap(-6);
        waitFor("dialog 0", 5000, () -> GameCanvas.sceneState == 127);
        readDialog();
    }

    /** turns the pages of the open dialog until it closes */
    public static void readDialog() {
        // A dialog that never closes keeps this loop running.
        while (GameCanvas.sceneState == 127) {
            tap('5');
        }
    }

    /** freezes play (the game's pause) while the test sets the scene up */
    public static void frozen(Runnable setUp) {
        GameCanvas.paused = true;
        // One tick for the pause to take hold before setUp writes game fields.
        ticks(1);
        setUp.run();
        GameCanvas.paused = false;
    }

    /** a fresh level, the player standing at (x, 96) with no enemies about, the story at maxStage */
    public static World fresh(int x, int maxStage) {
        World w = canvas.world;
        frozen(() -> {
            // reset() moves the player to 48, refills the enemies and sets maxStage to -1, so
            // those are overwritten after it.
            w.reset();
            GameCanvas.maxStage = (byte) maxStage;
            w.playerX = x;
            clearEnemies(w);
        });
        // reset() sets sceneState to 7. Waiting for 8 and one more tick lets the first step run.
        waitFor("play", 2000, () -> GameCanvas.sceneState == 8);
        ticks(1);
        return w;
    }

    public static void clearEnemies(World w) {
        for (int i = 0; i < w.enemies.length; i++) {
            w.enemies[i] = null;
        }
    }

    public static int enemyCount(World w) {
        int n = 0;
        for (int i = 0; i < w.enemies.length; i++) {
            if (w.enemies[i] != null) {
                n++;
            }
        }
        return n;
    }
}
