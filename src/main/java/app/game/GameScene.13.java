package app.game;

import engine.core.entity.Actor;
import engine.core.entity.Boss;
import engine.core.entity.Hero;
import engine.core.entity.ImageBank;
import engine.core.entity.LevelData;
import engine.core.entity.Sprite;
import game.map.layer.Camera;
import engine.core.state.Flags;
import app.text.Draw;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	private byte mode;
	public boolean dirty;
	public static int frameCount;
	private boolean autoMode;
	private int idleTicks;
	private boolean chasing;
	private int chaseTicks;
	private int chaseTargetX;
	private int chaseTargetY;
	private long frameTime;
	private long deltaTime;
	public byte[] saveData;
	private static final int[] rowOffsets = new int[]{16, 16, 22, 9, 7, 12};
	private boolean paused;
	private int speed = 1;
	private int[] visited;
	private int[] slots;
	private int attackCount;
	private int stage;
	private int combo;
	private boolean[] states;
	private int scoreBase;
	private int scoreAdd;
	private Actor[] npcs;
	private Hud game;
	private Hero player;
	private Boss[] bossActors;
	private LevelData battleLog;
	private boolean bossActive;
	private boolean flipped;
	private int bossIndex = -1;
	private Camera map;
	private int heldItem = -1;
	public int flags;
	private int bonusA;
	private int bonusB;
	private int bonusC;
	private long carryMillis;
	private int gridCol = -1;
	private int gridRow = -1;
	private TileLayer animator;
	public boolean loaded;
	public int difficulty;

	public final void spawnBoss(int id, int x, int y, int dir, boolean snapToFloor) {
		if (bossActors == null) {
			return;
		}

		switch (id) {
			case 4:
				bossActors[id] = new Boss();
				bossActors[id].load("boss_4");
				bossActors[id].setKind(4);
				// Example: height 320, y 2, stage 0 gives 320 - 48 - 16 = 256; stage must be 0 to
				// 5 to index rowOffsets.
				bossActors[id].setPosition(x, snapToFloor
						? map.viewport.height - y * 24 - rowOffsets[stage]
						: y);
				bossActors[id].setDirection(dir);
				bossActors[id].setState(1);
				break;
			case 5:
				bossActors[id] = new Boss();
				bossActors[id].load("boss_5");
				bossActors[id].setKind(5);
				bossActors[id].setPosition(x, snapToFloor
						? map.viewport.height - y * 24 - rowOffsets[stage]
						: y);
				bossActors[id].setDirection(dir);
				bossActors[id].setState(1);
			default:
		}
	}

	public final void advanceStage(int id, int slot) {
		// Progress counts only when the call names the current speed and the next attackCount, so
		// repeated or out-of-order calls do nothing.
		if (id == speed && slot == attackCount) {
			++attackCount;
			if (attackCount >= 5) {
				++speed;
				attackCount = 0;
				// Past 5 it drops to speed 4 and attackCount 4, so the next call (4, 4) brings it
				// back to speed 5 with attackCount 0.
				if (speed > 5) {
					speed = 4;
					attackCount = 4;
				}
			}
		}

	}

	public final void setSlotState(int index, int value) {
		if (index < 1) {
			return;
		}

		if (index > 13) {
			return;
		}

		slots[index] = value;
		// Values other than 0 to 4 are stored in slots but leave states unchanged.
		switch (value) {
			case 0:
				states[index] = false;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				states[index] = true;
			default:
		}
	}

	private void fillFreeSlot(int value) {
		if (slots == null) {
			return;
		}

		for (int i = 0; i < slots.length; ++i) {
			// Takes the first slot holding neither 0 nor 1; if every slot holds 0 or 1, nothing is
			// written.
			if (slots[i] != 0 && slots[i] != 1) {
				slots[i] = value;
				return;
			}
		}

	}

	private static void drawAnchored(Graphics g, Image texture, int x, int y, int anchor) {
		int bias = 0;
		switch (anchor) {
			case 0:
			case 3:
				bias = -1;
				break;
			case 1:
			case 2:
				bias = -2;
				break;
			case 4:
			case 9:
				bias = 0;
				break;
			case 5:
			case 8:
				bias = 1;
				break;
			case 6:
			case 7:
				bias = 2;
				break;
			default:
		}

		// 33 is Graphics.BOTTOM | HCENTER; the bias shifts the image -2 to 2 pixels, and unlisted
		// anchors add none.
		g.drawImage(texture, x, y + bias, 33);
	}

	private void drawStatusIcons(Graphics g, int x, int y, boolean highPriority) {
		if (highPriority) {
			SpriteSheet.icons.setFrame(42);
			g.drawImage(SpriteSheet.icons.image, x, y, 33);
			ImageBank.get(93).setFrame(13);
			g.drawImage(ImageBank.get(93).image, x, y - 5, 33);
		} else {
			SpriteSheet.icons.setFrame(43);
			g.drawImage(SpriteSheet.icons.image, x, y, 33);
			ImageBank.get(93).setFrame(13);
			g.drawImage(ImageBank.get(93).image, x, y - 7, 33);
		}

	}

	private void initNpc(int index) {
		int dy = 0;
		int kind;

		npcs[index] = new Actor();
		npcs[index].load("npc");
		npcs[index].setId(index);
		npcs[index].setDirection(2);
		npcs[index].setState(2);
		npcs[index].getBody().setSolid(true);
		kind = npcs[index].getKind();
		int x;
		int y;
		switch (kind) {
			case 1:
				// Falls through to share the kind 12 position.
				npcs[index].setDirection(1);
			case 12:
				x = map.getX() + 240 - 30 - 25;
				y = map.getY() + 320 - 5 - 35;
				break;
			case 2:
				x = player.getX();
				y = player.getY() - 320;
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				npcs[index].setDirection(player.getDirection());
				// Returns early, so this kind never gets setBounds.
				resetFlags();
				return;
			case 3:
				x = map.getX() - 40;
				y = player.getY();
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				resetFlags();
				break;
			case 4:
				x = map.getX() + 240 - 30 - 25;
				y = map.getY() + 320 + 30 - 45;
				dy = -35;
				break;
			case 6:
				x = player.getX();
				y = player.getY();
				dy = -35;
				npcs[index].setDirection(player.getDirection());
				// Unless a live actor in state 25 stands on the player's row within 35 pixels, the
				// NPC goes to state 14 and becomes solid.
				if (Game.actors == null
						|| heldItem < 0
						|| Game.actors[heldItem] == null
						|| !Game.actors[heldItem].hasState(25)
						|| !Game.actors[heldItem].isAlive()
						|| Math.abs(player.getX() - Game.actors[heldItem].getX()) > 35
						|| player.getY() != Game.actors[heldItem].getY()) {
					npcs[index].setState(14);
					npcs[index].getBody().setSolid(true);
				}
				break;
			case 7:
				x = player.getX() + (player.getDirection() == 2 ? 30 : -30);
				y = player.getY();
				npcs[index].setDirection(player.getDirection() == 2 ? 1 : 2);
				break;
			case 10:
				if (Game.actors == null) {
					return;
				}

				if (Game.actors[bossIndex] == null) {
					return;
				}

				if (isPassableKind(tileIndexBelow(Game.actors[bossIndex], -50, 0))) {
					x = Game.actors[bossIndex].getX() - 50;
					y = Game.actors[bossIndex].getY();
					npcs[index].setDirection(2);
					break;
				}

				x = Game.actors[bossIndex].getX() + 50;
				y = Game.actors[bossIndex].getY();
				npcs[index].setDirection(1);
				break;
			case 14:
				x = map.getX() - 80;
				y = player.getY();
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				resetFlags();
				break;
			case 15:
				npcs[index].setDirection(player.getDirection());
				x = player.getX();
				y = player.getY();
				resetFlags();
				break;
			case 16:
				// Face the nearest tile of type 3 on the player's row, looking left first, then right
				x = player.getX();
				y = player.getY();
				int startCol = x / map.viewport.tiles.tileWidth;
				int row = y / map.viewport.tiles.tileHeight;
				int col = startCol;
				flipped = false;

				// The scan stops at tile type 99 or -1; the right scan runs only if the left one
				// found nothing, and the direction stays 2 if neither does.
				for (; col >= 0; --col) {
					if (tileValueAt(row * map.viewport.tiles.columns + col) == 3) {
						npcs[index].setDirection(1);
						flipped = true;
						break;
					}

					if (tileTypeAt(row * animator.width + col) == 99 || tileTypeAt(row * animator.width + col) == -1) {
						break;
					}
				}

				int nextCol = startCol;

				while (!flipped && nextCol < map.viewport.tiles.columns) {
					if (tileValueAt(row * map.viewport.tiles.columns + nextCol) == 3) {
						npcs[index].setDirection(2);
						flipped = true;
						break;
					}

					if (tileTypeAt(row * animator.width + nextCol) == 99 || tileTypeAt(row * animator.width + nextCol) == -1) {
						break;
					}

					++nextCol;
				}
				break;
			case 17:
				x = player.getX();
				y = player.getY();
				dy = -35;
				npcs[index].setDirection(player.getDirection());
				resetFlags();
				break;
			default:
				x = player.getX();
				y = player.getY();
		}

		npcs[index].setPosition(x, y);
		npcs[index].setBounds(1, npcs[index].getX(), npcs[index].getY() + dy);
	}

	public final boolean hasSpecialItem() {
		return player.getCounters()[0] > 0 && Flags.values[140] > 0;
	}

	private static int calcDamage(Sprite attacker, Sprite target, int modifier) {
		int damage = attacker.getAttack() * modifier;
		int defense = target.getDefense();
		// Example: attack 10, modifier 2, defense 5, agility 30 against 20 gives (20 - 5) * 110 /
		// 100 = 16.
		damage = (damage - defense) * (100 + attacker.getAgility() - target.getAgility()) / 100;
		if (damage < 1) {
			damage = 1;
		}

		// With flag 14 at zero, the hero always does exactly 1 to a boss, and a boss always takes
		// the hero's whole hp.
		if (Flags.values[14] == 0) {
			if (attacker instanceof Hero && target instanceof Boss) {
				damage = 1;
			} else if (attacker instanceof Boss && target instanceof Hero) {
				damage = target.getHp();
			}
		}

		// The result is never positive: its size is at least 1.
		return -damage;
	}

	private boolean tryStartChase(Sprite active) {
		boolean trigger = Draw.roll(99) < active.getSight();
		if (trigger) {
			if (active instanceof Hero) {
				// A chase already under way keeps its first target.
				if (!chasing) {
					chasing = true;
					chaseTicks = 0;
					chaseTargetX = player.getX() + (player.getDirection() == 2 ? 25 : -25);
					chaseTargetY = player.getY() - 20;
				}

			}
		}
		return trigger;
	}

	private void onWin() {
		if (autoMode) {
			return;
		}

		Hud.clear();
		Hud.playSound("win");
		autoMode = true;
		// At stage 5 with flag 97 unset, autoMode is cleared and panel 12 is shown instead of
		// state 7.
		if (bossActive) {
			if (stage == 5) {
				if (Flags.values[97] == 0) {
					if (!game.busy) {
						autoMode = false;
						idleTicks = 0;
						player.setDirection(2);
						game.showPanel(12, true);
					}

					return;
				}
			}

			requestState(7);
			applyPendingState();
		} else {
			if (Flags.values[24] == 1 && Flags.values[101] == 1) {
				battleLog.markDone(2);
				fillFreeSlot(4);
			} else if (Flags.values[86] == 1 && Flags.values[131] == 1) {
				battleLog.markDone(2);
				fillFreeSlot(4);
			}

			game.showPanel(40, true);
		}
	}

	public final void markStartTime() {
		frameTime = System.currentTimeMillis();
	}

	// Adds the time since the last mark to the seconds/minutes/hours counters, keeping leftover milliseconds
	private void updateElapsed() {
		deltaTime = System.currentTimeMillis();
		bonusC = (int) (bonusC + (deltaTime - frameTime + carryMillis) / 1000L);
		if (bonusC >= 60) {
			bonusB += bonusC / 60;
			bonusC %= 60;
			// Hours roll over only when seconds overflowed on this call.
			if (bonusB >= 60) {
				bonusA += bonusB / 60;
				bonusB %= 60;
			}
		}

		// This must reuse the old carryMillis and frameTime, so it has to stay before frameTime is
		// moved forward.
		carryMillis = (deltaTime - frameTime + carryMillis) % 1000L;
		frameTime = deltaTime;
	}
}
