/*
 * Models each level actor as a fixed-point position (8 fraction bits, so pixels are pos >> 8) plus
 * animation, physics and script state, read from and written back to its record in
 * GameMain.levelData at GameMain.actorOffsets[dataIndex]. activate fills an actor from its record,
 * or from spawnType when the record is -1, and start makes a type 0 or 1 actor the player.
 * tickSubstate dispatches on typeId: the player moves and collides, hunters pace and fight, and
 * types 3 to 7 react when their bounds meet the player's. runScript plays a scene group's timed
 * 8-byte commands against GameMain.groupStep. The statics hold per-level state shared by all
 * actors: the player, respawn point, counters and quick-time indicators.
 */
import javax.microedition.lcdui.Graphics;

// An actor of the level: the player, hunters, props and the members of scripted scenes
public final class Sprite {
	/**
	 * Layer 2 cells, row-major with width layerWidths[2]; solidCells treats each value as a bit
	 * number, so value 1 blocks movement and value 2 costs a life.
	 */
	static byte[] collisionLayer;

	/**
	 * Set by start; every other actor tests its bounds against this actor's bounds.
	 */
	static Sprite player;

	static Sprite pauseSource;

	/**
	 * 48 pixels ahead of the way the player faces, set by tickPlayer.
	 */
	static int cameraOffsetX;

	static int cameraOffsetY;

	/**
	 * kills counts stomps, deaths counts calls to lose, hits counts hunter contacts.
	 */
	static int kills;

	static int deaths;

	static int hits;

	static int lives;

	/**
	 * Fixed-point feet position the player returns to; set by start and by a checkpoint.
	 */
	static int respawnX;

	static int respawnY;

	/**
	 * Scratch box handed to readActorBox, shared by every hunter.
	 */
	static short[] tempBox = new short[4];

	static boolean showIndicators;

	/**
	 * One mark per quick-time key: 0 pending, 1 pressed in time, -1 missed.
	 */
	static int[] indicators = new int[3];

	/**
	 * Carries the type into activate, which allocActor reaches with record -1.
	 */
	private static int spawnType;

	/**
	 * The indicator that is open for input, or -1 for none.
	 */
	private static int qteIndex = -1;

	private static int qteMask;

	/**
	 * Stays -1 when activate fails for lack of a model.
	 */
	int slot = -1;

	/**
	 * Level record index; negative for spawned actors, whose writes writeField drops.
	 */
	int dataIndex;

	/**
	 * Row of groupPayload[curGroup] this actor plays; -1 means no script.
	 */
	int scriptIndex = -1;

	/**
	 * Byte offset of the next unrun entry, a multiple of 8.
	 */
	int scriptOffset;

	/**
	 * Bit 1 marks a taken checkpoint, bit 2 a removed actor or fired trigger, bit 8 a visible
	 * spawn; bits 1 and 2 are written back to the record.
	 */
	int flags;

	/**
	 * Fixed point; the feet's centre, as updateBounds shows.
	 */
	int posX;

	int posY;

	int drawOrder = -1;

	/**
	 * Index into model.partIndices, or -1 before any animation is set.
	 */
	int frame = -1;

	boolean atLastFrame;

	int modelIndex;

	SpriteData model;

	int typeId;

	int health;

	short[] bounds = new short[4];

	private int animPos;

	private int animTicks;

	private boolean facingLeft;

	/**
	 * Fixed point per tick: 768 is 3 pixels.
	 */
	private int velX;

	private int velY;

	/**
	 * Index into GameMain.curveTable while rising; 33 means not jumping.
	 */
	private int jumpStep;

	private boolean onGround;

	/**
	 * While positive, tickPlayer ignores left and right and keeps velX.
	 */
	private int knockTicks;

	/**
	 * While positive, hunters cannot hurt the player.
	 */
	private int safeTicks;

	/**
	 * A hunter's step, -1 or 1 pixel per tick.
	 */
	private int walkDir;

	/**
	 * Last tick's contact, so a sign reacts only on entering and leaving.
	 */
	private boolean touched;

	private int moveX;

	private int moveY;

	/**
	 * Ticks left to reach moveX, moveY; 0 means no move.
	 */
	private int moveSteps;

