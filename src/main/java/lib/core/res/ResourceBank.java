package lib.core.res;

import lib.engine.graphics.sprite.Sprite;

import java.util.Enumeration;
import java.util.Hashtable;

/** The sprite sets in use, by name ("role", "npc", "enemy", "map_9", "half", "boss_N"). */
public final class ResourceBank {

    private static final int FRAMES = 256;
    private static Hashtable sets;

    public static void init() {
        sets = new Hashtable();
    }

    /** Releases and forgets every set. */
    public static void clear() {
        for (Enumeration e = sets.elements(); e.hasMoreElements();) {
            ((Sprite) e.nextElement()).release();
        }
        sets.clear();
    }

    /** Opens the named sets that are not open yet. */
    public static void load(String[] names) {
        for (int i = 0; i < names.length; i++) {
            get(names[i]);
        }
    }

    /** The set `name`; a set that is not open yet is opened here. */
    public static Sprite get(String name) {
        Sprite sprite = (Sprite) sets.get(name);
        if (sprite == null) {
            sets.put(name, sprite = new Sprite(name, FRAMES));
        }
        return sprite;
    }
}
