import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the two screens from one worker thread, switching between menu (state 0) and game (state
 * 1) only through pendingState so a switch happens between updates, never during one.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    public final void setNewGame(boolean newGame) {
        this.newGame = newGame;
        this.pendingState = 1;
    }

    public final void requestExit() {
        this.exitRequested = true;
    }

    /**
     * Runs once, from the splash thread, before the first newStartApp. Any failure while loading
     * resources or building screens ends the application.
     */
    public void newConstructor() {

        startPending = true;

        currentState = -1;
        exitRequested = false;
        stopped = false;
        pendingState = -1;
        destroying = false;
        paused = false;

        String locale = null;

        try {
            locale = System.getProperty("microedition.locale");
            // A null locale throws here and lands in the empty catch, so locale stays null and the
            // "/cn" resource is used.
            if (locale.length() > 2) {
                locale = locale.substring(0, 2);
            }
        } catch (Exception e) {
        }

        String path = "/cn";
        if (locale != null) {
            // A locale such as "en-US" becomes "/en"; a missing resource for it falls back to
            // "/cn" below.
            path = "/" + locale.toLowerCase();
        }
        InputStream stream;
        String hlpText;
        DataInputStream dis;
        try {
            stream = getClass().getResourceAsStream(path);
            if (stream == null) {
                stream = getClass().getResourceAsStream("/cn");
            }
            dis = new DataInputStream(stream);
            // The string table begins with a signed byte count, so it holds at most 127 entries.
            strings = new String[dis.readByte()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dis.readUTF();
            }
            stream.close();

            stream = getClass().getResourceAsStream(path + ".hlp");
            if (stream == null) {
                stream = getClass().getResourceAsStream("/cn.hlp");
            }
            dis = new DataInputStream(stream);
            hlpText = dis.readUTF();
            stream.close();
            
            try {
                // Failing to open the score board is tolerated; the menu then receives a null
                // hallOfFame.
                this.hallOfFame = new ScoreBoard("HallOfFame", "aaa", 300000, 4, 1, false);
            } catch (Throwable tx) {
                this.hallOfFame = null;
            }

            display = Display.getDisplay(this);

            menuScreen = new MainMenuScreen();
            menuScreen.setMidlet(this);
            menuScreen.setHelpText(hlpText);
            menuScreen.hallOfFame = hallOfFame;
            menuScreen.initMenu(null);
            menuScreen.setCommandListener(menuScreen);

            gameScreen = new RaceScreen();
            gameScreen.setMidlet(this);
            gameScreen.initMenu(null);
            // The game screen reports its commands to the menu screen, so a single listener
            // handles commands from both.
            gameScreen.setCommandListener(menuScreen);

            MusicPlayer.init(this);
            menuScreen.setView(gameScreen);

            BaseMenuCanvas.setContinueOffered(gameScreen.isGameLoaded());
        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
            return;
        }
    }

    protected void startApp() {
        MyBilling.newStartApp();
    }

    protected void pauseApp() {
        MyBilling.newPauseApp();
    }

    protected void destroyApp(boolean unconditional) {
        MyBilling.newDestroyApp(unconditional);
    }

    public void newStartApp() {
        // Runs each time the application is started or resumed from the paused state.
        try {
            destroying = false;
            paused = false;
            stopped = false;

            // On the first start only the menu is shown. Later resumes restart whichever screen
            // was current when the pause happened.
            if (startPending) {
                menuScreen.start();
                display.setCurrent(menuScreen);

                pendingState = -1;
                currentState = 0;
                startPending = false;
            } else if (currentState == 0) {
                menuScreen.restart();
            } else {
                gameScreen.restart();
            }

            // Pausing waits out the loop and clears gameThread, so each resume starts a new loop
            // thread.
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyDestroyed();
        }
    }

    public void newPauseApp() {
        // Runs each time while the application is paused in the background.

        paused = true;

        // The running loop sees paused, leaves its while loop and pauses the current screen. It
        // is waited out before the reference is dropped, so a quick resume can't start a second
        // loop beside it.
        try {
            if (gameThread != null) {
                gameThread.join();
            }
        } catch (Exception e) {
        }
        gameThread = null;
    }

    public void newDestroyApp(boolean unconditional) {
        // Runs while shutting down the application.

        // Tells run() not to call notifyDestroyed, because the platform is already destroying the
        // application. It is set before exitRequested, which the loop may see at once.
        destroying = true;
        exitRequested = true;

        try {
            if (gameThread != null) {
                // join waits for the loop to stop the screens.
                gameThread.join();
            }
        } catch (Exception e) {
        }
    }

    public static String getString(int idx) {
        return strings[idx];
    }

    public static String getAltString(int idx) {
        // The alternate strings begin at offset 24 in the table, so the table must hold at least
        // idx + 25 entries.
        return strings[idx + 24];
    }

    private static String[] strings;
    private Display display;
    private RaceScreen gameScreen;
    private MainMenuScreen menuScreen;
    public ScoreBoard hallOfFame;
    private int currentState;
    // Screen to switch to on the next loop pass: 0 menu, 1 game, -1 none.
    private volatile int pendingState;
    private volatile boolean exitRequested;
    private boolean stopped;
    private boolean newGame;
    private volatile boolean destroying;
    private volatile boolean paused;
    private Thread gameThread;
    private boolean startPending;

    /**
     * Only the splash loader is set up here. Real setup waits until newConstructor is called after
     * the splash.
     */
    public GameMIDlet() {
        MyBilling.init(this);
    }

    public void run() {
        boolean lastGameLoaded = gameScreen.isGameLoaded();
        // The loop runs until an exit stops it or a pause ends this thread. Screens are paused or
        // hidden after it leaves.
        while (!stopped && !paused) {
            boolean screenDone = false;
            if (currentState == 0) {
                menuScreen.update();
                screenDone = menuScreen.isFinished();
                // A finished menu moves to the game unless another switch is already queued.
                if (screenDone && pendingState == -1) {
                    pendingState = 1;
                }
            } else if (currentState == 1) {
                gameScreen.update();
                screenDone = gameScreen.isMenuRequested();
                if (screenDone && pendingState == -1) {
                    pendingState = 0;
                }
            }

            // A queued switch takes priority. Otherwise only a change in whether a game is loaded is
            // passed on to the menus.
            if (screenDone || pendingState != -1) {


                switch (pendingState) {
                    case 1:
                        BaseMenuCanvas.setContinueOffered(true);
                        menuScreen.stop();

                        currentState = 1;
                        // A new game stops the one still running and opens the track list. Continue
                        // resumes the game, or reopens the track list it was left from.
                        if (newGame) {
                            if (!gameScreen.isMenuRequested() && !startPending) {
                                gameScreen.stop();
                            }
                            gameScreen.repaint();
                            gameScreen.start();
                        } else if (gameScreen.isMenuRequested()) {
                            gameScreen.start();
                        } else {
                            gameScreen.restart();
                        }
                        display.setCurrent(gameScreen);

                        startPending = false;
                        break;

                    case 0:
                        // Asking for the menu while it is already shown does nothing.
                        if (currentState != 0) {
                            currentState = 0;
                            if (gameScreen.isMenuRequested() && !gameScreen.isGameLoaded()) {
                                gameScreen.stop();
                            } else if (!gameScreen.isIdle()) {
                                gameScreen.pause();
                            }
                            BaseMenuCanvas.setContinueOffered(gameScreen.isGameLoaded());
                            menuScreen.start();
                            menuScreen.restartTimer();

                            try {
                                // Every return to the menu saves scores. A null board or a save
                                // failure is ignored.
                                hallOfFame.save();
                            } catch (Exception e) {
                            }

                            display.setCurrent(menuScreen);
                        }
                        break;
                }
                // The queued switch is consumed whether or not it changed anything.
                pendingState = -1;
            } else if (lastGameLoaded != gameScreen.isGameLoaded()) {
                lastGameLoaded = gameScreen.isGameLoaded();
                BaseMenuCanvas.setContinueOffered(lastGameLoaded);
            }

            if (exitRequested) {
                if (currentState == 0) {
                    menuScreen.stop();
                } else {
                    gameScreen.stop();
                }
                stopped = true;
            }
        }

        if (stopped) {
            gameScreen.onHide();
            menuScreen.onHide();
            // notifyDestroyed is skipped when newDestroyApp started the exit, so the platform is
            // not notified twice.
            if (!destroying) {
                notifyDestroyed();
            }
        }

        if (paused) {
            if (currentState == 0) {
                menuScreen.pause();
            } else {
                gameScreen.pause();
            }
        }
    }
}