	/**
	 * The vine the player hangs from, or null.
	 */
	private Sprite held;

	/**
	 * Record fields are big-endian shorts: 0 type, 2 flags, 4 x and 6 y in pixels, 8 animation.
	 * Returns false when the type's model is not loaded; spawned actors keep position 0 and frame
	 * -1 until spawn sets them.
	 */
	final boolean activate(int slot, int record) {
		// Clears whatever the slot's previous occupant left behind.
		reset();
		dataIndex = record;
		if (record >= 0) {
			typeId = readField(0);
			flags = readField(2);
			posX = readField(4) << 8;
			posY = readField(6) << 8;
		} else {
			typeId = spawnType;
		}
		modelIndex = GameMain.lookupByte(typeId, 1);
		if ((model = GameMain.spriteData[modelIndex]) == null) {
			return false;
		}
		this.slot = slot;
		drawOrder = GameMain.lookupByte(typeId, 2);
		if (record >= 0) {
			setFrame(readField(8));
		}
		updateBounds();
		return true;
	}

	final void start() {
		if (typeId <= 1) {
			player = pauseSource = this;
			health = 3;
			respawnX = posX;
			respawnY = posY;
		}
	}

	/**
	 * True when the actor may be dropped: never the player, and a scripted actor only once no
	 * group is running.
	 */
	final boolean deactivate() {
		return this != player && (scriptIndex < 0 || GameMain.curGroup < 0);
	}

	final void reset() {
		model = null;
		frame = -1;
		drawOrder = -1;
		scriptIndex = -1;
		scriptOffset = 0;
		flags = 0;
		typeId = 0;
		health = 0;
		atLastFrame = false;
		facingLeft = false;
		velX = 0;
		velY = 0;
		jumpStep = 33;
		onGround = false;
		knockTicks = 0;
		safeTicks = 0;
		walkDir = -1;
		touched = false;
		moveSteps = 0;
		held = null;
	}

	final void setFrame(int anim) {
		frame = anim;
		animPos = 0;
		animTicks = 0;
		// A one-entry sequence is at its last frame at once.
		atLastFrame = model.partIndices[anim].length == 1;
	}

	/**
	 * Restarts only on a change, so calling it every tick does not pin the sequence to its first
	 * entry.
	 */
	private void setAnim(int anim) {
		if (frame != anim) {
			setFrame(anim);
		}
	}

	// an entry: frame index in bits 6-15, ticks shown in bits 0-5
	final void advanceAnim() {
		if (model == null || frame < 0) {
			return;
		}
		short[] seq = model.partIndices[frame];
		// With 3 in an entry's low bits, animTicks counts 1, 2, 3 and on 3 the sequence moves on,
		// so the entry shows for 3 ticks; an entry of 0 still lasts one tick.
		if (++animTicks >= (seq[animPos] & 63)) {
			animTicks = 0;
			if (++animPos >= seq.length) {
				animPos = 0;
			}
		}
		atLastFrame = animPos == seq.length - 1;
	}

	final void paint(Graphics g) {
		// The sequence entry's bits 6-15 pick the frame; position turns to pixels minus the
		// camera.
		model.drawSequence(0, model.partIndices[frame][animPos] >> 6 & 1023, (posX >> 8) - GameMain.camX,
				(posY >> 8) - GameMain.camY, facingLeft);
	}

	final int readField(int off) {
		// off is a byte offset inside the record; there is no check for a negative dataIndex here.
		int at = GameMain.actorOffsets[dataIndex] + off;
		return GameMain.makeShort(GameMain.levelData[at], GameMain.levelData[at + 1]);
	}

	final void writeField(int off, int value) {
		if (dataIndex < 0) {
			return;
		}
		int at = GameMain.actorOffsets[dataIndex] + off;
		GameMain.levelData[at] = (byte) (value >> 8);
		GameMain.levelData[at + 1] = (byte) value;
	}

	// flags, x, y and animation from offset 'from' on
	final void saveField(int from) {
		// Example: saveField(4) writes x, y (both in pixels) and the frame, leaving type and flags
		// alone.
		for (int off = from; off <= 8; off += 2) {
			writeField(off, off == 0 ? typeId : off == 2 ? flags : off == 4 ? posX >> 8 : off == 6 ? posY >> 8 : frame);
		}
	}

