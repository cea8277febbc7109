package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.text.Draw;
import app.text.Phone;

import engine.core.entity.Hero;
import engine.core.state.Flags;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: save to one of three slots from the pause menu (entry 5), with a question before an
 * occupied slot is overwritten, and load a slot (entry 2). What a slot holds is read back from
 * the save record: key (offset << 4 | bytes per entry), entry i of slot s at index i * 3 + s.
 * The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    private static final int SAVE = 5, LOAD = 2;
    private static GameScreen game;

    @BeforeClass
    public static void start() {
        game = Camp.newGame();
    }

    private static Hero hero() {
        return game.scene.getBoard();
    }

    /** The gold a slot of the save record holds: the count beside item 46 among its 64 items. */
    private static int goldIn(int slot) {
        for (int i = 0; i < 64; i++) {
            if (Draw.read(9985, i * 3 + slot) == 46) {
                return Draw.read(13060, i * 3 + slot);
            }
        }
        return 0;
    }

    private static void setGold(int gold) {
        hero().addItem(46, gold - hero().gold());
    }

    /** Opens the save or load screen from the pause menu and moves its highlight to slot. */
    private static void openSlots(int entry, int slot) {
        Camp.pauseMenuEntry(game, entry);
        Phone.waitFor("the slots", () -> game.busy && game.subState == (entry == SAVE ? 6 : 5), 5000);
        for (int n = 0; game.menu.tabIndex != slot; n++) {
            if (n == 3) {
                throw new AssertionError("slot " + slot + " not reached");
            }
            Phone.press(Phone.DOWN);
        }
    }

    /** Waits until the popup has grown to its size: it takes no key before. */
    private static void popupOpen() {
        Phone.waitFor("the popup", () -> (Boolean) Camp.get(game.menu, "popupOpen")
                && 20 + (Integer) Camp.get(game.menu, "popupAnim") * 15 >= (Integer) Camp.get(game.menu, "popupTargetH"), 5000);
    }

    private static void confirmPopup() {
        popupOpen();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the popup to close", () -> !(Boolean) Camp.get(game.menu, "popupOpen"), 5000);
    }

    /** Back from the slots to the list, from the list to the tab strip, from there to play. */
    private static void leaveSlots() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> !game.busy && Camp.state(game) == 4, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    /** An empty slot is written at once; an occupied one asks first, and "no" keeps what it holds. */
    @Test
    public void a_savesToASlotAndAsksBeforeOverwriting() {
        assertEquals(0, Draw.read(1, 0));
        setGold(100);
        openSlots(SAVE, 0);
        Phone.press(Phone.FIRE);
        assertEquals("slot 0 is in use", 1, Draw.read(1, 0));
        assertEquals(100, goldIn(0));
        assertEquals("the notice", 1, Camp.get(game.menu, "popupMode"));
        confirmPopup();

        setGold(250);
        Phone.press(Phone.FIRE);
        assertEquals("the question", 2, Camp.get(game.menu, "popupMode"));
        popupOpen();
        Phone.press(Phone.RIGHT);
        confirmPopup();
        assertEquals("no: the slot keeps its game", 100, goldIn(0));

        Phone.press(Phone.FIRE);
        assertEquals(2, Camp.get(game.menu, "popupMode"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the notice", () -> Integer.valueOf(1).equals(Camp.get(game.menu, "popupMode")), 5000);
        assertEquals("yes: the slot is overwritten", 250, goldIn(0));
        confirmPopup();
        leaveSlots();
    }

    /** Loading a slot puts its game back: the hero as saved, standing in the camp. */
    @Test
    public void b_loadsASlot() {
        Hero before = hero();
        setGold(7);
        openSlots(LOAD, 0);
        Phone.press(Phone.FIRE);
        Camp.waitForState(game, 1);
        Phone.frames(20);
        assertEquals("still in play", 1, Camp.state(game));
        assertNotSame(before, hero());
        assertEquals(250, hero().gold());
        assertEquals(0, Camp.get(game.scene, "stage"));
    }

    /**
     * The slots are apart in the record: saving slot 2 leaves slots 0 and 1 as they were, and the
     * preview beside the highlighted slot is that slot's game, also when the screen opens on it.
     */
    @Test
    public void c_eachSlotKeepsItsOwnGameAndThePreviewFollowsTheHighlight() {
        Camp.waitForPlay(game);
        setGold(33);
        openSlots(SAVE, 2);
        Phone.press(Phone.FIRE);
        confirmPopup();
        leaveSlots();
        assertEquals(250, goldIn(0));
        assertEquals(0, Draw.read(1, 1));
        assertEquals(1, Draw.read(1, 2));
        assertEquals(33, goldIn(2));

        openSlots(LOAD, 2);
        assertEquals("the screen opens on slot 2, the last one used", 2, game.menu.tabIndex);
        assertEquals(33, ((Hero) Camp.get(game.menu, "inventory")).gold());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menu.tabIndex);
        Phone.press(Phone.FIRE);
        assertEquals("an empty slot loads nothing", 5, game.subState);
        Phone.press(Phone.UP);
        assertEquals(250, ((Hero) Camp.get(game.menu, "inventory")).gold());
        leaveSlots();
    }

    /** All a slot holds comes back on load: the hero's values, items, skills and switches, the story flags and the open levels. */
    @Test
    public void d_everythingSavedComesBack() {
        Camp.waitForPlay(game);
        Hero h = hero();
        int[] values = {5, 20, 90, 150, 17, 9, 11, 30, 4, 6};
        h.setLevel(values[0]);
        h.setExp(values[1]);
        h.setHp(values[2]);
        h.setMaxHp(values[3]);
        h.setAttack(values[4]);
        h.setDefense(values[5]);
        h.setMp(values[6]);
        h.setMaxMp(values[7]);
        h.setAgility(values[8]);
        h.setLuck(values[9]);
        h.getElementLevels()[0] = 3;
        h.getElementLevels()[2] = 2;
        h.addItem(17, 5);
        h.addItem(27, 2);
        h.getSkills()[5] = 10;
        h.getSwitches()[7] = 3;
        Flags.values[30] = 7;
        Flags.values[100] = 2;
        Flags.values[140] = 1;
        ((boolean[]) Camp.get(game.scene, "unlocked"))[3] = true;
        int[] items = h.getItemIds().clone();
        int[] counts = h.getItemCounts().clone();
        int[] skills = h.getSkills().clone();
        byte[] switches = h.getSwitches().clone();
        openSlots(SAVE, 1);
        Phone.press(Phone.FIRE);
        confirmPopup();
        leaveSlots();

        h.setLevel(1);
        h.addItem(17, -5);
        Flags.values[30] = 0;
        ((boolean[]) Camp.get(game.scene, "unlocked"))[3] = false;
        openSlots(LOAD, 1);
        Phone.press(Phone.FIRE);
        Camp.waitForState(game, 1);
        Hero l = hero();
        assertNotSame(h, l);
        assertArrayEquals(values, new int[] {l.getLevel(), l.getExp(), l.getHp(), l.getMaxHp(), l.getAttack(), l.getDefense(),
                l.getMp(), l.getMaxMp(), l.getSpeed(), l.getLuck()});
        assertArrayEquals(new byte[] {3, 0, 2}, l.getElementLevels());
        assertArrayEquals(items, l.getItemIds());
        assertArrayEquals(counts, l.getItemCounts());
        assertArrayEquals(skills, l.getSkills());
        assertArrayEquals(switches, l.getSwitches());
        assertEquals(7, Flags.values[30]);
        assertEquals(2, Flags.values[100]);
        assertEquals(1, Flags.values[140]);
        assertTrue(((boolean[]) Camp.get(game.scene, "unlocked"))[3]);
    }
}
