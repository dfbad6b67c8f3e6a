import javax.microedition.lcdui.Graphics;

// Enemy in the game
public final class Actor {

	// animation frame sequences for the different actors in the game
	public static final byte[] frameCycleA = { 3, 4 };
	public static final byte[] frameCycleB = { 1, 2, 3, 2 };
	public static final byte[] frameCycleC = { 0, 1, 0 };
	public static final byte[] frameCycleD = { 2, 0, 1 };

	// adjusts sprite position depending on the facing direction
	public static final byte[] spriteOffsets = { -13, -18, 4, 8, -20, 4 };
	// bullet firing positions depending on the direction
	public static final int[] shotOffsets = { -32, 1 };

	/**
	 * Holds 64 signed entries for one full turn. Every actor shares it, and the first constructor
	 * call loads it.
	 */
	private static int[] sinTable = null; // lookup table for the trigonometric functions

	public GameScreen level; // game screen instance where the actor is in
	public int posX; // x position
	public int posY; // y position
	public int subX; // fixed-point x position (<<5), used by some of the actors
	public int subY; // fixed-point y position (<<5), used by some of the actors
	public int targetY; // target y position to lerp to, used by some of the actors
	public int fallSpeed; // used by some of the actors when they fall to another level or surface
	public short kind; // what type of actor it is
	public int frame; // current animation frame
	public byte[] sequence; // animation frame sequence
	public long nextFrameTime; // time the next animation frame starts
	public int facing = 0; // direction the actor is facing
	public byte[][] hitBoxes; // collision rectangles
	public int speed = -3; // movement speed
	public int state = 0; // actor's state
	public boolean blocked = false; // whether the actor's hitbox overlapped on the last update
	public int homeX = 0; // home x position, used by some of the actors
	public int homeY = 0; // home y position, used by some of the actors
	public byte[] drawOffset; // drawOffset from the top left corner of the actor's image
	public int[] pointsX; // sawblade points' x position
	public int[] pointsY; // sawblade points' y position
	public BitmapFont[] sprites; // sprites used by this actor
	public int baseX; // base x position, used by some of the actors
	public int baseY; // base y position, used by some of the actors
	public int airCost; // air used up by a hit, returned by update (below 0: air given back)
	public Actor next; // next actor in the list
	public static Actor head; // head of the actors linked list
	public static Actor tail; // tail of the actors linked list

	public Actor(GameScreen level, int posX, int posY, short kind, BitmapFont[] sprites, byte[] sequence, byte[][] hitBoxes, byte[] drawOffset, int airCost) {
		// initialize the sine table if it is the first actor to be created
		if (sinTable == null) {
			sinTable = new int[64];
			byte[] lut = Main.loadBinary("/bytes.bin", 5);
			for (int i = 0; i < 64; i++)
				sinTable[i] = lut[i];
		}
		// set all the properties
		this.level = level;
		this.posX = posX;
		this.posY = posY;
		subY = posY << 5; // init big y position using the regular y position
		targetY = posY << 5; // init target y position using the regular y position
		this.kind = kind;
		frame = 0;
		this.sprites = sprites;
		this.sequence = sequence;
		this.hitBoxes = hitBoxes;
		this.drawOffset = drawOffset;
		this.airCost = airCost;
		// if there is a frame sequence, set the animation timer
		if (this.sequence != null)
			nextFrameTime = System.currentTimeMillis() + this.sprites[0].advances[this.sequence[frame]];
		// do actor-dependant setup
		switch (this.kind) {
		case 16: // init spinning sawblade points
			pointsX = new int[12];
			pointsY = new int[12];
			break;
		case 19: // center the air pocket
			// The given x becomes the center. Kind 19 needs a sprite in sprites[0].
			this.posX -= (sprites[0].imageWidth / 2);
			baseX = this.posX;
			baseY = this.posY;
			// Starts below baseY and stays hidden until it rises past it.
			this.posY += Main.randomInt(75); // randomize spawn point
			break;
		case 26: // random start animation frame
			// Kind 26 must be given a non-null sequence.
			frame = Main.randomInt(this.sequence.length);
			break;
		case 27: // set base y position
			baseY = this.posY;
			break;
		}
		// add the actor to the list
		if (head == null) head = this; // first actor
		else tail.next = this; // otherwise add to end of the list
		// Actors are only ever appended here; nothing in this class removes them.
		tail = this; // set the tail to this actor
	}

