/*
 * Runs one level of an underwater diving game: it loads resources, simulates each frame, draws the
 * screen and turns key events into movement. The state field drives both update and paint. The
 * usual path is 6 loading, 7 intro, 10 restart (which calls loadSprites and startLevel), 3 and 4
 * curtain rising, then 0 play. From play, 1 or 2 lowers the curtain and advanceState then chooses
 * 5 menu, 8 score tally or 9 failure. Diver positions and velocities use 1/32-pixel fixed point.
 * Air counts up from 0 (full) to 400 (drowned). Each frame update stores the diver's hit box in
 * static fields, which overlaps then tests against actors, effects and hazard tiles.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * update and releaseKey index sounds in this order and play entries 0, 1, 2, 4 and 5.
	 */
	public static final String[] soundFiles = {
		"/hallelujah", "/openlock", "/pickup", "/snap",
		"/splash", "/damage", "/outofbreath",
	};
	/**
	 * Steering divisor: each frame the velocity closes 1/divide of its gap to ±512. From rest with
	 * 5 the first frame gives 512 / 5 = 102. fastMode uses 3 instead.
	 */
	public static int divide = 5;
	/**
	 * The bubble offsets are indexed by facing and give the breath bubble's x relative to the
	 * diver sprite's left edge, with the fast pair used in scuba mode. bobOffsets is an 18-step
	 * sway shared by breath bubbles and floating keys.
	 */
	public static final int[]
		bubbleOffsetsX = {36, 28},
		fastBubbleOffsetsX = {21, 45},
		bobOffsets = {0, 2, 4, 5, 6, 6, 5, 4, 2, 0, -2, -4, -5, -6, -6, -5, -4, -2};
	/**
	 * Diver boxes are {x, y, width, height} from the sprite's top-left, chosen by facing. Corner
	 * boxes are {left, top, right, bottom} inside a 16-pixel tile, with index 0..3 chosen for
	 * tiles 52, 68, 84 and 100.
	 */
	public static final byte[][]
		hitBoxDiver = {{18, 18, 32, 22}, {13, 18, 32, 22}}, // 0 = right, 1 = left
		cornerHitBoxes = {{0,0,7,15},{8,0,15,15},{0,8,15,15},{0,0,15,7}};
	/**
	 * Fixed screen positions of the bubbles drawn on the transition curtain. wobbleTable is an
	 * 8-step ±2 jitter used for those bubbles and for the ink cloud's vertical wobble.
	 */
	public static final int[]
		transitionBubbleX = { 7, 27, 51, 71, 93, 115, 133, 152, 170, 19, 39, 56, 77, 113, 166,},
		transitionBubbleY = { 11, 7, 13, 9, 12, 8, 13, 16, 12, 18, 14, 21, 19, 19, 22,},
		wobbleTable = { 1, 2, 2, 1, -1, -2, -2, -1, };
	/**
	 * Added to pearl tile 13 when drawing, so it shows tile 14 on two of every eight steps, phased
	 * by map position.
	 */
	public static final byte[] animOffsets = { 0, 0, 1, 0, 0, 0, 0, 1, };
	/**
	 * Read by update and paint for wave tiles 112..143, where tile & 3 starts each tile a quarter
	 * of the table further along.
	 */
	public static final byte[] waveTable = Main.loadBinary("/bytes.bin", 4);
	// Probe points around the diver sprite, used for wall collisions
	public static final byte[]
		bodyProbeX = { 15, 20, 44, 49, 15, 20, 44, 49, 15, 15, 49, 49,},
		bodyProbeY = { 20, 20, 20, 20, 41, 41, 41, 41, 25, 36, 25, 36,},
		/** bits: 1 = left, 2 = top, 4 = right, 8 = bottom */
		bodyProbeFlags =
		{	3, 2, 2, 6, 
		 9, 8, 8,12, 
		 1, 1, 4, 4, };

	/** 1 = solid, 2 = blocks horizontally, 4 = blocks vertically, 8 = not drawn as a tile,
	 16 / 32 = animated, 64 = horizontal current, 128 = vertical current, 256 = current in positive
	 direction, 512 = strong current, 4096 = hazard, 16384 = lock, 0x8000 = bubble source */
	public static final short[] tileFlags = {8, 0, 0, 0, 0, 0, 0, 0, 16, 32, 0, 0, 0, 0, 0, 9, 0, 0, 0, 5, 8, 0, 0, 0, 8, 8, 8,
		8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 336, 864, 4096, -31928, -31928, -31928,
		328, -31928, -31928, -31928, 3, 3, 3, 3, 3, 3, 80, 608, 4096, -32184, -32184, -32184, 72, -32184, -32184,
		-32184, 5, 5, 5, 5, 5, 5, 144, 672, 4096, -32120, -32120, -32120, 136, -32120, -32120, -32120, 5, 5, 5, 5,
		5, 5, 400, 928, 4096, -31864, -31864, -31864, 392, -31864, -31864, -31864, 0, 0, 0, 0, 2048, 2048, 2048,
		2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 1024, 1024, 2048, 1024, 1024,
		1024, 2048, 1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 8192, 8192, 8192, 8192, 16387, 16387,
		16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0};

	/**
	 * Read once when the class loads. The view counts add one spare column and two spare rows so
	 * that partly scrolled tiles are still drawn; a 176-pixel-wide screen gives 176 / 16 + 1 = 12
	 * columns.
	 */
	public static final int
		screenWidth = Main.canvas.getWidth(),
		screenHeight = Main.canvas.getHeight(),
		viewTilesW = screenWidth / 16 + 1, 
		viewTilesH = screenHeight / 16 + 2,
		halfScreenWidth = screenWidth / 2,
		halfScreenHeight = screenHeight / 2;

	/**
	 * Frame sequence handed to the oyster actor as its frame cycle.
	 */
	public static final byte[]
		oysterSequence = {0,0,0,0,0,0,0,0,0,0,0,0,1,0,1,0,1,0,1,2,2,2,2,2,2,2,2,2,2,1};
	/**
	 * One box per facing for each actor kind, handed to the Actor constructor next to the matching
	 * draw offsets.
	 */
	public static final byte[][]
		hitBoxOcto = {{-10,-10,5,9}, {-6,-10,9,9}},
		hitBoxPiranha = {{-9,-9,5,6}, {-4,-9,10,6}},
		hitBoxOyster = {{-14,-20,14,8},{-14,-20,14,8}},
		hitBoxAirPocket = {{0,0,17,17},{0,0,17,17}},
		hitBoxScuba = {{-13,4,17,17},{-13,4,17,17}};
	public static final byte[]
		drawOffsetOcto = {15, 15},
		drawOffsetPiranha = {14, 14},
		drawOffsetOyster = {16, 24},
		drawOffsetAirPocket = {0, 0};

	/**
	 * Animation counter. The score tally reduces it modulo 20 and sets it to 0 during each pause
	 * between tally phases.
	 */
	public int frame = 0;
	/**
	 * Tile-bank bits chosen from levelNumber & 3 (0, 8, 16 or 32) and OR-ed into the load modes of
	 * the level-specific tile sheets.
	 */
	public int bankOffset = 0;
	public BitmapFont tilesSprite, cornerSprites[], bottomSpriteAlt, bottomSprite, leftSprite, leftSpriteAlt,
		diverHeadSprites[] = new BitmapFont[2], diverLegSprites[] = new BitmapFont[2],
		outOfBreathSprites[] = new BitmapFont[2],
		airoutHeadSprite, airoutLegsSprite,
		octoSprites[] = new BitmapFont[2],
		piranhaSprites[] = new BitmapFont[2],
		oysterSprites[] = new BitmapFont[1],
		airPocketSprites[] = new BitmapFont[1],
		doorSprite, keySprites[] = new BitmapFont[4];
	/**
	 * One entry per key colour 0..2. A value of 1 means that key was picked up (keyTaken) or used
	 * on its keyhole (keyUsed).
	 */
	public byte[] keyTaken = {0,0,0}, keyUsed = {0,0,0};
	public BitmapFont bubbleSprite, fishSprite, backgroundSprite, scubaSprites[] = new BitmapFont[2],
		rotorSprite, lifeSprite, perlSprite, inkSprite;

	/**
	 * horizon is the screen y of the water surface, max(30 - camY, 0). scrollX and scrollY are the
	 * parallax offsets used for the fish and the background strip.
	 */
	public int horizon, scrollX, scrollY, spare, spareCounter,
		fishX[] = new int[5], fishY[] = new int[5],
		bubbleX[] = new int[10], bubbleY[] = new int[10], bubbleFrame[] = new int[10],
		bubbleTimer[] = new int[10], bubbleCountdown;

	/**
	 * One byte per tile, row-major with stride mapWidth. It is always read unsigned with & 0xFF
	 * because tile numbers go past 127.
	 */
	public static byte[] mapData;
	public static int mapWidth, mapHeight;

	/**
	 * posX and posY are in 1/32 pixel, and pixelX/pixelY = pos >> 5 is the view's top-left when
	 * the diver is centred, so the diver centre in world pixels is pixelX + halfScreenWidth.
	 * Velocities use the same units per frame and are capped at ±512, which is 16 pixels. camX and
	 * camY are the eased scroll actually drawn. facing is 0 for right and 1 for left.
	 */
	public int camX, camY, pixelX, pixelY, posX, posY,
		velX, velY, facing;
	public boolean movingLeft = false, movingRight = false,
	movingUp = false, movingDown = false, applyInitialState = true;

	public byte[] probeHits = new byte[bodyProbeX.length];
	/**
	 * elapsedMS is frozen when the menu opens and used to rebuild startTime on return, so time
	 * spent paused does not count against timeLimit.
	 */
	public long startTime, elapsedMS, elapsedS;

	/**
	 * air grows from 0 to 400, and 400 starts the death sequence. prevAir and airHitTimer let the
	 * meter show the pre-hit value for five painted frames. invulnerable blocks further hits until
	 * paint counts it back to 0.
	 */
	public int timeLimit, air, prevAir, airHitTimer, deathTimer, invulnerable;

	/**
	 * Curtain position in 1/32 pixel. It shrinks in states 1 and 2 and grows in states 3 and 4.
	 */
	public int transitionTimer;
	public String loadingText;
	/**
	 * Cleared at the start of every update and set when the diver takes any hit that frame.
	 */
	public static boolean damaged = false;
	/**
	 * World-pixel edges of the diver's hit box, written by update before actors and effects are
	 * processed and read by overlaps.
	 */
	public static int hitLeft, hitTop, hitRight, hitBottom;

	public Menu menu;
	/**
	 * When exit is non-zero, update returns it as the result code: 2 quit, 7 main menu, 8 game
	 * complete, 9 no more levels.
	 */
	public int state, exit = 0, lives = 2, pearls;
	/**
	 * Four countdowns, one pause before each tally phase. A null value outside state 8 lets the
	 * footer prompt blink.
	 */
	public int[] tallyDelays;
	/**
	 * Static, so it carries over between levels and GameScreen instances.
	 */
	public static int score = 0;
	public static int levelNumber = 1, maxLevel = 1;

	/**
	 * gateOpening is set when the level ends through exit tile 18, a skip key or the cheat.
	 * advanceState uses it to choose between the tally and the failure screen.
	 */
	public boolean bonusLevel, gateOpening;

	public int animFrame;
	public String[] textLines;
	public int[] lineX;
	public int highlightLine;
	public String timeLabel, airLabel, scoreLabel;
	public boolean fastMode = false;
	public Object sounds[];

	/**
	 * Read as {dx, dy} pairs: a collected pearl sways sideways while rising 25 pixels over 25
	 * steps.
	 */
	public static final byte splashOffsets[] = 
   {-2,-1,-4,-2,-5,-3,-5,-4,-4,-5,-2,-6,0,-7,2,-8,4,-9,5,-10,5,-11,4,-12,2,-13,-2,-14,-4,-15,-5,-16,-5,-17,-4,
	-18,-2,-19,0,-20,0,-21,0,-22,0,-23,0,-24,0,-25};

	/**
	 * Fixed pool of 20 effects. A slot whose effectType is 0 is free.
	 */
	public int[]
		effectX = new int[20],
		effectY = new int[20];
	public short[] effectType = new short[20];
	public int[]
		effectYOffset = new int[20],
		effectFrame = new int[20],
		effectParam = new int[20];




 /**
  *  INITIALIZE
  */