	final void release(boolean gone) {
		if (gone) {
			// The gone bit is stored in the record, so the actor stays away when the level is
			// rebuilt from it.
			flags |= 2;
			writeField(2, flags);
		}
		if (GameMain.freeActor(slot) != null) {
			reset();
		}
	}

	static Sprite spawn(int type, int anim, int x, int y, boolean visible) {
		// Must be set before allocActor, since activate reads it; x and y are fixed point and null
		// means no actor could be allocated.
		spawnType = type;
		Sprite actor = GameMain.allocActor(-1, false);
		if (actor != null) {
			actor.posX = x;
			actor.posY = y;
			actor.setFrame(anim);
			if (visible) {
				actor.flags |= 8;
			}
		}
		return actor;
	}

	static void prepareLevel() {
		collisionLayer = GameMain.layerData[2];
		for (int i = 0; i < GameMain.levelActorCount; i++) {
			int at = GameMain.actorOffsets[i];
			// Only the first record of type 0 or 1, the player, is allocated here; the loop stops
			// there.
			if (GameMain.makeShort(GameMain.levelData[at], GameMain.levelData[at + 1]) <= 1) {
				GameMain.allocActor(i, true);
				return;
			}
		}
	}

	static void clearStatics() {
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		pauseSource = null;
		showIndicators = false;
		// A fresh array, so one held from an earlier level keeps its marks; the counters, lives
		// and respawn point are left alone.
		indicators = new int[3];
		qteIndex = -1;
		GameMain.ropeActor = null;
	}

	final void standStill() {
		velX = 0;
		velY = 0;
		jumpStep = 33;
		knockTicks = 0;
		setAnim(0);
	}

	final void dropHeld() {
		// Called whether or not the player hangs; holdRope is undone only when it does.
		GameMain.releaseKey(-1);
		if (held != null) {
			GameMain.holdRope(false, false, 0);
			held = null;
		}
	}

	final void forceStop() {
		scriptIndex = -1;
		moveSteps = 0;
		standStill();
	}

	// entries of 8 bytes: step, command, a, b, c
	final void runScript() {
		if (moveSteps > 0) {
			// Each tick covers 1/moveSteps of what remains, so the last step lands exactly: 0 to
			// 100 pixels over 4 steps goes 25, 50, 75, 100.
			posX += (moveX - posX) / moveSteps;
			posY += (moveY - posY) / moveSteps;
			moveSteps--;
		}
		// A held key marks the open indicator only while it is still pending.
		if (qteIndex >= 0 && indicators[qteIndex] == 0 && GameMain.isHeld(qteMask)) {
			indicators[qteIndex] = 1;
		}
		byte[] entries = GameMain.groupPayload[GameMain.curGroup][scriptIndex];
		// Runs, in stored order, every entry whose unsigned step byte is at most groupStep, and
		// stops at the first later one.
		for (; scriptOffset < entries.length && (entries[scriptOffset] & 255) <= GameMain.groupStep; scriptOffset += 8) {
			int a = GameMain.makeShort(entries[scriptOffset + 2], entries[scriptOffset + 3]);
			int b = GameMain.makeShort(entries[scriptOffset + 4], entries[scriptOffset + 5]);
			int c = GameMain.makeShort(entries[scriptOffset + 6], entries[scriptOffset + 7]);
			// 0 moves to pixels a, b over c ticks (c of 0 or less jumps there); 1 sets animation
			// and facing; 2 shows message a or clears on negative; 3 sets tile b, c of layer a; 4
			// drives the slide bars; 5 opens indicator a for key mask b, marking a still pending
			// one missed, and a negative a hides them.
			switch (entries[scriptOffset + 1]) {
				case 0:
					moveX = a << 8;
					moveY = b << 8;
					moveSteps = c;
					if (c <= 0) {
						posX = moveX;
						posY = moveY;
					}
					break;
				case 1:
					setFrame(a);
					facingLeft = b != 0;
					break;
				case 2:
					GameMain.hudMessage = a < 0 ? null : GameMain.messages[a];
					break;
				case 3:
					GameMain.setTile(a, b, c, a == 2 ? 0 : 127);
					break;
				case 4:
					GameMain.slideDir = a;
					GameMain.slideHold = b != 0;
					break;
				case 5:
					if (qteIndex >= 0 && indicators[qteIndex] == 0) {
						indicators[qteIndex] = -1;
					}
					qteIndex = a;
					qteMask = b;
					showIndicators = a >= 0;
					break;
			}
		}
		updateBounds();
	}

