import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Boots GameMIDlet in MicroEmulator, headless, in this JVM, with record stores in memory. */
final class Emulator {

    /**
     * With the system class loader the game shares the test's classes, so the result casts to
     * GameMIDlet and tests read its fields directly.
     */
    static GameMIDlet boot() throws InterruptedException {
        return (GameMIDlet) start(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
    }

    /**
     * Starts GameMIDlet anew on the record stores of the running emulator, as a phone does on the
     * next start. Its classes load afresh, so the test reads it through reflection.
     */
    static MIDlet restart() throws InterruptedException {
        // Taken before the new start and set back after it, so the new run meets the records of
        // the old one.
        RecordStoreManager stores = ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager();
        MIDlet midlet = start(new String[] {"--rms", "memory", "GameMIDlet"});
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        return midlet;
    }

    private static MIDlet start(String[] args) throws InterruptedException {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        // Up to 10 s for a MIDlet other than the old one; matched by class name, since after a
        // restart its class is not the test's GameMIDlet.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == old
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet")); i++) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the display shows a screen of this type, at most 15 s, and returns it. */
    static Displayable waitFor(MIDlet midlet, Class<?> type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // On timeout the current screen is returned anyway, so the caller's cast is what fails.
        for (int i = 0; i < 300 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    /** Opens the screen's command menu and picks the command with this label, as a player does. */
    static void choose(BaseMenuCanvas screen, String label) throws Exception {
        screen.showMenu();
        List list = (List) get(screen, "menuList");
        // Up to 2 s for the command list to show.
        for (int i = 0; i < 100 && Display.getDisplay(screen.midlet).getCurrent() != list; i++) {
            Thread.sleep(20);
        }
        // A player reads the list for a moment; the game's loop takes up the list's showing first.
        Thread.sleep(200);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                screen.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /**
     * getDeclaredField sees one class only, so superclasses are walked; the lowest declaration of
     * the name wins.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
