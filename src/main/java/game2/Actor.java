/*
 * Models one game object that moves and animates. The first constructor builds a character (kind
 * 0) with name and value badges; the second sets up every other numbered kind. Each frame, update
 * runs a per-kind state machine driven by the shared flags bit field and the body Trajectory, and
 * paint then draws the chosen sprite frame, badges, aim icon or countdown. Most finishing states
 * set flag bit 3 and call fire, which cuts the terrain and adds an Actor of kind 2, 3 or 4 to the
 * world; drawRange draws that actor's white circle. Timed behaviour reads a clock that leaves out
 * GameData.totalPausedMillis.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions and velocities in body are FixedMath values; plain pixel integers appear only in
 * update's x and y locals, in fire and in paint.
 */
public final class Actor {
	/**
	 * Supplies frameDuration for every timed animation step, and matchScreen with its world and
	 * frameSeconds.
	 */
	private GameCanvas owner;
	/**
	 * Gives access to terrain, random and playTone, and is passed on to every Trajectory and
	 * spawned Actor.
	 */
	private GameData host;
	/**
	 * Compared with the selected index of GameData.teams[teamIndex] in drawIcon. The second
	 * constructor sets both indices to -1; the first leaves them 0.
	 */
	public int memberIndex;
	/**
	 * In state 2, a teamIndex of 4 or more makes the character zero its velocity and go straight
	 * back to idle.
	 */
	public int teamIndex;
	/**
	 * Chooses the constructor setup and the update branch. A kind with no constructor case, such
	 * as 11, keeps a null sheet and zero size.
	 */
	public int kind;
	/**
	 * Within this class only kinds 18 and 19 read mode: mode 2 turns off their timed trigger.
	 * Kinds 6 to 8 switch it to 3 once their item sheet shows.
	 */
	public int mode;
	/**
	 * Half extents of the actor; for most sheet-based kinds they equal the pivot.
	 */
	public int radiusX, radiusY;
	public int width, height;
	public String label;
	private int colorIndex;
	public int value;// hp
	public int speed;// possible speed
	public Trajectory body;// trajectory
	/**
	 * Copied straight into body.position in state 12, so these must already be in the body's
	 * fixed-point units.
	 */
	public int targetX, targetY;
	/**
	 * Read by paint as the draw position; this class never assigns them.
	 */
	public int screenX, screenY;
	public int pivotX, pivotY;
	/**
	 * Step of the per-kind machine. setState can never leave state 99.
	 */
	public int state;
	/**
	 * Bit field shared with other code. Bit 0 means facing left and bit 3 is set on every path
	 * that ends an actor here. Bits 10 and 11 lock a character out of setState, bit 13 hides its
	 * badges and icon, and bit 14 allows the aim icon. Bit 15 is cleared at the start of each
	 * update and set again by the active state. Bit 17 shows the countdown, and bit 21 shows the
	 * damage number in place of the badges. Update also reads bits 1, 2, 7 and 9 as triggers.
	 */
	public int flags;
	public SpriteSheet sheet;// image
	/**
	 * Recomputed by paint from flag bit 0 on every draw; drawIcon uses it to pick offsets and the
	 * mirrored icon.
	 */
	public byte facing;// orientation
	/**
	 * Tile index passed to sheet.drawFrame. paint may add tileColumns to it in place.
	 */
	public byte frame;
	/**
	 * Highest animStep the current state allows before it wraps or ends.
	 */
	private byte frameLimit;
	public byte animStep;
	/**
	 * Counter that starts from the constructor argument: kind 12 counts fuse blinks with it and
	 * kind 22 counts released drops.
	 */
	public byte count;
	/**
	 * Fixed-point value that is set but never read in this class; kinds that don't assign it in
	 * the second constructor keep 0.
	 */
	public int scale;
	/**
	 * Creation time on the pause-adjusted clock. Every duration check compares currentTimeMillis
	 * minus totalPausedMillis minus this value, and nothing here resets it, so durations count
	 * from creation.
	 */
	public long startTime;
	public int duration;// ms
	/**
	 * Adds up owner.frameDuration. When it passes 80 it is zeroed and animStep advances, so any
	 * amount beyond 80 is dropped.
	 */
	private int timer;
	/**
	 * Used only in state 15, to space the playTone calls more than 20 ms apart.
	 */
	public int chargeTimer;
	/**
	 * Speed-scaled accumulator for state 3 and turn; the animation steps once it exceeds 80.
	 */
	public int moveAccum;
	public byte iconIndex;
	/**
	 * Set to minus value just before updateTeamScore when a character sinks below the terrain, and
	 * zeroed afterwards and in states 4 and 5.
	 */
	public int healthChange;
	/**
	 * Not read in this class except by fire, which copies it into the blast actor it spawns.
	 */
	public int elevation;
	/**
	 * Flipped back and forth by state 9 while its condition holds.
	 */
	public boolean toggle;
	/**
	 * Cached images that renderBadges draws into and paint blits. Only the first constructor
	 * creates them.
	 */
	private Image nameBadge;
	private Graphics nameGfx;
	private Image valueBadge;
	private Graphics valueGfx;
	/**
	 * Printed above the sprite in place of the badges while flag bit 21 is set.
	 */
	public int damage;

	/**
	 * Builds a character: kind 0, mode 1, the worm sheet, its pivot on the bottom row at the
	 * horizontal centre, flags 5 and 14 set, and both badges rendered.
	 */
	public Actor(GameCanvas owner, GameData host, String label, int colorIndex, int startX, int startY, int value,
			byte count) {
		this.owner = owner;
		this.host = host;

		this.kind = 0;
		this.mode = 1;
		sheet = GameData.wormSheet;
		width = sheet.tileWidth;
		height = sheet.tileHeight;
		this.pivotX = this.radiusX = this.width >> 1;
		this.pivotY = this.radiusY = this.height - 1;

		this.flags = 0;
		this.flags |= (1 << 5);
		this.flags |= (1 << 14);

		this.state = 0;
		this.frame = 0;
		moveAccum = 0;
		this.duration = 0;
		this.healthChange = 0;

		this.damage = 0;

		speed = FixedMath.fromInt(1);
		scale = FixedMath.parse("0.2");

		toggle = true;

		this.label = label;
		this.colorIndex = colorIndex;

		// Reading the same pause-adjusted clock as update keeps paused time out of later
		// elapsed-time checks.
		this.startTime = (System.currentTimeMillis() - GameData.totalPausedMillis);

		Vec2 position = new Vec2(FixedMath.fromInt(startX), FixedMath.fromInt(startY));
		body = new Trajectory(host, position, speed);

		// The name badge is the label width plus 4 by 13, which leaves room for renderBadges'
		// frame. The value badge is a fixed 18 by 11.
		nameBadge = Image.createImage(GameData.fontTiny.stringWidth(label) + 4, 13);
		nameGfx = nameBadge.getGraphics();
		valueBadge = Image.createImage(18, 11);
		valueGfx = valueBadge.getGraphics();

		this.value = value;
		this.count = count;

		// Has to come after the badge images are created, because it draws into nameGfx and
		// valueGfx.
		renderBadges();
	}