	final void tickSubstate() {
		// Worked out once, before the type switch, for every type that reacts to contact.
		boolean touching = player != null && GameMain.intersects(bounds, player.bounds);
		switch (typeId) {
			case 0:
			case 1:
				tickPlayer();
				break;
			case 2:
				tickHunter();
				break;
			case 3:
				// Bit 1 makes the checkpoint fire once; it also refills health and saves.
				if ((flags & 1) == 0 && touching) {
					flags |= 1;
					writeField(2, flags);
					respawnX = posX;
					respawnY = posY;
					player.health = 3;
					GameMain.orFlags(0x100);
					GameMain.flashTimer = 1;
					GameMain.saveState();
				}
				break;
			case 4:
				// The flag keeps the elapsed time at the first touch.
				if (touching && !GameMain.levelComplete) {
					GameMain.elapsedMs = System.currentTimeMillis() - GameMain.startTime;
					GameMain.levelComplete = true;
				}
				break;
			case 5:
				if (touching && !touched) {
					GameMain.showMessage(readField(18));
				} else if (!touching && touched) {
					GameMain.clearMessage();
				}
				touched = touching;
				break;
			case 6:
				// Bit 2 makes the trigger fire once; it starts the group found for this record.
				if ((flags & 2) == 0 && touching) {
					flags |= 2;
					writeField(2, flags);
					GameMain.cameraTarget = this;
					GameMain.triggerIndex = dataIndex;
					GameMain.curGroup = GameMain.findTileGroup(dataIndex);
				}
				break;
			case 7:
				// A grab needs the player in the air, not already hanging and past the knockback
				// that follows letting go, so a release does not regrab at once.
				if (touching && !player.onGround && player.held == null && player.knockTicks == 0) {
					player.held = this;
					GameMain.holdRope(true, false, player.posX < posX ? 32 : 96);
				}
				break;
		}
	}

	private void tickPlayer() {
		if (GameMain.levelComplete) {
			setAnim(0);
			return;
		}
		if (held != null) {
			swing();
			return;
		}
		if (safeTicks > 0) {
			safeTicks--;
		}
		if (knockTicks > 0) {
			knockTicks--;
		} else if (GameMain.isHeld(4)) {
			velX = -768;
			facingLeft = true;
		} else if (GameMain.isHeld(32)) {
			velX = 768;
			facingLeft = false;
		} else {
			velX = 0;
		}
		// The jump can start only on the ground.
		if (onGround && GameMain.isHeld(258)) {
			jumpStep = 0;
		}
		posX += velX;
		// Axes are moved apart: a blocked horizontal step is undone whole, then vertical movement
		// is tested alone.
		if ((solidCells() & 2) != 0) {
			posX -= velX;
		}
		int dy;
		// Rising follows curveTable until a zero entry or step 33; then gravity adds 160 a tick,
		// capped at 2048 (8 pixels).
		if (jumpStep < 33 && GameMain.curveTable[jumpStep] > 0) {
			dy = -GameMain.curveTable[jumpStep++];
			velY = 0;
		} else {
			jumpStep = 33;
			dy = velY = velY + 160 > 2048 ? 2048 : velY + 160;
		}
		posY += dy;
		onGround = false;
		int cells = solidCells();
		if ((cells & 2) != 0) {
			if (dy > 0) {
				// Snaps the feet onto the cell row: posY 24960 (97.5 px) gives ceiling 98, (98 -
				// 1) / 24 * 24 = 96, so the feet rest at pixel 96.
				posY = (((posY + 255) >> 8) - 1) / 24 * 24 << 8;
				onGround = true;
			} else {
				posY -= dy;
			}
			velY = 0;
			jumpStep = 33;
			// Retested after the snap, so the death check sees the settled position.
			cells = solidCells();
		}
		cameraOffsetX = facingLeft ? -48 : 48;
		setAnim(!onGround ? 2 : velX != 0 ? 1 : 0);
		updateBounds();
		// A deadly cell, or feet below the layer's pixel height, costs a life.
		if ((cells & 4) != 0 || (posY >> 8) > GameMain.layerPixH[2]) {
			lose(29);
		}
	}

