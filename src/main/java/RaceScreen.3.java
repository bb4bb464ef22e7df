import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Most counters are in milliseconds, fed by update(delta). Values shifted by 7 (such as
 * trackLength << 7 and 176 << 7 = 22528) carry 7 fractional bits.
 */
public final class RaceScreen extends GameView {

    private boolean initialized = false;
    private int balance;
    private int seconds;
    private int minutes;
    private int prevSeconds;
    private int elapsed2;
    private int lapTime;
    private boolean backgroundDrawn;
    private boolean textScrolling;
    private boolean panning;
    private Font font;
    private int[] history = new int[80];
    private int areaWidth;
    private int areaHeight;
    private int lineCount = 0;
    private String[] labels = new String[80];
    private int difficulty = 2;
    private int countdown;
    private int scrollRange;
    private boolean fastForward = false;
    private int ballY;
    private boolean hasAllMedals;
    private boolean canContinue;
    private int lastIndex = -1;
    private int targetPanY;
    private int panX;
    private int timer;
    private int targetPanX;
    private int spawnDelay;
    private int level;
    private int theme;
    private int idleCounter = 0;
    private int cycleTick = 0;
    private int boostTime;
    private int cooldown;
    private boolean boosting;
    private int state;
    private int mode;
    private int lineHeight;
    private boolean continueAvailable;
    private int[] carPosX;
    private int[] carDist;
    private int[] carDamage;
    private int[] bulletXs;
    private int[] carSpeed;
    private int[] carFinished;
    private int[] carHeading;
    private int[] carAngle;
    private int hazardTimer;
    private int elapsed = 0;
    private int fadeProgress = 0;
    private int flipTimer;
    private int[] cloudVelX;
    private int[] cloudSpeeds;
    private int[] cloudX;
    private int[] cloudY;
    private boolean[] isCloudVisible;
    private int[] debrisVelX;
    private int[] debrisVelY;
    private boolean[] debrisAlive;
    private int[] debrisX;
    private int[] debrisY;
    private Image arrowImage = null;
    private Image faceIcons = null;
    private Image[] frameImages = null;
    private int[] hillHeights;
    private int[] hillWidths;
    private int[] hillColors;
    private int bumpCount;
    private boolean isOver;
    private int particleCount = 0;
    private boolean guardrailsActive = false;
    private int[] skidTimer;
    private int[] layerA;
    private int[] layerB;
    private int[] layerC;
    private int[] layerD;
    private int[] particleLife;
    private int[] particleType;
    private int[] leftCrowdScale;
    private int[] leftCrowdDepth;
    private int[] levelHs;
    private int[] levelYs;
    private int lastY;
    private int lastZ;
    private int raceState;
    private int trackLength;
    private int roadWidth;
    private List menu = null;
    private static Command backCommand;
    private static Command selectCommand;

    private void setTextArea(Graphics g, int w, int h) {
        fastForward = false;
        countdown = 0;
        font = g.getFont();
        areaWidth = w;
        areaHeight = h;
        // lineHeight must be non-zero before this call. For example, an areaHeight of 160 with a
        // lineHeight of 16 gives 10 lines.
        difficulty = areaHeight / lineHeight;   // lines that fit on the screen
        lineCount = 0;
        // wrapText appends from lineCount, so all 80 slots are cleared here to start a fresh text.
        for (int i = 0; i < 80; i++) labels[i] = null;
    }