	/**
	 * Sets up every kind other than the character. The badge fields stay null, so renderBadges
	 * must never be called on these actors. Kind 22 and kinds without a case never assign speed,
	 * so their Trajectory starts at speed 0.
	 */
	public Actor(GameCanvas owner, GameData host, int kind, int x, int startY, int value, byte count) {
		this.owner = owner;
		this.host = host;

		this.startTime = System.currentTimeMillis() - GameData.totalPausedMillis;
		this.duration = 0;

		this.memberIndex = -1;
		this.teamIndex = -1;

		this.kind = kind;

		this.flags = 0;

		this.state = 0;
		this.frame = 0;
		this.moveAccum = 0;
		this.value = value;

		this.count = count;
		this.chargeTimer = 0;

		this.healthChange = 0;

		switch (this.kind) {
		case 1:
			this.mode = 2;
			this.radiusX = 2;
			this.radiusY = 2;
			this.width = 4;
			this.height = 4;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = null;
			this.pivotX = 8;
			this.pivotY = 8;
			this.speed = FixedMath.fromInt(1);
			this.elevation = -25;

			break;
		case 2:
			mode = 5;
			radiusX = 24;
			radiusY = 24;
			width = 48;
			height = 48;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = null;
			this.pivotX = 15;
			this.pivotY = 28;
			this.speed = FixedMath.fromInt(1);
			break;

		case 3:
			mode = 5;
			radiusX = 50;
			radiusY = 50;
			width = 100;
			height = 100;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = null;
			this.pivotX = 32;
			this.pivotY = 56;
			this.speed = FixedMath.fromInt(1);
			break;

		case 4:
			mode = 5;
			radiusX = 60;
			radiusY = 60;
			width = 120;
			height = 120;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = null;
			this.pivotX = 32;
			this.pivotY = 56;
			this.speed = FixedMath.fromInt(1);
			break;
		case 5:
			this.mode = 0;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = GameData.sheetWide;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			// Odd start coordinates move up to the next even value, as in fire; a negative odd
			// value gives -1 from % and is left as it is.
			if (x % 2 == 1) {
				x += 1;
			}
			if (startY % 2 == 1) {
				startY += 1;
			}
			break;
		case 6: {
			this.mode = 0;
			this.width = 15;
			this.height = 14;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height - 1;
			this.flags |= (1 << 5);

			this.flags |= (1 << 6);
			this.sheet = null;
			this.speed = FixedMath.fromInt(1);
		}

			break;
		case 7: {
			this.mode = 0;

			this.width = 15;
			this.height = 10;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height - 1;
			this.flags |= (1 << 5);

			this.flags |= (1 << 6);
			this.sheet = null;
			this.speed = FixedMath.fromInt(1);
		}
			break;
		case 8: {
			mode = 0;
			width = 16;
			height = 16;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height - 1;
			this.flags |= (1 << 5);

			this.flags |= (1 << 6);
			this.sheet = null;
			this.speed = FixedMath.fromInt(1);
		}
			break;
		case 9: {
			this.mode = 0;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = GameData.smokeSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
		}
			break;
		case 10: {
			this.mode = 0;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = GameData.targetSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			if (x % 2 == 1) {
				x += 1;
			}
			if (startY % 2 == 1) {
				startY += 1;
			}
		}
			break;
		case 12: {
			mode = 4;
			this.flags |= (1 << 5);
			this.sheet = GameData.mineSheet;
			this.width = this.sheet.tileWidth;
			// The height is one pixel less than the tile, and the pivot sits on that last row
			// rather than on height - 1.
			this.height = this.sheet.tileHeight - 1;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height;
			this.speed = FixedMath.fromInt(1);
			this.scale = FixedMath.parse("0.2");
			this.flags |= (1 << 17);
			elevation = -35;
		}

			break;
		case 13: {
			mode = 2;
			this.sheet = GameData.sheetSquare;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			elevation = -45;
		}
			break;
		case 14: {
			this.mode = 6;
			this.flags |= (1 << 5);
			this.sheet = GameData.sheetHit;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.scale = FixedMath.parse("0.3");
			this.duration = 3000;
			this.flags |= (1 << 17);
			this.elevation = -45;
		}
			break;
		case 15: {

			this.mode = 6;
			this.flags |= (1 << 5);
			this.sheet = GameData.sheetStun;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.scale = FixedMath.parse("0.5");
			this.duration = 3000;
			this.flags |= (1 << 17);
			this.elevation = -90;
		}
			break;
		case 16: {

			this.mode = 6;
			this.flags |= (1 << 5);
			this.sheet = GameData.sheetShield;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.scale = FixedMath.parse("0.2");
			this.duration = 3000;
			this.flags |= (1 << 17);
			this.elevation = -15;
		}
			break;

		case 17: {

			this.mode = 2;
			this.flags |= (1 << 5);
			this.sheet = GameData.sparkSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.elevation = -15;
		}
			break;

		case 18: {
			this.mode = 6;
			this.flags |= (1 << 5);
			this.sheet = GameData.sheetBurst;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.scale = FixedMath.parse("0.6");
			this.duration = 5000;
			this.flags |= (1 << 17);
			this.elevation = -60;
		}
			break;
		case 19: {
			this.mode = 4;
			this.flags |= (1 << 5);
			this.sheet = GameData.dynamiteSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;

			this.pivotY = this.radiusY = this.sheet.tileHeight;
			this.speed = FixedMath.fromInt(1);
			this.duration = 5000;
			this.flags |= (1 << 17);
			this.elevation = -70;
		}
			break;
		case 20: {
			this.mode = 2;
			this.flags |= (1 << 5);
			this.sheet = GameData.sheetPuff;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.duration = 500;
			this.elevation = -45;
		}
			break;
		case 21: {
			this.mode = 4;
			this.flags |= (1 << 5);
			this.sheet = GameData.barrelSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height;
			this.speed = FixedMath.fromInt(1);
			this.elevation = -35;
		}
			break;
		case 22: {
			this.mode = 0;
			this.flags |= (1 << 5);
			this.flags |= (1 << 6);
			this.sheet = GameData.planeSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
		}
			break;
		case 23: {
			this.mode = 2;
			this.flags |= (1 << 5);
			this.sheet = GameData.bombSheet;
			this.width = this.sheet.tileWidth;
			this.height = this.sheet.tileHeight;
			this.pivotX = this.radiusX = this.width >> 1;
			this.pivotY = this.radiusY = this.height >> 1;
			this.speed = FixedMath.fromInt(1);
			this.elevation = -40;
		}
			break;

		default:
		}

		// Created after the switch so that kinds 5 and 10 use their even-rounded x and startY.
		Vec2 position = new Vec2(FixedMath.fromInt(x), FixedMath.fromInt(startY));

		body = new Trajectory(host, position, speed);

	}

	/**
	 * Repaints both cached badges from label, colorIndex and value. paint only copies the images,
	 * so call this after value changes. Example: a value text 10 pixels wide starts at 9 - 5 = 4
	 * in the 18-pixel badge; text wider than the image is clipped at its edges.
	 */
	public final void renderBadges()// Redraws the name and value badges
	{
		String s = label;
		int textWidth = GameData.fontTiny.stringWidth(s) - 1;
		// Black outline first, then the team-coloured fill and outer frame, then the label at (2,
		// 2) on top of the fill.
		nameGfx.setColor(0);
		nameGfx.drawRect(1, 1, textWidth + 2, 10);
		nameGfx.setColor(GameData.teamColors[colorIndex]);
		nameGfx.fillRect(2, 2, textWidth + 1, 9);
		nameGfx.drawRect(0, 0, textWidth + 4, 12);
		GameData.fontTiny.drawString(nameGfx, s, 2, 2);

		s = "" + value;
		textWidth = GameData.fontTiny.stringWidth(s);
		// Blacks out the inner area first so a shorter new number leaves no digits from the old
		// one.
		valueGfx.setColor(0);
		valueGfx.fillRect(1, 1, valueBadge.getWidth() - 1, 9);
		valueGfx.setColor(GameData.teamColors[colorIndex]);
		valueGfx.fillRect((valueBadge.getWidth() >> 1) - (textWidth >> 1), 2, textWidth, 7);
		GameData.fontTiny.drawString(valueGfx, s, (valueBadge.getWidth() >> 1) - (textWidth >> 1), 2);
		valueGfx.drawRect(0, 0, valueBadge.getWidth() - 1, 10);
	}