	// rides the end of the rope; a fresh jump lets go the way it swings
	private void swing() {
		Sprite rope = GameMain.ropeActor;
		int lastX = rope.posX;
		// 23040 is 90 pixels above the vine, and the player hangs 24 pixels (6144) below the
		// rope's end.
		GameMain.swingRope(held.posX, held.posY - 23040, false, 32, 96);
		posX = rope.posX;
		posY = rope.posY + 6144;
		updateBounds();
		// Only a new press counts, so holding jump from the grab does not let go; the 12 knock
		// ticks keep half the rope's last motion as velX.
		if ((GameMain.keyStates & ~GameMain.prevKeyStates & 258) != 0) {
			dropHeld();
			velX = (rope.posX - lastX) / 2;
			knockTicks = 12;
			facingLeft = velX < 0;
			jumpStep = 0;
		}
	}

	private void tickHunter() {
		short[] box = GameMain.readActorBox(dataIndex, tempBox);
		posX += walkDir << 8;
		// Turns when its 12-pixel half-width reaches the box: with box[0] 100, a hunter walking
		// left turns at x 112.
		if (walkDir < 0 ? (posX >> 8) - 12 <= box[0] : (posX >> 8) + 12 >= box[2]) {
			walkDir = -walkDir;
		}
		facingLeft = walkDir < 0;
		updateBounds();
		Sprite p = player;
		if (p.safeTicks > 0 || !GameMain.intersects(bounds, p.bounds)) {
			return;
		}
		// A stomp needs the player falling with feet at least 12 pixels above the hunter's;
		// jumpStep 4 bounces part way into the jump curve.
		if (p.velY > 0 && (p.posY >> 8) <= (posY >> 8) - 12) {
			kills++;
			GameMain.orFlags(0x1000);
			p.jumpStep = 4;
			release(true);
			return;
		}
		hits++;
		p.health--;
		GameMain.orFlags(0x100);
		GameMain.triggerShake();
		// Pushed 4 pixels a tick away for 6 ticks, then 20 ticks of safety.
		p.velX = p.posX < posX ? -1024 : 1024;
		p.knockTicks = 6;
		p.safeTicks = 20;
		if (p.health <= 0) {
			p.lose(24);
		}
	}

	private void lose(int state) {
		deaths++;
		lives--;
		GameMain.orFlags(0x10);
		// Vertical motion is cleared so the respawned player does not inherit the fall.
		velY = 0;
		jumpStep = 33;
		GameMain.changeState(state);
	}

	// a bit (1 << cell) for each collision cell under the player's box; the map's sides are solid
	private int solidCells() {
		// Columns cover x - 9 to x + 8, rows the 24 pixels above the feet; x 30 and feet 48 give
		// rows 1 to 1 and columns 0 to 1. Rows outside the map add nothing.
		int x = posX >> 8;
		int y = (posY + 255) >> 8;
		int width = GameMain.layerWidths[2];
		int height = GameMain.layerHeights[2];
		int mask = 0;
		for (int cy = (y - 23) / 24; cy <= (y - 1) / 24; cy++) {
			for (int cx = x < 9 ? -1 : (x - 9) / 24; cx <= (x + 8) / 24; cx++) {
				if (cx < 0 || cx >= width) {
					mask |= 2;
				} else if (cy >= 0 && cy < height) {
					mask |= 1 << collisionLayer[cy * width + cx];
				}
			}
		}
		return mask;
	}

	// a 24x24 pixel box standing on the feet
	private void updateBounds() {
		int x = posX >> 8;
		int y = posY >> 8;
		bounds[0] = (short) (x - 12);
		bounds[1] = (short) (y - 24);
		bounds[2] = (short) (x + 12);
		bounds[3] = (short) y;
	}
}
