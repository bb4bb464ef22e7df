/*
 * Runs a three-car pseudo-3D racing game on a 176 by 182 screen as a state machine. gotoState
 * parks the screen in state 0 with a target nextState, onTick advances loadProgress until it
 * passes 100 and then switches, and paintContent draws whatever state is current. A race loads in
 * loadStage steps; step 10 builds the track tables trackHeading, trackHeight, laneTypes and
 * segmentType, which both physics and drawing read. During a race onTick calls updatePhysics,
 * which moves each car through updateCar and resolves collisions, and paintContent calls drawScene
 * to project the segments ahead and draw them. Positions, distances and angles are fixed-point
 * ints, mostly with 7 fraction bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Graphics;

/**
 * Extends GameView and fills its hooks for commands, key presses and releases, ticks and painting,
 * plus start, stop, pause, restart and hide. onTick, paintContent, onKeyPressed and commandAction
 * are synchronized on this screen, so a tick never runs while a frame is being painted.
 */
public final class RaceScreen extends GameView {
	/**
	 * state holds one of these codes, or 0 while a transition loads toward nextState. STATE_INTRO
	 * shows the intro text, STATE_STRIP is the race, STATE_SPLASH the track list, STATE_FADOUT the
	 * result screen and STATE_OVER the ending with fireworks.
	 */
	private static final int STATE_INTRO = 1;
	private static final int STATE_STRIP = 2;
	private static final int STATE_SPLASH = 3;
	private static final int STATE_FADOUT = 4;
	private static final int STATE_OVER = 5;
	/**
	 * Per opponent, the row offset at which carSpriteFrame was last recomputed. drawScene picks a
	 * new size frame only once the offset has moved more than 200 away from this value, so a car
	 * near a boundary does not switch back and forth between two sizes.
	 */
	private int[] lastRowOffset;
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
	private boolean geometryDirty;
	/**
	 * Stays -1 until start() reads the best times; after that it is 1 to LAST_LEVEL, the highest
	 * level the track list lets the player pick.
	 */
	private int unlockedLevel = -1;
	private int starField;
	private int flagCycle;
	private int flashTimer;
	private int boostTime;
	private boolean showDuelTitle;
	private int dialogRef;
	/**
	 * Target state of the transition that runs while state is 0; onTick copies it into state once
	 * loadProgress passes 100.
	 */
	private int nextState;
	private int level;
	private int score = 0;
	private int doorHeight = 0;
	private int trackBase;
	private int currentTrial;
	private int highScoreCache;
	private boolean laneChange;
	private boolean gameLoaded;
	private int state;
	private int eventTimer;
	private int spawnTimer;
	private boolean alive;
	/**
	 * Every per-car array has three slots: 0 is the player, 1 the rival whose finish decides the
	 * race, and 2 a car that updateCar keeps near the player and that never sets carFinished.
	 * carPosX is the lateral position with 7 fraction bits, held within ±16384, which projectX
	 * places on the road edges.
	 */
	private int[] carPosX;
	/**
	 * Distance along the lap in 1/128 of a segment; it wraps at trackLength << 7, so carDist >> 7
	 * is the segment index.
	 */
	private int[] carDist;
	/**
	 * Height above the road, changed by carVerticalSpeed. 0 means the car is on the ground; grip
	 * loss and surface changes apply only there, and pickups only below set heights.
	 */
	private int[] carHeight;
	private int[] carLateralSpeed;
	private int[] carLateralTarget;
	private int[] carVerticalSpeed;
	/**
	 * Forward speed. updateCar accelerates it toward a limit of 1.4 times maxSpeed (1.96 for a
	 * boosting player) and uses carSpeed >> 7 in its motion formulas.
	 */
	private int[] carSpeed;
	private int[] carSteer;
	/**
	 * Set to 1 when car 0 or 1 wraps past the end of the lap. A finished car slows to a stop, and
	 * the race result adds one lap for it.
	 */
	private int[] carFinished;
	/**
	 * Lane surface under the car when it last touched the ground, read from laneTypes; updateCar
	 * compares it with the new surface to slow a car that drives onto surface 2 or 3.
	 */
	private int[] carSurface;
	private int[] prevCarPosX;
	private int[] prevCarDist;
	/**
	 * Set in loadStage step 0: 16384 for the player, 15872 to 21376 for the rival depending on
	 * level and round, and 8192 for car 2.
	 */
	private int[] maxSpeed;
	private int[] screenX;
	private int[] screenY;
	/**
	 * Opponent sprite size index 0 to 6, where 0 is the largest frame of opponentCarImage;
	 * drawScene picks it from how far ahead the car is.
	 */
	private int[] carSpriteFrame;
	/**
	 * Road row in which drawScene placed the opponent this frame; the car is drawn right after
	 * that row, so nearer rows cover it.
	 */
	private int[] carRow;
	private boolean[] isCarVisible;
	private int scrollX;
	private boolean nitroOn = false;
	private int leftPanTargetX = 0;
	private int doorState = 0;
	private int cursorY;
	private int tableHeight;
	/**
	 * Four quarters of a collected boost pad flying off the road, in screen pixels with 5 fraction
	 * bits. updatePhysics moves them and hides each one once its upward speed falls below -700.
	 */
	private int[] padPieceX;
	private int[] padPieceY;
	private int[] padPieceVelY;
	private int[] padPieceVelX;
	private boolean[] isPadPieceVisible;
	/**
	 * Three items knocked off the road, also in screen pixels with 5 fraction bits. itemSlot picks
	 * the slot to reuse, so a fourth hit replaces the oldest piece.
	 */
	private int[] debrisX;
	private int[] debrisY;
	private boolean[] debrisAlive;
	private int[] debrisVelX;
	private int[] debrisVelY;
	private int stripOffset;
	private int[] skyStarX;
	private int[] skyStarY;
	private int skyStarCount;
	private Image numbersImage = null;
	private Image horizonImage = null;
	private Image carSprites = null;
	private Image shadowImage = null;
	private Image roadsideImage = null;
	private Image boostImage = null;
	private Image speedBarImage = null;
	private Image starImage = null;
	private Image smokeImage = null;
	private Image flameImage = null;
	private Image opponentCarImage = null;
	private Image countdownImage = null;
	private Image mapMarkerImage = null;
	private Image faceIcons = null;
	private Image cursorImage = null;
	private Image[] trackIconImages = null;
	/**
	 * Up to 24 rain drops in 1/128 pixel with speeds 3 to 5. They move only while isRaining is set
	 * and the race is running.
	 */
	private int[] rainDropX;
	private int[] rainDropY;
	private int[] rainDropSpeed;
	private boolean paintPending;
	private boolean backgroundDrawn;
	private int fireResetTimer = 0;
	private boolean backgroundRepaintPending = false;
	/**
	 * Heading per segment in 1/128 degree, the unit sinInterp and cosInterp take. addTurn fills
	 * it, and every curve section returns to the heading it started with.
	 */
	private int[] trackHeading;
	/**
	 * Height per segment with 7 fraction bits, filled by addHill. drawScene projects it, and
	 * updateCar reads its curvature to launch cars over crests.
	 */
	private int[] trackHeight;
	/**
	 * Roadside object or item code per segment: 1 to 4 are gantries and posts, 5 and 6 arrow
	 * signs, 7 to 9 boost pads, 10 to 12 roadside sprites, 13 the gate at segment 0, and 100 to
	 * 228 an item whose value minus 100 gives its place across the road. 0 means empty.
	 */
	private int[] segmentType;
	/**
	 * Three smoke or flame puffs behind the player car: offsets from the wheel centre, and a
	 * lifetime that starts at 1024 and counts down by 3 per time unit.
	 */
	private int[] skidOffsetX;
	private int[] skidOffsetY;
	private int[] skidTimer;
	private int bumpHeight;
	private int[] particleX;
	private int[] particleY;
	private int[] particleSpeedX;
	private int[] rowHeights;
	private int[] wallXs;
	/**
	 * Track map column of the player and rival markers as last drawn, so that drawTrackMap can
	 * erase them on its next redraw.
	 */
	private int[] prevMarkerX;
	/**
	 * Four ints per lane segment: the running end position, then the surface of the left, middle
	 * and right lane. Surface 1 is plain, 2 slows the car, and 3 and 4 are drawn as raised blocks.
	 */
	private int[] laneTypes;
	private boolean trackReady = false;
	private int candidateY;
	private int candidateH;
	private int tunnelDrawY;
	/**
	 * For road rows 1 to 13: the near edge positions, base y, lift and segmentType that
	 * drawScene's projection pass saves for its drawing pass.
	 */
	private int[] roadsideLeftXs;
	private int[] roadsideRightXs;
	private int[] roadsideBaseYs;
	private int[] roadsideTypes;
	private int[] roadsideLifts;
	private int worldScroll = 0;
	/**
	 * 14 ints for each of 14 projected road rows, written front to back and read back to front.
	 */
	private int[] projectedRows;
	/**
	 * Sine of each whole degree from 0 to 90, scaled so that sin 90° is about 256; sinFixed and
	 * cosFixed fold every other angle onto it.
	 */
	private int[] sineTableFull;
	private boolean overlayVisible;
	private boolean blinkOn;
	/**
	 * Screen y of the top of the farthest projected road row, rewritten every frame. Where it lies
	 * above horizonY, the road climbs over the horizon.
	 */
	private int horizonLine = 121;
	/**
	 * Write cursor shared by addTurn, addHill and addLaneSegment; each build method resets it to 0
	 * before appending.
	 */
	private int segmentCount;
	private int drawStart;
	private int drawn;
	/**
	 * Number of segments in a lap: 600 on level 1 and 800 otherwise. The per-segment arrays hold
	 * 800 entries.
	 */
	private int trackLength;
	private int trackPixelX;
	/**
	 * Shared generator, seeded from the clock in initMenu; randomIndex draws from it.
	 */
	private static Random random;
	private List menu = null;
	private static Command backCommand;
	private static Command selectCommand;
	private boolean isInitialized = false;
	/**
	 * horizonScroll wraps at this value, and paintContent maps one full cycle onto one width of
	 * the ending's horizon strip.
	 */
	private static final int HORIZON_SCROLL_SCALE = 30000;
	private static final int GAME_HEIGHT = 182;
	/**
	 * Length of a boost in the same time units as delta; the boost gauge's height is boostTime
	 * over this value.
	 */
	private static final int BOOST_TICKS = 5000;
	private static final int LAST_LEVEL = 4;
	private static final int FINAL_ROUND = 2;
	private boolean paused = false;
	/**
	 * Rival finish time in hundredths of a second on the race clock. It is recorded when car 1
	 * crosses the line first, or estimated from the gap when the player wins.
	 */
	private int rivalTimeCentis;
	/**
	 * Race clock in minutes, seconds and milliseconds, advanced by updatePhysics only while
	 * raceState is 2.
	 */
	private int millis;
	private int seconds;
	private int minutes;
	private int frameCounter;
	/**
	 * Signed gap to the rival in hundredths of a second; positive means the player is ahead. Once
	 * the result is decided it is never 0.
	 */
	private int rivalGapCentis;
	private boolean newRecord;
	/**
	 * Level lost in a final round, or 0. paintContent picks a different opponent line when it
	 * matches the current level.
	 */
	private int lostLevel;
	private int menuSelection;
	private int menuScroll = 0;
	private int volume = 2;
	private int cursorX;
	private int infoPage;
	private int visibleLines;
	private boolean boosting;
	/**
	 * Per car, the segment where each scan in updateCar starts: nextCheckSeg for lane surfaces and
	 * launches, nextItemSeg for pickups. Both jump ahead on every update, and one scan covers at
	 * most 8 segments.
	 */
	private int[] nextCheckSeg;
	private int[] nextItemSeg;
	private int itemSlot;
	/**
	 * Time counter for the ending screen's scrolling strip, wrapping at HORIZON_SCROLL_SCALE.
	 */
	private int horizonScroll = 0;
	private int skidSlot;
	private int[] particleSpeedY;
	private int[] particleTimer;
	/**
	 * Time since raceState last changed; updatePhysics stops adding to it once it is past 16000.
	 */
	private int raceStateTime;
	/**
	 * Repaint flags for the status strip. clearPending blanks the strip behind the sky, and
	 * fullRedraw makes the speed bar, clock, boost gauge and track map draw everything rather than
	 * only what changed.
	 */
	private boolean clearPending;
	private boolean fullRedraw;
	private boolean steerLeft;
	private boolean steerRight;
	private boolean braking;
	private boolean initialized = false;
	private int lapTime;
	private boolean textScrolling;
	private boolean panning;
	private Font font;
	/**
	 * Wrapped text buffer filled by wrapText: labels holds up to 80 lines, and lineStyles holds
	 * each line's colour index for setColorIndex.
	 */
	private int[] lineStyles = new int[80];
	private int areaWidth;
	private int areaHeight;
	private int lineCount = 0;
	private String[] labels = new String[80];
	/**
	 * Scrolling of the wrapped text: scrollTime runs from 0 up to scrollRange, and scrollRange
	 * stays 0 when the text fits.
	 */
	private int scrollTime;
	private int scrollRange;
	private boolean textReady = false;
	private boolean raceWon;
	private boolean raceLost;
	/**
	 * Loading-screen positions of the two face icons with 7 fraction bits, moved by 8 per time
	 * unit toward leftPanTargetX and targetPanX.
	 */
	private int leftPanX;
	private int panX;
	private int targetPanX;
	/**
	 * Time the text has rested since scrolling ended, which advanceScroll stops raising once it
	 * reaches 200. onTick waits for 200 before the next loading step.
	 */
	private int textHoldTime;
	/**
	 * blinkTime cycles over 1000 time units and cycleTick over 6000; message blinking and the
	 * ticker text read them.
	 */
	private int blinkTime = 0;
	private int cycleTick = 0;
	/**
	 * Time left before drawTrackMap may redraw; each redraw sets it to 1600.
	 */
	private int cooldown;
	private int lineHeight;
	private boolean trackLost;
	/**
	 * Time since the last state change, capped at 20000.
	 */
	private int elapsed = 0;
	/**
	 * Loading step counter from 0 up to 100. 0 marks the first tick of a transition, when its
	 * one-time setup runs.
	 */
	private int loadProgress = 0;
	private boolean isRaining;
	private boolean guardrailsActive = false;
	/**
	 * Ending fireworks: 384 particles allocated when STATE_OVER loads and dropped by
	 * releaseFireworks. Slots 0 to 3 are rockets and the rest are sparks; the type picks the
	 * colour.
	 */
	private int[] particleType;
	/**
	 * Guardrail wedges at the screen sides, two per side. Size sets how high a wedge rises, and
	 * distance (7 fraction bits, up to 19200) sets how far it reaches toward the middle.
	 */
	private int[] rightSideSize;
	private int[] leftSideSize;
	private int[] rightSideDist;
	private int[] leftSideDist;
	/**
	 * Bounce offset from 0 to 500, used to bob the name tags and boost pads.
	 */
	private int bobOffset;
	private int bobDirection;
	/**
	 * 0 before the first key, 1 during the countdown, 2 while racing, 3 once the result is
	 * decided.
	 */
	private int raceState;
	/**
	 * Screen y of the horizon, 121 once a track loads; projectY maps the far end of the view onto
	 * it.
	 */
	private int horizonY;
	private int setting = 2;
	private int slopeOffset;
	private int usedPoints = -1;
	private int maxPoints;
	private int specialPoints;
	private int comboCount;
	/**
	 * Number of segments drawn in the current lightning bolt, reset before each bolt.
	 */
	private int boltSegments;
	/**
	 * Track map profile: one y offset per map column, scaled in loadStage to a span of 7 pixels.
	 */
	private int[] heights;
	/**
	 * Status-strip y of the track map's baseline.
	 */
	private int baseY;
	private int graphWidth;
	private boolean roundStarted = false;
	private int shownSeconds;
	private int shownMinutes;
	private int jumpHeight;
	private int ballZ;
	/**
	 * Positive: time left to show the current message. 0: no message. Negative values are
	 * requests: -3 finish, -2 split pending, -1 split ready to show.
	 */
	private int messageTimer;
	/**
	 * 1 or 2. A win in FINAL_ROUND decides unlocks, records and level advance.
	 */
	private int currentRound;
	/**
	 * Filled height of the boost gauge as last drawn.
	 */
	private int boostGaugeFill;
	/**
	 * Fill width of the speed bar in pixels as last drawn; drawScene redraws the bar when the new
	 * width differs enough.
	 */
	private int displayedSpeed;
	/**
	 * Lightning sequence: 0 is idle and 1 starts a flash; later values step through the bolt frame
	 * and the repair of the status strip. drawScene advances it.
	 */
	private int lightningPhase;
	private boolean boltFromLeft = false;
	private boolean showStars;
	private int bgOffset = 0;
	private boolean lightsOn = false;
	/**
	 * Screen x of the middle of the farthest road row, where the guardrail wedges point.
	 */
	private int vanishingX;
	/**
	 * Index of the last road row projected this frame; both drawing passes start from it.
	 */
	private int lastRoadRow = 0;
	/**
	 * Height of the status strip at the top of the screen, 45 once a track loads; clipTop and
	 * clipBottom split the screen there.
	 */
	private int statusHeight;
	private boolean menuRequested = false;
	private boolean trackUnlocked = false;

	/**
	 * Allocates every fixed-size buffer and both commands, and builds the sine table. It has to
	 * run before any tick or paint, because those index these arrays directly. The particle
	 * buffers are allocated later, when the ending loads.
	 */
	public final void initMenu(Object cl) {
		super.initMenu(cl);
		lastRowOffset = new int[3];
		// 14 road rows times 14 ints per row.
		projectedRows = new int[196];
		skidOffsetX = new int[3];
		skidOffsetY = new int[3];
		skidTimer = new int[3];
		// 800 is the longest lap, so every segment index from 0 to trackLength - 1 is in range.
		trackHeading = new int[800];
		segmentType = new int[800];
		trackHeight = new int[800];
		// Four ints per lane segment; the longest layout loadStage builds has 68 segments, which
		// is 272 entries.
		laneTypes = new int[340];
		roadsideBaseYs = new int[14];
		roadsideLeftXs = new int[14];
		roadsideRightXs = new int[14];
		roadsideTypes = new int[14];
		roadsideLifts = new int[14];
		rainDropX = new int[24];
		rainDropY = new int[24];
		rainDropSpeed = new int[24];
		carPosX = new int[3];
		carDist = new int[3];
		carHeight = new int[3];
		carLateralSpeed = new int[3];
		carLateralTarget = new int[3];
		carVerticalSpeed = new int[3];
		carSpeed = new int[3];
		carSteer = new int[3];
		carFinished = new int[3];
		prevCarPosX = new int[3];
		prevCarDist = new int[3];
		maxSpeed = new int[3];
		nextCheckSeg = new int[3];
		nextItemSeg = new int[3];
		carSurface = new int[3];
		wallXs = new int[3];
		prevMarkerX = new int[3];
		screenX = new int[3];
		screenY = new int[3];
		carSpriteFrame = new int[3];
		carRow = new int[3];
		isCarVisible = new boolean[3];
		debrisVelX = new int[3];
		debrisVelY = new int[3];
		debrisX = new int[3];
		debrisY = new int[3];
		debrisAlive = new boolean[3];
		padPieceVelY = new int[4];
		padPieceVelX = new int[4];
		padPieceX = new int[4];
		padPieceY = new int[4];
		isPadPieceVisible = new boolean[4];
		random = new Random(System.currentTimeMillis());
		sineTableFull = new int[91];
		// One entry per track map column; graphWidth is 123.
		heights = new int[176];
		backCommand = new Command(GameMIDlet.getAltString(13), Command.BACK, 2);
		selectCommand = new Command(GameMIDlet.getString(19), Command.OK, 1);
		leftSideSize = new int[2];
		rightSideSize = new int[2];
		leftSideDist = new int[2];
		rightSideDist = new int[2];
		graphWidth = 123;
		// 41 background stars, placed in loadStage step 10.
		skyStarCount = 41;
		skyStarX = new int[skyStarCount];
		skyStarY = new int[skyStarCount];

		// Quarter-wave sine table, one entry per degree, built by rotating a fixed-point vector
		int radius = 32768;
		int sine = 0;
		int cosine = radius;
		for (int i = 0; i <= 90; i++) {
			// Entry i is stored before the i-th rotation step, so it holds about 256·sin(i°); the
			// >> 7 scales the radius 32768 down to 256.
			sineTableFull[i] = sine >> 7;
			// 571/32768 is about 0.0174, close to one degree in radians, so each pass turns the
			// vector by about a degree. The sine step on the next line uses the cosine just
			// updated here.
			cosine -= sine * 571 >> 15;
			sine += cosine * 571 >> 15;
		}
	}

	/**
	 * Handles the track list, but only while state is STATE_SPLASH and the event comes from menu.
	 * Back sets menuRequested and clears gameLoaded. A pick sets the level and round 1 and starts
	 * loading: level 1 goes through the intro text, the other levels straight to the race.
	 */
	public final synchronized void commandAction(Command c, Displayable d) {
		super.commandAction(c, d);
		Display dis = Display.getDisplay(midlet);

		if (d == menu && state == STATE_SPLASH) {
			List l = (List) dis.getCurrent();
			alive = false;
			if (c == backCommand) {
				menuRequested = true;
				gameLoaded = false;
				return;
			}

			// Entry i of the list stands for level i + 1, the order onTick appends them in.
			switch (l.getSelectedIndex()) {
			case 0:
				currentRound = 1;
				level = 1;
				gotoState(STATE_INTRO);
				return;
			case 1:
				// Level n is selectable only when unlockedLevel is at least n. A locked choice breaks
				// out and the splash stays.
				if (unlockedLevel < 2)
					break;
				currentRound = 1;
				level = 2;
				gotoState(STATE_STRIP);
				return;
			case 2:
				if (unlockedLevel < 3)
					break;
				currentRound = 1;
				level = 3;
				gotoState(STATE_STRIP);
				return;
			case 3:
				if (unlockedLevel < LAST_LEVEL)
					break;
				currentRound = 1;
				level = LAST_LEVEL;
				gotoState(STATE_STRIP);
				break;
			}
		}
	}

	/**
	 * Sine of a whole-degree angle, about 256 at 90°. Example: 200° falls in the third quarter and
	 * gives -sineTableFull[20].
	 */
	private int sinFixed(int angle) {
		int value;

		// Adding 720 makes angles of -720 and above non-negative before the %, so each branch
		// below gets 0 to 359. Callers must keep angles above -720.
		angle = (angle + 720) % 360;
		if (angle < 90)
			value = sineTableFull[angle];
		else if (angle < 180)
			value = sineTableFull[180 - angle];
		else if (angle < 270)
			value = -sineTableFull[angle - 180];
		else
			value = -sineTableFull[360 - angle];

		return value;
	}

	/**
	 * Cosine by the same folding. Example: 120° gives -sineTableFull[30], about -128.
	 */
	private int cosFixed(int angle) {
		int value;
		angle = (angle + 720) % 360;
		if (angle < 90)
			value = sineTableFull[90 - angle];
		else if (angle < 180)
			value = -sineTableFull[angle - 90];
		else if (angle < 270)
			value = -sineTableFull[270 - angle];
		else
			value = sineTableFull[angle - 270];

		return value;
	}

	// angle is in 1/128 degree steps; interpolates linearly between table entries
	private int sinInterp(int angle) {
		int start, stop, frac, t;

		// A negative angle gets one full turn added (360 << 7 = 46080), which covers angles down
		// to -46080.
		if (angle < 0)
			angle += 360 << 7;
		// frac is the position between two table degrees, 0 to 127. Example: 3904 is 30° plus
		// 64/128, so start is 30, stop is 31 and both weights are 64.
		frac = angle % (1 << 7);
		start = angle >> 7;
		stop = (start + 1) % 360;
		t = (1 << 7) - frac;
		// The two weights add up to 128 and table values reach about 256, so after >> 1 the result
		// peaks near 16384. Example 3904: with table values near 128 and 132, (64·128 + 64·132) >>
		// 1 is about 8300.
		return (t * sinFixed(start) + frac * sinFixed(stop)) >> 1;
	}

	/**
	 * The same interpolation over cosFixed; cosInterp(0) is about 128·256 >> 1 = 16384.
	 */
	private int cosInterp(int angle) {
		int start, stop, frac, t;
		if (angle < 0)
			angle += 360 << 7;
		frac = angle % (1 << 7);
		start = angle >> 7;
		stop = (start + 1) % 360;
		t = (1 << 7) - frac;
		return (t * cosFixed(start) + frac * cosFixed(stop)) >> 1;
	}

