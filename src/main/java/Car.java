import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A car of the race, and the static race rules that move, rank and draw the cars. Angles are
 * degrees 0..359 and a car with angle a faces the screen vector (-cos a, -sin a), so 0 is west and
 * 90 north; speeds are negative forward. pixelX/pixelY hold the position shifted 15 bits.
 */
public class Car extends TileSprite
	{
		// Campaign slots: an empty slot has track 1 and the name "____".
		public static byte[] slotTracks = {1, 1, 1};
		public static String[] slotNames = {"____", "____", "____"};
		public static String[] activeNames = new String[3];
		public static short[] credits = new short[3];
		public static short[] startCredits = new short[3];
		public static short[] slotHealth = new short[3];
		public static short[] startHealth = new short[3];
		public static short[] slotMaxHealth = new short[3];
		public static short[] startMaxHealth = new short[3];
		public static byte[][] slotUpgrades = new byte[3][2];
		public static byte[][] startUpgrades = new byte[3][2];
		public static short savedCredits;
		public static short totalScore;
		// Results of the last race: place, pickups, fastest lap and no-damage bonuses.
		public static int[] bonusPoints = new int[4];
		public static int bestTime;
		public static int bestLap;
		public static boolean trackCompleted;
		// Shop prices: repair, then engine levels 0-1, then tyre levels 0-3.
		public static short[][] prices = {{150}, {600, 1200}, {300, 500, 800, 1100}};
		public static boolean autoAccelerate;
		public static boolean throttleOn;
		// Held keys: 4 up, 8 down, 2 left, 1 right.
		public static byte heldKeys;
		public static int[] sinTable;
		public static int[] cosTable;
		/**
		 * The sine and cosine tables hold values times 1024, so callers divide a product by
		 * trigScale to get back to pixels. For example, sinTable[90] is 1024 and cosTable[60] is
		 * 512.
		 */
		public static int trigScale = 1024;
		public static Random rng = new Random();
		public static short slideLimit;
		public static byte steerBase;
		public static TileSprite effectSprite;
		public static short cameraAngle;
		static RaceCanvas host;
		// Smoke and spark particles: position, age, layer and whether it is a spark.
		static int[] fxX = new int[24], fxY = new int[24];
		static byte[] fxAge = new byte[24], fxLayer = new byte[24];
		static boolean[] fxSpark = new boolean[24];
		// Each car's progress, worked out once per ranking.
		static int[] score = new int[4];

		public short maxSpeed, baseSpeed, gaugeTopSpeed, speed, steerTarget;
		public byte[] upgrades = new byte[2];
		public byte skill;
		public short targetAngle, angle, heading;
		public byte lap;
		public long[] lapTimes;
		public long totalTime;
		public byte place;
		public boolean finished, offTrack, nearOther;
		public byte hitFlash, stunTimer, sparkCount, sparkTimer;
		public boolean sparkA, sparkB, sparkC;
		public int[] pointX = new int[5], pointY = new int[5];
		public int playerDistSq;
		int savedX, savedY;

		public Car(RaceCanvas host, byte kind, byte type, byte animFrame, int x, int y, short health, short setting)
			{
				super(kind, type, animFrame, x, y, health);
				Car.host = host;
				targetAngle = setting;
				lapTimes = new long[Level.lapCount];
			}

		public static final void scaleTables()
			{
				sinTable = new int[360];
				cosTable = new int[360];
				for (int a = 0; a < 360; a++)
					{
						double r = Math.toRadians(a);
						// Adding 0.5 and flooring rounds to the nearest integer, so a value such
						// as 511.9999 stores as 512.
						sinTable[a] = (int) Math.floor(Math.sin(r) * trigScale + 0.5);
						cosTable[a] = (int) Math.floor(Math.cos(r) * trigScale + 0.5);
					}
			}

		static final short norm(int a)
			{
				// Java's % keeps the sign of the dividend, so adding 360 and taking % again folds
				// any int into 0..359. For example, norm(-30) is 330 and norm(400) is 40.
				return (short) (((a % 360) + 360) % 360);
			}

		// Signed difference to - from in -180..179.
		static final int turnTo(int to, int from)
			{
				// The result takes the shorter way round. For example, turnTo(10, 350) is 20, not
				// -340.
				return norm(to - from + 180) - 180;
			}

		// The heading that faces along (dx, dy).
		static final short angleTo(int dx, int dy)
			{
				// The search runs in two passes: every 10 degrees over the whole circle, then
				// every degree within 9 of the best. The heading whose facing vector has the
				// largest dot product with (dx, dy) wins. If dx and dy are both zero, every dot is
				// zero and the result is 0.
				int best = 0;
				long bestDot = Long.MIN_VALUE;
				// The step goes 10, then 1, then 0, which ends the loop after the fine pass.
				for (int step = 10, from = 0, to = 359; step > 0; step = step == 10 ? 1 : 0)
					{
						for (int a = from; a <= to; a += step)
							{
								// The fine pass can reach -9..368, hence norm. The products are
								// taken as long so large offsets times 1024 cannot overflow.
								long dot = -(long) dx * cosTable[norm(a)] - (long) dy * sinTable[norm(a)];
								if (dot > bestDot)
									{
										bestDot = dot;
										best = norm(a);
									}
							}
						from = best - 9;
						to = best + 9;
					}
				return (short) best;
			}

		// Squared distance from point o (0 = first, 3 = second) of s to the nearer end of n.
		static final int near(short[] s, int o, short[] n)
			{
				int a = sq(s[o] - n[0], s[o + 1] - n[1]);
				int b = sq(s[o] - n[3], s[o + 1] - n[4]);
				return a < b ? a : b;
			}

		static final int sq(int dx, int dy)
			{
				return dx * dx + dy * dy;
			}

		// Offset in lane A's path k (lane B only widens the road) of the end cars drive toward: the
		// one shared with the next path.
		static final int exitOf(int k)
			{
				short[] s = Level.waypointsA[k];
				short[] n = Level.waypointsA[(k + 1) % Level.pathCount];
				// On a tie the first point is taken.
				return near(s, 0, n) <= near(s, 3, n) ? 0 : 3;
			}

		public static final void saveState(Car car)
			{
				car.savedX = car.pixelX;
				car.savedY = car.pixelY;
			}

		// Moves speed toward target: by up when speeding up (either way), by down when slowing.
		static final void approach(Car c, int target, int up, int down)
			{
				// Speeds are negative forward. "up" applies when target lies further from zero
				// than speed on the same side; a target of 0 always uses "down". For example, with
				// speed -100, approach(c, -300, 6, 4) gives -106. The step never overshoots the
				// target.
				int step = (target < 0 ? target < c.speed : target > 0 && target > c.speed) ? up : down;
				if (c.speed > target)
					c.speed = (short) Math.max(target, c.speed - step);
				else
					c.speed = (short) Math.min(target, c.speed + step);
			}

		static final int topSpeed(Car c, int top)
			{
				// Off the track the top speed is halved, rounding toward zero.
				return c.offTrack ? top / 2 : top;
			}

		static final int steer(Car c)
			{
				// The turn rate is 2 degrees at a standstill and grows with speed. For example,
				// with steerBase 9 and speed equal to baseSpeed -300, it is 2 + 9*2*300/900 = 8.
				// The max(1, ...) keeps the divisor above zero when baseSpeed is 0 or positive.
				return 2 + steerBase * 2 * Math.abs(c.speed) / (3 * Math.max(1, -c.baseSpeed));
			}

		// The player's input; returns whether the car accelerates.
		public static final boolean isSpeeding(Car car, byte keys)
			{
				boolean up = (keys & 4) != 0 || autoAccelerate && throttleOn;
				// Each level of upgrades[1] adds 3 to the speed gained per tick.
				int accel = 6 + 3 * car.upgrades[1];
				// A stunned or wrecked car ignores all keys, including steering, and loses 30
				// speed a tick until it stops.
				if (car.stunTimer > 0 || car.health <= 0)
					{
						approach(car, 0, 0, 30);
						return false;
					}
				// Down brakes by 20 a tick while moving forward. From a standstill or while
				// reversing, it builds reverse speed at 6 a tick up to a third of top speed.
				// Because maxSpeed is negative, -maxSpeed / 3 is positive.
				if ((keys & 8) != 0)
					approach(car, car.speed < 0 ? 0 : -car.maxSpeed / 3, 6, 20);
				else if (up)
					approach(car, topSpeed(car, car.maxSpeed), accel, 4);
				else
					approach(car, 0, 0, 4);
				// Steering works even at a standstill, at 2 degrees a tick. Left lowers the angle,
				// so a car facing north (90) turns toward west (0).
				int turn = steer(car);
				if ((keys & 2) != 0)
					car.angle = norm(car.angle - turn);
				if ((keys & 1) != 0)
					car.angle = norm(car.angle + turn);
				return up;
			}

		// Computer cars drive to the end of their path; in two-phone play the other phone's car
		// comes from the link.
		public static final void updateAiCars()
			{
				if (RaceCanvas.multiplayer)
					RaceCanvas.netLink.applyPending();
				for (int i = 0; i < Level.entityCount; i++)
					{
						Car c = Level.entities[i];
						// The player's car, the other phone's car and wrecked cars are not driven
						// here.
						if (c == RaceCanvas.playerCar || RaceCanvas.multiplayer && c == RaceCanvas.remoteCar || c.health <= 0)
							continue;
						short[] s = Level.waypointsA[c.mode];
						int o = exitOf(c.mode);
						int want = topSpeed(c, c.steerTarget);
						int swerve = 0;
						for (int j = 0; j < Level.entityCount; j++)
							{
								// A car just ahead: keep behind it and pull to the side.
								Car a = Level.entities[j];
								int ax = a.tileX - c.tileX, ay = a.tileY - c.tileY;
								// ahead is the other car's distance along this car's facing (-cos,
								// -sin). side is its distance across, both in pixels.
								int ahead = -(ax * cosTable[c.angle] + ay * sinTable[c.angle]) / trigScale;
								int side = (ay * cosTable[c.angle] - ax * sinTable[c.angle]) / trigScale;
								if (a != c && a.layer == c.layer && ahead > 0 && ahead < 48 && Math.abs(side) < 14)
									{
										// want is kept no more than 20 faster than the car ahead.
										// Both values are negative, so max picks the slower one.
										// If several cars qualify, the last one checked sets the
										// swerve.
										want = Math.max(want, a.speed - 20);
										swerve = side > 0 ? -25 : 25;
									}
							}
						int diff = turnTo(angleTo(s[o] - c.tileX, s[o + 1] - c.tileY) + swerve, c.angle);
						// The turn is capped at max(5, steerBase * 2 / 3) degrees a tick and never
						// turns past the aim.
						int turn = Math.min(Math.abs(diff), Math.max(5, steerBase * 2 / 3));
						c.angle = norm(c.angle + (diff < 0 ? -turn : turn));
						// When the aim is more than 40 degrees off, the car slows to half pace so
						// it can make the bend.
						if (Math.abs(diff) > 40)
							want /= 2;
						if (c.stunTimer > 0)
							want = 0;
						// While swerving the car brakes at 24 a tick instead of 6.
						approach(c, want, 6 + 2 * c.upgrades[1], swerve != 0 ? 24 : 6);
					}
			}

		// Laps over path 0, lap times, places and the finish.
		public static final void updateRaceState()
			{
				int n = Level.pathCount;
				for (int i = 0; i < Level.entityCount; i++)
					{
						Car c = Level.entities[i];
						short[] s = Level.waypointsA[c.mode];
						int o = exitOf(c.mode);
						// dx, dy run from the exit point to the car. A positive dot product with
						// the path's own direction (other end to exit) means the car has crossed
						// the exit line. 1600 is 40 squared and 4096 is 64 squared.
						int dx = c.tileX - s[o], dy = c.tileY - s[o + 1];
						// Past the end: within 40 px of it, or beyond its line and within 64 px.
						boolean past = sq(dx, dy) < 1600 || sq(dx, dy) < 4096 && dx * (s[o] - s[3 - o]) + dy * (s[o + 1] - s[4 - o]) > 0;
						if (!past)
							continue;
						// Paths advance one at a time and wrap to 0 after the last.
						c.mode = (byte) ((c.mode + 1) % n);
						// Only the wrap to path 0 counts as a lap. resetCar starts cars on the
						// last path, so the first crossing makes lap 1, the start of the race
						// proper.
						if (c.mode != 0)
							continue;
						c.lap++;
						// Lap 1 records nothing. Each later crossing stores the lap just ended in
						// lapTimes[lap - 2]. totalTime holds when the previous lap ended.
						if (c.lap >= 2 && c.lap - 2 < c.lapTimes.length)
							{
								c.lapTimes[c.lap - 2] = RaceCanvas.nowMillis - c.totalTime;
								c.totalTime = RaceCanvas.nowMillis;
								if (c == RaceCanvas.playerCar)
									RaceCanvas.lapTimer = RaceCanvas.nowMillis;
							}
						// A car finishes on the crossing after lapCount full laps. Its place is
						// one more than the cars already finished, and it keeps that place from
						// then on.
						if (c.lap > Level.lapCount && !c.finished)
							{
								c.place = (byte) (finishedCars() + 1);
								c.finished = true;
								if (c == RaceCanvas.playerCar)
									host.concludeRace(c.place);
							}
					}
				rankCars();
			}

		static final int progress(Car c)
			{
				// A wrecked car gets a score below every live car's, so it ranks last.
				if (c.health <= 0)
					return Integer.MIN_VALUE / 2;
				short[] s = Level.waypointsA[c.mode];
				int o = exitOf(c.mode);
				int d = Math.abs(c.tileX - s[o]) + Math.abs(c.tileY - s[o + 1]);
				// Each path passed is worth 100000, less the Manhattan distance to the current
				// exit. For example, on lap 2, path 3 of 6, 20 px from the exit: (1*6+3)*100000 -
				// 20 = 899980. Before lap 1 the score is negative but still above a wreck's.
				return ((c.lap - 1) * Level.pathCount + c.mode) * 100000 - d;
			}

		static final byte finishedCars()
			{
				byte done = 0;
				for (int i = 0; i < Level.entityCount; i++)
					if (Level.entities[i].finished)
						done++;
				return done;
			}

		// Finished cars keep their places; the others follow by laps and progress.
		static final void rankCars()
			{
				byte done = finishedCars();
				for (int i = 0; i < Level.entityCount; i++)
					score[i] = progress(Level.entities[i]);
				for (int i = 0; i < Level.entityCount; i++)
					{
						Car c = Level.entities[i];
						if (c.finished)
							continue;
						byte p = (byte) (done + 1);
						for (int j = 0; j < Level.entityCount; j++)
							if (j != i && !Level.entities[j].finished && (score[j] > score[i] || score[j] == score[i] && j < i))
								p++;
						c.place = p;
					}
			}

		public static final void updateAllCars()
			{
				Car me = Level.entities[RaceCanvas.playerIndex];
				for (int i = 0; i < Level.entityCount; i++)
					{
						Car c = Level.entities[i];
						c.nearOther = false;
						// The stun also counts down on the other phone's car, which is otherwise
						// left to the link.
						if (c.stunTimer > 0)
							c.stunTimer--;
						if (RaceCanvas.multiplayer && c == RaceCanvas.remoteCar)
							continue;
						moveCar(c);
						c.offTrack = !onTrack(c);
						// nextInt() % 12 can be negative, so only a zero remainder plays the
						// sound, about one tick in twelve.
						if (c.offTrack && c == me && rng.nextInt() % 12 == 0 && c.speed != 0)
							GameAssets.playTrack(c, (byte) 3);
						if (c.danger && Math.abs(c.speed) > Math.abs(c.maxSpeed) / 2)
							{
								// Scraping a bridge railing slows the car and hurts it a little.
								c.speed = (short) (c.speed * 3 / 4);
								applyDamage(c, (short) 1);
							}
					}
				// Every pair is checked once, after all cars have moved this tick.
				for (int i = 0; i < Level.entityCount; i++)
					for (int j = i + 1; j < Level.entityCount; j++)
						collide(Level.entities[i], Level.entities[j]);
				for (int i = 0; i < Level.entityCount; i++)
					{
						Car c = Level.entities[i];
						checkPickups(c);
						// Both offsets are quartered before squaring, so the value is distance
						// squared over 16. For example, 400 px apart gives 10000.
						c.playerDistSq = sq(c.tileX - me.tileX >> 2, c.tileY - me.tileY >> 2);
					}
				// The camera swings toward the player's heading the shorter way, at most 6 degrees
				// a tick.
				int d = turnTo(me.heading, cameraAngle);
				cameraAngle = norm(cameraAngle + Math.max(-6, Math.min(6, d)));
			}

		static final boolean touches(Car a, Car b)
			{
				// tileX and tileY are the sprite's centre, since drawCar takes half the frame size
				// off to draw. a's points are shifted by half of b's frame size before the test
				// against b.
				short[] f = frameTable[b.type][b.frame];
				for (int p = 0; p < 5; p++)
					if (isPointInside(b, a.pointX[p] + f[2] / 2, a.pointY[p] + f[3] / 2, (byte) 0, (byte) 0))
						return true;
				return false;
			}

		static final void collide(Car a, Car b)
			{
				// 1024 is 32 squared. nearOther is set for cars within 32 px even on different
				// layers.
				if (sq(a.tileX - b.tileX, a.tileY - b.tileY) < 1024)
					a.nearOther = b.nearOther = true;
				// Cars on different layers (on and under a bridge) pass through each other.
				// Contact is tested both ways because either car's points may be the ones inside
				// the other.
				if (a.layer != b.layer || !(touches(a, b) || touches(b, a)))
					return;
				// They bounce back to where they were and share their speed; a hard hit hurts both.
				short hit = (short) (Math.abs(a.speed - b.speed) / 12);
				Car[] both = {a, b};
				// The mean is taken before either speed changes, so both cars end with the same
				// two thirds of it.
				int mean = (a.speed + b.speed) / 2;
				for (int k = 0; k < 2; k++)
					{
						Car c = both[k], o = both[1 - k];
						// The other phone's car is neither moved nor hurt here; its own phone does
						// that and sends the result.
						if (RaceCanvas.multiplayer && c == RaceCanvas.remoteCar)
							continue;
						// Back to where it was, and two pixels away from the other.
						c.pixelX = c.savedX + (c.tileX < o.tileX ? -2 << 15 : 2 << 15);
						c.pixelY = c.savedY + (c.tileY < o.tileY ? -2 << 15 : 2 << 15);
						c.tileX = c.pixelX >> 15;
						c.tileY = c.pixelY >> 15;
						c.speed = (short) (mean * 2 / 3);
						// The points must follow the new position, or the next contact test uses
						// the old ones.
						setupPoints(c);
						if (hit > 10)
							applyDamage(c, hit);
					}
			}

		static final boolean onTrack(Car c)
			{
				for (int k = 0; k < Level.pathCount; k++)
					if (inBox(Level.hitboxA[k], c.tileX, c.tileY) || inBox(Level.hitboxB[k], c.tileX, c.tileY))
						return true;
				return false;
			}

		// Whether the point lies in the four-cornered box (corners as x, y pairs).
		static final boolean inBox(int[] b, int x, int y)
			{
				if (b == null)
					return false;
				int pos = 0, neg = 0;
				for (int i = 0; i < 4; i++)
					{
						int j = (i + 1) % 4;
						// The sign of the edge-to-point cross product tells which side of the edge
						// the point is on.
						long cross = (long) (b[j * 2] - b[i * 2]) * (y - b[i * 2 + 1]) - (long) (b[j * 2 + 1] - b[i * 2 + 1]) * (x - b[i * 2]);
						if (cross > 0)
							pos++;
						if (cross < 0)
							neg++;
					}
				// The point is inside when no two edges disagree, whichever way the corners wind.
				// A point on an edge gives 0 and counts for neither side. This only holds for
				// convex boxes.
				return pos == 0 || neg == 0;
			}

		// Moves the car along its heading, which follows its angle within the grip slideLimit
		// gives, then updates its ground, layer and corner points.
		public static final void moveCar(Car car)
			{
				int d = turnTo(car.angle, car.heading);
				// grip is how far the heading may follow the angle in one tick, at least 1. For
				// example, slideLimit 2000 at speed -300 gives 6.
				int grip = Math.max(1, slideLimit / (Math.abs(car.speed) + 1));
				// The car slides when the angle leads the heading by more than grip + 4 and it is
				// moving.
				boolean sliding = Math.abs(d) > grip + 4 && car.speed != 0;
				car.heading = norm(Math.abs(d) <= grip ? car.angle : car.heading + (d < 0 ? -grip : grip));
				// Each sliding tick costs a 32nd of the speed.
				if (sliding)
					car.speed = (short) (car.speed - car.speed / 32);
				// pixelX has 15 fraction bits. For example, speed -300 facing west moves pixelX by
				// -300*1024*320/1024 = -96000, about 2.9 px.
				car.pixelX += car.speed * cosTable[car.heading] * 320 / trigScale;
				car.pixelY += car.speed * sinTable[car.heading] * 320 / trigScale;
				// Leaving the map puts the car back at its saved position and stops it.
				if (car.pixelX < 0 || car.pixelY < 0 || car.pixelX >> 15 >= Level.mapPixelWidth || car.pixelY >> 15 >= Level.mapPixelHeight)
					{
						car.pixelX = car.savedX;
						car.pixelY = car.savedY;
						car.speed = 0;
					}
				car.tileX = car.pixelX >> 15;
				car.tileY = car.pixelY >> 15;
				car.frame = angleToFrame(car.angle);
				updateTileState(car);
				// The layer follows the tile state, so a car on a bridge deck draws and collides
				// on layer 1.
				car.layer = car.state;
				setupPoints(car);
				// Points 3 and 4 are taken as the rear wheels for the skid mark.
				recordPath(car, (short) car.pointX[4], (short) car.pointY[4], (short) car.pointX[3], (short) car.pointY[3]);
				// A slide keeps the mark showing for 10 more ticks. emitSmoke reads a value of
				// exactly 10 as sliding this tick.
				if (sliding)
					car.trail[8] = 10;
				else if (car.trail[8] > 0)
					car.trail[8]--;
			}

		public static final void setupPoints(Car car)
			{
				byte[] f = frameIndex[car.frame];
				for (int p = 0; p < 5; p++)
					{
						car.pointX[p] = car.tileX + f[p * 2];
						car.pointY[p] = car.tileY + f[p * 2 + 1];
					}
			}

		// Skid marks: trail holds where the skid began (0-3) and the rear wheels now (4-7); 8 is
		// how many ticks the mark still shows.
		public static final void recordPath(Car car, short x4, short y4, short x3, short y3)
			{
				// A new mark starts only once the last one has faded, so a long slide draws one
				// line from where it began.
				if (car.trail[8] == 0)
					{
						car.trail[0] = x4;
						car.trail[1] = y4;
						car.trail[2] = x3;
						car.trail[3] = y3;
					}
				car.trail[4] = x4;
				car.trail[5] = y4;
				car.trail[6] = x3;
				car.trail[7] = y3;
			}

		public static final void drawPath(Car car, Graphics g, byte layer, int camX, int camY)
			{
				if (car.trail[8] <= 0 || car.layer != layer)
					return;
				g.setColor(0x222222);
				g.drawLine(car.trail[0] - camX, car.trail[1] - camY, car.trail[4] - camX, car.trail[5] - camY);
				g.drawLine(car.trail[2] - camX, car.trail[3] - camY, car.trail[6] - camX, car.trail[7] - camY);
			}

		public static final void drawCar(Graphics g, Car car, int camX, int camY)
			{
				short[] f = frameTable[car.type][car.frame];
				RaceCanvas.drawSprite(g, car.tileX - camX - f[2] / 2, car.tileY - camY - f[3] / 2, car.type, car.animFrame - 1, car.frame);
				g.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
			}

		// Pickups (kinds 11-13; by frame row, the type the other phone also sends: 8 nitro, 9
		// repair, 10 oil) are taken; boost strips (kinds 14-17) push the car west, north, east or
		// south.
		public static final void checkPickups(Car car)
			{
				if (RaceCanvas.multiplayer && car == RaceCanvas.remoteCar || car.health <= 0)
					return;
				// Going from the last index down, removing sprite i leaves the indices still to
				// visit unchanged.
				for (int i = Level.spriteCount - 1; i >= 0; i--)
					{
						TileSprite s = (TileSprite) Level.sprites.elementAt(i);
						boolean across = s.kind == 14 || s.kind == 16;
						// Pickups need the car within a 6 px margin both ways. Strips 14 and 16
						// have a 20 px margin in x and 6 px in y; strips 15 and 17 the other way
						// round.
						if (s.layer != car.layer || !isPointInside(s, car.tileX, car.tileY, (byte) (s.kind < 14 || across ? 6 : 20), (byte) (s.kind < 14 || !across ? 6 : 20)))
							continue;
						if (s.kind >= 14)
							{
								int a = (s.kind - 14) * 90;
								// 1024 * 96 is 3 << 15, so a strip moves the car 3 px on every
								// tick it is over it. For example, kind 16 (a = 180) adds 3 px to
								// x. Strips are never removed.
								car.pixelX -= cosTable[a] * 96;
								car.pixelY -= sinTable[a] * 96;
								// Speeds are negative, so any slower speed, including a standstill
								// or reverse, becomes five quarters of top speed. A faster car
								// keeps its speed.
								if (car.speed > car.maxSpeed * 5 / 4)
									car.speed = (short) (car.maxSpeed * 5 / 4);
								continue;
							}
						if (s.type == 8)
							{
								// Nitro sets half again the top speed, whatever the speed was.
								car.speed = (short) (car.maxSpeed * 3 / 2);
								GameAssets.playTrack(car, (byte) 4);
							}
						else if (s.type == 9)
							{
								// Repair adds a quarter of the maximum health, capped at the
								// maximum.
								car.health = (short) Math.min(car.maxHealth, car.health + car.maxHealth / 4);
								car.hitFlash = 16;
								GameAssets.playTrack(car, (byte) 2);
							}
						else
							{
								// Only the angle turns, not the heading. moveCar then sees a
								// 90-degree gap and the car slides.
								car.angle = norm(car.angle + 90);
								car.speed = (short) (car.speed / 2);
								GameAssets.playTrack(car, (byte) 5);
							}
						// Only the player earns the 50 points; strips pay nothing.
						if (car == RaceCanvas.playerCar)
							bonusPoints[1] += 50;
						// The other phone removes by the same index, so both phones must hold the
						// pickups in the same order. The message is sent before the local removal.
						if (RaceCanvas.multiplayer)
							RaceCanvas.netLink.sendRemoveSprite((byte) i);
						Level.removeSprite((byte) i);
					}
			}

		public static final void applyDamage(Car car, short amount)
			{
				// The other phone's car already carries its new health.
				if (!(RaceCanvas.multiplayer && car == RaceCanvas.remoteCar))
					car.health -= amount;
				car.hitFlash = 16;
				if (car.health > 0)
					{
						// A hit over 20 plays the heavy sound.
						GameAssets.playTrack(car, (byte) (amount > 20 ? 12 : 6));
						return;
					}
				// Health is clamped at 0. A wrecked car gets no speed, top speed or pace, and 20
				// ticks of sparks.
				car.health = 0;
				car.speed = car.maxSpeed = car.steerTarget = 0;
				car.sparkCount = 20;
				GameAssets.playTrack(car, (byte) 13);
				// A wrecked player ends the race in last place, entityCount.
				if (car == RaceCanvas.playerCar)
					host.concludeRace(Level.entityCount);
			}

		// Puffs behind a car that pulls away or slides, from a damaged one, and the false start's
		// sparks.
		public static final void emitSmoke(Car car)
			{
				if (car.sparkCount > 0)
					{
						car.sparkCount--;
						car.sparkTimer++;
						// The timer cycles the sparks over points 0, 1 and 2.
						car.sparkA = car.sparkTimer % 3 == 0;
						car.sparkB = car.sparkTimer % 3 == 1;
						car.sparkC = car.sparkTimer % 3 == 2;
						int p = car.sparkA ? 0 : car.sparkB ? 1 : 2;
						addFx(car.pointX[p], car.pointY[p], car.layer, true);
					}
				int speed = Math.abs(car.speed);
				// Smoke comes from between the rear points while sliding, or on about one tick in
				// four while moving under a third of top speed. Masking with & keeps the random
				// value non-negative.
				if (car.trail[8] == 10 || speed > 0 && speed < Math.abs(car.maxSpeed) / 3 && (rng.nextInt() & 3) == 0)
					addFx((car.pointX[3] + car.pointX[4]) / 2, (car.pointY[3] + car.pointY[4]) / 2, car.layer, false);
				// Below a third of health, the car smokes from its centre on about one tick in
				// eight.
				if (car.health < car.maxHealth / 3 && (rng.nextInt() & 7) == 0)
					addFx(car.tileX, car.tileY, car.layer, false);
			}

		static final void addFx(int x, int y, byte layer, boolean spark)
			{
				// The first free slot of 24 is used. When all are busy, the effect is dropped.
				for (int i = 0; i < fxAge.length; i++)
					if (fxAge[i] <= 0)
						{
							fxX[i] = x;
							fxY[i] = y;
							fxLayer[i] = layer;
							fxSpark[i] = spark;
							fxAge[i] = 12;
							return;
						}
			}

		// Draws the effects of one layer with the effect sprite's frames, and ages them.
		public static final void drawEffects(Graphics g, byte layer)
			{
				for (int i = 0; i < fxAge.length; i++)
					{
						if (fxAge[i] <= 0 || fxLayer[i] != layer)
							continue;
						effectSprite.tileX = fxX[i];
						effectSprite.tileY = fxY[i];
						// Smoke runs through frames 0 to 3 as it ages from 12 to 1 (age 12 gives
						// 0, age 3 gives 3). Sparks flicker between frames 4 and 5.
						effectSprite.frame = (byte) (fxSpark[i] ? 4 + fxAge[i] % 2 : 3 - fxAge[i] / 4);
						RaceCanvas.drawObject(g, effectSprite);
						// An effect ages only when its own layer is drawn.
						fxAge[i]--;
					}
			}

		// Sets a car on its start tile, facing its start heading, before the finish line.
		public static final void resetCar(Car car)
			{
				car.pixelX = car.startTileX << 15;
				car.pixelY = car.startTileY << 15;
				car.tileX = car.startTileX;
				car.tileY = car.startTileY;
				car.angle = car.heading = norm(car.targetAngle);
				car.speed = 0;
				car.lap = 0;
				// Starting on the last path makes the first crossing wrap to path 0 and count lap
				// 1.
				car.mode = (byte) (Level.pathCount - 1);
				car.state = car.layer = 0;
				car.groundType = -99;
				car.finished = car.offTrack = false;
				car.stunTimer = car.hitFlash = car.sparkCount = 0;
				car.trail[8] = 0;
				for (int i = 0; i < car.lapTimes.length; i++)
					car.lapTimes[i] = 0;
				// The pickup bonus is shared, so resetting any car clears it.
				bonusPoints[1] = 0;
				applyDifficulty(car);
				saveState(car);
			}

		// Puts the car dist pixels behind its start tile and ranks the grid.
		public static final void placeCar(Car car, short dist)
			{
				if (car == null)
					return;
				// + binds before <<, so the whole pixel sum is shifted. Facing is (-cos, -sin), so
				// adding dist times (cos, sin) goes behind the car. For example, dist 40 facing
				// west (0) puts it 40 px east.
				car.pixelX = car.startTileX + dist * cosTable[norm(car.targetAngle)] / trigScale << 15;
				car.pixelY = car.startTileY + dist * sinTable[norm(car.targetAngle)] / trigScale << 15;
				car.speed = 0;
				saveState(car);
				// At speed 0, moveCar only refreshes the frame, layer, points and skid start for
				// the new spot.
				moveCar(car);
				rankCars();
			}

		// Engine upgrades raise the top speed; a computer car aims at a pace set by its skill.
		public static final void applyDifficulty(Car car)
			{
				// Each engine level adds 6 %. For example, baseSpeed -300 at level 1 gives -318.
				car.maxSpeed = (short) (car.baseSpeed * (100 + 6 * car.upgrades[0]) / 100);
				// A computer car's pace is (85 + skill) % of top speed. For example, skill 10 on
				// -318 gives -302, since integer division truncates toward zero.
				car.steerTarget = car == RaceCanvas.playerCar ? car.maxSpeed : (short) (car.maxSpeed * (85 + car.skill) / 100);
			}

		// After the race the cars get back the tuning the finish took from them.
		public static final void updateTuning(Car car)
			{
				if (car.health > 0)
					applyDifficulty(car);
				car.speed = 0;
			}

		// The player's times for the records and, after a win, the bonuses paid into the slot.
		public static final void computeResults()
			{
				Car c = RaceCanvas.playerCar;
				int sum = 0, lapBest = 0, fastest = Integer.MAX_VALUE;
				for (int i = 0; i < c.lapTimes.length; i++)
					{
						sum += c.lapTimes[i];
						// Unrun laps are 0 and are skipped when looking for the best.
						if (c.lapTimes[i] > 0 && (lapBest == 0 || c.lapTimes[i] < lapBest))
							lapBest = (int) c.lapTimes[i];
					}
				// fastest is the quickest recorded lap of any car in the race.
				for (int j = 0; j < Level.entityCount; j++)
					for (int i = 0; i < Level.entities[j].lapTimes.length; i++)
						if (Level.entities[j].lapTimes[i] > 0 && Level.entities[j].lapTimes[i] < fastest)
							fastest = (int) Level.entities[j].lapTimes[i];
				// The total time counts only for a finished race.
				bestTime = c.finished ? sum : 0;
				bestLap = lapBest;
				if (trackCompleted)
					{
						// With 4 cars, first place pays 400 and last pays 100.
						bonusPoints[0] = (Level.entityCount - c.place + 1) * 100;
						// Matching the race's fastest lap counts, even if another car has the same
						// time.
						bonusPoints[2] = lapBest > 0 && lapBest == fastest ? 150 : 0;
						// Ending at full health pays 200.
						bonusPoints[3] = c.health >= c.maxHealth ? 200 : 0;
						savedCredits += bonusPoints[0] + bonusPoints[1] + bonusPoints[2] + bonusPoints[3];
					}
				else
					bonusPoints[0] = bonusPoints[1] = bonusPoints[2] = bonusPoints[3] = 0;
				totalScore = savedCredits;
				// Cleared so a later call pays no bonuses again.
				trackCompleted = false;
			}
	}
