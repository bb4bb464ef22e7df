import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas that provides frame timing, pause and resume, and an off-screen command list shown
 * as a List menu.
 */
public class BaseMenuCanvas extends Canvas implements CommandListener {

    private boolean idle;
    protected GameMIDlet midlet;
    boolean active;
    private int[] timers;
    private int lastValue;
    private int timerIndex;
    private int interval;
    private int maxDelta;
    private int accumulated;
    static Command cmdStart;
    static Command cmdOption;
    static Command cmdQuit;
    static Command cmdHelp;
    static Command cmdBack;
    static Command cmdSettings;
    static Command cmdSoundOn;
    static Command cmdSoundOff;
    static Command cmdInfo;
    private static Command cmdMenuExit;
    static byte[] settings = {1, 1, 1};
    private byte lastSetting;
    private static boolean soundOn;
    private List menuList;
    private Vector commands;
    private Command cmdSelect;
    private Command cmdList;
    private CommandListener listener;
    private static boolean pendingRedraw;
    private static boolean pendingExit;
    private long lastTime;
    private boolean promptShown;
    private boolean activated;
    private int promptCount;
    private int lastKey;
    private int repeatLimit;

    public BaseMenuCanvas() {
        idle = true;
        active = false;
        timers = new int[5];
        lastValue = 20;
        maxDelta = 500;
        interval = 20;
        promptShown = false;
        // The activation record is read once, when the screen is built.
        activated = ActivationChecker.loadRecord();
        promptCount = 0;
        repeatLimit = 5;
    }

    public final void setMidlet(GameMIDlet m) {
        midlet = m;
    }

    public void initMenu(Object object) {
        cmdSelect = new Command(GameMIDlet.getString(5), Command.BACK, 2);
        menuList = new List("\u70c8\u706b\u6218\u8f66 2", List.IMPLICIT);
        menuList.addCommand(cmdSelect);
        cmdList = new Command(GameMIDlet.getString(19), Command.OK, 2);
        menuList.addCommand(cmdList);
        menuList.setCommandListener(this);
        commands = new Vector();

        // Shared commands and stored settings load only for the first instance. Later screens
        // reuse the static commands.
        if (cmdStart == null) {
            try {
                RecordStore rs = (RecordStore.openRecordStore("AppData", true));

                // An empty store is given the default settings as record 1. Otherwise record 1
                // replaces the defaults.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(settings, 0, settings.length);
                } else {
                    settings = rs.getRecord(1);
                }

                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MusicPlayer.setMusicEnabled(settings[1] == 1);
            lastSetting = settings[1];
            new Command(GameMIDlet.getString(4), Command.OK, 1);
            cmdBack = new Command(GameMIDlet.getString(5), Command.BACK, 2);
            cmdOption = new Command(GameMIDlet.getString(0), Command.SCREEN, 1);
            cmdStart = new Command(GameMIDlet.getString(10), Command.SCREEN, 2);
            cmdInfo = new Command(GameMIDlet.getString(2), Command.SCREEN, 5);
            cmdQuit = new Command(GameMIDlet.getString(1), Command.SCREEN, 6);
            cmdSoundOn = new Command(GameMIDlet.getString(14) + GameMIDlet.getString(12), Command.SCREEN, 3);
            cmdSoundOff = new Command(GameMIDlet.getString(14) + GameMIDlet.getString(13), Command.SCREEN, 3);
            cmdSettings = new Command(GameMIDlet.getString(11), Command.SCREEN, 7);
            cmdHelp = new Command(GameMIDlet.getString(3), Command.EXIT, 8);
            cmdMenuExit = new Command(GameMIDlet.getString(18), Command.SCREEN, 1);
        }

        super.addCommand(cmdMenuExit);
        this.addCommand(cmdStart);
        this.addCommand(cmdQuit);
        this.addCommand(cmdInfo);

        if (settings[1] == 1) {
            this.addCommand(cmdSoundOn);
        } else {
            this.addCommand(cmdSoundOff);
        }
        lastSetting = settings[1];

        if (cmdSettings != null) {
            this.addCommand(cmdSettings);
        }

        this.addCommand(cmdHelp);
    }

    public void paintContent(Graphics g) {
    }

    public void onPointer(int keyCode, int gameAction) {
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    public void start() {
        syncCommands();
        active = true;
        idle = false;

        accumulated = 0;
        timerIndex = 0;
        // Each timers[j] is raised (j+1) times by interval, giving staggered sums so the moving
        // average starts near interval.
        for (int i = timers.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                timers[j] += interval;
            }
        }

        lastValue = interval;
        lastTime = System.currentTimeMillis();
    }

    public void pause() {
        if (!this.idle) {
            idle = true;
        }
    }

    public void restart() {
        idle = false;
        active = true;

        syncCommands();
        lastTime = System.currentTimeMillis();
    }

    public void stop() {
        active = false;
        idle = false;
    }

    public void onHide() {
    }

