import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The sound setting and the best times survive the platform's destroy and a new start. */
public class RestartTest {

    @Test
    public void soundSettingAndBestTimeSurviveANewStart() throws Exception {
        GameMIDlet midlet = Emulator.boot();
        MainMenuScreen menu = (MainMenuScreen) Emulator.waitFor(midlet, MainMenuScreen.class);
        // Sound off, so settings[1] becomes 0.
        Emulator.choose(menu, GameMIDlet.getString(14) + GameMIDlet.getString(12));
        // 83456 ms on track 2, faster than the default.
        midlet.hallOfFame.insert(2, "", 83456);
        Thread gameThread = (Thread) Emulator.get(midlet, "gameThread");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // Checked right after destroyApp, so destroy waits for the game thread to end.
        assertFalse(gameThread.isAlive());

        MIDlet next = Emulator.restart();
        // The game screen is built after the board and the menu's stored settings are read.
        for (int i = 0; i < 100 && Emulator.get(next, "gameScreen") == null; i++) {
            Thread.sleep(50);
        }
        Object board = Emulator.get(next, "hallOfFame");
        assertEquals(83456, board.getClass().getMethod("getKey", int.class, int.class).invoke(board, 2, 0));
        // Loaded through the new MIDlet's class loader, whose copy of the class holds the settings
        // read at start.
        Field settings = next.getClass().getClassLoader().loadClass("BaseMenuCanvas").getDeclaredField("settings");
        settings.setAccessible(true);
        assertEquals(0, ((byte[]) settings.get(null))[1]);
    }
}
