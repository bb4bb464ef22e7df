import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Plays the game from the track list inside MicroEmulator. Once the track list shows, the game's
 * loop is paused and the test steps onTick and paints each frame itself, as the loop does, with
 * frames of 50 ms.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    private static GameMIDlet midlet;
    private static RaceScreen race;
    private static Image frame;

    @BeforeClass
    public static void setUp() throws Exception {
        midlet = Emulator.boot();
        // 176 by 208 off-screen image that paint draws into in place of the screen.
        frame = Image.createImage(176, 208);
        MainMenuScreen menu = (MainMenuScreen) Emulator.waitFor(midlet, MainMenuScreen.class);
        Emulator.choose(menu, GameMIDlet.getString(10));
        race = (RaceScreen) Emulator.waitFor(midlet, RaceScreen.class);
        // State 3 is the track list; no time limit, so a game that never reaches it hangs here.
        while (state() != 3) {
            Thread.sleep(20);
        }
        // The paused loop no longer ticks, so only this test calls onTick from here on.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        while (!race.isIdle()) {
            Thread.sleep(20);
        }
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get(race, "state");
    }

    private static int value(String name) throws Exception {
        return (Integer) Emulator.get(race, name);
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Emulator.get(race, name);
    }

    private static void key(int code) {
        race.keyPressed(code);
        race.keyReleased(code);
    }

    /** Steps the game by ms, a painted frame each 50 ms. */
    private static void drive(int ms) throws Exception {
        // ms is taken in steps of 50: drive(1) runs one frame, drive(0) none.
        for (int t = 0; t < ms; t += 50) {
            tick();
            race.paint(frame.getGraphics());
        }
    }

    /** Steps the game by one frame, unpainted; while racing, steers toward the middle. */
    private static void tick() throws Exception {
        // Only while racing past the countdown; outside ±1500 the key toward the middle is held,
        // inside neither.
        if (state() == 2 && value("raceState") == 2) {
            int x = ints("carPosX")[0];
            race.keyReleased(Canvas.KEY_NUM1);
            race.keyReleased(Canvas.KEY_NUM3);
            if (x > 1500) {
                race.keyPressed(Canvas.KEY_NUM1);
            } else if (x < -1500) {
                race.keyPressed(Canvas.KEY_NUM3);
            }
        }
        race.onTick(50);
    }

    private static void pickTrack(int index) throws Exception {
        List list = (List) Emulator.get(race, "menu");
        // The track list shows once the display has taken up the switch that paint asked for.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != list; i++) {
            Thread.sleep(50);
        }
        list.setSelectedIndex(index, true);
        race.commandAction(List.SELECT_COMMAND, list);
    }

    /** Waits out the loading screen, starts the race with a key and drives to the results. */
    private static void race(boolean slowRival) throws Exception {
        start(slowRival);
        toResults();
    }

    private static void toResults() throws Exception {
        // At most 4000 frames, 200 s of game time.
        for (int i = 0; i < 4000 && state() != 4; i++) {
            drive(50);
        }
        assertEquals(4, state());
    }

    private static void start(boolean slowRival) throws Exception {
        // At most 600 frames, 30 s, for the loading screen.
        for (int i = 0; i < 600 && state() != 2; i++) {
            drive(50);
        }
        assertEquals(2, state());
        key(Canvas.KEY_NUM0);
        drive(5000);
        assertEquals(2, value("raceState"));
        if (slowRival) {
            // Set up for a win: the rival's top speed is cut to a quarter.
            ints("maxSpeed")[1] = 4096;
        }
    }

    @Test
    public void a_raceFromTrackListToResults() throws Exception {
        pickTrack(0);
        // State 1 is the intro, which a key skips.
        drive(1000);
        assertEquals(1, state());
        key(Canvas.KEY_NUM0);
        for (int i = 0; i < 600 && state() != 2; i++) {
            drive(50);
        }
        // Before a key the cars wait; a key starts the countdown, and the clock runs after it.
        drive(1000);
        assertEquals(0, value("raceState"));
        assertEquals(0, ints("carDist")[0]);
        key(Canvas.KEY_NUM0);
        drive(5000);
        assertTrue(ints("carDist")[0] > 0);
        assertTrue(value("millis") + value("seconds") > 0);

        race.keyPressed(Canvas.KEY_NUM3);
        int x = ints("carPosX")[0];
        race.onTick(50);
        race.onTick(50);
        race.onTick(50);
        assertTrue(ints("carPosX")[0] > x);
        race.keyReleased(Canvas.KEY_NUM3);

        // Braking against the road's edge stops the car; it does not roll backwards.
        race.keyPressed(Canvas.KEY_NUM1);
        // Held left until carPosX reaches the edge at -16384, at most 200 frames.
        for (int i = 0; i < 200 && ints("carPosX")[0] > -16384; i++) {
            race.onTick(50);
        }
        // Key 5 brakes while key 1 still presses against the edge.
        race.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 100; i++) {
            race.onTick(50);
            assertTrue(ints("carSpeed")[0] >= 0);
        }
        assertEquals(0, ints("carSpeed")[0]);
        race.keyReleased(Canvas.KEY_NUM1);
        race.keyReleased(Canvas.KEY_NUM5);

        for (int i = 0; i < 4000 && state() != 4; i++) {
            drive(50);
        }
        assertEquals(4, state());
        // The player's car finished, ending round 1.
        assertEquals(1, ints("carFinished")[0]);
        assertEquals(1, value("currentRound"));
    }

    @Test
    public void b_roundTwoWinUnlocksNextTrackAndSavesBestTime() throws Exception {
        // A key on the results screen starts round 2.
        key(Canvas.KEY_NUM0);
        drive(500);
        assertEquals(2, value("currentRound"));
        start(true);
        // The finish is flagged in a frame whose paint a lightning flash skips; the result stays
        // as it was taken at the line.
        tick();
        for (int i = 0; i < 4000 && value("messageTimer") != -3; i++) {
            race.paint(frame.getGraphics());
            tick();
        }
        assertEquals(-3, value("messageTimer"));
        // messageTimer at -3 marks the finish; one more tick must leave the gap as taken.
        int gap = value("rivalGapCentis");
        tick();
        assertEquals(gap, value("rivalGapCentis"));
        toResults();
        assertTrue((Boolean) Emulator.get(race, "raceWon"));
        // Winning round 2 of the first track opens the second.
        assertEquals(2, value("unlockedLevel"));
        // Best time for track index 0 is this race's time and beats the 300000 default.
        assertEquals(race.getRaceTime(), midlet.hallOfFame.getKey(0, 0));
        assertTrue(race.getRaceTime() < 300000);

        drive(500);
        key(Canvas.KEY_NUM0);
        drive(500);
        assertEquals(3, state());
        List list = (List) Emulator.get(race, "menu");
        // Entry 1 now names the open second track; entry 2 stays locked.
        assertEquals(GameMIDlet.getAltString(2), list.getString(1));
        assertEquals(GameMIDlet.getAltString(5), list.getString(2));
    }

    @Test
    public void c_trackThreeWinShowsFinaleThenTrackList() throws Exception {
        // Set directly so the third track can be picked without winning the second.
        Emulator.set(race, "unlockedLevel", 3);
        pickTrack(2);
        race(true);
        // Track 3 races in the rain.
        assertTrue((Boolean) Emulator.get(race, "isRaining"));
        drive(500);
        key(Canvas.KEY_NUM0);
        race(true);
        // Winning the third track opens the fourth.
        assertEquals(4, value("unlockedLevel"));
        drive(500);
        key(Canvas.KEY_NUM0);
        drive(500);
        assertEquals(5, state());
        // A key goes back only after 2 s of the finale.
        key(Canvas.KEY_NUM0);
        assertEquals(5, state());
        drive(2000);
        key(Canvas.KEY_NUM0);
        drive(500);
        assertEquals(3, state());
        // All four tracks listed after the finale.
        assertEquals(4, ((List) Emulator.get(race, "menu")).size());
    }

    @Test
    public void d_trackFourEndsTheGameInTheMainMenu() throws Exception {
        pickTrack(3);
        // The rival keeps full speed; the fourth track ends the game whether won or not.
        race(false);
        drive(500);
        key(Canvas.KEY_NUM0);
        race(false);
        drive(500);
        key(Canvas.KEY_NUM0);
        assertTrue(race.isMenuRequested());
        // The menu request is taken up on the next start, which shows the main menu with no game
        // loaded.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(Emulator.get(midlet, "menuScreen"), Emulator.waitFor(midlet, MainMenuScreen.class));
        assertFalse(race.isGameLoaded());
    }
}
