/*
 * Base canvas for the game's screens. update runs one frame: it measures the elapsed time, smooths
 * it over five frames, passes it to onTick, then repaints and sleeps so the frame lasts at least
 * the set interval. Commands are kept in a Vector sorted by priority rather than on the Canvas
 * itself; only cmdMenu is attached natively, and showMenu lists the others in an implicit List
 * whose picks go to the registered listener. The commands, the settings bytes and the pending
 * flags are static, so every subclass shares them. GameMIDlet's loop calls update over and over
 * and switches screens with start, pause, restart and stop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseMenuCanvas extends Canvas implements CommandListener {

    /**
     * True while update only sleeps. start and restart clear it, pause sets it, and stop clears it
     * as well.
     */
    private boolean idle;
    protected GameMIDlet midlet;
    /**
     * When false, paint fills the screen with a plain color instead of calling paintContent.
     */
    boolean active;
    /**
     * Rolling sums of frame deltas. Each slot is reset once every timers.length frames, so the
     * slot read in update holds the sum of the last five deltas.
     */
    private int[] timers;
    private int averageDelta;
    private int timerIndex;
    /**
     * Minimum frame length in milliseconds; it is also used to seed the timers in start.
     */
    private int interval;
    /**
     * Caps one frame's delta, so a long stall does not feed a huge step into onTick.
     */
    private int maxDelta;
    private int accumulated;
    static Command cmdNewGame;
    static Command cmdContinue;
    static Command cmdHelp;
    static Command cmdExit;
    static Command cmdBack;
    static Command cmdAbout;
    static Command cmdSoundOn;
    static Command cmdSoundOff;
    static Command cmdBestTimes;
    private static Command cmdMenu;
    /**
     * Stored as record 1 of the AppData record store. Here only index 1 is read: 1 means music is
     * on.
     */
    static byte[] settings = {1, 1, 1};
    /**
     * Value of settings[1] when the sound command was last placed, so syncCommands can tell
     * whether it must be swapped.
     */
    private byte lastSetting;
    private static boolean continueOffered;
    private List menuList;
    /**
     * Commands in menu order, by ascending priority. Its indices match the rows of menuList while
     * the menu is shown.
     */
    private Vector commands;
    private Command cmdListBack;
    private Command cmdListSelect;
    private CommandListener listener;
    /**
     * Set from event callbacks and handled by update on the loop thread.
     */
    private static boolean pendingMenu;
    private static boolean pendingPause;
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
        averageDelta = 20;
        maxDelta = 500;
        interval = 20;
        promptShown = false;
        activated = ActivationChecker.loadRecord();
        promptCount = 0;
        repeatLimit = 5;
    }

    public final void setMidlet(GameMIDlet m) {
        midlet = m;
    }

    /**
     * Builds this canvas's own List and command Vector. The first call across all instances also
     * loads the settings and creates the shared commands.
     */
    public void initMenu(Object object) {
        cmdListBack = new Command(GameMIDlet.getString(5), Command.BACK, 2);
        menuList = new List("\u70c8\u706b\u6218\u8f66 2", List.IMPLICIT);
        menuList.addCommand(cmdListBack);
        cmdListSelect = new Command(GameMIDlet.getString(19), Command.OK, 2);
        menuList.addCommand(cmdListSelect);
        menuList.setCommandListener(this);
        commands = new Vector();

        // cmdNewGame is null only before the first call, so the record store is read once per run.
        if (cmdNewGame == null) {
            try {
                RecordStore rs = RecordStore.openRecordStore("AppData", true);

                // An empty store gets the defaults as record 1, which saveSettings later
                // overwrites.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(settings, 0, settings.length);
                } else {
                    // Record IDs start at 1, so this reads the record that an earlier run added.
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
            cmdContinue = new Command(GameMIDlet.getString(0), Command.SCREEN, 1);
            cmdNewGame = new Command(GameMIDlet.getString(10), Command.SCREEN, 2);
            cmdBestTimes = new Command(GameMIDlet.getString(2), Command.SCREEN, 5);
            cmdHelp = new Command(GameMIDlet.getString(1), Command.SCREEN, 6);
            cmdSoundOn = new Command(GameMIDlet.getString(14) + GameMIDlet.getString(12), Command.SCREEN, 3);
            cmdSoundOff = new Command(GameMIDlet.getString(14) + GameMIDlet.getString(13), Command.SCREEN, 3);
            cmdAbout = new Command(GameMIDlet.getString(11), Command.SCREEN, 7);
            cmdExit = new Command(GameMIDlet.getString(3), Command.EXIT, 8);
            cmdMenu = new Command(GameMIDlet.getString(18), Command.SCREEN, 1);
        }

        // Only cmdMenu is attached to the Canvas. The calls below go to the overriding addCommand,
        // which only enters commands in the Vector.
        super.addCommand(cmdMenu);
        this.addCommand(cmdNewGame);
        this.addCommand(cmdHelp);
        this.addCommand(cmdBestTimes);

        // The sound command shows the current state; syncCommands swaps it when settings[1]
        // changes.
        if (settings[1] == 1) {
            this.addCommand(cmdSoundOn);
        } else {
            this.addCommand(cmdSoundOff);
        }
        lastSetting = settings[1];

        if (cmdAbout != null) {
            this.addCommand(cmdAbout);
        }

        this.addCommand(cmdExit);
    }

    public void paintContent(Graphics g) {
    }

    public void onKeyPressed(int keyCode, int gameAction) {
    }

    public void onKeyReleased(int keyCode, int gameAction) {
    }

    /**
     * Resets the frame timing. Slot k of timers gains (5 - k) * interval, as if earlier frames had
     * each taken exactly interval. From zero with interval 20, the slots hold 100, 80, 60, 40 and
     * 20. A first frame of 30 ms then makes slot 0 hold 130, which gives an average of 26.
     */
    public void start() {
        syncCommands();
        active = true;
        idle = false;

        accumulated = 0;
        timerIndex = 0;
        for (int i = timers.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                timers[j] += interval;
            }
        }

        averageDelta = interval;
        lastTime = System.currentTimeMillis();
    }

    public void pause() {
        if (!this.idle) {
            idle = true;
        }
    }

    /**
     * Resumes without reseeding the timers. Resetting lastTime keeps the time spent paused out of
     * the next delta.
     */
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

    /**
     * Opens the store without creating it, so it relies on initMenu having made it. Any failure is
     * only printed.
     */
    public static void saveSettings() {
        try {
            RecordStore rs;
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
        if (lastKey != -6 && lastKey != -7 && lastKey < 0) {
            lastKey = getGameAction(lastKey);
        }
        onKeyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        onKeyReleased(keyCode, getGameAction(keyCode));
    }

    protected void keyRepeated(int keyCode) {
        getGameAction(keyCode);
    }

    /**
     * If the canvas is hidden while running, the menu is queued; the next update pauses and shows
     * it.
     */
    public void hideNotify() {
        if (active && !this.idle) {
            pendingMenu = true;
        }
    }

    public void showNotify() {
        if (active && this.idle) {
            restart();
        }
    }

    /**
     * Called repeatedly by the loop thread. Each call is one frame while running, or a 10 ms sleep
     * while idle.
     */
    public final void update() {
        try {
            if (!idle) {
                long time = System.currentTimeMillis();
                int delta = (int) (time - lastTime);

                // For example, returning after a 3-second gap gives a delta of 500, not 3000.
                if (delta > maxDelta) {
                    delta = maxDelta;
                }

                accumulated += delta;

                for (int timerIter = 0; timerIter < timers.length; timerIter++) {
                    timers[timerIter] += delta;
                }

                // Average frame time over the last timers.length frames.
                int average = timers[timerIndex] / timers.length;
                // The slot just read becomes the newest one and starts summing again from this
                // frame on.
                timers[timerIndex] = 0;
                timerIndex = (timerIndex + 1) % timers.length;
                averageDelta = average;
                lastTime = time;
                onTick(averageDelta);

                // Skips drawing while another Displayable, such as the menu List, is current.
                if (Display.getDisplay(midlet).getCurrent() == this) {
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

            // Because the flags are static, whichever screen's update runs next handles them.
            if (pendingPause) {
                if (!idle) {
                    pause();
                }
                pendingPause = false;
            }
            if (pendingMenu) {
                if (!idle) {
                    pause();
                }
                showMenu();
                pendingMenu = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the Vector in line with the shared state: the sound command's label, and whether
     * Continue is present.
     */
    final void syncCommands() {
        if (lastSetting != settings[1]) {
            // A lastSetting of 1 means cmdSoundOn is in place. Swapping it in the same slot keeps
            // the priority order.
            if (lastSetting == 1) {
                swapCommand(cmdSoundOn, cmdSoundOff);
            } else {
                swapCommand(cmdSoundOff, cmdSoundOn);
            }
            lastSetting = settings[1];
        }

        // cmdContinue appears only while a game is loaded.
        if (!continueOffered) {
            removeCommand(cmdContinue);
        }
        if (!continueOffered) {
            return;
        }
        // addCommand ignores duplicates, so calling this on every start does not add Continue
        // twice.
        addCommand(cmdContinue);
    }

    public static void setContinueOffered(boolean offered) {
        continueOffered = offered;
    }

    /**
     * Overrides Canvas.addCommand so that it only updates the Vector. The new command goes before
     * the first entry with a higher priority, so an equal priority goes after the existing
     * entries. For example, with priorities 1, 2, 5, 6, 7, 8, a priority-3 command lands at index
     * 2.
     */
    public void addCommand(Command command) {
        if (commands.contains(command)) {
            return;
        }

        // Keep the list sorted by command priority.
        int insertAt = -1;
        for (int index = 0; index < commands.size(); index++) {
            if (((Command) commands.elementAt(index)).getPriority() > command.getPriority()) {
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

    /**
     * Replaces the command in place, so the new one keeps the old one's position. If the List is
     * filled, its row at the same index is relabelled too. Does nothing when the old command is
     * absent.
     */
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

        if (menuList.size() > 0) {
            menuList.set(found, newCommand.getLabel(), null);
        }
    }

    /**
     * Removes the command from the Vector only, not from the Canvas.
     */
    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /**
     * The listener is also kept so List picks can be passed on with this canvas as the source.
     */
    public void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        listener = commandListener;
    }

    /**
     * Returns at once if the List is already showing. Otherwise it rebuilds every row from the
     * Vector, so row index equals Vector index, which commandAction relies on.
     */
    public final synchronized void showMenu() {
        if (!activated) {
            promptShown = false;
        }

        Display display = Display.getDisplay(midlet);
        if (display.getCurrent() == menuList) {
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
        // This only queues flags; the pause and the menu follow in update on the loop thread.
        if (cmdMenu == command) {
            pendingPause = true;
            pendingMenu = true;
        }

        if ((displayable == menuList && (command == List.SELECT_COMMAND
                || command == cmdListSelect))
                || command == cmdListBack) {
            if (command != cmdListBack) {
                // The chosen row's index picks the Command from the Vector.
                listener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
            } else {
                onBack();
                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);
                // Emptying the List makes swapCommand skip relabelling rows while the menu is
                // hidden.
                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            }
        }
    }
}
