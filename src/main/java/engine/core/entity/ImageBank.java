package engine.core.entity;

import game.core.data.DataBank;
import lib.core.gfx.ImageSet;

/**
 * The numbered image banks (ids 0..99). Bank n is the ImageSet "bank/n": the sheet /bank/n.png
 * with its frame table /bank/n.dat.
 */
public final class ImageBank {

    private static final int FRAMES = 256;
    private static ImageSet[] sheets;
    private static DataBank[] banks;

    public static void init() {
        sheets = new ImageSet[100];
        banks = new DataBank[100];
    }

    /** Releases and forgets every bank. */
    public static void clear() {
        for (int id = 0; id < sheets.length; id++) {
            unload(id);
        }
    }

    /** Reads the sheets of the listed banks; banks already open stay as they are. */
    public static void load(int[] ids) {
        load(ids, true);
    }

    /** As load(ids); when keep is false, the banks that are not listed are unloaded first. */
    public static void load(int[] ids, boolean keep) {
        for (int id = 0; !keep && id < sheets.length; id++) {
            boolean listed = false;
            for (int i = 0; i < ids.length; i++) {
                listed |= ids[i] == id;
            }
            if (!listed) {
                unload(id);
            }
        }
        for (int i = 0; i < ids.length; i++) {
            if (sheets[ids[i]] == null) {
                get(ids[i]).load();
            }
        }
    }

    /** The frame sheet of bank id; a bank that is not loaded yet is opened here. */
    public static ImageSet get(int id) {
        if (sheets[id] == null) {
            sheets[id] = new ImageSet("bank/" + id, FRAMES, FRAMES);
        }
        return sheets[id];
    }

    // Other names its callers use for get.
    public static ImageSet getSheet(int id) {
        return get(id);
    }

    public static ImageSet sprite(int id) {
        return get(id);
    }

    /** Bank n as the map layers read it. */
    public static DataBank getBank(int n) {
        if (banks[n] == null) {
            banks[n] = new DataBank(get(n));
        }
        return banks[n];
    }

    public static void unload(int id) {
        if (sheets[id] != null) {
            sheets[id].release();
        }
        sheets[id] = null;
        banks[id] = null;
    }
}
