package engine.core.entity;

/**
 * The hero: three characters (elements) to switch between, each with a level 0..4 (0 = not
 * joined yet) that opens its four skills; level, experience and the stats; hp and mp (the power
 * skills spend); the items in 64 slots (gold is item 46, medals item 45); the learnt skills; 33
 * switch bytes (0 the special item, 1..2 bought abilities, the rest collected map items and
 * bonuses as bits). The states: 1 idle, 2 walk, 3 jump or fall, 4 second jump, 5 crouch,
 * 6 skill cast, 8 air dash, 9 defeated, 10 hurt, 11..15 attack chain, 16 charged attack,
 * 19 wall kick, 20 idle pose, 21 level up, 31 dodge.
 */
public class Hero extends Sprite {

    /** Per element (character), its bonus to attack, defense, speed and luck at levels 0..4. */
    private static final int[][][] ELEMENT_STATS = {
            {{0, 0, 0, 0}, {2, 1, 0, 1}, {5, 2, 1, 2}, {9, 4, 1, 3}, {14, 6, 2, 5}},
            {{0, 0, 0, 0}, {1, 1, 2, 1}, {3, 2, 4, 2}, {5, 3, 6, 4}, {8, 5, 9, 6}},
            {{0, 0, 0, 0}, {1, 2, 1, 1}, {2, 5, 1, 3}, {4, 8, 2, 4}, {6, 12, 3, 6}}};

    /** Map items 29..44 found are bits of switches 3..4, bonuses taken bits of switches 5..32. */
    private static final int MAP_ITEMS = 29;
    private static final int BONUS_BITS = 224;

    // Flags of the air: a second jump or an air attack used, an air action used, a wall met.
    public boolean doubleJumpUsed;
    public boolean airActionUsed;
    public boolean wallContact;

    /** The charge of the attack key: started (charging), released (specialUsed). */
    public boolean charging;
    public boolean specialUsed;
    /** The charged attack fires. */
    public boolean gunReady;

    /** The air dash is held. */
    public boolean dashing;

    /** The current attack step can hit now. */
    public boolean attacking;
    /** A chain of attacks runs; its lunge moved the hero by getComboOffset(). */
    public boolean comboActive;
    /** Hits do nothing for a while after a hit. */
    public boolean stunned;
    /** How high above y the head is. */
    public int offsetY;

    private int character;
    private final byte[] levels = {1, 0, 0};
    private int level = 1;
    private int exp;
    private int mp = 100;
    private int maxMp = 100;
    private int luck = 5;
    private final int[] itemIds = new int[64];
    private final int[] itemCounts = new int[64];
    private final int[] skills = new int[16];
    private final byte[] switches = new byte[33];

    private int chargeTicks;
    private int idleTicks;
    private int holdTime;
    private boolean jumpBoost;
    private boolean hovering;
    private int combo;
    private int comboOffset;
    private int hits;
    private boolean critical;
    private int safeTicks;
    private int trackedVx;
    private int groundX;
    private int groundY;
    private int shownEffect;
    private boolean auraHidden;
    private boolean unlimitedPower;
    /** The parts that go along with him: his aura. */
    private final Part[] parts = new Part[1];

    public Hero() {
        hp = maxHp = 120;
        attack = 12;
        defense = 4;
        agility = 10;
        sight = luck;
        skills[0] = 1;
        state = 1;
    }

    /** Uses the set and puts on the aura. */
    public void load(String name) {
        super.load(name);
        if (parts[0] == null) {
            parts[0] = new Part(this);
        }
        parts[0].start(Part.ATTACHED, 6000, x, y);
        parts[0].visible = !auraHidden;
    }

    protected int sequenceId() {
        return character * 32 + state;
    }

