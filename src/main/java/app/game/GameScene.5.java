package app.game;

import engine.core.data.Flags;
import game.map.layer.Camera;
import engine.core.sprite.Actor;
import engine.core.sprite.Boss;
import engine.core.sprite.Effect;
import engine.core.sprite.Enemy;
import engine.core.sprite.Guardian;
import engine.core.sprite.Hero;
import app.text.Draw;
import app.text.ScrollText;

/**
 * Builds a level step by step: runPhase is called with a rising menu index, and each phase loads
 * one part, such as the save, map, hero, enemies, objects, NPCs, boss or pickups.
 */
public final class GameScene {
    private int pendingIndex = -1;
    private GameScreen game;
    private byte mode;
    public static boolean sceneActive;
    private boolean finished;
    public int mapWidth;
    public boolean dirty;
    private String label;
    private int[] unequippedItems;
    private int[] weaponIds;
    public static int frameCount;
    private int[] mapModes;
    private int[] equippedItems;
    private boolean[] visited;
    private boolean confirmed;
    private int counter;
    private boolean locked;
    private int heldItem;
    private int speed = 1;
    private int attackCount;
    private int colIndex;
    private int stage;
    private int choice;
    private int score;
    private int baseValue;
    private boolean[] unlocked;
    private int angle = 270;
    private boolean paused;
    private int lastCol;
    private boolean animating2;
    private boolean busy;
    private boolean moveRight;
    private boolean drawOverlay;
    private boolean finished2;
    public int flags;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private boolean pendingRespawn;
    private boolean needsInit;
    public byte[] saveData;
    /**
     * A per-column pixel offset subtracted from y positions placed on a map, indexed by colIndex
     * 0..5.
     */
    private static final int[] rowOffsets = {16, 16, 22, 9, 7, 12};
    /**
     * Boss height in 24 px rows, indexed [colIndex][stage]; only column 4 reads it.
     */
    private static final int[][] mapBossOffsets = {{2}, {2, 7, 3, 3, 3}, {1, 2, 2, 2, 3},
            {3, 2, 2, 2, 2}, {2, 2, 2, 2, 3}, {2, 2, 14, 2, 3}};
    private static final int[] floorCounts = {1, 13, 13, 13, 13, 15};
    private Actor[] npcs;
    /**
     * Indexed by NPC slot. Only entries 1 to 13 are read for placement.
     */
    private static final int[][] npcPositions = {{0, 0}, {370, 256}, {50, 296}, {480, 296}, {190, 224}, {750, 224}, {260, 224},
            {440, 256}, {860, 296}, {650, 296}, {240, 296}, {530, 224}, {400, 296}, {1030, 296}, {0, 0}};
    private Camera map;
    private TileLayer animator;
    public ScrollText scrollText;
    public int difficulty;
    private Hero player;
    private Hero loadedPlayer;
    private Enemy[] enemies;
    private Boss boss;
    private Guardian[] critters;
    private Guardian guardian;
    private Effect[] pickups;
    private boolean bossActive;
    private boolean enemiesActive;
    private boolean bossEngaged;
    private int pickupIndex = -1;
    private int gateIndex = -1;
    private boolean storyNpcPresent;
    public boolean ready;
    public int cursor;
    private boolean bossStarted = false;
    public int pendingCount = 0;

