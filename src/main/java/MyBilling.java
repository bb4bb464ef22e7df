/*
 * Shows a logo on a full-screen canvas before the game is built, then hands control to GameMIDlet.
 * GameMIDlet routes its lifecycle calls through the static methods here. Until initialized is set,
 * start shows the logo and starts this thread, pause does nothing, and destroy only sets
 * destroyed, which ends the thread's loop. The thread paints, waits about 1.1 seconds, then sets
 * initialized and runs the game's newConstructor and newStartApp itself. After that, lifecycle
 * calls pass straight to the game.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyBilling extends Canvas implements Runnable {

    /**
     * 0 shows the logo; 57 triggers the handover to the game.
     */
    private static byte splashState = 0;
    private static MyBilling instance;
    private static boolean destroyed = false;
    private static boolean initialized;
    private static Image logoImage;
    private static GameMIDlet midlet;

    public MyBilling() {
    }

    /**
     * Called from the GameMIDlet constructor. An IOException while loading the logo is ignored.
     */
    public static void init(GameMIDlet mid) {
        try {
            logoImage = Image.createImage("/__logo.png");
        } catch (IOException ex) {
        }

        initialized = false;
        instance = new MyBilling();
        instance.setFullScreenMode(true);
        midlet = mid;
    }

    public static void newDestroyApp(boolean unconditional) {
        destroyed = true;
        if (initialized) {
            midlet.newDestroyApp(unconditional);
        }
    }

    public static void newPauseApp() {
        if (initialized) {
            midlet.newPauseApp();
        }
    }

    public static void newStartApp() {
        if (initialized) {
            midlet.newStartApp();
        } else {
            Display.getDisplay(midlet).setCurrent(instance);
            new Thread(instance).start();
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);

        switch (splashState) {
            case 0: {
                g.drawImage(logoImage, 0, 0, 0);
                break;
            }
        }
    }

    public void run() {
        while (destroyed == false) {
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(100);
            } catch (Throwable ex) {
            }

            try {
                // A failure in one step is swallowed, so the loop keeps running.
                switch (splashState) {
                    case 0:
                        try {
                            Thread.sleep(1000);
                            splashState = 57;
                        } catch (Exception ex2) {
                        }
                        break;

                    case 57:
                        // Setting destroyed here ends this loop. initialized passes later lifecycle
                        // calls on to the game.
                        destroyed = true;
                        // Drops the logo and the canvas so their memory can be reclaimed before
                        // the game loads.
                        instance = null;
                        logoImage = null;
                        System.gc();
                        initialized = true;
                        midlet.newConstructor();
                        midlet.newStartApp();
                        break;
                }
            } catch (Throwable ex3) {
            }
        }

        repaint();
        serviceRepaints();

        if (!destroyed) {
            initialized = true;
            midlet.newConstructor();
            midlet.newStartApp();
        } else {
            // After the handover the thread stays here, waking once a second.
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable ex) {
                }
            }
        }
    }
}