public GameScreen()
{
	// Clears any pending pause so the first update does not jump straight into the menu.
	Main.paused = false;
	loadLevel();
}

public final void loadLevel()
{
	// Each file is paired with the mode at the same index. The first nine are the level-dependent
	// tile sheets that get bank bits.
	String[] files = {
		"/corner.bin", "/corner.bin", "/corner.bin", "/corner.bin",
		"/tiles.bin", "/bottom.bin", "/bottom.bin", "/left.bin", "/left.bin",
		"/octo.bin", "/octo.bin", "/piranha.bin", "/piranha.bin", "/oister.bin",
		"/door.bin", "/key.bin", "/key.bin", "/key.bin", "/key.bin",
		"/airpocket.bin", "/diverbubbles.bin", "/fish.bin", "/background.bin",
		"/scuba.bin", "/scuba.bin",	"/rotor.bin", "/lifeindicator.bin",
		"/perl.bin", "/ink.bin", 	"/diverswimhead.bin", "/diverswimhead.bin",
		"/diverswimlegs.bin", "/diverswimlegs.bin",
		"/outofbreath.bin", "/outofbreath.bin", "/airouthead.bin", "/airoutlegs.bin",
	};
	int[] mode = {
		0, 1, 2, 3,
		0, 0, 2, 0, 1,
		0, 1, 0, 1, 0,
		0, 0, 0x80, 0x40, 0x100,
		0, 0, 0, 0x04, 0, 1,
		0, 0, 0, 0, 0x200, 0x201, 0x200, 0x201, 0x200, 0x201,
		0x200, 0x200,
	};
	// Paint shows loading progress until it reaches 100 and then moves to the intro, state 7.
	state = 6; // Loading screen
	
	// Above level 32, a non-bonus level only exists if a "LEVEL" + n record is stored. With no
	// record the game ends with exit 9.
	if(levelNumber > 32)
	{
		if(!isBonusLevel(levelNumber))
		if(Main.readRecord("LEVEL" + levelNumber).length == 0)
		{
			exit = 9; // End of all levels
			return;
		}
	}
	// Dropping these references before loading lets the old level's map and tile sheets be
	// reclaimed.
	mapData = null;
	tilesSprite = null;
	cornerSprites = null;
	bottomSprite = bottomSpriteAlt = leftSprite = leftSpriteAlt = null;

	// Tile bank by level: level 6 gives 6 & 3 = 2, so bankOffset 32. Remainder 1 keeps bank 0.
	int cb = (levelNumber & 3);
	bankOffset = 0;
	if(cb == 0) bankOffset = 16;
	if(cb == 2) bankOffset = 32;
	if(cb == 3) bankOffset = 8;
	// Only the low three bits (the frame selector) survive before the bank is OR-ed in. mode is a
	// fresh local array on every call, so banks never build up.
	for(int i=0; i < 9; i++)
	{
		mode[i] &= 0x7;
		mode[i] |= bankOffset;
	}
	// The first load, while inkSprite is still null, covers every file. Later loads only fetch the
	// nine tile sheets.
	Main.startLoad(files, mode, (inkSprite == null)
								? files.length
								: 9 );
	loadingText = Main.readTextResource(null,
								9);
}

public final void loadSprites()
{
	// loadLevel nulls leftSpriteAlt, so the banked tile sheets are reloaded every level. The file
	// and mode pairs match the lists in loadLevel.
	if(leftSpriteAlt == null)
	{
		tilesSprite = BitmapFont.load("/tiles.bin", bankOffset);
		cornerSprites = new BitmapFont[4];
		cornerSprites[0] = BitmapFont.load("/corner.bin", bankOffset);
		cornerSprites[1] = BitmapFont.load("/corner.bin", bankOffset | 1);
		cornerSprites[2] = BitmapFont.load("/corner.bin", bankOffset | 2);
		cornerSprites[3] = BitmapFont.load("/corner.bin", bankOffset | 3);
		bottomSprite = BitmapFont.load("/bottom.bin", bankOffset);
		bottomSpriteAlt = BitmapFont.load("/bottom.bin", bankOffset | 2);
		leftSprite = BitmapFont.load("/left.bin", bankOffset);
		leftSpriteAlt = BitmapFont.load("/left.bin", bankOffset | 1);
	}
	// inkSprite is loaded last, so a non-null value means the shared sprites and sounds were
	// already loaded once.
	if(inkSprite == null)
	{
		sounds = new Object[soundFiles.length];
		for(int i=0; i < soundFiles.length; i++)
		{
			sounds[i] = Main.createMidi(soundFiles[i]);
		}
		diverHeadSprites[0] = BitmapFont.load("/diverswimhead.bin", 0x200);
		diverHeadSprites[1] = BitmapFont.load("/diverswimhead.bin", 0x201);
		diverLegSprites[0] = BitmapFont.load("/diverswimlegs.bin", 0x200);
		diverLegSprites[1] = BitmapFont.load("/diverswimlegs.bin", 0x201);
		outOfBreathSprites[0] = BitmapFont.load("/outofbreath.bin", 0x200);
		outOfBreathSprites[1] = BitmapFont.load("/outofbreath.bin", 0x201);
		airoutHeadSprite = BitmapFont.load("/airouthead.bin", 0x200);
		airoutLegsSprite = BitmapFont.load("/airoutlegs.bin", 0x200);
		octoSprites[0] = BitmapFont.load("/octo.bin", 0x0);
		octoSprites[1] = BitmapFont.load("/octo.bin", 0x1);
		piranhaSprites[0] = BitmapFont.load("/piranha.bin", 0x0);
		piranhaSprites[1] = BitmapFont.load("/piranha.bin", 0x1);
		oysterSprites[0] = BitmapFont.load("/oister.bin", 0x0);
		airPocketSprites[0] = BitmapFont.load("/airpocket.bin", 0x0);
		bubbleSprite = BitmapFont.load("/diverbubbles.bin", 0x0);
		fishSprite = BitmapFont.load("/fish.bin", 0x0);
		backgroundSprite = BitmapFont.load("/background.bin", 0x4);
		scubaSprites[0] = BitmapFont.load("/scuba.bin", 0x0);
		scubaSprites[1] = BitmapFont.load("/scuba.bin", 0x1);
		rotorSprite = BitmapFont.load("/rotor.bin", 0x0);
		lifeSprite = BitmapFont.load("/lifeindicator.bin", 0x0);
		perlSprite = BitmapFont.load("/perl.bin", 0x0);
		doorSprite = BitmapFont.load("/door.bin", 0x0);
		keySprites[0] = BitmapFont.load("/key.bin", 0x0);
		keySprites[1] = BitmapFont.load("/key.bin", 0x40);
		keySprites[2] = BitmapFont.load("/key.bin", 0x80);
		keySprites[3] = BitmapFont.load("/key.bin", 0x100);
		// Key sheet 3 is drawn as the sparkle and only its frame 0 is kept.
		keySprites[3].frames[1] = keySprites[3].frames[2] = null;
		inkSprite = BitmapFont.load("/ink.bin", 0x0);
	}
}

