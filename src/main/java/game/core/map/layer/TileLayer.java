/*
 * Loads one group of a map layer from a binary stream and draws it. A group is a list of placed
 * cells plus an optional grid of background tiles. load reads the header, the cells and the grid;
 * cells of kind 1 or 8 become non-static, and kind 1 cells also append position records to the
 * shared Game.objectData vector. Non-static cells are drawn through whichever Game.objects entries
 * report this layer's group and the cell's index. drawClipped clips to the layer rectangle, draws
 * the visible grid tiles, then draws the cells from last to first and restores a caller-given
 * clip; drawCells draws the cells without viewport conversion. load must run before either draw
 * method, because both read the arrays it allocates.
 */
package game.core.map.layer;

import game.core.data.DataBank;
import app.text.Draw;
import engine.core.entity.Effect;
import engine.core.entity.ImageBank;
import game.core.sprite.SpriteRenderer;

import app.game.Game;
import game.map.layer.Camera;

import java.io.DataInputStream;
import java.io.IOException;

public class TileLayer {
  /**
   * Number of placed cells read by load, and the length of every per-cell array.
   */
  protected int cellCount;

  protected int width;
  protected int height;
  /**
   * Only the low 24 bits of the stored int are kept by load.
   */
  protected int backgroundColor;

  protected int[] offsetX;
  protected int[] offsetY;
  /**
   * Low 10 bits select the frame; bits 12-14 hold the transform passed to SpriteRenderer.draw.
   */
  protected int[] cellFlags;
  /**
   * Bank number of each cell: in drawClipped, values 6 and up come from ImageBank and lower values
   * from resources bank type 2.
   */
  protected int[] cellSprites;

  protected int[][] tileGrid;
  protected int[][] tileAttrs;
  public int[][] frameGrid;

  public int[] extraX;
  public int[] extraY;
  public int[] extraZ;
  public int[] extraA;
  public int[] extraB;
  public boolean[] visibleFlags;

  private int cellWidth;
  private int cellHeight;
  private int gridRows;
  private int gridColumns;
  private int gridCellTotal;
  /**
   * Grid tile index per grid cell, row-major, with -1 marking an empty grid cell.
   */
  private int[] cellTiles;
  /**
   * Top 4 bits of each stored tile value, passed as the last argument of Draw.drawFrame.
   */
  private int[] cellBanks;
  /**
   * Sheet number passed to resources.getBank(2, ...) for each grid cell.
   */
  private int[] cellSheets;

  /**
   * Scratch reference reassigned before every frame draw; no value is carried between calls.
   */
  private DataBank currentBank;

  protected Camera resources;
  protected Camera viewport;

  /**
   * Signed kind byte: -1 means no parameter int followed in the stream, and 1 or 8 make the cell
   * non-static.
   */
  private int[] cellKinds;
  private int[] cellParams;
  private boolean[] staticCells;
  /**
   * Group number given to load, compared with getGroup() to find the objects that belong to this
   * layer.
   */
  private int groupIndex;

  public TileLayer(Camera resources, Camera viewport) {
    this.resources = resources;
    this.viewport = viewport;
  }

  /**
   * Returns the layer to an unloaded state; because resources and viewport become null and both
   * draw methods and load dereference them, this instance cannot draw or load afterwards.
   */
  protected final void reset() {
    cellCount = 0;
    width = 0;
    height = 0;
    backgroundColor = 0;
    gridRows = 0;
    gridColumns = 0;
    gridCellTotal = 0;
    cellFlags = null;
    cellSprites = null;
    offsetX = null;
    offsetY = null;
    cellTiles = null;
    cellBanks = null;
    cellSheets = null;
    resources = null;
    viewport = null;
    tileGrid = null;
    tileAttrs = null;
    frameGrid = null;
    visibleFlags = null;
    extraB = null;
    extraZ = null;
    extraA = null;
    cellKinds = null;
    cellParams = null;
    staticCells = null;
  }

