/*
 * Drives the started game's main menu through its command list inside MicroEmulator and checks
 * what each command shows, changes or stores. Every test shares one booted midlet, its menu canvas
 * and its race screen, and the tests run in name order because each starts where the last left the
 * display: c leaves a race loaded, d toggles sound from the race's own list, and g ends the
 * midlet. Reflection reads the screens' private fields, and sleeps or polling loops wait for the
 * game's thread to take up each display change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's commands, run from the command menu of the started game in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static GameMIDlet midlet;
    private static MainMenuScreen menu;
    private static RaceScreen race;

    @BeforeClass
    public static void setUp() throws Exception {
        midlet = Emulator.boot();
        menu = (MainMenuScreen) Emulator.waitFor(midlet, MainMenuScreen.class);
        // Read once here; test b checks that starting a new game shows this same object.
        race = (RaceScreen) Emulator.get(midlet, "gameScreen");
    }

    private static String s(int i) {
        // Labels come from the game's own string table, so no test holds literal menu text.
        return GameMIDlet.getString(i);
    }

    private static ArrayList<String> labels(List list) {
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            labels.add(list.getString(i));
        }
        return labels;
    }

    private static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Shows a form from the command menu, returns its title and text, and goes back with Back. */
    private static String[] form(String command) throws Exception {
        Emulator.choose(menu, command);
        Form form = (Form) Emulator.waitFor(midlet, Form.class);
        // The form's first item holds its whole text.
        String text = ((StringItem) form.get(0)).getText();
        menu.commandAction(BaseMenuCanvas.cmdBack, form);
        // Back returns to the command list the form was chosen from.
        assertSame(Emulator.get(menu, "menuList"), Emulator.waitFor(midlet, List.class));
        return new String[] {form.getTitle(), text};
    }

    /** Waits for the game screen's track list. */
    private static List trackList() throws Exception {
        // Until the race screen builds its list, the menu field reads null and the display may
        // show nothing too, so null is waited out as well; at most 300 × 50 ms, 15 s.
        for (int i = 0; i < 300 && (current() != Emulator.get(race, "menu") || current() == null); i++) {
            Thread.sleep(50);
        }
        return (List) current();
    }

    private static void backToMenu() throws Exception {
        List tracks = trackList();
        // The track list's own Back command, sent to the race screen, leads back to the menu
        // canvas.
        race.commandAction((Command) Emulator.get(race, "backCommand"), tracks);
        assertSame(menu, Emulator.waitFor(midlet, MainMenuScreen.class));
    }

    @Test
    public void a_keyOnTitleOpensLabelledCommandMenu() throws Exception {
        // Test a expects the title canvas on display, as setUp left it.
        assertSame(menu, current());
        menu.keyReleased(Canvas.KEY_NUM5);
        List list = (List) Emulator.waitFor(midlet, List.class);
        // No game is loaded yet, so Continue is not offered.
        assertEquals(Arrays.asList(s(10), s(14) + s(12), s(2), s(1), s(11), s(3)), labels(list));
        // A player reads the list for a moment; the game's loop takes up the list's showing first.
        for (int i = 0; i < 100 && (!menu.isIdle() || (Boolean) Emulator.get(menu, "pendingMenu")); i++) {
            Thread.sleep(20);
        }
        // cmdListBack leaves the command list for the canvas, where cmdBack in form only leaves a
        // form for the list.
        menu.commandAction((Command) Emulator.get(menu, "cmdListBack"), list);
        assertSame(menu, Emulator.waitFor(midlet, MainMenuScreen.class));
    }

    @Test
    public void b_newGameShowsTrackListAndBackReturnsToMenu() throws Exception {
        // Label 10 starts a new game.
        Emulator.choose(menu, s(10));
        assertSame(race, Emulator.waitFor(midlet, RaceScreen.class));
        List tracks = trackList();
        assertEquals(GameMIDlet.getAltString(0), tracks.getTitle());
        // On a fresh board the two later rows share alt string 5; RaceTest sees a win replace the
        // second one with alt string 2.
        assertEquals(Arrays.asList(GameMIDlet.getAltString(1), GameMIDlet.getAltString(5), GameMIDlet.getAltString(5)),
                labels(tracks));
        backToMenu();
    }

    @Test
    public void c_continueResumesTheLoadedRace() throws Exception {
        Emulator.choose(menu, s(10));
        List tracks = trackList();
        // Picks the first track.
        tracks.setSelectedIndex(0, true);
        race.commandAction(List.SELECT_COMMAND, tracks);
        Emulator.waitFor(midlet, RaceScreen.class);
        // A key skips the intro, and once the race screen is up a key starts the countdown.
        for (int i = 0; i < 300 && (Integer) Emulator.get(race, "raceState") == 0; i++) {
            // Pressed and released every 200 ms until raceState leaves 0, for at most 60 s.
            race.keyPressed(Canvas.KEY_NUM5);
            race.keyReleased(Canvas.KEY_NUM5);
            Thread.sleep(200);
        }
        // Five seconds of racing with no steering input, so the player's car, index 0, has moved
        // on.
        Thread.sleep(5000);
        int distance = ((int[]) Emulator.get(race, "carDist"))[0];
        assertTrue(distance > 0);

        // The Menu soft key pauses the race and opens the command menu, now with Continue.
        race.commandAction((Command) Emulator.get(race, "cmdMenu"), race);
        List list = (List) Emulator.waitFor(midlet, List.class);
        // The race is paused while its command list is up.
        assertTrue(race.isIdle());
        // Continue, label 0, now heads the list, where test a's list had none.
        assertEquals(s(0), labels(list).get(0));
        list.setSelectedIndex(0, true);
        race.commandAction(List.SELECT_COMMAND, list);

        assertSame(race, Emulator.waitFor(midlet, RaceScreen.class));
        Thread.sleep(500);
        assertFalse(race.isIdle());
        // State 2 is the one RaceTest steers in while racing; distance growing after the sleep
        // shows the race runs again.
        assertEquals(2, Emulator.get(race, "state"));
        assertTrue(((int[]) Emulator.get(race, "carDist"))[0] > distance);
    }

    @Test
    public void d_soundTogglesRelabelsBothListsAndIsStored() throws Exception {
        // Starts with sound on, so this toggle turns it off: settings[1] becomes 0.
        Emulator.choose(race, s(14) + s(12));
        assertEquals(0, BaseMenuCanvas.settings[1]);
        assertFalse((Boolean) Emulator.get(new MusicPlayer(), "musicEnabled"));
        List list = (List) Emulator.get(race, "menuList");
        assertTrue(labels(list).contains(s(14) + s(13)));
        // The menu canvas relabels its command too, so both lists follow the one setting.
        assertTrue(((java.util.Vector<?>) Emulator.get(menu, "commands")).contains(Emulator.get(menu, "cmdSoundOff")));
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        // Byte 1 of record 1 in AppData holds the stored copy of settings[1].
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();

        // Back to the race, then a new game and Back on the track list lead to the main menu.
        race.commandAction((Command) Emulator.get(race, "cmdListBack"), list);
        Emulator.waitFor(midlet, RaceScreen.class);
        Emulator.choose(race, s(10));
        backToMenu();
        // Toggled back on from the main menu, so later tests run with sound as before.
        Emulator.choose(menu, s(14) + s(13));
        assertEquals(1, BaseMenuCanvas.settings[1]);
        menu.commandAction((Command) Emulator.get(menu, "cmdListBack"), (List) Emulator.get(menu, "menuList"));
        assertSame(menu, Emulator.waitFor(midlet, MainMenuScreen.class));
    }

    @Test
    public void e_bestTimesHelpAndAboutForms() throws Exception {
        String[] best = form(s(2));
        assertEquals(s(2), best[0]);
        for (int track = 0; track < 4; track++) {
            // A fresh board shows each of the four tracks, labels 20 to 23, with the same
            // first-place time, 5:00:00.
            assertTrue(best[1].contains(s(20 + track) + "\n1. 5:00:00\n"));
        }

        DataInputStream help = new DataInputStream(getClass().getResourceAsStream("/cn.hlp"));
        // The help form's text is the first UTF string of the cn.hlp resource.
        assertEquals(Arrays.asList(s(1), help.readUTF()), Arrays.asList(form(s(1))));

        String[] about = form(s(11));
        assertEquals(s(11), about[0]);
        assertTrue(about[1].contains("v1.7.04"));
    }

    @Test
    public void f_platformPauseAndResumeReachTheGame() throws Exception {
        // Pause must leave the menu idle and start must wake it with the game thread still alive,
        // each within 300 ms.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(300);
        assertTrue(menu.isIdle());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(300);
        assertFalse(menu.isIdle());
        assertTrue(((Thread) Emulator.get(midlet, "gameThread")).isAlive());

        // A resume right after a pause leaves one loop running, not two.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(300);
        int loops = 0;
        // Counts GameMIDlet.run frames over all threads; a second loop started beside an
        // unfinished one would make this 2.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals(1, loops);
    }

    @Test
    public void g_exitSavesBestTimesAndEndsTheMidlet() throws Exception {
        // Track 1 gets 83456, a time that reaches the store only if exit saves the board.
        midlet.hallOfFame.insert(1, "", 83456);
        Thread gameThread = (Thread) Emulator.get(midlet, "gameThread");
        // Label 3 exits.
        Emulator.choose(menu, s(3));
        gameThread.join(5000);
        assertFalse(gameThread.isAlive());
        assertFalse(menu.isIdle() || menu.active);
        // A new board of the same shape reads the HallOfFame store, so 83456 here shows that exit
        // wrote it.
        assertEquals(83456, new ScoreBoard("HallOfFame", "aaa", 300000, 4, 1, false).getKey(1, 0));
        // The emulator drops the ended midlet after a moment; waits up to 5 s.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