public final void advanceState()
{
	// Coming from the pause curtain, this opens the in-game menu (state 5), collecting garbage
	// before and after it is built.
	if(state == 2)
	{
		Main.collectGarbage();
		menu = new Menu(10);
		Main.collectGarbage();
		state = 5;
		return;
	}
	else if(!gateOpening && !isBonusLevel(levelNumber))
	{
		state = 9;
		return;
	}
	
	// Level complete: tally the score
	int delays[] = {10, 10, 10, 10};

	state = 8;
	tallyDelays = delays;
	// Converts air used into the percentage left for the tally; air 100 gives (400 - 100) * 100 /
	// 400 = 75.
	air = (400 - air) * 100 / 400;
}

public static final boolean isBonusLevel(int levelNumber)
{
	// Levels 3, 6, 9, 12 and 15 are bonus levels: a 15-second limit and no air loss while under
	// water.
	return(levelNumber == 3
		|| levelNumber == 6
		|| levelNumber == 9
		|| levelNumber == 12
		|| levelNumber == 15);
}

/**
 * Rebuilds the level from its map file. true keeps the death sequence running (air stays at 400
 * and the diver drifts up), and false gives a fresh start with full air.
 */
public final void startLevel(boolean clamp)
{
	gateOpening = false;
	mapData = null;
	// Clearing the list drops every actor from the previous run before new ones are created below.
	Actor.head = null;
	Actor.tail = null;
	for(int i=0; i < effectX.length; i++)
	{
		effectType[i] = 0;
	}
	pearls = 0;
	scrollX = scrollY = spare = spareCounter = 0;
	bubbleCountdown = 1;
	camX = camY = 0;
	horizon = Math.max(30 - camY, 0);
	// Fallback position used when the map has no start tile 28.
	posX = 1600;
	elapsedS = elapsedMS = 0;
	posY = -(100 << 5);
	velX = facing = 0;
	if(clamp)
	{
		velY = -160;
		startTime = System.currentTimeMillis();
		air = 400;
	}
	else
	{
		velY = air = deathTimer = 0;
		startTime = 0;
	}
	invulnerable = 0;
	Main.collectGarbage();
	// Relocks all sixteen lock and door tiles that an earlier run may have opened.
	for(int i=0; i < 16; i++)
	{
		tileFlags[148 + i] |= 1;
	}
	for(int i=0; i < keyTaken.length; i++)
	{
		keyTaken[i] = keyUsed[i] = 0;
	}
	for(int i=0; i < fishX.length; i++)
	{
		fishX[i] = Main.randomInt(screenWidth);
		fishY[i] = Main.randomInt(150);
	}
	for(int i=0; i < bubbleX.length; i++)
	{
		bubbleTimer[i] = 0;
	}
	try
	{
		// At deathTimer 15 the surface map is loaded in place of the level map, so the drowning
		// sequence plays out above water.
		if(levelNumber <= 32 || deathTimer != 0)
		{
			String path = (deathTimer == 15)
							? "/surface.bin"
							: "/level" + levelNumber + "0.bin";
			// Header layout: width as two little-endian bytes, 2 skipped bytes, height as one
			// byte, 19 skipped bytes, then width * height tile bytes.
			InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
			mapWidth = stream.read();
			mapWidth += stream.read() << 8;
			stream.skip(2);
			mapHeight = stream.read();
			stream.skip(19);

			int size = mapWidth * mapHeight;
			mapData = new byte[size];
			for(int i=0; i < size; i++)
			{
				mapData[i] = (byte) stream.read();
			}
			stream.close();
		}
		// Wall tiles 57, 73, 89 and 105 are replaced by neighbouring variants chosen by position.
		// For example, tile 57 at x 3, y 0 has colPhase 3 + 4 = 7, and 7 % 6 = 1 gives shift -3,
		// so it becomes tile 54.
		byte[] tileShift = {-4, -3, -2, 0, 1, 2,};
		byte[] phaseShift = { 4, 1,  2,  5, 0, 3,};
		// Spawn actors from their map markers and vary the wall tiles
		for(int y=0; y < mapHeight; y++) for(int x=0; x < mapWidth; x++)
		{
			int cell = x + y * mapWidth;
			int colPhase = x + phaseShift[y % 6];
			int rowPhase = y + phaseShift[x % 6];
			byte tile = mapData[cell];
			int X = x * 16 + 8;
			int Y = y * 16 + 8;
			switch(tile)
			{
				case 16:
					new Actor(this, X, Y, tile, null, null, hitBoxOyster, drawOffsetOyster, 20);
					break;
				case 19:
					new Actor(this, X, Y, tile, airPocketSprites, null, hitBoxAirPocket, drawOffsetAirPocket, -100);
					break;
				case 20: case 25:
					new Actor(this, X, Y, tile, piranhaSprites, Actor.frameCycleB, hitBoxPiranha, drawOffsetPiranha, 25);
					break;
				case 24: case 29: case 30:
					new Actor(this, X, Y, tile, octoSprites, Actor.frameCycleA, hitBoxOcto, drawOffsetOcto, 25);
					break;
				case 26:
					new Actor(this, X, Y, tile, oysterSprites, oysterSequence, hitBoxOyster, drawOffsetOyster, 25);
					break;

				case 28: // Player start position
					// Turns the start tile centre into the view's top-left, so the diver appears
					// at the screen centre. The camera starts there, clamped at 0.
					posX = ((X - halfScreenWidth) << 5);
					posY = ((Y - halfScreenHeight) << 5);
					camX = Math.max(posX >> 5, 0);
					camY = Math.max(posY >> 5, 0);
					horizon = Math.max(30 - camY, 0);
					break;

				case 57: mapData[cell] += tileShift[colPhase % 6]; break;
				case 73: mapData[cell] += tileShift[5 - colPhase % 6]; break;
				case 89: mapData[cell] += tileShift[5 - rowPhase % 6]; break;
				case 105: mapData[cell] += tileShift[rowPhase % 6]; break;
			}
		}
	}
	catch(Exception exc)
	{
	}
	pixelX = posX >> 5;
	pixelY = posY >> 5;
	// The scuba option switches on fast steering and adds actor type 27 at the diver's centre.
	if(Menu.cheatDone[1]) // Scuba gear option
	{
		fastMode = true;
		new Actor(this, pixelX + halfScreenWidth, pixelY + halfScreenHeight, (short) 27,
			 null, null, hitBoxScuba, null, 0);
	}
}

/**
 * Uses the first free slot. When all 20 slots are busy the effect is dropped silently. The state
 * argument seeds the param, frame and y-offset fields.
 */
public final void addEffect(short type, int x, int y, int state, BitmapFont sprite)
{
	for(int i=0; i < effectX.length; i++)
	{
		if(effectType[i] == 0)
		{
			effectType[i] = type;
			effectX[i] = x;
			effectY[i] = y;
			effectParam[i] = state;
			effectFrame[i] = state;
			effectYOffset[i] = state;
			return;
		}
	}
}

/**
 * Edges are inclusive on both boxes. With the diver's left edge at 100, a box whose right edge is
 * exactly 100 still overlaps.
 */
public static final boolean overlaps(int x1, int y1, int x2, int y2)
{
	if(hitLeft > x2)
	{
		return false;
	}
	if(hitRight < x1)
	{
		return false;
	}
	if(hitTop > y2)
	{
		return false;
	}
	if(hitBottom < y1)
	{
		return false;
	}
	return true;
}

/**
 * Pearl tile 13 is removed and counted. Key tiles 144..147 set keyTaken for key tile & 3, and the
 * key stays in the map, hidden by paint once taken.
 */