    /** Enters state s: what the state starts with. */
    public void setState(int s) {
        int was = state;
        switch (s) {
            case 1:
            case 5:
            case 6:
            case 20:
            case 21:
            case 31:
                vx = 0;
                if (onGround) {
                    vy = 0;
                }
                break;
            case 3:
            case 4:
                onGround = false;
                hovering = s == 4;
                break;
            case 8:
                dashing = true;
                holdTime = 70;
                airActionUsed = true;
                break;
            case 11:
                if (was < 11 || was > 15) {
                    combo = 1;
                    comboOffset = 0;
                }
                if (!onGround) {
                    airActionUsed = true;
                } else {
                    vx = 0;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Each step of a chain lunges a little further in.
                comboActive = true;
                shiftX(facing == 2 ? 4 : -4);
                comboOffset += facing == 2 ? 4 : -4;
                break;
            case 16:
                gunReady = false;
                specialUsed = false;
                break;
            case 19:
                vx = vy = 0;
                break;
        }
        super.setState(s);
    }

    public void setMode(int s) {
        setState(s);
    }

    public boolean hasStatus(int s) {
        return isState(s);
    }

    /** An id 11..16 of the attack under way: the state. */
    public int getAttackId() {
        return getState();
    }

    // Level, experience and the stats.
    public int getLevel() {
        return level;
    }

    public int getLevelType() {
        return getLevel();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    /** Experience the level needs. */
    public int getMaxExp() {
        return 80 + level * 40;
    }

    /** Gains experience; each level reached raises the stats and fills hp and mp. */
    public void addScore(int n) {
        exp += n;
        while (exp >= getMaxExp()) {
            exp -= getMaxExp();
            level++;
            maxHp += 10;
            maxMp += 4;
            attack += 2;
            defense += 1;
            hp = maxHp;
            mp = maxMp;
            if (state == 1 || state == 20) {
                setState(21);
            }
        }
    }

    // Other names its callers use for addScore.
    public void addExp(int n) {
        addScore(n);
    }

    public void addGold(int n) {
        addScore(n);
    }

    /** Gains what item id is worth. */
    public void addValue(int id) {
        addScore(Effect.getPrice(id));
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
    }

    /** Heals n hp, up to the maximum. */
    public void addHp(int n) {
        hp += n;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    public void restoreHp(int n) {
        addHp(n);
    }

    public int getMp() {
        return mp;
    }

    // Other names its callers use for getMp.
    public int mp() {
        return getMp();
    }

    public int getEnergy() {
        return getMp();
    }

    public int getMaxMp() {
        return maxMp;
    }

    public int maxMp() {
        return getMaxMp();
    }

    public void setMp(int mp) {
        this.mp = mp;
    }

    public void setMaxMp(int maxMp) {
        this.maxMp = maxMp;
    }

    /** Gains n mp (a skill spends with n below 0), kept within 0 and the maximum. */
    public void addMp(int n) {
        mp += n;
        if (mp > maxMp) {
            mp = maxMp;
        }
        if (mp < 0) {
            mp = 0;
        }
    }

    public void addEnergy(int n) {
        addMp(n);
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public void setDefense(int defense) {
        this.defense = defense;
    }

    public void setAgility(int agility) {
        this.agility = agility;
    }

    /** The speed stat. */
    public int getSpeed() {
        return getAgility();
    }

    public int getLuck() {
        return luck;
    }

    public void setLuck(int luck) {
        this.luck = luck;
        sight = luck;
    }

    /** Chance in 100 to dodge a blow. */
    public int getDodgeRate() {
        return (agility + luck) / 5;
    }

    /** Makes the values that follow from the stats fit them again after a load. */
    public void refreshStats() {
        while (level > 1 && exp >= getMaxExp()) {
            exp -= getMaxExp();
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        sight = luck;
        if (levels[character] <= 0) {
            character = 0;
        }
    }

    // The fruits (items 21..25).
    public void addMetal(int n) {
        attack += n;
    }

    public void addWood(int n) {
        maxHp += n;
        hp += n;
    }

    public void addWater(int n) {
        agility += n;
    }

    public void addFire(int n) {
        setLuck(luck + n);
    }

    public void addEarth(int n) {
        defense += n;
    }

    // The characters.
    public int getCharacterIndex() {
        return character;
    }

    // Other names its callers use for getCharacterIndex.
    public int getWeapon() {
        return getCharacterIndex();
    }

    public int weaponType() {
        return getCharacterIndex();
    }

    public int getCharacterType() {
        return getCharacterIndex();
    }

    /** Becomes character c, keeping the state. */
    public void setCharacter(int c) {
        character = c;
        super.setState(state);
    }

    public boolean isCharacter(int c) {
        return character == c;
    }

    // Other names its callers use for isCharacter.
    public boolean isSkill(int c) {
        return isCharacter(c);
    }

    public boolean isSkillReady(int c) {
        return isCharacter(c);
    }

    public boolean isWeapon(int c) {
        return isCharacter(c);
    }

    public boolean hasItem(int c) {
        return isCharacter(c);
    }

    public boolean isCharged(int c) {
        return isCharacter(c);
    }

    /** Whether character c has joined. */
    public boolean canAct(int c) {
        return levels[c] > 0;
    }

    /** The last character that has joined (never the first), -1 for none. */
    public int lastMember() {
        for (int c = levels.length - 1; c > 0; c--) {
            if (levels[c] > 0) {
                return c;
            }
        }
        return -1;
    }

    /** Character c leaves; the hero becomes the first character if c was in play. */
    public void removeMember(int c) {
        if (c > 0) {
            raiseElementLevel(c, -levels[c]);
            if (character == c) {
                setCharacter(0);
            }
        }
    }

    /** The level (0..4) of each element, which is its character's level. */
    public byte[] getElementLevels() {
        return levels;
    }

    // Other names its callers use for getElementLevels.
    public byte[] getCharacterLevels() {
        return getElementLevels();
    }

    public byte[] getLevels() {
        return getElementLevels();
    }

    public byte[] weaponCounts() {
        return getElementLevels();
    }

    public byte[] getStats() {
        return getElementLevels();
    }

    public byte[] getEquipment() {
        return getElementLevels();
    }

    /** Attack, defense, speed and luck that element gives at level (0..4). */
    public static int[] getElementStats(int element, int level) {
        return ELEMENT_STATS[element][level < 0 ? 0 : level > 4 ? 4 : level];
    }

    /**
     * Moves element e up (or down) by delta levels within 0..4: the stats change by what the
     * element gives, and each level reached teaches its skill (e * 4 + level); levels left forget
     * theirs.
     */
    public void raiseElementLevel(int e, int delta) {
        int from = levels[e];
        int to = from + delta < 0 ? 0 : from + delta > 4 ? 4 : from + delta;
        int[] a = getElementStats(e, from);
        int[] b = getElementStats(e, to);
        attack += b[0] - a[0];
        defense += b[1] - a[1];
        agility += b[2] - a[2];
        setLuck(luck + b[3] - a[3]);
        for (int l = from + 1; l <= to; l++) {
            learn(e * 4 + l, true);
        }
        for (int l = to + 1; l <= from; l++) {
            learn(e * 4 + l, false);
        }
        levels[e] = (byte) to;
    }

    public void addStat(int e, int delta) {
        raiseElementLevel(e, delta);
    }

    private void learn(int skill, boolean on) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] == skill) {
                skills[i] = on ? skill : 0;
                return;
            }
        }
        for (int i = 0; on && i < skills.length; i++) {
            if (skills[i] == 0) {
                skills[i] = skill;
                return;
            }
        }
    }

    /** The learnt skills, 0 for a free place. */
    public int[] getSkills() {
        return skills;
    }

    /** The i-th learnt skill. */
    public int getSkillAt(int i) {
        for (int j = 0; j < skills.length; j++) {
            if (skills[j] != 0 && i-- == 0) {
                return skills[j];
            }
        }
        return 0;
    }

    public int getSkillEffect(int i) {
        return getSkillAt(i);
    }

    public int getSkillCount() {
        int n = 0;
        for (int i = 0; i < skills.length; i++) {
            if (skills[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /** Share in 100 of the game done: the element levels and the map items found. */
    public int getCompletion() {
        int n = levels[0] + levels[1] + levels[2];
        for (int id = MAP_ITEMS; id < MAP_ITEMS + 16; id++) {
            if (hasCollected(id)) {
                n++;
            }
        }
        return n * 100 / 28;
    }

    // The items.
    public int countOf(int id) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id && id != 0) {
                return itemCounts[i];
            }
        }
        return 0;
    }

    // Other names its callers use for countOf.
    public int getItemCount(int id) {
        return countOf(id);
    }

    public int countItem(int id) {
        return countOf(id);
    }

    public int gold() {
        return countOf(46);
    }

    /** Whether at least n of item id are held. */
    public boolean hasItem(int id, int n) {
        return countOf(id) >= n;
    }

    /**
     * Gains delta of item id (loses with delta below 0); a slot left with none is freed. Map
     * items are also marked found, the special item in switch 0.
     */
    public void addItem(int id, int delta) {
        if (id <= 0 || delta == 0) {
            return;
        }
        int free = -1;
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id) {
                itemCounts[i] += delta;
                if (itemCounts[i] <= 0) {
                    itemIds[i] = itemCounts[i] = 0;
                }
                free = -2;
                break;
            }
            if (itemIds[i] == 0 && free == -1) {
                free = i;
            }
        }
        if (free >= 0 && delta > 0) {
            itemIds[free] = id;
            itemCounts[free] = delta;
        }
        if (delta > 0 && id >= MAP_ITEMS && id < MAP_ITEMS + 16) {
            switches[3 + (id - MAP_ITEMS) / 8] |= 1 << (id - MAP_ITEMS) % 8;
        }
        if (delta > 0 && Effect.isSpecialItem(id)) {
            switches[0] = 1;
        }
    }

