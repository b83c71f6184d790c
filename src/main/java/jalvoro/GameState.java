package jalvoro;

public class GameState {
    // a level cell's row/column -> the pixel of its bottom/right edge (24 px cells)
    public static short[] coordTable = new short[128];

    static {
        for (int i = 0; i < coordTable.length; i++) {
            coordTable[i] = (short) (i * 24);
        }
    }
}
