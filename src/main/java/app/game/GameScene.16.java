package app.game;
import app.core.game.LevelData;

public final class GameScene {
    private GameScreen game;
    public static boolean active2;
    public int mapWidth2;
    private boolean paused;
    private int atkCount;
    private int frame;
    private int difficulty;
    private int indent;
    public static int frameCount;
    public boolean dirty;
    private int elapsed2;
    private int xPanel;
    private int panelHeight;
    private int choice;
    private int keyChar;
    public int count = 0;
    public app.text.ScrollText canvas;
    public app.text.ScrollText leftPanel;
    private String label;
    private int[] xPositions;
    private int[] yPositions;
    private byte mode;
    public int flags;
    public byte[] data;
    public int index;
    private app.core.game.Hero player;
    private LevelData levelData;

    // Prepares the dialog text and panel height for the given dialog id
    public final void show(int id) {
        // The flag is static, so while any scene has a dialog open, further calls do nothing until
        // reset() clears it. Ids with no case below still set it and leave panelHeight and the
        // text unchanged.
        if (active2) return;
        active2 = true;
        mapWidth2 = 0;
        this.dirty = true;
        elapsed2 = 0;
        // The nested switches in cases 21 to 28 read this static copy of the id, not the
        // parameter.
        frameCount = id;
        switch (frameCount) {
            case 1:
                for (int k = 0; k < levelData.getCostItems().length; k++) {
                    // Cost items and cost counts are parallel arrays read by the same index. The
                    // negative count takes the cost away through addItem.
                    player.addItem(levelData.getCostItems()[k].getId(), -levelData.getCostCounts()[k]);
                }
                // In cases 1 and 4, xPositions holds item ids and yPositions holds the matching
                // counts, index for index.
                xPositions = new int[levelData.getRewardItems().length];
                for (int k = 0; k < levelData.getRewardItems().length; k++) {
                    xPositions[k] = levelData.getRewardItems()[k].getId();
                }
                // This stores the LevelData array reference, so both share one array.
                yPositions = levelData.getRewardCounts();
                // There are one or two rows of 30, even with zero rewards. For example, with unit
                // 20 and three rewards the height is 40 + 60 + 20 = 120.
                panelHeight = app.text.Draw.unit * 2 + 30 * (levelData.getRewardItems().length > 1 ? 2 : 1) + 20;
                break;

            case 3:
                canvas.setText(levelData.getDescription());
                canvas.setPrimaryColor(0xcd5400);
                canvas.reflow(220, 320, '|');
                // The extra line of height leaves room above the wrapped text. Cases 26, 64, 65
                // and 66 follow the same form.
                panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
                break;
            case 4:
                // A choice other than 0, 1 or 2 leaves xPositions, yPositions and panelHeight as
                // an earlier call left them.
                switch (choice) {
                    case 0:
                        xPositions = new int[4];
                        xPositions[0] = 27;
                        xPositions[1] = 45;
                        // Only the last two ids vary, by Draw.random(2). The first two are fixed.
                        xPositions[2] = 21 + app.text.Draw.random(2);
                        xPositions[3] = 24 + app.text.Draw.random(2);
                        yPositions = new int[4];
                        yPositions[0] = 2;
                        yPositions[1] = 3;
                        yPositions[2] = 1;
                        yPositions[3] = 1;
                        // Each reward row takes 30: four rows give 120 here, and three rows give
                        // 90 in case 1.
                        panelHeight = app.text.Draw.unit + 120 + 20;
                        break;
                    case 1:
                        xPositions = new int[3];
                        xPositions[0] = 27;
                        xPositions[1] = 45;
                        xPositions[2] = 21 + app.text.Draw.random(5);
                        yPositions = new int[3];
                        yPositions[0] = 1;
                        yPositions[1] = 1;
                        yPositions[2] = 1;
                        panelHeight = app.text.Draw.unit + 90 + 20;
                        break;
                    case 2:
                        // This case shows no reward list, so the arrays keep their earlier
                        // contents.
                        panelHeight = (app.text.Draw.unit << 1) + 20;
                        break;
                }
                break;
case 11: showMessage("1500022"); break;
case 12: showMessage("1000012"); break;
case 13: showMessage("1100012"); break;
case 14: showMessage("1300012"); break;
case 15: showMessage("0700012"); break;
case 16: showMessage("0404012"); break;
case 17: showMessage("0803022"); break;
case 18: showMessage("0100092"); break;
case 41:
  canvas.setText(game.menu.strings.getText(68));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount+1) + 20 + 10+ 10;
  break;
case 43:
  canvas.setText(game.menu.strings.getText(69));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 44:
  canvas.setText(game.menu.strings.getText(70));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 45:
  canvas.setText(game.menu.strings.getText(71));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 46:
  canvas.setText(game.menu.strings.getText(72));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 51:
  // The effect name sits between '=' marks so the separator set below can split it out of the
  // text.
  String mes = app.core.game.Effect.getName(player.getSkillEffect(game.menu.selectedSlot));
  canvas.setText(new StringBuffer().append(game.menu.strings.getText(61)).append("=").append(mes).append("=").append(game.menu.strings.getText(62)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 52:
  // Category 3 names effect 45; every other category names effect 46.
  if(game.menu.category == 3)
  {
    mes = app.core.game.Effect.getName(45);
  }
  else
  {
    mes = app.core.game.Effect.getName(46);
  }
  canvas.setText(new StringBuffer().append("=").append(mes).append("=").append(game.menu.strings.getText(63)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20 ;
  break;

case 53:
  canvas.setText(game.menu.strings.getText(64));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  // The extra 60 matches cases 21 and 22, which use the same total.
  panelHeight = app.text.Draw.unit * canvas.lineCount + 60+ 20+ 10+10;
  break;
case 54:
  mes = app.core.game.Effect.getName(46);
  canvas.setText(new StringBuffer().append("=").append(mes).append("=").append(game.menu.strings.getText(65)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 55:
  canvas.setText(new StringBuffer().append("=").append(game.menu.strings.getText(67)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 56:
  canvas.setText(game.menu.strings.getText(66));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 57:
  canvas.setText(game.menu.strings.getText(85));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 58:
  canvas.setText(game.menu.strings.getText(86));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 59:
  canvas.setText(game.menu.strings.getText(74));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 60:
  canvas.setText(game.menu.strings.getText(75));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 61:
  canvas.setText(game.menu.strings.getText(84));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 62:
  canvas.setText(game.menu.strings.getText(76));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 63:
  canvas.setText(game.menu.strings.getText(77));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 64:
  // This case and cases 65 and 66 set a label, and their height counts one more line than the
  // wrapped text.
  label = "尊敬的评委您好！";
  canvas.setText("为了让您更加直观快速的了解游戏,当前评审版在记录界面中存储了作弊档,该存档开放了全部服装和技能及前四大场景中的全部关卡,主角亦默认为满99级");
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;
case 65:
  label = game.menu.strings.getText(80);
  canvas.setText(game.menu.strings.getText(78));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;
case 66:
  label = game.menu.strings.getText(81);
  canvas.setText(game.menu.strings.getText(79));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;
          
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:

                String name;
                // Ids 21, 23 and 27 use text 53. Ids 22, 24 and 28 fall to the default and use
                // text 54.
                switch (frameCount) {
                    case 21:
                    case 23:
                    case 27:
                        name = game.menu.strings.getText(53);
                        break;
                    default:
                        name = game.menu.strings.getText(54);
                        break;
                }
                switch (frameCount) {
                    case 21:
                    case 22:
                        canvas.setText(new StringBuffer().append(game.menu.strings.getText(55)).append("=").append(name).append("=").toString());
                        canvas.setSeparator('=');
                        canvas.setColors(0xcd5400, 0x81a0);
                        canvas.reflow(220, 320, '|');
                        panelHeight = app.text.Draw.unit * canvas.lineCount + 60 + 20 + 10+ 10;
                        break;
                    case 23:
                    case 24:
                        canvas.setText(new StringBuffer().append("=").append(name).append("=").append(game.menu.strings.getText(56)).toString());
                        canvas.setSeparator('=');
                        canvas.setColors(0xcd5400, 0x81a0);
                        canvas.reflow(220, 320, '|');
                        panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
                        break;
                    case 27:
                    case 28:
                        // When flag 0 is set, a notice with indent 45 replaces the dialog text.
                        // This branch does not set panelHeight itself.
                        if (isFlagSet((byte) 0)) {
                            indent = 45;
                            showNotice(getSlotName(111), 111);
                        } else {
                            canvas.setText(new StringBuffer().append(game.menu.strings.getText(57)).append("=").append(name).append("=").toString());
                            canvas.setSeparator('=');
                            canvas.setColors(0xcd5400, 0x81a0);
                            canvas.reflow(220, 320, '|');
                            panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
                        }
                        break;
                }
                break;
case 32:
  // A hintType other than 1 to 3 leaves the canvas with whatever text it already had.
  switch(game.menu.hintType){
    case 1: canvas.setText(game.menu.strings.getText(47)); break;
    case 2: canvas.setText(game.menu.strings.getText(48)); break;
    case 3: canvas.setText(game.menu.strings.getText(49)); break;
  }
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 33:
  // The first line is swapped for the second only when it starts with text 73 and the player's
  // first level is below 2.
  if(leftPanel.getLine(0).startsWith(game.menu.strings.getText(73)) && player.getLevels()[0] < 2)
  {
    canvas.setText(leftPanel.getLine(1));
  }else
  {
    canvas.setText(leftPanel.getLine(0));
  }
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 25:
  canvas.setText(game.menu.strings.getText(58));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 26:
  canvas.setText(game.menu.strings.getText(60));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;


            case 31:
                // Key label for the current key index
                switch (atkCount) {
                    case 0:
                        keyChar = '0';
                        break;
                    case 1:
                        keyChar = '1';
                        break;
                    case 2:
                        keyChar = '2';
                        break;
                    case 3:
                        keyChar = '3';
                        break;
                    case 4:
                        keyChar = '4';
                        break;
                    case 5:
                        keyChar = '5';
                        break;
                    case 6:
                        keyChar = '6';
                        break;
                    case 7:
                        keyChar = '7';
                        break;
                    case 8:
                        keyChar = '8';
                        break;
                    case 9:
                        keyChar = '9';
                        break;
                    case 10:
                        keyChar = '*';
                        break;
                    case 11:
                        keyChar = '#';
                        break;
                }
                panelHeight = app.text.Draw.unit + 30 + 30;
                // The camera is cleared and state 2 is dropped to 1 before the panel shows.
                GameScreen.clearCamera();
                if (player.hasState(2)) player.setState(1);
                break;
        }

    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        // Any change of pause state restarts the frame counter at zero.
        frame = 0;
    }
    public static void reset(){
      // This is the only place shown that clears the flag, so each dialog opened by show needs
      // this call before another can open.
      active2 = false;
    }
    public static boolean isBusy(){
      return active2;
    }
    
}
