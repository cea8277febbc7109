package app.game;

import engine.core.data.Flags;
import app.text.Draw;
import app.text.ScrollText;
import engine.core.world.Actor;
import engine.core.world.Effect;
import engine.core.world.Hero;
import engine.core.world.Layer;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a popup dialog and its grow and shrink animation. Once the dialog has finished closing, it
 * acts on the option that was selected. The popup kind is held in frameCount, and count is the
 * selected option: 0 is the first button, anything above 0 is the second.
 */
public final class GameScene {
	private int state;
	private GameScreen game;
	public static boolean running;
	public int mapWidth2;
	public boolean dirty;
	private int count;
	private int panelHeight;
	private String label;
	private int[] xPositions;
	private int[] yPositions;
	public static int frameCount;
	private int elapsed;
	private int angle = 270;
	private boolean confirmed;
	private int randomChoice;
	private boolean canAct = true;
	public int flags;
	public byte[] saveData;
	private boolean healing;
	private int healStep;
	private int healTarget;
	private Actor[] npcs;
	public ScrollText canvas;
	public int choice;
	private Hero player;
	private Layer background;
	public boolean paymentOk;
	public int paymentId;
	private int missingItem;
	public int choiceCount = 0;

	/**
	 * Runs once per frame and does nothing unless running is set. While dirty is set, mapWidth2
	 * rises by one each frame, and otherwise it falls by one. Once mapWidth2 goes below zero with
	 * dirty cleared, the close branch below runs instead of any drawing.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			return;
		}

		// The dialog has finished closing: act on the selected option.
		if (!dirty && mapWidth2 < 0) {
			// Cleared before the handlers run, so this branch is taken only once per closed
			// dialog.
			running = false;
			game.onDialogClosed();
			closing:
			switch (frameCount) {
				case 1:
					xPositions = null;
					yPositions = null;
					return;
				case 4:
					xPositions = null;
					yPositions = null;
					canAct = true;
					return;
				case 21:
				case 22:
					// The choice is stored before the cost check, so it is kept even when the
					// purchase is refused.
					Flags.values[1] = count;
					// Popup 21 costs 20 of item 45 and sets flag 4 and unlock 1. Popup 22 costs 40
					// and sets flag 5 and unlock 2.
					if (count <= 0 && player.getItemCount(45) >= (frameCount == 21 ? 20 : 40)) {
						Flags.values[4 + (frameCount == 21 ? 0 : 1)] = 1;
						player.addItem(45, frameCount == 21 ? -20 : -40);
						player.getUnlocks()[1 + (frameCount == 21 ? 0 : 1)] = 1;
						return;
					}
					break;
				case 32:
					if (game.ui.hintCount >= 3) {
						game.ui.hintCount = 0;
						game.ui.hintShown = false;
						return;
					}
					break;
				case 41:
					if (count == 0) {
						confirmed = true;
						switchState((byte) 7);
						return;
					}
					confirmed = false;
					switchState((byte) 7);
					return;
				case 43:
					if (count <= 0) {
						switchState((byte) 7);
						return;
					}
					break;
				case 44:
					if (count <= 0) {
						GameScreen.releaseScene();
						game.returnToMenu(true);
						return;
					}
					break;
				case 45:
					if (count <= 0) {
						switchState((byte) 6);
						return;
					}
					break;
				case 51:
					if (count <= 0) {
						game.ui.hintShown = false;
						randomChoice = Draw.random(0, 2);
						npcs[6].setAnimation(11 + randomChoice);
						Flags.values[6] = randomChoice;
						canAct = false;
						return;
					}
					break;
				case 53:
					Flags.values[1] = count;
					if (count <= 0) {
						if (player.getItemCount(46) >= 100) {
							Flags.values[8] = 1;
							player.addItem(46, -100);
							int maxHp = player.getMaxHp();
							healing = true;
							healStep = 0;
							// The sum is clamped to the maximum, so any HP of zero or more heals
							// to full. For example, HP 30 with max 100 gives 130, which is clamped
							// to 100.
							healTarget = player.getHp() + maxHp;
							if (healTarget > player.getMaxHp()) {
								healTarget = player.getMaxHp();
							}
							return;
						}
						Flags.values[8] = 0;
						return;
					}
					break;
				case 101:
					if (paymentOk) {
						if (paymentId == 106) {
							// In billing mode 0, this purchase needs two sends. Until two have
							// been counted, it shows the follow-up prompt with 106 and unlocks
							// nothing.
							if (GameScreen.billing.getMode() == 0 && getSentCount((byte) 0) < 2) {
								showDialog("\u53d1\u9001\u6210\u529f\uff0c\u5df2\u53d1\u90011\u6761\uff0c\u8fd8\u9700\u53d1\u90011\u6761\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
										106);
							} else {
								showDialog("\u5f00\u542f=\u6240\u6709\u5267\u60c5\u548c\u5173\u5361=\u6210\u529f\uff0c\u8ba1\u8d39\u70b9\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002=\u5546\u5e97\u529f\u80fd=\u5df2\u5f00\u542f\u3002",
										102);
								unlockFeature((byte) 0);
							}
						} else if (paymentId == 110) {
							showDialog("\u5f00\u542f=\u539f\u5730\u590d\u6d3b\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							unlockFeature((byte) 1);
						} else if (paymentId == 112) {
							showDialog("=\u8d2d\u4e70\u52a8\u611f\u5927\u793c\u5305=\u6210\u529f\uff0c\u5df2\u83b7\u5f97100\u679a\u52c7\u6c14\u52cb\u7ae0\u3001100\u4e2a\u7ea2\u6c34\u6676\u548c100\u4e2a\u91d1\u94a5\u5319\uff0c\u8bf7\u60a8\u7acb\u5373\u5b58\u6863\uff0c\u4ee5\u514d\u4e22\u5931\uff01",
									102);
							player.addItem(45, 100);
							player.addItem(28, 100);
							player.addItem(27, 100);
						} else if (paymentId == 113) {
							showDialog("\u5f00\u542f=\u65e0\u9650\u52a8\u529b\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							unlockFeature((byte) 3);
							player.setUnlimitedPower(true);
						} else if (paymentId == 115) {
							showDialog("\u5f00\u542f=\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							unlockFeature((byte) 4);
						} else if (paymentId == 116) {
							showDialog("=\u8d2d\u4e70\u91d1\u5e01=\u6210\u529f\uff0c\u5df2\u83b7\u5f9710000\u91d1\u5e01\uff0c\u8bf7\u60a8\u7acb\u5373\u5b58\u6863\uff0c\u4ee5\u514d\u4e22\u5931\uff01",
									102);
							player.addItem(46, 10000);
						}
					} else {
						showDialog("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", 103);
					}
					// The record is written and the state refreshed after both success and
					// failure.
					writeRecord((byte) 0, 0);
					refreshState();
					return;
				case 102:
					if (paymentId == 110) {
						reviveHero();
						closeDialog();
						return;
					}
					if (paymentId == 106) {
						game.changeScene(43, true);
						GameScreen.loadResource("lsel");
						return;
					}
					if (state == 1) {
						closeDialog();
					}
					break;
				case 103:
					if (count == 0) {
						// Every branch here ends in a return. The 116 case leaves only the inner
						// switch and reaches the return below, while the others leave the outer
						// switch and reach the return at its end.
						switch (paymentId) {
							case 106:
								showDialog(new StringBuffer()
										.append("\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u5173\u5361\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001")
										.append(GameScreen.billing.getMode() == 1 ? "\u4e00" : "\u4e24").append("\u6761\u77ed\u4fe1\uff0c")
										.append(GameScreen.billing.getMode() == 1 ? 4 : 2)
										.append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09")
										.append(GameScreen.billing.getMode() == 1 ? ""
												: new StringBuffer().append("\uff0c\u5df2\u53d1\u9001").append(getSentCount((byte) 0))
														.toString()).append("\u6761\u3002").toString(), 106);
								break closing;
							case 110:
								showDialog(getMessage(110), 110);
								break closing;
							case 112:
								showDialog(getMessage(112), 112);
								break closing;
							case 113:
								showDialog(getMessage(113), 113);
								break closing;
							case 115:
								showDialog(getMessage(115), 115);
								break closing;
							case 116:
								showDialog(getMessage(116), 116);
								break;
							default:
								break;
						}
						return;
					}
					if (state != 9) {
						closeDialog();
						return;
					}
					break;
				case 106:
					if (count == 0) {
						showDialog(getMessage(101), 101);
						return;
					}
					showDialog(getMessage(107), 107);
					GameScreen.loadResource("lsel");
					return;
				case 107:
					switchState((byte) 6);
					return;
				case 108:
					if (count == 0) {
						// With feature 0 unlocked but not feature 1, the 110 offer comes first. In
						// every other case the hero is revived directly.
						if (isUnlocked((byte) 0)) {
							if (isUnlocked((byte) 1)) {
								reviveHero();
								return;
							}
							showDialog(getMessage(110), 110);
							return;
						}
						reviveHero();
						return;
					}
					showDialog(getMessage(109), 109);
					return;
				case 109:
					if (count == 0) {
						confirmed = true;
						switchState((byte) 7);
						return;
					}
					confirmed = false;
					switchState((byte) 7);
					return;
				case 110:
					if (count == 0) {
						showDialog(getMessage(101), 101);
						return;
					}
					showDialog(getMessage(109), 109);
					return;
				case 111:
					if (count <= 0) {
						if (missingItem == 46) {
							showDialog(getMessage(116), 116);
							return;
						}
						showDialog(getMessage(112), 112);
						return;
					}
					break;
				case 112:
				case 113:
				case 115:
				case 116:
					// The first option on these offers always leads on to the 101 result dialog.
					if (count > 0) {
						if (state == 1) {
							closeDialog();
							return;
						}
						break;
					}
					showDialog(getMessage(101), 101);
					return;
				case 114:
					endDialog(false);
					return;
				default:
					break;
			}
			return;
		}

		switch (frameCount) {
			case 1:
			case 4:
				drawItemList(g);
				break;
			case 3: {
				// Panel height grows 15 px per animation step from 20, capped at panelHeight. For
				// example, mapWidth2 = 4 gives 80.
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				// Because the shift binds looser than the minus, this is (panelHeight - height) /
				// 2, which keeps the growing panel centred in the area that starts at y = 100.
				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				// The clip is inset 10 px on each side so text scrolled past the panel edge is not
				// drawn.
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				ScrollText.drawOutlined(game.ui.texts.get(42), 31829, 16777215, 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				// The clip is reset to the full 240 x 320 screen so later drawing is not cut off.
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				background.update();
				GameScene2.drawBar(g, 0, 252, 240, 68);
				game.ui.drawMessageBar(g);
				switch (frameCount) {
					case 11:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
						drawButton(g, "是", 90, 286, count == 0);
						drawButton(g, "否", 150, 286, count > 0);
						break;
					case 12:
						drawButton(g, "购买", 90, 286, count == 0);
						drawButton(g, "卖出", 150, 286, count > 0);
						break;
					default:
						break;
				}
				break;
			case 21:
			case 22: {
				int height = 20 + mapWidth2 * 15;
				int cost;
				if (frameCount == 21) {
					cost = 20;
				} else {
					cost = 40;
				}
				int owned = player.getItemCount(45);
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				// Tabs are drawn only once the panel has reached full height.
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				int y = 110 + (Draw.lineHeight * canvas.lineCount + 10 + 15);
				int textWidth = Draw.font.stringWidth(game.ui.texts.get(38));
				// This centres the label, the icon and the count as one row on x = 120. The shift
				// applies to the whole sum.
				int x = 120 - (textWidth + (18 + GameScene2.slotSpacing * 3) >> 1);
				g.setColor(13456384);
				g.drawString(game.ui.texts.get(38), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(45, -1, 100), x + textWidth + 2, y, 6);
				// The count starts 2 px after a 12 px-wide icon. The item 46 rows below use 17 px
				// instead.
				g.drawString("X" + String.valueOf(cost), x + textWidth + 2 + 12 + 2, y - (Draw.lineHeight >> 1), 20);
				y += 30;
				g.drawString(game.ui.texts.get(37), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(45, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(owned), x + textWidth + 2 + 12 + 2, y - (Draw.lineHeight >> 1), 20);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 23:
			case 24:
			case 27:
			case 28:
			case 32:
			case 33:
			case 46:
			case 52:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63: {
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 25:
			case 26: {
				int top = 100;
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				top += 10;
				if (frameCount == 26) {
					g.setColor(13456384);
					g.drawString(game.ui.texts.get(59), 120, 110, 17);
					top = 110 + (Draw.lineHeight + 10);
				}

				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 31:
				drawActionBar(g);
				break;
			case 41: {
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				g.setColor(13456384);
				g.drawString(game.ui.texts.get(50), 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 43:
			case 44:
			case 45:
			case 51: {
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 53: {
				int height = 20 + mapWidth2 * 15;
				int owned = player.getItemCount(46);
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				int y = 110 + (Draw.lineHeight * canvas.lineCount + 10 + 15);
				int textWidth = Draw.font.stringWidth(game.ui.texts.get(38));
				int x = 120 - (textWidth + (18 + GameScene2.slotSpacing * 3) >> 1);
				g.drawString(game.ui.texts.get(38), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(46, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(100), x + textWidth + 2 + 17 + 2, y - (Draw.lineHeight >> 1), 20);
				y += 30;
				g.drawString(game.ui.texts.get(37), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(46, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(owned), x + textWidth + 2 + 17 + 2, y - (Draw.lineHeight >> 1), 20);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 64:
			case 65:
			case 66: {
				int height = 20 + mapWidth2 * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.ui.drawPanel(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				ScrollText.drawOutlined(label, 31829, 16777215, 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 101:
			case 102:
			case 104:
			case 105:
			case 114: {
				// These result dialogs skip the animation and are always drawn at full
				// panelHeight, centred on y = 160.
				int height = panelHeight;
				game.ui.drawPanel(g, 160 - (height >> 1), 240, height);
				int top = 160 - (height >> 1);
				top += 20;
				canvas.draw(120, top, 17, false, false);
				break;
			}
			case 103:
			case 106:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 115:
			case 116: {
				int height = panelHeight;
				// (height - 10 + 26) >> 1 equals (height + 16) / 2. This leaves room below the
				// panel for the soft key row at keyY.
				game.ui.drawPanel(g, 160 - (height - 10 + 26 >> 1), 240, height);
				boolean atEnd = canvas.isAtEnd();
				int keyY = 160 - (height - 10 + 26 >> 1) + height - 10;
				// The left soft key only shows once the whole text has been read.
				if (atEnd) {
					GameScene2.drawSoftKey(g, 70, keyY, 1, false);
				}

				GameScene2.drawSoftKey(g, 170, keyY, 2, false);
				int top = 160 - (height - 10 + 26 >> 1);
				top += 20;
				canvas.draw(120, top, 17, false, false);
				break;
			}
			case 107:
				paintBottom(g);
				break;
			default:
				break;
		}

		if (dirty) {
			// mapWidth2 is left to grow past the panel size, since the height is clamped when it
			// is drawn.
			++mapWidth2;
			// After more than 20 growth frames, popups 57 and 58 reset to the step count that just
			// fills the panel. For example, panelHeight 200 gives 12, which is 20 + 180. Clearing
			// dirty then makes them start shrinking on the next frame.
			if ((frameCount == 57 || frameCount == 58) && mapWidth2 > 20) {
				mapWidth2 = (this.panelHeight - 20) / 15;
				dirty = false;
				return;
			}
		} else {
			// The shrink is counted down here, and the close branch runs once this goes below
			// zero.
			--mapWidth2;
		}
	}
}