  /**
   * x and y place the layer in world space; the saved rectangle is a world-space clip restored at
   * the end. If the layer rectangle is not visible, nothing is drawn and the clip is left
   * untouched.
   */
  public final void drawClipped(int x, int y, int savedX, int savedY, int savedW, int savedH) {
    int baseY = y;
    int baseX = x;
    if (viewport.isVisible(baseX, baseY, width, height)) {
      Draw.graphics.setClip(viewport.toScreenX(baseX), viewport.toScreenY(baseY), width, height);
      TileLayer layer = this;
      if (gridCellTotal != 0) {
        // Visible grid range: with the layer at screen x -50, a view starting at 0 that is 240
        // wide, and 24-pixel cells, minCol = 50/24 = 2 and maxCol = 290/24 + 1 = 13.
        int minCol = (layer.viewport.getViewX() - layer.viewport.toScreenX(baseX)) / layer.cellWidth;
        int minRow = (layer.viewport.getViewY() - layer.viewport.toScreenY(baseY)) / layer.cellHeight;
        int maxCol = (layer.viewport.getViewX() + layer.viewport.getViewWidth() - layer.viewport.toScreenX(baseX)) / layer.cellWidth + 1;
        int maxRow = (layer.viewport.getViewY() + layer.viewport.getViewHeight() - layer.viewport.toScreenY(baseY)) / layer.cellHeight + 1;
        // Clamping to 0..gridColumns keeps cellIndex inside the arrays even when the layer lies
        // partly off screen.
        int colFrom = minCol < 0 ? 0 : minCol > layer.gridColumns ? layer.gridColumns : minCol;
        int colTo = maxCol < 0 ? 0 : maxCol > layer.gridColumns ? layer.gridColumns : maxCol;
        int rowFrom = minRow < 0 ? 0 : minRow > layer.gridRows ? layer.gridRows : minRow;
        int rowTo = maxRow < 0 ? 0 : maxRow > layer.gridRows ? layer.gridRows : maxRow;
        int drawn = 0;
        for (int row = rowFrom; row < rowTo; row++) {
          for (int col = colFrom; col < colTo; col++) {
            int cellIndex = row * layer.gridColumns + col;
            // -1 marks an empty grid cell, so no bank is fetched for it.
            if (layer.cellTiles[cellIndex] != -1) {
              layer.currentBank = layer.resources.getBank(2, layer.cellSheets[cellIndex]);
              Draw.drawFrame(layer.currentBank.loadFrame(layer.cellTiles[cellIndex]), 
                  layer.viewport.toScreenX(baseX + col * layer.cellWidth), 
                  layer.viewport.toScreenY(baseY + row * layer.cellHeight), 
                  layer.cellBanks[cellIndex]);
            }
          }
        }
      }
      // Cells are walked from last to first, so lower-indexed cells are painted over
      // higher-indexed ones.
      int layerIndex = cellCount - 1;
      while (layerIndex >= 0) {
        int tileIndex = cellFlags[layerIndex] & 1023;
        if (cellSprites[layerIndex] >= 6) {
          currentBank = ImageBank.getBank(cellSprites[layerIndex]);
        } else {
          currentBank = resources.getBank(2, cellSprites[layerIndex]);
        }
        // bits 12-14 of the flags hold the transform; 4 to 7 swap width and height
        boolean swapped = (cellFlags[layerIndex] >> 12 & 7) == 5
            || (cellFlags[layerIndex] >> 12 & 7) == 6
            || (cellFlags[layerIndex] >> 12 & 7) == 7
            || (cellFlags[layerIndex] >> 12 & 7) == 4;
        // Static cells are culled with the frame size of the chosen bank, using swapped width and
        // height for transforms 4 to 7.
        if (staticCells[layerIndex]) {
          if (viewport.isVisible(x + offsetX[layerIndex], y + offsetY[layerIndex], 
              swapped ? currentBank.getFrameHeight(tileIndex) : currentBank.getFrameWidth(tileIndex), 
              swapped ? currentBank.getFrameWidth(tileIndex) : currentBank.getFrameHeight(tileIndex))) {
            currentBank.loadFrame(tileIndex);
            SpriteRenderer.draw(currentBank.frameImage, 
                viewport.toScreenX(x + offsetX[layerIndex]), viewport.toScreenY(y + offsetY[layerIndex]), 
                cellFlags[layerIndex] >> 12 & 7);
          }
        } else {
          // Every object slot is scanned; each non-null object whose group and index match this
          // cell is drawn, so several objects can render for one cell.
          int i = 0;
          for (i = 0; i < Game.objects.length; i++) {
            if (Game.objects[i] != null) {
              if (Game.objects[i].getGroup() == groupIndex) {
                if (Game.objects[i].getIndex() == layerIndex) {
                  switch (Game.objects[i].getType()) {
                    // Type 5 draws the cell's own frame, but at the object's position instead of
                    // the cell offset.
                    case 5:
                      currentBank.loadFrame(tileIndex);
                      SpriteRenderer.draw(currentBank.frameImage, 
                          viewport.toScreenX(x + Game.objects[i].getX()), viewport.toScreenY(y + Game.objects[i].getY()), 
                          cellFlags[layerIndex] >> 12 & 7);
                      // continue and break both just move to the next object slot here, because
                      // the switch is the last statement of the loop body.
                      continue;
                    case 6:
                      continue;
                    default:
                      Game.objects[i].draw(Camera.scrollX, Camera.scrollY);
                      continue;
                    case 16:
                      if (Game.objects[i].isActive()) {
                        Game.objects[i].draw(Camera.scrollX, Camera.scrollY);
                        continue;
                      } else {
                        continue;
                      }
                    // Type 17 narrows the clip to a 30 by 30 square taken from the objectData
                    // record at the same slot i, draws, then restores the previous clip so later
                    // cells are not cut.
                    case 17:
                      if (Game.objects[i].isActive()) {
                        int clipX = Draw.graphics.getClipX();
                        int clipY = Draw.graphics.getClipY();
                        int clipWidth = Draw.graphics.getClipWidth();
                        int clipHeight = Draw.graphics.getClipHeight();
                        int[] entry = (int[])Game.objectData.elementAt(i);
                        Draw.graphics.setClip(entry[0] + 15 - Camera.scrollX, entry[1] - 30 - Camera.scrollY, 30, 30);
                        Game.objects[i].draw(Camera.scrollX, Camera.scrollY);
                        Draw.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        continue;
                      } else {
                        continue;
                      }
                    // Type 20 lets the object apply the cell's transform itself.
                    case 20:
                      Game.objects[i].drawTransformed(Camera.scrollX, Camera.scrollY, cellFlags[layerIndex] >> 12 & 7);
                      continue;
                    // Types 22 and 24 draw an effect image at the object's screen position before
                    // the object draws itself.
                    case 22:
                    case 24:
                      int effectId = Game.objects[i].getEffectId();
                      int ef = effectId;
                      ef = effectId;
                      Effect.getImage(effectId, -1, 100);
                      Draw.graphics.drawImage(Effect.getImage(ef, -1, 100), 
                          Game.objects[i].getX() - Camera.scrollX, Game.objects[i].getY() - Camera.scrollY, 33);
                      Game.objects[i].draw(Camera.scrollX, Camera.scrollY);
                      break;
                  }
                }
              }
            }
          }
        }

        layerIndex--;
      }
      // The saved rectangle is converted through the viewport, so callers pass it in world
      // coordinates.
      Draw.graphics.setClip(viewport.toScreenX(savedX), viewport.toScreenY(savedY), savedW, savedH);
    }
  }