    private void runPhase() {
        // Each phase covers five consecutive menu.index values, so index 0–4 runs phase 0 and 5–9
        // runs phase 1. Phases 11 to 13 and anything past 14 do nothing here. Phase 3 has to run
        // before phase 5, because type 22 and 24 objects query player.
        switch (game.menu.index / 5) {
            case 0:
                // needsInit makes the save load run only once, until it is set again.
                if(needsInit) {
                    needsInit = false;
                    loadedPlayer = null;
                    loadedPlayer = new Hero();
                    loadedPlayer.loadSprite("role");
                    loadedPlayer.setFacing(2);
                    reset2();
                    int scrData = game.menu.overlay;
                    int temp;
                    temp = 0;
                    // The first three save values go to saveData[0..2]. temp is reused below for
                    // the packed map byte.
                    for(int i=0; i<3; i++){
                        saveData[temp++] = (byte) Draw.loadSaveValue(1, i);
                    }

                    //游戏标记
                    for (int i = 0; i < 89; i++) {
                        // Together with the two loops below, this fills flagValues[10..146]
                        // without gaps: 89 entries from 10 reach 98, 37 from 99 reach 135, and 11
                        // from 136 reach 146. Within a block, each save entry sits three positions
                        // after the previous one.
                        Flags.flagValues[i+10] = Draw.loadSaveValue(49, scrData+i*3);
                    }
                    for (int i = 0; i < 11; i++) {
                        Flags.flagValues[i+136] = Draw.loadSaveValue(4321, scrData+i*3);
                    }
                    for (int i = 0; i < 37; i++) {
                        Flags.flagValues[i+99] = Draw.loadSaveValue(4849, scrData+i*3);
                    }

                    for (int i = 0; i < 1; i++) {
                        int bossId = Draw.loadSaveValue(6625, scrData+i*3);
                        // A stored 255 is passed to setBlock as -1.
                        setBlock(bossId == 255 ? -1 : bossId);
                    }
                    //地图访问
                    for (int i = 0; i < 1; i++) {
                        // The byte cast sign-extends values above 127, but the masks below still
                        // extract only the two 4-bit halves.
                        temp = (byte) Draw.loadSaveValue(6673, scrData+i*3);
                    }
                    // The low nibble picks the map slot and the high nibble is its mode, so a
                    // stored 0x23 sets mapModes[3] = 2. Only this one slot comes from the save.
                    // visited is then set for every slot with a nonzero mode and is never cleared
                    // here.
                    mapModes[temp&0xf] = temp>>4&0xf;
                    for (int i = 0; i < mapModes.length; i++) {
                        if (mapModes[i] != 0)
                            visited[i] = true;
                    }
                    for (int i = 0; i < 1; i++) {
                        speed = Draw.loadSaveValue(6721, i*3+scrData);
                    }
                    for (int i = 0; i < 1; i++) {
                        attackCount = Draw.loadSaveValue(6769, scrData+i*3);
                    }
                    for (int i = 0; i < 25; i++) {
                        unlocked[i] = Draw.loadSaveValue(6817, i*3+scrData) > 0;
                    }
                    //勇者属性
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setGold(Draw.loadSaveValue(8017, scrData+i*3));
                    }
                    for (int i = 0; i < 3; i++) {
                        // Equipment values are truncated to byte, so anything above 127 wraps to a
                        // negative number; switches below are treated the same way.
                        loadedPlayer.getEquipment()[i] = (byte) Draw.loadSaveValue(8065, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setLevel(Draw.loadSaveValue(8209, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setExp(Draw.loadSaveValue(8260, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setHp(Draw.loadSaveValue(8452, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMaxHp(Draw.loadSaveValue(8644, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setAttack(Draw.loadSaveValue(8836, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setDefense(Draw.loadSaveValue(9028, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMp(Draw.loadSaveValue(9220, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMaxMp(Draw.loadSaveValue(9412, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setAgility(Draw.loadSaveValue(9604, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setLuck(Draw.loadSaveValue(9796, scrData+i*3));
                    }
                    int[] ids = new int[64];
                    for (int i = 0; i < 64; i++) {
                        ids[i] = Draw.loadSaveValue(9985, i*3+scrData);
                    }
                    int[] counts = new int[64];
                    for (int i = 0; i < 64; i++) {
                        counts[i] = Draw.loadSaveValue(13060, i*3+scrData);
                    }
                    // All 64 ids and counts are read before any is applied, and they are paired by
                    // slot.
                    for (int i = 0; i < 64; i++) {
                        loadedPlayer.setItemCount(ids[i], counts[i]);
                    }
                    for (int i = 0; i < 16; i++) {
                        loadedPlayer.getSkills()[i] = Draw.loadSaveValue(25345, i*3+scrData);
                    }
                    for (int i = 0; i < 33; i++) {
                        loadedPlayer.getSwitches()[i] = (byte) Draw.loadSaveValue(26113, i*3+scrData);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusA = Draw.loadSaveValue(27700, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusB = Draw.loadSaveValue(27892, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusC = Draw.loadSaveValue(28084, scrData+i*3);
                    }
                    // Derived stats are recomputed only after every base attribute above is set.
                    // Calling this earlier would leave them computed from partial values.
                    loadedPlayer.refreshStats();
                    // With colIndex at 0, the next phase-1 load always builds map 0.
                    colIndex = 0;
                    if(player!=null)player=null;
                    player = loadedPlayer;
                    initHalf();
                }
                break;
            case 1:
                // The previous map is released before a new one is built.
                if(map != null) {
                    map.release();
                    map = null;
                }
                //地图		加载地图数据
                map = new Camera();
                animating2 = false;
                busy = false;
                finished2 = false;
                moveRight = false;
                drawOverlay = false;
                // Column 0 is a single map, so stage is forced to 0. This also keeps bossActive
                // false and leaves phase 7 empty there.
                if(colIndex==0){
                    Game.mapIndex = 0;
                    stage = 0;
                }else{
                    // Each column 1–5 owns 13 map slots, and stage and choice pick one of them:
                    // column 2, stage 1, choice 2 gives 13+3+2+1 = 19. Column 5 past stage 2 skips
                    // two more slots, so stage 3, choice 0 gives 52+9+0+1+2 = 64.
                    if(colIndex==5 && stage>2){
                        Game.mapIndex = (colIndex-1)*13+stage*3+choice+1+2;
                    }else{
                        Game.mapIndex = (colIndex-1)*13+stage*3+choice+1;
                    }
                }
                // floorCounts and rowOffsets are indexed by colIndex, so colIndex must stay within
                // 0..5.
                Game.floorCount = floorCounts[colIndex];
                //boss
                bossActive = false;
                // Stage 4 is the only boss stage. The boss tileset is added before the column's
                // own tilesets.
                if(stage == 4){
                    bossActive = true;
                }
                Game.battleMode = false;
                if(bossActive)map.addTileset(5);
                switch(colIndex){
                    case 0:
                        map.addTileset(colIndex);
                        map.addTileset(1);
                        map.loadMap("map_0", 5, 5);
                        break;
                    case 1:
                        map.addTileset(colIndex-1);
                        map.loadMap("map_1", 65, 65);
                        break;
                    case 2:
                        map.addTileset(colIndex-1);
                        map.addTileset(0);
                        map.loadMap("map_2", 56, 56);
                        break;
                    case 3:
                        map.addTileset(colIndex-1);
                        //地图设置
                        map.loadMap("map_3", 53, 53);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 26;
                        break;
                    case 4:
                        map.addTileset(colIndex-1);
                        map.addTileset(2);
                        map.loadMap("map_4", 78, 78);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 28+(stage*3+choice)*3;
                        break;
                    case 5:
                        map.addTileset(colIndex-1);
                        map.loadMap("map_5", 67, 67);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 46;
                        break;
                }
                map.build();
                // Starts the camera 50 px left of score and places the 320 px tall view so its
                // bottom lies half a tile above the map bottom.
                map.scrollTo(score-50, map.layout.height-320-(map.layout.tileHeight>>1));
                map.setViewport(0, 0, 240, 320);
                // This needs the built map, so it comes after build and before phases 4 and 9,
                // which read enemy and pickup sets from it.
                animator = new TileLayer(map);
                break;
            case 2:
                bossStarted = true;
                applyStateFilters();
                break;
            case 3:
                if(player==null){
                    player = new Hero();
                }
                player.loadSprite("role");
                // baseValue counts 24 px rows up from the map bottom, before the column's row
                // offset is subtracted.
                player.setPosition(score, map.layout.height-24*baseValue-rowOffsets[colIndex]);
                // A hero spawning over an isPassableKind tile starts grounded. Otherwise it starts
                // in action 3, and within 50 px of the bottom edge it gets a push of speedX 7 and
                // speedY -20.
                if(isPassableKind(tileIndexBelow(player, 0, 0))) {
                    player.onGround = true;
                    player.setAction(1);
                }else {
                    player.setAction(3);
                    if(map.layout.height-player.getY()<50){
                        player.setFacing(2);
                        player.setSpeedX(7);
                        player.setSpeedY(-20);
                    }
                }
                // The aura is shown by default, then hidden again on each entry while flag 14 is 0
                // or flag 3 is set.
                player.setAuraHidden(false);
                //首次进图英雄不带光环
                if(Flags.flagValues[14]==0){
                    player.setAuraHidden(true);
                }
                if(isFlagSet((byte)3)){
                    player.setAuraHidden(true);
                }
                break;
            case 4:
                enemiesActive = true;
                // Column 0 has no enemies, so enemies is left null.
                if(!(colIndex!=0)){
                    enemies=null;
                    enemiesActive=false;
                }else{
                    int[][] event;
                    if(colIndex==5 && stage>2){
                        // Enemy set numbering follows the map numbering without the +1, with the
                        // same two-slot skip for column 5 past stage 2.
                        event = animator.getEnemies((colIndex-1)*13+stage*3+choice+2);//修正
                    }else if(colIndex==4 && stage==3 && Flags.flagValues[14]<1){
                        // Column 4, stage 3 takes one of the last three sets while flag 14 is
                        // below 1. choice must stay within 0..2 to stay inside the set list.
                        event = animator.getEnemies(animator.getEnemySetCount()-3+choice);
                    }else{
                        event = animator.getEnemies((colIndex-1)*13+stage*3+choice);
                    }
                    // Each row is {type, x, tile row, X range/direction, facing or Y range}, and y
                    // = height - tileHeight*row - the column's row offset.
                    int len = event.length;
                    enemies = new Enemy[len];
                    for(int j=0; j<len; j++) {
                        enemies[j] = new Enemy();
                        enemies[j].loadSprite("enemy");
                        enemies[j].setPosition(event[j][1], map.layout.height-map.layout.tileHeight*event[j][2]-rowOffsets[colIndex]);
                        enemies[j].setType(event[j][0]);
                        // Types 15 to 17 replace the enemy sprite with the map_9 sheet.
                        if(enemies[j].isType(15) || enemies[j].isType(16) || enemies[j].isType(17)){
                            enemies[j].loadSprite("map_9");
                        }
                        // A zero in column 3 means column 4 holds the facing. Otherwise the sign
                        // of column 3 gives the facing (non-negative → 2, negative → 1), and both
                        // magnitudes become the move range.
                        if(event[j][3]==0){
                            enemies[j].setFacing(event[j][4]);
                        }else{
                            enemies[j].setFacing((event[j][3]>=0)?2:1);
                        }
                        enemies[j].setMoveRange(Math.abs(event[j][3]), Math.abs(event[j][4]));
                        enemies[j].setAction(2);
                    }
                }
                break;
            case 5:
                //物体
                if(!Game.objectData.isEmpty()) {
                    Game.objects = new Guardian[Game.objectData.size()];
                    for(int i=0; i<Game.objects.length; i++) {
                        Game.objects[i] = new Guardian();
                        Game.objects[i].loadSprite("map_9");
                        int[] targetInfo = (int[]) Game.objectData.elementAt(i);
                        //x, y, w, h, 类型, 参数
                        Game.objects[i].setPosition(targetInfo[0], targetInfo[1]);
                        Game.objects[i].setWidth(targetInfo[2]);
                        Game.objects[i].setHeight(targetInfo[3]);
                        Game.objects[i].setType(targetInfo[4]);
                        Game.objects[i].setFacing((targetInfo[5]==0) ? 2 : 1);
                        // Every case that ends in continue skips the centred marker below. Only
                        // type 22 and 24 objects that remain on the map fall through to it.
                        switch(Game.objects[i].getType()) {
                            case 1:
                                Game.objects[i].setAction(Draw.random(18, 30));	//动画
                                continue;
                            case 2:
                                Game.objects[i].setAction(Draw.random(0, 5));
                                continue;
                            case 4:
                                Game.objects[i].setAction(Draw.random(10, 15));
                                continue;
                            case 6:
                                Game.objects[i].setAction(Draw.random(0, 3));
                                continue;
                            case 11:
                                Game.objects[i].setAction(0);
                                continue;
                            case 7:
                                Game.objects[i].setFacing(1);
                                Game.objects[i].setAction(Draw.random(0, 3));
                                continue;
                            case 8:
                                Game.objects[i].setFacing(1);
                                Game.objects[i].setAction(0);
                                continue;
                            case 28:
                                Game.objects[i].setAction(0);
                                continue;
                            case 9:
                                Game.objects[i].setAction(Draw.random(5, 10));
                                continue;
                            case 18:
                                Game.objects[i].setAction(Draw.random(0, 2));
                                Game.objects[i].addEffect(9, Game.objects[i].getFrame(), Game.objects[i].getX(), Game.objects[i].getY()+12);
                                continue;
                            case 22:
                                //座标修正
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[colIndex]);
                                Game.objects[i].setItem(targetInfo[5]);
                                Game.objects[i].setFacing(2);
                                // A collected item leaves a null slot in Game.objects, so later
                                // users of the array must skip nulls. This line also needs player
                                // to exist already.
                                if(player.hasCollected(Game.objects[i].getItem())) {
                                    //隐藏
                                    placeGuardian(Game.objects[i], 0, 0, -1);
                                    Game.objects[i] = null;
                                    continue;
                                }else{
                                    //替换
                                    placeGuardian(Game.objects[i], 0, 0, 3);
                                }
                                break;
                            case 24:
                                //座标修正
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[colIndex]);
                                // The parameter packs item*100 + count, so 2705 gives item 27 and
                                // count 5.
                                Game.objects[i].setItem(targetInfo[5]/100);
                                Game.objects[i].setItemCount(targetInfo[5]%100);
                                Game.objects[i].setFacing(2);
                                if(player.hasCollectedBonus(Game.objects[i].getBonusId())) {
                                    //隐藏
                                    placeGuardian(Game.objects[i], 0, 0, -1);
                                    Game.objects[i] = null;
                                    continue;
                                }else{
                                    // Item 27 is shown as a type 22 object. Other uncollected
                                    // bonus objects are placed with -1 but kept in the array.
                                    if(Game.objects[i].getItem()==27) {
                                        Game.objects[i].setType(22);
                                        //替换
                                        placeGuardian(Game.objects[i], 0, 0, 3);
                                    }else{
                                        placeGuardian(Game.objects[i], 0, 0, -1);
                                    }
                                }
                                break;
                            case 19:
                                Game.objects[i].setAction(Draw.random(0, 1));
                                continue;
                            case 25:

                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[colIndex]);
                                Game.objects[i].setAction(0);
                                // Only the last type 25 object is kept in gateIndex, and the field
                                // is not reset when no gate is present.
                                gateIndex = i;
                                continue;
                            case 20:
                                Game.objects[i].setAction(Draw.random(0, 4));
                                continue;
                            case 21:
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[colIndex]);
                                Game.objects[i].setAction(0);
                                Game.objects[i].setBlocking(false);
                                continue;
                            case 15:
                            case 16:
                            case 17:
                                Game.objects[i].setAction(0);
                                continue;
                            default:
                                continue;
                        }
                        //居中对齐
                        Game.objects[i].showMarker(6, Game.objects[i].getX(), Game.objects[i].getY()-(Effect.getIcon(Game.objects[i].getItem(), -1, 100).getHeight()>>1)-3);
                    }
                }

                //生物
                int temp = Draw.random(1, 2);
                // The critter count comes from Draw.random(1, 2), and each critter starts 100 px
                // further right. Column 5 uses type 29, placed lower (y 100–120 instead of 40–60).
                critters = new Guardian[temp];
                for(int i=0; i<critters.length; i++) {
                    critters[i] = new Guardian();
                    critters[i].loadSprite("map_9");
                    critters[i].setPosition(Draw.random(0, 100)+i*100, colIndex==5 ? Draw.random(100, 120) : Draw.random(40, 60));
                    critters[i].setType(colIndex==5 ? 29 : 3);
                    critters[i].setFacing(2);
                    critters[i].setAction(Draw.randomInt()%2);
                }
                switch(colIndex) {
                    case 3:
                        guardian = new Guardian();
                        guardian.loadSprite("map_9");
                        guardian.setPosition(143, 84);
                        guardian.setType(14);
                        guardian.setFacing(2);
                        guardian.setAction(0);
                        break;
                }
                break;
            case 6:
                // There are 18 slots. Column 0 fills slots 1–13 from npcPositions, leaving slot 0
                // and slots 14–17 empty. Story NPCs in other columns use the slot equal to their
                // script id.
                npcs = new Actor[14+4];
                if (colIndex == 0){
                    for(int i=0; i<14; i++) {
                        if(i==0) continue;
                        npcs[i] = new Actor();
                        npcs[i].loadSprite("npc");
                        //NPC行动脚本
                        npcs[i].setScript(i);
                        //NPC座标
                        npcs[i].setPosition(npcPositions[i][0], npcPositions[i][1]);
                        npcs[i].setAction(1);
                        // NPCs with any of behaviors 1, 5, 6, 7, 11 or 13 face 1; all others face
                        // 2.
                        if (!npcs[i].hasBehavior(6) && !npcs[i].hasBehavior(7) && !npcs[i].hasBehavior(1) &&
                                !npcs[i].hasBehavior(5) && !npcs[i].hasBehavior(11) &&
                                !npcs[i].hasBehavior(13))
                            npcs[i].setFacing(2);
                        else
                            npcs[i].setFacing(1);
                    }
                    // Slot 2 is removed while flag 62 is set and flag 67 is still 0.
                    if (Flags.flagValues[62] != 0 && Flags.flagValues[67] == 0)
                        npcs[2] = null;
                }
                else {
                    //添加npc
                    switch (colIndex) {
                        case 1:
                            if (stage == 3 && choice == 2 && Flags.flagValues[108] == 1){
                                npcs[12] = new Actor();
                                npcs[12].loadSprite("npc");
                                npcs[12].setScript(12);
                                npcs[12].setPosition(670, 320);
                                npcs[12].setAction(1);
                                npcs[12].setFacing(1);
                                // In every case here the event argument is the NPC's x minus 80
                                // (670 → 590, 650 → 570, 400 → 320).
                                GameScreen.runEvent(0, 590);
                            }
                            break;
                        case 2:
                            if (stage == 3 && choice == 2 && Flags.flagValues[115] == 1){
                                npcs[1] = new Actor();
                                npcs[1].loadSprite("npc");
                                npcs[1].setScript(1);
                                npcs[1].setPosition(670, 338);
                                npcs[1].setAction(1);
                                npcs[1].setFacing(1);
                                GameScreen.runEvent(0, 590);
                            }
                            break;
                        case 3:
                            if(choice==2) {
                                // storyNpcPresent is reset only on choice 2 in column 3;
                                // everywhere else it keeps its previous value.
                                storyNpcPresent = false;
                                switch(stage) {
                                    case 0:
                                        if(Flags.flagValues[118]==1) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(650, 183);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.runEvent(0, 570);
                                        }
                                        break;
                                    case 1:
                                        if(Flags.flagValues[119]==2 || Flags.flagValues[120]==2) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(400, 351);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.runEvent(0, 320);
                                        }
                                        break;
                                    case 2:
                                        if(Flags.flagValues[121]==2) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(670, 351);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.runEvent(0, 590);
                                        }
                                        break;
                                    case 3:
                                        if(Flags.flagValues[67]!=0 && Flags.flagValues[68]!=1) {
                                            npcs[3] = new Actor();
                                            npcs[3].loadSprite("npc");
                                            npcs[3].setScript(3);
                                            npcs[3].setPosition(670, 351);
                                            npcs[3].setAction(1);
                                            npcs[3].setFacing(1);
                                            GameScreen.runEvent(0, 590);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (stage == 0 && choice == 2 && Flags.flagValues[125] == 1){
                                npcs[7] = new Actor();
                                npcs[7].loadSprite("npc");
                                npcs[7].setScript(7);
                                npcs[7].setPosition(670, 377);
                                npcs[7].setAction(1);
                                npcs[7].setFacing(1);
                                GameScreen.runEvent(0, 590);
                            }
                            break;
                    }
                }
                break;
            case 7:
                // Nothing is built here unless phase 1 saw stage 4.
                if(!bossActive)break;
                bossEngaged = true;
                boss = new Boss();
                switch(colIndex){
                    case 1:
                        boss.loadSprite("boss_1");
                        boss.setBossId(1);
                        boss.setPosition(190, map.layout.height-72-rowOffsets[colIndex]);
                        break;
                    case 2:
                        boss.loadSprite("boss_2");
                        boss.setBossId(2);
                        boss.setPosition(190, map.layout.height-48-rowOffsets[colIndex]+10);
                        break;
                    case 3:
                        boss.loadSprite("boss_3");
                        boss.setBossId(3);
                        // Column 3's boss stands 50 px from the right edge, eight 24 px rows up.
                        boss.setPosition(map.layout.width-50, map.layout.height-24*8-rowOffsets[colIndex]);
                        break;
                    case 4:
                        boss.loadSprite("boss_4");
                        boss.setBossId(4);
                        // stage is always 4 when a boss is built, so this reads
                        // mapBossOffsets[4][4] = 3, which places the boss 72 px above the bottom
                        // before the row offset.
                        boss.setPosition(190, map.layout.height-mapBossOffsets[colIndex][stage]*24-rowOffsets[colIndex]);
                        break;
                    case 5:
                        boss.loadSprite("boss_5");
                        boss.setBossId(5);
                        boss.setPosition(190, map.layout.height-72-rowOffsets[colIndex]);
                        break;
                }
                boss.setFacing(1);
                boss.setAction(1);
                break;
            case 8:
                prepareStage();
                break;
            case 9:
                int actionIndex = -1;
                // Only stage 2 of columns 1 and 4 has pickups, of kind 15 and 16. In every other
                // stage, pickups keeps whatever it held before.
                if(colIndex==1&&stage==2){
                    actionIndex = 15;
                }else if(colIndex==4&&stage==2){
                    actionIndex = 16;
                }
                if(actionIndex != -1) {
                    int[][] event;
                    if(actionIndex==15) {
                        event = animator.getPickupsOfKind15(choice);
                    }else{
                        event = animator.getPickupsOfKind16(choice);
                    }
                    int len = event.length;
                    pickups = new Effect[len];
                    for(int j=0; j<len; j++) {
                        pickups[j] = new Effect();
                        pickups[j].setItem(actionIndex);
                        // Pickups use {x, tile row} and the same y formula as enemies.
                        pickups[j].setPosition(event[j][0], map.layout.height-map.layout.tileHeight*event[j][1]-rowOffsets[colIndex]);
                        pickups[j].setBlocking(true);
                        //居中对齐
                        pickups[j].showMarker(6, pickups[j].getX(), pickups[j].getY()-(Effect.getIcon(pickups[j].getItem(), -1, 100).getHeight()>>1)-3);
                    }
                }
                // Cleared on every pass of this phase, even when no pickups are built.
                pickupIndex = -1;
                break;
            case 10:
                followTarget();
                break;
            case 14:
                clearRecent();
                clearHighlights();
        }
        // Runs on every call once menu.index reaches 100, independently of the phase switch.
        if(game.menu.index >= 100){
            pendingRespawn = false;
            if(game.busy){
                game.resetSub();
            }
        }
    }

}
