import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RaceScreen extends GameView {

	private static final int STATE_INTRO = 1;
	private static final int STATE_STRIP = 2;
	private static final int STATE_SPLASH = 3;
	private static final int STATE_FADOUT = 4;
	private static final int STATE_OVER = 5;

	private int[] bonusCounts;
	private boolean gamePaused = false;
	private int aimAngle;
	private int debrisFrame;
	private int debrisAngle;
	private int shakeTimer;
	private int menuSelect;
	private int menuTimer;
	private int hoverAnim;
	private boolean layeredMode;
	private boolean cameraShaking;
	private boolean wallVisible;
	private boolean finishPending = false;
	private boolean gearUp;
	private int hitFlash;
	private boolean skidActive = false;
	private Font textFont;
	private int[] messageValues = new int[80];
	private int messageCount;
	private int messageScroll;
	private int messageIndex = 0;
	private String[] messageLines = new String[80];
	private int stepSize = 2;
	private int bestProgress;
	private int progress;
	private boolean trackingBest = false;
	private int endTimer;
	private int boxAnimTimer;
	private boolean levelCleared;
	private boolean geometryDirty;
	private int lastIndex = -1;
	private int starField;
	private int flagCycle;
	private int flashTimer;
	private int boostTime;
	private boolean isWindy;
	private int dialogRef;
	private int mode;
	private int level;
	private int score = 0;
	private int doorHeight = 0;
	private int trackBase;
	private int currentTrial;
	private int highScoreCache;
	private boolean laneChange;
	private boolean finished;
	private int state;
	private int eventTimer;
	private int spawnTimer;
	private boolean alive;
	private int[] carPosX;
	private int[] carDist;
	private int[] carDamage;
	private int[] bulletXs;
	private int[] bulletYs;
	private int[] carAccel;
	private int[] carSpeed;
	private int[] enemyYs;
	private int[] itemXs;
	private int[] itemYs;
	private int[] carFinished;
	private int[] carState;
	private int[] carHeading;
	private int[] carAngle;
	private int[] maxSpeed;
	private int[] screenX;
	private int[] screenY;
	private int[] blockHealth;
	private int[] blockColors;
	private boolean[] isBlockAlive;
	private int scrollX;
	private int horizonY;
	private boolean nitroOn = false;
	private int timer = 0;
	private int doorState = 0;
	private int cursorY;
	private int tableHeight;
	private int[] cloudX;
	private int[] cloudY;
	private int[] cloudSpeeds;
	private int[] cloudSizes;
	private boolean[] isCloudVisible;
	private int[] debrisX;
	private int[] debrisY;
	private boolean[] debrisAlive;
	private int[] debrisVelX;
	private int[] debrisVelY;
	private int stripOffset;
	private int[] pathX;
	private int[] pathY;
	private int pathLength;
	private Image ballImage = null;
	private Image arrowImage = null;
	private Image carSprites = null;
	private Image shadowImage = null;
	private Image cloudImage = null;
	private Image iconsImage = null;
	private Image buttonImage = null;
	private Image backImage = null;
	private Image dashImage = null;
	private Image dashImageAlt = null;
	private Image bulletImage = null;
	private Image heartImage = null;
	private Image iconImage = null;
	private Image faceIcons = null;
	private Image cursorImage = null;
	private Image[] frameImages = null;
	private int[] hillHeights;
	private int[] hillWidths;
	private int[] hillColors;
	private int stageTimer;
	private boolean paintPending;
	private boolean backgroundDrawn;
	private int fireResetTimer = 0;
	private boolean isLoaded = false;
	private int[] terrainA;
	private int[] terrainB;
	private int[] segmentType;
	private int[] skidOffsetX;
	private int[] skidOffsetY;
	private int[] skidTimer;
	private int bumpHeight;
	private int[] gradientColorsA;
	private int[] gradientColorsB;
	private int[] layerA;
	private int[] layerB;
	private int[] layerC;
	private int[] rowHeights;
	private int[] pairX;
	private int[] pairY;
	private int[] pairSpeedX;
	private int[] pairSpeedY;
	private int[] wallXs;
	private int[] handles;
	private int[] laneTypes;
	private boolean trackReady = false;
	private int candidateY;
	private int candidateH;
	private int tunnelDrawY;
	private int[] ballXs;
	private int[] ballYs;
	private int[] ballSpeeds;
	private int[] ballRadii;
	private int[] ballColors;
	private int worldScroll = 0;
	private int[] palette;
	private int[] rowBuffer;
	private int raceStage;
	private int[] sineTableFull;
	private boolean overlayVisible;
	private boolean blinkOn;
	private int horizonLine = 121;
	private boolean touchDirLeft;
	private boolean touchDirRight;
	private boolean touchFire;
	private int segmentCount;
	private int drawStart;
	private int drawn;
	private int trackLength;
	private int trackPixelX;
	private int trackModule;
	private static Random random;
	private List menu = null;
	private static Command backCommand;
	private static Command selectCommand;
	private boolean isInitialized = false;

	public final void initGame(Object cl) {
		super.initGame(cl);
		bonusCounts = new int[3];
		palette = new int[196];
		skidOffsetX = new int[3];
		skidOffsetY = new int[3];
		skidTimer = new int[3];
		terrainA = new int[800];
		segmentType = new int[800];
		terrainB = new int[800];
		laneTypes = new int[340];
		ballSpeeds = new int[14];
		ballXs = new int[14];
		ballYs = new int[14];
		ballRadii = new int[14];
		ballColors = new int[14];
		hillHeights = new int[24];
		hillWidths = new int[24];
		hillColors = new int[24];
		carPosX = new int[3];
		carDist = new int[3];
		carDamage = new int[3];
		bulletXs = new int[3];
		bulletYs = new int[3];
		carAccel = new int[3];
		carSpeed = new int[3];
		enemyYs = new int[3];
		carFinished = new int[3];
		carHeading = new int[3];
		carAngle = new int[3];
		maxSpeed = new int[3];
		itemXs = new int[3];
		itemYs = new int[3];
		carState = new int[3];
		wallXs = new int[3];
		handles = new int[3];
		screenX = new int[3];
		screenY = new int[3];
		blockHealth = new int[3];
		blockColors = new int[3];
		isBlockAlive = new boolean[3];
		debrisVelX = new int[3];
		debrisVelY = new int[3];
		debrisX = new int[3];
		debrisY = new int[3];
		debrisAlive = new boolean[3];
		cloudSpeeds = new int[4];
		cloudSizes = new int[4];
		cloudX = new int[4];
		cloudY = new int[4];
		isCloudVisible = new boolean[4];
		random = new Random(System.currentTimeMillis());
		sineTableFull = new int[91];
		int index = 0;
		rowBuffer = new int[176];
		backCommand = new Command(GameMIDlet.getAltString(13), Command.BACK, 2);
		selectCommand = new Command(GameMIDlet.getString(19), Command.OK, 1);
		pairX = new int[2];
		pairY = new int[2];
		pairSpeedX = new int[2];
		pairSpeedY = new int[2];
		trackModule = 123;
		pathLength = 41;
		pathX = new int[pathLength];
		pathY = new int[pathLength];

		// Quarter-wave sine table, one entry per degree, built by rotating a fixed-point vector
		int radius = 32768;
		int sine = 0;
		int cosine = radius;
		// 571/32768 is about one degree in radians, so the 91 steps cover 0..90 degrees. With
		// radius 32768 and a shift of 7, entry 90 comes out near 256, so the table holds sine
		// scaled by 256.
		for (int i = 0; i <= 90; i++) {
			// Each value is stored before rotating, so entry 0 is exactly 0.
			sineTableFull[i] = sine >> 7;
			// Cosine is updated from the old sine, then sine from the new cosine. This order keeps
			// the rotated vector's length from drifting across the 90 steps.
			cosine -= sine * 571 >> 15;
			sine += cosine * 571 >> 15;
		}
	}

	public final synchronized void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
		Display dis = Display.getDisplay(midlet);

		// Only menu commands on the splash screen are handled. alive is cleared before the choice
		// is checked, even for a locked entry.
		if (d == menu && state == STATE_SPLASH) {
			List l = (List) dis.getCurrent();
			alive = false;
			if (c == backCommand) {
				gamePaused = true;
				finished = false;
				return;
			}

			switch (l.getSelectedIndex()) {
			case 0:
				mode = 1;
				level = 1;
				// Level 1 goes through the intro; the other levels go straight to the strip.
				gotoState(STATE_INTRO);
				return;
			case 1:
				// Level n is selectable only when lastIndex is at least n. A locked choice breaks
				// out and the splash stays.
				if (lastIndex < 2)
					break;
				mode = 1;
				level = 2;
				gotoState(STATE_STRIP);
				return;
			case 2:
				if (lastIndex < 3)
					break;
				mode = 1;
				level = 3;
				gotoState(STATE_STRIP);
				return;
			case 3:
				if (lastIndex < 4)
					break;
				mode = 1;
				level = 4;
				gotoState(STATE_STRIP);
				break;
			}
		}
	}

	/**
	 * Returns the sine of a whole-degree angle scaled by 256 (range -256..256). Adding 720 first
	 * maps angles down to -720 into 0..359. Anything lower gives a negative index.
	 */
	private int sinFixed(int angle) {
		int idx;

		angle = (angle + 720) % 360;
		if (angle < 90)
			idx = sineTableFull[angle];
		else if (angle < 180)
			idx = sineTableFull[180 - angle];
		else if (angle < 270)
			idx = -sineTableFull[angle - 180];
		else
			idx = -sineTableFull[360 - angle];

		return idx;
	}

	/**
	 * Uses the same scale and input range as sinFixed, reading the quarter-wave mirrored.
	 */
	private int cosFixed(int angle) {
		int idx;
		angle = (angle + 720) % 360;
		if (angle < 90)
			idx = sineTableFull[90 - angle];
		else if (angle < 180)
			idx = -sineTableFull[angle - 90];
		else if (angle < 270)
			idx = -sineTableFull[270 - angle];
		else
			idx = sineTableFull[angle - 270];

		return idx;
	}

	// angle is in 1/128 degree steps; interpolates linearly between table entries
	private int sinInterp(int angle) {
		int start, stop, frac, t;

		// Only one full turn is added, so angles must be at least -46080 (-360 degrees).
		if (angle < 0)
			angle += 360 << 7;
		frac = angle % (1 << 7);
		start = (angle >> 7);
		// stop wraps 359 to 0, so the last degree interpolates toward 0 degrees.
		stop = (start + 1) % 360;
		t = ((1 << 7) - frac);
		// The weights t and frac always sum to 128, so with table values up to 256 the sum is at
		// most 32768, and the shift halves it. The result is sine scaled by 16384. Example: angle
		// 11520 (90 degrees) gives 128*256>>1 = 16384.
		return (t * sinFixed(start) + frac * sinFixed(stop)) >> 1;
	}

	/**
	 * Same as sinInterp but for cosine; the result is scaled by 16384.
	 */
	private int cosInterp(int angle) {
		int start, stop, frac, t;
		if (angle < 0)
			angle += 360 << 7;
		frac = angle % (1 << 7);
		start = (angle >> 7);
		stop = (start + 1) % 360;
		t = ((1 << 7) - frac);
		return (t * cosFixed(start) + frac * cosFixed(stop)) >> 1;
	}

	public final synchronized void keyPressed(int keyValue, int gameAction) {
		// bestProgress is refreshed on every key press, before the state is checked.
		if (trackingBest && progress > bestProgress) {
			bestProgress = progress;
		}

		// In STATE_OVER a key press does nothing until timer exceeds 2000. Earlier presses fall
		// through, and no other state branch matches.
		if (state == STATE_OVER && timer > 2000) {
			resetRun();
			gotoState(STATE_SPLASH);
			return;
		}

		if (state == STATE_INTRO) {
			gotoState(STATE_STRIP);
			return;
		}
		if (state == STATE_FADOUT) {
			// mode alternates between 1 and 2. The level advances only after the second pass, and
			// only if levelCleared.
			mode++;
			if (mode > 2) {
				mode = 1;
				if (levelCleared)
					level++;

				// Levels up to 3 return to the splash menu whether or not they were cleared, so a
				// failed level is offered again.
				if (level <= 3) {
					gotoState(STATE_SPLASH);
					return;
				}
				if (level == 4 && levelCleared) {
					gotoState(STATE_OVER);
					return;
				}
				// Reached when level 4 was not cleared.
				gamePaused = true;
				finished = false;
				return;
			}
			gotoState(STATE_STRIP);
			return;
		}

		if (state == STATE_STRIP) {
			// The first key press in the strip starts the race and still falls through, so the
			// same key can also set a control flag.
			if (raceStage == 0) {
				raceStage = 1;
				stageTimer = 0;
			}
			// 53, 51 and 49 are the codes for keys '5', '3' and '1'. Game actions 6, 5 and 2 are
			// Canvas DOWN, RIGHT and LEFT.
			if (keyValue == 53 || gameAction == 6) {
				touchFire = true;
			}
			if (keyValue == 51 || gameAction == 5) {
				touchDirRight = true;
			}
			if (keyValue == 49 || gameAction == 2) {
				touchDirLeft = true;
			}
		}
	}

	/**
	 * Flags are cleared whatever the state, so a key released after a state change does not leave
	 * a control stuck on.
	 */
	public final void keyReleased(int keyValue, int gameAction) {
		if (keyValue == 53 || gameAction == 6) {
			touchFire = false;
		}
		if (keyValue == 51 || gameAction == 5) {
			touchDirRight = false;
		}
		if (keyValue == 49 || gameAction == 2) {
			touchDirLeft = false;
		}
	}

	/**
	 * Appends a linear ramp of length slots to terrainA, continuing from the last stored height
	 * and ending exactly height<<7 higher (heights are in 1/128 units). Example: length 20, height
	 * 25 from 0 steps by 160 and ends at 3200. There is no bounds check, so segmentCount plus
	 * length must stay within 800.
	 */
	private void addTerrainRise(int length, int height) {
		int n = length;
		int m = height;
		int prev = 0;
		m <<= 7;

		if (segmentCount > 0)
			prev = terrainA[segmentCount - 1];
		for (int i = 0; i < n; i++)
			terrainA[segmentCount + i] = prev + (m * (i + 1) / n);
		segmentCount += n;
	}

	private void addSmoothTerrainRise(int length, int height) {
		int n = length;
		int m = height;
		int prev = 0;
		m <<= 7;

		if (segmentCount > 0)
			prev = terrainB[segmentCount - 1];
		for (int i = 0; i < n; i++)
			terrainB[segmentCount + i] = prev + (m * (i + 1) / n);
		segmentCount += n;

		// once the whole track is built, soften it with a neighbour average
		if (segmentCount == trackLength)
			for (int k = 0; k < trackLength; k++) {
				int prev2, next;
				// The average wraps around both ends, treating the track as a loop. It runs in
				// place, so each slot sees its left neighbour already softened. Smoothing happens
				// only if segmentCount lands exactly on trackLength.
				prev2 = (k + trackLength - 1) % trackLength;
				next = (k + 1) % (trackLength);
				int avg = (terrainB[prev2] + terrainB[next]) >> 1;
				terrainB[k] = (terrainB[k] + avg) >> 1;
			}
	}

	/**
	 * Zeroes the first num slots of segmentType, wrapping at trackLength.
	 */
	private void clearTerrainMask(int m, int num, int v, int l) {
		int i;
		for (int k = 0; k < num; k++) {
			i = (k + trackLength) % trackLength;
			segmentType[i] = 0;
		}
	}

	/**
	 * span must be positive or the loop never ends. Only slots still 0 are written, so the first
	 * marking of a slot wins.
	 */
	private void markTerrainMask(int offset, int count, int span, int val) {
		for (int k = 0; k < count; k += span) {
			int full_width;
			full_width = (k + offset + trackLength) % trackLength;
			if (segmentType[full_width] == 0)
				segmentType[full_width] = val;
		}
	}

	/**
	 * Values follow from k and val alone. For non-negative k*val they fall in 100..227; for
	 * example, val 3 and k 50 give 100 + 278 % 128 = 122. Slots already set are left alone.
	 */
	private void fillTerrainMaskRandom(int offset, int count3, int count, int val) {
		for (int k = 0; k < count; k++) {
			int full_width;
			full_width = (k + offset + trackLength) % trackLength;
			if (segmentType[full_width] == 0)
				segmentType[full_width] = 100 + (128 + k * val) % 128;
		}
	}

	// each layer segment takes four slots: running end position and three lane values
	private void addLayerSegment(int length, int trackX, int rowX, int carX) {

		// The first entry's end is its own length; later ends accumulate, so entries stay sorted
		// by position.
		if (segmentCount == 0)
			laneTypes[(segmentCount) << 2] = length;
		else
			laneTypes[(segmentCount) << 2] = laneTypes[((segmentCount - 1) << 2)] + length;
		laneTypes[(segmentCount << 2) + 1] = trackX;
		laneTypes[(segmentCount << 2) + 2] = rowX;
		laneTypes[(segmentCount << 2) + 3] = carX;
		segmentCount++;
	}

	/**
	 * Every segment type adds 200 slots whose heights sum to zero. So 3 pieces (level 1) fill 600
	 * slots, 4 pieces fill 800, and each piece ends at the height it started. An unknown type adds
	 * nothing.
	 */
	private void buildStageOne(int type1, int type2, int type3, int type4) {
		int segtype = 0;
		int nsegs;

		if (level == 1)
			nsegs = 3;
		else
			nsegs = 4;
		segmentCount = 0;
		for (int i = 0; i < nsegs; i++) {
			switch (i) {
			case 0:
				segtype = type1;
				break;
			case 1:
				segtype = type2;
				break;
			case 2:
				segtype = type3;
				break;
			case 3:
				segtype = type4;
				break;
			}

			switch (segtype) {
			case 1:
				addTerrainRise(50, 0);
				addTerrainRise(30, -10);
				addTerrainRise(20, 25);
				addTerrainRise(40, -25);
				addTerrainRise(50, 0);
				addTerrainRise(10, 10);

				break;
			case 2:
				addTerrainRise(20, 0);
				addTerrainRise(30, -20);
				addTerrainRise(40, 40);
				addTerrainRise(20, -20);
				addTerrainRise(30, 30);
				addTerrainRise(20, -30);
				addTerrainRise(40, 0);

				break;
			case 3:

				addTerrainRise(20, -20);
				addTerrainRise(30, 40);
				addTerrainRise(40, -60);
				addTerrainRise(20, 40);
				addTerrainRise(60, 0);
				addTerrainRise(15, -25);
				addTerrainRise(15, 25);
				break;
			case 4:

				addTerrainRise(40, 0);
				addTerrainRise(40, 70);
				addTerrainRise(40, -70);
				addTerrainRise(40, -60);
				addTerrainRise(40, 60);

				break;
			case 5:
				addTerrainRise(30, -60);
				addTerrainRise(30, 60);
				addTerrainRise(30, 50);
				addTerrainRise(20, 0);
				addTerrainRise(30, -60);
				addTerrainRise(30, 60);
				addTerrainRise(30, -50);
				break;
			case 6:

				addTerrainRise(20, -30);
				addTerrainRise(20, 30);
				addTerrainRise(20, 40);
				addTerrainRise(20, -40);
				addTerrainRise(20, 30);
				addTerrainRise(20, -30);
				addTerrainRise(20, -40);
				addTerrainRise(60, 40);

				break;
			case 7:

				addTerrainRise(100, 0);
				addTerrainRise(30, -60);
				addTerrainRise(30, 60);
				addTerrainRise(10, 10);
				addTerrainRise(10, -10);
				addTerrainRise(10, 20);
				addTerrainRise(10, -20);
				break;
			case 8:

				addTerrainRise(200, 0);
				break;
			}
		}
	}

	/**
	 * Same layout as buildStageOne: types 1 to 4 each add 200 slots with a net rise of zero.
	 */
	private void buildStageTwo(int type1, int type2, int type3, int type4) {
		int segtype = 0;
		int nsegs;

		if (level == 1)
			nsegs = 3;
		else
			nsegs = 4;
		segmentCount = 0;
		for (int i = 0; i < nsegs; i++) {

			switch (i) {
			case 0:
				segtype = type1;
				break;
			case 1:
				segtype = type2;
				break;
			case 2:
				segtype = type3;
				break;
			case 3:
				segtype = type4;
				break;
			}

			switch (segtype) {
			case 1:
				addSmoothTerrainRise(50, 0);
				addSmoothTerrainRise(30, -10);
				addSmoothTerrainRise(20, 25);
				addSmoothTerrainRise(40, -25);
				addSmoothTerrainRise(50, 0);
				addSmoothTerrainRise(10, 10);

				break;
			case 2:
				addSmoothTerrainRise(20, 0);
				addSmoothTerrainRise(30, -20);
				addSmoothTerrainRise(40, 40);
				addSmoothTerrainRise(20, -20);
				addSmoothTerrainRise(30, 30);
				addSmoothTerrainRise(20, -30);
				addSmoothTerrainRise(40, 0);

				break;
			case 3:

				addSmoothTerrainRise(20, -20);
				addSmoothTerrainRise(30, 40);
				addSmoothTerrainRise(40, -60);
				addSmoothTerrainRise(20, 40);
				addSmoothTerrainRise(60, 0);
				addSmoothTerrainRise(15, -25);
				addSmoothTerrainRise(15, 25);
				break;
			case 4:

				addSmoothTerrainRise(40, -30);
				addSmoothTerrainRise(100, 100);
				addSmoothTerrainRise(40, -40);
				addSmoothTerrainRise(20, -30);
				break;

			}
		}
	}

	/**
	 * Each type advances the running end position by 200. The longest types, 5 and 7, add 20
	 * entries each, so four of them use 80 of the 85 four-slot entries in laneTypes.
	 */
	private void buildStageThree(int type1, int type2, int type3, int type4) {
		int segtype = 0;
		int i, nsegs;

		if (level == 1)
			nsegs = 3;
		else
			nsegs = 4;
		segmentCount = 0;
		for (i = 0; i < nsegs; i++) {
			switch (i) {
			case 0:
				segtype = type1;
				break;
			case 1:
				segtype = type2;
				break;
			case 2:
				segtype = type3;
				break;
			case 3:
				segtype = type4;
				break;
			}

			switch (segtype) {
			case 1:
				addLayerSegment(200, 1, 1, 1);

				break;
			case 2:
				addLayerSegment(200, 2, 2, 2);
				break;
			case 3:

				addLayerSegment(100, 1, 1, 1);
				addLayerSegment(1, 4, 4, 1);
				addLayerSegment(49, 2, 2, 1);
				addLayerSegment(50, 2, 2, 2);

				break;
			case 4:

				addLayerSegment(39, 1, 1, 1);
				addLayerSegment(1, 1, 4, 1);
				addLayerSegment(29, 2, 1, 2);
				addLayerSegment(1, 3, 1, 3);
				addLayerSegment(30, 1, 1, 1);
				addLayerSegment(1, 4, 4, 1);
				addLayerSegment(19, 1, 1, 1);
				addLayerSegment(1, 4, 1, 4);
				addLayerSegment(79, 1, 1, 1);

				break;
			case 5:

				for (int j = 0; j < 2; j++) {
					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);
					addLayerSegment(9, 2, 2, 2);
					addLayerSegment(10, 1, 1, 2);
					addLayerSegment(1, 4, 4, 2);
					addLayerSegment(10, 2, 2, 2);
					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);
					addLayerSegment(29, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);

				}

				break;
			case 6:

				for (int j = 0; j < 4; j++) {

					addLayerSegment(49, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);
				}

				break;
			case 7:

				for (int j = 0; j < 2; j++) {

					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);

					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 1, 4, 4);

					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 1, 4, 1);

					addLayerSegment(19, 1, 1, 1);
					addLayerSegment(1, 4, 4, 1);

					addLayerSegment(19, 2, 2, 2);
					addLayerSegment(1, 4, 1, 4);

				}

				break;

			}
		}
	}

	/**
	 * nextInt() % n is negative for about half the draws, and those draws are retried, so the
	 * result is in 0..n-1. n must be positive, and random exists only after initGame has run.
	 */
	private static int randomIndex(int n) {
		int result = 0 - 1;

		while (result < 0) {
			result = random.nextInt() % n;
		}
		return result;
	}

}