	// get a direction (0-63) from a pair of coordinates
	public static final int direction(int x, int y) {
		int quadrant = 0;
		// flip and get the quadrant
		if (x < 0) {
			x = -x;
			if (y < 0) {
				y = -y;
				quadrant = 1;
			} else quadrant = 3;
		} else if (y < 0) {
			y = -y;
			quadrant = 2;
		}
		// get the angle using x and y
		int angle;
		// A zero x maps to step 14, and so does the point (0,0).
		if (x == 0) angle = 14;
		else {
			// Equals 32*y/x, using a long so that y<<15 cannot overflow. For x=10, y=5 it gives
			// 16, so angle 4. The thresholds map the slope to even steps 0..14 of a 64-step turn.
			int tangent = (int)(((long)y << 5 << 5 << 5) / (x << 5) >> 5);
			if (tangent > 32) {
				if (tangent > 77) {
					if (tangent > 160) angle = 14;
					else angle = 12;
				} else if (tangent > 48) angle = 10;
				else angle = 8;
			} else if (tangent > 13) {
				if (tangent > 21) angle = 6;
				else angle = 4;
			} else if (tangent > 6) angle = 2;
			else angle = 0;
		}

		// return the flipped direction
		switch (quadrant) {
		// With both negative, x=-10, y=-5 gives 4+32=36. The other cases mirror the first-quadrant
		// angle.
		case 1:
			angle += 32;
			break;
		case 2:
			angle = 64 - angle;
			break;
		case 3:
			angle = 32 - angle;
			break;
		}

		return angle;
	}

	// move towards the direction of a pair of coordinates
	public final void stepToward(int x, int y, int speed) {
		int direction = direction(x, y);
		// speed is in <<5 units, so 96 moves about 3 px per call. A zero x step leaves facing
		// right.
		int moveX = cos(direction) * speed >> 5;
		subX += moveX;
		subY += (sin(direction) * speed >> 5);
		posX = subX >> 5;
		posY = subY >> 5;
		if (moveX < 0) facing = 0; // facing left
		else facing = 1; // facing right
	}

	/**
	 * Scans up to 13 tiles, up in state 1 and down otherwise, to the first solid tile. It then
	 * picks a random target within that free span, capped at 200 px, and flips state.
	 */
	public final void chooseTargetY() {
		// get the space in front of the enemy
		int mapX = posX / 16;
		int mapY = posY / 16;
		int start = mapX + (mapY * level.mapWidth);
		int step;
		if (state == 1) step = -level.mapWidth;
		else step = level.mapWidth;
		int current = start, counter = 13, prev;
		// advance up or down the level until a collision rectangle is found
		while (counter > 0) {
			// The upward scan stops at the first row.
			if (current <= level.mapWidth) break;
			if ((level.tileFlags[level.mapData[current] & 0xff] & 1) == 1) break;
			current += step;
			--counter;
		}
		prev = current - step;
		int diff;
		if (state == 1) diff = start - prev;
		else diff = prev - start;
		// get a target y position given the y position difference
		diff = Math.min(diff / level.mapWidth * 16, 200);
		int target = Main.randomInt(diff);
		if (state == 1) {
			targetY = (posY - target) << 5; // go up
			state = 0;
		} else {
			targetY = (posY + target) << 5; // go down
			fallSpeed = 32;
			state = 1;
		}
	}

