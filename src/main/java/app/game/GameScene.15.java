package app.game;

import app.text.Draw;
import a.a.c.Flags;
import a.a.e.ImageBank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	private GameScreen game; 
	public static boolean active2;
	public boolean dirty;
	
	public static int frameCount;
	
	//Spinner
	private boolean locked;
	private int stage; //Spinner position, also the stage whose levels are listed.
	private int colIndex; //Unlocking Level Index in this stage.
	private int attackCount; //Level index to unlock in this stage.
	private boolean[] unlocked;
	private int blinkTick;
	private int counter; //Unlock Action Anim Counter.
	private int speed = 1;
	private boolean waiting;
	private int angle = 270;
	private int activeIndex;
	private boolean active;
	private int timeLeft;
	private int delayTimer;
	
	//Level List
	private int frames;
	
	private int choice;

	public byte[] data;

	public int count = 0;
	
	private boolean exiting = false;
	
	private void drawSpinner(Graphics g) {   
		
		ImageBank.getSheet(91).setFrame(3);
		g.drawImage(ImageBank.getSheet(91).image, 120, 
				0, 17);
		
		ImageBank.getSheet(91).setFrame(4);
		for(int i = 0; i < 10; i++)
			g.drawImage(ImageBank.getSheet(91).image, i * 24, 
					190 - 44, 20);        
			
		// A spin grows activeIndex by 10 per frame until it reaches 30. The stage then shifts one
		// step, wrapping within 0..5, and activeIndex jumps 60 to the other side before easing
		// back to 0. For example: 10, 20, 30, then stage--, -30, -20, -10, 0.
		if(Math.abs(activeIndex) > 0) {
			if(active) {
				if(activeIndex > 0) {
					activeIndex -= 10; 
					if(activeIndex <= 0) {
						activeIndex = 0;
						angle = 270;
						timeLeft = 0;
					}
				} else {
					activeIndex += 10; 
					if(activeIndex >= 0) {
						activeIndex = 0;
						angle = 270;
						timeLeft = 0;
					}
				}
			} else {
				if(Math.abs(activeIndex) >= 30) {
					if(activeIndex > 0) {
						stage--;
						if(stage < 0) stage += 6;
						activeIndex -= 60;
					} else {
						stage++;
						if(stage >= 6) stage -= 6;
						activeIndex += 60;
					}
					active = true;
				} else {
					if(activeIndex > 0) {
						activeIndex += 10;
					} else {
						activeIndex -= 10;
					}
				}
			}
		}
		
		// The six stage icons sit 60 degrees apart on an ellipse centred at (120, 230) with radii
		// 100 and 60; the tables are scaled by 1000. They are drawn from the back slot (180)
		// forward, and the current stage at 270 comes last so it overlaps the others.
		ImageBank.getSheet(91).setFrame(9 + (stage + 3) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 
				120 + Draw.cosTable(Draw.angleIndex(angle + 180 + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + 180 + activeIndex)) * 60 / 1000, 33);
		
		ImageBank.getSheet(91).setFrame(9 + (stage + 4) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 + 
				Draw.cosTable(Draw.angleIndex(angle + 240 + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + 240 + activeIndex)) * 60 / 1000, 33);
		
		ImageBank.getSheet(91).setFrame(9 + (stage + 2) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 + 
				Draw.cosTable(Draw.angleIndex(angle + 120 + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + 120 + activeIndex)) * 60 / 1000, 33);
		
		ImageBank.getSheet(91).setFrame(9 + (stage + 5) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 + 
				Draw.cosTable(Draw.angleIndex(angle + 300 + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + 300 + activeIndex)) * 60 / 1000, 33);
		
		ImageBank.getSheet(91).setFrame(9 + (stage + 1) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 + 
				Draw.cosTable(Draw.angleIndex(angle + 60 + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + 60 + activeIndex)) * 60 / 1000, 33);
		
		int off = 0;
		// This is a short shake after the spinner settles, because timeLeft is reset to 0 there.
		// Only ticks 1 and 3 shift the icon.
		switch(timeLeft) {
		case 1:
			off = -5;
			break;
		case 3:
			off = 5;
			break;
		}
		timeLeft++;
		
		ImageBank.getSheet(91).setFrame(9 + stage % 6);
		g.drawImage(ImageBank.getSheet(91).image, off + 120 + 
				Draw.cosTable(Draw.angleIndex(angle + activeIndex)) * 100 / 1000, 
				230 - Draw.sinTable(Draw.angleIndex(angle + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(5);
		g.drawImage(ImageBank.getSheet(91).image, 123, 16, 17);
		
		ImageBank.getSheet(91).setFrame(0);
		int w = ImageBank.getSheet(91).image.getWidth();
		int h = ImageBank.getSheet(91).image.getHeight();
		// The title image holds six rows stacked vertically. The clip exposes one sixth of the
		// height, and the draw offset selects the row for the stage.
		g.setClip(120 - (w >> 1), 34, w, h / 6);
		g.drawImage(ImageBank.getSheet(91).image, 120, 34 - stage * h / 6, 17);
		g.setClip(0, 0, 240, 320);
		
		ImageBank.getSheet(91).setFrame(15);
		// delayTimer cycles 0..3, so the arrows jump 2 px outward one frame in four.
		if(delayTimer == 3) {
			Draw.drawAt(ImageBank.getSheet(91).image, 18, 260, 20);
			g.drawImage(ImageBank.getSheet(91).image, 222, 260, 24);
		} else {
			Draw.drawAt(ImageBank.getSheet(91).image, 20, 260, 20);
			g.drawImage(ImageBank.getSheet(91).image, 220, 260, 24);
		}
		delayTimer++;
		delayTimer %= 4;
		
		game.menu.drawFrame(g, 12, true);
	}
	
	private void drawLevelList(Graphics g) {   
		int x = 120;
		// This is the slide-in: x = 341 - 40 * frames, giving 341 at frame 0 and 101 at frame 6.
		// It overshoots to 125 at frame 7 and rests at 120 from frame 8.
		if(frames < 8) {
			if(frames == 7) {
				x += 5;
			} else {
				x += 240 - 19 - (frames * 40);
			}
			frames++;
		}
		
		game.menu.drawFrame(g, 0, 30);
		game.menu.drawFrame(g, x, 46 + 32, 202, 207);
		//Draw level list.
		for(int i = 0; i < 5; i++) {
			// The row about to be unlocked flashes on odd counter values from 5 to 11.
			if(i == colIndex + 1 && locked && frames >= 8 && counter > 3 && counter < 12 && counter % 2 > 0) {
				ImageBank.getSheet(91).play(6, (byte)14, 100);
			} else {
				ImageBank.getSheet(91).setFrame(6);
			}
			int w = ImageBank.getSheet(91).image.getWidth();
			int h = ImageBank.getSheet(91).image.getHeight();
			g.drawImage(ImageBank.getSheet(91).image, x, 
					46 + 32 + 11 + i * (h + 5), 17);
			
			ImageBank.getSheet(91).setFrame(2);
			int fw = ImageBank.getSheet(91).image.getWidth() / 6;
			drawFrameTile(g,ImageBank.getSheet(91).image,
					i, 6, x - (w >> 1) - 5, 46 + 32 + 21 + 
					i * (h + 5), 24);
			drawFrameTile(g,ImageBank.getSheet(91).image,
					5, 6, x - (w >> 1) - 5 - (fw + 1), 46 + 32 + 21 + 
					i * (h + 5), 24);
			// The shift binds looser than +, so this offset is (fw + 1) * 2, two tiles left of the
			// first.
			drawFrameTile(g,ImageBank.getSheet(91).image,
					stage - 1, 6, x - (w >> 1) - 5 - (fw + 1 << 1), 46 + 32 + 21 + 
					i * (h + 5), 24);
			
			// Each stage holds five levels and stage is 1-based here, so row i of stage s is entry
			// (s - 1) * 5 + i.
			if(!unlocked[(stage - 1) * 5 + i]) {
				SpriteSheet.shared.setFrame(158);
				g.drawImage(SpriteSheet.shared.image, x, 46 + 32 + 12 + i * (h + 5) 
						+ (h >> 1), 3);
			} else {
				ImageBank.getSheet(91).setFrame(1);
				int fw2 = ImageBank.getSheet(91).image.getWidth();
				int fh = ImageBank.getSheet(91).image.getHeight() / 26;
				// Row 0 of the 26-row name strip is skipped, so level k uses row k + 1.
				Draw.drawRegion(ImageBank.getSheet(91).image,
						x - (fw2 >> 1), 46 + 32 + 17 + i * (h + 5), 0,
						(5 * (stage - 1) + i + 1) * fh, fw2, fh);                        
			}
		}
		if(blinkTick / 2 % 2 == 0) {
			ImageBank.getSheet(91).setFrame(7);
		} else {
			ImageBank.getSheet(91).setFrame(8);
		}
		if(colIndex >= 0) {
			g.drawImage(ImageBank.getSheet(91).image, x, 
					46 + 32 + 8 + colIndex * 34, 17);                        
		}
		
		if(locked && frames >= 8) {
			if(counter >= 12 && counter < 16) {
				// Counter values 12..15 play sprite frames 75..78 over the row below the cursor.
				SpriteSheet.shared.setFrame(75 + counter - 12);
				g.drawImage(SpriteSheet.shared.image, x, 46 + 32 + 13 + (colIndex + 1) * 34 + 14, 3);
			}
			if(++counter > 15) {
				if(counter == 16) {
					unlocked[(speed - 1) * 5 + colIndex + 1] = true;
					colIndex++;
System.out.println("qqScore=="+count +"       "+(((speed - 1) * 5 + colIndex + 1)*1200));					
					// This runs after colIndex++. For example, with speed 2 and the new colIndex
					// 1, the score is (5 + 1 + 1) * 1200 = 8400. The score is only saved when it
					// is higher, so count never drops.
					if( (((speed - 1) * 5 + colIndex + 1)*1200) > count ) {
						count = (((speed - 1) * 5 + colIndex + 1)*1200);

						exiting = true;
						Draw.saveScore(count, 28340, 0);
						
						Draw.flush();
					}
				}
				// While levels remain, counter restarts to animate the next one. After the last,
				// locked clears once counter passes 25, and the score is submitted only if a
				// higher one was saved.
				if(colIndex == attackCount) {
					if(counter > 25) {
						locked = false;
						
						if(exiting)
						{
							GameScreen.stopBgm();
							GameScreen.overlay.submitScore(count);
							
							exiting = false;
						}
						
					}                                        
				} else {
					counter = 0;
				}
			}
		}
		
		
		
		game.menu.drawFooter(g);
		game.menu.drawHeader(g);
		blinkTick++;
		blinkTick %= 4;        
	}
	
	private void checkUnlock() {
		// Already-unlocked levels return without starting an animation. Otherwise a flag at 0 or
		// below cancels the unlock. Slots not listed here unlock unconditionally.
		if(unlocked[(speed - 1) * 5 + attackCount]) {
			return;
		} else {
			locked = true;
		}

		switch(speed) {
		case 1:
			if(attackCount == 0) {
				if(Flags.values[22] <= 0) locked = false;
			}  else if(attackCount == 1) {
				// This level needs all three: flag 24 positive, flag 101 equal to 2, and choice
				// equal to 2.
				if(Flags.values[24] <= 0 || 
						Flags.values[101] != 2 || choice != 2) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[37] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[40] <= 0) locked = false;
			}
			break;
		case 2:
			if(attackCount == 0) {
				if(Flags.values[44] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[54] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[59] <= 0) locked = false;
			}
			break;
		case 3:
			if(attackCount == 0) {
				if(Flags.values[62] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[66] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[69] <= 0) locked = false;
			}
			break;
		case 4:
			if(attackCount == 0) {
				if(Flags.values[73] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[79] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[81] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[83] <= 0) locked = false;
			}
			break;
		case 5:
			if(attackCount == 0) {
				if(Flags.values[86] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[90] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[92] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[95] <= 0) locked = false;
			}
			break;
		}
		if(locked) {
			counter = 0;
			stage = speed;
			//Start from the level before the first still locked one.
			for(int i = 0; i < unlocked.length; i++) {
				if(!unlocked[i]) {
					// The cursor starts on the level before the first locked one. If that level
					// opens a stage, or i is 0 (Java gives -1 % 5 == -1), colIndex becomes -1 and
					// no cursor is drawn.
					colIndex = (i - 1) % 5;
					if(colIndex == 5 - 1) {
						colIndex = -1;
						return;
					}
					break;
				}
			}
		}        
	}

	//Draws one frame of a strip of six equal frames, right-aligned at x.
	private static void drawFrameTile(Graphics g, Image image, int frame, int columns, int x, int y, int anchor) {
		int fw = image.getWidth() / 6;
		int fh = image.getHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Frame f is shifted so that it lands in [x - fw, x), and the caller's clip is restored
		// afterwards.
		g.setClip(x - fw, y, fw, fh);
		g.drawImage(image, x - (frame + 1) * fw, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