    // Other names its callers use for addItem.
    public void addPickup(int id, int n) {
        addItem(id, n);
    }

    public void adjustStat(int id, int n) {
        addItem(id, n);
    }

    public void applyImpact(int id, int n) {
        addItem(id, n);
    }

    public void triggerEvent(int id, int n) {
        addItem(id, n);
    }

    /** Holds count of item id, as a save gives them. */
    public void setItemCount(int id, int count) {
        addItem(id, count - countOf(id));
    }

    public void setItem(int id, int count) {
        setItemCount(id, count);
    }

    /** The items of one view: all of them (true) or those a shop buys (false). */
    private int slotOf(int cell, boolean all) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] != 0 && itemIds[i] != 45 && itemIds[i] != 46
                    && (all || Effect.getPrice(itemIds[i]) > 0) && cell-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Id of the item in cell of a view, 0 for an empty cell. */
    public int getItemId(int cell, boolean all) {
        int i = slotOf(cell, all);
        return i < 0 ? 0 : itemIds[i];
    }

    public int itemAt(int cell) {
        return getItemId(cell, true);
    }

    public int getItemCount(int cell, boolean all) {
        int i = slotOf(cell, all);
        return i < 0 ? 0 : itemCounts[i];
    }

    public int getItemTotal(boolean all) {
        int n = 0;
        while (slotOf(n, all) >= 0) {
            n++;
        }
        return n;
    }

    /** The 64 item slots, as saved. */
    public int[] getItemIds() {
        return itemIds;
    }

    public int[] getItemCounts() {
        return itemCounts;
    }

    /** The first healing item held (17..19), 0 for none. */
    public int getNextItem() {
        for (int id = 17; id <= 19; id++) {
            if (countOf(id) > 0) {
                return id;
            }
        }
        return 0;
    }

    /** Uses healing item id: 25, 50 or 100 in 100 of the hp. */
    public void equip(int id) {
        if (id >= 17 && id <= 19 && countOf(id) > 0) {
            addHp(id == 17 ? maxHp / 4 : id == 18 ? maxHp / 2 : maxHp);
            addItem(id, -1);
            spawnEffect(63, x, y);
        }
    }

    /** The switch bytes, as saved. */
    public byte[] getSwitches() {
        return switches;
    }

    // Other names its callers use for getSwitches.
    public byte[] getQuestFlags() {
        return getSwitches();
    }

    public byte[] getUnlocks() {
        return getSwitches();
    }

    public byte[] getCounters() {
        return getSwitches();
    }

    /** Whether ability n (switch 1 or 2) has been bought. */
    public boolean hasFlag(int n) {
        return switches[n] != 0;
    }

    /** Whether map item id has been found. */
    public boolean hasCollected(int id) {
        return id >= MAP_ITEMS && id < MAP_ITEMS + 16
                && (switches[3 + (id - MAP_ITEMS) / 8] & 1 << (id - MAP_ITEMS) % 8) != 0;
    }

    /** Whether the bonus id has been taken. */
    public boolean hasCollectedBonus(int id) {
        int bit = id % BONUS_BITS;
        return (switches[5 + bit / 8] & 1 << bit % 8) != 0;
    }

    /** Marks the bonus id taken. */
    public void addRecord(int id) {
        int bit = id % BONUS_BITS;
        switches[5 + bit / 8] |= 1 << bit % 8;
    }

    public void setUnlimitedPower(boolean on) {
        unlimitedPower = on;
    }

    public void setAuraHidden(boolean hidden) {
        auraHidden = hidden;
        parts[0].visible = !hidden;
    }

    // Jumps, charges, dashes and chains.
    public void setDoubleJump(boolean used) {
        doubleJumpUsed = used;
    }

    public void setAirAttack(boolean used) {
        setDoubleJump(used);
    }

    /** The jump just started goes higher. */
    public void setJumpBoost(boolean on) {
        jumpBoost = on;
    }

    /** For one tick, no gravity. */
    public boolean isHovering() {
        return hovering;
    }

    public void setHovering(boolean on) {
        hovering = on;
    }

    /** Vertical speed, and horizontal speed. */
    public int getAirStep() {
        return getSpeedY();
    }

    public int getTileX() {
        return getSpeedX();
    }

    /** Notes the speed a move asks for, before the tiles cut it. */
    public void trackMoveX(int vx) {
        trackedVx = vx;
    }

    /** Whether the hero can kick off the wall it has met: the dash character in the air. */
    public boolean canWallCling() {
        return character == 1 && !onGround && state != 19;
    }

    public void resetCharge() {
        charging = false;
        chargeTicks = 0;
    }

    /** The attack key has been held long enough for the charged attack. */
    public boolean isCharged() {
        return chargeTicks >= 12;
    }

    public int getHoldTime() {
        return holdTime;
    }

    public int chargeLeft() {
        return getHoldTime();
    }

    public void setHoldTime(int t) {
        holdTime = t;
    }

    /** Whether the chain may take step: the step under way and its character's level allow it. */
    public boolean canChainAttack(int step) {
        return combo == step && step < 1 + levels[character] + 1 && step < 5;
    }

    public boolean canCombo(int step) {
        return canChainAttack(step);
    }

    /** Asks for the next n steps of the chain. */
    public void comboAttack(int n) {
        combo += n;
    }

    public void advanceCombo(int n) {
        comboAttack(n);
    }

    /** Whether the chain has been asked to reach step n. */
    public boolean hasComboStep(int n) {
        return combo >= n;
    }

    public int getComboOffset() {
        return comboOffset;
    }

    public void shiftX(int dx) {
        x += dx;
    }

    /** The hero has stood still long enough for the idle pose. */
    public boolean isIdleExpired() {
        return idleTicks > 90;
    }

    /** Keys do not move the hero: a script moves him, or he is hurt or defeated. */
    public boolean isLocked() {
        return hitTimer > 0 || state == 9 || state == 10;
    }

    /** Fires the charged attack's shot. */
    public void shoot() {
        Part p = spawn(children, Part.SHOT, 5120 + character, x + (facing == 2 ? 20 : -20),
                y - (height >> 1));
        if (p != null) {
            p.setSpeedX(facing == 2 ? 14 : -14);
        }
    }

    public Part[] getProjectiles() {
        return getChildren();
    }

    public Part[] getParts() {
        return parts;
    }

    /** The animation of the blow under way. */
    public Animation getInventory() {
        return getAnimation();
    }

    public void setCritical(boolean on) {
        critical = on;
    }

    public void setFlip(boolean on) {
        setCritical(on);
    }

    /** Counts the hits of the attack; a critical one shows its spark. */
    public void addHits(int n) {
        hits += n;
        if (critical) {
            spawnEffect(47, x + (facing == 2 ? 20 : -20), y - (height >> 1));
        }
    }

    public void setAnimState(int n) {
        addHits(n);
    }

    /** Whether the blow under way reaches e. */
    public boolean attackHits(Sprite e) {
        return reaches(e);
    }

    public boolean canHit(Sprite e) {
        return attackHits(e);
    }

    public boolean touches(Sprite e) {
        return collidesWith(e);
    }

    public boolean hitsBoss(Sprite e) {
        return collidesWith(e);
    }

    /** Whether the boss's blow reaches the hero. */
    public boolean inRange(Sprite boss) {
        return boss.reaches(this);
    }

    /** A blow of delta hp: the hero is thrown back (away from where he faces) or defeated. */
    public void applyDamage(int delta) {
        if (stunned || state == 9 || delta >= 0) {
            return;
        }
        super.applyDamage(delta);
        safeTicks = 30;
        stunned = true;
        if (hp == 0) {
            setState(9);
            vy = -6;
            vx = facing == 1 ? 5 : -5;
        } else {
            setState(10);
            onGround = false;
            vy = -8;
            vx = facing == 2 ? -6 : 6;
        }
    }

    /** Sidesteps a blow: a short time without hits, and the dodge pose on the ground. */
    public void dodge() {
        safeTicks = 10;
        stunned = true;
        if (onGround && (state == 1 || state == 2 || state == 20)) {
            setState(31);
        }
    }

    /** Picks the effect showEffect shows. */
    public void setAnim(int id) {
        shownEffect = id;
    }

    public void showEffect(int x, int y) {
        spawnEffect(shownEffect, x, y);
    }

    public void setStateAt(int id, int sourceX, int x, int y) {
        addEffect(id, sourceX, x, y);
    }

    /** The x of the hero as the cause of an effect (spawnEffect's sourceX). */
    public int getLayer() {
        return getX();
    }

    // Other names its callers use for getLayer.
    public int getEffectSheet() {
        return getLayer();
    }

    public int getOwnerId() {
        return getLayer();
    }

    public int getStateParam() {
        return getLayer();
    }

    public int getDepth() {
        return getLayer();
    }

    /** Where the hero last stood on the ground. */
    public int posX() {
        return groundX;
    }

    public int posY() {
        return groundY;
    }

    public int getAlign() {
        return getMoveDir();
    }

    /** Takes the body box, and puts the parts that go along with the hero at their place. */
    public void applyPosition() {
        updateBounds();
        offsetY = height;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].isActive()) {
                parts[i].applyPosition();
            }
        }
    }

    public void alignStep() {
        applyPosition();
    }

    /**
     * The hero's tick, after the state code: timers, the charge, the boost of a jump, whether a
     * wall stopped the move, the move itself, the sequence, the ground he stands on and the
     * shots he has fired.
     */
    public void animate() {
        if (state == 16 && specialUsed) {
            gunReady = true;
        }
        if (charging) {
            chargeTicks++;
        }
        idleTicks = state == 1 ? idleTicks + 1 : 0;
        if (safeTicks > 0 && --safeTicks == 0) {
            stunned = false;
        }
        if (jumpBoost && state == 3 && vy < 0) {
            vy -= 6;
            jumpBoost = false;
        }
        wallContact = trackedVx != 0 && vx != trackedVx;
        trackedVx = 0;
        if (unlimitedPower && mp < maxMp) {
            addMp(2);
        }
        x += vx;
        y += vy;
        super.animate();
        if (state == 9 && animation.isFinished()) {
            visible = false;
        }
        if (onGround && state != 9) {
            groundX = x;
            groundY = y;
            doubleJumpUsed = airActionUsed = false;
        }
        attacking = state >= 11 && state <= 16 && animation.box(3) > 0 && animation.getFrame() > 0;
        if (onGround && vy > 0) {
            vy = 0;
        }
        update(effects);
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null && children[i].isActive()) {
                children[i].update();
                children[i].advance();
            }
        }
    }

    /** Draws the children and effects, and the aura over the hero. */
    public void paintTop(int viewX, int viewY) {
        paint(parts, viewX, viewY);
        super.paintTop(viewX, viewY);
    }
}
