/*
 * Runs the screens outside gameplay: an animated splash and title, the main menu, the in-game and
 * level-select menus, high-score name entry, scrolling text pages (scores, about, instructions)
 * and an ending scene with falling banknotes. setState loads each screen's sprites and text and
 * resets its animation. paint both advances and draws that screen's phase machine once per frame.
 * pressKey and releaseKey change the selection, scroll targets and phase, and update applies
 * name-entry key repeat and returns nextScreen, which stays 0 until a screen asks to leave. Many
 * positions are fixed-point values scaled by 32 (shift 5), and tick is read by the animations but
 * only reset here, never advanced.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	// ===== Display dimensions at class load time =====
	public static final int screenWidth = Main.canvas.getWidth();
	public static final int screenHeight = Main.canvas.getHeight();
	// ===== Shared resources =====
	public final byte[] swayTable = Main.loadBinary("/bytes.bin", 0x6);
	public final byte[] bobTable  = Main.loadBinary("/bytes.bin", 0x7);
	// ===== Fish positions on the title screen =====
	public int[] fishX;
	public int[] fishY;
	/**
	 * Per-tick wave scroll steps, indexed by tick modulo 22. The front layer reads them half a
	 * cycle (11) later, so the two layers move out of step.
	 */
	public static final int[] waveDx = {1, 1, 1, 1, 2, 1, 2, 2, 3, 4, 5, 4, 3, 2, 2, 1, 2, 1, 1, 1, 1, 1};
	/**
	 * Eleven +1 steps followed by eleven -1 steps, so over one full cycle the wave bob swings 11
	 * pixels and returns to where it started.
	 */
	public static final int[] waveDy = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * The ending scene's sea-floor band runs from groundY to midY, so waveSpan is always 40; with
	 * a 208-pixel screen groundY is 128 and midY is 168.
	 */
	public static final int groundY = screenHeight - 80;
	public static final int midY = screenHeight - 40;
	public static final int waveSpan = (midY - groundY);
	public static final int bottomY = screenHeight - 4;
	/**
	 * An eight-step frame cycle; drawBanknote maps values 3 and 4 to frames 0 and 1 of the second
	 * banknote sprite.
	 */
	public final byte[] banknoteFrames = { 0, 1, 2, 3, 4, 3, 2, 1 };
	// limits and dimensions
	public static final int floorY = (groundY - 8);
	public static final int cameraY = floorY + 34;
	public static final int viewH = (screenHeight - 30);
	// ===== Global state =====
	public int tick = 0;
	/**
	 * Screen id last passed to setState; paint and releaseKey switch on it, and phase holds the
	 * sub-step within that screen.
	 */
	public int state;
	/**
	 * 0 means stay on this screen; any other value is returned by update as the screen to switch
	 * to.
	 */
	public int nextScreen = 0;
	// ===== Splash sprites =====
	public BitmapFont[] diverHeads;
	public BitmapFont[] diverLegs;
	public BitmapFont diverArms;
	/**
	 * Cycles through 0..30 to march the letterbox stripes; horizonRise eases from 0 to 79 as the
	 * splash horizon opens.
	 */
	public int stripeOffset;
	public int horizonRise;
	/**
	 * Both start white and are faded over 16 ticks in splash phase 1, along with barColor.
	 */
	public int stripeColorA;
	public int stripeColorB;
	public int barColor;
	/**
	 * Scroll offsets are kept modulo the wave sprite width, and bob offsets accumulate waveDy.
	 */
	public int waveScroll1;
	public int waveScroll2;
	public int waveBob;
	public int waveBob2;
	public BitmapFont floatSprite;
	public BitmapFont logoSprite;
	public BitmapFont titleSprite;
	public BitmapFont splashSprite;
	public BitmapFont copyrightSprite;
	/**
	 * Static, so it is created once and reused by later screens; each setState that needs it
	 * repaints it by tiling a sky frame every 2 pixels.
	 */
	public static Image skyImage = null;
	public BitmapFont[] banknoteSprites;
	public BitmapFont[] waveSprites;
	public BitmapFont centerSprite;
	/**
	 * Static canvas that collects landed banknotes in the ending scene; setState(8) refills it
	 * with the sea colour each time.
	 */
	public static Image seaImage = null;
	public BitmapFont octoSprite;
	/**
	 * octoY and octoVel are fixed-point: 5376 is row 168 and the launch velocity -192 is 6 pixels
	 * per frame upward, with +6 added each frame as gravity.
	 */
	public int octoX;
	public int octoY;
	public int octoVel;
	/**
	 * Starts at the left edge limit, so on the first diver frame the edge test flips diverIndex
	 * from 1 to 0 and the diver swims right.
	 */
	public int diverX = -64;
	public int diverIndex;
	public Object titleMusic;
	/**
	 * titleY starts one sprite height above the screen and eases to 11; logoY starts at the bottom
	 * and eases up to 34.
	 */
	public int titleY;
	public int logoY;
	public int bannerIndex;
	public int copyrightY;
	public int menuY;
	public int phase = 0;
	/**
	 * Fixed-point; 0 until FIRE seeds it with -32, after which it grows by a quarter per frame.
	 */
	public int slideY = 0;
	/**
	 * Static and re-read from the SOUND record on every setState.
	 */
	public static boolean soundOn = false;
	/**
	 * Centred once in the constructor and drawn blinking on the splash and ending screens.
	 */
	public static String footerText;
	public static int footerX;
	// ===== Ending banknotes =====
	public int[] banknoteX;
	public int[] banknoteLimit;
	public int[] banknoteY;
	public int[] banknoteStep;
	// ===== Text screens =====
	public String[] menuItems;
	public int[] menuItemX;
	/**
	 * Fixed-point scroll goal for the text pages, kept between -menuRangeFine and 0; menuAccel is
	 * the starting fall speed of text leaving in phase 3 and grows by 64 per frame.
	 */
	public int menuTarget = 0;
	public int menuAccel = 32;
	/**
	 * Pixels by which the text block (20 pixels per line) overflows the view; menuRangeFine is the
	 * same value scaled by 32.
	 */
	public int menuRange;
	public int menuRangeFine;
	/**
	 * Only slots 0 and 1 are loaded and drawn, as the up and down scroll arrows.
	 */
	public BitmapFont[] arrowSprites = new BitmapFont[4];
	/**
	 * Set on press and cleared on release in the text-page screens; while set, paint steps
	 * menuTarget by one line every frame in phase 4.
	 */
	public boolean keyUpHeld = false;
	public boolean keyDownHeld = false;
	/**
	 * Height of the text pages' top and bottom bars, grown to 15 as the page opens and shrunk to 0
	 * as it closes.
	 */
	public int barHeight = 0;
	public boolean showMenu = true;
	/**
	 * The name-entry prompt; in text pages FIRE starts the exit only while this is null. A
	 * non-null pendingMessage makes FIRE clear it instead of exiting.
	 */
	public String headerText;
	public String pendingMessage;
	/**
	 * paint draws the text pages only while this is true.
	 */
	public boolean active = true;
	// ===== Menu state =====
	public BitmapFont menuBubbleSprite;
	public int selected = 0;
	/**
	 * scrollFine is the fixed-point slide of the menu block, scrollPos its pixel value, and
	 * baseLine the row around which bubbles respawn.
	 */
	public int scrollFine;
	public int menuTop;
	public int scrollPos;
	public int baseLine;
	/**
	 * Extra vertical shift that phase 6 eases in so the selected label stays on screen.
	 */
	public int menuOffset = 0;
	public int menuOffsetFine = 0;
	/**
	 * Rows of the selected label recorded while drawing, then read by phase 6 on the next frame.
	 */
	public int selTop;
	public int selBottom;
	/**
	 * Allocated lazily by the first resetBubble call, with 24 entries; X and speed are
	 * fixed-point.
	 */
	public int[] menuBubbleX;
	public int[] menuBubbleY;
	public int[] menuBubbleSpeed;
	public boolean[] menuBubbleOn;
	/**
	 * Extra leftward bubble speed added every frame during exit phases so the remaining bubbles
	 * sweep off.
	 */
	public int bubbleSpeed = 0;
	/**
	 * Null during name entry, which makes paint draw the letter carousel and use the scroll-based
	 * baseLine.
	 */
	private String[] menuLabels;
	// cheat code progress: completed flags and position within each key sequence
	public static boolean[] cheatDone = { false, false, false, false };
	public int[] cheatPos = { 0, 0, 0, 0 };
	// ===== Name entry =====
	public long nextRepeatTime = 0L;
	public long repeatDelay = 0L;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	/**
	 * Index into a 29-entry carousel in which 27 deletes, 28 confirms, and lower values add a
	 * character.
	 */
	public int letterIndex = 0;
	public String playerName;
	public boolean paused = false;
	/**
	 * When set, the next paint covers the frame in white once and clears the flag.
	 */
	public boolean flashWhite = false;
	public int transitionTimer = 0;
	
	
	// ===== Constructor =====
	public Menu(int initialState) {
		// The footer is centred by calling Main.drawText with no Graphics, whose return value is
		// used as the text width, as in centerOffsets.
		footerText = Main.readTextResource(null, 0x7);
		footerX = (Main.canvas.getWidth() - Main.drawText(null, footerText, 0, 0)) / 2;
		// start at initial state
		setState(initialState);
	}

	
	/**
	 * Respawns bubble idx just off the right side. With prevX 0 and screen width 176 the start is
	 * (176 + 16) * 32 = 6144, which is pixel 192. setState passes a random prevX of 16 to width+15
	 * so the first batch is spread across the screen. Speed 128..319 moves 4 to almost 10 pixels
	 * per frame, Y lands between baseLine-4 and baseLine+11, and newSprite decides whether the
	 * bubble is drawn.
	 */
	public final void resetBubble(int idx, int prevX, boolean newSprite) {
		
		if(menuBubbleX == null) {
			menuBubbleX = new int[24 /* MENU_BUBBLES */];
			menuBubbleY = new int[24 /* MENU_BUBBLES */];
			menuBubbleSpeed = new int[24 /* MENU_BUBBLES */];
			menuBubbleOn = new boolean[24 /* MENU_BUBBLES */];
		}
		
		menuBubbleSpeed[idx] = 128 + Main.randomInt(192);
		menuBubbleX[idx] = (32 /* FP_SHIFT */ * screenWidth) + (32 /* FP_SHIFT */ * 16) - (prevX * 32 /* FP_SHIFT */);
		menuBubbleY[idx] = baseLine + Main.randomInt(16) - 4;
		menuBubbleOn[idx] = newSprite;
	}

	
	/**
	 * Besides loading assets, each call re-reads the SOUND and CNT records. Screens 5 and 6 fall
	 * through into 4, sharing the bubble and arrow setup with only the text source differing.
	 * Screen 7 falls through 10 and 11, whose state checks keep their labels from being built, and
	 * then breaks into the shared scrolling-menu setup.
	 */
	public final void setState(int state) {
		
		// initialize state
		this.state = state;
		
		// Any stored value other than exactly OFF, including an empty record, turns sound on.
		soundOn = (new String(Main.readRecord("SOUND")).compareTo("OFF") != 0);
		
		byte[] c = Main.readRecord("CNT");
		// An empty CNT record leaves maxLevel unchanged; otherwise the first byte is counted from
		// 'A', so 'D' gives 3.
		if(c.length > 0) {			
			GameScreen.maxLevel = c[0] - 'A';
		}
		
		String path = null;
					
		switch(state) {
		
		    case 0x1: { // Splash
		        splashSprite = BitmapFont.load("/overloaded.bin", 0);
				logoSprite = BitmapFont.load("/logo.bin", 0);
				titleSprite = BitmapFont.load("/fearfactor.bin", 0);
				octoSprite = BitmapFont.load("/octo.bin", 0);
				waveScroll2 = 0;
				waveBob2 = 0;
				waveSprites = new BitmapFont[2];
				waveSprites[0] = BitmapFont.load("/wave1.bin", 0);
				stripeOffset = 0;
				horizonRise = 0;
				logoY = screenHeight;
				waveScroll1 = 0;
				waveBob = 0;
				waveSprites[1] = BitmapFont.load("/wave2.bin", 0);
				centerSprite = BitmapFont.load("/island.bin", 0);
				floatSprite = BitmapFont.load("/fish.bin", 0);
				BitmapFont sprite = BitmapFont.load("/sky.bin", 4);
				if(skyImage == null) {
					skyImage = Image.createImage(screenWidth, sprite.imageHeight);
				}
				Graphics g = skyImage.getGraphics();
				// The sky frame is stamped every 2 pixels across the full width to build the
				// strip, which paint then draws with a single drawImage.
				for(int j = 0; j < screenWidth; j += 2) {
					sprite.drawFrame(g, 0, j, 0);
				}
				diverIndex = 1; 
				bannerIndex = 0;
				diverHeads = new BitmapFont[2]; 
				diverLegs = new BitmapFont[2]; 
				diverHeads[0] = BitmapFont.load("/diverswimhead.bin", 512);
				diverHeads[1] = BitmapFont.load("/diverswimhead.bin", 513);
				diverLegs[0] = BitmapFont.load("/diverswimlegs.bin", 512);
				diverLegs[1] = BitmapFont.load("/diverswimlegs.bin", 513);
				copyrightSprite = BitmapFont.load("/copyright.bin", 0);
				// The title starts fully above the screen and drops in during splash phase 3.
				titleY = -titleSprite.imageHeight;
				titleMusic = Main.createMidi("/title");
				Main.playMusic(titleMusic, 99);
	    		return;
		    }
		    
			case 0x2: // Menu
				break;
		    
		    case 0x5: // About
				path = "/about.txt";
		    case 0x6: // Instructions
				if(path == null) {
					path = "/instructions.txt";
				}
		    // Phase 0 starts the page with its bars opening; the arrow sprites are only drawn
		    // while the page is in phase 4.
		    case 0x4: { // Best scores
				phase = 0;
				//
				menuBubbleSprite = BitmapFont.load("/menububbles.bin", 0);
			    for(int i = 0; i < 24 /* MENU_BUBBLES */; i++) {
			        	resetBubble(i, (Main.randomInt(screenWidth) + 0x10), false);
			    }
				arrowSprites[0] = BitmapFont.load("/arrow.bin", 0);
				arrowSprites[1] = BitmapFont.load("/arrow.bin", 2);
				//
				if(path == null) {
					// With no path set this is the scores page, so the lines come from the score
					// table; otherwise the text resource is wrapped to screen width.
					Main.loadScores();
					menuItems = Main.buildScoreLabels(showMenu);
				} else {
					menuItems = Main.wrapText(Main.readTextResource(path,  -1), screenWidth);
				}
				menuItemX = centerOffsets(menuItems);
				//
				menuRange = ((0x14 * menuItems.length) - 4) - screenHeight + 30;
				menuRangeFine = menuRange << 5 /* FP_SHIFT */;
				// The text starts below the screen in fixed-point, and phase 2 eases it up to 0.
				menuY = screenHeight + 30;
				menuY <<= 5 /* FP_SHIFT */;
	    		return;
		    }
		    
		    case 0x7: { // High score name entry
		    	
		    	Main.loadScores();
		    	// A score below the lowest stored one cannot be entered, so the screen asks for
		    	// the scores page and skips all of its setup.
		    	if(Main.lowestScore() > GameScreen.score) {
		    		nextScreen = 0x4;
		    		return; // do not allow name entry
		    	}
	    		menuLabels = null;
	    		// The name field is pre-filled from the TPH record, which confirming a name
	    		// rewrites.
	    		playerName = new String(Main.readRecord("TPH"));
		    	menuTop = 0;
		    	headerText = Main.readTextResource(null, 31);
		    }
			
			case 0xa: { // In-game menu
				// Guarded because name entry falls through to this case.
				if(this.state == 0xa) {
					menuLabels = new String[0x2];
					menuLabels[0] = Main.readTextResource(null, 0x8);
					menuLabels[1] = Main.readTextResource(null, 0x5);
				}
			}
			
			case 0xb: { // Select level			
	        	if(this.state == 0xb) {
	        		int j;
	        		int i = GameScreen.maxLevel;
					// One label per level reachable from maxLevel, skipping every third, plus a
					// back entry. maxLevel 6 gives 6 - 2 + 1 = 5 labels, which map in paint to
					// levels 1, 2, 4 and 5 while being numbered 1 to 4.
					menuLabels = new String[i - i / 3 + 1];
					for(j = 0; j < menuLabels.length - 1; j++) {
						menuLabels[j] = Main.readTextResource(null, 0xe) + " " + (j + 1);
					}
					// The last label returns to the main menu when chosen.
					menuLabels[j] = Main.readTextResource(null, 0x1e);
		        }
		        break;
			}
					
			case 0x8: { // End
				banknoteX = new int[0x20];
				banknoteLimit = new int[0x20];
				banknoteY = new int[0x20];
				banknoteStep = new int[0x20];
				//
				menuY = screenHeight;
				//
				BitmapFont sprite = BitmapFont.load("/sky.bin", 4);
				logoSprite = BitmapFont.load("/logo.bin", 0);
				if(skyImage == null) {
					skyImage = Image.createImage(screenWidth, sprite.imageHeight);
				}
				Graphics g = skyImage.getGraphics();
				for(int j = 0; j < screenWidth; j += 2) {
					sprite.drawFrame(g, 0, j, 0);
				}
				menuItems = Main.wrapText(Main.readTextResource(null, 0x13), screenWidth);
				menuItemX = centerOffsets(menuItems);
				//
				diverArms = BitmapFont.load("/diverarms.bin", 512);
				// In this scene centerSprite holds the diver and floatSprite the island, unlike
				// the splash, which uses them the other way round.
				centerSprite = BitmapFont.load("/diverswimhead.bin", 512);
				
				banknoteSprites = new BitmapFont[2];
				banknoteSprites[0] = BitmapFont.load("/banknote.bin", 0);
				banknoteSprites[1] = BitmapFont.load("/banknote.bin", 1);
				waveSprites = new BitmapFont[2];
				waveSprites[0] = BitmapFont.load("/wave1.bin", 0);
				waveSprites[1] = BitmapFont.load("/wave2.bin", 0);
				floatSprite = BitmapFont.load("/island.bin", 0);
				//
				if(seaImage == null) {
					// Tall enough for a banknote landing at the bottom of the 40-row band to be
					// stamped in full.
					seaImage = Image.createImage(screenWidth, waveSpan + banknoteSprites[0].imageHeight);
				}
				g = seaImage.getGraphics();
				g.setColor(22, 133, 181);
				g.fillRect(0, 0, screenWidth, seaImage.getHeight());
				//
				for(int i = 0; i < banknoteY.length; i++) {
					// Random delays start each note up to a screen height above the top, so they
					// arrive staggered instead of all at once.
					resetBanknote(i, Main.randomInt(screenHeight));
				}
				return; 
			}
			
			// Other states load nothing and skip the shared menu setup.
			default:
				return;
		}
		
		// shared setup for the scrolling menus
    	if(this.state == 0x2) {
			menuLabels = new String[0x6];
			for(int i = 0x0; i <= 0x5; i++) {
				menuLabels[i] = Main.readTextResource(null, i);
			}
			toggleSound();
        	toggleSound();
    	}
        phase = 5;
        //
		copyrightY = screenHeight;
		//
		if(menuLabels != null) {
	    	// The label block's height is centred on screen. Six labels on 208 rows give 161, so
	    	// menuTop = (208 - 161 + 25) / 2 = 36; taller blocks are pinned at 10.
	    	int i = (menuLabels.length * 24 - 8 + 10 + 15);
	    	if(i < screenHeight) {
	    		menuTop = (screenHeight - i + 10 + 15) / 2;
	    	} else {
	    		menuTop = 10;
	    	}
		}
		//
		scrollPos = screenHeight - menuTop + 10;
		scrollFine = scrollPos << 5 /* FP_SHIFT */;					
		//
		menuBubbleSprite = BitmapFont.load("/menububbles.bin", 0);
		copyrightSprite = BitmapFont.load("/copyright.bin", 0);
		//
        for(int i = 0; i < 24 /* MENU_BUBBLES */; i++) {
        	resetBubble(i, (Main.randomInt(screenWidth) + 0x10), false);
        }
	}
	
	/**
	 * The note is centred somewhere inside a 30-pixel margin on each side, and its landing row is
	 * spread over the 40-row floor band. Y starts delay pixels plus one sprite height above the
	 * top, converted to fixed-point.
	 */
	public final void resetBanknote(int index, int delay) {
		banknoteX[index] = 0x1e + Main.randomInt(screenWidth - 0x3c) - banknoteSprites[0].imageWidth / 2;
		banknoteLimit[index] = groundY + Main.randomInt(waveSpan);
		banknoteY[index] = 0 - delay - banknoteSprites[0].imageHeight;
		banknoteY[index] <<= 5 /* FP_SHIFT */;
		banknoteStep[index] = 0x20 + Main.randomInt(0x60);	
	}
	
	public final void drawBanknote(Graphics g, int index) {
		
		// The index offsets the frame cycle so neighbouring notes do not flip in step; the values
		// 3 and 4 select frames 0 and 1 of the second sprite.
		int n = banknoteFrames[(tick + index) % banknoteFrames.length];
		int b = 0;
		if(n > 2) {
			n -= 3; 
			b = 1;
		}
		// On landing the note is stamped onto seaImage as frame 3, at a row measured from groundY
		// so it lines up with where paint draws the floor. It is drawn once more in place and then
		// respawned just above the top.
		if(banknoteY[index] > (banknoteLimit[index] << 5 /* FP_SHIFT */)) {
			// banknote has landed: stamp it onto the sea floor image and respawn it
			Graphics gg = seaImage.getGraphics();
			banknoteSprites[index & 1].drawFrame(gg, 3, banknoteX[index], (banknoteY[index] >> 5 /* FP_SHIFT */) - groundY);
			banknoteSprites[b].drawFrame(g, n, banknoteX[index], banknoteY[index] >> 5 /* FP_SHIFT */);
			resetBanknote(index, 0);
		} else {		
			banknoteY[index] += banknoteStep[index];
			banknoteSprites[b].drawFrame(g, n, banknoteX[index], banknoteY[index] >> 5 /* FP_SHIFT */);
		}
	}
	
	/**
	 * Label 4 is rewritten, so this needs a label array of at least five entries; it is only
	 * called on the main menu, which builds six.
	 */
	public final void toggleSound() {
		
		soundOn = !(soundOn);
		Main.writeRecord("SOUND", (soundOn ? "ON" : "OFF").getBytes());
		menuLabels[0x4] = Main.readTextResource(null, (soundOn ? 0x4 : 0x6));
	}
	
	/**
	 * Each line is centred by measuring it with a null Graphics; text 100 pixels wide on a
	 * 176-pixel screen gets an offset of 38.
	 */
	public static final int[] centerOffsets(String[] text) {
		
		int a[] = new int[text.length];
		for(int i = 0; i < text.length; i++) {
			a[i] = (screenWidth - Main.drawText(null, text[i], 0, 0)) / 2;
		}
		return a;
	}
	

	// ===== Game loop method =====
	public final int update() {
		
		// key repeat for the name entry letter selector
		if((state == 0x7) && (nextRepeatTime < System.currentTimeMillis())) {
			if(leftHeld) {
				// Adding 28 before the modulo wraps index 0 to 28 instead of going negative.
				letterIndex = (letterIndex + 29 - 1) % 29;
			}
			if(rightHeld) {
				letterIndex = (letterIndex + 1) % 29;
			}
			// Each repeat comes sooner: after the initial 200 ms, the gaps are 190, 180, and so on
			// down to every call.
			repeatDelay = Math.max(repeatDelay - 10, 0);
			nextRepeatTime = System.currentTimeMillis() + repeatDelay;
		}
		
		return nextScreen;
	}
	
	/**
	 * Each bubble moves left by its own speed plus bubbleSpeed; one that has passed -16 pixels
	 * respawns at the right and stays still that frame. Respawned bubbles are hidden in the exit
	 * phases 3, 7 and 8. The return value reports whether any bubble is still visible, which is
	 * how the menu exit knows the sweep is over.
	 */
	public final boolean drawBubbles(Graphics g) {
		
		boolean anyDrawn = false;
				
		for(int i = 0; i < menuBubbleX.length; i++) {
			
			// reset from the right
        	if(menuBubbleX[i] <= -512) {
        		 resetBubble(i, 0, phase != 7 && phase != 3 && phase != 8);
        		
        	} else {
        		menuBubbleX[i] -= menuBubbleSpeed[i];
        		menuBubbleX[i] -= bubbleSpeed;        		
        	}
        	//
        	if(menuBubbleOn[i]) {
        		anyDrawn = true;
				menuBubbleSprite.drawFrame(g, (i & 1), menuBubbleX[i] >> 5 /* FP_SHIFT */, menuTop + menuBubbleY[i]);
			}
		}
		return anyDrawn;
	}
	

	// ===== Paint method =====
	public final void paint(Graphics g) {
		
		// A full clip is reset each frame because the text pages and the ending narrow it while
		// drawing.
		g.setClip(0, 0, screenWidth, screenHeight);
		
		switch(this.state) {
									
			case 0x1: { // Splash
				
				switch(phase) {
					
					case 0x0: // Splash (first 30 ticks)
						
                        // Phase 0 shows a white splash for 30 ticks and then resets tick so the
                        // colour fade counts from zero.
                        if(tick < 30) {
							g.setColor(0xffffff);
			    			g.fillRect(0, 0, screenWidth, screenHeight);
							splashSprite.drawFrame(g, 0, (screenWidth - splashSprite.imageWidth) / 2, (screenHeight - splashSprite.imageHeight) / 2);
                            break;
                        }
                        tick = 0;
                        phase = 0x1;
						barColor = 0xffffff;
						stripeColorA = 0xffffff;
						stripeColorB = 0xffffff;
                        break;
                        
                    case 0x1: // Color fade (16 ticks)
                    
                        if(tick < 16) {
	                        // Each channel moves linearly from 255 by its own delta over 16 ticks;
	                        // at tick 8 the red part of barColor is 255 - 79 = 176.
	                        barColor = ((255 - 159 * tick / 16) << 16) + ((255 - 185 * tick / 16) << 8) + (255 - 163 * tick / 16);
							stripeColorA = ((255 - 241 * tick / 16) << 16) + ((255 - 220 * tick / 16) << 8) + (255 - 191 * tick / 16);
							stripeColorB = ((255 - 3 * tick / 16) << 16) + ((255 - 1 * tick / 16) << 8) + (255 - 251 * tick / 16);
                            break;
                        }
                    	tick = 0;
                        phase = 0x2;
                        octoX = 60;
						octoY = 5376;
						octoVel = -6 << 5;
						fishX = new int[5];
						fishY = new int[5];
						for(int i = 0; i < fishX.length; i++) {
							fishX[i] = screenWidth * i / fishX.length;
							fishY[i] = Main.randomInt(48);
						}
                        break;
                        
                    case 0x2: // Horizon opens
                    	
                        if(horizonRise < 79) {
                            // Closes one eighth of the remaining gap, rounded up so each step is
                            // at least 1 and the value lands exactly on 79: from 0 the first step
                            // is 86 / 8 = 10.
                            horizonRise += (79 - horizonRise + 7) / 8;
                            break;
                        }
                        phase = 0x3;
                        break;
				
					case 0x3: // Title drops in
						
                        if(titleY < 0x0b) {
                            titleY += (0x0b - titleY + 7) / 8;
                            break;
                        }
                        phase = 0x4;
                        break;
                        
                    case 0x4: // Logo rises
                        
                        if(logoY > 0x22) {
                            logoY -= (logoY - 0x22 + 7) / 8;
                            break;
                        }
                        phase = 0x5;
                        break;
                        
                    case 0x6: // Slide splash up
                        
                        // slideY is negative, so it grows geometrically (-32, -40, -50, ...) until
                        // it passes -8192, which is 256 pixels.
                        slideY += slideY / 4;
                        if(slideY < -8192) {
                            tick = 0;
                            phase = 0x7;
                        }
                        break;
                    
                    case 0x7: // Fade out
                    
                    	if(tick < 16) {
	                        // Fades from the splash sea colour (48,192,196) to (0,51,153), which
	                        // is the menu background 0x003399, so the menu appears without a jump.
	                        g.setColor(48 - 48 * tick / 16, 192 - 141 * tick / 16, 196 - 43 * tick / 16);
	                        g.fillRect(0, 0, screenWidth, screenHeight);
	                        break;
	                    }
                        nextScreen = 0x2;
                        Main.stopMusic(titleMusic);
						titleMusic = null;
                        break;
                        
                    default:
                    	break;
				} // switch(phase)					
				
				// The whole scene is shifted up by the slide and shifted back after drawing.
				g.translate(0, (slideY >> 5 /* FP_SHIFT */));
				if((phase >= 1) && (phase < 7)) {
					
					// Horizon row, which moves up as horizonRise grows.
					int j = (screenHeight / 2 - horizonRise);
					g.setColor(113, 171, 197);
					g.fillRect(0, 0, screenWidth, j);
					g.drawImage(skyImage, 0, j, Graphics.LEFT | Graphics.TOP);
					
					// Back waves
					waveScroll1 += (waveDx[tick % waveDx.length]);
					waveBob += (waveDy[tick % waveDy.length]);
					//
					g.setColor(204, 234, 236);
        			g.fillRect(0, j + skyImage.getHeight(), screenWidth, (106 - j - skyImage.getHeight() + 40));						
					waveScroll1 %= waveSprites[0].imageWidth;
					// Tiling starts half a sprite to the left so the scrolling strip never leaves
					// a gap at the left edge.
					for(int i = 0 - waveSprites[0].imageWidth / 2; i < screenWidth + waveSprites[0].imageWidth; i += waveSprites[0].imageWidth) {							
						waveSprites[1].drawFrame(g, 0, i - waveScroll1, 106 + waveBob);							
					}
					g.setColor(22, 133, 181);
					g.fillRect(0, 106 + waveBob + waveSprites[0].imageHeight, screenWidth, 7);
											
					// islands
					centerSprite.drawFrame(g, 0, 7, 84);
					centerSprite.drawFrame(g, 0, 116, 80);
					// Front waves
					waveScroll2 += (waveDx[(tick + waveDx.length / 2) % waveDx.length]);
					waveBob2 += (waveDy[(tick + waveDy.length / 2) % waveDy.length]);
					waveScroll2 %= waveSprites[0].imageWidth;
					// Only the start X of the front waves is set here; they are drawn after the
					// octopus and diver so they overlap them.
					int k = 0 - waveSprites[0].imageWidth - waveSprites[0].imageWidth / 2;
					
					logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.imageWidth) / 2, logoY);
					
					if(phase >= 0x5) {
						
						// jumping octopus
						octoY += octoVel;
						octoVel += 6;
						
						octoSprite.drawFrame(g, (octoVel > 0) ? 0x3 : 0x4, octoX, octoY >> 5 /* FP_SHIFT */);
						octoSprite.drawFrame(g, 0x5, octoX, octoY >> 5 /* FP_SHIFT */);
						
						// Once it falls back below its rest row, the octopus relaunches from a
						// random X up to 15 pixels higher.
						if(octoVel > 0 && octoY > 5376) {
							octoX = Main.randomInt(screenWidth - octoSprite.imageWidth);
							octoVel = -6 << 5;
							octoY = 5376 - (Main.randomInt(16) << 5);
						}
						
						// swimming diver
						int wobble = GameScreen.wobbleTable[tick % GameScreen.wobbleTable.length];
						diverHeads[diverIndex].drawFrame(g, tick % 0x5, diverX, 102 + waveBob2 + wobble);
						diverLegs[diverIndex].drawFrame(g, tick % 0x5, diverX, 102 + waveBob2 + wobble);
						// Reverses at either edge by switching to the other direction's sprite
						// set.
						if(diverX <= -64 || diverX >= screenWidth) diverIndex ^= 1;
						if(diverIndex == 0) diverX += 2;
						else diverX -= 2;
					}
					
					for(; k < screenWidth + 30; k += waveSprites[0].imageWidth) {
						waveSprites[0].drawFrame(g, 0, k + waveScroll2, 128 + waveBob2);
					}
					int barTop = (screenHeight / 2 - horizonRise - 5);
					// The translate moves everything up by the pixel slide, while subtracting
					// slideY >> 4 (twice that slide) pushes the bottom bar down on screen, opening
					// it during phase 6.
					int barBottom = (screenHeight / 2 + horizonRise - (slideY >> 4));
					
					// Sea with fishes
					int seaTop = 128 + waveSprites[0].imageHeight;
					g.setColor(48, 192, 196);
					g.fillRect(0, seaTop + waveBob2, screenWidth, barBottom - seaTop - waveBob2);
					if(phase >= 2) {
						for(int i = 0; i < fishX.length; i++) {
							if(--fishX[i] < -10) {
								fishX[i] = screenWidth;
								fishY[i] = Main.randomInt(48);
							}
							floatSprite.drawFrame(g, i & 1, fishX[i], fishY[i] + seaTop);
						}
					}
					
					// striped borders of the letterbox bars
					int l = 0;	
					// Alternates two colours in 15-pixel blocks along both bar edges, moving the
					// top stripes right and the bottom stripes left.
					for(int m = 0; m < screenWidth + 30; m += 15) {														
						g.setColor((l != 0) ? stripeColorA : stripeColorB);
						g.fillRect(m + stripeOffset - 30, barTop, 15, 5);
						g.fillRect(m - stripeOffset, barBottom, 15, 5);
						l ^= 1;
					}
					barBottom += 5;
					//
					g.setColor(barColor);
					g.fillRect(0, 0, screenWidth, barTop);
					g.fillRect(0, barBottom, screenWidth, screenHeight - barBottom);
					if(stripeOffset < 30) stripeOffset++;
					else stripeOffset = 0;
					
					titleSprite.drawFrame(g, 0, (screenWidth - titleSprite.imageWidth) / 2, titleY);
					//
					if(phase == 5 && (tick & 7) > 3) {
						Main.drawText(g, footerText, footerX, barBottom - 14 - 5);
					}
					if(phase > 2 && phase < 6) copyrightSprite.drawFrame(g, 0, (screenWidth - copyrightSprite.imageWidth) / 2, screenHeight - 11);
				}
				g.translate(0, -(slideY >> 0x5 /* FP_SHIFT */));
				break;
			}
			
			case 0x2: // Main menu
			case 0x7: // High score entry
			case 0xa: // In-game menu
			case 0xb: { // Select level
				
				g.setColor(0x003399);
				g.fillRect(0, 0, screenWidth, screenHeight);
				//
				scrollPos = (scrollFine >> 0x5 /* FP_SHIFT */);
				//
				switch(phase) {
					
					case 0:
						
						if(scrollPos > 0) {
							// Removes a quarter of the remaining slide each frame until its pixel
							// value reaches 0.
							scrollFine -= scrollFine / 4;
						} else {
							phase = 6;
						}
						break;
					
					case 1: // Text list exit
						
						if(scrollPos < (screenHeight - menuTop - menuOffset + 10)) {
							// Grows by a quarter per frame, which is why releaseKey seeds
							// scrollFine with 32 when it is 0.
							scrollFine += scrollFine / 4;
						} else {
							phase = 7;					
						}
						break;
					
					case 5: // Copyright reveal
						
						if(copyrightY > (screenHeight - 11)) copyrightY--;
						else phase = 0;
						break;
					
					case 6: // Scroll follows selected option
						
						if(menuLabels != null) {
							// Moves one fifth of the overshoot per frame to bring the selected
							// label back inside rows 10 to screenHeight-15.
							if(selTop < 10) {
								menuOffsetFine += (((10 - selTop) << 5 /* FP_SHIFT */) / 5);
							}
							if(selBottom > (screenHeight - 15)) {
								menuOffsetFine -= (((selBottom - (screenHeight - 15)) << 5 /* FP_SHIFT */) / 5);							
							}
							menuOffset = (menuOffsetFine >> 5 /* FP_SHIFT */);
						}						
						break;
					
					case 7: // Bubbles exit
						
						bubbleSpeed += 0x16 /* BIG_BUBBLE_SPEED */;
						if(copyrightY <= screenHeight) copyrightY++;
						break;
						
					default:
						break;
				}
				//
				scrollPos = (scrollFine >> 0x5 /* FP_SHIFT */);
				if(menuLabels == null) {
					// Bubbles respawn around the selected label's row, or during name entry around
					// a row tied to the slide.
					baseLine = ((scrollFine * 2) >> 5 /* FP_SHIFT */) + screenHeight * 40 / 100;
				} else {
					baseLine = scrollPos + menuOffset + selected * 0x18 /* MAIN_MENU_LINESPACE */;
				}
				//
				if(!drawBubbles(g) && phase == 0x7) {
					
					// advance to next screen after menu exit
					if(copyrightY > screenHeight) {
						if(state == 0x7) {
							Main.insertScore(playerName, GameScreen.score);
							Main.saveScores();
							nextScreen = 0x4;
						}
						if(state == 0x2) {
							switch(selected) {
								case 0x0: { // Start game							
									// With more than one level unlocked the player picks one
									// first; otherwise the score is reset and screen 3 starts
									// directly.
									if(GameScreen.maxLevel > 1) {
										nextScreen = 0xb;                     	
					                } else {
					                	GameScreen.score = 0;
					                	nextScreen = 0x3;
					                }		    				
									break;
								}
								case 0x1: { // Best scores							
									nextScreen = 0x4;
									break;
								}
								case 0x2: { // Instructions
									nextScreen = 0x6;
									break;
								}
								case 0x3: { // About
									nextScreen = 0x5;
									break;
								}
								case 0x5: { // Exit						
									Main.exit();
									break;
								}
								default:
									break;
							}
						}
						if(state == 0xa) {
							if(selected == 0) {
								nextScreen = 0xc;
							} else {
								nextScreen = 0xd;
							}
						}
						if(state == 0xb) {
							
							if(selected == menuLabels.length - 1) {
								nextScreen = 0x2;
							} else {
								// Skips every third level: labels 0, 1, 2 and 3 start levels 1, 2,
								// 4 and 5.
								GameScreen.levelNumber = selected + selected / 2 + 1;
								GameScreen.score = 0;
								nextScreen = 0x3;
							}
						}
					}
				}				
				if(state == 0x7) {
					//
					int i = letterIndex;
					Image[] letters = Main.font.frames;
					String name = playerName;
		        	int spacing = Main.spaceWidth;
					int m = ((screenWidth - letters[i].getWidth()) / 2);
					//
					if(name.length() < 8 && (tick & 7) > 3) {
						name = name + " ";
					}
					while(name.length() < 8) {
						name = name + ".";
					}
					Main.drawText(g, headerText, 0 - (0x20 << 0x5), (scrollFine >> 0x5) + screenHeight * 20 / 100);
					// The name is drawn with a narrower space width, and the previous value is
					// restored right after.
					Main.spaceWidth = 3;
					Main.drawText(g, name, 0 - (0x20 << 0x5), baseLine);
					Main.spaceWidth = spacing;
					// find the leftmost visible letter of the carousel
					while(m > 0) {
						i = (i + 29 - 1) % 29;
						m -= letters[i].getWidth() + 8;
					}
					while(m < screenWidth) {
						// The current letter blinks; the confirm glyph is raised 3 pixels.
						if(i != letterIndex || (tick & 7) > 3) {
							int j = 0;
							if(i == 28) {
								j = 3;
							}							
							g.drawImage(letters[i], m, (scrollFine * 3 >> 0x5) + screenHeight * 80 / 100 - j, Graphics.LEFT | Graphics.TOP);
						}
						// cross out delete / confirm when not usable
						if((i == 27 && playerName.length() == 0) || (i == 28 && playerName.length() < 3)) {
		                    int left = m;
		                    int right = m + letters[28].getWidth();
		                    int top = (scrollFine * 3 >> 0x5) + screenHeight * 80 / 100 - 3;
		                    int bottom = top + letters[28].getHeight();
		                    g.setColor(16711680);
		                    g.drawLine(left, top, right, bottom);
		                    g.drawLine(left + 1, top, right + 1, bottom);
		                    g.drawLine(right, top, left, bottom);
		                    g.drawLine(right + 1, top, left + 1, bottom);
		                }
						m += letters[i].getWidth() + 8;
						i = (i + 1) % 29;
					}				
				} else { // main menu					
					// Each label adds scrollFine on top of the 24-pixel spacing, so the labels fan
					// apart while the block slides. At 100 pixels of slide, the gap between labels
					// is 124 pixels.
					int i = scrollFine + (menuTop << 0x5 /* FP_SHIFT */) + menuOffsetFine;
					for(int l = 0; l < menuLabels.length; l++) {
						int m = i >> 0x5 /* FP_SHIFT */;
						if(m < screenHeight) {
							String s = menuLabels[l];
							int j = (Main.drawText(null, s, 0, 0));
							if(selected == l) {
								int x = (screenWidth - j) / 2;
								selTop = m;
								selBottom = m + 0x10;
								for(int h = 0; h < s.length(); h++) {
									// The selected label is drawn one character at a time, each
									// offset by bobOffsets at a different tick, so it ripples.
									x += Main.drawText(g, "" + s.charAt(h), x, m + GameScreen.bobOffsets[(tick + h) % GameScreen.bobOffsets.length]);
								}
							} else if((m + scrollFine) > 0) {
								Main.drawText(g, s, (screenWidth - j) / 2, m);
							}
						} else if(selected == l) {
							// Rows are recorded even when the selected label is off screen, so
							// phase 6 can scroll it back.
							selTop = m;
							selBottom = m + 0x10;
						}
						i += (scrollFine + (0x18 /* MAIN_MENU_LINESPACE */ << 0x5 /* FP_SHIFT */));						
					}					
				}
				
				// Copyright info
	    		copyrightSprite.drawFrame(g, 0, (screenWidth - copyrightSprite.imageWidth) / 2, copyrightY);
				break;
			}
			
			case 0x4: // Best scores
			case 0x5: // About
			case 0x6: { // Instructions
				
				if(active) {
					g.setColor(0x0055bb);
					g.fillRect(0, 0, screenWidth, barHeight);
					g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
					g.setColor(0x003399);
					g.fillRect(0, barHeight, screenWidth, screenHeight - barHeight * 2);
					switch(phase) {
						case 0: // bars open
							barHeight++;
							if(barHeight == 15) {
								phase = 2;
							}
							break;
						case 2: // text scrolls in
							// Eases toward 0 by a fifth per frame and then enters phase 4, where
							// scrolling is allowed.
							if(menuY >> 5 > 0) {
								menuY -= menuY / 5;
								break;
							}
							phase = 4;
							break;
						case 3: // text falls out
							bubbleSpeed += 0x16 /* BIG_BUBBLE_SPEED */;
							// Falls with an accelerating speed until the text passes the bottom of
							// the view, then closes the bars.
							if(menuY < viewH << 5) {
								menuY += menuAccel;
								menuAccel += 64;
								break;
							}
							phase = 8;
							break;
						case 4: // follow scroll target
							if(menuY < menuTarget) {
								// Moves a quarter of the gap toward the target, rounded up so it
								// always arrives.
								menuY += (menuTarget - menuY + 3) / 4;
							}
							if(menuY > menuTarget) {
								menuY -= (menuY - menuTarget + 3) / 4;
							}
							break;
						case 8: // bars close
							barHeight--;
							if(barHeight == 0) {
								nextScreen = 2;
							}
							break;
						default:
							break;
					}
					// Bubbles on text pages respawn at a random row in the view each frame.
					baseLine = 19 + Main.randomInt(viewH - 16);
					drawBubbles(g);
					g.setClip(0, 15, screenWidth, viewH);
					int line = 0;
					int y = menuY >> 5;
					g.translate(0, 15);
					// Lines are 20 pixels apart; rows above the view are skipped, and a line that
					// is just "-" is drawn as a rule.
					for(; y < screenHeight - 15 - 15 && line < menuItems.length; y += 20, line++) {
						if(y + 16 > 0) {
							if(menuItems[line].compareTo("-") == 0) {
								// separator line
								g.setColor(0x5a5a5a);
								g.fillRect(10, y + 0, screenWidth - 20, 3);
								g.setColor(0xffffff);
								g.fillRect(11, y + 1, screenWidth - 20 - 2, 1);
							} else {
								Main.drawText(g, menuItems[line], menuItemX[line], y);
							}
						}
					}
					g.translate(0, -15);
					g.setClip(0, 0, screenWidth, screenHeight);
					if(phase == 4) {
						if(keyUpHeld) {
							// While a key is held, the target moves one line (20 pixels, 640
							// fixed-point) per frame, clamped to the scroll range.
							menuTarget = Math.min(menuTarget + (32 /* FP_SHIFT */ * 0x14 /* MENU_ITEM_SPACING */), 0);
						}
						if(keyDownHeld) {
							menuTarget = Math.max(menuTarget - (32 /* FP_SHIFT */ * 0x14 /* MENU_ITEM_SPACING */), -menuRangeFine);
						}
						// blinking scroll arrows
						if((tick & 7) <= 3) {
							if(menuTarget >> 5 < 0) {
								arrowSprites[0].drawFrame(g, 0, (screenWidth - arrowSprites[0].imageWidth) / 2, 3);
							}
							if(menuTarget >> 5 > -menuRange) {
								arrowSprites[1].drawFrame(g, 0, (screenWidth - arrowSprites[0].imageWidth) / 2, screenHeight - 3 - arrowSprites[0].imageHeight);
							}
						}
					}
				}
				break;
			}
			
			case 0x8: { // End
				
				// Paints a full background only on the first frame; later frames repaint just the
				// regions drawn below.
				if(tick == 0) {
					g.setColor(77, 165, 248);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				
				// =============================== Water surface ======================
				g.setColor(113, 171, 197);
				g.fillRect(0, 0, screenWidth, 50);
				g.drawImage(skyImage, 0, 50, Graphics.LEFT | Graphics.TOP);
				//
				int i = 50 + skyImage.getHeight();				
				g.setColor(0xddeeee);
				g.fillRect(0, i, screenWidth, (groundY - i));
				// Title
				logoSprite.drawFrame(g, 0, (screenWidth - logoSprite.imageWidth) / 2, 2);
				
				// === Islands ===
				floatSprite.drawFrame(g, 0, 19, 72);
				floatSprite.drawFrame(g, 0, 111, 64);
				// Back waves
				waveScroll1 += (waveDx[tick % waveDx.length]);
				waveBob += (waveDy[tick % waveDy.length]);
				//
				waveScroll1 %= waveSprites[0].imageWidth;
				for(i = 0 - waveSprites[0].imageWidth / 2; i < screenWidth + waveSprites[0].imageWidth; i += waveSprites[0].imageWidth) {							
					waveSprites[1].drawFrame(g, 0, i - waveScroll1, 90 + waveBob);							
				}
				int j = 90 + waveBob + waveSprites[0].imageHeight;
				g.setColor(22, 133, 181);
				// While the text scrolls, the sea is filled down past the floor band; afterwards
				// it stops at groundY so the swaying seaImage shows, with 6-pixel sea strips on
				// both sides.
				g.fillRect(0, j, screenWidth, (phase == 0 ? (midY + waveSprites[0].imageHeight) : groundY) - j);
				g.fillRect(0, groundY, 6, seaImage.getHeight());
				g.fillRect(screenWidth - 6, groundY, 6, seaImage.getHeight());
				
				if(phase == 1) {
					
					// swaying sea floor, one scanline at a time
					j = (screenWidth - seaImage.getWidth()) / 2;
					for(int l = 0; l < seaImage.getHeight(); l++) {
						g.setClip(0, groundY + l, screenWidth, 1);					
						g.drawImage(seaImage, j + (swayTable[(tick + l) % swayTable.length]), groundY, Graphics.LEFT | Graphics.TOP);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					for(i = 0; i < banknoteY.length; i++) {
						// Notes landing above cameraY - 5 are drawn here, behind the diver; the
						// rest are drawn after him.
						if(cameraY > banknoteLimit[i] + 5) {
							drawBanknote(g, i);
						}
					}
				}
				
				// === Diver ===
				int l = (swayTable[(tick + cameraY - groundY) % swayTable.length]) + (screenWidth / 2) - 43;
				int m = bobTable[tick % bobTable.length] + floorY - 3;
				// The diver is drawn twice with different clips: the top 31 rows full width, then
				// only the part right of l + 31 down to 39 rows. The arms are then drawn on top.
				g.setClip(0, m, screenWidth, 31);
				centerSprite.drawFrame(g, 0, l, m);
				g.setClip(l + 31, m, screenWidth, 39);
				centerSprite.drawFrame(g, 0, l, m);
				g.setClip(0, 0, screenWidth, screenHeight);
				diverArms.drawFrame(g, 0, l, m);
				
				if(phase == 1) {
					for(i = 0; i < banknoteY.length; i++) {
						if(cameraY <= banknoteLimit[i] + 5) {
							drawBanknote(g, i);
						}
					}
				}
				// === Sea animation ===		
				waveScroll2 += (waveDx[(tick + waveDx.length / 2) % waveDx.length]);
				waveBob2 += (waveDy[(tick + waveDy.length / 2) % waveDy.length]);
				waveScroll2 %= waveSprites[0].imageWidth;
				for(i = 0 - waveSprites[0].imageWidth - waveSprites[0].imageWidth / 2; i < screenWidth + 30; i += waveSprites[0].imageWidth) {
					waveSprites[0].drawFrame(g, 0, i + waveScroll2, 168 + waveBob2);
				}
				j = (168 + waveBob2 + waveSprites[0].imageHeight);
				g.setColor(48, 192, 196);
				g.fillRect(0, j, screenWidth, screenHeight - j);
				
				if(phase == 0) { // End text scrolling up
				
					i = menuY;
					for(j = 0; j < menuItems.length; j++) {
						Main.drawText(g, menuItems[j], menuItemX[j], i);
						i += 20 /* MENU_ITEM_SPACING */;
					}
					// Ends once the last line has passed the top; 10 lines switch to phase 1 when
					// menuY drops below -200.
					if(menuY-- < -menuItems.length * 20 /* MENU_ITEM_SPACING */) {
						phase = 1;
					}
				} else {
					if((tick & 7) > 3) {
						Main.drawText(g, footerText, footerX, screenHeight - 14);			       	
					}				        	
				}
								
		        break;            
			}
			
			default:
				break;
	    }		
		if(flashWhite) {
			flashWhite = false;
			g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
		}
		
	}
	
	
	/**
	 * p is not used here, only the game action k. Repeated presses are ignored while the held flag
	 * is set, so a key steps once immediately and then repeats through update.
	 */
	public final void pressKey(int p, int k) {

		switch(k) {
			case Canvas.UP: {
				keyUpHeld = true;
				break;
			}
			case Canvas.DOWN: {
				keyDownHeld = true;
				break;
			}
			default:
				break;
		}
		
		if(state == 0x7) {
			switch(k) {
				case Canvas.LEFT: {
					if(leftHeld == false) {
						leftHeld = true;
						nextRepeatTime = System.currentTimeMillis() + (repeatDelay = 200);
						letterIndex = (letterIndex + 29 - 1) % 29;
					}
					break;
				}
				case Canvas.RIGHT: {
					if(rightHeld == false) {
						rightHeld = true;
						nextRepeatTime = System.currentTimeMillis() + (repeatDelay = 200);
						letterIndex = (letterIndex + 1) % 29;
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
	public final void releaseKey(int p, int k) {
		
		switch(this.state) {
			
			case 0x1: { // Splash
				// FIRE is accepted only in the idle title phase. slideY is seeded with -32 because
				// phase 6 grows it by a quarter per frame, and 0 would never grow.
				if(k == Canvas.FIRE && phase == 5) {
					phase = 6;
					slideY = -32;
				}
				break;
			}
			
			case 0xb: // select level					 
			case 0xa: // in-game menu
			case 0x2: { // main menu
				
				// cheat code key sequences
				int[][] cheatCodes = {
					{55, 51, 54, 54, 55, 54, 55, 51},
					{50, 55, 50, 52, 52, 54, 51, 51, 51, 55},
					{51, 50, 55, 50, 51, 50, 57},
					{51, 51, 55, 50, 50, 55, 56, 51, 55}
				};
				// The sequences are matched against the raw key code p and advance independently.
				// A wrong key resets a sequence to its start without checking whether it begins a
				// new attempt. Completing one flashes the screen, and the fourth also calls
				// Main.saveCounter.
				for(int x = 0; x < cheatDone.length; x++) {
					if(!cheatDone[x]) { 
						if(cheatCodes[x][cheatPos[x]] == p) {
							cheatPos[x]++;
							if(cheatPos[x] == cheatCodes[x].length) {
								cheatDone[x] = true;
								flashWhite = true;
								if(x == 3) {
									Main.saveCounter(17);
								}
							}
						} else {
							cheatPos[x] = 0;
						}
					} 
				}
				switch(k) {
					case Canvas.UP: {
						if(phase == 0x6 || phase == 0) {
							// Movement clamps at the ends and skips any label that is exactly "-";
							// it is only allowed in phases 0 and 6.
							do {
								selected = Math.max(selected - 1, 0);									
							} while(menuLabels[selected].compareTo("-") == 0);
						}
						break;
					}
					case Canvas.DOWN: {
						if(phase == 6 || phase == 0) {
							do {
								selected = Math.min(selected + 1, menuLabels.length - 1);
							} while(menuLabels[selected].compareTo("-") == 0);
						}
						break;
					}
					case Canvas.FIRE: {
						// The sound item toggles in place. Any other choice starts the exit, whose
						// target is decided in paint once the bubbles have cleared.
						if(state == 0x2 && selected == 0x4) {
							toggleSound();
						} else {
							phase = 1;
							if(scrollFine == 0) scrollFine = 32;
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			
			case 0x4: // best scores
			case 0x5: // about
			case 0x6: { // help
				switch(k) {
				
					case Canvas.UP: {
						keyUpHeld = false;
						// Releasing also moves the target by one line, so a short tap scrolls one
						// line.
						menuTarget = Math.min(menuTarget + (32 /* FP_SHIFT */ * 0x14 /* MENU_ITEM_SPACING */), 0);
						break;
					}
					case Canvas.DOWN: {
						keyDownHeld = false;
						menuTarget = Math.max(menuTarget - (32 /* FP_SHIFT */ * 0x14 /* MENU_ITEM_SPACING */), 0 - menuRangeFine);						
						break;
					}
					case Canvas.FIRE: {
						if(pendingMessage != null) {
							pendingMessage = null;
							break;
						}
						// FIRE starts the exit only once the text has settled in phase 4.
						if(phase == 4 && headerText == null) phase = 3;
						break;
					}
					default:
						break;
				}
				break;
			}
			
			case 0x7: {
				switch(k) {
					case Canvas.LEFT: {
						leftHeld = false;
						break;
					}
					case Canvas.RIGHT: {
		        		rightHeld = false;
		        		break;
		        	}
					case Canvas.FIRE: {
						switch(letterIndex) {
							case 27: { // delete
								// Deleting from an empty name leaves it empty.
								playerName = playerName.substring(0, Math.max(playerName.length() - 1, 0));
								break;
							}
							case 28: { // confirm
								// Confirmation needs at least 3 characters. It stores the name as
								// the next default and starts the exit, after which paint inserts
								// and saves the score.
								if(playerName.length() > 2) {
									Main.writeRecord("TPH", playerName.getBytes());
									phase = 1;
								}
								break;
							}
							default: {
								// Names are capped at 8 characters; letterIndex picks the
								// character from the string, and indices 27 and 28 are handled
								// above.
								if(playerName.length() < 8) {
									playerName = playerName + "ABCDEFGHIJKLMNOPQRSTUVWXYZ.<>%-, () 0123456789:!".charAt(letterIndex);
								}
								break;
							}
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			
			case 0x8: {
				if(k == Canvas.FIRE && phase == 1) {
					// FIRE leaves the ending only after its text has finished scrolling.
					nextScreen = 0x7;
				}
				break;
			}
			
			case 0x9: {
				// Acts only in phase 9: one key code moves to phase 10 and the other asks for
				// screen 8.
				if(phase == 9) {
					// soft keys
					if(p == -6) {
						phase = 10;
					}
					if(p == -7) {
						nextScreen = 0x8;
					}
				}
				break;
			}
			
			default:
				break;
		}
	}
}