	/**
	 * What a key does depends on state. It leaves the ending after a short wait, skips the intro,
	 * moves on from the result screen, and during a race starts the countdown and sets the held
	 * steering and brake flags. Key 1 or LEFT steers left, 3 or RIGHT steers right, 5 or DOWN
	 * brakes.
	 */
	public final synchronized void onKeyPressed(int keyValue, int gameAction) {
		if (trackingBest && progress > bestProgress) {
			bestProgress = progress;
		}

		// In STATE_OVER a key press does nothing until elapsed exceeds 2000. Earlier presses fall
		// through, and no other state branch matches.
		if (state == STATE_OVER && elapsed > 2000) {
			// The fireworks buffers and the ending images are released before the track list
			// loads.
			releaseFireworks();
			gotoState(STATE_SPLASH);
			return;
		}

		// Any key skips the intro text and loads the first race.
		if (state == STATE_INTRO) {
			gotoState(STATE_STRIP);
			return;
		}
		if (state == STATE_FADOUT) {
			// currentRound alternates between 1 and 2. The level advances only after the second pass, and
			// only if raceWon.
			currentRound++;
			// Example: after round 2 of a won level 2, currentRound returns to 1 and level becomes
			// 3, which still leads back to the track list.
			if (currentRound > 2) {
				currentRound = 1;
				if (raceWon)
					level++;

				if (level <= 3) {
					gotoState(STATE_SPLASH);
					return;
				}
				// Reached after a won level 3, because level has just been raised to 4.
				if (level == LAST_LEVEL && raceWon) {
					gotoState(STATE_OVER);
					return;
				}
				// Reached at the end of level 4, cleared or not.
				menuRequested = true;
				gameLoaded = false;
				return;
			}
			// Round 1 is over, so round 2 of the same level loads.
			gotoState(STATE_STRIP);
			return;
		}

		if (state == STATE_STRIP) {
			// The first key of a race, whatever it is, starts the countdown; raceStateTime
			// restarts so that updatePhysics counts 4000 from here.
			if (raceState == 0) {
				raceState = 1;
				raceStateTime = 0;
			}
			// The flags stay set until onKeyReleased clears them, and updateCar reads them on
			// every update.
			if (keyValue == 53 || gameAction == 6) {
				braking = true;
			}
			if (keyValue == 51 || gameAction == 5) {
				steerRight = true;
			}
			if (keyValue == 49 || gameAction == 2) {
				steerLeft = true;
			}
		}
	}

	/**
	 * Clears the flags in every state, so a key released outside a race cannot leave a flag set.
	 */
	public final void onKeyReleased(int keyValue, int gameAction) {
		if (keyValue == 53 || gameAction == 6) {
			braking = false;
		}
		if (keyValue == 51 || gameAction == 5) {
			steerRight = false;
		}
		if (keyValue == 49 || gameAction == 2) {
			steerLeft = false;
		}
	}

	/**
	 * Appends a linear ramp of length slots to trackHeading, continuing from the last stored heading
	 * and ending exactly turn<<7 further (headings are in 1/128 units). Example: length 20, turn
	 * 25 from 0 steps by 160 and ends at 3200. There is no bounds check, so segmentCount plus
	 * length must stay within 800.
	 */
	private void addTurn(int length, int turn) {
		int prev = 0;
		turn <<= 7;

		if (segmentCount > 0)
			prev = trackHeading[segmentCount - 1];
		for (int i = 0; i < length; i++)
			trackHeading[segmentCount + i] = prev + (turn * (i + 1) / length);
		segmentCount += length;
	}

	/**
	 * The same ramp as addTurn, applied to trackHeight with the same << 7 scaling. It shares
	 * segmentCount, so buildHills resets the count before its first call.
	 */
	private void addHill(int length, int height) {
		int prev = 0;
		height <<= 7;

		if (segmentCount > 0)
			prev = trackHeight[segmentCount - 1];
		for (int i = 0; i < length; i++)
			trackHeight[segmentCount + i] = prev + (height * (i + 1) / length);
		segmentCount += length;

		// once the whole track is built, soften it with a neighbour average
		if (segmentCount == trackLength)
			for (int k = 0; k < trackLength; k++) {
				int prev2, next;
				// Neighbours wrap around the lap, so the first and last segments blend with each
				// other.
				prev2 = (k + trackLength - 1) % trackLength;
				next = (k + 1) % trackLength;
				// The average is taken in place, so from k = 1 on the earlier neighbour is already
				// smoothed, while k = 0 uses the last entry before smoothing. Example: neighbours
				// 0 and 256 around a value of 128 give avg 128, and the value stays 128.
				int avg = (trackHeight[prev2] + trackHeight[next]) >> 1;
				trackHeight[k] = (trackHeight[k] + avg) >> 1;
			}
	}

	/**
	 * Zeroes segmentType for positions 0 to num - 1, each wrapped into the lap.
	 */
	private void clearSegmentTypes(int m, int num, int v, int l) {
		int i;
		for (int k = 0; k < num; k++) {
			i = (k + trackLength) % trackLength;
			segmentType[i] = 0;
		}
	}

	/**
	 * Puts val on every span-th slot from offset, wrapping around the lap, and leaves alone slots
	 * that already hold a value. Example: offset 10, count 590 and span 20 mark slots 10, 30 and
	 * so on up to 590.
	 */
	private void markSegmentTypes(int offset, int count, int span, int val) {
		for (int k = 0; k < count; k += span) {
			int slot;
			slot = (k + offset + trackLength) % trackLength;
			if (segmentType[slot] == 0)
				segmentType[slot] = val;
		}
	}

	/**
	 * Lays count consecutive items from offset. The item's place across the road moves by val per
	 * slot, is wrapped to 0..127 and is stored as 100 plus the place. Example with val 15: 100,
	 * 115, 130, 145, 160, 175, a diagonal starting at the left edge; val -15 gives 100, 213, 198,
	 * 183, 168, 153. Slots already filled are skipped.
	 */
	private void placeItemLine(int offset, int count3, int count, int val) {
		for (int k = 0; k < count; k++) {
			int slot;
			slot = (k + offset + trackLength) % trackLength;
			// Java's % keeps the sign of the dividend, so 128 + k·val has to stay non-negative.
			// With counts of at most 6 and |val| of 15, as loadStage passes them, it does.
			if (segmentType[slot] == 0)
				segmentType[slot] = 100 + (128 + k * val) % 128;
		}
	}

	// each layer segment takes four slots: running end position and three lane values
	private void addLaneSegment(int length, int trackX, int rowX, int carX) {

		// Storing the running end lets findLaneSegment find a position's segment as the first one
		// whose end is above it. Example: lane type 3 in buildLanes gives ends 100, 101, 150 and
		// 200.
		if (segmentCount == 0)
			laneTypes[segmentCount << 2] = length;
		else
			laneTypes[segmentCount << 2] = laneTypes[(segmentCount - 1) << 2] + length;
		laneTypes[(segmentCount << 2) + 1] = trackX;
		laneTypes[(segmentCount << 2) + 2] = rowX;
		laneTypes[(segmentCount << 2) + 3] = carX;
		segmentCount++;
	}