    /**
     * The wrapped text must fit in at most 80 lines, the size of labels and history. Empty text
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
                history[lineCount] = style;
                lineCount++;
            } else {
                // Word-wrap this paragraph
                int lastSpaceXStart = -1;
                int currentPosition = 0;
                int lastSpaceXEnd = 0;

                while (currentPosition < paragraph.length()) {
                    int spacePos = paragraph.indexOf(' ', lastSpaceXEnd);
                    if (spacePos == -1) spacePos = paragraph.length();

                    // measure the text from the line start up to this space
                    String word = paragraph.substring(currentPosition, spacePos);
                    int wordWidth = font.stringWidth(word);

                    // The width is measured from the line start up to this space, so it covers
                    // every word gathered so far, not just the last one.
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
                        history[lineCount] = style;
                        lineCount++;
                        currentPosition = lastSpaceXStart + 1; // next char after space
                        lastSpaceXEnd = currentPosition; // restart from next word
                        continue;
                    }

                    // word is too big for the width
                    labels[lineCount] = word;
                    history[lineCount] = style;
                    lineCount++;
                    // The overlong word still gets a line of its own, even though it is wider than
                    // areaWidth.
                    currentPosition = spacePos; // skip to whitespace
                }
                for (int i = lineCount; i < labels.length; i++) labels[i] = null;

                // Enable scrolling if needed
                if (difficulty >= lineCount) scrollRange = 0;
                else scrollRange = 1000 + 1000 * lineCount;
            }

            endPos = newlinePos + delimiter.length();
        }

        // Update states 1 and 4 only advance the scroll once this is set.
        fastForward = true; // begin drawing
    }

    /** Draws the line breaked text with selected style */
    private void drawLines(Graphics g, int y, boolean centeredMode) {
        g.getFont();
        int baselineY = y;

        // 176 is the drawing width used for both the clip and horizontal centering.
        g.setClip(0, y, 176, areaHeight);

        if (lineCount <= difficulty) {
            // text fits vertically, no need to scroll
            if (!centeredMode) baselineY += (areaHeight - lineCount * lineHeight) / 2;
        } else {
            // text exceeds the vertical space, scroll it up
            int maxScroll = lineCount;
            int scrollY = 0;
            if (scrollRange != 0) {
                // For example, with lineHeight 16, 12 lines and countdown 6500 of 13000, the text
                // has moved up 96.
                scrollY = lineHeight * maxScroll * countdown / scrollRange;
            }
            // The text starts just below the area (difficulty lines down). At the end of the range
            // it has moved up lineCount lines, leaving the last line at the bottom of the area.
            baselineY = (baselineY - scrollY) + lineHeight * difficulty;
        }
        for (int row = 0; row < lineCount; row++) {
            // only draw text that is actually visible
            if (baselineY + lineHeight > y && baselineY < y + areaHeight) {
                String label = labels[row];
                drawText(g, label, (176 - g.getFont().stringWidth(label)) / 2, baselineY, history[row]);
            }
            baselineY += lineHeight;
        }
    }

    private void advanceScroll(int delta) {
        if (countdown < scrollRange) {
            textScrolling = true;
            countdown += delta;
            if (countdown > scrollRange) {
                countdown = scrollRange;
                return;
            }
        } else if (spawnDelay < 200) {
            // remains active 200 ms more after text scrolling ends
            spawnDelay += delta;
        }
    }

