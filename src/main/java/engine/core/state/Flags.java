package engine.core.state;

/**
 * The story and progress values of the current game. Entries 10 to 146 are stored in a save slot.
 */
public final class Flags {
    public static int[] values = new int[147];
    /** The same array under the other names its callers use. */
    public static int[] flagValues = values;
    public static int[] flagArray = values;
    public static int[] active = values;

    /** Sets every value back to 0, as at the start of a new game. */
    public static void reset() {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }
}
