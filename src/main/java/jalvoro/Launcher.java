package jalvoro;

public class Launcher {
    public static void main(String[] args) {
       new Launcher();
    }
}
