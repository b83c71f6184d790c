/*
 * Runs the emulator's main entry with the jalvoro.GameMIDlet class name as its argument.
 */
package jalvoro;

public class Launcher {
    public static void main(String[] args) {
       new Launcher();
    }

    public Launcher() {
        org.microemu.app.Main.main(new String[]{"jalvoro.GameMIDlet"});
    }
}
