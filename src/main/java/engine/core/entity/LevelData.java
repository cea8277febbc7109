package engine.core.entity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The quest in hand: its id (-1 for none), state (1 items still needed, 2 items held, 3 done),
 * name, description, the items it asks for and the items it gives, each with a count.
 *
 * The quests come from /quest.dat: a u8 count, then per quest its name and description (UTF),
 * a u8 count of required items and per item a u8 id and a u16 count, then the rewards alike.
 */
public class LevelData {

    /** An item a quest asks for or gives. */
    public static class Item {
        private final int id;

        Item(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public int getItemId() {
            return getId();
        }
    }

    private int id = -1;
    private int state;
    private String name;
    private String description;
    private Item[] requirements = new Item[0];
    private int[] requirementCounts = new int[0];
    private Item[] rewards = new Item[0];
    private int[] rewardCounts = new int[0];

    /** No quest. */
    public LevelData() {
    }

    /** Quest `block`, its items still needed; no quest when there is no such quest. */
    public LevelData(int block) {
        try {
            DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/quest.dat"));
            int count = d.readUnsignedByte();
            for (int i = 0; i < count && i <= block; i++) {
                String n = d.readUTF();
                String text = d.readUTF();
                Item[] need = new Item[d.readUnsignedByte()];
                int[] needCounts = new int[need.length];
                for (int k = 0; k < need.length; k++) {
                    need[k] = new Item(d.readUnsignedByte());
                    needCounts[k] = d.readUnsignedShort();
                }
                Item[] give = new Item[d.readUnsignedByte()];
                int[] giveCounts = new int[give.length];
                for (int k = 0; k < give.length; k++) {
                    give[k] = new Item(d.readUnsignedByte());
                    giveCounts[k] = d.readUnsignedShort();
                }
                if (i == block) {
                    id = block;
                    state = 1;
                    name = n;
                    description = text;
                    requirements = need;
                    requirementCounts = needCounts;
                    rewards = give;
                    rewardCounts = giveCounts;
                }
            }
            d.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isBlock(int block) {
        return id == block;
    }

    public int getId() {
        return id;
    }

    public int getProgress() {
        return getId();
    }

    public int getIndex() {
        return getId();
    }

    public int getValue() {
        return getId();
    }

    public void setValue(int id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public int getKind() {
        return getState();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void markDone(int state) {
        setState(state);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Item[] getRequirements() {
        return requirements;
    }

    public Item[] getTargets() {
        return getRequirements();
    }

    public Item[] getEntries() {
        return getRequirements();
    }

    public Item[] getCostItems() {
        return getRequirements();
    }

    public int[] getRequirementCounts() {
        return requirementCounts;
    }

    public int[] getCounts() {
        return getRequirementCounts();
    }

    public int[] getCosts() {
        return getRequirementCounts();
    }

    public int[] getCostCounts() {
        return getRequirementCounts();
    }

    public Item[] getRewards() {
        return rewards;
    }

    public Item[] getRewardItems() {
        return getRewards();
    }

    public int[] getRewardCounts() {
        return rewardCounts;
    }
}