	/**
	 * Draws using the frame and sheet left by update, so update should run before paint in each
	 * frame.
	 */
	public final void paint(Graphics g, int clip_width, int clip_height)// Draw Objects
	{

		if ((this.flags & 0x01) == 1)
			facing = 1;
		else
			facing = 0;

		// The blast circles are drawn before the sprite, so the sprite appears on top.
		if (this.kind == 2 || this.kind == 3 || this.kind == 4)
			drawRange(g);

		// With flag bit 7 set, an actor past a screen edge gets a 5-pixel tick at its screen
		// height and a number. On the right the number is body x minus 384; on the left it is
		// minus body x.
		if ((flags & 0x80) == 0x80 && sheet != null) {
			if (screenX > GameCanvas.screenWidth) {
				g.setColor(0xffffff);

				String num = "" + (FixedMath.toInt(body.position.x) - 384);
				g.drawLine(GameCanvas.screenWidth - 5, screenY, GameCanvas.screenWidth, screenY);

				GameData.drawText(g, GameCanvas.screenWidth - 18, screenY - 6, num, 0xffffff, false);

			}

			if (screenX < 0) {
				g.setColor(0xffffff);
				g.drawLine(0, screenY, 5, screenY);
				String num = "" + -(FixedMath.toInt(body.position.x));
				GameData.drawText(g, 5, screenY - 6, num, 0xffffff, false);

			}
		}

		if (sheet != null) {
			// Facing left selects the next sprite row by adding tileColumns to frame. The addition
			// is stored in frame itself and stays until update assigns a new frame. Characters in
			// states 4, 5 and 10 are never mirrored, and facing is forced to 0 for them.
			if (facing != 0 && (this.flags & (1 << 21)) != (1 << 21)) {
				if (this.kind == 0) {

					if ((this.state != 4) && (this.state != 5) && (this.state != 10)) {
						frame += sheet.tileColumns;

					} else
						facing = 0;
				} else
					frame += sheet.tileColumns;

			}

			sheet.drawFrame(g, frame, screenX, screenY);

			// A character's aim icon shows only in states 0, 11, 12 and 13, and never while bit 13
			// is set.
			if (this.kind == 0) {
				switch (state) {
				case 0:
				case 11:
				case 12:
				case 13: {
					if ((flags & (1 << 13)) != (1 << 13))
						drawIcon(g);
				}
					break;

				}

			}

			// Resets the clip to the full clip_width by clip_height area before badges and text
			// are drawn.
			g.setClip(0, 0, clip_width, clip_height);
		}

		// Characters locked by bit 10 or 11, or hidden by bit 13, get no badges. Bit 21 swaps them
		// for the damage number.
		if (this.kind == 0 && (this.flags & (1 << 10)) != (1 << 10) && (this.flags & (1 << 11)) != (1 << 11)) {
			if ((this.flags & (1 << 13)) != (1 << 13) && sheet != null)
				if ((this.flags & (1 << 21)) != (1 << 21)) {
					int y = 0;
					// displayMode 0 shows both badges, 2 only the name, 1 only the value; any
					// other mode shows neither.
					if ((GameData.displayMode == 0) || (GameData.displayMode == 2)) {
						g.drawImage(nameBadge, screenX + 10 - (nameBadge.getWidth() >> 1), screenY - 26, 0);
					}
					if ((GameData.displayMode == 0) || (GameData.displayMode == 1)) {
						g.drawImage(valueBadge, screenX + 10 - (valueBadge.getWidth() >> 1), screenY - 11, 0);
					}

				} else {
					String num = "" + damage;
					GameData.drawText(g, screenX - 5, screenY - 13, num, 0xffffff, false);

				}
		} else if (this.duration != 0 && sheet != null && ((this.flags & (1 << 17)) == (1 << 17))) {
			// Whole seconds left of duration. Example: duration 3000 with 1200 ms elapsed gives
			// (3001 - 1200) / 1000 = 1.
			String num = "" + (((this.duration + 1)
					- (System.currentTimeMillis() - GameData.totalPausedMillis - startTime)) / 1000) + "";
			int len = GameData.fontTiny.stringWidth(num);

			GameData.drawText(g, screenX + (sheet.tileWidth >> 1) - (len >> 1) - 4, screenY - 13, num, 0xffffff,
					false);
		}
	}

	/**
	 * Draws the current weapon's icon, with a frame chosen by aim angle, next to the selected
	 * member of the active team only. Flag bit 14 must be set.
	 */
	private void drawIcon(Graphics g) {

		if ((this.flags & (1 << 14)) != (1 << 14))
			return;

		SpriteSheet icon = null;
		iconIndex = 0;
		if ((teamIndex == GameScreen2.currentUnitIndex) && (memberIndex == GameData.teams[GameScreen2.currentUnitIndex].selected)) {
			int x = 0, y = 0;

			// The tests run in order, and each one that passes replaces the earlier result.
			// Example: aimAngle 30 passes the first four, giving index 1. An angle below -90 keeps
			// index 0.
			if (GameScreen2.aimAngle >= -90) {
				this.iconIndex = 4;
			}
			if (GameScreen2.aimAngle > -54) {
				this.iconIndex = 3;
			}
			if (GameScreen2.aimAngle > -18) {
				this.iconIndex = 2;
			}
			if (GameScreen2.aimAngle > 18) {
				this.iconIndex = 1;
			}
			if (GameScreen2.aimAngle > 54) {
				this.iconIndex = 0;
			}

			// A weapon with no case leaves icon null, so nothing is drawn.
			switch (GameData.teams[GameScreen2.currentUnitIndex].weapon) {

			case 7:
			case 9:
				icon = GameData.launcherSheet;
				y = 3;
				x = -2;
				// Facing left moves the launcher frame to the next row and shifts it right.
				if (this.facing != 0) {
					x = 4;
					this.iconIndex += icon.tileColumns;
				}
				break;

			case 14:

				y = 7;
				icon = GameData.sheetHit;
				if (this.facing != 0) {
					x = 3;
					// Mirrors the angle index within the row. Example: with 5 columns, index 1
					// becomes 4.
					this.iconIndex = (byte) (icon.tileColumns - this.iconIndex);
				}

				break;
			case 15: {
				y = 7;

				icon = GameData.sheetShield;
				if (this.facing != 0) {
					x = 3;
					this.iconIndex = (byte) (icon.tileColumns - this.iconIndex);
				}
			}
				break;

			case 17:
				y = 7;

				icon = GameData.sheetBurst;
				if (this.facing != 0) {
					x = 3;
					this.iconIndex = (byte) (icon.tileColumns - this.iconIndex);
				}

				break;
			case 18:
				y = 7;

				icon = GameData.sheetStun;
				if (this.facing != 0) {
					x = 5;
					this.iconIndex = (byte) (icon.tileColumns - this.iconIndex);
				}
				break;
			case 26:
				icon = GameData.shotgunSheet;
				y = 3;
				x = -1;
				if (this.facing != 0) {
					x = 2;
					this.iconIndex += icon.tileColumns;
				}
				break;

			// These icons always use frame 0; only the horizontal offset depends on facing.
			case 39:
				y = 7;
				x = 3;
				icon = GameData.dynamiteSheet;
				this.iconIndex = 0;
				if (this.facing != 0) {
					x = 8;
				}
				break;
			case 40:
				icon = GameData.mineSheet;
				y = 9;
				this.iconIndex = 0;
				if (this.facing != 0) {
					x = 4;
				}
				break;
			}

			if (icon != null) {
				icon.drawFrame(g, iconIndex, (screenX) + x, (screenY) + y);
			}
		}
	}