	/**
	 * Returns airCost on a saw hit or a hitbox overlap, and 0 otherwise. hitBoxes[facing] holds
	 * x1, y1, x2, y2 relative to the position.
	 */
	public final int update(int currentTick) {
		boolean checkOverlap = true;
		// update the animation timer
		if ((sequence != null) && (nextFrameTime < System.currentTimeMillis())) {
			// go to the next frame or restart the sequence
			if (++frame >= sequence.length) frame = 0;
			nextFrameTime = System.currentTimeMillis() + sprites[0].advances[sequence[frame]];
		}

		switch (kind) {
		// spinning sawblade
		case 16:
			// get the sawblade pieces points
			int sinA0 = sin(currentTick + 0) * 16;
			// 85&63 is 21 and 170&63 is 42, so the three arms sit about a third of a turn apart.
			int sinA1 = sin(currentTick + 85) * 16;
			int sinA2 = sin(currentTick + 170) * 16;
			int cosA0 = cos(currentTick + 0) * 16;
			int cosA1 = cos(currentTick + 85) * 16;
			int cosA2 = cos(currentTick + 170) * 16;
			// Arm length grows with j+1, so entries 9..11 hold the outermost points used by the
			// hit test below.
			for (int j = 0; j < 4; j++) {
				int step = j + 1;

				// group by 3 the 12 points of the saw
				pointsX[(j * 3) + 0] = posX + (sinA0 * step >> 5);
				pointsY[(j * 3) + 0] = posY + (cosA0 * step >> 5);
				pointsX[(j * 3) + 1] = posX + (sinA1 * step >> 5);
				pointsY[(j * 3) + 1] = posY + (cosA1 * step >> 5);
				pointsX[(j * 3) + 2] = posX + (sinA2 * step >> 5);
				pointsY[(j * 3) + 2] = posY + (cosA2 * step >> 5);
			}

			// check if the player collides with a sawblade piece
			int pDiffX = (level.pixelX + level.halfScreenWidth) - posX;
			int pDiffY = (level.pixelY + level.halfScreenHeight) - posY;
			if (((pDiffX * pDiffX) + (pDiffY * pDiffY)) < 7056) { // 7056=84^2
				for (int j = 0; j < 3; j++) {
					// Skips an arm that points away from the player.
					if (((pDiffX * (pointsX[9 + j] - posX)) + (pDiffY * (pointsY[9 + j] - posY))) <= 0) continue;
					int vecX = (pointsY[9 + j] - posY); // vector x position
					int vecY = -(pointsX[9 + j] - posX); // vector y position
					int dot = (pDiffX * vecX) + (pDiffY * vecY); // dot product between vector and vector/player points
					dot /= 64; // scale constant
					// vec is the arm turned a quarter turn. After scaling, only 1..13 counts as
					// the band beside the arm where a hit lands.
					if ((dot <= 0) || (dot >= 14)) continue;
					// collision!
					int addX = (vecX / 4 << 5), addY = (vecY / 4 << 5);
					// push the player towards the front of the blade
					if ((addX > 0) && (level.velX > 0)) level.velX += addX;
					else level.velX = addX;
					// Velocity is added only when both values are positive; otherwise the push
					// replaces it.
					if ((addY > 0) && (level.velY > 0)) level.velY += addY;
					else level.velY = addY;
					// This returns on the first hit, so a sawblade never reaches the overlap check
					// at the end and its blocked flag stays unchanged.
					return airCost; // hitting the saw costs air
				}
			}
			return 0;
		// air pocket
		case 19:
			// move up until it reaches his initial position
			posY -= 2;
			// Below baseY the pocket is hidden and skips the overlap check. Above it, the pocket
			// wobbles, and currentTick must not be negative or the wobble index goes negative.
			if (posY <= baseY) {
				// make it wobble
				posX = baseX + GameScreen.wobbleTable[currentTick % GameScreen.wobbleTable.length];
				// generate a new spawn point if it rose too far and is near the top or inside an impassable tile
				if (posY <= (baseY - 20) && ((posY <= 30) || ((level.tileFlags[level.mapData[(posX / 16) + ((posY / 16) * level.mapWidth)] & 0xff] & 1) == 1))) posY = baseY + Main.randomInt(75);
			} else checkOverlap = false;
			break;
		// enemy that patrols vertically
		case 20:
		// enemy that crawls horizontally
		case 25:
			int playerDiffX = 0, playerDiffY = 0;
			// States are 0 idle, 1 seek, 2 return that may seek again, and 3 return that ignores
			// the player until home.
			if (state != 3) {
				// check if the player is near the enemy
				playerDiffX = (level.pixelX + level.halfScreenWidth) - posX;
				playerDiffY = (level.pixelY + level.halfScreenHeight) - posY;
				if (((playerDiffX * playerDiffX) + (playerDiffY * playerDiffY)) < 3600) { // 3600==60*60
					// Home is recorded only when leaving idle, so seeking again from state 2 keeps
					// the earlier home.
					if (state == 0) { // remember the home position
						homeX = posX;
						homeY = posY;
						frame = 0;
					}
					// Beyond 150 px from home the enemy gives up and returns without checking the
					// player again.
					if (((((homeX - posX) * (homeX - posX)) + ((homeY - posY) * (homeY - posY))) > 22500)) { // 22500==150*150
						state = 3; // go to return state
						sequence = frameCycleB;
					} else {
						state = 1; // go to seek state
						sequence = frameCycleC;
					}
				} else if (state == 1) { // the player is too far, go to return state
					state = 2;
					sequence = frameCycleB;
				}
			} // else keep returning home
			switch (state) {
			// idle
			case 0:
				// walk in a straight line
				if (kind == 25) posX += speed;
				else posY += speed;
				// Keeps the fixed-point position in step with posX/posY. stepToward in the seek
				// and return states moves from subX/subY, and the constructor never sets subX.
				subX = posX << 5;
				subY = posY << 5;
				// check against collision rectangles and reorient if one is hit
				if (level.mapData[(posX / 16) + ((posY / 16) * level.mapWidth)] == 31) {
					facing = (facing == 1) ? 0 : 1;
					speed = -speed;
				}
				break;
			// seek (player is nearby)
			case 1:
				// if already blocked, go to return state
				if (blocked) {
					// blocked comes from the previous update's overlap, so after touching the
					// player the enemy retreats.
					state = 3;
					sequence = frameCycleB;
					break;
				}
				stepToward(playerDiffX, playerDiffY, 96); // 96=3<<5
				break;
			// return to home position
			case 2:
			case 3:
				stepToward(homeX - posX, homeY - posY, 96); // 96=3<<5
				// Moving 3 px per step can overshoot home, so being within 3 px snaps it there.
				if ((Math.abs(posX - homeX) < 3) && (Math.abs(posY - homeY) < 3)) {
					// return to spawn point to avoid not reaching the spawn point due to the speed
					posX = homeX;
					posY = homeY;
					state = 0;
					// reset direction
					if (speed < 0) facing = 0;
					else facing = 1;
				}
				break;
			}
			break;
		// enemy that throws bullets at the player
		case 24:
		// like type 24, but turns around at walls and shoots in the middle of type 29 tiles
		case 29:
			switch (state) {
			// crawl horizontally in a straight line
			case 0:
				posX += speed;
				// check against collision rectangles and reorient if one is hit
				int tile = level.mapData[(posX / 16) + ((posY / 16) * level.mapWidth)];
				if (tile == 31) {
					if (kind == 24) { // stop in place and shoot
						frame = 0;
						sequence = frameCycleD;
						state = 1;
					} else { // reorient
						facing = (facing == 1) ? 0 : 1;
						speed = -speed;
					}
				}
				// if it is in the middle of a type 29 tile, stop in place and shoot
				if ((tile == 29) && (kind == 29) && ((posX & 15) == 8)) {
					frame = 0;
					sequence = frameCycleD;
					state = 1;
				}
				break;
			// stand still and shoot
			case 1:
				// if it is ready to shoot
				if (sequence[frame] == 1) {
					// check if the player is near the shooter
					int sPlayerDiffX = (level.pixelX + level.halfScreenWidth) - posX;
					int sPlayerDiffY = (level.pixelY + level.halfScreenHeight) - posY;
					// The effect's direction follows the sign of speed, and shotOffsets needs
					// facing to be 0 or 1.
					if (((sPlayerDiffX * sPlayerDiffX) + (sPlayerDiffY * sPlayerDiffY)) < 10000) { // 10000=100*100
						// shoot using the front part of the shooter
						level.addEffect(speed < 0 ? (short)-5 : (short)5, posX + shotOffsets[facing], posY - 16, 0, level.inkSprite);
					}
					// Moves on even when the player is out of range, so each stop fires at most
					// once.
					state = 2; // go to shoot state
				}
				break;
			// finish shooting sequence; type 24 turns around
			case 2:
				// Waits for the sequence to wrap to frame 0 before walking again.
				if (frame == 0) {
					if (kind == 24) {
						facing = (facing == 1) ? 0 : 1;
						speed = -speed;
					}
					frame = 0;
					sequence = frameCycleA;
					state = 0; // go back to walk
				}
				break;
			}
			break;
		case 26:
			switch (state) {
			// idle
			case 0:
				// if it is ready to shoot
				if (sequence[frame] == 2) {
					// State flips before the range check, so a frame with value 2 fires at most
					// once per pass.
					state = 1;
					// check if the player is near the enemy
					int sPlayerDiffX = (level.pixelX + level.halfScreenWidth) - posX;
					int sPlayerDiffY = (level.pixelY + level.halfScreenHeight) - posY;
					// The perl's position is passed in <<5 units, unlike the ink shot, which uses
					// pixels.
					if (((sPlayerDiffX * sPlayerDiffX) + (sPlayerDiffY * sPlayerDiffY)) < 10000) // 10000=100*100
						// send a perl towards the player
						level.addEffect((short)2, posX << 5, posY << 5, direction((level.pixelX + level.halfScreenWidth) - posX, (level.pixelY + level.halfScreenHeight) - posY), level.perlSprite);
				}
				break;
			// finish shooting sequence
			case 1:
				if (sequence[frame] == 0) state = 0;
				break;
			}
			break;
		// follows the player position
		case 27:
			checkOverlap = false;
			posX = level.pixelX + level.halfScreenWidth;
			posY = level.pixelY + level.halfScreenHeight;
			// Reused in draw as the rotor's frame index, 0..3.
			baseX = currentTick % 4;
			facing = level.facing;
			break;

		// fish enemy
		case 30:
			// State 1 falls at a speed that starts at 32 and grows by 3 per update. State 0 eases
			// up by a tenth of the gap and turns back within 4 px (128 units) of the target or
			// above y 30.
			if (state == 1) {
				// if it already started its trip downwards
				subY += fallSpeed;
				fallSpeed += 3;
				frame = 0;
				// once it reaches his target position, pick another target position
				if (subY > targetY) chooseTargetY();
			} else {
				// get a destination y position to lerp to
				subY += ((targetY - subY) / 10);
				frame = 1;
				// if the fish hits the surface, pick another target position
				if ((subY < (targetY + 128)) || (posY < 30)) chooseTargetY();
			}
			// move by the regular y position
			posY = subY >> 5;
			break;
		}

		// check if the actor's hitbox overlaps after moving
		blocked = checkOverlap && (level.overlaps(posX + hitBoxes[facing][0], posY + hitBoxes[facing][1], posX + hitBoxes[facing][2], posY + hitBoxes[facing][3]));
		// return the air cost on overlap
		return blocked ? airCost : 0;
	}

