/**
 * A rescued person who has stepped ashore and walks off to the left; FerryGame moves and draws it.
 */
public final class Swimmer {

    boolean active;
    int type, frame, x, y;

    public Swimmer(FerryGame game) {
    }
}
