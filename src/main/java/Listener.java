/**
 * Implemented by objects that react when a Button fires.
 */
public interface Listener
{
	// handle a button press
	public abstract void handle(Button button);
}