public final void collectTile(int tx, int ty)
{
	int tile = tx + ty * mapWidth;
	int tindex = mapData[tile] & 0xFF;
	if(tindex == 13) // Pick up
	{
		mapData[tile] = 0;
		pearls++;
		addEffect((short) 1, tx * 16, ty * 16, 0, tilesSprite);
		Main.playMusic(sounds[2], 1); // Pickup
	}
	if(tindex >= 144 && tindex < 148) // Key
	{
		int key = tindex & 3;
		if(keyTaken[key] == 0)
		{
			Main.playMusic(sounds[2], 1); // Pickup
			keyTaken[key] = 1;
		}
	}
}

/**
 * Advances one frame for the current state and returns exit, which is 0 while the screen should
 * continue.
 */
public final int
update()
{
	damaged = false;
	switch(state)
	{
	// The curtain falls fast: from 8000 the next value is 8000 - 8512 / 4 = 5872, and from 128 it
	// is 128 - 160 = -32. Below 32, advanceState picks what follows.
	case(1): // Level ended
	case(2): // Opening the in-game menu
		transitionTimer -= (transitionTimer + 512) / 4;
		if(transitionTimer < 32)
		{
			advanceState();
		}
		break;
	// Once the curtain passes 12 pixels, the splash plays and execution falls through into state
	// 4's growth.
	case(3): // Transition back into the game
		if(transitionTimer > (12 << 5))
		{
			Main.playMusic(sounds[4],
							1);
			state = 4;
		}
	case(4):
		// Grows by a quarter each frame, so 128 becomes 160, then 200. Once it passes screenHeight
		// + 40 pixels play resumes, and the clock is rebuilt from the frozen elapsedMS.
		transitionTimer += transitionTimer / 4;
		if(transitionTimer > (screenHeight + 40) << 5)
		{
			startTime = System.currentTimeMillis() - elapsedMS;
			movingRight = movingLeft = movingUp = movingDown = false;
			state = 0;
		}
		break;
	case(0): // Main game
		animFrame = frame;

		// Collects from the 3 x 2 tiles around the diver's centre, offset 16 pixels left and 10
		// up.
		int cX = ((pixelX + halfScreenWidth) - 16) / 16;
		int cY = ((pixelY + halfScreenHeight) - 10) / 16;
		collectTile(cX, cY);
		collectTile(cX + 1, cY);
		collectTile(cX + 2, cY);
		collectTile(cX, cY + 1);
		collectTile(cX + 1, cY + 1);
		collectTile(cX + 2, cY + 1);
		int index = mapData[((pixelX + halfScreenWidth) / 16)
							+ ((pixelY + halfScreenHeight) / 16) * mapWidth]
					& 0xFF;
		int flags = tileFlags[index];
		// Tile 18 under the centre ends the level as a success while the diver still has air.
		if(index == 18 && air < 400)
		{
			gateOpening = true;
			state = 1;
			Main.playMusic(sounds[4], 1); // Splash
		}
		boolean pL = false, pU = false;
		// Steering eases velocity toward ±512. From velX 0 with divide 5, moving right gives 102,
		// then 184, and so on. Both horizontal keys set pL and both vertical keys set pU.
		if(air < 400 && state == 0)
		{
			if(movingLeft == true)
			{
				velX -= (velX - (-512)) / (fastMode ? 3 : divide);
				pL = true;
			}
			if(movingRight == true)
			{
				velX += (512 - velX) / (fastMode ? 3 : divide);
				pL = true;
			}
			if(movingUp == true)
			{
				velY -= (velY - (-512)) / (fastMode ? 3 : divide);
				pU = true;
			}
			if(movingDown == true)
			{
				velY += (512 - velY) / (fastMode ? 3 : divide);
				pU = true;
			}
		}

		// Currents
		boolean smallDrift = ((flags & 0x100) == 0x100);
		boolean bigDrift = ((flags & 0x200) == 0x200);

		if((flags & 0x40) == 0x40) // Horizontal current
		{
			velX += smallDrift ? (bigDrift ? 120 : 60) : -(bigDrift ? 120 : 60);
		}
		if((flags & 0x80) == 0x80) // Vertical current
		{
			velY += smallDrift ? (bigDrift ? 120 : 60) : -(bigDrift ? 120 : 60);
		}

		// With no horizontal input, velX decays by 32 per frame toward 0 without crossing it.
		if(pL == false)
		{
			if(velX > 0) velX = Math.max(velX - 32, 0);
			if(velX < 0) velX = Math.min(velX + 32, 0);
		}

		// The death sequence plays the sound at step 1, reloads onto the surface map at 15 and
		// lowers the curtain at 50, which advanceState turns into failure. Meanwhile velY is
		// pushed upward until it is above -64.
		if(air == 400 || deathTimer > 0)
		{
			deathTimer++;
			if(deathTimer == 1) Main.playMusic(sounds[0], 1); // Player death
			else if(deathTimer == 15) startLevel(true);
			else if(deathTimer == 50)
			{
				state = 1;
				Main.playMusic(sounds[4], 1); // Splash
			}
			if(velY > -(64)) velY -= 38;
		}
		else if(pU == false)
		{
			// With no vertical input, rising slows toward 0. Otherwise velY is set to at least 64,
			// so an idle diver sinks 2 pixels per frame.
			if(velY < 0)
			{
				velY = Math.min(velY + 32, 0);
			}
			else
			{
				velY = Math.max(velY - 32, 64);
			}
		}
		if(velX >  (512)) velX =  (512);
		if(velX < -(512)) velX = -(512);
		if(velY >  (512)) velY =  (512);
		if(velY < -(512)) velY = -(512);
		posX += velX;
		posY += velY;

		pixelX = posX >> 5;
		pixelY = posY >> 5;
		// The counts gather which probes hit wall tiles. A tile counts only when it is solid and
		// blocks in that axis.
		int leftHits = 0, rightHits = 0, upHits = 0, downHits = 0;
		for(int i=0; i < bodyProbeX.length; i++)
		{
			int indexX = ((pixelX + halfScreenWidth) - 32) + bodyProbeX[i];
			int indexY = ((pixelY + halfScreenHeight) - 32) + bodyProbeY[i];
			int probeTile = mapData[(indexX / 16) + (indexY / 16) * mapWidth] & 0xFF;
			int activeFlags = tileFlags[probeTile];
			if((activeFlags & 1) == 1) // acts as wall
			{
				int info = bodyProbeFlags[i];
				if((activeFlags & 2) == 2) // hits horiz., keyhole test
				{
					if((info & 1) == 1) leftHits++;
					if((info & 4) == 4) rightHits++;
					// Touching a lock while holding its key marks the key used and clears the
					// solid bit on tiles 148 + key, +4, +8 and +12. The lock and door tiles of
					// that colour then stop blocking for the rest of the level.
					if((activeFlags & 0x4000) == 0x4000)
					{
						int key = probeTile & 3;
						if(keyTaken[key] == 1)
						{
							keyUsed[key] = 1;
							tileFlags[148 + key + 0 ] &= ~1;
							tileFlags[148 + key + 0 + 4] &= ~1;
							tileFlags[148 + key + 0 + 8] &= ~1;
							tileFlags[148 + key + 0 + 12] &= ~1;
							Main.playMusic(sounds[1], 1); // Open
						}
					}
				}
				if((activeFlags & 4) == 4) // hits vert.
				{
					if((info & 0x2) == 0x2) upHits++;
					if((info & 0x8) == 0x8) downHits++;
				}
			}
		}
		// Snaps the body out to the next tile edge. With sprite left edge L and (L + 15) & 15 = 5,
		// posX moves right by 11 pixels, so probe x 15 lands on a tile boundary. The other three
		// cases mirror this for their probe rows.
		if(leftHits > 1 && velX < 0) // Push out of the wall
		{
			velX = 0;
			posX += ((16 - ((((pixelX + halfScreenWidth) - 32) + 15) & 15)) << 5);
		}
		if(rightHits > 1 && velX > 0)
		{
			velX = 0;
			posX -= (((((pixelX + halfScreenWidth) - 32) + 49) & 15) << 5);
		}
		if(upHits > 1 && velY < 0)
		{
			velY = 0;
			posY += ((16 - ((((pixelY + halfScreenHeight) - 32) + 20) & 15)) << 5);
		}
		if(downHits > 1 && velY > 0)
		{
			velY = 0;
			posY -= (((((pixelY + halfScreenHeight) - 32) + 41) & 15) << 5);
		}

		pixelX = posX >> 5;
		pixelY = posY >> 5;

		// The camera looks ahead 12 frames of motion (16 pixels per frame at the cap, so 192
		// pixels). It closes 1/8 of the gap per frame, rounded up, and is clamped to the map
		// edges.
		int targetX = pixelX + (velX >> 5) * 12;
		int targetY = pixelY + (velY >> 5) * 12;
		if(camX < targetX)
		{
			camX = Math.min(camX + (targetX - camX + 7) / 8, (15 + (mapWidth - viewTilesW) * 16));
		}
		else if(camX > targetX)
		{
			camX = Math.max(camX - (camX - targetX + 7) / 8, 0);
		}
		if(camY < targetY)
		{
			camY = Math.min(camY + (targetY - camY + 7) / 8, (15 + (mapHeight - viewTilesH) * 16));
		}
		else if(camY > targetY)
		{
			camY = Math.max(camY - (camY - targetY + 7) / 8, 0);
		}

		// From deathTimer 15 the view is pinned to the surface map's top-left with the surface
		// line at 80.
		if(deathTimer >= 15)
		{
			camX = 0;
			camY = 0;
			horizon = 80;
		}
		else
		{
			horizon = Math.max(30 - camY, 0);
		}

		// Parallax: the background strip and fish scroll at 1/4 horizontal and 1/6 vertical camera
		// speed.
		scrollX = (camX / 4);
		scrollY = (camY / 6);
		// At or above the surface the diver is held on the line and air refills 5 per frame. Under
		// water, air rises by 1 per frame, so full air lasts 400 frames; bonus levels skip this
		// rise.
		if(pixelY - camY + halfScreenHeight <= horizon)
		{
			pixelY = horizon + camY - halfScreenHeight;
			posY = pixelY << 5;
			air = Math.max(air - (5), 0);
		}
		else if(!bonusLevel)
		{
			air = Math.min(air + 1, 400);
		}
		// Fish swim 1 pixel left per frame in parallax space and reappear off the right edge at a
		// new random height.
		for(int i=0; i < fishX.length; i++)
		{
			if(--fishX[i] < scrollX - 10)
			{
				fishX[i] = scrollX + screenWidth;
				fishY[i] = Main.randomInt(150);
			}
		}
		// A bubble rises 2 pixels per frame while its timer is above its sway step, it is below y
		// 30 and it is not in a solid tile. Because the step wraps at 18, timers above 17 end only
		// at y 30 or a wall.
		for(int i=0; i < bubbleX.length; i++)
		{
			if(bubbleTimer[i] > bubbleFrame[i] && bubbleY[i] > 30 && (tileFlags[mapData[(bubbleX[i] / 16) + (bubbleY[i] / 16) * mapWidth] & 0xFF] & 1) == 0)
			{
				bubbleY[i] -= 2;
				bubbleFrame[i] = (bubbleFrame[i] + 1) % bobOffsets.length;
			}
			else
			{
				bubbleTimer[i] = 0;
			}
		}
		// Every 2..6 frames, one free bubble starts at the diver's mouth for its facing and gets a
		// lifetime of 10..29.
		if(deathTimer == 0 && --bubbleCountdown < 1)
		{
			bubbleCountdown = 2 + Main.randomInt(5);
			for(int j=0; j < bubbleX.length; j++)
			{
				if(bubbleTimer[j] == 0)
				{
					bubbleX[j] = (pixelX + (fastMode ? fastBubbleOffsetsX[facing] : bubbleOffsetsX[facing]) - 32) + halfScreenWidth;
					bubbleY[j] = ((pixelY + (fastMode ? 41 : 12) - 32) + halfScreenHeight);
					bubbleFrame[j] = 0;
					bubbleTimer[j] = 10 + Main.randomInt(20);
					break;
				}
			}
		}
		hitLeft = (pixelX + hitBoxDiver[facing][0]) - 32 + halfScreenWidth;
		hitTop = (pixelY + hitBoxDiver[facing][1]) - 32 + halfScreenHeight;
		hitRight = hitLeft + hitBoxDiver[facing][2];
		hitBottom = hitTop + hitBoxDiver[facing][3];

		// An actor's positive result is damage, adding air and granting invulnerability. A
		// negative result is refilled air, taken even while invulnerable but not while dying.
		for(Actor actor = Actor.head; actor != null; actor = actor.next)
		{
			int airCost = actor.update(frame);
			if(airCost > 0)
			{
				if(invulnerable == 0)
				{
					invulnerable += 4;
					prevAir = air;
					airHitTimer = 5;
					air = Math.min(air + airCost, 400);
					damaged = true;
					Main.playMusic(sounds[5], 1); // Hit
				}
			}
			else if(airCost < 0 && deathTimer == 0)
			{
				prevAir = air;
				airHitTimer = 5;
				air = Math.max(air + airCost, 0);
				deathTimer = 0;
				Main.playMusic(sounds[2], 1); // Pickup
			}
		}
		int effectCount = effectX.length;
		for(int i=0; i < effectCount; i++)
		{
			short eType = effectType[i];
			if(eType == 0)
				continue;
			boolean remove = false, hurt = false;
			effectFrame[i]++;
			switch(effectType[i])
			{
			// Ink moves eType pixels per frame, so -5 goes left and 5 right. Hitting a solid tile
			// or the diver turns it into the fading type 3, and a lookup outside the map removes
			// it.
			case(-5): // Ink
			case(5):
				effectX[i] += eType;
				effectYOffset[i] = wobbleTable[effectFrame[i] % wobbleTable.length];
				try
				{
					if((tileFlags[mapData[(effectX[i] + 11) / 16 + (effectY[i] + 15) / 16 * mapWidth] & 0xFF] & 1) == 1)
					{
						effectType[i] = 3;
						effectFrame[i] = 0;
					}
					if(overlaps(effectX[i] + 8, effectY[i] + effectYOffset[i] + 8, effectX[i] + 21, effectY[i] + effectYOffset[i] + 21))
					{
						effectType[i] = 3;
						effectFrame[i] = 0;
						hurt = true;
					}
				}
				catch(Exception exc)
				{
					remove = true;
				}
				break;
			// The frame advances twice per update, stepping through the {dx, dy} pairs. The effect
			// is removed after 25 updates, when it reaches the table length of 50.
			case(1): // Collected pearl
				effectFrame[i]++;
				if(effectFrame[i] >= splashOffsets.length) remove = true;
				break;
			// Shot coordinates are in 1/32 pixel and move along the angle in effectParam. Leaving
			// the map or hitting a wall removes the shot, and hitting the diver also hurts.
			case(2): // Pearl shots
				effectX[i] += Actor.cos(effectParam[i]) * 8;
				effectY[i] += Actor.sin(effectParam[i]) * 8;
				int x = effectX[i] >> 5;
				int y = effectY[i] >> 5;
				try
				{
					if((tileFlags[mapData[((x / 16) + (y / 16) * mapWidth)] & 0xFF] & 1) == 1) remove = true;
				}
				catch(Exception exc)
				{
					remove = true;
				}
				if(overlaps(x - 4, y - 4, x + 4, y + 4))
				{
					remove = true;
					hurt = true;
				}
				break;
			case(3): // Ink fading out
				if(effectFrame[i] == 3)
				{
					remove = true;
				}
				break;
			}
			if(remove)
			{
				effectType[i] = 0;
			}
			if(hurt && invulnerable == 0)
			{
				invulnerable += 4;
				prevAir = air;
				airHitTimer = 5;
				air = Math.min(air + 20, 400);
				Main.playMusic(sounds[5], 1); // Hit
				damaged = true;
			}
		}
		// Hazard checks only cover tiles in view. Wave tiles hurt and push the diver out; tiles
		// flagged 0x1000 hurt through the corner box chosen by tile.
		int stX = camX / 16;
		int stY = camY / 16;
		for(int Y=0; Y < viewTilesH; Y++) for(int X=0; X < viewTilesW; X++)
		{
			int tile = mapData[X + stX + (Y + stY) * mapWidth] & 0xFF;
			int Flags = tileFlags[tile];
			if(tile >= 112 && tile < 144)
			{
				int part = waveTable.length * (tile & 3) / 4;
				byte val = waveTable[(animFrame + part) % waveTable.length];
				int bdX = (X * 16 + camX) & 0xfff0;
				int bdY = (Y * 16 + camY) & 0xfff0;
				bdY -= 4;
				if(tile >= 128) bdY -= (val - 8);
				if(overlaps(	bdX, bdY,
								bdX + 16, bdY + (16 + val)))
				{
					if(invulnerable == 0)
					{
						invulnerable += 4;
						prevAir = air;
						airHitTimer = 5;
						air = Math.min(air + 60, 400);
						Main.playMusic(sounds[5], 1); // Hit
						damaged = true;
						velX = velY = 0;
					}
					// + and - bind tighter than <<, so the whole pixel row expression is converted
					// to fixed point. Upper waves (128 and above) push the diver above the row and
					// lower waves push below it.
					if(tile >= 128) posY = (Y + stY) * 16 - 14 - halfScreenHeight << 5;
					else posY = (Y + stY) * 16 + 39 - halfScreenHeight << 5;
				}
			}
			else if((Flags & 0x1000) == 0x1000) // Firing corners
			{
				int bdX = (X * 16 + camX) & 0xfff0;
				int bdY = (Y * 16 + camY) & 0xfff0;
				int type = 0;

				switch(tile)
				{
				case(52): type = 0; break;
				case(68): type = 1; break;
				case(84): type = 2; break;
				case(100): type = 3; break;
				}
				if(invulnerable == 0 && overlaps(	(bdX + cornerHitBoxes[type][0]),
													(bdY + cornerHitBoxes[type][1]),
													(bdX + cornerHitBoxes[type][2]),
													(bdY + cornerHitBoxes[type][3])))
				{
					invulnerable += 4;
					prevAir = air;
					airHitTimer = 5;
					air = Math.min(air + 25, 400);
					Main.playMusic(sounds[5], 1); // Hit
					damaged = true;
				}
			}
		}
		// A pause request goes straight to the menu. applyInitialState = false makes releaseKey
		// swallow the next FIRE release.
		if(Main.paused)
		{
			Main.paused = false;
			state = 2;
			applyInitialState = false;
			advanceState();
			break;
		}
		elapsedMS = System.currentTimeMillis() - startTime;
		break;
	}
	// On any exit code the map and actor list are released before returning.
	if(exit != 0)
	{
		mapData = null;
		Actor.head = null;
		Actor.tail = null;
	}
	return exit;
}

