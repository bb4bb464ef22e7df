import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class RaceScreen extends GameView {
    private int mode, mode2;
    private boolean active2 = false;    // ci je vyriesene
    private int idleCounter = 0;
    private Image arrowImage = null;
    private int bgOffset = 0;
    private int[] layerA;    // x-suradnice castic pri animacii finisu (posunute o 7 bitov)
    private int[] layerB;    // y-suradnice castic pri animacii finisu (posunute o 7 bitov)
    private int[] particleType;
    private int[] particleLife;
    private int anchorX;
    private int anchorY;
    private int anchorTargetX;
    private int anchorTargetY;
    private int timer;
    private Image faceIcons = null;
    private Image cursorImage = null;

    private int[] history = new int[80];
    private int level;
    private int state;
    private boolean finished;
    private boolean backgroundDrawn;
    private int countdown;
    private int cloudCount;
    private int elapsed;
    private int elapsed2;
    private int minutes;
    private int seconds;
    private int balance;
    private int cameraMode;
    private int textHeight;
    private int lineHeight;
    private boolean canContinue;
    private boolean hasAllMedals;
    private boolean continueAvailable;
    private boolean bonusAvailable = false;
    private boolean isLoaded = false;
    private boolean isMuted;
    private boolean isGameOver;
    private boolean isWindy;

    private boolean fastForward = false;

    /**
     * Each call paints the screen for the current state. The method is synchronized on this
     * object, so it never runs at the same time as its other synchronized methods.
     */
    public final synchronized void drawScreen(Graphics graphics) {
        switch (state) {
            case 0:
                {
                    boolean showLeftPanel = false;
                    boolean showRightPanel = false;

                    if (idleCounter <= 50) {
                        showLeftPanel = true;
                    } else {
                        showRightPanel = true;
                    }

                    // The background is repainted every frame except in mode 2 once idleCounter
                    // reaches 30 with icons loaded. isLoaded forces one more repaint and is then
                    // cleared.
                    if (mode != 2 || idleCounter < 30 || faceIcons != null || isLoaded) {
                        graphics.setClip(0, 0, 176, 182);
                        drawBackground(graphics);
                        isLoaded = false;
                    }

                    // ukazovatel priebehu
                    graphics.setClip(0, 0, 176, 182);
                    graphics.setColor(144, 140, 183);
                    // At full progress (100) the bar is 68 px wide, which fits inside the 70-px
                    // frame drawn at x 53..122; a value of 50 gives 34 px.
                    graphics.fillRect(54, 165, idleCounter * 68 / 100, 7);
                    graphics.setColor(200, 200, 225);
                    graphics.fillRect(53, 164, 70, 1);
                    graphics.fillRect(53, 164, 1, 9);
                    graphics.fillRect(122, 164, 1, 9);
                    graphics.fillRect(53, 172, 70, 1);

                    if (mode == 2) {
                        if (faceIcons != null) {
                            // The face image holds five frames of equal width side by side.
                            final int stripWidth = (faceIcons.getWidth() / 5);
                            final int stripHeight = faceIcons.getHeight();
                            cursorImage.getWidth();
                            cursorImage.getHeight();
                            if (isWindy) {
                                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                                lineHeight = graphics.getFont().getHeight();
                                graphics.setClip(0, 0, 176, 182);
                                drawCenteredText(graphics, GameMIDlet.getAltString(11), stripHeight + 10 - lineHeight, 0);
                            }
                            // anchorY holds a position with 7 fraction bits, and its integer part
                            // is scaled from a 0..128 range onto the 176-pixel width. The result
                            // is added to a centered start, so 64<<7 (8192) moves the strip
                            // 64*176/128 = 88 px right of center.
                            int secondX = (anchorY >> 7) * 176 / 128 + ((176 - stripWidth) >> 1);
                            graphics.setClip(0, 0, 176, 182);
                            graphics.clipRect(secondX, 10, stripWidth, stripHeight);
                            // The strip is shifted left by level frame widths, so only frame
                            // number level shows through the clip set on the line above.
                            graphics.drawImage(faceIcons, secondX - stripWidth * level, 10, Graphics.TOP | Graphics.LEFT);
                            int firstX = (anchorX >> 7) * 176 / 128 + ((176 - stripWidth) >> 1);
                            graphics.setClip(0, 0, 176, 182);
                            graphics.clipRect(firstX, 10, stripWidth, stripHeight);
                            graphics.drawImage(faceIcons, firstX, 10, Graphics.TOP | Graphics.LEFT);
                        }

                        if (!isGameOver && faceIcons != null && cursorImage != null
                                && (showLeftPanel && anchorX == anchorTargetX || showRightPanel && anchorY == anchorTargetY)
                                && idleCounter != 50) {
                            faceIcons.getWidth();
                            final int stripHeight = faceIcons.getHeight();
                            // The cursor image holds two frames side by side, so one frame is half
                            // the image width.
                            final int handWidth = cursorImage.getWidth() >> 1;
                            final int handHeight = cursorImage.getHeight();
                            int handX;
                            if (showLeftPanel) {
                                handX = (anchorX >> 7) * 176 / 128 + ((176 - handWidth) >> 1);
                            } else {
                                handX = (anchorY >> 7) * 176 / 128 + ((176 - handWidth) >> 1);
                            }
                            int handY = stripHeight + 11;
                            graphics.setClip(0, 0, 176, 182);
                            graphics.clipRect(handX, handY, handWidth, handHeight);
                            if (showRightPanel) {
                                // The clip was fixed before this shift, so moving the image left
                                // by one frame shows its right-hand frame for the right panel.
                                handX -= handWidth;
                            }
                            graphics.drawImage(cursorImage, handX, handY, Graphics.TOP | Graphics.LEFT);

                            int panelY = handY + handHeight;
                            // 27 px are left free at the bottom of the screen below the text
                            // panel.
                            int panelHeight = 182 - panelY - 27;

                            applyTextFont(graphics);

                            if (!fastForward) {
                                int boxHeight = 4 * lineHeight;
                                applyTextFont(graphics);
                                beginText(graphics, 170, boxHeight);
                                if (idleCounter < 50) {
                                    wrapText(GameMIDlet.getAltString(14) + ":", 5);
                                } else {
                                    wrapText(GameMIDlet.getAltString(14 + level) + ":", 4);
                                }
                                int msgNo;
                                int gamePoints = 0;
                                int gamePenny = 0;

                                boolean leftSide = idleCounter <= 50;

                                if (mode2 == 2) {
                                    // balance is counted in hundredths. Java division truncates
                                    // toward zero, so both parts share the sign of balance: -1234
                                    // gives -12 and -34, and the negation below makes them 12 and
                                    // 34.
                                    gamePoints = balance / 100;
                                    gamePenny = balance - gamePoints * 100;
                                    if (balance < 0) {
                                        gamePoints = -gamePoints;
                                        gamePenny = -gamePenny;
                                    }
                                }

                                if (leftSide) {
                                    if (level == 4) {
                                        if (mode2 == 1) {
                                            msgNo = 65;
                                        } else if (canContinue) {
                                            msgNo = 66;
                                        } else {
                                            msgNo = 67;
                                        }
                                    } else if (level == 3 && mode2 == 2) {
                                        msgNo = (canContinue ? 35 : 36);
                                    } else {
                                        // This covers levels 1 to 3 with mode2 1 or 2. Level 1
                                        // round 1 gives 30, and level 3 round 1 gives 34, because
                                        // level 3 round 2 is handled above.
                                        msgNo = 30 + (mode2 - 1) + 2 * (level - 1);
                                    }
                                } else {
                                    // Each level uses a block of four message ids starting at 37,
                                    // so level 2 uses 41 to 44.
                                    msgNo = 37 + 4 * (level - 1);
                                    if (cameraMode == level && level != 4) {
                                        msgNo = 40 + 4 * (level - 1);
                                    } else if (level == 4) {
                                        if (mode2 == 1) {
                                            msgNo = 55 + randomIndex(4);
                                        } else if (canContinue) {
                                            msgNo = 59 + randomIndex(3);
                                        } else {
                                            msgNo = 62 + randomIndex(3);
                                        }
                                    } else if (mode2 == 1 && continueAvailable) {
                                        msgNo += 3;
                                    } else if (mode2 == 1 && level == 3 && randomIndex(2) == 0) {
                                        msgNo = 49;
                                    } else if (mode2 == 2) {
                                        msgNo += canContinue ? 1 : 2;
                                    }
                                }
                                // When mode2 is not 2 the amount is zero, but the %U token is
                                // still replaced.
                                wrapText(replaceToken(GameMIDlet.getAltString(msgNo), "%U", formatNumbers(0, gamePoints, gamePenny)), 2);
                            }
                            graphics.setClip(0, 0, 176, 182);
                            graphics.setColor(255, 255, 255);
                            graphics.fillRect(3, panelY, 172, panelHeight);
                            // The text box is centered vertically inside the white panel.
                            drawTextBox(graphics, panelY + (panelHeight - textHeight) / 2, false);
                            isMuted = false;
                        }

                        if (mode == 2 && faceIcons != null) {
                            isGameOver = false;
                        }
                    }
                    return;
                }
            case 1:
                {
                    int introGameOverHeight = 91;
                    applyTextFont(graphics);
                    // The text box is 91 px high but never taller than five text lines.
                    if (91 > lineHeight * 5) {
                        introGameOverHeight = lineHeight * 5;
                    }

                    // The background and title are painted only on the first frame. Later frames
                    // restore just the area below the 31-px title band.
                    if (!backgroundDrawn) {
                        graphics.setClip(0, 0, 176, 182);
                        drawBackground(graphics);
                        applyTitleFont(graphics);
                        drawCenteredText(graphics, GameMIDlet.getAltString(51), (31 - lineHeight) / 2, 1);
                        backgroundDrawn = true;
                    } else {
                        graphics.setClip(0, 31, 176, 151);
                        redrawArea(graphics, 0, 31, 176, 151);
                    }

                    // In fast-forward the text laid out earlier is drawn. Otherwise the text is
                    // laid out again and nothing is drawn this frame.
                    if (fastForward) {
                        // The box is centered in the space under the title; with a height of 91
                        // this gives (182-91-31)/2 + 31 = 61.
                        drawTextBox(graphics, (182 - introGameOverHeight - 31) / 2 + 31, true);
                        break;
                    }
                    applyTextFont(graphics);
                    beginText(graphics, 140, introGameOverHeight);
                    wrapText(GameMIDlet.getAltString(68), 3);
                    wrapText(GameMIDlet.getAltString(69), 1);
                    wrapText(GameMIDlet.getAltString(70), 3);
                    wrapText(GameMIDlet.getAltString(71), 1);
                    return;
                }
            case 2:
                drawScene(graphics);
                return;
            case 3:
                // This state only switches the display to the menu and paints nothing.
                Display.getDisplay(midlet).setCurrent(menu);
                break;
            case 4:
                {
                    int gamePoints = balance / 100;
                    int gamePenny = balance - gamePoints * 100;
                    if (balance < 0) {
                        gamePoints = -gamePoints;
                        gamePenny = -gamePenny;
                    }

                    graphics.setClip(0, 0, 176, 182);

                    drawBackground(graphics);

                    if (faceIcons != null) {
                        final int stripWidth = (faceIcons.getWidth() / 5);
                        final int stripHeight = faceIcons.getHeight();

                        graphics.setClip(0, 0, 176, 182);
                        graphics.clipRect(8, 10, stripWidth, stripHeight);
                        graphics.drawImage(faceIcons, 8, 10, Graphics.TOP | Graphics.LEFT);

                        graphics.setClip(0, 0, 176, 182);
                        // The %U token becomes the round number out of 2, for example " 1/2".
                        String text = replaceToken(GameMIDlet.getAltString(6), "%U", " " + mode2 + "/" + "2");
                        int width = graphics.getFont().stringWidth(text);
                        applyTitleFont(graphics);
                        // The title is centered vertically in the 31-px top band and horizontally
                        // in the space right of the icon.
                        int y = (31 - lineHeight) >> 1;
                        int x = stripWidth + 8;
                        drawText(graphics, text, x + (176 - x - width) / 2, y, 1);
                        applyTitleFont(graphics);

                        // spodná časť
                        int rubricBoxY = stripHeight + 10;

                        if (!fastForward) {
                            // 4 px and one text line are kept free at the bottom for the prompt
                            // drawn below.
                            beginText(graphics, 172, (182 - rubricBoxY) - 4 - lineHeight);
                            String rubric;

                            if (mode2 == 1) {
                                if (hasAllMedals) {
                                    rubric = GameMIDlet.getAltString(8) + " " + GameMIDlet.getAltString(14 + level);
                                } else {
                                    rubric = GameMIDlet.getAltString(9) + " " + GameMIDlet.getAltString(14 + level);
                                }
                                wrapText(rubric, 1);

                                String prefix = (hasAllMedals ? "+ " : "- ");
                                rubric = prefix + formatNumbers(0, gamePoints, gamePenny) + " " + GameMIDlet.getAltString(20);
                                wrapText(rubric, 3);
                            } else {
                                if (hasAllMedals) {
                                    rubric = replaceToken(GameMIDlet.getAltString(19), "%U",
                                                    GameMIDlet.getAltString(14 + level));
                                } else {
                                    rubric = replaceToken(GameMIDlet.getAltString(23), "%U",
                                                    GameMIDlet.getAltString(14 + level));
                                }
                                wrapText(rubric, 1);
                                if (bonusAvailable && level <= 2) {
                                    wrapText(GameMIDlet.getAltString(50), 3);
                                }
                                rubric = "\n" + GameMIDlet.getAltString(24);
                                wrapText(rubric, 1);
                                wrapText(formatNumbers(minutes, seconds, elapsed / 10), 5);

                                if (gamePoints < 0) gamePoints = -gamePoints;
                                if (gamePenny < 0) gamePenny = -gamePenny;
                                rubric = GameMIDlet.getAltString(14 + level) + ":";
                                wrapText(rubric, 1);
                                rubric = (balance < 0 ? " -" : " +") + formatNumbers(0, gamePoints, gamePenny) + " "
                                                + GameMIDlet.getAltString(20);
                                wrapText(rubric, 4);
                            }
                        } else {
                            graphics.setClip(0, 0, 176, 182);
                            drawTextBox(graphics, rubricBoxY + 2, true);
                        }

                        // Prompt string 29 is used after round 2 and string 27 otherwise.
                        int rubricText3 = (mode2 == 2 ? 29 : 27);

                        graphics.setClip(0, 0, 176, 182);

                        applyTextFont(graphics);
                        // The prompt appears only once countdown has reached cloudCount.
                        if (fastForward && countdown == cloudCount) {
                            drawPrompt(graphics, rubricText3);
                        }
                    }
                    return;
                }
            case 5:
                {
                    if (faceIcons != null && arrowImage != null) {
                        int stripWidth = (faceIcons.getWidth() / 5);
                        int stripHeight = faceIcons.getHeight();
                        int arrowHeight = arrowImage.getHeight();
                        int arrowWidth = arrowImage.getWidth();

                        graphics.setClip(0, 0, 176, 182);
                        applyTextFont(graphics);

                        // farebny prechod pozadia
                        for (int i = 0; i < 182 - arrowHeight; i += 3) {
                            graphics.setColor(i * 64 / (182 - arrowHeight), 0, i * 128 / (182 - arrowHeight));
                            graphics.fillRect(0, i, 176, 3);
                        }

                        int y = 182 - arrowHeight;
                        // A bgOffset from 0 to 30000 maps onto one image width; 15000 shifts the
                        // image by half its width.
                        int x = bgOffset * arrowWidth / 30000;

                        // Two copies are drawn one width apart, so the scrolled strip has no gap
                        // at the left edge.
                        graphics.drawImage(arrowImage, x - arrowWidth, y, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);

                        // Particles 0 to 3 are single full-colour pixels, while 4 to 383 fade out,
                        // so all particle arrays need at least 384 entries.
                        for (int i = 0; i < 4; i++) {
                            if (particleLife[i] > 0) {
                                if (particleType[i] == 0) {
                                    graphics.setColor(255, 0, 0);
                                } else if (particleType[i] == 1) {
                                    graphics.setColor(0, 255, 0);
                                } else if (particleType[i] == 2) {
                                    graphics.setColor(0, 0, 255);
                                } else if (particleType[i] == 3) {
                                    graphics.setColor(255, 255, 255);
                                }
                                graphics.fillRect(layerA[i] >> 7, layerB[i] >> 7, 1, 1);
                            }
                        }

                        for (int i = 4; i < 384; i++) {
                            if (particleLife[i] > 0) {
                                // A life of 2300 gives full intensity 255, and 1150 gives 127 with
                                // tintA 32 and tintB 16. The tints grow as the particle fades.
                                int intensity = 255 * particleLife[i] / 2300;

                                int tintA = 64 * (2300 - particleLife[i]) / 2300;
                                int tintB = tintA >> 1;
                                int size = 2;

                                // Intensity drops below 96 once life falls under 866, and from
                                // then on the particle is drawn as a single pixel.
                                if (intensity < 96) {
                                    size = 1;
                                }
                                // These clamps keep the summed colour channels at 255 or less.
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
                                graphics.fillRect(layerA[i] >> 7, layerB[i] >> 7, size, size);
                            }
                        }

                        int iconX = (176 - stripWidth) >> 1;
                        int iconY = stripHeight / 3;

                        // The clip is narrowed to one frame, so only the first face frame of the
                        // strip is drawn.
                        graphics.clipRect(iconX, iconY, stripWidth, stripHeight);
                        graphics.drawImage(faceIcons, iconX, iconY, Graphics.TOP | Graphics.LEFT);

                        if (!fastForward) {
                            // The text box takes 80% of the height left below the icon.
                            beginText(graphics, 158, 8 * (182 - iconY - stripHeight - 2) / 10);
                            wrapText(GameMIDlet.getAltString(7), 1);
                            if (bonusAvailable) {
                                wrapText(GameMIDlet.getAltString(10), 3);
                            }
                            break;
                        }
                        if (fastForward) {
                            drawTextBox(graphics, iconY + stripHeight + 2, true);
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Seconds and hundredths are padded to two digits, but minutes are not: 83456 ms gives
     * "1:23:45".
     */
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

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isSolved() {
        return active2;
    }

    /**
     * This only acts in states 0 and 2, and only while active and not idle. Music is stopped
     * before the menu is shown.
     */
    public final void hideNotify() {
        if (state == 2 || state == 0) {
            if (active && !isIdle()) {
                MusicPlayer.stopPlayer();

                super.resume();
                showMenu();
                super.hideNotify();
            }
        }
    }

    private List menu = null;
}