    /**
     * Updates car physics, collisions and race state each frame.
     */
    private void updatePhysics(int delta) {
        // scroll of the roadside, from the first car's speed
        int scroll = 2 * (carSpeed[0] >> 7) * (delta / 3) >> 7;

        // ballY counts down to 0. Hazards are only generated once it has reached 0.
        if (ballY > 0) {
            ballY -= delta;
            if (ballY < 0) ballY = 0;
        }

        flipTimer -= delta;
        if (flipTimer < 0) flipTimer = 0;

        // Update debris particles: velocity, then gravity
        for (int pr = 0; pr < 3; pr++) {
            if (debrisAlive[pr]) {
                // Vertical velocity drops by 4*delta per update, so each piece dies once it has
                // fallen fast enough.
                if (debrisVelY[pr] < -700) debrisAlive[pr] = false;

                // delta*176 >> 4 equals delta*11. For example, with delta 16 and velocity 100, x
                // moves (176*100) >> 12 = 4.
                debrisX[pr] += (delta * 176 >> 4) * debrisVelX[pr] >> 12;
                debrisY[pr] -= (delta * 182 >> 4) * debrisVelY[pr] >> 12;
                debrisVelY[pr] -= delta << 2;
            }
        }

        // Update cloud puffs
        for (int cl = 0; cl < 4; cl++) {
            if (isCloudVisible[cl]) {
                if (cloudSpeeds[cl] < -700) isCloudVisible[cl] = false;

                cloudX[cl] += (delta * 176 >> 4) * cloudVelX[cl] >> 12;
                cloudY[cl] -= (delta * 182 >> 4) * cloudSpeeds[cl] >> 12;
                cloudSpeeds[cl] -= delta << 2;
            }
        }

        // scroll the guardrails
        if (guardrailsActive) {
            for (int gr = 0; gr < 2; gr++) {
                levelHs[gr] -= scroll;
                levelYs[gr] -= scroll;
            }
            // When the front segment reaches 0, the second moves to the front, a new one starts at
            // 19200, and the paired crowd values swap.
            if (levelHs[0] <= 0) {
                int tmp = leftCrowdScale[0];
                levelHs[0] = levelHs[1];
                levelHs[1] = 19200;
                leftCrowdScale[0] = leftCrowdScale[1];
                leftCrowdScale[1] = tmp;
            }
            if (levelYs[0] <= 0) {
                int tmp = leftCrowdDepth[0];
                levelYs[0] = levelYs[1];
                levelYs[1] = 19200;
                leftCrowdDepth[0] = leftCrowdDepth[1];
                leftCrowdDepth[1] = tmp;
            }
        }

        // move the cars
        for (int i = 0; i < 3; i++) {
            // Cars stay still in raceState 0 and 1, which covers the start countdown.
            if (raceState != 0 && raceState != 1) {
                updateCar(delta, i);
            }
        }

        // check car collisions - simple intersection with separation
        for (int i = 0; i < 3; i++) {
            int distA = carDist[i];
            int posA = carPosX[i] >> 7;
            int damageA = carDamage[i] >> 7;
            int isOffRoadA = carFinished[i];
            for (int j = i + 1; j < 3; j++) {
                if (i != j) {
                    int distB = carDist[j];
                    int posB = carPosX[j] >> 7;
                    int damageB = carDamage[j] >> 7;
                    int isOffRoadB = carFinished[j];

                    int dx = posA - posB;
                    int dy = distA - distB;
                    int dz = damageA - damageB;

                    // absolute values
                    if (dx < 0) dx = -dx;
                    if (dy < 0) dy = -dy;
                    if (dz < 0) dz = -dz;

                    // has collision?
                    if (dx < 64 && dy < 128 && dz < 20) {
                        // The shift applies to the difference, because - binds tighter than >>.
                        int headingDiff = carHeading[i] - carHeading[j] >> 7;
                        int angleDiff = carAngle[i] - carAngle[j];
                        if (headingDiff < 0) headingDiff = -headingDiff;
                        if (angleDiff < 0) angleDiff = -angleDiff;

                        int doSpinA;
                        int doSpinB;
                        // An angle difference of 128 or more pushes one car along the track. A
                        // heading difference of 64 or more pushes the cars sideways.
                        if (angleDiff < 128) {
                            doSpinA = 0;
                            doSpinB = 0;
                        } else if (carAngle[i] > carAngle[j]) {
                            doSpinB = 1;
                            doSpinA = 0;
                        } else {
                            doSpinB = 0;
                            doSpinA = 1;
                        }

                        int doBounceA;
                        int doBounceB;
                        if (headingDiff < 64) {
                            doBounceA = 0;
                            doBounceB = 0;
                        } else if (carAngle[i] < carAngle[j]) {
                            doBounceA = 1;
                            doBounceB = 0;
                        } else {
                            doBounceA = 0;
                            doBounceB = 1;
                        }

                        // lateral separation between cars
                        if (doBounceB != 0 || doBounceA != 0) {
                            int ltDst = carPosX[i] - carPosX[j];
                            if (ltDst < 0) ltDst = -ltDst;
                            // For example, a lateral distance of 3000 gives a push of 5192,
                            // applied to each car in opposite directions.
                            int push = 8192 - ltDst;

                            if (doBounceA != 0) {
                                carPosX[i] -= push;
                                carPosX[j] += push;
                            } else {
                                carPosX[i] += push;
                                carPosX[j] -= push;
                            }

                            int tmp = bulletXs[i];
                            bulletXs[i] = bulletXs[j];
                            bulletXs[j] = tmp;

                            // keep both cars inside the allowed positions
                            for (int k = 0; k < 2; k++) {
                                int car;
                                if (k == 0) car = i;
                                else car = j;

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
                        if (doSpinB != 0 || doSpinA != 0) {
                            int gap = carDist[i] - carDist[j];
                            if (gap < 0) gap = -gap;
                            int push = 128 - gap;

                            if (doSpinB != 0) {
                                carDist[j] += push;
                                int speedA = carSpeed[i];
                                // The shift covers the sum, so this is the average of both speeds.
                                // For example, with A at 1000 and B at 600, A becomes 800 and B
                                // 500.
                                carSpeed[i] = carSpeed[j] + speedA >> 1;
                                carSpeed[j] = speedA / 2;
                            } else {
                                carDist[i] += push;
                                int speedA = carSpeed[i];
                                carSpeed[i] = carSpeed[j] / 2;
                                carSpeed[j] = carSpeed[j] + speedA >> 1;
                            }
                        }

                        // A lap wraps the distance back by trackLength << 7. Only cars 0 and 1 are
                        // ever marked in carFinished.
                        if (carDist[i] >= trackLength << 7 && isOffRoadA == 0) {
                            if (i != 2) carFinished[i] = 1;
                            carDist[i] -= trackLength << 7;
                        }
                        if (carDist[j] >= trackLength << 7 && isOffRoadB == 0) {
                            if (j != 2) carFinished[j] = 1;
                            carDist[j] -= trackLength << 7;
                        }
                    }
                }
            }
        }

        // burning tyres smoke
        for (int i = 0; i < 3; i++) {
            skidTimer[i] -= delta * 3;
            if (skidTimer[i] < 0) skidTimer[i] = 0;
        }

        // lastY oscillates between 0 and 500, and lastZ holds the direction, ±1.
        lastY += delta * lastZ;
        if (lastY > 500) {
            lastY = 500;
            lastZ = -1;
        } else if (lastY < 0) {
            lastY = 0;
            lastZ = 1;
        }

        cooldown -= delta;
        if (cooldown < 0) {
            cooldown = 0;
        }

        // boost duration
        if (boosting) {
            boostTime -= delta;
            if (boostTime < 0) {
                boostTime = 0;
                boosting = false;
            }
        }

        // lap clock ticking
        if (raceState == 2) {
            // The previous minutes and seconds are kept before this update changes them.
            elapsed2 = minutes;
            prevSeconds = seconds;
            // The clock runs 140/120 of real time, and the remainder below 1000 carries over. For
            // example, delta 60 adds 70 ms.
            balance += delta * 140 / 120;
            int msTicks = balance / 1000;
            balance -= msTicks * 1000;
            seconds += msTicks;
            int secondsToMin = seconds / 60;
            seconds -= secondsToMin * 60;
            minutes += secondsToMin;
            // The clock stops at 99:59.
            if (minutes > 99) {
                minutes = 99;
                seconds = 59;
            }
        }

        // start the race after the countdown
        if (raceState == 1 && bumpCount > 4000) {
            raceState = 2;
            bumpCount = 0;
        }

        // keep track of elapsed time
        if (bumpCount < 16000) {
            if (raceState == 1) {
                // one signal per started second of the countdown
                int lastSecond = bumpCount / 1000;
                int currentSecond = (bumpCount + delta) / 1000;

                if (lastSecond != currentSecond) {
                    if (currentSecond < 4) {
                        MusicPlayer.playBeep();
                    } else {
                        MusicPlayer.playStartSignal();
                    }
                }
            }
            bumpCount += delta;
        }

        // manage rain drops
        if (isOver && raceState != 0 && raceState != 1) {
            for (int i = 0; i < 24; i++) {
                int speed = hillColors[i]; // 3,4,5
                hillHeights[i] -= speed * 176 * delta / 48;
                hillWidths[i] += speed * 182 * delta / 48;

                // 23296 is 182 << 7. Slower drops respawn earlier. For example, speed 3 gives a
                // limit of 23296 - 4659 = 18637.
                if (hillWidths[i] > 23296 - 128 * (5 - speed) * 182 / 10 || hillHeights[i] < 0) {
                    hillHeights[i] = randomIndex(22528);
                    // The subtraction happens before the shift: (182 - roadWidth) << 7.
                    hillWidths[i] = roadWidth + randomIndex(182 - roadWidth << 7);
                    hillColors[i] = 3 + randomIndex(3);
                }
            }

            // generate hazards randomly
            if (ballY == 0 && isOver && hazardTimer == 0 && randomIndex(20000 / delta) == 0) {
                hazardTimer = 1;
            }
        }

        // The race ends once 4000 ms have passed in state 3 and the first car has stopped.
        if (raceState == 3 && bumpCount > 4000 && carSpeed[0] == 0) {
            setState(4);
        }
    }

    // Advances the current screen, or the transition to the next one, by the elapsed time
    public final synchronized void update(int delta) {
        // Both cycle counters wrap around. elapsed stops growing once it reaches 20000.
        idleCounter = (idleCounter + delta) % 1000;
        cycleTick = (cycleTick + delta) % 6000;
        if (elapsed < 20000) elapsed += delta;

        switch (state) {
            case 0:
                if (mode == 5) {
                    // fadeProgress 0 marks the first update of a transition, when loading is done
                    // once.
                    if (fadeProgress == 0) {
                        particleCount = 0;
                        // The particle buffers are reallocated and emptied on every entry to mode
                        // 5.
                        particleLife = new int[384];
                        particleType = new int[384];
                        layerA = new int[384];
                        layerB = new int[384];
                        layerC = new int[384];
                        layerD = new int[384];

                        for (int i = 0; i < 384; i++) {
                            particleLife[i] = 0;
                        }
                        try {
                            // Cleared first, so a failed load leaves the image null rather than
                            // the previous one.
                            arrowImage = null;
                            arrowImage = loadArrowImage(2);
                            if (faceIcons == null) {
                                faceIcons = Image.createImage("/face_icons.png");
                            }
                        } catch (Exception e) {
                            // no icons
                        }
                    }
                } else if (mode == 1) {
                    backgroundDrawn = false;
                } else if (mode == 4) {
                    if (fadeProgress == 0) {
                        MusicPlayer.stop();
                        MusicPlayer.stop();
                        loadProgress();

                        if (level == 2 && canContinue) {
                            continueAvailable = true;
                        } else {
                            continueAvailable = false;
                        }

                        try {
                            if (faceIcons == null) {
                                faceIcons = Image.createImage("/face_icons.png");
                            }
                        } catch (Exception e) {
                            // no icons
                        }

                        if (hasAllMedals) {
                            MusicPlayer.playVictoryMusic();
                        } else {
                            MusicPlayer.playMenuMusic();
                        }
                    }
                } else if (mode == 3) {
                    if (fadeProgress == 0) {
                        menu = null;
                        // The menu is rebuilt from scratch on every entry to mode 3.
                        menu = new List(GameMIDlet.getAltString(0), List.IMPLICIT);

                        try {
                            if (frameImages == null) {
                                frameImages = null;
                                try {
                                    Image trackIcons = Image.createImage("/trackicons.png");
                                    Image[] images = new Image[4];
                                    int x = 0;
                                    for (int i = 0; i < 4; i++) {
                                        // cut one 24x24 icon out of the strip
                                        images[i] = Image.createImage(24, 24);
                                        images[i].getGraphics().drawImage(trackIcons, x, 0, Graphics.TOP | Graphics.LEFT);
                                        // Drawing the strip further left puts icon i at the
                                        // origin, so the strip must be at least 96 wide.
                                        x -= 24;
                                    }
                                    frameImages = images;
                                } catch (Exception e) {
                                    // no icons
                                }
                            }
                            for (int i = 0; i < 4; i++) {
                                // The fourth track is listed only when lastIndex is 4. Tracks at
                                // or above lastIndex get the name from index 5. Any failure stops
                                // adding entries, but the commands are still attached.
                                if (i < 3 || lastIndex == 4) {
                                    if (i < lastIndex) {
                                        menu.append(GameMIDlet.getAltString(i + 1), Image.createImage(frameImages[i]));
                                    } else {
                                        menu.append(GameMIDlet.getAltString(5), Image.createImage(frameImages[i]));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // no icons
                        }
                        menu.addCommand(selectCommand);
                        menu.addCommand(backCommand);
                        menu.setCommandListener(this);
                    }
                } else if (mode == 2) {
                    boolean textFinished = 200 <= spawnDelay;
                    // Smooth pan Y to target
                    if (targetPanY < timer) {
                        targetPanY += delta << 3;
                        if (targetPanY > timer) targetPanY = timer;
                        panning = true;
                    } else if (targetPanY > timer) {
                        targetPanY -= delta << 3;
                        if (targetPanY < timer) targetPanY = timer;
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
                    // This also runs on the first update of mode 2, which resets the race and
                    // starts the fade in steps of 5.
                    if ((!panning && textFinished && !textScrolling) || fadeProgress == 0) {
                        spawnDelay = 0;
                        resetRace();
                        fadeProgress += 5;
                    }
                }

                // Other modes fade in steps of 20, so they switch on the sixth update.
                if (mode != 2) fadeProgress += 20;
                // transition to corresponding state
                if (fadeProgress > 100) {
                    fadeProgress = 100;
                    elapsed = 0;
                    // fadeProgress stays at 100 after the switch.
                    state = mode;
                    return;
                }
                break;

            case 1:
                // wait until the text has scrolled and stayed for a while
                if (fastForward) {
                    advanceScroll(delta);
                    // elapsed restarts while the text scrolls, so the full text stays visible for
                    // 2000 ms before state 2.
                    if (countdown < scrollRange) elapsed = 0;
                    if (elapsed > 2000) {
                        setState(2);
                    }
                }
                return;

            case 2:
                updatePhysics(delta);
                break;

            case 4:
                if (fastForward) {
                    advanceScroll(delta);
                    return;
                }
                break;

            case 5:
                updateParticles(delta);
                return;

            default:
                break;
        }
    }

    private void setStatusColor(Graphics g) {
        // Theme 1, or theme 4 on level 2, gets the blue color. Theme 2, or theme 4 on level 1,
        // gets the first dark color.
        if (theme != 1 && (theme != 4 || level != 2)) {
            if (theme == 2 || (theme == 4 && level == 1)) {
                g.setColor(32, 0, 51);
            } else {
                g.setColor(38, 8, 60);
            }
        } else {
            g.setColor(16, 60, 239);
        }
    }
}