  /**
   * Positions are used as given, with no viewport conversion and no visibility test. Static cells
   * always use resources bank type 2, whatever their sprite number, and among non-static cells
   * only objects of type 15 are drawn, at Math.abs(x).
   */
  public void drawCells(int x, int y) {
    int cellIndex = 0;
    cellIndex = cellCount - 1;
    while (cellIndex >= 0) {
      if (staticCells[cellIndex]) {
        int tileIndex = cellFlags[cellIndex] & 1023;
        currentBank = resources.getBank(2, cellSprites[cellIndex]);
        currentBank.loadFrame(tileIndex);
        SpriteRenderer.draw(currentBank.frameImage, x + offsetX[cellIndex], y + offsetY[cellIndex], 
            cellFlags[cellIndex] >> 12 & 7);
      } else {
        int i = 0;
        i = 0;
        for (i = 0; i < Game.objects.length; i++) {
          if (Game.objects[i] != null) {
            if (Game.objects[i].getGroup() == groupIndex) {
              if (Game.objects[i].getIndex() == cellIndex) {
                switch (Game.objects[i].getType()) {
                  case 15:
                    Game.objects[i].draw(Math.abs(x), y);
                    break;
                }
              }
            }
          }
        }
      }

      cellIndex--;
    }
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  /**
   * Any exception, including an IOException from the stream, is caught and printed, so the method
   * returns normally with whatever fields were filled before the failure.
   */
  protected void load(int group) throws IOException {
    try {
      String groupLog = "当前加载子组合:" + group;
      DataInputStream in;
      groupIndex = group;
      DataBank bank = resources.getBank(0, 0);
      in = bank.openStream(group);
      // Header: cell count, width and height as unsigned 16-bit values, then a 32-bit background
      // color.
      cellCount = in.readUnsignedShort();
      width = in.readUnsignedShort();
      height = in.readUnsignedShort();
      backgroundColor = in.readInt() & 16777215;
      groupLog = "子组合 " + group + " 的长度:" + cellCount;
      groupLog = "子组合 " + group + " 的宽度:" + width;
      groupLog = "子组合 " + group + " 的高度:" + height;
      groupLog = "子组合 " + group + " 的背景色:" + backgroundColor;
      cellFlags = new int[cellCount];
      cellSprites = new int[cellCount];
      cellKinds = new int[cellCount];
      staticCells = new boolean[cellCount];
      cellParams = new int[cellCount];
      offsetX = new int[cellCount];
      offsetY = new int[cellCount];

      for (int i = 0; i < cellCount; i++) {
        cellFlags[i] = in.readUnsignedShort();
        cellSprites[i] = in.readUnsignedByte();
        // readByte is signed, so a stored 255 reads as -1, the value that skips the parameter int.
        cellKinds[i] = in.readByte();
        cellParams[i] = -1;
        if (cellKinds[i] != -1) {
          cellParams[i] = in.readInt();
        }

        // Offsets are signed 16-bit values, so cells can sit left of or above the layer origin.
        offsetX[i] = in.readShort();
        offsetY[i] = in.readShort();
        staticCells[i] = true;
        // Kind 1 cells are drawn through Game.objects. Each record appended here is {x, y, group,
        // cell index, type, transform}, with x and y shifted by a per-type amount.
        if (cellKinds[i] == 1) {
          staticCells[i] = false;
          switch (cellParams[i]) {
            case 1:
              Game.objectData.addElement(new int[] {offsetX[i] + 30, offsetY[i] + 55, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 2:
              // For parameter 2, transform 0 gives x + 27 and any other transform gives x + 57 -
              // 27 = x + 30.
              if ((cellFlags[i] >> 12 & 7) == 0) {
                Game.objectData.addElement(new int[] {offsetX[i] + 27, offsetY[i] + 29, 
                    group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              } else {
                Game.objectData.addElement(new int[] {(offsetX[i] + 57) - 27, offsetY[i] + 29, 
                    group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              }
              break;
            case 4:
              Game.objectData.addElement(new int[] {offsetX[i] + 7, offsetY[i] + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 5:
            case 16:
              Game.objectData.addElement(new int[] {offsetX[i], offsetY[i], 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
              Game.objectData.addElement(new int[] {offsetX[i] + 7, offsetY[i] + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 15:
              Game.objectData.addElement(new int[] {offsetX[i] + 3, offsetY[i] + 8, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 17:
              Game.objectData.addElement(new int[] {offsetX[i] + 15, offsetY[i] + 30 + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 18:
              Game.objectData.addElement(new int[] {offsetX[i] + 12, offsetY[i] + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 19:
              Game.objectData.addElement(new int[] {offsetX[i] + 3, offsetY[i] + 25 + 3, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 20:
              Game.objectData.addElement(new int[] {offsetX[i] + 12, offsetY[i] + 12, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 21:
              // Snaps the offset to the bottom centre of its 24-pixel grid square: an offset of
              // (50, 70) gives column 2 and row 2, so the record holds (60, 72).
              int row = offsetY[i] / 24;
              int column = offsetX[i] / 24;
              Game.objectData.addElement(new int[] {column * 24 + 12, row * 24 + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 23:
            // These parameters leave the cell non-static but register no record.
            case 26:
            case 27:
              break;
            case 25:
              row = offsetY[i] / 24;
              column = offsetX[i] / 24;
              Game.objectData.addElement(new int[] {column * 24 + 12, row * 24 + 24, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            case 28:
              Game.objectData.addElement(new int[] {offsetX[i], offsetY[i] + 88, 
                  group, i, cellParams[i], cellFlags[i] >> 12 & 7});
              break;
            default:
              // Range-coded parameters become fixed types: 2237 is stored as type 22 with 37 in
              // the last slot, and 241234 as type 24 with 1234.
              if (cellParams[i] >= 2229 && cellParams[i] <= 2244) {
                row = offsetY[i] / 24;
                column = offsetX[i] / 24;
                Game.objectData.addElement(new int[] {column * 24 + 12, row * 24 + 24, 
                    group, i, 22, cellParams[i] % 100});
              } else if (cellParams[i] >= 240000 && cellParams[i] < 250000) {
                row = offsetY[i] / 24;
                column = offsetX[i] / 24;
                Game.objectData.addElement(new int[] {column * 24 + 12, row * 24 + 24, 
                    group, i, 24, cellParams[i] % 10000});
              } else if (cellParams[i] >= 310 && cellParams[i] <= 319) {
                // For 310 to 319 and 320 to 329, the index slot holds the last digit of the
                // parameter instead of the cell index, and the type is 31 or 32. Parameters
                // outside every case and range register nothing.
                Game.objectData.addElement(new int[] {offsetX[i] + 4, offsetY[i] + 8, 
                    group, cellParams[i] % 10, 31, cellFlags[i] >> 12 & 7});
              } else if (cellParams[i] >= 320 && cellParams[i] <= 329) {
                Game.objectData.addElement(new int[] {offsetX[i] + 4, offsetY[i] + 8, 
                    group, cellParams[i] % 10, 32, cellFlags[i] >> 12 & 7});
              }
          }
        }

        // Kind 8 cells are non-static without a record, so they appear only if some object already
        // carries their group and index.
        if (cellKinds[i] == 8) {
          staticCells[i] = false;
        }
      }

      int cellMapLength = in.readUnsignedShort();
      String mapLog = "当前子组合地图块的个数:" + cellMapLength;
      cellWidth = 0;
      cellHeight = 0;
      gridColumns = 0;
      gridRows = 0;
      byte loadType = 0;
      // A grid header is present only when the grid entry count is non-zero.
      if (cellMapLength > 0) {
        loadType = in.readByte();
        cellWidth = in.readUnsignedByte();
        cellHeight = in.readUnsignedByte();

        mapLog = "load type:" + loadType + " CellW:" + cellWidth + " CellH:" + cellHeight;
        // Columns and rows round up: a width of 100 with 24-pixel cells gives 4 + 1 = 5 columns.
        gridColumns = width / cellWidth;
        if (width % cellWidth != 0) {
          gridColumns++;
        }

        gridRows = height / cellHeight;
        if (height % cellHeight != 0) {
          gridRows++;
        }
      } else {
        // Without a grid, gridColumns and gridRows stay 0, so gridCellTotal is 0 and drawClipped
        // skips the grid.
        cellWidth = 24;
        cellHeight = 24;
      }

      gridCellTotal = gridColumns * gridRows;
      cellTiles = new int[gridCellTotal];
      cellSheets = new int[gridCellTotal];
      cellBanks = new int[gridCellTotal];
      // Grid cells that no entry fills stay at -1 and are treated as empty.
      for (int i = 0; i < gridCellTotal; i++) {
        cellTiles[i] = -1;
      }

      int i = 0;
      int cellIndex = 0;
      if (loadType == 0) {
        // sparse format: each entry carries its own cell index
        for (i = 0; i < cellMapLength; i++) {
          // cellIndex must be below gridCellTotal; otherwise the array write throws and the catch
          // ends loading.
          cellIndex = in.readUnsignedShort();
          cellTiles[cellIndex] = in.readUnsignedShort();
          // A stored value of 12293 splits into bank 12293 >> 12 = 3 and tile 12293 & 4095 = 5.
          cellBanks[cellIndex] = cellTiles[cellIndex] >> 12 & 15;
          cellTiles[cellIndex] = cellTiles[cellIndex] & 4095;
          cellSheets[cellIndex] = in.readUnsignedByte();
        }
      } else {
        // dense format: one entry per cell, 65535 marks an empty cell
        for (i = 0; i < gridCellTotal; i++) {
          cellTiles[i] = in.readUnsignedShort();
          // An empty dense cell has no sheet byte following it, so the next read starts the next
          // cell.
          if (cellTiles[i] == 65535) {
            cellTiles[i] = -1;
          } else {
            cellBanks[i] = cellTiles[i] >> 12 & 15;
            cellTiles[i] = cellTiles[i] & 4095;
            cellSheets[i] = in.readUnsignedByte();
          }
        }
      }

      in.close();

      // The data bank is released only after the stream is closed, on the success path.
      bank.release();

    } catch (Exception ex) {
      final Exception error = ex;
      ex.printStackTrace();
    }
  }
}