	/**
	 * Changes state and restarts animStep only when the state really differs; timer is kept. The
	 * call does nothing once state is 99 or flag bit 10 or 11 is set, which is why states 4 and 5
	 * of a character assign state directly.
	 */
	public final void setState(int index)// The index parameter passed by this
											// method is the state.
	// depends on the kind of object
	{
		if (this.state != 99) {
			if ((this.flags & (1 << 10)) != (1 << 10) && (this.flags & (1 << 11)) != (1 << 11)) {
				if (this.state != index) // restart the animation on a state change
				{
					animStep = 0;
					this.state = index;
				}
			}
		}
	}

	/**
	 * Handles sinking below the terrain first, then clears flag bit 15 and runs the branch for
	 * kind and state. Branches signal each other through flags and mostly end by calling fire,
	 * which needs owner.matchScreen.world to add the blast.
	 */
	public final void update(ObjectManager world)// Advances the state machine
													// of this object by one
													// frame
	{
		int x = FixedMath.toInt(body.position.x), y = FixedMath.toInt(body.position.y);

		// Anything except kinds 5, 10 and 11 that sinks 5 pixels below Terrain.riseHeight is
		// finished, hidden and zeroed here, unless bit 11 is already set. A character also reports
		// its lost value to the score and moves to state 5.
		if (y >= Terrain.riseHeight + 5 && kind != 11) {
			if ((flags & (1 << 11)) != (1 << 11)) {
				if ((this.kind != 5) && (this.kind != 10)) {
					this.flags |= (1 << 3);
					this.flags |= (1 << 5);
					this.flags |= (1 << 6);
					this.flags &= ~(1 << 12);

					if (this.kind == 0) {
						// healthChange holds minus the remaining value during the updateTeamScore
						// call, and is zeroed right after it.
						healthChange = (-(value));
						owner.matchScreen.updateTeamScore(this, teamIndex);
						setState(5);
					}
					healthChange = 0;
					value = 0;
					sheet = null;
					return;
				}
			}
		}

		// Bit 15 is cleared every frame, so it stays set only if the state below sets it again.
		this.flags &= ~(1 << 15);

		switch (this.kind) {

		case 0:// Character holder
		{

			// Bit 9 pushes the character into state 3 unless it is locked by bit 10 or 11 or held
			// by bit 16.
			if ((this.flags & (1 << 9)) == (1 << 9)) {
				if ((this.flags & (1 << 10)) != (1 << 10)) {
					if ((this.flags & (1 << 11)) != (1 << 11))
						if ((this.flags & (1 << 16)) != (1 << 16)) {
							this.setState(3);
						}

				}
			}

			// Cleared every frame so that only state 16 keeps bit 21 set.
			this.flags &= ~(1 << 21);

			switch (this.state) {

			case 0: {
				// A limit of 0 keeps the idle frame fixed at idleFrames[0].
				this.frameLimit = 0;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}
				this.frame = GameData.idleFrames[this.animStep];

				break;
			}

			case 1: {
				this.flags |= (1 << 15);

				// Bit 0 chooses the direction of the fixed horizontal speed of 120.
				if ((this.flags & 0x01) == 1) {
					this.body.velocity.x = -FixedMath.fromInt(120);
				} else
					this.body.velocity.x = FixedMath.fromInt(120);

				// Example of the shared timer step: with frameDuration 50 the timer reads 50, then
				// 100, steps and resets, so the animation advances every second update.
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 5;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}
				this.frame = GameData.chargeFrames[this.animStep];

				break;
			}

			case 2: {
				if (this.teamIndex >= 4) {

					this.aim(FixedMath.fromInt(0), FixedMath.fromInt(0));

					this.flags |= (1 << 1);
					this.setState(0);
					return;
				}

				this.flags |= (1 << 15);

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 2;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}
				this.frame = GameData.aimFrames[this.animStep];

				if ((this.flags & (1 << 1)) == (1 << 1)) {
					this.setState(0);
				}
			}
				break;

			case 3: {
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags &= ~(1 << 16);
				this.flags |= (1 << 15);

				// Until bit 1 is set, facing follows the sign of velocity x and the walk frames
				// play.
				if ((this.flags & (1 << 1)) != (1 << 1)) {

					if (FixedMath.toInt(this.body.velocity.x) <= 0) {
						this.flags |= 0x01;
					} else
						this.flags &= ~0x01;

					// Scales frameSeconds by |vx| / 150. Example: at vx 150 with frameSeconds 40,
					// moveAccum goes 40, 80, 120 and steps on the third update. The timer above
					// also advances animStep.
					int magnitude = FixedMath.div(FixedMath.abs(this.body.velocity.x), FixedMath.parse("150"));
					this.moveAccum = this.moveAccum + (FixedMath
							.toInt(FixedMath.mul(FixedMath.fromInt(owner.matchScreen.frameSeconds), magnitude)));
					if (this.moveAccum > 80) {
						this.animStep++;
						this.moveAccum = 0;
					}
					if (this.animStep > 7) {
						this.animStep = 0;
					}

					this.frame = GameData.walkFrames[this.animStep];

				} else {
					this.frameLimit = 0;
					if (this.animStep > this.frameLimit) {
						this.animStep = 0;
					}
					this.frame = GameData.idleFrames[this.animStep];
				}
				// Once bit 1 is set and both velocities are below 1, the move ends: bit 9 is
				// cleared, and a character whose value is 0 or less is marked with bit 3 and goes
				// to state 4.
				if (FixedMath.toInt(this.body.velocity.x) == 0 && FixedMath.toInt(this.body.velocity.y) == 0) {
					if ((this.flags & (1 << 1)) == (1 << 1)) {
						this.flags &= ~(1 << 9);

						if (this.value <= 0) {
							this.flags |= (1 << 3);
							this.setState(4);
						} else {
							this.setState(0);
						}
					}
				}
			}
				break;

			case 4: {
				this.healthChange = 0;

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags |= (1 << 15);
				// Swaps to the grave sheet and re-derives size and pivot from its tiles.
				this.sheet = GameData.graveSheet;
				this.width = this.sheet.tileWidth;
				this.height = this.sheet.tileHeight;
				this.pivotX = this.radiusX = this.width >> 1;
				this.pivotY = this.radiusY = this.height - 1;

				// Bit 10 blocks setState from now on.
				this.flags |= (1 << 10);
				this.frameLimit = 13;
				// timer is 0 only on the update that just advanced animStep, so this fires once,
				// when step 8 is reached. The blast point is 5 pixels above the body.
				if (this.timer == 0 && animStep == 8) {
					this.fire(FixedMath.toInt(this.body.position.x),
							FixedMath.toInt(this.body.position.y) - 15 + 10,
							(byte) 2);
				}
				// Assigned directly because setState now refuses. animStep is clamped to 13 so
				// fallFrames[13] stays the last frame used.
				if (this.animStep > this.frameLimit) {

					this.state = 5;
					this.animStep = ((byte) 13);
				}
				this.frame = GameData.fallFrames[this.animStep];
			}

				break;

			case 5: {
				this.healthChange = 0;

				this.flags &= ~(1 << 15);

				// Bit 11 locks the character for good; the sheet is dropped once it has sunk below
				// the terrain.
				this.flags |= (1 << 11);
				this.flags &= ~(1 << 6);
				frame = GameData.fallFrames[13];

				if (y >= Terrain.riseHeight + 5) {

					this.sheet = null;
				}
			}
				break;

			case 6: {
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags |= (1 << 15);

				this.frameLimit = 2;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}

				this.frame = GameData.aimFrames[this.animStep];

				if ((flags & 0x02) == 0x02) {
					this.setState(0);
				}

			}
				break;