/**
 * Minutes are unpadded and seconds are padded to two digits; 125 gives "2:05".
 */
public final String formatTime(long seconds)
{
	long sec = seconds % 60;
	long minutes = seconds / 60;
	return(""
			+ minutes
			+ ":"
			+ ((sec < 10) ? "0" : "")
			+ sec);
}

/**
 * Draws a bordered 70-pixel bar at the top right. The first fill runs 0..gL, a second colour
 * covers the rest, and a third colour overlays from pointerX to the end. A negative gL draws a
 * thinner bar at y 18 with gL taken from pointerX.
 */
private void drawMeter(Graphics g, int gL, int pointerX)
{
	int x = screenWidth - 78;
	int y;
	int h;
	if(gL < 0)
	{
		gL = pointerX;
		y = 18;
		h = 2;
	}
	else
	{
		y = 4;
		h = 4;
	}
	g.setColor(11316396);
	g.fillRect(x + 1,		y,				72,		1);
	g.fillRect(x + 1,		y + (4 + h),	72,		1);
	g.fillRect(x,			y + 1,			1,		h + 3);
	g.fillRect(x + (75-2),	y + 1,			1,		h + 3);

	g.setColor(16777215);
	g.drawRect(x + 1,		y + 1,	72 - 1,	h + 2);

	g.setColor(15505996);
	g.fillRect(x + 2,		y + 2,	70,	1);

	g.setColor(10027008);
	g.fillRect(x + (2),		y + 3,	gL,		h);
	g.setColor(13391104);
	g.fillRect(	x + (2+gL),
				y + 3,
				70 - (gL),
				h );

	g.setColor(16776960);
	g.fillRect(	x + (2+pointerX),
				y + 3,
				70 - (pointerX),
				h );
}