	/**
	 * Appends three curve sections on level 1 and four on other levels, each 200 segments long, so
	 * the lap matches trackLength (600 or 800). The turns of each type add up to zero, so every
	 * section ends on the heading it started with and the lap closes.
	 */
	private void buildCurves(int type1, int type2, int type3, int type4) {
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
				addTurn(50, 0);
				addTurn(30, -10);
				addTurn(20, 25);
				addTurn(40, -25);
				addTurn(50, 0);
				addTurn(10, 10);

				break;
			case 2:
				addTurn(20, 0);
				addTurn(30, -20);
				addTurn(40, 40);
				addTurn(20, -20);
				addTurn(30, 30);
				addTurn(20, -30);
				addTurn(40, 0);

				break;
			case 3:

				addTurn(20, -20);
				addTurn(30, 40);
				addTurn(40, -60);
				addTurn(20, 40);
				addTurn(60, 0);
				addTurn(15, -25);
				addTurn(15, 25);
				break;
			case 4:

				addTurn(40, 0);
				addTurn(40, 70);
				addTurn(40, -70);
				addTurn(40, -60);
				addTurn(40, 60);

				break;
			case 5:
				addTurn(30, -60);
				addTurn(30, 60);
				addTurn(30, 50);
				addTurn(20, 0);
				addTurn(30, -60);
				addTurn(30, 60);
				addTurn(30, -50);
				break;
			case 6:

				addTurn(20, -30);
				addTurn(20, 30);
				addTurn(20, 40);
				addTurn(20, -40);
				addTurn(20, 30);
				addTurn(20, -30);
				addTurn(20, -40);
				addTurn(60, 40);

				break;
			case 7:

				addTurn(100, 0);
				addTurn(30, -60);
				addTurn(30, 60);
				addTurn(10, 10);
				addTurn(10, -10);
				addTurn(10, 20);
				addTurn(10, -20);
				break;
			case 8:

				addTurn(200, 0);
				break;
			}
		}
	}

	/**
	 * Same layout as buildCurves: types 1 to 4 each add 200 slots with a net rise of zero.
	 */
	private void buildHills(int type1, int type2, int type3, int type4) {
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
				addHill(50, 0);
				addHill(30, -10);
				addHill(20, 25);
				addHill(40, -25);
				addHill(50, 0);
				addHill(10, 10);

				break;
			case 2:
				addHill(20, 0);
				addHill(30, -20);
				addHill(40, 40);
				addHill(20, -20);
				addHill(30, 30);
				addHill(20, -30);
				addHill(40, 0);

				break;
			case 3:

				addHill(20, -20);
				addHill(30, 40);
				addHill(40, -60);
				addHill(20, 40);
				addHill(60, 0);
				addHill(15, -25);
				addHill(15, 25);
				break;
			case 4:

				// Type 4 climbs 100 over 100 segments between descents of 30, 40 and 30.
				addHill(40, -30);
				addHill(100, 100);
				addHill(40, -40);
				addHill(20, -30);
				break;

			}
		}
	}

	/**
	 * Lays out the lane surfaces in the same section scheme, each type adding 200 positions to
	 * laneTypes. Surface 1 is plain, 2 slows the car and halves grip, and 3 and 4 are drawn as
	 * raised blocks that launch cars. A one-position segment such as (1, 4, 4, 1) puts a short
	 * block across the lanes it names.
	 */
	private void buildLanes(int type1, int type2, int type3, int type4) {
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
				addLaneSegment(200, 1, 1, 1);

				break;
			case 2:
				addLaneSegment(200, 2, 2, 2);
				break;
			case 3:

				addLaneSegment(100, 1, 1, 1);
				addLaneSegment(1, 4, 4, 1);
				addLaneSegment(49, 2, 2, 1);
				addLaneSegment(50, 2, 2, 2);

				break;
			case 4:

				addLaneSegment(39, 1, 1, 1);
				addLaneSegment(1, 1, 4, 1);
				addLaneSegment(29, 2, 1, 2);
				addLaneSegment(1, 3, 1, 3);
				addLaneSegment(30, 1, 1, 1);
				addLaneSegment(1, 4, 4, 1);
				addLaneSegment(19, 1, 1, 1);
				addLaneSegment(1, 4, 1, 4);
				addLaneSegment(79, 1, 1, 1);

				break;
			case 5:

				// Two halves of 100 positions each: 19 + 1 + 9 + 10 + 1 + 10 + 19 + 1 + 29 + 1 =
				// 100.
				for (int j = 0; j < 2; j++) {
					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);
					addLaneSegment(9, 2, 2, 2);
					addLaneSegment(10, 1, 1, 2);
					addLaneSegment(1, 4, 4, 2);
					addLaneSegment(10, 2, 2, 2);
					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);
					addLaneSegment(29, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);

				}

				break;
			case 6:

				for (int j = 0; j < 4; j++) {

					addLaneSegment(49, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);
				}

				break;
			case 7:

				// Two halves, each made of five 20-position pairs: a 19-long plain stretch
				// followed by a one-position block.
				for (int j = 0; j < 2; j++) {

					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);

					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 1, 4, 4);

					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 1, 4, 1);

					addLaneSegment(19, 1, 1, 1);
					addLaneSegment(1, 4, 4, 1);

					addLaneSegment(19, 2, 2, 2);
					addLaneSegment(1, 4, 1, 4);

				}

				break;

			}
		}
	}

	/**
	 * Returns a value from 0 to n - 1 by drawing again whenever nextInt() % n is negative; n must
	 * be at least 1.
	 */
	private static int randomIndex(int n) {
		int result = -1;

		while (result < 0) {
			result = random.nextInt() % n;
		}
		return result;
	}

    /**
     * Advances the fireworks by delta time units; 0 counts as 1 so timers still move. Indices 0 to 3
     * are rockets, and rocket i's 95 sparks use i*95+4 through i*95+98, which is why 384 entries
     * are needed.
     */
    private void updateFireworks(int delta) {
        if (delta == 0) {
            delta = 1;
        }
        // Wraps at HORIZON_SCROLL_SCALE so the value stays bounded.
        horizonScroll = (horizonScroll + delta) % HORIZON_SCROLL_SCALE;
        if (textReady) {
            advanceScroll(delta);
        }
        // the first four particles are rockets, each bursting into 95 sparks
        for (int i = 0; i < 4; i++) {
            if (particleTimer[i] == 0) {
                // The launch chance per update is about delta/4000.
                if (randomIndex(4000 / delta) == 0) {
                    // A launched rocket lives 3000 time units. It starts 128 pixels down (16384
                    // with 7 fraction bits) at a random x from 0 to 127 and rises straight up.
                    particleTimer[i] = 3000;
                    particleY[i] = 16384;
                    particleX[i] = randomIndex(128) << 7;
                    particleSpeedX[i] = 0;
                    // The shift binds after the addition, giving (96 + 0..31) << 4, so the move
                    // below reads back 96 to 127 after its >> 4.
                    particleSpeedY[i] = 96 + randomIndex(32) << 4;
                    particleType[i] = randomIndex(4);
                }
            } else {
                particleTimer[i] -= delta;
                // With particleSpeedY>>4 = 100 and delta = 30, this gives 38400/300 = 128, one whole
                // unit in 7-bit fixed point.
                particleY[i] -= ((particleSpeedY[i] >> 4) * delta / 10 << 7) / 300;
                // When its life ends the rocket bursts: its 95 sparks start at its position, each
                // with a random direction and force.
                if (particleTimer[i] <= 0) {
                    particleTimer[i] = 0;
                    for (int j = i * 95 + 4; j < (i + 1) * 95 + 4; j++) {
                        int angle = randomIndex(360);
                        int force = randomIndex(18);
                        particleY[j] = particleY[i];
                        particleX[j] = particleX[i];
                        particleTimer[j] = 1500 + randomIndex(800);
                        particleType[j] = particleType[i];
                        // A force of 0 to 17 times a table value of up to 256, >> 2, gives speeds
                        // of up to about 1088 on each axis, which is about 68 after the >> 4 in
                        // the move.
                        particleSpeedX[j] = force * sinFixed(angle) >> 2;
                        particleSpeedY[j] = force * cosFixed(angle) >> 2;
                    }
                }
            }
        }
        // Spark slots only. Each live spark moves, and its vertical speed falls by delta per
        // update, so the sparks arc downward.
        for (int i = 4; i < 384; i++) {
            if (particleTimer[i] > 0) {
                particleTimer[i] -= delta;
                particleY[i] -= ((particleSpeedY[i] >> 4) * delta / 10 << 7) / 300;
                particleX[i] -= ((particleSpeedX[i] >> 4) * delta / 10 << 7) / 300;
                particleSpeedY[i] -= delta;
                if (particleTimer[i] < 0) {
                    particleTimer[i] = 0;
                }
            }
        }
    }

    /**
     * Race clock in milliseconds, the value stored in the hall of fame. Example: 1 minute, 23
     * seconds and 450 ms gives 83450.
     */
    public final int getRaceTime() {
        return minutes * 60 * 1000 + seconds * 1000 + millis;
    }

    /**
     * Stops the music player before GameView's own pause.
     */
    public final void pause() {
        MusicPlayer.stopPlayer();
        super.pause();
    }

    /**
     * Clears the held keys so no steering or braking stays on across the interruption, and marks
     * the status strip and the intro background for a full repaint.
     */
    public final void restart() {
        braking = false;
        steerRight = false;
        steerLeft = false;
        clearPending = true;
        fullRedraw = true;
        backgroundDrawn = false;
        // While loading with the face icons or the cursor missing, the loading background has to
        // be drawn once more; paintContent clears this flag after drawing it.
        if (state == 0 && (faceIcons == null || cursorImage == null)) {
            backgroundRepaintPending = true;
        }
        MusicPlayer.stopPlayer();
        lightningPhase = 0;
        super.restart();
    }

    /**
     * Saves the hall of fame, ignoring any failure, then drops every loaded image and the
     * fireworks before GameView stops.
     */
    public final void stop() {
        try {
            midlet.hallOfFame.save();
        } catch (Exception exception) {}
        releaseImages();
        releaseFireworks();
        super.stop();
    }

    /**
     * Saves the hall of fame when the screen is hidden; a failed save is ignored.
     */
    public final void onHide() {
        try {
            midlet.hallOfFame.save();
        } catch (Exception exception) {}
    }

    /**
     * The top and bottom clips split the 176-wide, 182-high area at statusHeight.
     */
    private void clipTop(Graphics g) {
        g.setClip(0, 0, 176, statusHeight);
    }

    private void clipBottom(Graphics g) {
        g.setClip(0, statusHeight, 176, GAME_HEIGHT - statusHeight);
    }

    /**
     * Moves one car by delta time units, in this order: lane and surface, steering (computer logic
     * for cars 1 and 2, keys for car 0), lateral and forward motion with the lap wrap, the edge
     * clamp, the speed change, then skids and pickups for the player, the split and result check
     * for car 1, and launches and vertical motion for every car. updatePhysics calls it for cars
     * 0, 1 and 2 in turn, so car 1's check sees the player already moved.
     */
    private void updateCar(int delta, int car) {
        // The segment and its two neighbours wrap around the lap.
        int seg = (carDist[car] >> 7) % trackLength;
        int prevSeg = (seg - 1 + trackLength) % trackLength;
        int nextSeg = (seg + 1) % trackLength;
        // segFrac is how much of the current segment is still ahead, 1 to 128. Example: carDist
        // 1300 is segment 10 plus 20, so segFrac is 108.
        int segFrac = 128 - (carDist[car] - (seg << 7));
        // Heading change into the current segment in 1/128 degree, with the sign reversed; it
        // drives the sideways drift below.
        int curve = trackHeading[prevSeg] - trackHeading[seg];
        // speedLimit is 1.4 times maxSpeed, and becomes 1.96 times while the player boosts.
        int speedLimit = 140 * maxSpeed[car] / 100;
        int grip = 100;
        boolean hitEdge = false;
        int segment = findLaneSegment(seg);
        // lanePos runs from -128 to 128 across the road, and the lanes split it into thirds at
        // ±42.
        int lanePos = carPosX[car] >> 7;
        int lane;
        if (lanePos < -42) {
            lane = 0;
        } else if (lanePos < 42) {
            lane = 1;
        } else {
            lane = 2;
        }
        // Position and distance from before this update are kept in prevCarPosX and prevCarDist.
        prevCarPosX[car] = carPosX[car];
        prevCarDist[car] = carDist[car];
        int surface = laneTypes[(segment << 2) + 1 + lane];
        // Surfaces 2 and 3 halve grip while on the ground. Coming onto them from surface 1 or 4
        // also cuts speed to 80%, only once, since carSurface then takes the new surface.
        if (carHeight[car] == 0 && (surface == 2 || surface == 3)) {
            grip = 50;
            if (carSurface[car] == 1 || carSurface[car] == 4) {
                carSpeed[car] = 8 * carSpeed[car] / 10;
            }
        }
        if (car != 0) {
            // computer driven cars: keep on the road and avoid the car just ahead
            int aiLanePos = carPosX[car] >> 7;
            int nearestGap = 1024;
            int nearestSide = 0;
            int aiSeg = carDist[car] >> 7;
            boolean turnLeft = false;
            boolean turnRight = false;
            if (car == 2) {
                // car 2 is put back near the player once it drifts too far away
                int diffDist = carDist[car] - carDist[0] >> 7;
                if (diffDist < -trackLength / 2) {
                    diffDist += trackLength;
                }
                if (diffDist > trackLength / 2) {
                    diffDist -= trackLength;
                }
                boolean reset = true;
                // Car 2 is moved when it is more than 32 segments ahead or 16 behind. From ahead
                // it goes 4 to 11 segments behind the player; from behind it goes 13 to 18 (level
                // 2) or 16 to 25 segments ahead. It also gets a random lateral spot.
                if (diffDist > 32 || diffDist < -16) {
                    while (reset) {
                        reset = false;
                        if (diffDist > 32) {
                            carDist[car] = carDist[0] - (4 + randomIndex(8) << 7);
                        } else if (diffDist < -8) {
                            if (level == 2) {
                                carDist[car] = carDist[0] + (13 + randomIndex(6) << 7);
                            } else {
                                carDist[car] = carDist[0] + (16 + randomIndex(10) << 7);
                            }
                        }
                        carDist[car] = (carDist[car] + (trackLength << 7)) % (trackLength << 7);
                        carPosX[car] = randomIndex(256) - 128 << 7;
                        // The placement is retried while car 2 would land within 3 segments of car
                        // 1.
                        for (int j = 0; j < 3 && !reset; j++) {
                            if (j != car && j != 0) {
                                int diff = carDist[car] - carDist[j] >> 7;
                                if (diff < 0) {
                                    diff = -diff;
                                }
                                if (diff < 3) {
                                    reset = true;
                                }
                            }
                        }
                    }
                }
            }
            // Finds the nearest car ahead and its lateral offset. Cars up to one segment (128)
            // behind count, and only gaps under 1024 (8 segments) are considered.
            for (int j = 0; j < 3; j++) {
                int diff = carDist[j] - carDist[car];
                if (j != car && diff < nearestGap && diff >= -128) {
                    nearestGap = diff;
                    nearestSide = carPosX[j] - carPosX[car];
                }
            }
            // Raising carSteer steers like the player's right key. The car pushes back from within
            // 32 of either edge, or from beyond ±64 when trackHeading at its segment has the matching
            // sign. Otherwise it steers away from a car less than 9216 to its side.
            if (aiLanePos < -96) {
                turnLeft = true;
            } else if (aiLanePos > 96) {
                turnRight = true;
            } else if (aiLanePos < -64 && trackHeading[aiSeg] > 0) {
                turnLeft = true;
            } else if (aiLanePos > 64 && trackHeading[aiSeg] < 0) {
                turnRight = true;
            } else if (nearestGap < 1024) {
                if (nearestSide < 0) {
                    if (nearestSide >= -9216) {
                        turnLeft = true;
                    }
                } else if (nearestSide <= 9216) {
                    turnRight = true;
                }
            }
            // Steering changes by 1.4 per time unit; with no reason to turn, it returns to 0 at
            // the same rate.
            int steer = delta * 140 / 100;
            if (turnLeft) {
                carSteer[car] += steer;
            } else if (turnRight) {
                carSteer[car] -= steer;
            } else if (carSteer[car] < 0) {
                carSteer[car] += steer;
                if (carSteer[car] > 0) {
                    carSteer[car] = 0;
                }
            } else if (carSteer[car] > 0) {
                carSteer[car] -= steer;
                if (carSteer[car] < 0) {
                    carSteer[car] = 0;
                }
            }
        }
        if (car == 0) {
            // A boost with time left turns boosting back on.
            if (boostTime > 0 && !boosting) {
                boosting = true;
            }
            // The player can steer only while moving. Steering against the current side changes
            // twice as fast, 2.8 per time unit.
            int steer = delta * 140 / 100;
            if (steerLeft && carSpeed[car] > 0) {
                if (carSteer[car] > 0) {
                    carSteer[car] -= steer * 2;
                } else {
                    carSteer[car] -= steer;
                }
            } else if (steerRight && carSpeed[car] > 0) {
                if (carSteer[car] < 0) {
                    carSteer[car] += steer * 2;
                } else {
                    carSteer[car] += steer;
                }
            } else if (carSteer[car] < 0) {
                carSteer[car] += steer;
                if (carSteer[car] > 0) {
                    carSteer[car] = 0;
                }
            } else if (carSteer[car] > 0) {
                carSteer[car] -= steer;
                if (carSteer[car] < 0) {
                    carSteer[car] = 0;
                }
            }
        }
        // carSteer is the steering angle of every car and is held to ±700.
        if (carSteer[car] < -700) {
            carSteer[car] = -700;
        }
        if (carSteer[car] > 700) {
            carSteer[car] = 700;
        }
        // Drift pushes the car sideways and grows with the sine of the curve and with speed;
        // adding 46080 (one turn) keeps the angle positive. Car 2 feels an eighth of it.
        int drift = (sinInterp((curve + 46080) % 46080) * (carSpeed[car] >> 7) >> 3) / 3 * delta >> 7;
        if (car == 2) {
            drift /= 8;
        }
        // Half the steering angle in 1/128 degree, so the ±700 limit becomes ±350, about 2.7°. The
        // target lateral speed is this angle's sine times carSpeed >> 7, then >> 3 and / 3.
        int steerAngle = carSteer[car] / 2;
        carLateralTarget[car] = (sinInterp(steerAngle) * (carSpeed[car] >> 7) >> 3) / 3;
        int lateralAccel = 11;
        if (isRaining) {
            lateralAccel = 8;
        }
        // Lateral speed eases toward the steering target by lateralAccel*delta/3 per update without
        // overshooting; isRaining makes this slower.
        if (carLateralSpeed[car] < carLateralTarget[car]) {
            carLateralSpeed[car] += lateralAccel * delta / 3;
            if (carLateralSpeed[car] > carLateralTarget[car]) {
                carLateralSpeed[car] = carLateralTarget[car];
            }
        }
        if (carLateralSpeed[car] > carLateralTarget[car]) {
            carLateralSpeed[car] -= lateralAccel * delta / 3;
            if (carLateralSpeed[car] < carLateralTarget[car]) {
                carLateralSpeed[car] = carLateralTarget[car];
            }
        }
        int lateralMove = drift + (carLateralSpeed[car] * delta >> 7);
        carPosX[car] += lateralMove;
        // Forward step from the cosine of a third of the steering angle and the speed; 92160 is
        // two turns and keeps the angle positive. Example at speed 16384 with no steering:
        // cosInterp gives about 16384, >> 6 is 256, times 128 >> 7 is 256, / 3 is 85, times delta
        // 30 >> 7 is 19, about a seventh of a segment.
        int forward = ((cosInterp((-carSteer[car] / 3 + 92160) % 46080) >> 6) * (carSpeed[car] >> 7) >> 7) / 3 * delta >> 7;
        carDist[car] += forward;
        // Crossing the lap line flags cars 0 and 1 as finished. For the player it also requests
        // the finish message, unless the result is already in.
        if (carDist[car] >= trackLength << 7) {
            if (car != 2) {
                carFinished[car] = 1;
                if (car == 0 && messageTimer != -3 && raceState != 3) {
                    messageTimer = -3;
                }
            }
            carDist[car] -= trackLength << 7;
            // If the rival crosses the line before the player, its finish time is recorded in
            // hundredths.
            if (car == 1 && carFinished[0] == 0) {
                rivalTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10;
            }
        }
        // ±16384 is the road edge. The car stops there, loses any sideways speed toward the edge,
        // and hitEdge slows it below.
        if (carPosX[car] > 16384) {
            carPosX[car] = 16384;
            if (carLateralSpeed[car] > 0) {
                carLateralSpeed[car] = 0;
            }
            hitEdge = true;
        }
        if (carPosX[car] < -16384) {
            carPosX[car] = -16384;
            if (carLateralSpeed[car] < 0) {
                carLateralSpeed[car] = 0;
            }
            hitEdge = true;
        }
        if (car == 0 && boosting) {
            speedLimit = 1960 * maxSpeed[car] / 1000;
        }
        // Acceleration falls as speed nears the limit: accel = grip·(1 - 0.9·speed/limit) in
        // integer steps. Example: grip 100 at half the limit gives 100 - 45 = 55, and at the limit
        // 10. The rival gets 4/3 of it and a boosting player 5/3.
        int accel = grip - grip * 9 * carSpeed[car] / speedLimit / 10;
        if (car == 1) {
            accel = accel * 4 / 3;
        } else if (car == 0 && boosting) {
            accel = accel * 5 / 3;
        }
        if (accel < 0) {
            accel = 0;
        }
        // With delta = 30, step is 35. Braking then removes 350, and accel 100 adds 100*35/6 >> 1 =
        // 291.
        int step = delta * 140 / 120;
        // At the edge, speed is pulled down to a quarter of speedLimit. Below that, it recovers
        // only while raceState is 2 and the player is not braking.
        if (hitEdge && carFinished[car] == 0) {
            if (carSpeed[car] > speedLimit >> 2) {
                carSpeed[car] -= step * 10;
                if (carSpeed[car] < speedLimit >> 2) {
                    carSpeed[car] = speedLimit >> 2;
                }
            } else if (braking && car == 0 || raceState != 2) {
                carSpeed[car] -= step * 10;
                if (carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
            } else if (carSpeed[car] < speedLimit >> 2) {
                carSpeed[car] += accel * step / 6 >> 1;
                if (carSpeed[car] > speedLimit >> 2) {
                    carSpeed[car] = speedLimit >> 2;
                }
            }
        } else if (braking && car == 0 || carFinished[car] > 0
                || car == 1 && currentRound == FINAL_ROUND && 100 * (minutes * 60 + seconds) + millis / 10 < rivalTimeCentis) {
            // Braking, a finished car, and on FINAL_ROUND the rival while the clock is under
            // rivalTimeCentis all slow down here, but not while height is 200 or more.
            if (carHeight[car] < 200) {
                carSpeed[car] -= step * 10;
                if (carSpeed[car] < 0) {
                    carSpeed[car] = 0;
                }
            }
        } else if (carSpeed[car] < speedLimit) {
            carSpeed[car] += accel * step / 6 >> 1;
            if (carSpeed[car] > speedLimit) {
                carSpeed[car] = speedLimit;
            }
        } else if (carSpeed[car] > speedLimit) {
            carSpeed[car] -= step * 10;
            if (carSpeed[car] < speedLimit) {
                carSpeed[car] = speedLimit;
            }
        }
        // From here on delta is used as a divisor, so 0 becomes 1.
        if (delta == 0) {
            delta = 1;
        }
        if (car == 0) {
            if (carSpeed[car] > 0) {
                boolean spawnSkid = false;
                if (surface != 2 && surface != 3 && !boosting) {
                    // The skid chance per update grows with delta and is higher on rough ground or
                    // while boosting. A skid spawns only once the slot about to be reused has
                    // expired; the three slots are used in turn.
                    int chance = 600 / delta;
                    if (chance < 3) {
                        chance = 3;
                    }
                    if (skidTimer[skidSlot] == 0 && randomIndex(chance) == 0) {
                        spawnSkid = true;
                    }
                } else {
                    int chance = 300 / delta;
                    if (chance < 2) {
                        chance = 2;
                    }
                    if (skidTimer[skidSlot] == 0 && randomIndex(chance) == 0) {
                        spawnSkid = true;
                    }
                }
                if (spawnSkid) {
                    // Angles 270 to 449 wrap to 270..359 and 0..89, where cosine is never
                    // negative, so the puff sits on or above the wheel line.
                    int angle = (270 + randomIndex(180)) % 360;
                    carSprites.getWidth();
                    int radius;
                    if (boosting) {
                        radius = carSprites.getHeight() / 16;
                    } else {
                        radius = carSprites.getHeight() / 4;
                    }
                    // The radius times a table value near 256, >> 8, gives an offset of up to
                    // radius pixels: a quarter of the car sprite's height, or a sixteenth while
                    // boosting.
                    skidOffsetX[skidSlot] = radius * sinFixed(angle) >> 8;
                    skidOffsetY[skidSlot] = radius * cosFixed(angle) >> 8;
                    skidTimer[skidSlot] = 1024;
                    skidSlot = (skidSlot + 1) % 3;
                }
            }
            // Pickups are checked from nextItemSeg up to the segment after the next one, at most 8
            // segments per update.
            int itemEnd = (nextSeg + 1) % trackLength;
            if (carFinished[car] == 0) {
                // pick up boost pads and hit items on the segments just passed
                int checked = 0;
                for (int j = nextItemSeg[car]; j != itemEnd && checked < 8; j = (j + 1) % trackLength) {
                    int type = segmentType[j];
                    checked++;
                    // Boost pads 7, 8 and 9 sit at lateral -85, 0 and 85. A car within 48 of a pad
                    // collects it unless it is 1000 or more above the road. A pickup starts a 5000
                    // boost and a 6000 flash, and throws the pad's four quarters.
                    if (carHeight[car] < 1000 && (type == 7 || type == 8 || type == 9)) {
                        int sparkWidth = getBoostIconWidth(5);
                        int sparkHeight = getBoostIconHeight(5);
                        int padX;
                        if (type == 7) {
                            padX = -85;
                        } else if (type == 8) {
                            padX = 0;
                        } else {
                            padX = 85;
                        }
                        int offset = padX - lanePos;
                        if (offset > -48 && offset < 48) {
                            flashTimer = 6000;
                            boostTime = BOOST_TICKS;
                            boosting = true;
                            for (int k = 0; k < 4; k++) {
                                int dx;
                                // dx moves pieces 1 and 2 half a pad to the right, and dy moves
                                // pieces 2 and 3 half a pad lower.
                                if (k != 0 && k != 3) {
                                    dx = sparkWidth / 2;
                                } else {
                                    dx = 0;
                                }
                                int dy;
                                if (k != 0 && k != 1) {
                                    dy = sparkHeight / 2;
                                } else {
                                    dy = 0;
                                }
                                // World x is shifted << 3 into the units projectX compares with
                                // carPosX >> 4, and segFrac << 3 gives a depth of up to 1024, one
                                // segment. The result is stored with 5 fraction bits.
                                padPieceX[k] = projectX(padX << 3, segFrac << 3) - sparkWidth / 2 + dx;
                                padPieceX[k] = padPieceX[k] << 5;
                                padPieceY[k] = projectY(segFrac << 3) - sparkHeight + dy;
                                padPieceY[k] = padPieceY[k] << 5;
                                // The quarters fly out at -30, 30, -60 and 60 degrees, with speeds
                                // scaled << 3 to about 2048.
                                int sparkAngle;
                                if (k == 0) {
                                    sparkAngle = -30;
                                } else if (k == 1) {
                                    sparkAngle = 30;
                                } else if (k == 2) {
                                    sparkAngle = -60;
                                } else {
                                    sparkAngle = 60;
                                }
                                padPieceVelY[k] = cosFixed(sparkAngle) << 3;
                                padPieceVelX[k] = sinFixed(sparkAngle) << 3;
                                isPadPieceVisible[k] = true;
                            }
                            segmentType[j] = 0;
                        }
                    } else if (carHeight[car] < 200 && type >= 100 && type <= 228) {
                        // An item lies at lateral (type - 100)·2 - 128. Example: type 164 gives 0,
                        // the road centre. The car hits it within 40 unless it is 200 or more
                        // above the road.
                        int itemLane = (type - 100 << 1) - 128;
                        int offset = itemLane - lanePos;
                        if (offset > -40 && offset < 40) {
                            // The kick grows with speed: at 16384 it is 100·16384/140 >> 7 = 91.
                            int kick = 100 * carSpeed[car] / 140 >> 7;
                            debrisX[itemSlot] = projectX(itemLane << 3, segFrac << 3) - getSignWidth(0) / 2;
                            debrisX[itemSlot] = debrisX[itemSlot] << 5;
                            debrisY[itemSlot] = projectY(segFrac << 3) - getSignHeight(0);
                            debrisY[itemSlot] = debrisY[itemSlot] << 5;
                            // The item is thrown away from the car's side, at twice the lateral
                            // offset in degrees plus or minus 20.
                            int throwAngle = offset << 1;
                            if (throwAngle < 0) {
                                throwAngle -= 20;
                            } else {
                                throwAngle += 20;
                            }
                            debrisVelY[itemSlot] = kick * cosFixed(throwAngle) * 6 >> 7;
                            debrisVelX[itemSlot] = kick * sinFixed(throwAngle) * 6 >> 7;
                            debrisAlive[itemSlot] = true;
                            itemSlot = (itemSlot + 1) % 3;
                            segmentType[j] = 0;
                        }
                    }
                }
            }
        }
        // Runs in car 1's update once a split (-2) or finish (-3) is pending, until the race has
        // ended. carFinished adds one lap, so a finished car still counts as ahead after its
        // distance wraps.
        if (car == 1 && messageTimer < -1 && raceState != 3) {
            // gap between player and rival, used for the split time and the race result
            int gap = carDist[0] + carFinished[0] * (trackLength << 7) - (carDist[1] + carFinished[1] * (trackLength << 7));
            if (carFinished[0] == 0) {
                // The distance gap becomes centiseconds at the rival's speed. Gap 12800 (100
                // segments) with maxSpeed[1] 600 gives 100*12800/124 = 10322, >>7 = 80, *106/255 =
                // 33.
                rivalGapCentis = (100 * maxSpeed[1] / 600 * gap / 124 >> 7) * 106 / 255;
                messageTimer = -1;
            } else {
                // The player wins when the rival's total distance, laps included, is not greater
                // than the player's.
                if (carDist[1] + carFinished[1] * (trackLength << 7) <= carDist[0] + carFinished[0] * (trackLength << 7)) {
                    raceWon = true;
                    // Same gap formula as the split, taken at the finish.
                    rivalGapCentis = (100 * maxSpeed[1] / 600 * gap / 124 >> 7) * 106 / 255;
                    // rivalTimeCentis becomes the rival's estimated finish time.
                    rivalTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10 + rivalGapCentis;
                } else {
                    // A stored rival time under 30 seconds is replaced by the player's own time,
                    // which makes rivalGapCentis zero before the sign fix below.
                    if (rivalTimeCentis < 3000) {
                        rivalTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10;
                    }
                    rivalGapCentis = rivalTimeCentis - (100 * (minutes * 60 + seconds) + millis / 10);
                    raceLost = true;
                }
                raceStateTime = 0;
                // raceState 3 ends the race and stops the player's lap crossing from flagging
                // another finish, and this block from running again.
                raceState = 3;
                int nextLevel = level + 1;
                // Only a win on FINAL_ROUND unlocks a level; unlockedLevel only rises and never
                // passes LAST_LEVEL.
                if (currentRound == FINAL_ROUND && raceWon && nextLevel <= LAST_LEVEL && nextLevel > unlockedLevel) {
                    unlockedLevel = nextLevel;
                    trackUnlocked = true;
                }
                // The score is saved under slot level - 1 with an empty name, and only for a
                // FINAL_ROUND win that makes the table.
                if (currentRound == FINAL_ROUND && raceWon && midlet.hallOfFame.qualifies(level - 1, getRaceTime())) {
                    midlet.hallOfFame.insert(level - 1, "", getRaceTime());
                    newRecord = true;
                } else {
                    newRecord = false;
                }
                if (currentRound == FINAL_ROUND && raceLost) {
                    lostLevel = level;
                } else {
                    lostLevel = 0;
                }
                // Zero is turned into 1 or -1 so the sign of rivalGapCentis always gives the outcome.
                if (rivalGapCentis == 0) {
                    if (raceWon) {
                        rivalGapCentis = 1;
                    } else {
                        rivalGapCentis = -1;
                    }
                }
            }
        }
        int checkEnd = (seg + 1) % trackLength;
        int scanned = 0;
        // Walks the segments passed since the last update, at most 8 of them, and nextCheckSeg
        // then jumps to seg+1 regardless. The surface read from the last scanned segment is the
        // one carSurface records.
        for (int j = nextCheckSeg[car]; j != checkEnd && scanned < 8; j = (j + 1) % trackLength) {
            scanned++;
            int segType = findLaneSegment(j);
            surface = laneTypes[(segType << 2) + 1 + lane];
            // Every 100th segment past the start requests a split time while no message is
            // showing; car 1's update turns the request into a gap.
            if (car == 0 && j % 100 == 0 && j != 0 && messageTimer == 0) {
                messageTimer = -2;
            }
            if (carHeight[car] <= 600 && carVerticalSpeed[car] <= 600) {
                // This is the second difference of trackHeight around the current segment, positive
                // on a crest. For example, prev 10, seg 30, next 10 gives (30-10-10+30)>>3 = 5. A
                // crest launches the car in proportion to its speed, and surfaces 3 and 4 always
                // launch with a fixed factor of 100. No new launch happens while height or upward
                // speed is above 600.
                int bump = trackHeight[seg] - trackHeight[prevSeg] - trackHeight[nextSeg] + trackHeight[seg] >> 3;
                if (surface != 4 && surface != 3) {
                    if (bump >= 1) {
                        // Example: bump 5 at speed 16384 gives (10·128)/140 = 9, times 1280 >> 7 =
                        // 90. A block of surface 3 or 4 gives 100·128/140 = 91, times 1280 >> 7 =
                        // 910.
                        carVerticalSpeed[car] = (bump << 1) * (carSpeed[car] >> 7) / 140 * 1280 >> 7;
                    }
                } else {
                    carVerticalSpeed[car] = 100 * (carSpeed[car] >> 7) / 140 * 1280 >> 7;
                }
            }
        }
        // carHeight and carVerticalSpeed behave as height above the road and vertical speed. Height grows
        // by delta*carVerticalSpeed/200 and carVerticalSpeed drops by 2*delta per update. On touchdown, a fall faster than
        // -700 bounces back with a third of the speed; a slower one lands and stops.
        if (carVerticalSpeed[car] != 0 || carHeight[car] != 0) {
            carHeight[car] += delta * carVerticalSpeed[car] / 200;
            if (carHeight[car] < 0) {
                if (carVerticalSpeed[car] < -700) {
                    carHeight[car] = 0;
                    carVerticalSpeed[car] = -carVerticalSpeed[car] / 3;
                } else {
                    carHeight[car] = 0;
                    carVerticalSpeed[car] = 0;
                }
            } else {
                carVerticalSpeed[car] -= delta << 1;
            }
        }
        // The surface is taken over only on the ground, so a jump across a block does not change
        // it.
        if (carHeight[car] == 0) {
            carSurface[car] = surface;
        }
        // The next scans start after the segments handled in this update.
        nextItemSeg[car] = (nextSeg + 1) % trackLength;
        nextCheckSeg[car] = (seg + 1) % trackLength;
    }

    /**
     * Starts a new text block of w by h pixels: it forgets the old lines and captures the current
     * font, which wrapText measures with. lineHeight must already be set by applyTextFont or
     * applyTitleFont, since visibleLines divides by it.
     */
    private void setTextArea(Graphics g, int w, int h) {
        textReady = false;
        scrollTime = 0;
        font = g.getFont();
        areaWidth = w;
        areaHeight = h;
        visibleLines = areaHeight / lineHeight;   // lines that fit on the screen
        lineCount = 0;
        for (int i = 0; i < 80; i++) labels[i] = null;
    }

    /**
     * The wrapped text must fit in at most 80 lines, the size of labels and lineStyles. Empty text
     * adds no lines and leaves scrollRange unchanged. A trailing "\n" adds one empty line at the
     * end.
     */
    private void wrapText(String text, int style) {
        int newlinePos = 0;
        int endPos = 0;
        String delimiter = "\n";

        while (newlinePos < text.length()) {
            newlinePos = text.indexOf(delimiter, endPos);
            if (newlinePos == -1) newlinePos = text.length();

            String paragraph = text.substring(endPos, newlinePos);

            if (endPos == newlinePos) {
                // Empty line (paragraph break)
                labels[lineCount] = "";
                lineStyles[lineCount] = style;
                lineCount++;
            } else {
                // Word-wrap this paragraph
                int lastSpaceXStart = -1;
                int currentPosition = 0;
                int lastSpaceXEnd = 0;

                while (currentPosition < paragraph.length()) {
                    // The search starts after the last accepted space, so the candidate line grows
                    // one word at a time from currentPosition. Example: in "aa bb cc" where only
                    // "aa bb" fits, "aa" and "aa bb" are accepted, "aa bb cc" fails and "aa bb" is
                    // emitted; then "cc", the paragraph's last word, comes out through the
                    // too-wide branch.
                    int spacePos = paragraph.indexOf(' ', lastSpaceXEnd);
                    if (spacePos == -1) spacePos = paragraph.length();

                    // measure the text from the line start up to this space
                    String word = paragraph.substring(currentPosition, spacePos);
                    int wordWidth = font.stringWidth(word);

                    // The last word always fails this test because spacePos equals the length, so
                    // one of the branches below emits it.
                    if (wordWidth <= areaWidth && spacePos != paragraph.length()) {
                        // still fits: remember position of last space
                        // and continue with the next word
                        lastSpaceXStart = spacePos;
                        lastSpaceXEnd = spacePos + 1;
                        continue;
                    }

                    if (currentPosition < lastSpaceXStart) {
                        // wrap up to position of last space
                        if (spacePos == paragraph.length() && wordWidth <= areaWidth)
                            lastSpaceXStart = paragraph.length();

                        labels[lineCount] = paragraph.substring(currentPosition, lastSpaceXStart);
                        lineStyles[lineCount] = style;
                        lineCount++;
                        currentPosition = lastSpaceXStart + 1; // next char after space
                        lastSpaceXEnd = currentPosition; // restart from next word
                        continue;
                    }

                    // word is too big for the width
                    labels[lineCount] = word;
                    lineStyles[lineCount] = style;
                    lineCount++;
                    currentPosition = spacePos; // skip to whitespace
                }
                // Unused slots after the last line are nulled. scrollRange then becomes 1000 per
                // line plus 1000, counted by advanceScroll in delta units: 13000 for 12 lines.
                for (int i = lineCount; i < labels.length; i++) labels[i] = null;

                // Enable scrolling if needed
                if (visibleLines >= lineCount) scrollRange = 0;
                else scrollRange = 1000 + 1000 * lineCount;
            }

            // Skips the newline; the loop ends once newlinePos reaches the text length.
            endPos = newlinePos + delimiter.length();
        }

        textReady = true; // begin drawing
    }

    /** Draws the line breaked text with selected style */
    private void drawTextBox(Graphics g, int y, boolean alignTop) {
        g.getFont();
        int baselineY = y;

        // The clip covers the full width from y over areaHeight and replaces any earlier clip, so
        // lines scrolled outside the box are cut.
        g.setClip(0, y, 176, areaHeight);

        if (lineCount <= visibleLines) {
            // text fits vertically, no need to scroll
            if (!alignTop) baselineY += (areaHeight - lineCount * lineHeight) / 2;
        } else {
            // text exceeds the vertical space, scroll it up
            int maxScroll = lineCount;
            int scrollY = 0;
            if (scrollRange != 0) {
                // For example, with lineHeight 16, 12 lines and scrollTime 6500 of 13000, the text
                // has moved up 96.
                scrollY = lineHeight * maxScroll * scrollTime / scrollRange;
            }
            // The text starts just below the area (visibleLines lines down). At the end of the range
            // it has moved up lineCount lines, leaving the last line at the bottom of the area.
            baselineY = (baselineY - scrollY) + lineHeight * visibleLines;
        }
        // Each line is centred with the current font and drawn in its stored colour index.
        for (int row = 0; row < lineCount; row++) {
            // only draw text that is actually visible
            if (baselineY + lineHeight > y && baselineY < y + areaHeight) {
                String label = labels[row];
                drawText(g, label, (176 - g.getFont().stringWidth(label)) / 2, baselineY, lineStyles[row]);
            }
            baselineY += lineHeight;
        }
    }

    /**
     * Moves the text scroll forward by delta until scrollRange, then counts textHoldTime up to
     * 200. textScrolling is set on every scroll step and cleared by the loading screen's paint, so
     * a tick sees it set only if scrolling happened since the last paint.
     */
    private void advanceScroll(int delta) {
        if (scrollTime < scrollRange) {
            textScrolling = true;
            scrollTime += delta;
            if (scrollTime > scrollRange) {
                scrollTime = scrollRange;
                return;
            }
        } else if (textHoldTime < 200) {
            // remains active 200 ms more after text scrolling ends
            textHoldTime += delta;
        }
    }

    /**
     * Updates car physics, collisions and race state each frame.
     */
    private void updatePhysics(int delta) {
        // scroll of the roadside, from the first car's speed
        int scroll = 2 * (carSpeed[0] >> 7) * (delta / 3) >> 7;

        // messageTimer counts down to 0. Hazards are only generated once it has reached 0.
        if (messageTimer > 0) {
            messageTimer -= delta;
            if (messageTimer < 0) messageTimer = 0;
        }

        // flashTimer counts down from the 6000 set by a boost pickup; the boost gauge blinks while
        // it is above 3000.
        flashTimer -= delta;
        if (flashTimer < 0) flashTimer = 0;

        // Update debris particles: velocity, then gravity
        for (int pr = 0; pr < 3; pr++) {
            if (debrisAlive[pr]) {
                // A piece is dropped once it falls faster than -700, but it still moves during
                // this update.
                if (debrisVelY[pr] < -700) debrisAlive[pr] = false;

                // Horizontal speed is scaled by 176 and vertical speed by 182 (the screen size),
                // >> 4, then >> 12; gravity removes 4 per time unit.
                debrisX[pr] += (delta * 176 >> 4) * debrisVelX[pr] >> 12;
                debrisY[pr] -= (delta * 182 >> 4) * debrisVelY[pr] >> 12;
                debrisVelY[pr] -= delta << 2;
            }
        }

        // Update cloud puffs
        for (int piece = 0; piece < 4; piece++) {
            if (isPadPieceVisible[piece]) {
                if (padPieceVelY[piece] < -700) isPadPieceVisible[piece] = false;

                padPieceX[piece] += (delta * 176 >> 4) * padPieceVelX[piece] >> 12;
                padPieceY[piece] -= (delta * 182 >> 4) * padPieceVelY[piece] >> 12;
                padPieceVelY[piece] -= delta << 2;
            }
        }

        // scroll the guardrails
        if (guardrailsActive) {
            // Wedges come closer by the roadside scroll. When the front one reaches 0, the back
            // one moves to the front, a new back one starts at 19200, and the two sizes swap.
            for (int gr = 0; gr < 2; gr++) {
                rightSideDist[gr] -= scroll;
                leftSideDist[gr] -= scroll;
            }
            if (rightSideDist[0] <= 0) {
                int tmp = rightSideSize[0];
                rightSideDist[0] = rightSideDist[1];
                rightSideDist[1] = 19200;
                rightSideSize[0] = rightSideSize[1];
                rightSideSize[1] = tmp;
            }
            if (leftSideDist[0] <= 0) {
                int tmp = leftSideSize[0];
                leftSideDist[0] = leftSideDist[1];
                leftSideDist[1] = 19200;
                leftSideSize[0] = leftSideSize[1];
                leftSideSize[1] = tmp;
            }
        }

        // move the cars
        for (int i = 0; i < 3; i++) {
            // Cars move only once the countdown is over, in raceState 2 and 3.
            if (raceState != 0 && raceState != 1) {
                updateCar(delta, i);
            }
        }

        // check car collisions - simple intersection with separation
        for (int i = 0; i < 3; i++) {
            // Each pair is checked once. Two cars overlap when they are less than 64 lateral
            // units, one segment (128) and 20 height units apart.
            int distA = carDist[i];
            int posA = carPosX[i] >> 7;
            int heightA = carHeight[i] >> 7;
            int finishedA = carFinished[i];
            for (int j = i + 1; j < 3; j++) {
                if (i != j) {
                    int distB = carDist[j];
                    int posB = carPosX[j] >> 7;
                    int heightB = carHeight[j] >> 7;
                    int finishedB = carFinished[j];

                    int dx = posA - posB;
                    int dy = distA - distB;
                    int dz = heightA - heightB;

                    // absolute values
                    if (dx < 0) dx = -dx;
                    if (dy < 0) dy = -dy;
                    if (dz < 0) dz = -dz;

                    // has collision?
                    if (dx < 64 && dy < 128 && dz < 20) {
                        // The push is chosen from the positions before this update. A pair that
                        // was a segment or more apart along the track is pushed apart lengthwise,
                        // and a pair that was 64 or more apart sideways is pushed sideways.
                        int headingDiff = prevCarPosX[i] - prevCarPosX[j] >> 7;
                        int angleDiff = prevCarDist[i] - prevCarDist[j];
                        if (headingDiff < 0) headingDiff = -headingDiff;
                        if (angleDiff < 0) angleDiff = -angleDiff;

                        int pushAlongA;
                        int pushAlongB;
                        if (angleDiff < 128) {
                            pushAlongA = 0;
                            pushAlongB = 0;
                        } else if (prevCarDist[i] > prevCarDist[j]) {
                            pushAlongB = 1;
                            pushAlongA = 0;
                        } else {
                            pushAlongB = 0;
                            pushAlongA = 1;
                        }

                        int pushSideA;
                        int pushSideB;
                        if (headingDiff < 64) {
                            pushSideA = 0;
                            pushSideB = 0;
                        } else if (prevCarDist[i] < prevCarDist[j]) {
                            pushSideA = 1;
                            pushSideB = 0;
                        } else {
                            pushSideA = 0;
                            pushSideB = 1;
                        }

                        // lateral separation between cars
                        if (pushSideB != 0 || pushSideA != 0) {
                            int ltDst = carPosX[i] - carPosX[j];
                            if (ltDst < 0) ltDst = -ltDst;
                            // Each car moves by 8192 minus their current lateral distance, in
                            // opposite directions, and the two cars swap lateral speeds.
                            int push = 8192 - ltDst;

                            if (pushSideA != 0) {
                                carPosX[i] -= push;
                                carPosX[j] += push;
                            } else {
                                carPosX[i] += push;
                                carPosX[j] -= push;
                            }

                            int tmp = carLateralSpeed[i];
                            carLateralSpeed[i] = carLateralSpeed[j];
                            carLateralSpeed[j] = tmp;

                            // keep both cars inside the allowed positions
                            for (int k = 0; k < 2; k++) {
                                int car;
                                if (k == 0) car = i;
                                else car = j;

                                // If a push leaves a car past ±16384, both cars shift back by the
                                // same amount, which keeps their spacing.
                                if (carPosX[car] > 16384) {
                                    int shift = 16384 - carPosX[car];
                                    carPosX[j] += shift;
                                    carPosX[i] += shift;
                                }
                                if (carPosX[car] < -16384) {
                                    int shift = -16384 - carPosX[car];
                                    carPosX[j] += shift;
                                    carPosX[i] += shift;
                                }
                            }
                        }

                        // longitudinal separation between cars
                        if (pushAlongB != 0 || pushAlongA != 0) {
                            // The car that was behind before the update moves forward by 128 minus
                            // the gap and takes half of the other car's old speed; the car that
                            // was ahead takes the average of both speeds.
                            int gap = carDist[i] - carDist[j];
                            if (gap < 0) gap = -gap;
                            int push = 128 - gap;

                            if (pushAlongB != 0) {
                                carDist[j] += push;
                                int speedA = carSpeed[i];
                                carSpeed[i] = carSpeed[j] + speedA >> 1;
                                carSpeed[j] = speedA / 2;
                            } else {
                                carDist[i] += push;
                                int speedA = carSpeed[i];
                                carSpeed[i] = carSpeed[j] / 2;
                                carSpeed[j] = carSpeed[j] + speedA >> 1;
                            }
                        }

                        // A push can carry a car over the lap line, so the same wrap and finish
                        // flag as in updateCar apply here, except for car 2.
                        if (carDist[i] >= trackLength << 7 && finishedA == 0) {
                            if (i != 2) carFinished[i] = 1;
                            carDist[i] -= trackLength << 7;
                        }
                        if (carDist[j] >= trackLength << 7 && finishedB == 0) {
                            if (j != 2) carFinished[j] = 1;
                            carDist[j] -= trackLength << 7;
                        }
                    }
                }
            }
        }

        // burning tyres smoke
        for (int i = 0; i < 3; i++) {
            // Puff lifetimes run down by 3 per time unit, so a 1024 puff lasts about 341.
            skidTimer[i] -= delta * 3;
            if (skidTimer[i] < 0) skidTimer[i] = 0;
        }

        // bobOffset oscillates between 0 and 500, and bobDirection holds the direction, ±1.
        bobOffset += delta * bobDirection;
        if (bobOffset > 500) {
            bobOffset = 500;
            bobDirection = -1;
        } else if (bobOffset < 0) {
            bobOffset = 0;
            bobDirection = 1;
        }

        // Counts down the interval between track map redraws.
        cooldown -= delta;
        if (cooldown < 0) {
            cooldown = 0;
        }

        // boost duration
        if (boosting) {
            // When boostTime runs out the boost stops; updateCar turns boosting back on whenever
            // boostTime is positive.
            boostTime -= delta;
            if (boostTime < 0) {
                boostTime = 0;
                boosting = false;
            }
        }

        // lap clock ticking
        if (raceState == 2) {
            // The shown values are taken before the clock moves, so drawScene redraws the digits
            // only in ticks where the seconds or minutes change.
            shownMinutes = minutes;
            shownSeconds = seconds;
            // The clock runs at 7/6 of delta, the same factor as updateCar's step: delta 30 adds
            // 35 ms.
            millis += delta * 140 / 120;
            int wholeSeconds = millis / 1000;
            millis -= wholeSeconds * 1000;
            seconds += wholeSeconds;
            int wholeMinutes = seconds / 60;
            seconds -= wholeMinutes * 60;
            minutes += wholeMinutes;
            if (minutes > 99) {
                minutes = 99;
                seconds = 59;
            }
        }

        // start the race after the countdown
        if (raceState == 1 && raceStateTime > 4000) {
            // The countdown lasts 4000 from the first key.
            raceState = 2;
            raceStateTime = 0;
        }

        // keep track of elapsed time
        if (raceStateTime < 16000) {
            // Only the countdown plays signals.
            if (raceState == 1) {
                // one signal per started second of the countdown
                int lastSecond = raceStateTime / 1000;
                int currentSecond = (raceStateTime + delta) / 1000;

                if (lastSecond != currentSecond) {
                    // Crossing 1000, 2000 and 3000 plays the ready-set sound, and crossing 4000
                    // the start sound.
                    if (currentSecond < 4) {
                        MusicPlayer.playReadySet();
                    } else {
                        MusicPlayer.playGo();
                    }
                }
            }
            // Counting stops past 16000; every check on raceStateTime looks at values up to 4000.
            raceStateTime += delta;
        }

        // manage rain drops
        if (isRaining && raceState != 0 && raceState != 1) {
            for (int i = 0; i < 24; i++) {
                int speed = rainDropSpeed[i]; // 3,4,5
                // Drops move left and down in 1/128 pixel, faster drops faster.
                rainDropX[i] -= speed * 176 * delta / 48;
                rainDropY[i] += speed * 182 * delta / 48;

                // A drop respawns when it passes the bottom (23296 is 182 << 7), slower drops
                // earlier, or when it leaves the left edge.
                if (rainDropY[i] > 23296 - 128 * (5 - speed) * 182 / 10 || rainDropX[i] < 0) {
                    rainDropX[i] = randomIndex(22528);
                    // The subtraction happens before the shift: (182 - statusHeight) << 7.
                    rainDropY[i] = statusHeight + randomIndex(GAME_HEIGHT - statusHeight << 7);
                    rainDropSpeed[i] = 3 + randomIndex(3);
                }
            }

            // generate hazards randomly
            if (messageTimer == 0 && isRaining && lightningPhase == 0 && randomIndex(20000 / delta) == 0) {
                // The chance is about delta/20000 per update, and a flash starts only while
                // raining, with no message showing and no flash running.
                lightningPhase = 1;
            }
        }

        // After the result, the race ends once 4000 have passed and the player has stopped;
        // finished cars brake to 0 in updateCar.
        if (raceState == 3 && raceStateTime > 4000 && carSpeed[0] == 0) {
            gotoState(STATE_FADOUT);
        }
    }

    // Advances the current screen, or the transition to the next one, by the elapsed time
    public final synchronized void onTick(int delta) {
        // blinkTime and cycleTick run in every state.
        blinkTime = (blinkTime + delta) % 1000;
        cycleTick = (cycleTick + delta) % 6000;
        if (elapsed < 20000) elapsed += delta;

        switch (state) {
            case 0:
                if (nextState == STATE_OVER) {
                    // loadProgress 0 marks the first update of a transition, when loading is done
                    // once.
                    if (loadProgress == 0) {
                        horizonScroll = 0;
                        // The particle buffers are reallocated and emptied on every entry to
                        // STATE_OVER.
                        particleTimer = new int[384];
                        particleType = new int[384];
                        particleX = new int[384];
                        particleY = new int[384];
                        particleSpeedX = new int[384];
                        particleSpeedY = new int[384];

                        for (int i = 0; i < 384; i++) {
                            particleTimer[i] = 0;
                        }
                        try {
                            horizonImage = null;
                            // The third horizon slice serves as the ending's scrolling ground
                            // strip.
                            horizonImage = loadHorizonSlice(2);
                            if (faceIcons == null) {
                                faceIcons = Image.createImage("/face_icons.png");
                            }
                        } catch (Exception e) {
                            // no icons
                        }
                    }
                } else if (nextState == STATE_INTRO) {
                    // The intro redraws its whole background when it starts.
                    backgroundDrawn = false;
                } else if (nextState == STATE_FADOUT) {
                    if (loadProgress == 0) {
                        MusicPlayer.stopMusic();
                        // Leaving the race frees its images; only the face icons are loaded again,
                        // for the result screen.
                        releaseImages();

                        if (currentRound == FINAL_ROUND && raceLost) {
                            trackLost = true;
                        } else {
                            trackLost = false;
                        }

                        try {
                            if (faceIcons == null) {
                                faceIcons = Image.createImage("/face_icons.png");
                            }
                        } catch (Exception e) {
                            // no icons
                        }

                        if (raceWon) {
                            MusicPlayer.playWinner();
                        } else {
                            MusicPlayer.playLoser();
                        }
                    }
                } else if (nextState == STATE_SPLASH) {
                    if (loadProgress == 0) {
                        // The menu is rebuilt from scratch on every entry to STATE_SPLASH.
                        menu = new List(GameMIDlet.getAltString(0), List.IMPLICIT);

                        try {
                            if (trackIconImages == null) {
                                try {
                                    Image trackIcons = Image.createImage("/trackicons.png");
                                    Image[] images = new Image[4];
                                    int x = 0;
                                    for (int i = 0; i < 4; i++) {
                                        // cut one 24x24 icon out of the strip
                                        images[i] = Image.createImage(24, 24);
                                        images[i].getGraphics().drawImage(trackIcons, x, 0, Graphics.TOP | Graphics.LEFT);
                                        // Each copy draws the strip further left, so icon i takes
                                        // the strip's pixels 24·i to 24·i + 23.
                                        x -= 24;
                                    }
                                    trackIconImages = images;
                                } catch (Exception e) {
                                    // no icons
                                }
                            }
                            for (int i = 0; i < 4; i++) {
                                // The fourth track is listed only when unlockedLevel is 4. Tracks at
                                // or above unlockedLevel get the name from index 5. Any failure stops
                                // adding entries, but the commands are still attached.
                                if (i < 3 || unlockedLevel == LAST_LEVEL) {
                                    if (i < unlockedLevel) {
                                        // Image.createImage(Image) makes an immutable image from
                                        // the icon for each list entry.
                                        menu.append(GameMIDlet.getAltString(i + 1), Image.createImage(trackIconImages[i]));
                                    } else {
                                        menu.append(GameMIDlet.getAltString(5), Image.createImage(trackIconImages[i]));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // no icons
                        }
                        // The commands are attached even when no entries could be added.
                        menu.addCommand(selectCommand);
                        menu.addCommand(backCommand);
                        menu.setCommandListener(this);
                    }
                } else if (nextState == STATE_STRIP) {
                    // The race's loading screen: the two face icons slide toward their targets,
                    // the text box scrolls, and the next loading step runs only after both have
                    // settled.
                    boolean textFinished = 200 <= textHoldTime;
                    // Smooth pan Y to target
                    if (leftPanX < leftPanTargetX) {
                        leftPanX += delta << 3;
                        if (leftPanX > leftPanTargetX) leftPanX = leftPanTargetX;
                        panning = true;
                    } else if (leftPanX > leftPanTargetX) {
                        leftPanX -= delta << 3;
                        if (leftPanX < leftPanTargetX) leftPanX = leftPanTargetX;
                        panning = true;
                    }

                    // Smooth pan X to target
                    if (panX < targetPanX) {
                        panX += delta << 3;
                        if (panX > targetPanX) panX = targetPanX;
                        panning = true;
                    } else if (panX > targetPanX) {
                        panX -= delta << 3;
                        if (panX < targetPanX) panX = targetPanX;
                        panning = true;
                    } else {
                        // Panning finished, advance the text
                        advanceScroll(delta);
                    }
                    // This also runs on the first update of STATE_STRIP, which resets the race and
                    // starts the fade in steps of 5.
                    if ((!panning && textFinished && !textScrolling) || loadProgress == 0) {
                        textHoldTime = 0;
                        loadStage();
                        loadProgress += 5;
                    }
                }

                // Other transitions take six ticks, adding 20 per tick until the count passes 100.
                if (nextState != STATE_STRIP) loadProgress += 20;
                // transition to corresponding state
                if (loadProgress > 100) {
                    // STATE_STRIP gets here after step 100 plus 5, that is at 105.
                    loadProgress = 100;
                    elapsed = 0;
                    // loadProgress stays at 100 after the switch.
                    state = nextState;
                    return;
                }
                break;

            case STATE_INTRO:
                // wait until the text has scrolled and stayed for a while
                if (textReady) {
                    advanceScroll(delta);
                    // elapsed restarts while the text still scrolls, so the intro waits 2000 after
                    // scrolling ends.
                    if (scrollTime < scrollRange) elapsed = 0;
                    if (elapsed > 2000) {
                        gotoState(STATE_STRIP);
                    }
                }
                return;

            case STATE_STRIP:
                updatePhysics(delta);
                break;

            case STATE_FADOUT:
                // The result screen only scrolls its text; a key press moves on.
                if (textReady) {
                    advanceScroll(delta);
                    return;
                }
                break;

            case STATE_OVER:
                updateFireworks(delta);
                return;

            default:
                break;
        }
    }

    /**
     * Background colour of the status strip. It matches the top band (y = 0) of drawScene's sky
     * gradient for the same level and round.
     */
    private void setStatusColor(Graphics g) {
        if (level != 1 && (level != LAST_LEVEL || currentRound != FINAL_ROUND)) {
            if (level == 2 || (level == LAST_LEVEL && currentRound == 1)) {
                g.setColor(32, 0, 51);
            } else {
                g.setColor(38, 8, 60);
            }
        } else {
            g.setColor(16, 60, 239);
        }
    }

	/**
	 * Fills a wedge one scan line at a time. Both edges start at x1 on row y1; the left edge ends
	 * at x2 and the right edge at rightLimit on row y2. A dy of 0 or less is treated as 1 so the
	 * divisions below never divide by zero.
	 */
	private void fillSlice(Graphics g, int x1, int y1, int x2, int y2, int rightLimit) {
		int dy = y2 - y1;
		if (dy <= 0)
			dy = 1;

		// Vertical left edge: only the right edge is interpolated
		if (x1 == x2) {
			// drawScene's left wedges pass x1 = x2 = 0, so only the right edge moves and the width
			// grows from 0 to rightLimit.
			for (int y = y1, dx; y <= y2; ++y) {
				dx = y - y1;
				g.fillRect(x1, y, ((x1 * (dy - dx)) / dy) + ((rightLimit * dx) / dy) - x1, 1);
			}
			return;
		}

		// Vertical right edge: only the left edge is interpolated
		if (x1 == rightLimit) {
			// Right wedges pass x1 = rightLimit = 176; the left edge slides from 176 to x2.
			for (int y = y1, dx, lx; y <= y2; ++y) {
				lx = (((x1 * (dy - (dx = y - y1))) / dy) + ((x2 * dx) / dy));
				g.fillRect(lx, y, x1 - lx, 1);
			}
			return;
		}

		for (int y = y1, dx, lx, rx; y <= y2; ++y) {
			lx = (((x1 * (dy - (dx = y - y1))) / dy) + ((x2 * dx) / dy));
			rx = (((x1 * (dy - dx)) / dy) + ((rightLimit * dx) / dy));
			g.fillRect(lx, y, rx - lx, 1);
		}
	}

	/**
	 * Fills a trapezoid in bands of rowHeight from y1 down to y3. The left edge runs from x1 to x3
	 * and the right from x2 to x4, and each band uses the edges at its lower end. Nothing is drawn
	 * unless y3 is below y1.
	 */
	private static void fillTrapezoid(Graphics g, int x1, int y1,
			int x2, int x3, int y3, int x4, int rowHeight) {

		if (y3 - y1 < 1)
			rowHeight = y3 - y1;

		for (int i = y1, j = y3 - y1, k, dy, dx, dw, dx2; i < y3; i += rowHeight) {
			dx = (x1 * (dy = j - (k = i + rowHeight - y1)) / j)
					+ (x3 * k / j);
			dx2 = (x2 * (j - k) / j) + (x4 * k / j);
			dw = dx2 - dx;
			g.fillRect(dx, i, dw, rowHeight);
		}
	}

	/**
	 * Components must stay within 0..255 for setColor. For example, with laneType 2 and parity 1,
	 * shade 0 gives 105, 84, 52.
	 */
	private static void setShoulderColor(Graphics g, int shade,
			int parity, int laneType) {

		int r, gc, b;

		if (laneType == 2 || laneType == 3) {
			if (parity == 1) {
				int base = shade + 128 - 40;
				r = (base * 12) / 10;
				gc = (base * 192) / 20 / 10;
				b = (base * 120) / 20 / 10;

			} else {

				int base = shade + 128;
				r = (base * 12) / 10;
				gc = (base * 192) / 20 / 10;
				b = (base * 120) / 20 / 10;
			}
		} else if (parity == 0) {
			// Other lanes get kerb stripes, red on even segments and grey on odd ones. Example:
			// shade 0 gives 128, 0, 0 or 191, 191, 191.
			r = shade + 128;
			gc = 0;
			b = 0;

		} else {

			int base = shade + 191;
			r = base;
			gc = base;
			b = base;
		}

		g.setColor(r, gc, b);
	}

	/**
	 * For example, shade 200 on lane type 2 gives 220, 176, 110. shade above 232 pushes red
	 * past 255.
	 */
	private static void setLaneColor(Graphics g, int laneType,
			int shade, int parity) {

		int r;
		int gc;
		int b;

		if (laneType == 2 || laneType == 3) {

			if (parity == 1) {
				r = (shade * 11) / 10;
				gc = (shade * 176) / 20 / 10;
				b = (shade * 110) / 20 / 10;

			} else {

				r = (shade * 11) / 10;
				gc = (shade * 176) / 20 / 10;
				b = (shade * 110) / 20 / 10;
			}
		} else if (parity == 0) {
			// Plain lanes: grey at 90% on even segments, and green at 95% on odd ones. Example:
			// shade 100 gives 90, 90, 90 or 100, 95, 100.
			r = (shade * 9) / 10;
			gc = (shade * 9) / 10;
			b = (shade * 9) / 10;

		} else {
			r = shade;
			gc = (shade * 95) / 100;
			b = shade;
		}
		g.setColor(r, gc, b);
	}

	/**
	 * Widths of the five lamp frames in starImage, largest first; the frames are square.
	 */
	private static int getLampSize(int ringIndex) {
		if (ringIndex == 0)
			return 27;

		if (ringIndex == 1)
			return 20;

		if (ringIndex == 2)
			return 15;

		if (ringIndex == 3)
			return 11;

		return 7;
	}

	/**
	 * Draws lamp frame sizeIndex centred on (x, y - 1) inside the game area.
	 */
	private void drawLamp(Graphics g, int x, int y, int sizeIndex) {

		int srcX = 0;

		// The frames sit side by side in starImage, so the source offset is the sum of the earlier
		// widths. For example, size 2 starts at 27 + 20 = 47.
		for (int k = 0; k < sizeIndex; ++k)
			srcX += getLampSize(k);

		y--;

		// The clip confines drawing to the game area and then to the chosen frame, so only that
		// frame of the strip shows.
		clipBottom(g);
		g.clipRect(
				x - getLampSize(sizeIndex) / 2,
				y - getLampSize(sizeIndex) / 2,
				getLampSize(sizeIndex),
				getLampSize(sizeIndex));
		g.drawImage(
				starImage,
				x - srcX - getLampSize(sizeIndex) / 2,
				y - getLampSize(sizeIndex) / 2,
				20);
	}

	/**
	 * Widths of the two smoke or flame frames, the big one first.
	 */
	private static int getSmokeWidth(int rowHeightIndex) {
		if (rowHeightIndex == 0)
			return 20;

		return 12;
	}

	/**
	 * Widths of the six roadside sprite frames in roadsideImage, nearest first; sumBushWidths
	 * gives each frame's x offset.
	 */
	private static int getBushWidth(int heightIndex) {

		if (heightIndex == 0)
			return 20;

		if (heightIndex == 1)
			return 18;

		if (heightIndex == 2)
			return 16;

		if (heightIndex == 3)
			return 14;

		if (heightIndex == 4)
			return 11;

		return 9;
	}

	private int sumBushWidths(int count) {
		int total = 0;

		for (int i = 0; i < count; ++i)
			total += getBushWidth(i);

		return total;
	}

	/**
	 * Widths of the boost image frames. Frames 0 to 4 are pads by distance, nearest last; frame 5
	 * is the gauge's empty frame and frame 4 also its filled one. Example: sumBoostIconWidths(5) =
	 * 14 + 16 + 18 + 20 + 22 = 90.
	 */
	private static int getBoostIconWidth(int tileHeightIndex) {

		if (tileHeightIndex == 0)
			return 14;

		if (tileHeightIndex == 1)
			return 16;

		if (tileHeightIndex == 2)
			return 18;

		if (tileHeightIndex == 3)
			return 20;

		if (tileHeightIndex == 4)
			return 22;

		return 22;
	}

	private static int getBoostIconHeight(int spacingIndex) {

		if (spacingIndex == 0)
			return 15;

		if (spacingIndex == 1)
			return 17;

		if (spacingIndex == 2)
			return 19;

		if (spacingIndex == 3)
			return 21;

		if (spacingIndex == 4)
			return 23;

		return 23;
	}

	private int sumBoostIconWidths(int count) {
		int total = 0;

		for (int i = 0; i < count; ++i)
			total += getBoostIconWidth(i);

		return total;
	}

	/**
	 * Widths of the frames that follow the roadside sprites in roadsideImage: 0 and 1 are flying
	 * debris, and 2 to 6 are road items from nearest to farthest.
	 */
	private static int getSignWidth(int widthIndex) {
		if (widthIndex == 0)
			return 14;

		if (widthIndex == 1)
			return 14;

		if (widthIndex == 2)
			return 10;

		if (widthIndex == 3)
			return 8;

		if (widthIndex == 4)
			return 7;

		if (widthIndex == 5)
			return 4;

		return 3;
	}

	private static int getSignHeight(int heightIndex) {
		if (heightIndex == 0)
			return 14;

		if (heightIndex == 1)
			return 14;

		if (heightIndex == 2)
			return 14;

		if (heightIndex == 3)
			return 11;

		if (heightIndex == 4)
			return 8;

		if (heightIndex == 5)
			return 6;

		return 4;
	}

	private static int getCountdownWidth(int sizeIndex) {
		if (sizeIndex == 0)
			return 29;

		if (sizeIndex == 1)
			return 7;

		if (sizeIndex == 2)
			return 9;

		return 8;
	}

	private void drawSign(Graphics g, int x, int y, int frame) {

		int sourceOffset = 0;

		for (int k = 0; k < frame; ++k)
			sourceOffset += getSignWidth(k);

		// The first 88 pixels of roadsideImage (cell heights 20+18+16+14+11+9) come before the bar
		// frames. For example, frame 2 starts at 14 + 14 + 88 = 116.
		sourceOffset += sumBushWidths(6);

		final int drawWidth = getSignWidth(frame);
		final int drawHeight = getSignHeight(frame);

		clipBottom(g);
		g.clipRect(x, y, drawWidth, drawHeight);
		g.drawImage(roadsideImage, x - sourceOffset, y, 20);
	}

	private static int getOpponentWidth(int indexValue) {
		if (indexValue == 0)
			return 46;

		if (indexValue == 1)
			return 42;

		if (indexValue == 2)
			return 36;

		if (indexValue == 3)
			return 31;

		if (indexValue == 4)
			return 27;

		if (indexValue == 5)
			return 25;

		return 21;
	}

	private static int getOpponentHeight(int heightValue) {

		if (heightValue == 0)
			return 32;

		if (heightValue == 1)
			return 28;

		if (heightValue == 2)
			return 26;

		if (heightValue == 3)
			return 23;

		if (heightValue == 4)
			return 20;

		if (heightValue == 5)
			return 18;

		return 17;
	}

	/**
	 * This gives the x offset of frame tileCount in the opponentCarImage strip. For example, frame 2
	 * starts at 46 + 42 = 88.
	 */
	private int sumOpponentWidths(int tileCount) {
		int total = 0;

		for (int i = 0; i < tileCount; ++i)
			total += getOpponentWidth(i);

		return total;
	}

	private void drawNameTag(Graphics g, int car, int spriteX, int spriteY, int spriteWidth) {

		if (raceState != 0)
			return;

		int colorIndex = 0;
		String label;

		final int labelX = spriteX + (spriteWidth / 2) + 5;
		clipBottom(g);
		int labelY = spriteY - (36 - bobOffset * 182 / 128 / 100);
		// Keep the label inside the right screen edge
		int tagX = ((labelX + 11) > 176) ? 165 : labelX;

		if (car == 0) {
			colorIndex = 5;
			label = GameMIDlet.getAltString(14);
		} else {
			colorIndex = 4;
			label = GameMIDlet.getAltString(level + 14);
		}
		applyTextFont(g);
		drawShadowText(g, label, (tagX - g.getFont().stringWidth(label) / 2), labelY - this.lineHeight - 1, colorIndex);

		// Downward-pointing triangle below the label
		final int width = 22;
		for (int i = 0; i < 11; ++i) {
			int w = (width * (11 - i)) / 11;

			g.fillRect(tagX - w / 2, labelY + i, w, 1);

		}

	}

	private void drawOpponent(Graphics g, int i) {

		int w, h;
		int sx, sy;

		if (i == 1) {

			w = getOpponentWidth(carSpriteFrame[i]);
			h = getOpponentHeight(carSpriteFrame[i]);

			// Only token 1 reads from the lower half of opponentCarImage and gets a label.
			final int th = opponentCarImage.getHeight() >> 1;

			sx = screenX[i] - (w >> 1);
			sy = screenY[i] - h;

			clipBottom(g);
			g.clipRect(sx, sy, w, h);
			g.drawImage(opponentCarImage, sx - sumOpponentWidths(carSpriteFrame[i]), sy
					- th, 20);

			drawNameTag(g, i, sx, sy, w);

		} else {
			w = getOpponentWidth(carSpriteFrame[i]);
			h = getOpponentHeight(carSpriteFrame[i]);

			sx = screenX[i] - (w >> 1);
			sy = screenY[i] - h;

			clipBottom(g);
			g.clipRect(sx, sy, w, h);
			g.drawImage(opponentCarImage, sx - sumOpponentWidths(carSpriteFrame[i]), sy,
					20);
		}

	}

	private int findLaneSegment(int combinedScreenPos) {
		int bestIndex = 9;

		for (int i = 0; i < 100; ++i) {
			if (laneTypes[i << 2] > combinedScreenPos) {
				bestIndex = i;
				break;
			}
		}

		return bestIndex;
	}

	// Perspective projection of a world x coordinate at the given depth
	private int projectX(int worldX, int worldY) {
		int maxWorldY = 13312;
		final int denom = 13;
		final int fx = 88 + ((((((worldX - (carPosX[0] >> 4)) * 96) >> 5) *
				(32 + ((((maxWorldY - worldY) / denom * (maxWorldY - worldY) / 128) * 96) >> 6) / denom / 128))
				>> 12));

		return fx;
	}

	private static int scaleToScreen(int worldY, int size) {
		int maxWorldY = 13312;
		final int denom = 13;
		final int scaledSize = (size * 182) >> 9;
		final int s3 = scaledSize * (32 + ((((maxWorldY - worldY) / denom * (maxWorldY - worldY) / 128) * 96) >> 6) / denom / 128)
				>> 10;

		return s3;
	}

	private int projectY(int worldY) {
		int disY = 13312;
		final int top = horizonY;
		final int bottom = GAME_HEIGHT - top;

		final int depth = (disY - worldY) / 13 * (disY - worldY) / 128;

		return top + ((bottom * depth) >> 6) / 13 / 128;
	}

	// Recursively draws a randomly forking white line, limited by depth and total segment count
	private void drawBranch(Graphics g, int fromX, int fromY, int angle, int depth) {
		int childCount = 0;

		int toX = (fromX + (
				(176 * sinFixed(angle)) >> 8) / 10), toY = (fromY + (
						(182 * cosFixed(angle)) >> 8) / 10);

		++boltSegments;

		// Segments are counted in boltSegments across the whole tree, so the caller has to reset it
		// before each tree. Forking stops at depth 3, at nine segments, or once the end point
		// drops below horizonY minus the arrow height.
		if (toY <= horizonY - horizonImage.getHeight() && depth <= 3
				&& randomIndex(depth + 1) <= 2 && boltSegments < 9) {

			if (randomIndex(depth + 2) != 0 && depth != 0) {
				childCount = 1;
				if (boltSegments < 11) {
					drawBranch(g, toX, toY, angle - 10 + randomIndex(20), depth + 1);
					++childCount;
				}
			} else {
				if (boltSegments < 11) {
					drawBranch(g, toX, toY, angle + 20 + randomIndex(10), depth + 1);
					++childCount;
				}
				if (boltSegments < 11) {
					drawBranch(g, toX, toY, angle - 20 - randomIndex(10), depth + 1);
					++childCount;
				}
			}
		}

		final int thickness = 176 * (5 - depth) / 208;

		g.setClip(0, 0, 176, GAME_HEIGHT);
		g.setColor(255, 255, 255);

		if (childCount == 0) {
			for (int i = 0; i < thickness; i++) {
				g.drawLine(fromX - thickness / 2 + i, fromY, toX, toY);
			}
		} else {
			for (int i = 0; i < thickness; ++i) {
				g.drawLine(fromX - thickness / 2 + i, fromY, toX - thickness / 2 + i, toY);
			}
		}
	}

	private void drawTicker(Graphics g, int textId) {
		String text = GameMIDlet.getAltString(textId);

		int width = g.getFont().stringWidth(text);

		int cycleLength = 6000;

		// Scrolls the text from the right edge to fully off the left edge over the cycle
		final int textX = ((width + 176) * (cycleLength - cycleTick)) / cycleLength - width;

		g.setClip(0, 0, 176, GAME_HEIGHT);
		drawText(g, text, textX, 181 - lineHeight, 1);
	}

	private void drawTrackMap(Graphics g, boolean drawLeftPart, boolean drawRightPart) {

		if (!fullRedraw && cooldown != 0)
			return;

		int markerX1 = (this.graphWidth * (carDist[0] >> 7)) / this.trackLength;
		int markerX2 = (this.graphWidth * (carDist[1] >> 7)) / this.trackLength;

		final int offsetY = baseY, offsetX = (176 - graphWidth) >> 1;

		int leftImageX = prevMarkerX[0] - 4;

		int rightImageX = markerX1 + 4;

		int hintLeftImageX = prevMarkerX[1] - 4;

		int hidnRightImageX = markerX2 + 4;

		if (carFinished[0] > 0)
			markerX1 = graphWidth - 1;
		if (carFinished[1] > 0)
			markerX2 = graphWidth - 1;

		if (leftImageX < 1)
			leftImageX = 1;

		if (rightImageX > graphWidth - 1)
			rightImageX = graphWidth - 1;

		if (hintLeftImageX < 1)
			hintLeftImageX = 1;

		if (hidnRightImageX > graphWidth - 1)
			hidnRightImageX = graphWidth - 1;

		clipTop(g);
		setStatusColor(g);
		// These squares paint over the markers at the previous positions kept in prevMarkerX. The line
		// between the old and new positions is then redrawn.
		g.fillRect(offsetX + prevMarkerX[0] - 4, offsetY + heights[prevMarkerX[0]] - 4, 8, 8);
		g.fillRect(offsetX + prevMarkerX[1] - 4, offsetY + heights[prevMarkerX[1]] - 4, 8, 8);

		if (fullRedraw || markerX1 <= 5 || markerX2 <= 5 || prevMarkerX[0] < 5 || prevMarkerX[1] < 5) {
			g.setColor(255, 255, 255);
			g.drawLine(offsetX, offsetY - 2, offsetX, offsetY + 2);
		}

		int startX, endX;

		if (fullRedraw) {
			startX = 1;
			endX = graphWidth;

			if (drawLeftPart) {
				startX = (graphWidth / 2);
			}
			if (drawRightPart) {
				endX = (graphWidth / 2);
			}

			int j = startX;

			while (j < endX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1], offsetX + j, offsetY + heights[j]);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1] - 1, offsetX + j, offsetY + heights[j] - 1);

				++j;
			}
		} else {
			int j = leftImageX;
			int jj = hintLeftImageX;

			while (j <= rightImageX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1], offsetX + j, offsetY + heights[j]);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1] - 1, offsetX + j, offsetY + heights[j] - 1);

				++j;
			}

			while (jj <= hidnRightImageX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + jj - 1, offsetY + heights[jj - 1], offsetX + jj, offsetY + heights[jj]);
				g.drawLine(offsetX + jj - 1, offsetY + heights[jj - 1] - 1, offsetX + jj, offsetY + heights[jj] - 1);
				++jj;
			}

		}

		if (fullRedraw ||
				((markerX1 + 4) + 1 >= graphWidth) ||
				((markerX2 + 4) + 1 >= graphWidth) ||
				((prevMarkerX[0] + 4) + 1 >= graphWidth) ||
				((prevMarkerX[1] + 4) + 1 >= graphWidth)) {
			g.setColor(255, 255, 255);
			g.drawLine(offsetX + graphWidth, offsetY + heights[graphWidth - 1] - 2, offsetX + graphWidth, offsetY + heights[graphWidth - 1] + 2);
		}

		leftImageX = offsetX + markerX1 - 4;
		rightImageX = offsetY + heights[markerX1] - 4;
		g.clipRect(leftImageX, rightImageX, 8, 8);
		g.drawImage(mapMarkerImage, leftImageX - 38, rightImageX, 20);

		hintLeftImageX = offsetX + markerX2 - 4;
		hidnRightImageX = offsetY + heights[markerX2] - 4;
		clipTop(g);
		g.clipRect(hintLeftImageX, hidnRightImageX, 8, 8);
		g.drawImage(mapMarkerImage, hintLeftImageX - 38 - 8, hidnRightImageX, 20);

		prevMarkerX[0] = markerX1;
		prevMarkerX[1] = markerX2;

		cooldown = 1600;
	}

	private int getSpeedBarWidth() {
		if (speedBarImage != null) {
			return speedBarImage.getWidth() / 3;
		}
		return 0;
	}

	private int getSpeedBarHeight() {
		if (speedBarImage != null) {
			return speedBarImage.getHeight();
		}
		return 0;
	}

    private synchronized void drawScene(Graphics g) {
        int leftX = 0;
        int rightX = 0;
        int segment = (carDist[0] >> 7) % trackLength;
        int prevSegment = (segment - 1 + trackLength) % trackLength;
        int nextSegment = (segment + 1) % trackLength;
        int nextSegment2 = (segment + 2) % trackLength;
        int fraction = carDist[0] - (segment << 7);
        int remaining = 128 - fraction;
        int roadX = 0;
        int depth = 0;
        int baseAngle = trackHeading[prevSegment] * remaining + trackHeading[segment] * fraction >> 7;
        int angle = trackHeading[segment] - baseAngle;
        int deltaX = sinInterp(angle) * remaining >> 7 >> 3;
        int deltaY = cosInterp(angle) * remaining >> 7 >> 4;
        int deltaH = remaining * (trackHeight[nextSegment] - trackHeight[segment]) >> 7;
        int rowShade = 0;
        int elevation = 0;
        // The interpolated trackHeight one segment ahead minus the one at the car, passed through
        // scaleToScreen at depth 1024 and halved. It moves the player car up or down on slopes
        // (see carY).
        slopeOffset = remaining * trackHeight[nextSegment] + fraction * trackHeight[nextSegment2] >> 7;
        slopeOffset -= fraction * trackHeight[nextSegment] + remaining * trackHeight[segment] >> 7;
        slopeOffset = scaleToScreen(1024, slopeOffset) >> 1;
        for (int car = 1; car < 3; car++) {
            isCarVisible[car] = false;
        }
        bgOffset = 176 - (carPosX[0] >> 11) - (baseAngle * 176 >> 13);
        bgOffset = (bgOffset + 2 * horizonImage.getWidth()) % horizonImage.getWidth();

        // project the road rows from the car forwards
        for (int row = 0; row < 14 && deltaY >= 0; row++) {
            // The loop stops once the previous row's depth step turned negative, as when the road
            // bends back toward the viewer. lastRoadRow keeps the last row written, and both
            // drawing passes start from it.
            int segmentValue = findLaneSegment(segment);
            int nearHeight = scaleToScreen(depth, elevation);
            int nearLeft = projectX(roadX - 1024, depth);
            int nearY = projectY(depth);
            int nearRight = projectX(roadX + 1024, depth);
            int rowAngle = trackHeading[segment] - baseAngle;
            if (row == 13) {
                deltaX = sinInterp(rowAngle) * fraction >> 7 >> 3;
                deltaY = cosInterp(rowAngle) * fraction >> 7 >> 4;
                deltaH = (trackHeight[nextSegment] - trackHeight[segment]) * fraction >> 7;
            } else if (row > 0) {
                deltaX = sinInterp(rowAngle) >> 3;
                deltaY = cosInterp(rowAngle) >> 4;
                deltaH = trackHeight[nextSegment] - trackHeight[segment];
            }
            int nextElevation = elevation + deltaH;
            depth += deltaY;
            roadX += deltaX;
            leftX = projectX(roadX - 1024, depth);
            int farY = projectY(depth);
            rightX = projectX(roadX + 1024, depth);
            int farHeight = scaleToScreen(depth, nextElevation);
            // Rows are shaded only when lightsOn is set; otherwise rowShade stays 0. Segment
            // types 1 to 4 count as blocked: 96 on such a segment, 32 next to one, 0 otherwise.
            if (lightsOn) {
                int lastSegIndex = (segment + trackLength - 1) % trackLength;
                boolean lastSegBlocked = segmentType[lastSegIndex] == 1 || segmentType[lastSegIndex] == 3
                        || segmentType[lastSegIndex] == 2 || segmentType[lastSegIndex] == 4;
                boolean segIndexBlocked = segmentType[segment] == 1 || segmentType[segment] == 3
                        || segmentType[segment] == 2 || segmentType[segment] == 4;
                boolean nextSegIndexBlocked = segmentType[nextSegment] == 1 || segmentType[nextSegment] == 3
                        || segmentType[nextSegment] == 2 || segmentType[nextSegment] == 4;
                if (segIndexBlocked) {
                    rowShade = 96;
                } else if (!nextSegIndexBlocked && !lastSegBlocked) {
                    rowShade = 0;
                } else {
                    rowShade = 32;
                }
            }
            // 14 ints per row: far left x, far y, far right x, near y, near left x, near y, near
            // right x, near y, stripe parity, shade, segment value, rise, far height, near height.
            // projectedRows needs at least 196 entries.
            projectedRows[row * 14] = leftX;
            projectedRows[row * 14 + 1] = farY;
            projectedRows[row * 14 + 2] = rightX;
            projectedRows[row * 14 + 3] = nearY;
            projectedRows[row * 14 + 4] = nearLeft;
            projectedRows[row * 14 + 5] = nearY;
            projectedRows[row * 14 + 6] = nearRight;
            projectedRows[row * 14 + 7] = nearY;
            projectedRows[row * 14 + 8] = segment % 2;
            projectedRows[row * 14 + 9] = rowShade;
            projectedRows[row * 14 + 10] = segmentValue;
            projectedRows[row * 14 + 11] = nearY - farY;
            projectedRows[row * 14 + 12] = farHeight;
            projectedRows[row * 14 + 13] = nearHeight;

            // place the other cars that are within this row
            for (int car = 1; car < 3; car++) {
                int offset = carDist[car] - (segment << 7);
                if (row == 0) {
                    offset -= fraction;
                }
                if (offset >= 0 && offset < 128) {
                    int farX = leftX * (128 - (carPosX[car] >> 7)) + rightX * (128 + (carPosX[car] >> 7)) >> 8;
                    int nearX = nearLeft * (128 - (carPosX[car] >> 7)) + nearRight * (128 + (carPosX[car] >> 7)) >> 8;
                    int rowOffset = (row << 7) - fraction;
                    if (rowOffset > lastRowOffset[car] + 200 || rowOffset < lastRowOffset[car] - 200) {
                        carSpriteFrame[car] = 7 * ((row << 7) - fraction) / 1536;
                        lastRowOffset[car] = rowOffset;
                    }
                    if (carSpriteFrame[car] >= 7) {
                        carSpriteFrame[car] = 6;
                    }
                    isCarVisible[car] = true;
                    screenX[car] = farX * offset + nearX * (128 - offset) >> 7;
                    int rowHeight = farHeight * offset + nearHeight * (128 - offset) >> 7;
                    int lift = rowHeight + (scaleToScreen((row << 7) + remaining << 3, carHeight[car]) >> 1);
                    screenY[car] = (farY * offset + nearY * (128 - offset) >> 7) - lift;
                    carRow[car] = row;
                }
            }
            if (row > 0 && row < 14) {
                roadsideLeftXs[row] = nearLeft;
                roadsideRightXs[row] = nearRight;
                roadsideBaseYs[row] = nearY;
                roadsideLifts[row] = nearHeight;
                roadsideTypes[row] = segmentType[segment];
            }
            segment = (segment + 1) % trackLength;
            nextSegment = (nextSegment + 1) % trackLength;
            horizonLine = farY - farHeight;
            elevation = nextElevation;
            lastRoadRow = row;
        }

        clipBottom(g);
        switch (level) {
            case 1:
                g.setColor(164, 109, 53);
                break;
            case 2:
                g.setColor(76, 38, 4);
                break;
            case 3:
                g.setColor(0, 0, 0);
                break;
            case 4:
                if (currentRound == FINAL_ROUND) {
                    g.setColor(164, 109, 53);
                    break;
                }
                g.setColor(76, 38, 4);
                break;
            default:
                break;
        }
        // Ground is filled from whichever of horizonY and horizonLine is higher on screen down
        // to the bottom row 181. Unknown levels keep the current colour.
        if (horizonLine > horizonY) {
            g.fillRect(0, horizonY, 176, GAME_HEIGHT - horizonY);
        } else {
            g.fillRect(0, horizonLine, 176, GAME_HEIGHT - horizonLine);
        }
        vanishingX = leftX + rightX >> 1;

        int backdropHeight = horizonImage.getHeight();
        int visibleHeight = backdropHeight;
        // The backdrop's bottom sits on horizonY, and any part below the road's top is cut off.
        if (horizonY > horizonLine) {
            visibleHeight -= horizonY - horizonLine;
        }
        if (visibleHeight > 0) {
            g.setClip(0, 0, 176, GAME_HEIGHT);
            g.clipRect(0, horizonY - backdropHeight, 176, visibleHeight);
            g.drawImage(horizonImage, bgOffset - horizonImage.getWidth(), horizonY - backdropHeight, 20);
            g.drawImage(horizonImage, bgOffset, horizonY - backdropHeight, 20);
        }
        int skyHeight = horizonY - backdropHeight - statusHeight;
        int skyBottom;
        if (horizonLine < horizonY - backdropHeight) {
            skyBottom = horizonLine - statusHeight;
        } else {
            skyBottom = horizonY - backdropHeight - statusHeight;
        }
        if (lightningPhase == 1) {
            // lightning flash: white sky
            g.setClip(0, 0, 176, GAME_HEIGHT);
            int clipY;
            if (horizonY > horizonLine) {
                clipY = horizonLine;
            } else {
                clipY = horizonY;
            }
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, clipY);
            lightningPhase = 2;
        } else {
            clipBottom(g);
            for (int y = skyBottom; y >= 0; y -= 3) {
                int red;
                int green;
                int blue;
                if (level != 1 && (level != LAST_LEVEL || currentRound != FINAL_ROUND)) {
                    if (level == 2) {
                        red = 32 + y * 5 / skyHeight;
                        green = 0;
                        blue = 51 + y * 51 / skyHeight;
                    } else {
                        red = 38 + y * 8 / skyHeight;
                        green = 8;
                        blue = 60 + y * 54 / skyHeight;
                    }
                } else {
                    red = 16;
                    green = 60 + y * 47 / skyHeight;
                    blue = 239;
                }
                g.setColor(red, green, blue);
                // Bands are 3 pixels tall and start under the status strip of height statusHeight.
                g.fillRect(0, statusHeight + y - 2, 176, 3);
            }
            if (showStars) {
                int xOff = bgOffset + 704;
                clipBottom(g);
                for (int i = 0; i < skyStarCount; i++) {
                    g.setColor(200, 200, 220 + 35 * (i % 4) / 3);
                    g.fillRect((skyStarX[i] + xOff) % horizonImage.getWidth(), skyStarY[i], 1, 1);
                }
            }
            if (clearPending) {
                int left = 0;
                int right = 176;
                // In phase 4 only the half of the strip on the bolt's side is cleared. boltFromLeft
                // is set when the bolt was started from the left edge.
                if (lightningPhase == 4 && boltFromLeft) {
                    right = 88;
                }
                if (lightningPhase == 4 && !boltFromLeft) {
                    left = 88;
                }
                clipTop(g);
                setStatusColor(g);
                g.fillRect(left, 0, right - left, statusHeight);
                clearPending = false;
            }
        }

        if (guardrailsActive) {
            int centerX = vanishingX;
            int[] wedgeTipX = new int[2];
            int[] wedgeLeftX = new int[2];
            int[] wedgeRightX = new int[2];
            int[] wedgeTipY = new int[2];
            int[] wedgeBottomY = new int[2];
            int[] wedgeClipY = new int[2];
            clipBottom(g);
            if (horizonLine < horizonY) {
                g.setClip(0, statusHeight, 176, horizonLine - statusHeight + 1);
            } else {
                g.setClip(0, statusHeight, 176, horizonY - statusHeight + 1);
            }
            for (int i = 0; i < 2; i++) {
                // Integer divisions run left to right and truncate at each step. Scale 40 and
                // depth 100 give size 40 - 20 = 20 and rise 100·182·20/40/2/200 = 22.
                int wedgeSize = leftSideSize[i] - leftSideSize[i] * (leftSideDist[i] >> 7) / 200;
                int wedgeRise = (leftSideDist[i] >> 7) * 182 * wedgeSize / 40 / 2 / 200;
                switch (level) {
                    case 1:
                        g.setColor(112, 55, 6);
                        break;
                    case 2:
                        g.setColor(111, 74, 36);
                        break;
                    case 3:
                        g.setColor(0, 0, 0);
                        break;
                    case 4:
                        if (currentRound == FINAL_ROUND) {
                            g.setColor(112, 55, 6);
                            break;
                        }
                        g.setColor(111, 74, 36);
                        break;
                    default:
                        break;
                }
                wedgeTipX[i] = 0;
                wedgeLeftX[i] = 0;
                wedgeRightX[i] = (leftSideDist[i] >> 7) * centerX / 150;
                wedgeTipY[i] = horizonY - centerX * wedgeRise / 176;
                wedgeBottomY[i] = horizonLine + 1;
                wedgeClipY[i] = horizonLine + 1;
                if (wedgeTipY[i] < wedgeClipY[i]) {
                    fillSlice(g, wedgeTipX[i], wedgeTipY[i], wedgeLeftX[i], wedgeBottomY[i], wedgeRightX[i]);
                }
            }
            for (int i = 0; i < 2; i++) {
                int wedgeSize = rightSideSize[i] - rightSideSize[i] * (rightSideDist[i] >> 7) / 200;
                int wedgeRise = (rightSideDist[i] >> 7) * 182 * wedgeSize / 40 / 2 / 200;
                wedgeTipX[i] = 176;
                wedgeLeftX[i] = centerX + (rightSideDist[i] >> 7) * (176 - centerX) / 150;
                wedgeRightX[i] = 176;
                wedgeTipY[i] = horizonY - (176 - centerX) * wedgeRise / 176;
                wedgeBottomY[i] = horizonLine + 1;
                wedgeClipY[i] = horizonLine + 1;
                if (wedgeTipY[i] < wedgeClipY[i]) {
                    fillSlice(g, wedgeTipX[i], wedgeTipY[i], wedgeLeftX[i], wedgeBottomY[i], wedgeRightX[i]);
                }
            }
        }

        // draw the road rows back to front
        for (int k = lastRoadRow; k >= 0; k--) {
            int base = k * 14;
            int farLeft = projectedRows[base];
            int farY = projectedRows[base + 1];
            int farRight = projectedRows[base + 2];
            int nearLeft = projectedRows[base + 4];
            int nearY = projectedRows[base + 5];
            int nearRight = projectedRows[base + 6];
            int parity = projectedRows[base + 8];
            int shade = projectedRows[base + 9];
            int segmentValue = projectedRows[base + 10];
            int rise = projectedRows[base + 11];
            int farHeight = projectedRows[base + 12];
            int nearHeight = projectedRows[base + 13];
            clipBottom(g);
            int diffHeight = GAME_HEIGHT - horizonY;
            // Shoulder width grows with distance below horizonY. With horizonY 121, a row at
            // y 182 gets 176/6 + 2 = 31 and one at 121 gets 2. horizonY must stay below 182.
            int farShoulder = 176 * (farY - horizonY) / (GAME_HEIGHT - horizonY) / 6 + 2;
            int nearShoulder = 176 * (nearY - horizonY) / (GAME_HEIGHT - horizonY) / 6 + 2;
            int[] laneType = new int[3];
            boolean[] isWall = new boolean[3];
            laneType[0] = laneTypes[(segmentValue << 2) + 1];
            laneType[1] = laneTypes[(segmentValue << 2) + 2];
            laneType[2] = laneTypes[(segmentValue << 2) + 3];
            for (int i = 0; i < 3; i++) {
                isWall[i] = laneType[i] == 4 || laneType[i] == 3;
            }
            int depthShade = 64 * (nearY - horizonY) / diffHeight;
            int topY = farY - farHeight;
            int bottomY = nearY - nearHeight;
            if (depthShade < 0) {
                depthShade = 0;
            }
            if (depthShade > 64) {
                depthShade = 64;
            }
            int laneShade;
            if (parity == 0) {
                laneShade = depthShade + 32 + shade;
            } else {
                laneShade = depthShade + 48 + shade;
            }
            if (isWall[0]) {
                setShoulderColor(g, depthShade, parity, laneType[0]);
                fillTrapezoid(g, farLeft - farShoulder, topY, farLeft, nearLeft - nearShoulder, bottomY, nearLeft, 1);
            }
            if (isWall[2]) {
                setShoulderColor(g, depthShade, parity, laneType[2]);
                fillTrapezoid(g, farRight, topY, farRight + farShoulder, nearRight, bottomY, nearRight + nearShoulder, 1);
            }
            if (laneType[0] == laneType[1] && laneType[1] == laneType[2]) {
                setLaneColor(g, laneType[0], laneShade, parity);
                int halfHeight = (bottomY - topY) / 2;
                int midLeft = (nearLeft + farLeft) / 2;
                int midRight = (farRight + nearRight) / 2;
                int left;
                if (farLeft < midLeft) {
                    left = farLeft;
                } else {
                    left = midLeft;
                }
                int right;
                if (farRight > midRight) {
                    right = farRight;
                } else {
                    right = midRight;
                }
                g.fillRect(left, topY, right - left, halfHeight);
                int left2;
                if (nearLeft < midLeft) {
                    left2 = nearLeft;
                } else {
                    left2 = midLeft;
                }
                int right2;
                if (nearRight > midRight) {
                    right2 = nearRight;
                } else {
                    right2 = midRight;
                }
                g.fillRect(left2, topY + halfHeight, right2 - left2, bottomY - topY - halfHeight);
            } else {
                int[] farEdge = new int[4];
                int[] nearEdge = new int[4];
                for (int i = 0; i < 4; i++) {
                    farEdge[i] = ((3 - i) * farLeft + i * farRight) / 3;
                    nearEdge[i] = ((3 - i) * nearLeft + i * nearRight) / 3;
                }
                for (int i = 0; i < 3; i++) {
                    if (laneType[i] != 3 && laneType[i] != 4) {
                        setLaneColor(g, laneType[i], laneShade, parity);
                        fillTrapezoid(g, farEdge[i], topY, farEdge[i + 1], nearEdge[i], bottomY,
                                nearEdge[i + 1], 1);
                    }
                }
                // raised and sunken lanes
                for (int i = 0; i < 3; i++) {
                    if (isWall[i]) {
                        // needsRightFace is true when no wall stands to the right, so a right side
                        // face is needed. needsLeftFace is the same for the left.
                        boolean needsRightFace = i == 2 || !isWall[i + 1];
                        boolean needsLeftFace = i == 0 || !isWall[i - 1];
                        int topLeft = farEdge[i];
                        int wallTop = topY - rise;
                        int topRight = farEdge[i + 1];
                        int bottomLeft = nearEdge[i];
                        int bottomRight = nearEdge[i + 1];
                        boolean tunnelLane2 = laneType[i] == 3;
                        int span = bottomY - wallTop;
                        int wallLevel = laneShade;
                        if (wallLevel > 192) {
                            wallLevel = 192;
                        }
                        int red;
                        int green;
                        int blue;
                        if (tunnelLane2) {
                            red = wallLevel;
                            green = wallLevel * 16 / 20;
                            blue = wallLevel * 10 / 20;
                        } else {
                            red = wallLevel;
                            green = wallLevel;
                            blue = wallLevel;
                        }
                        if (needsRightFace && topRight > bottomRight) {
                            int gap = topRight - bottomRight;
                            int border = (topRight - topLeft) / 6;
                            g.setColor(32, 16, 32);
                            g.fillRect(topRight - gap, wallTop, gap + border, bottomY - wallTop);
                        }
                        if (needsLeftFace && topLeft < bottomLeft) {
                            int border = (topRight - topLeft) / 6;
                            int gap = bottomLeft - topLeft;
                            g.setColor(32, 16, 32);
                            g.fillRect(topLeft - border, wallTop, gap + border, bottomY - wallTop);
                        }
                        for (int j = wallTop; j < bottomY; j++) {
                            int step = j - wallTop;
                            int middle_x_left = (span - step) * topLeft / span + step * bottomLeft / span;
                            int middle_x_right = (span - step) * topRight / span + step * bottomRight / span;
                            int width = middle_x_right - middle_x_left;
                            int color = 63 - step * 63 / span;
                            g.setColor(color + red, color + green, color + blue);
                            g.fillRect(middle_x_left, j, width, 1);
                            if (4 * (j - wallTop) / span % 2 == 0) {
                                g.setColor(wallLevel + color, wallLevel + color, wallLevel / 4);
                            } else {
                                g.setColor(color, color, color);
                            }
                            if (needsRightFace) {
                                g.fillRect(middle_x_right, j, width / 6, 1);
                            }
                            if (needsLeftFace) {
                                g.fillRect(middle_x_left - width / 6, j, width / 6, 1);
                            }
                        }
                    }
                }
            }
            if (!isWall[0]) {
                setShoulderColor(g, depthShade, parity, laneType[0]);
                fillTrapezoid(g, farLeft - farShoulder + 1, topY, farLeft + 1, nearLeft - nearShoulder + 1, bottomY,
                        nearLeft + 1, 1);
            }
            if (!isWall[2]) {
                setShoulderColor(g, depthShade, parity, laneType[2]);
                fillTrapezoid(g, farRight - 1, topY, farRight + farShoulder - 1, nearRight - 1, bottomY,
                        nearRight + nearShoulder - 1, 1);
            }

            // roadside object of this row
            if (k > 0) {
                int rowLeft = roadsideLeftXs[k];
                int rowRight = roadsideRightXs[k];
                int rowY = roadsideBaseYs[k];
                int objectType = roadsideTypes[k];
                int objLift = roadsideLifts[k];
                int deltaQL = GAME_HEIGHT - horizonY;
                int deltaQR = GAME_HEIGHT - horizonY;
                int q = rowY - horizonY;
                clipBottom(g);
                int l;
                if (rowY - horizonY < deltaQL >> 1) {
                    l = 128 * (rowY - horizonY) / (deltaQL >> 1);
                } else {
                    l = 128;
                }
                // Object types: 2, 3 and 4 posts; 1 gantry with lamps; 13 gate; 5 and 6 signs with
                // arrows; 100..228 counter; 7..9 icons; 10..12 roadsideImage sprites.
                if (objectType != 3 && objectType != 4 && objectType != 2) {
                    if (objectType == 1) {
                        clipBottom(g);
                        int p = 18 + q * 182 / deltaQR / 2;
                        int depthBucket;
                        if ((depthBucket = q * 5 / deltaQR) >= 5) {
                            depthBucket = 4;
                        }
                        int imageIndex = 5 - depthBucket - 1;
                        int barY = rowY - p + p / 5;
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(rowLeft - p / 8, rowY - p - objLift, p / 8, p);
                        g.fillRect(rowRight, rowY - p - objLift, p / 8, p);
                        g.fillRect(rowLeft, barY - p / 10 - objLift, rowRight - rowLeft, p / 10);
                        if (lightsOn) {
                            for (int lamp = 1; lamp <= 3; lamp++) {
                                drawLamp(g, (rowLeft * lamp + rowRight * (4 - lamp)) / 4, barY - objLift, imageIndex);
                            }
                        }
                    } else if (objectType == 13) {
                        clipBottom(g);
                        int p = 18 + q * 182 / deltaQR / 2;
                        g.setColor(191 + (l >> 1), 191 + (l >> 1), 32 + (l >> 2));
                        g.fillRect(rowLeft - p / 7, rowY - p - objLift, p / 7, p);
                        g.fillRect(rowRight, rowY - p - objLift, p / 7, p);
                        g.fillRect(rowLeft, rowY - p - objLift, rowRight - rowLeft, p / 9);
                        g.setColor(191 + (l >> 1), 32 + (l >> 2), 32 + (l >> 2));
                        g.fillRect(rowLeft + (rowRight - rowLeft) / 6, rowY - p - objLift - p / 20, 4 * (rowRight - rowLeft) / 6, p / 6);
                    } else if (objectType == 5) {
                        clipBottom(g);
                        int maxRight = 7 + q * 176 / deltaQR / 10;
                        int rrWidth = rowLeft - maxRight * 8 / 10 - maxRight;
                        int h0 = rowY - maxRight * 9 / 10;
                        g.setColor(l + 127, l + 110, l / 2);
                        g.fillRect(rowLeft - (maxRight << 1), rowY - maxRight - objLift, maxRight, maxRight);
                        g.setColor(0, 0, 0);
                        int d_height = h0 + maxRight * 8 / 10 - objLift;
                        int d_width = rrWidth + maxRight * 8 / 10;
                        int arrowTop = h0 - objLift;
                        int go_width = d_width - rrWidth;
                        int go_height = d_height - arrowTop;
                        // arrow pointing left
                        for (int x = rrWidth; x <= d_width; x++) {
                            int y = x - rrWidth;
                            int goXri = (arrowTop + d_height) / 2 - (go_width - y) * go_height / go_width / 2;
                            g.fillRect(x, goXri, 1,
                                    (arrowTop + d_height) / 2 + (go_width - y) * go_height / go_width / 2 - goXri);
                        }
                    } else if (objectType == 6) {
                        clipBottom(g);
                        int maxRight = 8 + q * 176 / deltaQR / 10;
                        int rrWidth = rowRight + maxRight;
                        int h0 = rowY - maxRight * 9 / 10;
                        g.setColor(l + 127, l + 127, l / 2);
                        g.fillRect(rowRight + maxRight, rowY - maxRight - objLift, maxRight, maxRight);
                        g.setColor(0, 0, 0);
                        int d_height = h0 + maxRight * 8 / 10 - objLift;
                        int d_width = rrWidth + maxRight * 8 / 10;
                        int arrowTop = h0 - objLift;
                        int go_width = d_width - rrWidth;
                        int go_height = d_height - arrowTop;
                        // arrow pointing right
                        for (int x = rrWidth; x <= d_width; x++) {
                            int y = x - rrWidth;
                            int goXri = (arrowTop + d_height) / 2 - y * go_height / go_width / 2;
                            g.fillRect(x, goXri, 1, (arrowTop + d_height) / 2 + y * go_height / go_width / 2 - goXri);
                        }
                    } else if (objectType != 10 && objectType != 11 && objectType != 12) {
                        if (objectType >= 100 && objectType <= 228) {
                            int depthBucket;
                            if ((depthBucket = q * 5 / deltaQR) >= 5) {
                                depthBucket = 4;
                            }
                            int badgeFrame = 4 - depthBucket + 2;
                            int badgeWidth = getSignWidth(badgeFrame);
                            int badgeHeight = getSignHeight(badgeFrame);
                            int position = objectType - 100;
                            // objectType - 100 is the position across the road in 1/128ths: 0 on the left
                            // edge, 128 on the right, 64 in the middle.
                            int badgeX = position * rowRight + (128 - position) * rowLeft >> 7;
                            drawSign(g, badgeX - badgeWidth / 2, rowY - objLift - badgeHeight, badgeFrame);
                        } else if (objectType == 9 || objectType == 8 || objectType == 7) {
                            int depthBucket;
                            if ((depthBucket = q * 5 / deltaQR) >= 5) {
                                depthBucket = 4;
                            }
                            int bounce = bobOffset / 10 * 182 / 1280;
                            int lx;
                            if (objectType == 7) {
                                lx = (rowLeft * 5 + rowRight) / 6;
                            } else if (objectType == 8) {
                                lx = (rowLeft + rowRight) / 2;
                            } else {
                                lx = (rowLeft + rowRight * 5) / 6;
                            }
                            lx -= getBoostIconWidth(depthBucket) / 2;
                            clipBottom(g);
                            int ay = rowY - getBoostIconHeight(depthBucket) - objLift - bounce;
                            int rrHeight = sumBoostIconWidths(depthBucket);
                            int rrWidth = getBoostIconWidth(depthBucket);
                            int rh = getBoostIconHeight(depthBucket);
                            clipBottom(g);
                            g.clipRect(lx, ay, rrWidth, rh);
                            g.drawImage(boostImage, lx - rrHeight, ay, 20);
                        }
                    } else {
                        int depthBucket;
                        if ((depthBucket = q * 6 / deltaQR) >= 6) {
                            depthBucket = 5;
                        }
                        int sizeIndex = 6 - depthBucket - 1;
                        int imageIndex = sumBushWidths(sizeIndex);
                        int rrWidth = getBushWidth(sizeIndex);
                        int rrHeight = sizeIndex == 0 ? 55
                                : sizeIndex == 1 ? 50 : sizeIndex == 2 ? 45 : sizeIndex == 3 ? 39 : sizeIndex == 4 ? 32 : 25;
                        int h0 = rowY - rrHeight;
                        int p = 14 + q * 176 / deltaQR / 5;
                        if (objectType == 10 || objectType == 12) {
                            int treeX = rowLeft - p - rrWidth / 2;
                            clipBottom(g);
                            g.clipRect(treeX, h0 - objLift, rrWidth, rrHeight);
                            g.drawImage(roadsideImage, treeX - imageIndex, h0 - objLift, 20);
                        }
                        if (objectType == 11 || objectType == 12) {
                            int treeX = rowRight + p - rrWidth / 2;
                            clipBottom(g);
                            g.clipRect(treeX, h0 - objLift, rrWidth, rrHeight);
                            g.drawImage(roadsideImage, treeX - imageIndex, h0 - objLift, 20);
                        }
                    }
                } else {
                    int p = 22 + q * 182 / deltaQR / 2;
                    int lampY = rowY - p + p / 5;
                    int depthBucket;
                    if ((depthBucket = q * 5 / deltaQR) >= 5) {
                        depthBucket = 4;
                    }
                    int imageIndex = 5 - depthBucket - 1;
                    if (objectType != 2) {
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(rowLeft - p / 13, rowY - p - objLift, p / 13, p);
                        g.fillRect(rowLeft, rowY - p - objLift + p / 13, (rowRight - rowLeft) / 4, p / 13);
                        int lampX = (rowLeft * 5 + rowRight) / 6;
                        if (lightsOn) {
                            drawLamp(g, lampX, lampY - objLift, imageIndex);
                        }
                    }
                    if (objectType != 3) {
                        clipBottom(g);
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(rowRight, rowY - p - objLift, p / 13, p);
                        g.fillRect(rowRight - (rowRight - rowLeft) / 4, rowY - p - objLift + p / 13, (rowRight - rowLeft) / 4, p / 13);
                        int lampX = (rowLeft + rowRight * 5) / 6;
                        if (lightsOn) {
                            drawLamp(g, lampX, lampY - objLift, imageIndex);
                        }
                    }
                }
            }
            for (int i = 1; i < 3; i++) {
                if (isCarVisible[i] && carRow[i] == k) {
                    drawOpponent(g, i);
                }
            }
        }

        if (lightningPhase != 0) {
            if (lightningPhase == 3) {
                boltSegments = 0;
                if (randomIndex(2) == 0) {
                    drawBranch(g, randomIndex(58), 0, randomIndex(20) - 10, 0);
                    boltFromLeft = true;
                } else {
                    drawBranch(g, 176 - randomIndex(58), 0, randomIndex(20) - 10, 0);
                    boltFromLeft = false;
                }
            }
            lightningPhase++;
        }

        for (int i = 0; i < 3; i++) {
            if (debrisAlive[i]) {
                int frame;
                if (debrisVelX[i] < 0) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                drawSign(g, 88 + (debrisX[i] >> 5) - projectX(carPosX[0] >> 4, 0), debrisY[i] >> 5, frame);
            }
        }

        // the four quarters of a broken sprite
        for (int i = 0; i < 4; i++) {
            if (isPadPieceVisible[i]) {
                int offset = sumBoostIconWidths(2);
                int pieceWidth = getBoostIconWidth(2) / 2;
                int pieceHeight = getBoostIconHeight(2) / 2;
                int pieceX = 88 + (padPieceX[i] >> 5) - projectX(carPosX[0] >> 4, 0);
                int pieceY = padPieceY[i] >> 5;
                clipBottom(g);
                if (i == 0) {
                    g.clipRect(pieceX, pieceY, pieceWidth, pieceHeight);
                } else if (i == 1) {
                    g.clipRect(pieceX + pieceWidth, pieceY, pieceWidth, pieceHeight);
                } else if (i == 2) {
                    g.clipRect(pieceX, pieceY + pieceHeight, pieceWidth, pieceHeight);
                } else {
                    g.clipRect(pieceX + pieceWidth, pieceY + pieceHeight, pieceWidth, pieceHeight);
                }
                g.drawImage(boostImage, pieceX - offset, pieceY, 20);
            }
        }

        // player car
        int carH = carSprites.getHeight();
        int carW = carSprites.getWidth() / 7;
        int carX = (176 - carW) / 2;
        int carY = GAME_HEIGHT - carH * 7 / 10 - slopeOffset;
        int jumpLift = 17 * carHeight[0] / 1280;
        if (carY - jumpLift < statusHeight) {
            jumpLift = carY - statusHeight;
        }
        int steerFrame;
        if (carSteer[0] < -450) {
            steerFrame = 0;
        } else if (carSteer[0] < -300) {
            steerFrame = 1;
        } else if (carSteer[0] < -150) {
            steerFrame = 2;
        } else if (carSteer[0] < 150) {
            steerFrame = 3;
        } else if (carSteer[0] < 300) {
            steerFrame = 4;
        } else if (carSteer[0] < 450) {
            steerFrame = 5;
        } else {
            steerFrame = 6;
        }
        clipBottom(g);
        if (jumpLift > 0) {
            g.drawImage(shadowImage, carX, GAME_HEIGHT - shadowImage.getHeight(), 20);
        }
        g.clipRect(carX, carY - jumpLift, carW, carH);
        g.drawImage(carSprites, carX - carW * steerFrame, carY - jumpLift, 20);
        drawNameTag(g, 0, carX, carY - jumpLift, carW);
        int carCenter = carX + carW / 2;
        int steerShift = carW * (3 - steerFrame) / 6;
        int smokeY = GAME_HEIGHT - jumpLift;
        for (int i = 0; i < 3; i++) {
            if (skidTimer[i] > 0) {
                int size;
                if (skidTimer[i] > 512) {
                    size = 0;
                } else {
                    size = 1;
                }
                int dashWidth = getSmokeWidth(size);
                int dashHeight = size == 0 ? 15 : 10;
                int dashOffset = size == 0 ? 0 : getSmokeWidth(0);
                int dashX = carCenter - dashWidth / 2 + (steerShift + skidOffsetX[i]);
                int dashY = smokeY - dashHeight / 2 - skidOffsetY[i];
                clipBottom(g);
                g.clipRect(dashX, dashY, dashWidth, dashHeight);
                if (boosting) {
                    g.drawImage(flameImage, dashX - dashOffset, dashY, 20);
                } else {
                    g.drawImage(smokeImage, dashX - dashOffset, dashY, 20);
                }
            }
        }
        for (int i = 1; i < 3; i++) {
            if (isCarVisible[i] && carRow[i] == -1) {
                drawOpponent(g, i);
            }
        }

        if (isRaining) {
            clipBottom(g);
            for (int i = 0; i < 24; i++) {
                // Drops are kept in 1/128 pixel. Adding 176 before % wraps x values down to -176
                // pixels. rainDropSpeed above 5 would give a grey above 255, which setColor rejects.
                int dropX = ((rainDropX[i] >> 7) + 176) % 176;
                int dropY = rainDropY[i] >> 7;
                int length = rainDropSpeed[i];
                g.setColor(length * 48, length * 48, length * 48);
                g.drawLine(dropX, dropY, dropX - (length * 176 >> 7), dropY + (length * 182 >> 7));
            }
        }

        if (raceState == 0) {
            clipBottom(g);
            applyTitleFont(g);
            applyTextFont(g);
            drawTicker(g, 29);
        } else if (raceState == 1 && raceStateTime >= 1000 || raceState == 2 && raceStateTime < 1000) {
            // countdown digit, stretched in from the middle
            int digit = 0;
            // raceStateTime is in milliseconds: 1000-1999 shows 3, 2000-2999 shows 2, 3000-3999 shows
            // 1, anything else frame 0.
            if (raceStateTime >= 1000 && raceStateTime < 2000) {
                digit = 3;
            } else if (raceStateTime >= 2000 && raceStateTime < 3000) {
                digit = 2;
            } else if (raceStateTime >= 3000 && raceStateTime < 4000) {
                digit = 1;
            }
            int digitWidth = getCountdownWidth(digit);
            int drawWidth;
            if ((drawWidth = digitWidth * (raceStateTime % 1000) / 300) <= 0) {
                drawWidth = 1;
            }
            int digitHeight = digit == 0 ? 15 : digit == 1 ? 15 : digit == 2 ? 13 : 12;
            int digitOffset = 0;
            // Frames sit left to right in countdownImage, each starting after the widths of the ones
            // before it.
            for (int i = 0; i < digit && i < 3; i++) {
                digitOffset += getCountdownWidth(i);
            }
            int digitX = 176 - drawWidth >> 1;
            int digitY = GAME_HEIGHT - digitHeight >> 1;
            for (int column = 0; column < drawWidth; column++) {
                clipBottom(g);
                g.clipRect(digitX + column, digitY, 1, digitHeight);
                g.drawImage(countdownImage, digitX + column - digitOffset - column * digitWidth / drawWidth, digitY, 20);
            }
        }

        if (lightningPhase != 3) {
            // In the frame that ends at phase 5, only one half of the strip was cleared. holdLeft holds
            // back the left-hand mode icon and speed bar when the right half was cleared. holdRight
            // holds back the right-hand timer when the left half was.
            boolean holdRight = lightningPhase == 5 && boltFromLeft;
            boolean holdLeft = lightningPhase == 5 && !boltFromLeft;
            if (messageTimer == -3) {
                if (currentRound == FINAL_ROUND) {
                    int messageId = 53;
                    if (newRecord) {
                        messageId = 52;
                    } else if (raceLost) {
                        messageId = 54;
                    }
                    applyTextFont(g);
                    setTextArea(g, 140, GAME_HEIGHT - statusHeight - 4);
                    wrapText(GameMIDlet.getAltString(messageId), 3);
                    messageTimer = 4000;
                } else {
                    int messageId = 21;
                    if (raceLost) {
                        messageId = 22;
                    }
                    applyTextFont(g);
                    setTextArea(g, 140, GAME_HEIGHT - statusHeight - 4);
                    wrapText(GameMIDlet.getAltString(messageId), 3);
                    messageTimer = 6000;
                }
            } else if (messageTimer == 0 && flashTimer > 5000 && level == 1 && unlockedLevel < 2 && !boosting) {
                applyTextFont(g);
                setTextArea(g, 140, GAME_HEIGHT - statusHeight - 4);
                wrapText(GameMIDlet.getAltString(12), 3);
                messageTimer = 3000;
            } else if (messageTimer == -1) {
                int gapSeconds = rivalGapCentis / 100;
                int gapHundredths = rivalGapCentis - gapSeconds * 100;
                applyTextFont(g);
                setTextArea(g, 140, GAME_HEIGHT - statusHeight - 4);
                if (gapSeconds < 0) {
                    gapSeconds = -gapSeconds;
                }
                if (gapHundredths < 0) {
                    gapHundredths = -gapHundredths;
                }
                if (rivalGapCentis < 0) {
                    wrapText(new StringBuffer().append(GameMIDlet.getAltString(9)).append(":").toString(), 3);
                    wrapText(new StringBuffer().append("-").append(formatTime(0, gapSeconds, gapHundredths))
                            .append(GameMIDlet.getAltString(20)).toString(), 3);
                } else {
                    wrapText(new StringBuffer().append(GameMIDlet.getAltString(8)).append(":").toString(), 3);
                    wrapText(new StringBuffer().append("+").append(formatTime(0, gapSeconds, gapHundredths))
                            .append(GameMIDlet.getAltString(20)).toString(), 3);
                }
                messageTimer = 3000;
            }
            // Message lines are redrawn each frame while messageTimer runs and blinkTime is below
            // 500.
            if (messageTimer > 0 && blinkTime < 500) {
                clipBottom(g);
                applyTextFont(g);
                drawTextBox(g, statusHeight + 1, true);
            }
            if (!holdLeft) {
                clipTop(g);
                g.clipRect(0, 0, 19, 9);
                g.drawImage(mapMarkerImage, -19 * (currentRound - 1), 0, 20);
            }

            // speed bar
            int carSpeedShow = carSpeed[0];
            int carSpeedMax = 1960 * maxSpeed[0] / 1000;
            if (carSpeedShow > carSpeedMax) {
                carSpeedShow = carSpeedMax;
            }
            int barWidth = getSpeedBarWidth();
            int speedWidth = (barWidth + 2) * carSpeedShow * 1000 / maxSpeed[0] / 140 / 14;
            boolean redraw = fullRedraw;
            if (speedWidth > barWidth) {
                speedWidth = barWidth;
            }
            int movedDistance = speedWidth - displayedSpeed;
            if (holdLeft) {
                redraw = false;
            }
            if (redraw || movedDistance > 2 || movedDistance < -2
                    || movedDistance != 0 && (carSpeed[0] == 0 || carSpeed[0] == maxSpeed[0])) {
                clipTop(g);
                g.clipRect(speedWidth, 1, getSpeedBarWidth() - speedWidth, getSpeedBarHeight());
                // speedBarImage holds the empty bar, then the filled bar one width to the right,
                // then the timer background.
                g.drawImage(speedBarImage, 0, 1, 20);
                clipTop(g);
                g.clipRect(0, 1, speedWidth, getSpeedBarHeight());
                g.drawImage(speedBarImage, -getSpeedBarWidth(), 1, 20);
                displayedSpeed = (barWidth + 2) * carSpeedShow * 1000 / maxSpeed[0] / 140 / 14;
                if (displayedSpeed > barWidth) {
                    displayedSpeed = barWidth;
                }
            }

            // lap time
            boolean redrawTimer = fullRedraw;
            if (holdRight) {
                redrawTimer = false;
            }
            if (redrawTimer || shownMinutes != minutes || shownSeconds != seconds) {
                if (redrawTimer) {
                    int timerX = 176 - getSpeedBarWidth();
                    clipTop(g);
                    g.clipRect(timerX, 1, getSpeedBarWidth(), getSpeedBarHeight());
                    g.drawImage(speedBarImage, timerX - 2 * getSpeedBarWidth(), 1, 20);
                }
                drawClockDigits(g, 176 - 3 * numbersImage.getWidth() / 11, 1, seconds, true);
                drawClockDigits(g, 176 - 5 * numbersImage.getWidth() / 11 + numbersImage.getWidth() / 11 / 3, 1, minutes,
                        false);
            }

            // boost gauge, blinking once the boost has run long
            boolean blinkOn = flashTimer % 500 < 250;
            if (fullRedraw || flashTimer > 3000 || boosting || boostGaugeFill > 0 && boostTime == 0) {
                int lx = (176 - getBoostIconWidth(2)) / 2;
                int gaugeWidth = getBoostIconWidth(5);
                int gaugeHeight = getBoostIconHeight(5);
                clipTop(g);
                if (!blinkOn && flashTimer > 3000) {
                    setStatusColor(g);
                    g.fillRect(lx, 1, gaugeWidth, gaugeHeight);
                } else {
                    int filled = gaugeHeight * boostTime / BOOST_TICKS;
                    int empty = gaugeHeight - filled;
                    // boostGaugeFill is overwritten with the filled height, and the redraw test above
                    // reads it next frame.
                    boostGaugeFill = filled;
                    int emptyOffset = sumBoostIconWidths(5);
                    g.clipRect(lx, 1, gaugeWidth, empty);
                    g.drawImage(boostImage, lx - emptyOffset, 1, 20);
                    int filledOffset = sumBoostIconWidths(4);
                    clipTop(g);
                    g.clipRect(lx, empty + 1, gaugeWidth, filled);
                    g.drawImage(boostImage, lx - filledOffset, 1, 20);
                }
            }
            drawTrackMap(g, holdLeft, holdRight);
            fullRedraw = false;
        }
        clipTop(g);
        if (lightningPhase != 0) {
            if (lightningPhase <= 4) {
                clearPending = true;
                fullRedraw = true;
                return;
            }
            lightningPhase = 0;
        }
    }

    private void applyTextFont(Graphics g) {
        g.setFont(Font.getFont(64, 1, 8));
        this.lineHeight = g.getFont().getHeight();
    }

    private void applyTitleFont(Graphics g) {
        g.setFont(Font.getFont(64, 1, 0));
        this.lineHeight = g.getFont().getHeight();
    }

    private void drawClockDigits(final Graphics g, int x, final int y,
                            int value, final boolean drawComma) {
        final int digitWidth = this.numbersImage.getWidth() / 11;
        int digitCount;
        if (drawComma) {
            digitCount = 3;
        } else if (value >= 10) {
            digitCount = 2;
        } else {
            digitCount = 1;
            x += digitWidth;
        }
        int currentX = x + (digitCount - 1) * digitWidth;
        for (int i = 0; i < digitCount; i++) {
            int digit = value % 10;
            value /= 10;

            // the last glyph cell (index 10) is the separator
            if (drawComma && i == digitCount - 1) {
                digit = 10;
            }

            g.setClip(0, 0, 176, GAME_HEIGHT);
            this.setStatusColor(g);
            g.fillRect(currentX, 1, digitWidth, this.numbersImage.getHeight());
            g.clipRect(currentX, 1, digitWidth, this.numbersImage.getHeight());
            g.drawImage(this.numbersImage, currentX - digit * digitWidth, 1, 20);
            currentX -= digitWidth;
        }
    }

    private static void setColorIndex(final Graphics g, final int color) {
        switch (color) {
            case 0:
                g.setColor(144, 140, 183);
                return;
            case 1:
                g.setColor(255, 255, 255);
                return;
            case 2:
                g.setColor(0, 0, 0);
                return;
            case 3:
                g.setColor(255, 255, 0);
                return;
            case 4:
                g.setColor(255, 0, 0);
                return;
            case 5:
                g.setColor(0, 0, 255);
                return;
            default:
        }
    }

    private void drawText(final Graphics g, final String text, final int x, final int y, final int color) {
        setColorIndex(g, color);
        g.drawString(text, x, y, 20);
    }

    private void drawCenteredText(final Graphics g, final String text, final int y, final int color) {
        this.drawShadowText(g, text, (176 - g.getFont().stringWidth(text)) / 2, y, color);
    }

    private void drawShadowText(final Graphics g, final String text, final int x, final int y, final int color) {
        g.setColor(0, 0, 0);
        g.drawString(text, x + 1, y, 20);
        setColorIndex(g, color);
        g.drawString(text, x, y, 20);
    }

    private static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(27, 14, 89);
        g.fillRect(0, 31, 176, 151);
        g.setColor(144, 140, 183);
        g.fillRect(0, 31, 176, 1);
        g.fillRect(0, 31, 1, 151);
        g.setColor(0, 0, 0);
        g.fillRect(175, 31, 1, 151);
        g.fillRect(0, 181, 176, 1);
    }

    private void drawBackground(Graphics g) {
        final int x = 0;
        final int y = 0;
        /**
         * @noinspection UnnecessaryLocalVariable
         */
        final int width = 176;
        final int height = 31;
        for (int n = 0; n < 30; g.fillRect(0, n + y, 176, 1), ++n) {
            int n2 = n * 100 / 31;
            g.setColor(n2 + 50, n2 + 40, 130 + (n2 >> 1));
        }
        g.setColor(144, 140, 183);
        g.fillRect(0, 0, 176, 1);
        g.fillRect(0, 0, 1, 31);
        g.setColor(0, 0, 0);
        g.fillRect(175, 0, 1, 31);
        g.fillRect(0, 29, 176, 2);
        drawPanel(g, 0, 31, 176, 151);
    }

    private static String formatTime(final int minutes, final int seconds, final int hundredths) {
        String secondsText;
        // Seconds are zero-padded only after a minutes field: (0,5,3) gives "5:03" and (1,5,3)
        // gives "1:05:03".
        if (seconds < 10 && minutes != 0) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }
        String hundredthsText;
        if (hundredths < 10) {
            hundredthsText = "0" + hundredths;
        } else {
            hundredthsText = "" + hundredths;
        }
        if (minutes == 0) {
            return secondsText + ":" + hundredthsText;
        }
        return "" + minutes + ":" + secondsText + ":" + hundredthsText;
    }

    public final synchronized void paintContent(Graphics graphics) {
        switch (state) {
            case 0:
                {
                    boolean showLeftPanel = false;
                    boolean showRightPanel = false;

                    if (loadProgress <= 50) {
                        showLeftPanel = true;
                    } else {
                        showRightPanel = true;
                    }

                    // The background is repainted every frame except for STATE_STRIP once loadProgress
                    // reaches 30 with the icons missing, when nothing moves over it. backgroundRepaintPending
                    // forces one more repaint and is then cleared.
                    if (nextState != STATE_STRIP || loadProgress < 30 || faceIcons != null || backgroundRepaintPending) {
                        graphics.setClip(0, 0, 176, GAME_HEIGHT);
                        drawBackground(graphics);
                        backgroundRepaintPending = false;
                    }

                    // progress bar
                    graphics.setClip(0, 0, 176, GAME_HEIGHT);
                    graphics.setColor(144, 140, 183);
                    graphics.fillRect(54, 165, loadProgress * 68 / 100, 7);
                    graphics.setColor(200, 200, 225);
                    graphics.fillRect(53, 164, 70, 1);
                    graphics.fillRect(53, 164, 1, 9);
                    graphics.fillRect(122, 164, 1, 9);
                    graphics.fillRect(53, 172, 70, 1);

                    if (nextState == STATE_STRIP) {
                        if (faceIcons != null) {
                            final int stripWidth = (faceIcons.getWidth() / 5);
                            final int stripHeight = faceIcons.getHeight();
                            cursorImage.getWidth();
                            cursorImage.getHeight();
                            if (showDuelTitle) {
                                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                                lineHeight = graphics.getFont().getHeight();
                                graphics.setClip(0, 0, 176, GAME_HEIGHT);
                                drawCenteredText(graphics, GameMIDlet.getAltString(11), stripHeight + 10 - lineHeight, 0);
                            }
                            // panX holds a position with 7 fraction bits, and its integer part
                            // is scaled from a 0..128 range onto the 176-pixel width. The result
                            // is added to a centered start, so 64<<7 (8192) moves the strip
                            // 64*176/128 = 88 px right of center.
                            int secondX = (panX >> 7) * 176 / 128 + ((176 - stripWidth) >> 1);
                            graphics.setClip(0, 0, 176, GAME_HEIGHT);
                            graphics.clipRect(secondX, 10, stripWidth, stripHeight);
                            graphics.drawImage(faceIcons, secondX - stripWidth * level, 10, Graphics.TOP | Graphics.LEFT);
                            int firstX = (leftPanX >> 7) * 176 / 128 + ((176 - stripWidth) >> 1);
                            graphics.setClip(0, 0, 176, GAME_HEIGHT);
                            graphics.clipRect(firstX, 10, stripWidth, stripHeight);
                            graphics.drawImage(faceIcons, firstX, 10, Graphics.TOP | Graphics.LEFT);
                        }

                        if (!panning && faceIcons != null && cursorImage != null
                                && (showLeftPanel && leftPanX == leftPanTargetX || showRightPanel && panX == targetPanX)
                                && loadProgress != 50) {
                            faceIcons.getWidth();
                            final int stripHeight = faceIcons.getHeight();
                            final int handWidth = cursorImage.getWidth() >> 1;
                            final int handHeight = cursorImage.getHeight();
                            int handX;
                            if (showLeftPanel) {
                                handX = (leftPanX >> 7) * 176 / 128 + ((176 - handWidth) >> 1);
                            } else {
                                handX = (panX >> 7) * 176 / 128 + ((176 - handWidth) >> 1);
                            }
                            int handY = stripHeight + 11;
                            graphics.setClip(0, 0, 176, GAME_HEIGHT);
                            graphics.clipRect(handX, handY, handWidth, handHeight);
                            if (showRightPanel) {
                                handX -= handWidth;
                            }
                            graphics.drawImage(cursorImage, handX, handY, Graphics.TOP | Graphics.LEFT);

                            int panelY = handY + handHeight;
                            int panelHeight = GAME_HEIGHT - panelY - 27;

                            applyTextFont(graphics);

                            if (!textReady) {
                                int boxHeight = 4 * lineHeight;
                                applyTextFont(graphics);
                                setTextArea(graphics, 170, boxHeight);
                                if (loadProgress < 50) {
                                    wrapText(GameMIDlet.getAltString(14) + ":", 5);
                                } else {
                                    wrapText(GameMIDlet.getAltString(14 + level) + ":", 4);
                                }
                                int msgNo;
                                int gapSeconds = 0;
                                int gapHundredths = 0;

                                boolean leftSide = loadProgress <= 50;

                                if (currentRound == FINAL_ROUND) {
                                    // rivalGapCentis is counted in hundredths. Java division truncates
                                    // toward zero, so both parts share the sign of rivalGapCentis: -1234
                                    // gives -12 and -34, and the negation below makes them 12 and
                                    // 34.
                                    gapSeconds = rivalGapCentis / 100;
                                    gapHundredths = rivalGapCentis - gapSeconds * 100;
                                    if (rivalGapCentis < 0) {
                                        gapSeconds = -gapSeconds;
                                        gapHundredths = -gapHundredths;
                                    }
                                }

                                if (leftSide) {
                                    if (level == LAST_LEVEL) {
                                        if (currentRound == 1) {
                                            msgNo = 65;
                                        } else if (raceLost) {
                                            msgNo = 66;
                                        } else {
                                            msgNo = 67;
                                        }
                                    } else if (level == 3 && currentRound == FINAL_ROUND) {
                                        msgNo = (raceLost ? 35 : 36);
                                    } else {
                                        // This covers levels 1 to 3 with currentRound 1 or 2. Level 1
                                        // round 1 gives 30, and level 3 round 1 gives 34, because
                                        // level 3 round 2 is handled above.
                                        msgNo = 30 + (currentRound - 1) + 2 * (level - 1);
                                    }
                                } else {
                                    msgNo = 37 + 4 * (level - 1);
                                    if (lostLevel == level && level != LAST_LEVEL) {
                                        msgNo = 40 + 4 * (level - 1);
                                    } else if (level == LAST_LEVEL) {
                                        if (currentRound == 1) {
                                            msgNo = 55 + randomIndex(4);
                                        } else if (raceLost) {
                                            msgNo = 59 + randomIndex(3);
                                        } else {
                                            msgNo = 62 + randomIndex(3);
                                        }
                                    } else if (currentRound == 1 && trackLost) {
                                        msgNo += 3;
                                    } else if (currentRound == 1 && level == 3 && randomIndex(2) == 0) {
                                        msgNo = 49;
                                    } else if (currentRound == FINAL_ROUND) {
                                        msgNo += raceLost ? 1 : 2;
                                    }
                                }
                                // When currentRound is not 2 the amount is zero, but the %U token is
                                // still replaced.
                                wrapText(replaceToken(GameMIDlet.getAltString(msgNo), "%U", formatTime(0, gapSeconds, gapHundredths)), 2);
                            }
                            graphics.setClip(0, 0, 176, GAME_HEIGHT);
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(3, panelY, 172, panelHeight);
                            drawTextBox(graphics, panelY + (panelHeight - areaHeight) / 2, false);
                            textScrolling = false;
                        }

                        if (nextState == STATE_STRIP && faceIcons != null) {
                            panning = false;
                        }
                    }
                    return;
                }
            case STATE_INTRO:
                {
                    int textBoxHeight = 91;
                    applyTextFont(graphics);
                    if (91 > lineHeight * 5) {
                        textBoxHeight = lineHeight * 5;
                    }

                    if (!backgroundDrawn) {
                        graphics.setClip(0, 0, 176, GAME_HEIGHT);
                        drawBackground(graphics);
                        applyTitleFont(graphics);
                        drawCenteredText(graphics, GameMIDlet.getAltString(51), (31 - lineHeight) / 2, 1);
                        backgroundDrawn = true;
                    } else {
                        graphics.setClip(0, 31, 176, 151);
                        drawPanel(graphics, 0, 31, 176, 151);
                    }

                    if (textReady) {
                        drawTextBox(graphics, (GAME_HEIGHT - textBoxHeight - 31) / 2 + 31, true);
                        break;
                    }
                    applyTextFont(graphics);
                    setTextArea(graphics, 140, textBoxHeight);
                    wrapText(GameMIDlet.getAltString(68), 3);
                    wrapText(GameMIDlet.getAltString(69), 1);
                    wrapText(GameMIDlet.getAltString(70), 3);
                    wrapText(GameMIDlet.getAltString(71), 1);
                    return;
                }
            case STATE_STRIP:
                drawScene(graphics);
                return;
            case STATE_SPLASH:
                Display.getDisplay(midlet).setCurrent(menu);
                break;
            case STATE_FADOUT:
                {
                    int gapSeconds = rivalGapCentis / 100;
                    int gapHundredths = rivalGapCentis - gapSeconds * 100;
                    if (rivalGapCentis < 0) {
                        gapSeconds = -gapSeconds;
                        gapHundredths = -gapHundredths;
                    }

                    graphics.setClip(0, 0, 176, GAME_HEIGHT);

                    drawBackground(graphics);

                    if (faceIcons != null) {
                        final int stripWidth = (faceIcons.getWidth() / 5);
                        final int stripHeight = faceIcons.getHeight();

                        graphics.setClip(0, 0, 176, GAME_HEIGHT);
                        graphics.clipRect(8, 10, stripWidth, stripHeight);
                        graphics.drawImage(faceIcons, 8, 10, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(0, 0, 176, GAME_HEIGHT);
                        String text = replaceToken(GameMIDlet.getAltString(6), "%U", " " + currentRound + "/2");
                        applyTitleFont(graphics);
                        int width = graphics.getFont().stringWidth(text);
                        int y = (31 - lineHeight) >> 1;
                        int x = stripWidth + 8;
                        drawText(graphics, text, x + (176 - x - width) / 2, y, 1);
                        applyTitleFont(graphics);

                        // lower part
                        int textTop = stripHeight + 10;

                        if (!textReady) {
                            setTextArea(graphics, 172, (GAME_HEIGHT - textTop) - 4 - lineHeight);
                            String resultText;

                            if (currentRound == 1) {
                                if (raceWon) {
                                    resultText = GameMIDlet.getAltString(8) + " " + GameMIDlet.getAltString(14 + level);
                                } else {
                                    resultText = GameMIDlet.getAltString(9) + " " + GameMIDlet.getAltString(14 + level);
                                }
                                wrapText(resultText, 1);

                                String prefix = (raceWon ? "+ " : "- ");
                                resultText = prefix + formatTime(0, gapSeconds, gapHundredths) + " " + GameMIDlet.getAltString(20);
                                wrapText(resultText, 3);
                            } else {
                                if (raceWon) {
                                    resultText = replaceToken(GameMIDlet.getAltString(19), "%U",
                                                    GameMIDlet.getAltString(14 + level));
                                } else {
                                    resultText = replaceToken(GameMIDlet.getAltString(23), "%U",
                                                    GameMIDlet.getAltString(14 + level));
                                }
                                wrapText(resultText, 1);
                                if (trackUnlocked && level <= 2) {
                                    wrapText(GameMIDlet.getAltString(50), 3);
                                }
                                resultText = "\n" + GameMIDlet.getAltString(24);
                                wrapText(resultText, 1);
                                wrapText(formatTime(minutes, seconds, millis / 10), 5);

                                if (gapSeconds < 0) gapSeconds = -gapSeconds;
                                if (gapHundredths < 0) gapHundredths = -gapHundredths;
                                resultText = GameMIDlet.getAltString(14 + level) + ":";
                                wrapText(resultText, 1);
                                resultText = (rivalGapCentis < 0 ? " -" : " +") + formatTime(0, gapSeconds, gapHundredths) + " "
                                                + GameMIDlet.getAltString(20);
                                wrapText(resultText, 4);
                            }
                        } else {
                            graphics.setClip(0, 0, 176, GAME_HEIGHT);
                            drawTextBox(graphics, textTop + 2, true);
                        }

                        int promptId = (currentRound == FINAL_ROUND ? 29 : 27);

                        graphics.setClip(0, 0, 176, GAME_HEIGHT);

                        applyTextFont(graphics);
                        // The prompt appears only once scrollTime has reached scrollRange.
                        if (textReady && scrollTime == scrollRange) {
                            drawTicker(graphics, promptId);
                        }
                    }
                    return;
                }
            case STATE_OVER:
                {
                    if (faceIcons != null && horizonImage != null) {
                        int stripWidth = (faceIcons.getWidth() / 5);
                        int stripHeight = faceIcons.getHeight();
                        int arrowHeight = horizonImage.getHeight();
                        int arrowWidth = horizonImage.getWidth();

                        graphics.setClip(0, 0, 176, GAME_HEIGHT);
                        applyTextFont(graphics);

                        // background colour gradient
                        for (int i = 0; i < GAME_HEIGHT - arrowHeight; i += 3) {
                            graphics.setColor(i * 64 / (GAME_HEIGHT - arrowHeight), 0, i * 128 / (GAME_HEIGHT - arrowHeight));
                            graphics.fillRect(0, i, 176, 3);
                        }

                        int y = GAME_HEIGHT - arrowHeight;
                        int x = horizonScroll * arrowWidth / HORIZON_SCROLL_SCALE;

                        graphics.drawImage(horizonImage, x - arrowWidth, y, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(horizonImage, x, y, Graphics.TOP | Graphics.LEFT);

                        for (int i = 0; i < 4; i++) {
                            if (particleTimer[i] > 0) {
                                if (particleType[i] == 0) {
                                    graphics.setColor(255, 0, 0);
                                } else if (particleType[i] == 1) {
                                    graphics.setColor(0, 255, 0);
                                } else if (particleType[i] == 2) {
                                    graphics.setColor(0, 0, 255);
                                } else if (particleType[i] == 3) {
                                    graphics.setColor(255, 255, 255);
                                }
                                graphics.fillRect(particleX[i] >> 7, particleY[i] >> 7, 1, 1);
                            }
                        }

                        for (int i = 4; i < 384; i++) {
                            if (particleTimer[i] > 0) {
                                int intensity = 255 * particleTimer[i] / 2300;

                                int tintA = 64 * (2300 - particleTimer[i]) / 2300;
                                int tintB = tintA >> 1;
                                int size = 2;

                                if (intensity < 96) {
                                    size = 1;
                                }
                                if ((intensity + tintA) > 255) {
                                    tintA = 255 - intensity;
                                }
                                if ((intensity + tintB) > 255) {
                                    tintB = 255 - intensity;
                                }

                                if (particleType[i] == 0) {
                                    graphics.setColor(intensity + tintA, 0, tintB);
                                } else if (particleType[i] == 1) {
                                    graphics.setColor(tintA, intensity, tintB);
                                } else if (particleType[i] == 2) {
                                    graphics.setColor(tintA, 0, intensity + tintB);
                                } else if (particleType[i] == 3) {
                                    graphics.setColor(intensity + tintA, intensity, intensity + tintB);
                                }
                                graphics.fillRect(particleX[i] >> 7, particleY[i] >> 7, size, size);
                            }
                        }

                        int iconX = (176 - stripWidth) >> 1;
                        int iconY = stripHeight / 3;

                        graphics.clipRect(iconX, iconY, stripWidth, stripHeight);
                        graphics.drawImage(faceIcons, iconX, iconY, Graphics.TOP | Graphics.LEFT);

                        if (!textReady) {
                            setTextArea(graphics, 158, 8 * (GAME_HEIGHT - iconY - stripHeight - 2) / 10);
                            wrapText(GameMIDlet.getAltString(7), 1);
                            if (trackUnlocked) {
                                wrapText(GameMIDlet.getAltString(10), 3);
                            }
                            break;
                        }
                        if (textReady) {
                            drawTextBox(graphics, iconY + stripHeight + 2, true);
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    public final String formatNumber(int milliseconds) {
        int mins = milliseconds / 60000;
        int secs = (milliseconds - mins * 60000) / 1000;
        int hundredths = (milliseconds - mins * 60000 - secs * 1000) / 10;
        String secondsText;
        if (secs < 10) {
            secondsText = "0" + secs;
        } else {
            secondsText = "" + secs;
        }

        String hundredthsText;
        if (hundredths < 10) {
            hundredthsText = "0" + hundredths;
        } else {
            hundredthsText = "" + hundredths;
        }

        return "" + mins + ":" + secondsText + ":" + hundredthsText;
    }

    public final boolean isGameLoaded() {
        return gameLoaded;
    }

    public final boolean isMenuRequested() {
        return menuRequested;
    }

    public final void hideNotify() {
        if (state == STATE_STRIP || state == 0) {
            if (active && !isIdle()) {
                MusicPlayer.stopPlayer();

                super.restart();
                showMenu();
                super.hideNotify();
            }
        }
    }

   // Loads the race step by step; loadProgress selects the current loading step.
   private void loadStage() {
      if(this.level == 1) {
         this.trackLength = 600;
      } else {
         this.trackLength = 800;
      }

      try {
         // Only steps 0, 10, 20 and so on up to 100 do work; other loadProgress values fall
         // through. Any exception, including a failed image load, silently ends the current step
         // and leaves that field null.
         switch(this.loadProgress) {
            case 0:
               this.releaseFireworks();
               this.gameLoaded = true;

               for(int car = 0; car < 3; ++car) {
                  if(car == 2) {
                     this.carDist[2] = 24 + randomIndex(8) << 7;
                  } else {
                     this.carDist[car] = 0;
                  }

                  this.carHeight[car] = 0;
                  this.carLateralSpeed[car] = 0;
                  this.carLateralTarget[car] = 0;
                  this.wallXs[car] = 0;
                  this.prevMarkerX[car] = 0;
                  this.carVerticalSpeed[car] = 0;
                  this.carSteer[car] = 0;
                  this.carSpeed[car] = 0;
                  this.carFinished[car] = 0;
                  this.prevCarPosX[car] = 0;
                  this.prevCarDist[car] = this.carDist[car];
                  this.carSurface[car] = 1;
                  if(car == 0) {
                     this.maxSpeed[0] = 16384;
                  } else if(car == 1) {
                     switch(this.level) {
                        case 1:
                           if(this.currentRound == 1) {
                              this.maxSpeed[1] = 15872;
                           } else {
                              this.maxSpeed[1] = 16640;
                           }
                           break;
                        case 2:
                           this.maxSpeed[1] = 17664;
                           break;
                        case 3:
                           this.maxSpeed[1] = 19968;
                           break;
                        case 4:
                           this.maxSpeed[1] = 21376;
                     }
                  } else {
                     this.maxSpeed[2] = 8192;
                  }

                  this.nextCheckSeg[car] = 0;
                  this.nextItemSeg[car] = 1;
                  this.isCarVisible[car] = false;
               }

               this.displayedSpeed = 0;
               if(this.faceIcons == null) {
                  this.faceIcons = Image.createImage("/face_icons.png");
               }

               if(this.cursorImage == null) {
                  this.cursorImage = Image.createImage("/arrow.png");
               }

               this.scrollTime = 0;
               this.leftPanX = 16384;
               this.panX = 16384;
               this.leftPanTargetX = 0;
               this.targetPanX = 0;
               this.textReady = false;
               this.messageTimer = 0;
               this.trackUnlocked = false;
               // rivalTimeCentis is cleared only in currentRound 0, and minutes, seconds and millis
               // only in currentRound 1, so other modes keep these values across loads.
               if(this.currentRound == 0) {
                  this.rivalTimeCentis = 0;
               }

               this.showDuelTitle = false;
               this.slopeOffset = 0;
               this.cooldown = 0;
               if(this.currentRound == 1) {
                  this.minutes = 0;
                  this.seconds = 0;
                  this.millis = 0;
               }

               this.jumpHeight = -1;
               this.boltSegments = 0;
               this.lightningPhase = 0;
               this.guardrailsActive = true;
               this.lightsOn = true;
               this.isRaining = false;
               this.bobOffset = 0;
               this.bobDirection = 1;
               this.showStars = false;
               this.carPosX[0] = -8192;
               this.carPosX[1] = 8192;
               this.carPosX[2] = -8192;
               this.steerLeft = false;
               this.steerRight = false;
               this.braking = false;
               this.clearPending = true;
               this.fullRedraw = true;
               this.skidSlot = 0;
               this.boosting = false;
               this.flashTimer = 0;
               this.boostTime = 0;
               this.boostGaugeFill = 0;
               this.raceState = 0;
               this.raceStateTime = 0;

               for(int index = 0; index < 3; ++index) {
                  this.debrisX[index] = 0;
                  this.debrisY[index] = 0;
                  this.debrisVelX[index] = 0;
                  this.debrisVelY[index] = 0;
                  this.debrisAlive[index] = false;
                  this.skidOffsetX[index] = 0;
                  this.skidOffsetY[index] = 0;
                  this.skidTimer[index] = 0;
               }

               for(int index = 0; index < 4; ++index) {
                  this.padPieceX[index] = 0;
                  this.padPieceY[index] = 0;
                  this.padPieceVelY[index] = 0;
                  this.padPieceVelX[index] = 0;
                  this.isPadPieceVisible[index] = false;
               }

               this.itemSlot = 0;

               for(int drop = 0; drop < 24; ++drop) {
                  this.rainDropX[drop] = randomIndex(22528);
                  // 182 - statusHeight << 7 is (182 - statusHeight) << 7. With statusHeight 45 the base
                  // width is 5760 and randomIndex gets 17536. statusHeight is assigned in step 10, so
                  // this step uses whatever value it held before.
                  this.rainDropY[drop] = (this.statusHeight << 7) + randomIndex(GAME_HEIGHT - this.statusHeight << 7);
                  this.rainDropSpeed[drop] = 3 + randomIndex(3);
               }

               this.leftSideDist[0] = 12800;
               this.leftSideDist[1] = 19200;
               this.rightSideDist[0] = 1280;
               this.rightSideDist[1] = 17920;
               this.leftSideSize[0] = 70;
               this.leftSideSize[1] = 40;
               this.rightSideSize[0] = 80;
               this.rightSideSize[1] = 40;
               break;
            case 10:
               // Levels 1 to 3 use slices 0 to 2. Later levels use slice 1 in currentRound 1 and slice 0
               // otherwise.
               if(this.level <= 3) {
                  this.horizonImage = loadHorizonSlice(this.level - 1);
               } else if(this.currentRound == 1) {
                  this.horizonImage = loadHorizonSlice(1);
               } else {
                  this.horizonImage = loadHorizonSlice(0);
               }

               this.horizonY = 121;
               this.statusHeight = 45;
               switch(this.level) {
                  case 1:
                     this.lightsOn = false;
                     switch(this.currentRound) {
                        case 1:
                           this.buildCurves(1, 2, 2, 1);
                           this.buildHills(1, 1, 1, 1);
                           this.buildLanes(1, 3, 2, 1);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 20, 1);
                           this.markSegmentTypes(10, this.trackLength - 10, 20, 2);
                           break;
                        case 2:
                           this.buildCurves(1, 3, 1, 3);
                           this.buildHills(2, 3, 1, 3);
                           this.buildLanes(6, 2, 6, 3);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 20, 1);
                           this.markSegmentTypes(10, this.trackLength - 10, 20, 2);
                     }
                     break;
                  case 2:
                     this.showStars = true;
                     switch(this.currentRound) {
                        case 1:
                           this.buildCurves(4, 3, 2, 4);
                           this.buildHills(2, 2, 3, 3);
                           this.buildLanes(1, 6, 4, 1);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 20, 1);
                           this.markSegmentTypes(10, this.trackLength - 10, 20, 1);
                           break;
                        case 2:
                           this.buildCurves(1, 6, 3, 1);
                           this.buildHills(1, 2, 3, 4);
                           this.buildLanes(6, 3, 6, 3);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 10, 1);
                     }
                     break;
                  case 3:
                     this.isRaining = true;
                     this.guardrailsActive = false;
                     switch(this.currentRound) {
                        case 1:
                           this.buildCurves(7, 1, 7, 5);
                           this.buildHills(5, 3, 4, 5);
                           this.buildLanes(1, 5, 6, 6);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 16, 2);
                           break;
                        case 2:
                           this.buildCurves(6, 7, 1, 3);
                           this.buildHills(1, 2, 4, 5);
                           this.buildLanes(4, 6, 4, 6);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 16, 3);
                     }
                     break;
                  default:
                     switch(this.currentRound) {
                        case 1:
                           this.buildCurves(8, 1, 8, 2);
                           this.buildHills(2, 1, 1, 1);
                           this.buildLanes(7, 6, 7, 6);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 12, 1);
                           break;
                        case 2:
                           this.lightsOn = false;
                           this.buildCurves(1, 2, 8, 1);
                           this.buildHills(1, 3, 2, 1);
                           this.buildLanes(5, 6, 7, 7);
                           this.clearSegmentTypes(0, this.trackLength, 1, 0);
                           this.markSegmentTypes(0, this.trackLength, 8, 3);
                     }
               }

               // Spread lane markers over the lanes of type 3 or 4.
               if(this.level != 1 || this.currentRound != 1) {
                  for(int pos = 0; pos < this.trackLength; ++pos) {
                     int segBase = 4 * this.findLaneSegment(pos);
                     int hazardCount = 0;
                     boolean[] hazardLane = new boolean[3];

                     for(int lane = 0; lane < 3; ++lane) {
                        hazardLane[lane] = this.laneTypes[segBase + 1 + lane] == 4 || this.laneTypes[segBase + 1 + lane] == 3;
                        if(hazardLane[lane]) {
                           ++hazardCount;
                        }
                     }

                     if(hazardCount > 0) {
                        int seen = 0;
                        int pick = pos * 7 % hazardCount;

                        for(int lane = 0; lane < 3; ++lane) {
                           if(hazardLane[lane]) {
                              if(pick == seen) {
                                 this.segmentType[(pos + 1) % this.trackLength] = 7 + lane;
                              }

                              ++seen;
                           }
                        }
                     }
                  }
               }

               // Bend the road before segment changes that block lanes.
               for(int pos = 0; pos < this.trackLength; ++pos) {
                  int prevBase = 4 * this.findLaneSegment((pos + this.trackLength - 1) % this.trackLength);
                  int curBase = 4 * this.findLaneSegment(pos);
                  if(prevBase != curBase) {
                     int shift = 0;
                     boolean[] changed = new boolean[3];
                     int hasHazard = 0;

                     for(int lane = 0; lane < 3; ++lane) {
                        int laneType;
                        if((laneType = this.laneTypes[curBase + 1 + lane]) == 4 || laneType == 3) {
                           hasHazard = 1;
                        }
                     }

                     for(int lane = 0; lane < 3; ++lane) {
                        int prevType = this.laneTypes[prevBase + 1 + lane];
                        int curType = this.laneTypes[curBase + 1 + lane];
                        if(hasHazard == 0) {
                           changed[lane] = prevType == 1 && curType == 2;
                        } else {
                           changed[lane] = curType == 4 || curType == 3;
                        }
                     }

                     if(changed[0]) {
                        if(changed[1]) {
                           shift = 2;
                        } else {
                           shift = 1;
                        }
                     } else if(changed[1]) {
                        shift = -2;
                     } else if(changed[2]) {
                        shift = -1;
                     }

                     if(shift > 0) {
                        this.placeItemLine((pos + this.trackLength - shift * 3 - 1) % this.trackLength, 0, shift * 3, 15);
                     }

                     if(shift < 0) {
                        this.placeItemLine((pos + this.trackLength + shift * 3 - 1) % this.trackLength, 0, -shift * 3, -15);
                     }
                  }
               }

               for(int pos = 0; pos < this.trackLength; ++pos) {
                  if(this.segmentType[pos] == 0) {
                     // The six differences telescope to trackHeading[pos + 11] - trackHeading[pos + 5].
                     // After >> 7, a result above 5 gives type 5 and below -5 gives type 6.
                     // Positions already marked in the loops above are never overwritten.
                     if(pos % 3 == 0) {
                        int sum = 0;

                        for(int offset = 0; offset < 6; ++offset) {
                           sum += this.trackHeading[(pos + 6 + offset) % this.trackLength] - this.trackHeading[(pos + 5 + offset) % this.trackLength];
                        }

                        int slope = sum >> 7;
                        if(slope > 5) {
                           this.segmentType[pos] = 5;
                        }

                        if(slope < -5) {
                           this.segmentType[pos] = 6;
                        }
                     } else if(randomIndex(4) == 0) {
                        this.segmentType[pos] = 10 + randomIndex(3);
                     }
                  }
               }

               // Build the height profile of the track map, scaled to 7 pixels.
               int start = 0;
               int maxHeight = 0;
               int minHeight = 0;
               int accumulated = 0;

               for(int step = 0; step < this.graphWidth; ++step) {
                  // Each entry stores the sum before the current bucket is added, so heights[0] is
                  // always 0. Neighbouring buckets share their boundary position because start
                  // becomes the previous end, and the divisor is at least 1. end stays below
                  // trackLength, so trackHeading needs at least trackLength entries.
                  this.heights[step] = accumulated >> 8;
                  int end = this.trackLength * step / this.graphWidth;
                  int total = 0;

                  for(int pos = start; pos <= end; ++pos) {
                     total += this.trackHeading[pos];
                  }

                  accumulated += this.sinInterp(total / (end - start + 1)) << 9;
                  start = end;
               }

               int drift = this.heights[this.graphWidth - 1] - this.heights[0];

               for(int step = 0; step < this.graphWidth; ++step) {
                  this.heights[step] -= step * drift / this.graphWidth;
                  if(this.heights[step] > maxHeight) {
                     maxHeight = this.heights[step];
                  }

                  if(this.heights[step] < minHeight) {
                     minHeight = this.heights[step];
                  }
               }

               int range;
               if((range = maxHeight - minHeight) == 0) {
                  range = 1;
               }

               for(int step = 0; step < this.graphWidth; ++step) {
                  this.heights[step] = this.heights[step] * 7 / range;
               }

               // With statusHeight 45 this is 40 minus the scaled maximum, so the highest point of
               // the graph sits 5 above statusHeight.
               this.baseY = this.statusHeight - maxHeight * 7 / range - 1 - 4;

               for(int index = 0; index < this.skyStarCount; ++index) {
                  // If horizonImage is null this throws, and the catch ends the step.
                  int imageWidth = this.horizonImage.getWidth();
                  // The band between statusHeight and horizonY left under the horizon strip: 121 -
                  // strip height - 45.
                  int freeHeight = this.horizonY - this.horizonImage.getHeight() - this.statusHeight;
                  // Spreads skyStarCount points over three strip widths before wrapping, so they
                  // cover the strip about three times, each with a jitter of randomIndex(10).
                  int posX = (imageWidth * 3 * index / this.skyStarCount + randomIndex(10)) % imageWidth;
                  int posY = this.statusHeight + randomIndex(freeHeight);
                  this.skyStarX[index] = posX;
                  this.skyStarY[index] = posY;
               }

               this.segmentType[0] = 13;
               break;
            case 20:
               if(this.starImage == null) {
                  this.starImage = Image.createImage("/star.png");
               }

               if(this.shadowImage == null) {
                  this.shadowImage = Image.createImage("/car_shadow.png");
               }
               break;
            case 30:
               if(this.boostImage == null) {
                  this.boostImage = Image.createImage("/boost.png");
               }
               break;
            case 40:
               if(this.roadsideImage == null) {
                  this.roadsideImage = Image.createImage("/bush_traficsign.png");
               }
               break;
            case 50:
               if(this.numbersImage == null) {
                  this.numbersImage = Image.createImage("/numbers.png");
               }

               if(this.flameImage == null) {
                  this.flameImage = Image.createImage("/flames.png");
               }

               this.scrollTime = 0;
               this.leftPanTargetX = -4096;
               this.targetPanX = 4096;
               this.textReady = false;
               this.showDuelTitle = true;
               break;
            case 60:
               if(this.mapMarkerImage == null) {
                  this.mapMarkerImage = Image.createImage("/part1_2_mapmarkers.png");
               }
               break;
            case 70:
               if(this.carSprites == null) {
                  this.carSprites = Image.createImage("/playercar.png");
               }

               if(this.currentRound == FINAL_ROUND) {
                  // Absolute value of rivalGapCentis; Integer.MIN_VALUE stays negative, so the loop is
                  // skipped. Each pass advances by 200, so a rivalGapCentis of 45 gives 450 and three
                  // calls.
                  int amount = this.rivalGapCentis;
                  if(amount < 0) {
                     amount = -amount;
                  }

                  if(this.raceLost) {
                     for(int done = 0; done < amount * 10; done += 200) {
                        this.updateCar(200, 1);
                     }
                  }
               }

               this.raceWon = false;
               this.raceLost = false;
               break;
            case 80:
               if(this.countdownImage == null) {
                  this.countdownImage = Image.createImage("/countdown.png");
               }

               if(this.speedBarImage == null) {
                  this.speedBarImage = Image.createImage("/speedbar.png");
               }

               if(this.smokeImage == null) {
                  this.smokeImage = Image.createImage("/smoke.png");
               }
               break;
            case 90:
               this.faceIcons = null;
               this.cursorImage = null;
               if(this.opponentCarImage == null) {
                  this.opponentCarImage = Image.createImage("/car_opponent.png");
               }
               break;
            case 100:
               MusicPlayer.stopPlayer();
         }
      } catch (Exception e) {
      }

   }

   private void releaseImages() {
      this.faceIcons = null;
      this.countdownImage = null;
      this.opponentCarImage = null;
      this.flameImage = null;
      this.speedBarImage = null;
      this.carSprites = null;
      this.horizonImage = null;
      this.starImage = null;
      this.smokeImage = null;
      this.shadowImage = null;
      this.boostImage = null;
      this.mapMarkerImage = null;
      this.cursorImage = null;
   }

   /**
    * Releases what the current state holds, then returns to state 0 with loadProgress 0, so loading
    * restarts from step 0.
    */
   private void gotoState(int newState) {
      switch(this.state) {
         case STATE_SPLASH:
            // Only away from the track list: a second switch to this screen, right before
            // GameMIDlet's own, would hide it mid-fade on MicroEmulator, which queues both.
            if(Display.getDisplay(this.midlet).getCurrent() == this.menu) {
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case STATE_FADOUT:
            MusicPlayer.stopPlayer();
            this.faceIcons = null;
            this.cursorImage = null;
      }

      this.textScrolling = false;
      this.panning = true;
      this.state = 0;
      this.textReady = false;
      this.lineCount = 0;
      this.nextState = newState;
      this.loadProgress = 0;
      this.elapsed = 0;
      this.textHoldTime = 0;
   }

   public final void start() {
      MusicPlayer.stopPlayer();
      this.menuRequested = false;
      this.gameLoaded = false;
      // unlockedLevel is computed once; an exception keeps it at -1, so the next start tries again.
      // Each track with a best time below 300000 overrides unlocked, so the highest such track wins:
      // tracks 0 and 2 give 4, and no track gives 1.
      if(this.unlockedLevel == -1) {
         try {
            int unlocked = 1;

            for(int track = 0; track < 3; ++track) {
               if(this.midlet.hallOfFame.getKey(track, 0) < 300000) {
                  unlocked = track + 2;
               }
            }

            this.unlockedLevel = unlocked;
         } catch (Exception e) {
         }
      }

      this.gotoState(STATE_SPLASH);
      this.isInitialized = false;
      super.start();
   }

   // Cuts one of the three horizon strips out of the horizon image.
   private static Image loadHorizonSlice(int slice) {
      Image result = null;

      try {
         Image source = Image.createImage("/horizon.png");
         int sliceWidth = source.getWidth() / 3;
         result = Image.createImage(sliceWidth, source.getHeight());
         result.getGraphics().drawImage(source, -sliceWidth * slice, 0, 20);
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Also drops horizonImage and faceIcons. Step 0 reloads faceIcons right after this call, and step
    * 10 rebuilds horizonImage.
    */
   private void releaseFireworks() {
      this.particleTimer = null;
      this.particleType = null;
      this.particleX = null;
      this.particleY = null;
      this.particleSpeedX = null;
      this.particleSpeedY = null;
      this.horizonImage = null;
      this.faceIcons = null;
   }

   private static String replaceToken(String text, String search, String replacement) {
      int index = text.indexOf(search);
      if(index >= 0) {
         text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + search.length())).toString();
      }

      return text;
   }
}