			case 7: {
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags |= (1 << 15);
				this.frameLimit = 7;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}

				this.frame = GameData.walkFrames[this.animStep];

				if ((this.flags & (1 << 1)) == (1 << 1)) {
					this.setState(8);
				}
			}

				break;

			case 8: {
				this.flags |= (1 << 15);

				// frame still holds the last walk frame from state 7, plus any tileColumns offset
				// paint added. Below 7 leads to state 9, 7 or more to state 10.
				if (this.frame < 7) {
					this.setState(9);
				} else
					this.setState(10);
			}
				break;

			case 9: {
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}

				this.flags |= (1 << 15);

				this.flags |= (1 << 16);
				this.frameLimit = 3;

				if (FixedMath.toInt(this.body.velocity.x) <= 0) {
					this.flags |= 0x01;
				} else
					this.flags &= ~0x01;
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
				}

				this.frame = GameData.moveFrames[this.animStep];

				// While bit 1 is set or velocity y is under 10, toggle flips on alternate updates,
				// and goes false only when |vx| exceeds 10.
				if ((this.flags & (1 << 1)) == (1 << 1)
						|| FixedMath.toInt(this.body.velocity.y) < 10) {

					if (toggle) {
						if (!(FixedMath.toInt(this.body.velocity.x) >= -10
								&& FixedMath.toInt(this.body.velocity.x) <= 10)) {
							toggle = false;

							return;
						}
					} else {
						toggle = true;

						return;
					}
				}

				break;
			}

			case 10: {
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags |= (1 << 15);

				this.frameLimit = 7;
				// The spin plays once: steps 0 to 7, then back to idle.
				if (this.animStep > this.frameLimit) {
					this.animStep = 0;
					this.setState(0);
				}

				this.frame = GameData.spinFrames[this.animStep];

				break;
			}

			case 11: {
				this.flags |= (1 << 15);
				this.frameLimit = 3;
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}

				// After four steps the sprite is hidden (null sheet, bit 6) and state 12 begins.
				if (this.animStep > this.frameLimit) {
					this.setState(12);
					this.sheet = null;
					flags |= (1 << 6);

				}
				this.frame = 0;

			}

				break;

			case 12: {
				this.flags |= (1 << 15);
				this.frameLimit = 8;
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				// Moves the body to targetX, targetY while animStep is 2, before the character
				// reappears in state 13.
				if (this.animStep == 2) {
					this.body.position.x = this.targetX;
					this.body.position.y = this.targetY;
				}
				if (this.animStep > this.frameLimit) {
					this.setState(13);
					// Bit 14 is set only in the first constructor, so after this the character no
					// longer shows the aim icon. The kind 9 actor is added at the new position.
					this.flags &= ~(1 << 14);
					Actor spawned = new Actor(owner, host, 9,
							FixedMath.toInt(this.body.position.x),
							FixedMath.toInt(this.body.position.y), 0, (byte) 0);

					if (world != null) {
						world.addObject(spawned);
					}

				}
				this.frame = 0;

			}

				break;

			case 13: {
				this.flags |= (1 << 15);
				this.frameLimit = 5;
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				// The worm sheet comes back at step 3, two steps before idle.
				if (this.animStep == 3) {
					this.sheet = GameData.wormSheet;
					this.flags &= ~(1 << 6);

				}
				if (this.animStep > this.frameLimit) {
					this.setState(0);
				}

				this.frame = 0;

			}

				break;

			case 14:
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.flags |= (1 << 15);
				// Falling or still uses the aim frames; rising uses the turn frames.
				if (FixedMath.toInt(this.body.velocity.y) >= 0) {

					this.frameLimit = 2;
					if (this.animStep > this.frameLimit) {
						this.animStep = 0;
					}

					this.frame = GameData.aimFrames[this.animStep];
				} else {
					this.frameLimit = 7;
					if (this.animStep > this.frameLimit) {
						this.animStep = 0;
					}

					this.frame = GameData.turnFrames[this.animStep];
				}
				if ((this.flags & (1 << 1)) == (1 << 1))
					this.setState(0);

				break;

			case 15:
				this.flags |= (1 << 15);

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}

				// Steps 0 and 1 show frame 20. During step 2 velocity y is set to -140 on each
				// update. After that frame 21 shows, with tone calls spaced by chargeTimer while
				// rising. The early returns mean bit 1 is checked only after step 2.
				if (this.animStep < 2) {
					this.frame = (byte) 20;
					return;
				} else
					if (this.animStep == 2) {
					this.body.velocity.y = FixedMath.fromInt(-140);
					return;
				} else {
					this.frame = (byte) 21;
					if (this.body.velocity.y < 0) {
						this.chargeTimer = (int) (this.chargeTimer + this.owner.frameDuration);
						if (this.chargeTimer > 20) {
							this.chargeTimer = 0;
							int f = 0, g = 0, h = 0;

							for (int i = 0; i < 3; i++) {
								host.playTone(f, 1);
								host.playTone(g, 2);

							}

						}
					}
				}
				if ((this.flags & (1 << 1)) == (1 << 1)) {
					this.setState(0);
				}
				break;

			case 16:
				this.flags |= (1 << 15);
				this.flags |= (1 << 21);
				break;

			case 99:
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}

				// State 99 is final. Bit 1 is consumed and restarts the animation with aim(60,
				// 90).
				if ((this.flags & (1 << 1)) == (1 << 1)) {
					this.flags &= ~(1 << 1);
					this.animStep = 0;
					this.aim(FixedMath.fromInt(60), FixedMath.fromInt(90));
				}

				this.frameLimit = 2;
				// animStep is held at 2, keeping the last end frame.
				if (this.animStep > this.frameLimit) {
					this.animStep = 2;
				}

				this.frame = GameData.endFrames[this.animStep];

				break;
			}
			break;
		}
		case 1: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				// Waits for bit 2 or bit 7, then detonates on the next update.
				if (((this.flags & (1 << 2)) == (1 << 2)) || (this.flags & (1 << 7)) == (1 << 7)) {
					this.state = 1;
				}
			}
				break;

			case 1: {
				this.flags |= (1 << 15);
				this.flags |= (1 << 3);
				// Clamps the blast point to x 0 to 765 and y of at least 0.
				if (x < 0) {
					x = 0;
				}

				if (x > 765) {
					x = 765;
				}

				if (y < 0) {
					y = 0;
				}
				this.fire(x, y, (byte) 2);

				this.state = 2;
			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 3;
				}
			}
				break;
			}
			break;
		}
		case 2:
		case 3:
		case 4: {

			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				// Frame advances once per update, with no timer. Bit 9 is set from frame 2, and
				// after frame 5 the blast is finished. drawRange shows the circle only for frames
				// 0 to 3.
				if (this.frame >= 2)
					this.flags |= (1 << 9);

				this.frame++;
				if (this.frame > 5) {
					this.flags |= (1 << 3);
					this.state = 1;
				}
			}
				break;
			}
			break;

		}

		// Kinds 5 and 10 have no per-frame behaviour.
		case 5: {

		}
			break;

		case 6: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 3;
				// Four timed steps with frame 0 reveal the item sheet.
				if (this.animStep > this.frameLimit) {
					this.setState(1);
					this.sheet = GameData.sheetItemA;
				}

				this.frame = 0;
			}
				break;

			case 1: {
				this.flags |= (1 << 15);

				this.frame = 0;

				// Sets mode 3 and clears bit 6. While bit 1 is set, bit 15 is cleared again, so it
				// ends this update unset.
				this.mode = 3;
				this.flags &= ~(1 << 6);

				if ((this.flags & (1 << 1)) == (1 << 1)) {

					this.flags &= ~(1 << 15);
				}
			}
				break;

			// State 2 is entered from outside this class and fires a size 4 blast.
			case 2: {
				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 4);
				this.setState(3);
			}
				break;

			}
			break;
		}

		case 7: {

			switch (this.state) {
			case 0: {

				this.flags |= (1 << 15);

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 3;
				if (this.animStep > this.frameLimit) {
					this.setState(1);
					this.sheet = GameData.sheetItemB;
				}

				this.frame = 0;
			}
				break;

			case 1: {
				this.flags |= (1 << 15);

				this.frame = 0;

				this.mode = 3;
				this.flags &= ~(1 << 6);

				if ((this.flags & (1 << 1)) == (1 << 1)) {

					this.flags &= ~(1 << 15);
				}
			}
				break;

			case 2: {
				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 4);
				this.setState(3);
			}
				break;

			}
		}
			break;

		case 8: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 3;
				if (this.animStep > this.frameLimit) {
					this.setState(1);
					this.sheet = GameData.sheetItemC;
				}

				this.frame = 0;
			}
				break;

			case 1: {
				this.flags |= (1 << 15);

				this.frame = 0;

				this.mode = 3;
				this.flags &= ~(1 << 6);

				if ((this.flags & (1 << 1)) == (1 << 1)) {

					this.flags &= ~(1 << 15);
				}
			}
				break;

			case 2: {
				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 4);
				this.setState(3);
			}
				break;
			}
			break;
		}

		case 10: {

			break;
		}

		case 9: {
			switch (this.state) {
			case 0: {

				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					this.animStep++;
				}
				this.frameLimit = 5;
				// setState resets animStep to 0 before the lookup below, so the fireFrames index
				// stays within 0 to 5.
				if (this.animStep > this.frameLimit) {
					this.setState(1);

					this.flags |= (1 << 3);
					this.sheet = null;

				}
				this.frame = GameData.fireFrames[this.animStep];
			}
				break;
			}
			break;
		}

		case 12: {

			switch (this.state) {
			case 0: {

				// Rolling updates the frame through turn without wrapping; frames are then kept
				// within 0 to 7 here.
				if (this.body.velocity.x == 0) {
					this.flags &= ~(1 << 15);
				} else {
					this.flags |= (1 << 15);

					this.turn(false);

					if (this.frame > 7) {
						this.frame = 0;
					}

					if (this.frame < 0) {
						this.frame = 7;
					}
				}
				if ((this.flags & (1 << 9)) == (1 << 9)) {
					this.flags |= (1 << 15);

					this.timer = (int) (this.timer + owner.frameDuration);

					// Once armed by bit 9, the frame jumps between the two 8-frame halves every
					// 240 ms or more. Starting from count 0, the eighth blink detonates.
					if (this.timer > 80 * 3) {
						this.timer = 0;
						if (this.frame > 7) {
							this.frame -= 8;
						} else {
							this.frame += 8;
						}

						this.count++;
						if (this.count == 8) {
							this.setState(2);

							return;
						}

					}
				}

			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				// Detonates with a size 3 blast, then parks in state 6, which has no case here.
				this.fire(x, y, (byte) 3);
				setState(6);
			}
				break;

			}
			break;
		}

		case 13: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				// Bit 2 triggers detonation on the next update.
				if ((this.flags & (1 << 2)) == (1 << 2)) {
					this.state = 1;
					return;
				}

				// pick the frame matching the flight direction, one frame per 45 degrees
				this.frame = (byte) (FixedMath.toInt(FixedMath.div(FixedMath.fromInt(computeAngle()),
						FixedMath.fromInt(45))));
				// Turns the 45-degree sector into a tile. Example with 4 columns and 2 rows: 90
				// degrees gives sector 2 and tile 2; 180 gives sector 4 and 4 + 8 - 4 = 8, which
				// equals the tile count and wraps to 0.
				if (this.frame < this.sheet.tileColumns) {

					this.frame = (byte) (this.sheet.tileColumns - this.frame);
				} else {
					this.frame = (byte) (this.sheet.tileColumns + this.sheet.tileColumns * this.sheet.tileRows
							- this.frame);
					if (this.frame == this.sheet.tileColumns * this.sheet.tileRows) {
						this.frame = 0;
					}
				}
				return;
			}

			case 1: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 3);
				this.state = 2;

				return;
			}

			case 2: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 3;
				}
			}
				break;

			}
			break;
		}

		case 14: {
			switch (this.state) {
			case 0: {

				this.turn(true);

				// Detonates once duration (3000 ms) has passed since creation.
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {
					this.state = 2;

					return;
				}
			}

				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 3);
				this.state = 3;

				return;
			}

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;

			}
			break;

		}
		case 15: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				this.turn(true);
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {

					this.state = 2;

					// Clearing bit 17 hides the countdown during the extra 1800 ms before the size
					// 4 blast.
					this.flags &= ~(1 << 17);

					return;
				}
			}

				break;

			case 2: {
				this.flags |= (1 << 15);

				this.turn(true);
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= (duration + 1800)) {

					this.flags |= (1 << 3);
					this.fire(x, y, (byte) 4);
					this.state = 3;
					return;

				}
			}

				break;

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;
			}
			break;
		}
		case 16: {
			switch (this.state) {
			case 0: {

				this.turn(true);

				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {

					this.state = 2;

					return;
				}
			}

				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);

				// Rounds odd coordinates up to even; negative odd values are left as they are.
				if (x % 2 == 1)

					x += 1;

				if (y % 2 == 1)

					y += 1;

				this.fire(x, y, (byte) 2);

				Actor spawned;

				// Five kind 17 sparks. nextInt may be negative, so vx ranges over -99 to 99 or -49
				// to 49, and vy = -100 - (nextInt % 100) ranges from -199 to -1.
				for (int i = 0; i < 5; i++) {
					spawned = new Actor(owner, host, 17, x + 2, y, 1, (byte) 0);

					if ((host.random.nextInt()) % 2 == 0) {
						spawned.body.velocity.x = FixedMath.fromInt(host.random.nextInt() % 100);
					} else {
						spawned.body.velocity.x = FixedMath.fromInt(-host.random.nextInt() % 50);
					}

					spawned.body.velocity.y = FixedMath.fromInt(-100 - host.random.nextInt() % 100);

					if (world != null) {
						world.addObject(spawned);
					}

				}

				this.state = 3;

				return;
			}

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;

			}
			break;
		}

		case 17: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 2)) == (1 << 2)) {
					this.state = 2;
					return;
				}
			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 2);
				this.state = 3;

				return;
			}

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;

			}
			break;
		}
		case 18: {
			switch (this.state) {
			case 0: {
				this.turn(true);

				// Mode 2 copies skip the timer and wait for bit 2.
				if (this.mode != 2) {
					if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {
						this.state = 2;
					}
				}

				if (((this.flags & (1 << 2)) == (1 << 2)) && this.mode == 2) {

					this.state = 2;
					return;
				}
			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				Actor spawned;
				// Only the original spawns five copies, each with mode 2 and duration 0, so the
				// copies spawn none of their own and show no countdown. Their vy ranges from -399
				// to -1.
				if (this.mode != 2) {
					for (int i = 0; i < 5; i++) {
						spawned = new Actor(owner, host, 18, x + 2, y, 1, (byte) 0);
						if ((host.random.nextInt()) % 2 == 0) {
							spawned.body.velocity.x = FixedMath.fromInt(host.random.nextInt() % 100);
						} else {
							spawned.body.velocity.x = FixedMath.fromInt(-host.random.nextInt() % 50);
						}

						spawned.body.velocity.y = FixedMath.fromInt(-200 - host.random.nextInt() % 200);

						spawned.mode = 2;
						spawned.duration = 0;
						if (world != null) {
							world.addObject(spawned);
						}

					}
				}

				this.fire(x, y, (byte) 3);
				this.state = 3;

				return;
			}

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;

			}
			break;
		}

		case 19: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);

				if (this.mode != 2) {
					if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {
						this.state = 2;
					}
				}
				// Blinks between frames 1 and 2 every step of over 80 ms.
				this.timer = (int) (this.timer + owner.frameDuration);
				if (this.timer > 80) {
					this.timer = 0;
					if (this.frame == 1) {
						this.frame = 2;
					} else {
						this.frame = 1;
					}
				}
			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 3);
				this.state = 3;

				return;
			}

			case 3: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 4;
				}
			}
				break;

			}
			break;
		}

		case 20: {
			switch (this.state) {
			case 0: {
				// Cycles through every tile once per update. At 500 ms of age, or on bit 2, it
				// moves to state 2.
				this.flags &= ~(1 << 6);

				this.flags |= (1 << 15);
				this.flags &= ~(1 << 18);
				if ((this.flags & (1 << 2)) == (1 << 2)) {

					this.state = 2;

					return;
				}

				this.frame++;

				if (this.frame == this.sheet.tileColumns * this.sheet.tileRows) {
					this.frame = 0;
				}
				// duration becomes 10000, which is measured from creation like the first 500 ms.
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {
					this.state = 2;
					this.duration = 10000;
					return;
				}
			}
				break;

			case 1: {
				this.flags |= (1 << 15);

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 3);
				this.state = 3;

				return;
			}

			case 2: {
				this.flags |= (1 << 15);
				this.flags |= (1 << 6);
				this.flags |= (1 << 18);

				// Same angle-to-tile mapping as kind 13.
				this.frame = (byte) (FixedMath.toInt(FixedMath.div(FixedMath.fromInt(computeAngle()),
						FixedMath.fromInt(45))));
				if (this.frame < this.sheet.tileColumns) {

					this.frame = (byte) (this.sheet.tileColumns - this.frame);
				} else {
					this.frame = (byte) (this.sheet.tileColumns + this.sheet.tileColumns * this.sheet.tileRows
							- this.frame);
					if (this.frame == this.sheet.tileColumns * this.sheet.tileRows) {
						this.frame = 0;
					}
				}

				// Past 7 s of age the countdown shows. At age 10000 the actor returns to state 0
				// with a very large duration.
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) > (1000 * 7)) {
					this.flags |= (1 << 17);
				}
				if ((System.currentTimeMillis() - GameData.totalPausedMillis - startTime) >= duration) {
					this.state = 0;
					this.duration = 1000000;
					this.flags &= ~(1 << 17);
				}

				// Bit 2 moves the actor to state 1, which fires a size 3 blast on the next update.
				if ((this.flags & (1 << 2)) == (1 << 2)) {

					this.state = 1;

					return;
				}
			}
				break;
			// Assigns 3 again, so this state never leaves.
			case 3:
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 3;
				}
				break;

			}
			break;
		}

		case 21: {
			switch (this.state) {
			case 0: {
				// Bit 9 detonates the actor on the next update with a size 4 blast.
				if ((this.flags & (1 << 9)) == (1 << 9)) {
					this.setState(1);

					return;
				}
			}
				break;

			case 1: {

				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 4);
				this.setState(2);
			}
				break;

			}
			break;
		}

		case 22: {
			switch (this.state) {
			case 0: {

				this.flags |= (1 << 15);
				// Bit 2 only sets state 1; both direction branches below still run and return.
				if ((this.flags & (1 << 2)) == (1 << 2)) {

					this.state = 1;
				}

				if (this.body.velocity.x > 0) {
					this.frame = 0;

					// Past x 584 moving right, or x -200 moving left, the actor is finished.
					if (this.body.position.x > FixedMath.fromInt(584)) {

						this.flags |= (1 << 3);
						this.setState(2);
					}

					// drop point: distance covered while falling from the launch height to the target
					int velo = FixedMath.fromInt(100);
					// Release point: a drop keeps horizontal speed velo while falling from the
					// actor's height to GameScreen2.targetY, taking sqrt(2h / g). Example: h 200,
					// gravity y 400 gives t 1 and distance 100, plus a 100 margin, so with targetX
					// 500 the release starts past x 300. This assumes the target lies below the
					// actor.
					int dropX = FixedMath.toInt(FixedMath.mul(velo,
							FixedMath.sqrt(FixedMath.div(
									FixedMath.mul(FixedMath.fromInt(2),
											(FixedMath.fromInt(GameScreen2.targetY) - this.body.position.y)),
									ObjectManager.gravity.y))));

					int goalX = GameScreen2.targetX;
					dropX += 100;
					dropX = goalX - dropX;
					this.timer = (int) (this.timer + owner.frameDuration);

					// At most five drops, each more than 80 ms apart, starting from the count
					// passed in. The third one (count 2) becomes GameScreen2.focusActor.
					if (this.timer > 80 && this.count < 5 && (FixedMath.toInt(this.body.position.x) > dropX)) {

						this.timer = 0;
						Actor spawned;
						spawned = new Actor(owner, host, 23,
								FixedMath.toInt(this.body.position.x), 10, 1,
								(byte) 0);

						spawned.body.velocity.x = velo;

						if (this.count == 2) {
							GameScreen2.focusActor = spawned;
						}

						this.owner.matchScreen.world.addObject(spawned);
						this.count++;
					}
					return;
				} else {
					this.frame = 1;
					if (this.body.position.x < FixedMath.fromInt(-200)) {

						this.flags |= (1 << 3);
						this.setState(2);
					}
					// Moving left, velo is -100, so the distance is negative. Subtracting the
					// margin and then from goalX puts the release point to the right of the
					// target. Example: distance -100 gives -200, so with targetX 500 drops start
					// below x 700.
					int velo = FixedMath.fromInt(-100);
					int dropX = FixedMath.toInt(FixedMath.mul(velo,
							FixedMath.sqrt(FixedMath.div(
									FixedMath.mul(FixedMath.fromInt(2),
											(FixedMath.fromInt(GameScreen2.targetY) - this.body.position.y)),
									ObjectManager.gravity.y))));

					int goalX = GameScreen2.targetX;

					dropX -= 100;
					dropX = goalX - dropX;

					this.timer = (int) (this.timer + owner.frameDuration);

					if ((this.timer > 80) && (this.count < 5) && (FixedMath.toInt(this.body.position.x) < dropX)) {
						this.timer = 0;
						Actor spawned;
						spawned = new Actor(owner, host, 23,
								FixedMath.toInt(this.body.position.x), 10, 1,
								(byte) 0);

						spawned.body.velocity.x = velo;

						if (this.count == 2) {
							GameScreen2.focusActor = spawned;
						}
						this.owner.matchScreen.world.addObject(spawned);
						this.count++;
					}
					return;
				}

			}

			case 1: {
				this.flags |= (1 << 3);

				this.fire(x, y, (byte) 4);
				this.setState(2);
			}
				break;

			}
			break;
		}

		case 23: {
			switch (this.state) {
			case 0: {
				this.flags |= (1 << 15);
				// Frame 0 moving right, 1 moving left. Bit 2 triggers a size 2 blast.
				if (this.body.velocity.x > 0) {
					this.frame = 0;
				} else {
					this.frame = 1;
				}
				if ((this.flags & (1 << 2)) == (1 << 2)) {
					this.state = 1;
				}
			}

				break;

			case 1: {
				this.flags |= (1 << 15);
				this.flags |= (1 << 3);
				this.fire(x, y, (byte) 2);
				this.state = 2;
			}
				break;

			case 2: {
				this.flags |= (1 << 15);

				if ((this.flags & (1 << 11)) == (1 << 11)) {
					this.state = 3;
				}
			}
				break;

			}
			break;
		}
		}
	}

	/**
	 * Returns the flight direction in degrees for the sector-to-tile mapping. Upward motion (y of
	 * 0 or less) is measured against (1, 0); downward motion against (-1, 0) plus 180. The four
	 * tests cover every sign combination, so one of them always sets the result.
	 */
	private int computeAngle() {
		int ang = 0;
		Vec2 b = new Vec2();
		b = null;

		if (FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
			Vec2 a = new Vec2(FixedMath.fromInt(1), FixedMath.fromInt(0));
			ang = this.body.velocity.angleTo(a);
		}

		if (FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) <= 0) {
			Vec2 a = new Vec2(FixedMath.fromInt(1), FixedMath.fromInt(0));
			ang = this.body.velocity.angleTo(a);
		}

		if (FixedMath.toInt(this.body.velocity.x) < 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
			Vec2 a = new Vec2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
			ang = this.body.velocity.angleTo(a) + 180;
		}

		if (FixedMath.toInt(this.body.velocity.x) >= 0 && FixedMath.toInt(this.body.velocity.y) > 0) {
			Vec2 a = new Vec2(FixedMath.fromInt(-1), FixedMath.fromInt(0));
			ang = this.body.velocity.angleTo(a) + 180;
		}
		return ang;
	}

	/**
	 * speed is fixed-point and angle is in fixed-point degrees. Integer division of the fixed
	 * value by 360 gives the fraction of a turn, and times 2 times 3.142 gives radians. Example:
	 * aim(fromInt(60), fromInt(90)) gives about 1.571 rad, vx near 0 and vy near -60. A positive
	 * angle points upward because y grows downward. A plain int angle below 360 divides to 0.
	 */
	public final void aim(int speed, int angle)// Update speed and direction
	{
		angle = FixedMath.mul(((angle / 360) * 2), FixedMath.parse("3.142"));

		this.body.velocity.x = FixedMath.mul(speed, FixedMath.cos(angle));
		this.body.velocity.y = FixedMath.mul(speed, -FixedMath.sin(angle));
	}

	/**
	 * Draws a filled white circle over the blast while frame is below 4: diameter 25 for kind 2,
	 * 50 for kind 3 and 85 for kind 4, centred on the body in terrain scroll coordinates.
	 */
	private void drawRange(Graphics g) {
		if (this.frame < 4) {
			switch (this.kind) {
			case 2: {
				int translate_x = (FixedMath.toInt(body.position.x) - Terrain.getScrollX());
				int translate_y = (FixedMath.toInt(body.position.y) - Terrain.getScrollY());

				g.setColor(0xffffff);

				g.fillArc(translate_x - 12, translate_y - 12, 25, 25, 0, 360);

				break;
			}
			case 3: {
				int translate_x = (FixedMath.toInt(body.position.x) - Terrain.getScrollX());
				int translate_y = (FixedMath.toInt(body.position.y) - Terrain.getScrollY());

				g.setColor(0xffffff);

				g.fillArc(translate_x - 25, translate_y - 25, 50, 50, 0, 360);

				break;
			}
			case 4: {
				int translate_x = (FixedMath.toInt(body.position.x) - Terrain.getScrollX());
				int translate_y = (FixedMath.toInt(body.position.y) - Terrain.getScrollY());

				g.setColor(0xffffff);

				g.fillArc(translate_x - 42, translate_y - 42, 85, 85, 0, 360);
			}
				break;

			}
		}
	}

	/**
	 * Moves the frame one step toward the sign of vx once moveAccum, fed by frameSeconds * |vx| /
	 * 200, exceeds 80. With wrap the frame stays within 0 to tile count - 1; without it the caller
	 * must keep the frame in range.
	 */
	private void turn(boolean wrap) {
		this.flags |= (1 << 15);

		int magnitude = FixedMath.div(FixedMath.abs(this.body.velocity.x), FixedMath.parse("200"));
		this.moveAccum = this.moveAccum
				+ (FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(owner.matchScreen.frameSeconds), magnitude)));
		if (this.moveAccum > 80) {
			if (this.body.velocity.x < 0) {
				this.frame--;
			} else
				this.frame++;

			this.moveAccum = 0;
		}
		if (wrap) {
			if ((this.frame >= (this.sheet.tileColumns * this.sheet.tileRows))) {
				this.frame = 0;
			}
			if (this.frame < 0) {
				this.frame = (byte) ((this.sheet.tileColumns * this.sheet.tileRows) - 1);
			}
		}
	}

	/**
	 * Removes terrain around the point and adds a blast Actor of kind what (2, 3 or 4) to the
	 * world, passing what - 1 to terrain.tryAddPiece. Nothing happens when the point is out of
	 * bounds.
	 */
	public final void fire(int translate_x, int translate_y, byte what)
	// Blows a piece out of the terrain and spawns the matching effect
	{
		// Odd coordinates move up to even; negative odd values give -1 from % and are left as they
		// are.
		if (translate_x % 2 == 1) {
			translate_x += 1;
		}
		if (translate_y % 2 == 1) {
			translate_y += 1;
		}
		// Terrain cells are 2 pixels, 32 to a column block. Example: x 100, y 40 gives row 20, col
		// 1 and offsetX 50 - 32 = 18.
		int row = (translate_y >> 1);
		int col = (translate_x >> 1) / 32;
		int offsetX = (translate_x >> 1) - col * 32;

		if (Terrain.inBounds(col, row, offsetX)) {
			host.terrain.tryAddPiece((short) translate_x, (short) translate_y, (byte) (what - 1), true);

			// The blast starts 2 pixels right of the point and takes this actor's elevation.
			Actor spawned = new Actor(owner, host, what, translate_x + 2, translate_y, 1, (byte) 0);
			spawned.elevation = this.elevation;

			if (owner.matchScreen.world != null)
				owner.matchScreen.world.addObject(spawned);

			// Only size 3 and 4 blasts shake the screen, for 200 ms.
			if (what != 2)
				GameScreen2.startShake(200);

		}
	}

}
