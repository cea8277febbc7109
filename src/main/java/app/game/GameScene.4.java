package app.game;

import core.engine.entity.Boss;
import app.text.Draw;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

	private int state;

	private GameScreen game;

	private byte mode;

	public static int frameCount;
	public boolean dirty;

	public static boolean running;
	private int[] hitCounts;
	private int[] scores;
	private int score;
	private int stage;

	private int elapsed;
	public boolean finished3;
	public int flags;

	private boolean needsInit;
	public byte[] saveData;
	public int difficulty;
	private Boss[] bosses;
	public boolean loaded;

	private Vector pendingActions = new Vector();

	private boolean bossStarted = false;
	public int count = 0;

	private boolean hasKey(int key) {
		return this.game.isKeyDown(key);
	}

	public final void setState(byte mode) {
		// From state 4 at stage 0, mode 6 only moves to state 1; mode, stats and bossStarted are
		// left unchanged.
		if (mode == 6 && this.stage == 0 && this.state == 4) {
			requestState(1);
			applyPendingState();
			return;
		}
		this.mode = mode;
		switch (this.mode) {
		case 1:
			release();
			resetStats();
			break;
		case 2:
			release();
			break;
		case 3:
			release();
			break;
		case 4:
			release();
			this.bosses = new Boss[6];
			break;
		case 5:
			// Mode 5 keeps current resources and only marks them for re-initialisation.
			this.needsInit = true;
			break;
		case 6:
			release();
			this.stage = 0;
			resetStats();
			break;
		case 7:
			release();
			break;
		case 8:
			release();
			break;
		}

		this.bossStarted = false;
		applyStateFilters();
		requestState(2);
		applyPendingState();
	}

	public final void render(Graphics g) {
		Draw.begin(0);

		switch (this.state) {
		case 1:
			paint2(g);
			// Keep allocating and holding 10 KB blocks until the heap has grown to at least 2048000 bytes
			Runtime runtime = Runtime.getRuntime();
			for (long totalMemory = runtime.totalMemory(); 2048000L > totalMemory; totalMemory = runtime.totalMemory()) {
				this.pendingActions.addElement(new byte[10240]);
			}
			if (this.game.menu.loaded) {
				Graphics screen = g;
				GameScene scene = this;
				switch (scene.game.menu.difficulty) {
				case 5:
					scene.game.menu.drawStatus(screen, 70);
					break;
				default:
					scene.game.menu.drawStatusAt(screen, 83, 202, 207);
				}
			}

			if (this.finished3) {
				this.game.menu.paintCounter(g, 190);
				this.flags++;

				// The counter is painted for 26 frames after finished3 is set, then cleared.
				if (this.flags > 25) {
					this.finished3 = false;
					this.flags = 0;
				}
			}
			break;
		case 2:
			this.game.menu.paintCounter(g, 190);
			break;
		case 4:
			paint2(g);
			int y = 207;
			if (this.game.menu.index == 5) {
				y += 30;
			}
			this.game.menu.paintCounterAt(g, 83, 202, y, this.game.menu.index);
			break;
		case 5:
			drawSpinner(g);
			GameScreen.drawOutlinedText(new StringBuffer().append("积分：").append(this.count).toString(), 5, 2, 20, 16777215, 16711680);
			break;
		case 6:
			drawSpinner(g);
			drawLevelList(g);
			GameScreen.drawOutlinedText(new StringBuffer().append("积分：").append(this.count).toString(), 5, 2, 20, 16777215, 16711680);
			break;
		case 7:
			paint2(g);
			Graphics screen = g;
			GameScene scene = this;
			int x = 120;
			int bossY = 130;
			if (scene.elapsed < 5) {
				if (scene.elapsed == 4) {
					x += 5;
				} else {
					// The sprite slides in from the right: elapsed 0 to 3 gives x = 296, 236, 176,
					// 116, then x is 125 at elapsed 4.
					x = 120 + (176 - (scene.elapsed * 60));
				}
			} else {
				// For elapsed 5 to 9 the left operand is negative, so Java's remainder is
				// negative, no case matches and bossY stays 130.
				switch ((scene.elapsed - 10) % 10) {
				case 0:
					bossY--;
					break;
				case 1:
					bossY -= 2;
					break;
				case 2:
					bossY -= 2;
					break;
				case 3:
					bossY--;
					break;
				case 5:
					bossY++;
					break;
				case 6:
					bossY += 2;
					break;
				case 7:
					bossY += 2;
					break;
				case 8:
					bossY++;
					break;
				}
			}
			if (scene.elapsed < 4) {
				Assets.sprites.setFrame(92);
			} else {
				Assets.sprites.setFrame(91);
			}
			screen.drawImage(Assets.sprites.image, x, bossY, 3);
			if (scene.elapsed > 5 && scene.elapsed < 10) {
				Assets.sprites.setFrame(94);
				int offsetY = 5;
				if (scene.elapsed > 7) {
					offsetY += (scene.elapsed - 9) * 10;
				} else {
					// The offset runs 5, -5, -5, 5 for elapsed 6 to 9, a small arc while x steps
					// by 26 from x-34.
					offsetY += (6 - scene.elapsed) * 10;
				}
				screen.drawImage(Assets.sprites.image, (x - 34) + ((scene.elapsed - 6) * 26), bossY + offsetY, 3);
			}
			if (scene.elapsed > 9) {
				Assets.sprites.setFrame(93);
				if (((scene.elapsed - 10) / 2) % 2 == 0) {
					Draw.drawImageAt(Assets.sprites.image, x + 5, bossY + 5, 3, 3);
				} else {
					screen.drawImage(Assets.sprites.image, x - 5, bossY - 5, 3);
				}
			}
			scene.elapsed++;
			if (scene.elapsed >= 30) {
				if (((scene.elapsed - 30) % 10) < 6) {
					Assets.drawPrompt(screen, 120, 213, 3);
				}
				// elapsed was already incremented, so once it reaches 30 it cycles through 30..49
				// and the prompt shows on 6 of every 10 frames.
				scene.elapsed = 30 + ((scene.elapsed - 30) % 20);
			}
			break;
		case 8:
			paint2(g);
			if (!GameScene.running) {
				drawAnimatedIcon(g);
			}
			break;
		case 9:
			this.game.menu.drawScreen(g);
			break;
			default:
				break;
		}
	}

}