	/**
	 * Drawing also respawns an air pocket that overlapped, so this must run after update in the
	 * same frame.
	 */
	public final void draw(Graphics g, int currentTick) {
		int step = 0;
		if (sequence != null) {
			step = sequence[frame];
			// Actors that turn need one sprites entry per facing.
			sprites[facing].drawFrame(g, step, posX - drawOffset[0], posY - drawOffset[1]); // draw the actor using the sprite, adjusted to match the drawOffset
		}
		switch (kind) {
		// draw the spinning sawblade pieces
		case 16:
			BitmapFont ts = level.tilesSprite;
			for (int j = 0; j < 4; j++) {
				// offset by -8px so the piece looks centered
				ts.drawFrame(g, 17, pointsX[(j * 3) + 0] - 8, pointsY[(j * 3) + 0] - 8);
				ts.drawFrame(g, 17, pointsX[(j * 3) + 1] - 8, pointsY[(j * 3) + 1] - 8);
				ts.drawFrame(g, 17, pointsX[(j * 3) + 2] - 8, pointsY[(j * 3) + 2] - 8);
			}
			break;
		// air pocket
		case 19:
			// draw the air pocket only if it is visible
			if (posY < baseY) sprites[0].drawFrame(g, 0, posX, posY);
			// reset its position if it overlapped
			if (blocked) posY = baseY + Main.randomInt(75);
			break;
		// muzzle flash
		case 24:
		case 29:
		case 30:
			if (step > 1) sprites[facing].drawFrame(g, 5, posX - drawOffset[0], posY - drawOffset[1]);
			break;
		case 26:
			// The step value, 0 or 1, doubles as a one-pixel vertical bob.
			if (step < 2) sprites[facing].drawFrame(g, 3, posX - drawOffset[0], posY - drawOffset[1] + step);
			break;
		// scuba companion
		case 27:
			// spriteOffsets holds body x by facing in [0..1], body y in [2], rotor x by facing in
			// [3..4], and rotor y in [5].
			level.scubaSprites[facing].drawFrame(g, 0, posX + spriteOffsets[facing], posY + spriteOffsets[2]);
			level.rotorSprite.drawFrame(g, baseX, posX + spriteOffsets[3 + facing], posY + spriteOffsets[5]);
			break;
		}
	}

	public static final int sin(int n) {
		// The mask wraps any int, including negative ones, into 0..63, so callers may pass raw
		// ticks.
		return sinTable[n&63];
	}

	public static final int cos(int n) {
		// A quarter turn is 16 steps, so cosine reads the sine table 16 entries ahead.
		return sinTable[(n+16)&63];
	}
}
