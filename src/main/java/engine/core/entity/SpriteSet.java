package engine.core.entity;

import lib.core.res.ResourceBank;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The frames of a named sprite set (ResourceBank) with its sequences. The sequences come from
 * /anim/name.dat: a u16 count, then per sequence a u16 id, a u8 flag (1 = loops), the body box
 * (u8 anchor, u8 width, u8 height), the u8 reach of its attack in front of the body, a u8 step
 * count and one u8 frame number per step. A step lasts one tick.
 */
public final class SpriteSet {

    private static Hashtable sets = new Hashtable();

    final String name;
    private final Hashtable sequences = new Hashtable();

    private SpriteSet(String name) {
        this.name = name;
        InputStream in = getClass().getResourceAsStream("/anim/" + name + ".dat");
        if (in == null) {
            return;
        }
        try {
            DataInputStream d = new DataInputStream(in);
            for (int n = d.readUnsignedShort(); n > 0; n--) {
                int id = d.readUnsignedShort();
                int[] head = new int[5];
                for (int i = 0; i < 5; i++) {
                    head[i] = d.readUnsignedByte();
                }
                int[] full = new int[5 + d.readUnsignedByte()];
                System.arraycopy(head, 0, full, 0, 5);
                for (int i = 5; i < full.length; i++) {
                    full[i] = d.readUnsignedByte();
                }
                sequences.put(new Integer(id), full);
            }
            d.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /** The set `name`, read once. */
    public static SpriteSet get(String name) {
        SpriteSet set = (SpriteSet) sets.get(name);
        if (set == null) {
            sets.put(name, set = new SpriteSet(name));
        }
        return set;
    }

    /** The frames, as ResourceBank holds them for the set. */
    lib.engine.graphics.sprite.Sprite frames() {
        return ResourceBank.get(name);
    }

    /**
     * Sequence id: {loop flag, box anchor, box width, box height, reach, frame...}. A set without
     * the sequence shows its frame 0 with the box of its sequence 0.
     */
    public int[] sequence(int id) {
        int[] seq = (int[]) sequences.get(new Integer(id));
        if (seq == null) {
            int[] first = (int[]) sequences.get(new Integer(0));
            seq = new int[] {1, first != null ? first[1] : 8, first != null ? first[2] : 16,
                    first != null ? first[3] : 16, 0, 0};
            sequences.put(new Integer(id), seq);
        }
        return seq;
    }
}