/**
 * Draws the current state. Layers are drawn back to front, so later layers (tiles, HUD, curtain)
 * cover earlier ones.
 */
public final void
paint(Graphics g)
{
	switch(state)
	{
	case(0): // In-game
	case(1):
	case(2):
	case(3):
	case(4):
	{
		// Sea colour band from the surface down to the parallax background strip, which is tiled
		// horizontally from scrollX, then deep water fill below it.
		int v = 150 - scrollY;
		g.setColor(0, 222, 214);
		g.fillRect(0, horizon, screenWidth, v);
		for(int x = 0 - (scrollX % backgroundSprite.imageWidth); x < screenWidth; x += backgroundSprite.imageWidth)
		{
			backgroundSprite.drawFrame(g, 0, x, v);
		}
		v += backgroundSprite.imageHeight;
		g.setColor(4,	150,	180);
		g.fillRect(0, v, screenWidth, screenHeight - v);

		for(int i=0; i < fishX.length; i++)
		{
			fishSprite.drawFrame(g, i & 1, fishX[i] - scrollX, fishY[i] - scrollY);
		}
		g.setColor(163,	255,	255);
		g.fillRect(0, 0, screenWidth, horizon);
		
		for(int j=0; j < bubbleX.length; j++)
		{
			if(bubbleTimer[j] > 0)
			{
				bubbleSprite.drawFrame(g,
										j & 1,
										bubbleX[j] - (bobOffsets[bubbleFrame[j]]) - camX,
										bubbleY[j] - camY);
			}
		}
		// Actors and effects draw in world pixels, so the graphics origin is shifted by the camera
		// around them and restored afterwards.
		g.translate(-camX, -camY);
		for(Actor actor = Actor.head; actor != null; actor = actor.next)
		{
			actor.draw(g, animFrame);
		}
		g.translate(camX, camY);
		int diverX = ((pixelX - camX) - 32) + halfScreenWidth;
		int diverY = ((pixelY - camY) - 32) + halfScreenHeight;
		if(deathTimer > 0)
		{
			diverY += 10;
			airoutHeadSprite.drawFrame(g, 0, diverX, diverY);
			airoutLegsSprite.drawFrame(g,
										animFrame & 1,
										diverX,
										diverY);

		}
		else if(invulnerable > 0 || air > (400 - 80))
		{
			if(invulnerable > 0) invulnerable--;
			outOfBreathSprites[facing].drawFrame(g,
												animFrame & 1,
												diverX, diverY);
		}
		else
		{
			diverHeadSprites[facing].drawFrame(g,
												fastMode
												? 2
												: (animFrame % 5),
												diverX,	diverY);
			diverLegSprites[facing].drawFrame(g,
												fastMode
												? 2
												: (animFrame % 5),
												diverX,	diverY);
		}
		g.translate(-camX, -camY);

		int eC = effectX.length;
		for(int i=0; i < eC; i++)
		{
			switch(effectType[i])
			{
			case(-5):	// Ink
			case(5):
				inkSprite.drawFrame(g, 0, effectX[i], effectY[i] + effectYOffset[i]);
				break;
			case(1):	// Collected pearl
				// Even effectFrame values read the dx and dy of the current pair.
				tilesSprite.drawFrame(g, 15, effectX[i] + splashOffsets[effectFrame[i]], effectY[i] + splashOffsets[effectFrame[i] + 1]);
				break;
			case(2): // Pearl shots
				perlSprite.drawFrame(g, effectFrame[i] % 5, (effectX[i] >> 5) - 6, (effectY[i] >> 5) - 6);
				break;
			case(3):	// Ink fading out
				int x = effectX[i];
					int y = effectY[i] + effectYOffset[i];
					inkSprite.drawFrame(g, effectFrame[i], x, y);
					if(effectFrame[i] == 2)
					{
						inkSprite.drawFrame(g, 2, x, y);
						inkSprite.drawFrame(g, 3, x, y);
						inkSprite.drawFrame(g, 4, x, y);
						inkSprite.drawFrame(g, 5, x, y);
						inkSprite.drawFrame(g, 6, x, y);
						inkSprite.drawFrame(g, 7, x, y);
					}
				break;
			}
		}
		g.translate(camX, camY);

		// Level draw cycle
		int scX = camX & 15;
		int scY = camY & 15;
		int stX = camX / 16;
		int stY = camY / 16;
		for(		int Y=0; Y < viewTilesH; Y++)
		{
			for(	int X=0; X < viewTilesW; X++)
			{
				int tile = mapData[X + stX + (Y + stY) * mapWidth] & 0xFF;

				int bdX = (X << 4) - scX;
				int bdY = (Y << 4) - scY;
				int flags = tileFlags[tile];
				// Wave tiles stretch with the wave table. Lower waves draw frame 12 clipped into
				// the shortened strip and frame 11 above it; top waves draw frame 12 clipped to
				// the rise and frame 10 shifted down.
				if(tile >= 112 && tile < 144)
				{
					int part = waveTable.length * (tile & 3) / 4;

					byte val = waveTable[(animFrame + part) % waveTable.length];
					int dX = bdX;
					int dY;
					int dW = 16;
					int dH = 16 + val;
					if(tile >= 128)
					{
						dY = bdY - val;
						g.setClip(0, bdY + 16 - val, screenWidth, val);
						tilesSprite.drawFrame(g, 12, bdX, bdY + 16 - val);
						g.setClip(0, 0, screenWidth, screenHeight);
						tilesSprite.drawFrame(g, 11, bdX, bdY - val);
					}
					else
					{
						// top water
						dY = bdY;
						if(val > 0)
						{
							int h = val;
							g.setClip(0, dY, screenWidth, h);
							tilesSprite.drawFrame(g, 12, bdX, dY);
						}
						g.setClip(0, dY, screenWidth, dH);
						tilesSprite.drawFrame(g, 10, bdX, dY + val);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				else
				{
					// Tiles flagged 0x10 and 0x20 show their neighbour for half of every four
					// frames; tile 8 and tile 9 swap opposite each other.
					if((flags & 0x10) == 0x10) // Animates to the next tile
					{
						if((animFrame & 3) > 1) tile++;
					}
					if((flags & 0x20) == 0x20) // Animates to the previous tile
					{
						if((animFrame & 3) > 1) tile--;
					}
					if(tile == 0xd) tile += animOffsets[(animFrame + ((X + stX) & 0x7) + ((Y + stY) & 0x7)) % animOffsets.length];
					if((flags & 0x8) == 0x0) // Plain tile
					{
						// Plain tiles pick a sheet by range. Below 32 use the tile sheet; from 32
						// a corner sheet is chosen by (tile - 32) / 2 with the frame from parity.
						// After that come the left, left-alt, bottom and bottom-alt sheets in
						// blocks of 16.
						if(tile < 144)
						{
							if(tile < 32)
							{
								tilesSprite.drawFrame(g, tile, bdX, bdY);
							}
							else if(tile < 32 + 12)
							{
								cornerSprites[(tile - 32) / 2].drawFrame(g, tile & 1, bdX, bdY);
							}
							else if(tile < 32 + 28)
							{
								leftSprite.drawFrame(g, tile - 32 - 12, bdX, bdY);
							}
							else if(tile < 32 + 44)
							{
								leftSpriteAlt.drawFrame(g, tile - 32 - 28, bdX, bdY);
							}
							else if(tile < 32 + 60)
							{
								bottomSprite.drawFrame(g, tile - 32 - 44, bdX, bdY);
							}
							else
							{
								bottomSpriteAlt.drawFrame(g, tile - 32 - 60, bdX, bdY);
							}
						}
						else // Keys, locks and doors
						{
							// Keys bob while not taken, and every eighth frame shows the sparkle
							// sheet. Keyholes disappear once used.
							int keyIndex = tile & 3;
							if(tile < 152) // Keys and locks
							{
								if(tile < 148) // Key
								{
									if(keyTaken[keyIndex] == 0)
									{
										keySprites[(frame & 7) == 0
													// Star
													? 3
													: keyIndex].drawFrame(g,
																		0,
																		bdX,
																		bdY + bobOffsets[frame % bobOffsets.length]);
									}
								}
								else // Key hole
								{
									if(keyUsed[keyIndex] == 0)
									{
										keySprites[keyIndex].drawFrame(g,
																		1,
																		bdX,
																		bdY);
									}
								}
							}
							else // Door
							{
								// Doors use two frames per group of four tiles, with the open
								// frame when the key is used. Tile 157 gives (5 & 0xffc) / 2 = 2,
								// plus keyUsed.
								int dFrame =	((tile - 152) & 0xffc) / 2;
								int part =		dFrame						+	keyUsed[keyIndex];
								doorSprite.drawFrame(g, part, bdX, bdY);
							}
						}
					}
					else // Bubble sources
					{
						// Ind steps 0, 0, 1, 1, 2, 2, 4, 4, 5, 5, 6, 6 over 12 frames. This skips
						// 3, so the bubble visits the variants 53..55 and 57..59 produced by
						// startLevel's tile shift, and scPos wiggles it by 8 pixels.
						if((flags & -32768 /* 1<<15 */) == -32768)
						{
							int posPos = frame % 12;
							int Ind = posPos >> 1;
							int scPos = frame % 2;
							if(Ind > 2) Ind++;

							if(tile == 53 + Ind)	bubbleSprite.drawFrame(g, 1, bdX + (scPos << 3),				bdY + 8	);
							if(tile == 69 + Ind)	bubbleSprite.drawFrame(g, 1, bdX + ((2 - scPos) << 3),		bdY + 8	);
							if(tile == 85 + Ind)	bubbleSprite.drawFrame(g, 1, bdX + 8,						bdY + ((2 - scPos) << 3));
							if(tile == 101 + Ind)	bubbleSprite.drawFrame(g, 1, bdX + 8, 						bdY + (scPos << 3));
						}
					}
				}
			}
		}

		// Mini-map of solid tiles up to 12 tiles around the diver, 2 pixels per tile, with the
		// diver's cell blinking.
		if(deathTimer == 0)
		{
			int rS = 12;
			int mX = Math.max(((pixelX + halfScreenWidth) + (16 / 2)) / 16	-	rS,	0);
			int mY = Math.max(((pixelY + halfScreenHeight) + (16 / 2)) / 16	-	rS,	0);
			int mW = Math.min(mX + (rS * 2),								(mapWidth - 1))		- mX;
			int mH = Math.min(mY + (rS * 2),								(mapHeight - 1))	- mY;

			g.setColor(0);

			Image IM = bubbleSprite.frames[2];
			int cW = 2;
			int cH = 2;
			for(int Y=0; Y < mH; Y++)
			{
				for(int X=0; X < mW; X++)
				{
					int tFlags = tileFlags[mapData[X + mX + ((Y + mY) * mapWidth)] & 0xFF];

					if((tFlags & 1) == 1) g.drawImage(IM, 4 + X * cW, 4 + Y * cH, Graphics.LEFT | Graphics.TOP);
				}

			}

			g.drawRect(3, 3, (mW * cW) + 1, (mH * cH) + 1);
			int rX = ((pixelX + halfScreenWidth) + (16 / 2)) / 16 - mX;
			int rY = ((pixelY + halfScreenHeight) + (16 / 2)) / 16 - mY;
			g.setColor(((animFrame & 3) > 1)
										? 0xff0000
										: 0xffffff);
			g.fillRect(4 + rX * cW,	4 + rY * cH,	cW,	cH);
		}

		// Above 320 air the meter flashes full for four of every eight frames. Otherwise the third
		// fill starts at the current air and the first fill shows prevAir while airHitTimer runs.
		int dW = 0, dC = 0;

		if(air > (400 - 80)
		&& (animFrame & 7) <= 3
		&& deathTimer <= 0)
		{
			dW = 70;
			dC = 70;
		}
		else
		{
			dW = air * 70 / 400;
			if(airHitTimer > 0)
			{
				airHitTimer--;
				dC = prevAir * 70 / 400;
			}
			else
			{
				dC = dW;
			}
		}
		drawMeter(g, dC, dW);

		for(int i = 0 ; i < lives; i++)
		{
			lifeSprite.drawFrame(g, 0, screenWidth - 15 - i * (12 + 1), 31);
		}
		// Taken keys are packed right to left in the order they were collected.
		int allowed = 0;
		for(int i = 0; i < keyTaken.length; i++)
		{
			if(keyTaken[i] == 1)
			{
				keySprites[i].drawFrame(g,
										2,
										screenWidth - 1 - 12 - allowed++ * (8 + 1),
										43);
			}
		}
		if(state == 0)
		{
			elapsedS = (System.currentTimeMillis() - startTime) / 1000;
		}

		// Running out of time lowers the curtain. advanceState then treats it as failure unless
		// the level is a bonus or gateOpening is set.
		if(elapsedS >= timeLimit)
		{
			state = 1;
		}
		Main.drawText(g,
						formatTime(timeLimit - elapsedS),
						screenWidth - 34,
						18);
		// Black bars close over 14 steps and reopen by step 28. At deathTimer 7 with
		// halfScreenHeight 160, each bar is 160 * 7 / 14 = 80 pixels.
		if(deathTimer > 0)
		{
			final int deathValue = 14;
			int min = (deathTimer > deathValue)
						? Math.max(0, (deathValue * 2) - deathTimer)
						: deathTimer;
			int y = (halfScreenHeight * min) / deathValue;
			g.setColor(0);
			g.fillRect(0,						0,					screenWidth,	y);
			g.fillRect(0,		(screenHeight - y),					screenWidth,	y);
		}
		if(state != 0)
		{
			// The curtain top sits 23 pixels above the timer's position, and its bubbles ride with
			// it.
			int offY = (transitionTimer >> 5) - 40;
			g.setColor(13209);
			g.fillRect(0, Math.max(offY + 17, 0), screenWidth, screenHeight);
			for(int i=0; i < transitionBubbleX.length; i++)
			{
				int bX = wobbleTable[(i * 2 + frame) % wobbleTable.length];
				int bY = wobbleTable[(i * 3 + frame) % wobbleTable.length];
				airPocketSprites[0].drawFrame(g, 0, transitionBubbleX[i] - 9, (transitionBubbleY[i] - 9) + offY + bX);
				airPocketSprites[0].drawFrame(g, 1, transitionBubbleX[i] + 2, (transitionBubbleY[i] - 8) + offY + bY);
			}
		}
		break;
	}
	case(5): // Ingame menu
	{
		int usage = menu.update();
		menu.paint(g);
		menu.tick++;
		// Menu result 12 resumes through the rising curtain. Result 13 makes update return exit 2.
		if(usage == 12) // Finished with it
		{
			Main.collectGarbage();
			menu = null;
			Main.collectGarbage();
			state = 3;
			Main.paused = false;
			transitionTimer = 128;
		}
		if(usage == 13) // Quit or abort
		{
			exit = 2;
		}
		break;
	}
	case(6): // Loading screen
	{
		g.setColor(13209);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String text = loadingText + " " + Main.progress + "%";
		if(Main.progress == 100)
		{
			// Once loading completes, the time limit is set: 15 seconds on bonus levels, otherwise
			// 420.
			bonusLevel = isBonusLevel(levelNumber);
			timeLimit = bonusLevel
						? 15		// 15 seconds
						: 420;		// 7 minutes
			state = 7;
		}
		Main.drawText(g,
						text,
						-1024,
						screenHeight / 2);
		break;
	}
	// The failure text depends on whether time ran out. Execution then falls through to the shared
	// text drawing below.
	case(9): // Level failed
		if(textLines == null)
		{
			textLines = Main.wrapText(Main.readTextResource(null, 23) + "\n\n" + Main.readTextResource(null,
				(elapsedS >= timeLimit) ? 22 : 21),
				screenWidth);
			lineX = Menu.centerOffsets(textLines);
		}
	case(7): // Level intro
		if(state == 7 && textLines == null)
		{
			textLines = Main.wrapText(Main.readTextResource(null, 32 + levelNumber - 1) + "\n\n\n",
								screenWidth);
			textLines[textLines.length - 1] = Main.readTextResource(null, 28) + " " + formatTime(timeLimit);
			lineX = Menu.centerOffsets(textLines);
		}
		// An index past the last line means no line gets the highlight marker.
		highlightLine = 100;
	case(8): // End of level scoring
	{
		if(state == 8)
		{
			int ET = timeLimit;
			if(textLines == null)
			{
				textLines = Main.wrapText(Main.readTextResource(null, 17) + "\n\n\n\n\n\n\n",
									screenWidth);
				timeLabel =	Main.readTextResource(null, 15);
				airLabel =	Main.readTextResource(null, 20);
				scoreLabel =	Main.readTextResource(null, 16);
			}
			else
			{
				// Keeps pick within 1..20, so each tally step moves more of what remains; pick 1
				// moves all of it.
				frame %= 20;
			}
			highlightLine = textLines.length - 5;
			textLines[highlightLine] = "   " + pearls;
			textLines[textLines.length - 4] = timeLabel + " " + formatTime(ET - elapsedS);
			textLines[textLines.length - 3] = airLabel + " " + air + "%";
			textLines[textLines.length - 1] = scoreLabel + " " + score;
			lineX = Menu.centerOffsets(textLines);

			int pick = 20 - frame;
			if(tallyDelays[0] > 0)
			{
				tallyDelays[0]--;
				frame = 0;
			}
			else if(pearls > 0)
			{
				// Integer division moves nothing until pick is at or below the remainder; 10
				// pearls with pick 5 moves 2. Each pearl scores 20, each second 5 and each air
				// percent 2.
				int v = pearls / pick;
				pearls -= v;
				score += v * 20;
			}
			else if(tallyDelays[1] > 0)
			{
				tallyDelays[1]--;
				frame = 0;
			}
			else if(elapsedS < ET)
			{
				int v = (int) (ET - elapsedS) / pick;
				elapsedS += v;
				score += v * 5;
			}
			else if(tallyDelays[2] > 0)
			{
				tallyDelays[2]--;
				frame = 0;
			}
			else if(air > 0)
			{
				int v = air / pick;
				air -= v;
				score += v * 2;
			}
			else if(tallyDelays[3] > 0)
			{
				tallyDelays[3]--;
				frame = 0;
			}
		}

		g.setColor(13209);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Vertically centres the text block, 20 pixels per line.
		int y = (	screenHeight - textLines.length * 20 + 4 - Main.font.imageHeight) / 2;
		for(int line = 0; line < textLines.length; line++)
		{
			if(highlightLine == line)
			{
				tilesSprite.drawFrame(g, 14,	lineX[line],	y - 3);
			}
			Main.drawText(g, textLines[line], lineX[line], y);
			y += 20;
		}

		// The prompt blinks once the tally has drained air, or whenever no tally is running.
		if((tallyDelays == null || air == 0) && (frame & 7) > 3)
		{
			Main.drawText(g,
							Menu.footerText,
							Menu.footerX,
							screenHeight - Main.font.imageHeight);
		}
		break;
	}
	// Restarts the level behind the rising curtain, reloading sprites only where they are missing
	// and starting with full air.
	case(10): // Restart the level
		state = 3;
		Main.paused = false;
		transitionTimer = 128;
		textLines = null;
		lineX = null;
		loadSprites();
		startLevel(false);
		break;
	}
}




 /**
  *  CONTROL HANDLER
  */

public final void setMovement(boolean aL, boolean aR, boolean aU, boolean aD)
{
	// Only sets flags, never clears them; releaseKey does the clearing. Ignored while drowning or
	// outside play. When left and right both press in one call, right decides the facing.
	if(air < 400 && state == 0)
	{
		if(aL)
		{
			movingLeft = true;
			facing = 1; // 0 = right, 1 = left
		}
		if(aR)
		{
			movingRight = true;
			facing = 0;
		}
		if(aU)movingUp = true;
		if(aD)movingDown = true;
	}
}

/**
 * Diagonal number keys add both of their directions and keep the others. FIRE passes the current
 * flags back, which can only refresh facing.
 */
public final void
pressKey(int key, int act)
{
	switch(key)
	{
	case(Canvas.KEY_NUM7): // Key 7 (diag down-l)
		setMovement(true, movingRight, movingUp, true);
		break;
	case(Canvas.KEY_NUM9): // Key 9 (diag down-r)
		setMovement(movingLeft, true, movingUp, true);
		break;
	case(Canvas.KEY_NUM1): // Key 1 (diag up-l)
		setMovement(true, movingRight, true, movingDown);
		break;
	case(Canvas.KEY_NUM3): // Key 3 (diag up-r)
		setMovement(movingLeft, true, true, movingDown);
		break;
	case(Canvas.KEY_STAR): // Key *
		break;
	default:
		switch(act)
		{
		case(Canvas.UP):
			setMovement(movingLeft, movingRight, true, movingDown);
			break;
		case(Canvas.DOWN):
			setMovement(movingLeft, movingRight, movingUp, true);
			break;

		case(Canvas.LEFT):
			setMovement(true, movingRight, movingUp, movingDown);
			break;
		case(Canvas.RIGHT):
			setMovement(movingLeft, true, movingUp, movingDown);
			break;

		case(Canvas.FIRE):
			setMovement(movingLeft, movingRight, movingUp, movingDown);
			break;
		}
		break;
	}
}

public final void
releaseKey(int key, int act)
{
	if(state == 5)
	{
		// While the menu is open, the first FIRE release after a pause-opened menu is dropped, so
		// the press that opened it does not also pick an item.
		if(act == Canvas.FIRE && !applyInitialState)
		{
			applyInitialState = true;
		}
		else
		{
			menu.releaseKey(key, act);
		}
	}
	else switch(key)
	{
	case(Canvas.KEY_NUM1):
		movingLeft = movingUp = false;
		break;
	case(Canvas.KEY_NUM9):
		movingRight = movingDown = false;
		break;
	case(Canvas.KEY_NUM7):
		movingLeft = movingDown = false;
		break;
	case(Canvas.KEY_NUM3):
		movingRight = movingUp = false;
		break;
	// Key 0 ends the level as a success.
	case(Canvas.KEY_NUM0):
		gateOpening = true;
		state = 1;
		break; // Skips the level
	// Soft keys start the pause curtain and freeze elapsedMS, which is restored when play resumes.
	case (-7): // Soft keys
	case (-6):
		if(state == 0)
		{
			state = 2;
			elapsedMS = System.currentTimeMillis() - startTime;
			Main.playMusic(sounds[4], // Splash
							1);
		}
		break;
	default:
		switch(act)
		{
		case(Canvas.LEFT):
			movingLeft = false;
			break;
		case(Canvas.RIGHT):
			movingRight = false;
			break;

		case(Canvas.UP):
			movingUp = false;
			break;
		case(Canvas.DOWN):
			movingDown = false;
			break;

		// FIRE moves through screens: intro to restart, failure to intro at the cost of a life or
		// to the main menu, and tally to the next level, with exit 8 after level 17.
		case(Canvas.FIRE):
			if(state == 7)
			{
				state = 10;
			}
			if(state == 9)
			{
				if(lives > 0)
				{
					lives--;
					textLines = null;
					state = 7;
				}
				else
				{
					exit = 7; // Main menu
				}
			}
			if(state == 8)
			{
				if(levelNumber == 17) // Complete
				{
					exit = 8;
				}
				else
				{
					tallyDelays = null;
					levelNumber++;
					// A new highest level skips past a bonus level before being saved: finishing
					// level 2 stores 4, not 3.
					if(levelNumber > maxLevel)
					{
						maxLevel = levelNumber;
						if(isBonusLevel(maxLevel))
						{
							maxLevel++;
						}
						Main.saveCounter(maxLevel);
					}
					textLines = null;
					lineX = null;
					loadLevel();
				}
			}
			break;
		}
		break;
	}
	// During play, the first option empties the air use with the star key and the third finishes
	// the level with the pound key.
	if(state == 0)
	{
		if(Menu.cheatDone[0] && key == Canvas.KEY_STAR)
		{
			air = 0;
		}
		if(Menu.cheatDone[2] && key == Canvas.KEY_POUND)
		{
			gateOpening = true;
			state = 1;
		}
	}
}
}