    public static void saveSettings() {
        try {
            RecordStore rs;
            // The store is opened without create, so this only works after initMenu has created
            // "AppData".
            rs = RecordStore.openRecordStore("AppData", false);
            rs.setRecord(1, settings, 0, settings.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTick(int elapsed) {
    }

    public final boolean isIdle() {
        return this.idle;
    }

    public void paint(Graphics g) {
        if (active) {
            paintContent(g);
        } else {
            if (Display.getDisplay(midlet).isColor()) {
                g.setColor(0, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected void keyPressed(int keyCode) {

        lastKey = keyCode;

        // Negative codes other than the soft keys are mapped to game actions.
        if (lastKey != -6 && lastKey != -7 && lastKey != -6 && lastKey != -7 && lastKey < 0) {
            lastKey = getGameAction(lastKey);
        }
        onPointer(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        getGameAction(keyCode);
    }

    public void hideNotify() {
        if (active && !this.idle) {
            pendingRedraw = true;
        }
    }

    public void showNotify() {
        if (active && this.idle) {
            restart();
        }
    }

    public final void update() {
        try {
            if (!idle) {
                long time = System.currentTimeMillis();
                int delta = (int) (time - lastTime);

                // A long stall is capped at maxDelta (500 ms), so one frame never advances time by
                // more than that.
                if (delta > maxDelta) {
                    delta = maxDelta;
                }

                accumulated += delta;

                for (int timerIter = 0; timerIter < timers.length; timerIter++) {
                    timers[timerIter] += delta;
                }

                // Average frame time over the last timers.length frames.
                int average = timers[timerIndex] / timers.length;
                timers[timerIndex] = 0;
                timerIndex = ++timerIndex % timers.length;
                lastValue = average;
                lastTime = time;
                onTick(lastValue);

                Display display;
                if ((display = Display.getDisplay(midlet)).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                }

                // Each frame takes at least interval, as the display's refresh did on a phone.
                long left = interval - (System.currentTimeMillis() - time);
                if (left > 0) {
                    Thread.sleep(left);
                }
            } else {
                Thread.sleep(10);
            }
            Thread.yield();

            // An exit or redraw request pauses the screen first. A redraw request then opens the
            // command menu.
            if (pendingExit) {
                if (!idle) {
                    pause();
                }
                pendingExit = false;
            }
            if (pendingRedraw) {
                if (!idle) {
                    pause();
                }
                showMenu();
                pendingRedraw = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void syncCommands() {
        // Swaps the sound label in place so the menu keeps its position when the stored setting
        // has changed.
        if (lastSetting != settings[1]) {
            if (lastSetting == 1) {
                swapCommand(cmdSoundOn, cmdSoundOff);
            } else {
                swapCommand(cmdSoundOff, cmdSoundOn);
            }
            lastSetting = settings[1];
        }

        // cmdOption appears only while sound is on.
        if (!soundOn) {
            removeCommand(cmdOption);
        }
        if (!soundOn) {
            return;
        }
        addCommand(cmdOption);
    }

    public static void setSoundOn(boolean isSoundOn) {
        soundOn = isSoundOn;
    }

    /**
     * Commands are kept only in this list instead of the canvas, so showMenu can show them in a
     * List. Duplicates are ignored, and equal priorities keep their insertion order.
     */
    public void addCommand(Command command) {
        if (commands.contains(command)) {
            return;
        }

        // Keep the list sorted by command priority.
        int insertAt = -1;
        for (int index = 0; index < commands.size(); index++) {
            Command existing;
            if ((existing = (Command) commands.elementAt(index)).getPriority() > command.getPriority()) {
                insertAt = index;
                break;
            }
        }
        if (insertAt == -1) {
            commands.addElement(command);
            return;
        } else {
            commands.insertElementAt(command, insertAt);
            return;
        }
    }

    private void swapCommand(Command oldCommand, Command newCommand) {
        int found = -1;
        for (int index = 0; index < commands.size(); index++) {
            if (commands.elementAt(index) == oldCommand) {
                found = index;
                break;
            }
        }

        if (found == -1) {
            return;
        }
        commands.setElementAt(newCommand, found);

        // The List is changed only when it is filled, because found indexes the same order as the
        // List.
        if (menuList.size() > 0) {
            menuList.set(found, newCommand.getLabel(), null);
        }
    }

    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    public void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        listener = commandListener;
    }

    public final synchronized void showMenu() {
        if (!activated) {
            promptShown = false;
        }

        Display display;
        // Nothing is rebuilt if the menu is already showing.
        if ((display = Display.getDisplay(midlet)).getCurrent() == menuList) {
            return;
        }
        syncCommands();

        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }

        for (int index = 0; index < commands.size(); index++) {
            menuList.append(((Command) commands.elementAt(index)).getLabel(), null);
        }
        display.setCurrent(menuList);
    }

    public void onBack() {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (cmdMenuExit == command) {
            pendingExit = true;
            pendingRedraw = true;
        }

        // Choosing an entry forwards the matching command to the listener. The back command
        // returns to the canvas and empties the List.
        if ((displayable == menuList && (command == List.SELECT_COMMAND
                || command == cmdList))
                || command == cmdSelect) {
            if (command != cmdSelect) {
                listener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
            } else {
                onBack();
                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            }
        }
    }
}
