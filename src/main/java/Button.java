/**
 * One of FerryGame's falling drops: a parachutist (kinds 0..3) or a wood box (kind 4). The game
 * spawns it, moves it through update and marks it caught; a caught drop is handed to the listener.
 */
public final class Button {

    boolean active, splashing, falling;
    byte kind, speed;
    int x, y, frame;
    private Listener listener;
    private int sinkSteps;

    public Button(Listener listener) {
        this.listener = listener;
    }

    public void update(int tick) {
        if (splashing) {
            // Caught: the drop now sits in the boat, and its slot is free again.
            listener.handle(this);
            active = false;
            return;
        }
        y += speed;
        // Rows 0 and 1 of the parachute images have 8 frames, the others 5.
        if (tick % 4 == 0) {
            frame = (frame + 1) % (kind < 2 ? 8 : 5);
        }
        // Missed: the drop sinks under the water line for 20 steps, then frees its slot.
        if (falling) {
            sinkSteps = 0;
        } else if (++sinkSteps > 20) {
            active = false;
        }
    }
}
