package engine.core.entity;

import app.text.Draw;
import lib.core.gfx.ImageSet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The items, and an item lying in a level for the hero to pick up.
 *
 * The item table is raw entry 13: a u8 count, then per item (its id is its place) the name and
 * the description (UTF), the u16 price a shop pays for it, the u16 cost to buy it, the u8 id of
 * the item that pays for it (45 medals or 46 gold) and a u8 of flags (1 it does not stack, 2 it
 * is the special item). Item id's icon is frame id of image bank 95.
 */
public class Effect extends Sprite {

    private static final int ICONS = 95;

    private static String[] names = new String[0];
    private static String[] descriptions;
    private static int[] prices;
    private static int[] costs;
    private static int[] currencies;
    private static int[] flags;

    private int item;

    /** Reads the item table. */
    public static void load(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        names = new String[n];
        descriptions = new String[n];
        prices = new int[n];
        costs = new int[n];
        currencies = new int[n];
        flags = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = in.readUTF();
            descriptions[i] = in.readUTF();
            prices[i] = in.readUnsignedShort();
            costs[i] = in.readUnsignedShort();
            currencies[i] = in.readUnsignedByte();
            flags[i] = in.readUnsignedByte();
        }
        in.close();
    }

    private static boolean known(int id) {
        return id > 0 && id < names.length;
    }

    /**
     * The icon of item id, recoloured with palette (-1 none) and with pct percent of its
     * opacity; null for no item.
     */
    public static Image getIcon(int id, int palette, int pct) {
        if (!known(id)) {
            return null;
        }
        ImageSet icons = ImageBank.get(ICONS);
        if (palette < 0 && pct >= 100) {
            return icons.select(id);
        }
        icons.selectTinted(id, (byte) palette, pct);
        return icons.image;
    }

    // Other names its callers use for getIcon.
    public static Image getImage(int id, int palette, int pct) {
        return getIcon(id, palette, pct);
    }

    public static Image imageOf(int id, int palette, int pct) {
        return getIcon(id, palette, pct);
    }

    public static Image numberImage(int id, int palette, int pct) {
        return getIcon(id, palette, pct);
    }

    /** The name of item id, "" for none. */
    public static String getName(int id) {
        return known(id) ? names[id] : "";
    }

    public static String nameOf(int id) {
        return getName(id);
    }

    /** What item id does (variant 1), or its name. */
    public static String getDescription(int id, int variant) {
        return !known(id) ? "" : variant == 1 ? descriptions[id] : names[id];
    }

    /** What a shop pays for item id, 0 if it buys none. */
    public static int getPrice(int id) {
        return known(id) ? prices[id] : 0;
    }

    /** What item id costs, in getCurrency(id). */
    public static int getCost(int id) {
        return known(id) ? costs[id] : 0;
    }

    public static int getCurrency(int id) {
        return known(id) ? currencies[id] : 46;
    }

    /** Whether item id does not stack (its count is not shown). */
    public static boolean isSingle(int id) {
        return known(id) && (flags[id] & 1) != 0;
    }

    /** Whether item id is the special item. */
    public static boolean isSpecialItem(int id) {
        return known(id) && (flags[id] & 2) != 0;
    }

    public static boolean isSpecial(int id) {
        return isSpecialItem(id);
    }

    /** An item to pick up; its marker comes from the "map_9" set. */
    public Effect() {
        load("map_9");
    }

    /** The item it is; its box is its icon's. */
    public void setItem(int id) {
        item = id;
        Image icon = getIcon(id, -1, 100);
        width = icon != null ? icon.getWidth() : 16;
        height = icon != null ? icon.getHeight() : 16;
        anchorX = width >> 1;
    }

    public int getItem() {
        return item;
    }

    public int getKind() {
        return getItem();
    }

    /** Whether it lies in the level yet. */
    public void setBlocking(boolean on) {
        setActive(on);
    }

    /** Draws the item's icon standing on its place, and its marker above it. */
    public void paint(int viewX, int viewY) {
        Image icon = getIcon(item, -1, 100);
        if (icon != null) {
            Draw.graphics.drawImage(icon, x - viewX, y - viewY, 33);
        }
        paintTop(viewX, viewY);
    }
}
