import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the race screen: the sky and backdrop, the road rows with their lanes, walls and
// roadside objects, the cars, the weather and the status bar.
public final class RaceScreen extends GameView {

    private int[] bonusCounts;
    private boolean roundStarted = false;
    private int bumpCount;
    private int seconds;
    private int minutes;
    private int shownSeconds;
    private int shownMinutes;
    private int balance;
    private boolean isBoss;
    private int timer;
    private int elapsed;
    private int jumpHeight;
    private int lineCount = 0;
    private int difficulty = 2;
    private int ballY;
    private int ballZ;
    private int ballX;
    private int messageTimer;
    private boolean isOver2;
    private int lastIndex = -1;
    private int anchorY;
    private int cameraMode;
    private int mode2;
    private int level;
    private int introTimer = 0;
    private int cycleTick = 0;
    private int boostTime;
    private int coinCount;
    private int flashTimer;
    private boolean boosting;
    private int[] carPosX;
    private int[] carDist;
    private int[] carAltitude;
    private int[] enemyYs;
    private int[] carSpeed;
    private int[] maxSpeed;
    private int[] screenX;
    private int[] screenY;
    private int[] blockHealth;
    private int[] blockColors;
    private boolean[] isBlockAlive;
    private int displayedSpeed;
    private int lightningPhase;
    private boolean facingLeft = false;
    private int lightningTimer;
    private int[] cloudSpeeds;
    private int[] cloudSizes;
    private boolean[] isCloudVisible;
    private int[] debrisVelX;
    private boolean[] debrisAlive;
    private int[] debrisX;
    private int[] debrisY;
    private int[] starX;
    private int[] starY;
    private int starSize;
    private Image ballImage = null;
    private Image arrowImage = null;
    private Image carSprites = null;
    private Image shadowImage = null;
    private Image cloudImage = null;
    private Image iconsImage = null;
    private Image buttonImage = null;
    private Image dashImage = null;
    private Image dashImageAlt = null;
    private Image heartImage = null;
    private Image iconImage = null;
    private int[] rainX;
    private int[] rainY;
    private int[] rainSpeed;
    private int countdown;
    private boolean isRaining;
    private boolean isWon;
    private int bgOffset = 0;
    private boolean guardrailsActive = false;
    private int[] terrainA;
    private int[] terrainB;
    private int[] segmentType;
    private int[] skidOffsetX;
    private int[] skidOffsetY;
    private int[] skidTimer;
    private int[] leftCrowdScale;
    private int[] levelYs;
    private int[] leftCrowdDepth;
    private int[] levelHs;
    private int[] laneTypes;
    private boolean isMusicOn = false;
    private int lastX;
    private int bounceHeight;
    private int[] ballXs;
    private int[] ballYs;
    private int[] ballSpeeds;
    private int[] ballRadii;
    private int[] ballColors;
    private int stripeCount = 0;
    private int[] palette;
    private int raceState;
    private boolean clearPending;
    private boolean fullRedraw;
    private int horizonLine = 121;
    private int cursorIndex;
    private int trackLength;
    private int roadWidth2;

    /**
     * Draws one whole frame while holding this view's monitor, so the fields it steps
     * (lightningPhase, fullRedraw, clearPending) change in one piece per frame.
     */
    private synchronized void drawScene(Graphics g) {
        int leftX = 0;
        int rightX = 0;
        // Each segment is 128 distance units. For carDist 1000: segment 7, fraction 1000 - 896 =
        // 104, remaining 24 (taking trackLength > 7).
        int segment = (carDist[0] >> 7) % trackLength;
        int prevSegment = (segment - 1 + trackLength) % trackLength;
        int nextSegment = (segment + 1) % trackLength;
        int nextSegment2 = (segment + 2) % trackLength;
        int fraction = carDist[0] - (segment << 7);
        int remaining = 128 - fraction;
        int roadX = 0;
        int depth = 0;
        int baseAngle = terrainA[prevSegment] * remaining + terrainA[segment] * fraction >> 7;
        int angle = terrainA[segment] - baseAngle;
        // Row 0 spans only the remaining part of the current segment, rows 1..12 a full segment,
        // and row 13 the fraction part. The far edge therefore always lies 13 × 128 units ahead,
        // so the view does not jump at segment boundaries.
        int deltaX = cosInterp(angle) * remaining >> 7 >> 3;
        int deltaY = sinInterp(angle) * remaining >> 7 >> 4;
        int deltaH = remaining * (terrainB[nextSegment] - terrainB[segment]) >> 7;
        int rowShade = 0;
        int elevation = 0;
        // The interpolated terrainB one segment ahead minus the one at the car, passed through
        // scaleToScreen at depth 1024 and halved. It moves the player car up or down on slopes
        // (see carY).
        ballX = remaining * terrainB[nextSegment] + fraction * terrainB[nextSegment2] >> 7;
        ballX -= fraction * terrainB[nextSegment] + remaining * terrainB[segment] >> 7;
        ballX = scaleToScreen(1024, ballX) >> 1;
        // Cars are hidden unless the loop finds them inside a projected row. A car beyond an early
        // loop stop stays hidden.
        for (int car = 1; car < 3; car++) {
            isBlockAlive[car] = false;
        }
        bgOffset = 176 - (carPosX[0] >> 11) - (baseAngle * 176 >> 13);
        // Java's % keeps the sign of the dividend, so two widths are added first to land in
        // 0..width-1. The backdrop is then drawn at bgOffset - width and at bgOffset so the two
        // copies tile.
        bgOffset = (bgOffset + 2 * arrowImage.getWidth()) % arrowImage.getWidth();

        // project the road rows from the car forwards
        for (int row = 0; row < 14 && deltaY >= 0; row++) {
            // The loop stops once the previous row's depth step turned negative, as when the road
            // bends back toward the viewer. stripeCount keeps the last row written, and both
            // drawing passes start from it.
            int segmentValue = findSegment(segment);
            int nearHeight = scaleToScreen(depth, elevation);
            int nearLeft = projectX(roadX - 1024, depth);
            int nearY = computeDepthOffset(depth);
            int nearRight = projectX(roadX + 1024, depth);
            int rowAngle = terrainA[segment] - baseAngle;
            if (row == 13) {
                deltaX = cosInterp(rowAngle) * fraction >> 7 >> 3;
                deltaY = sinInterp(rowAngle) * fraction >> 7 >> 4;
                deltaH = (terrainB[nextSegment] - terrainB[segment]) * fraction >> 7;
            } else if (row > 0) {
                deltaX = cosInterp(rowAngle) >> 3;
                deltaY = sinInterp(rowAngle) >> 4;
                deltaH = terrainB[nextSegment] - terrainB[segment];
            }
            int nextElevation = elevation + deltaH;
            depth += deltaY;
            roadX += deltaX;
            leftX = projectX(roadX - 1024, depth);
            int farY = computeDepthOffset(depth);
            rightX = projectX(roadX + 1024, depth);
            int farHeight = scaleToScreen(depth, nextElevation);
            // Rows are shaded only when isMusicOn is set; otherwise rowShade stays 0. Segment
            // types 1 to 4 count as blocked: 96 on such a segment, 32 next to one, 0 otherwise.
            if (isMusicOn) {
                int lastSegIndex = (segment + trackLength - 1) % trackLength;
                boolean lastSegBlocked = segmentType[lastSegIndex] == 1 || segmentType[lastSegIndex] == 3
                        || segmentType[lastSegIndex] == 2 || segmentType[lastSegIndex] == 4;
                boolean segIndexBlocked = segmentType[segment] == 1 || segmentType[segment] == 3
                        || segmentType[segment] == 2 || segmentType[segment] == 4;
                boolean nextSegIndexBlocked = segmentType[nextSegment] == 1 || segmentType[nextSegment] == 3
                        || segmentType[nextSegment] == 2 || segmentType[nextSegment] == 4;
                if (segIndexBlocked) {
                    rowShade = 96;
                } else if (!nextSegIndexBlocked && !lastSegBlocked) {
                    rowShade = 0;
                } else {
                    rowShade = 32;
                }
            }
            // 14 ints per row: far left x, far y, far right x, near y, near left x, near y, near
            // right x, near y, stripe parity, shade, segment value, rise, far height, near height.
            // palette needs at least 196 entries.
            palette[row * 14] = leftX;
            palette[row * 14 + 1] = farY;
            palette[row * 14 + 2] = rightX;
            palette[row * 14 + 3] = nearY;
            palette[row * 14 + 4] = nearLeft;
            palette[row * 14 + 5] = nearY;
            palette[row * 14 + 6] = nearRight;
            palette[row * 14 + 7] = nearY;
            palette[row * 14 + 8] = segment % 2;
            palette[row * 14 + 9] = rowShade;
            palette[row * 14 + 10] = segmentValue;
            palette[row * 14 + 11] = nearY - farY;
            palette[row * 14 + 12] = farHeight;
            palette[row * 14 + 13] = nearHeight;

            // place the other cars that are within this row
            for (int car = 1; car < 3; car++) {
                // Row 0 begins at the player's own position, so offsets there are measured from
                // the fraction.
                int offset = carDist[car] - (segment << 7);
                if (row == 0) {
                    offset -= fraction;
                }
                if (offset >= 0 && offset < 128) {
                    // carPosX >> 7 runs from -128 (left edge) to 128 (right edge). At 64 the
                    // weights are 64 and 192 out of 256, three quarters of the way across.
                    int farX = leftX * (128 - (carPosX[car] >> 7)) + rightX * (128 + (carPosX[car] >> 7)) >> 8;
                    int nearX = nearLeft * (128 - (carPosX[car] >> 7)) + nearRight * (128 + (carPosX[car] >> 7)) >> 8;
                    int rowOffset = (row << 7) - fraction;
                    // The depth value is only recomputed when the row offset has moved more than
                    // 200 from the stored one, so it does not flicker between neighbours. For
                    // example, 7 × 1000 / 1536 = 4. 1536 is twelve segments.
                    if (rowOffset > bonusCounts[car] + 200 || rowOffset < bonusCounts[car] - 200) {
                        blockHealth[car] = 7 * ((row << 7) - fraction) / 1536;
                        bonusCounts[car] = rowOffset;
                    }
                    if (blockHealth[car] >= 7) {
                        blockHealth[car] = 6;
                    }
                    isBlockAlive[car] = true;
                    screenX[car] = farX * offset + nearX * (128 - offset) >> 7;
                    int rowHeight = farHeight * offset + nearHeight * (128 - offset) >> 7;
                    // Altitude is scaled at this row's depth in the same units as the road height,
                    // then halved.
                    int lift = rowHeight + (scaleToScreen((row << 7) + remaining << 3, carAltitude[car]) >> 1);
                    screenY[car] = (farY * offset + nearY * (128 - offset) >> 7) - lift;
                    // The row index lets the back-to-front pass draw the car right after its own
                    // row, so nearer rows cover it.
                    blockColors[car] = row;
                }
            }
            // Row 0 is never given a roadside object; the drawing pass skips k = 0. The ball*
            // arrays need at least 14 entries.
            if (row > 0 && row < 14) {
                ballXs[row] = nearLeft;
                ballYs[row] = nearRight;
                ballSpeeds[row] = nearY;
                ballColors[row] = nearHeight;
                ballRadii[row] = segmentType[segment];
            }
            segment = (segment + 1) % trackLength;
            nextSegment = (nextSegment + 1) % trackLength;
            // Ends as the top of the farthest projected row, which bounds the ground fill,
            // backdrop and sky.
            horizonLine = farY - farHeight;
            elevation = nextElevation;
            stripeCount = row;
        }

        clipBottom(g);
        switch (level) {
            case 1:
                g.setColor(164, 109, 53);
                break;
            case 2:
                g.setColor(76, 38, 4);
                break;
            case 3:
                g.setColor(0, 0, 0);
                break;
            case 4:
                if (mode2 == 2) {
                    g.setColor(164, 109, 53);
                    break;
                }
                g.setColor(76, 38, 4);
                break;
            default:
                break;
        }
        // Ground is filled from whichever of cursorIndex and horizonLine is higher on screen down
        // to the bottom row 181. Unknown levels keep the current colour.
        if (horizonLine > cursorIndex) {
            g.fillRect(0, cursorIndex, 176, 182 - cursorIndex);
        } else {
            g.fillRect(0, horizonLine, 176, 182 - horizonLine);
        }
        // Centre of the farthest row, used as the vanishing point of the side scenery.
        lastX = leftX + rightX >> 1;

        int backdropHeight = arrowImage.getHeight();
        int visibleHeight = backdropHeight;
        // The backdrop's bottom sits on cursorIndex, and any part below the road's top is cut off.
        if (cursorIndex > horizonLine) {
            visibleHeight -= cursorIndex - horizonLine;
        }
        if (visibleHeight > 0) {
            g.setClip(0, 0, 176, 182);
            g.clipRect(0, cursorIndex - backdropHeight, 176, visibleHeight);
            g.drawImage(arrowImage, bgOffset - arrowImage.getWidth(), cursorIndex - backdropHeight, 20);
            g.drawImage(arrowImage, bgOffset, cursorIndex - backdropHeight, 20);
        }
        // Every sky band divides by skyHeight, so it must not be zero. skyBottom never exceeds
        // skyHeight, so each ratio stays within 0..1, for example green 60..107.
        int skyHeight = cursorIndex - backdropHeight - roadWidth2;
        int skyBottom;
        if (horizonLine < cursorIndex - backdropHeight) {
            skyBottom = horizonLine - roadWidth2;
        } else {
            skyBottom = cursorIndex - backdropHeight - roadWidth2;
        }
        if (lightningPhase == 1) {
            // lightning flash: white sky
            g.setClip(0, 0, 176, 182);
            int clipY;
            if (cursorIndex > horizonLine) {
                clipY = horizonLine;
            } else {
                clipY = cursorIndex;
            }
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 176, clipY);
            lightningPhase = 2;
        } else {
            clipBottom(g);
            for (int y = skyBottom; y >= 0; y -= 3) {
                int red;
                int green;
                int blue;
                if (level != 1 && (level != 4 || mode2 != 2)) {
                    if (level == 2) {
                        red = 32 + y * 5 / skyHeight;
                        green = 0;
                        blue = 51 + y * 51 / skyHeight;
                    } else {
                        red = 38 + y * 8 / skyHeight;
                        green = 8;
                        blue = 60 + y * 54 / skyHeight;
                    }
                } else {
                    red = 16;
                    green = 60 + y * 47 / skyHeight;
                    blue = 239;
                }
                g.setColor(red, green, blue);
                // Bands are 3 pixels tall and start under the status strip of height roadWidth2.
                g.fillRect(0, roadWidth2 + y - 2, 176, 3);
            }
            if (isWon) {
                int xOff = bgOffset + 704;
                clipBottom(g);
                for (int i = 0; i < starSize; i++) {
                    // Blue steps through 220, 231, 243, 255, never above 255.
                    g.setColor(200, 200, 220 + 35 * (i % 4) / 3);
                    g.fillRect((starX[i] + xOff) % arrowImage.getWidth(), starY[i], 1, 1);
                }
            }
            if (clearPending) {
                int left = 0;
                int right = 176;
                // In phase 4 only the half of the strip on the bolt's side is cleared. facingLeft
                // is set when the bolt was started from the left edge.
                if (lightningPhase == 4 && facingLeft) {
                    right = 88;
                }
                if (lightningPhase == 4 && !facingLeft) {
                    left = 88;
                }
                clipTop(g);
                setStatusColor(g);
                g.fillRect(left, 0, right - left, roadWidth2);
                clearPending = false;
            }
        }

        if (guardrailsActive) {
            int centerX = lastX;
            int[] middle_x0 = new int[2];
            int[] middle_wt = new int[2];
            int[] y20 = new int[2];
            int[] right_top_y0 = new int[2];
            int[] left_top_y0 = new int[2];
            int[] height0 = new int[2];
            clipBottom(g);
            if (horizonLine < cursorIndex) {
                g.setClip(0, roadWidth2, 176, horizonLine - roadWidth2 + 1);
            } else {
                g.setClip(0, roadWidth2, 176, cursorIndex - roadWidth2 + 1);
            }
            for (int i = 0; i < 2; i++) {
                // Integer divisions run left to right and truncate at each step. Scale 40 and
                // depth 100 give start 40 - 20 = 20 and end 100·182·20/40/2/200 = 22.
                int start_y0 = leftCrowdScale[i] - leftCrowdScale[i] * (leftCrowdDepth[i] >> 7) / 200;
                int end_y0 = (leftCrowdDepth[i] >> 7) * 182 * start_y0 / 40 / 2 / 200;
                switch (level) {
                    case 1:
                        g.setColor(112, 55, 6);
                        break;
                    case 2:
                        g.setColor(111, 74, 36);
                        break;
                    case 3:
                        g.setColor(0, 0, 0);
                        break;
                    case 4:
                        if (mode2 == 2) {
                            g.setColor(112, 55, 6);
                            break;
                        }
                        g.setColor(111, 74, 36);
                        break;
                    default:
                        break;
                }
                middle_x0[i] = 0;
                middle_wt[i] = 0;
                y20[i] = (leftCrowdDepth[i] >> 7) * centerX / 150;
                right_top_y0[i] = cursorIndex - centerX * end_y0 / 176;
                left_top_y0[i] = horizonLine + 1;
                height0[i] = horizonLine + 1;
                if (right_top_y0[i] < height0[i]) {
                    fillSlice(g, middle_x0[i], right_top_y0[i], middle_wt[i], left_top_y0[i], y20[i]);
                }
            }
            for (int i = 0; i < 2; i++) {
                int start_y0 = levelYs[i] - levelYs[i] * (levelHs[i] >> 7) / 200;
                int end_y0 = (levelHs[i] >> 7) * 182 * start_y0 / 40 / 2 / 200;
                middle_x0[i] = 176;
                middle_wt[i] = centerX + (levelHs[i] >> 7) * (176 - centerX) / 150;
                y20[i] = 176;
                right_top_y0[i] = cursorIndex - (176 - centerX) * end_y0 / 176;
                left_top_y0[i] = horizonLine + 1;
                height0[i] = horizonLine + 1;
                if (right_top_y0[i] < height0[i]) {
                    fillSlice(g, middle_x0[i], right_top_y0[i], middle_wt[i], left_top_y0[i], y20[i]);
                }
            }
        }

        // draw the road rows back to front
        for (int k = stripeCount; k >= 0; k--) {
            int base = k * 14;
            int farLeft = palette[base];
            int farY = palette[base + 1];
            int farRight = palette[base + 2];
            int nearTopA = palette[base + 3];
            int nearLeft = palette[base + 4];
            int nearY = palette[base + 5];
            int nearRight = palette[base + 6];
            int nearTopB = palette[base + 7];
            int parity = palette[base + 8];
            int shade = palette[base + 9];
            int segmentValue = palette[base + 10];
            int rise = palette[base + 11];
            int farHeight = palette[base + 12];
            int nearHeight = palette[base + 13];
            clipBottom(g);
            int diffHeight = 182 - cursorIndex;
            // Shoulder width grows with distance below cursorIndex. With cursorIndex 121, a row at
            // y 182 gets 176/6 + 2 = 31 and one at 121 gets 2. cursorIndex must stay below 182.
            int rightScale = 176 * (farY - cursorIndex) / (182 - cursorIndex) / 6 + 2;
            int leftScale = 176 * (nearY - cursorIndex) / (182 - cursorIndex) / 6 + 2;
            int[] laneTypeIndexB = new int[3];
            boolean[] isHusumLaneTypeHazard = new boolean[3];
            // Each segment value owns four laneTypes entries. Entries 1..3 are the left, middle
            // and right lanes; types 3 and 4 are drawn as walls.
            laneTypeIndexB[0] = laneTypes[(segmentValue << 2) + 1];
            laneTypeIndexB[1] = laneTypes[(segmentValue << 2) + 2];
            laneTypeIndexB[2] = laneTypes[(segmentValue << 2) + 3];
            for (int i = 0; i < 3; i++) {
                isHusumLaneTypeHazard[i] = laneTypeIndexB[i] == 4 || laneTypeIndexB[i] == 3;
            }
            // Brightness 0..64 by screen depth. Alternate segments add 32 or 48, then the shade.
            int quoteCopy = 64 * (nearY - cursorIndex) / diffHeight;
            int topY = farY - farHeight;
            int topY2 = nearTopA - farHeight;
            int bottomY = nearY - nearHeight;
            int bottomY2 = nearTopB - nearHeight;
            if (quoteCopy < 0) {
                quoteCopy = 0;
            }
            if (quoteCopy > 64) {
                quoteCopy = 64;
            }
            int queueWidthWithQuoteOffset;
            if (parity == 0) {
                queueWidthWithQuoteOffset = quoteCopy + 32 + shade;
            } else {
                queueWidthWithQuoteOffset = quoteCopy + 48 + shade;
            }
            // Next to a wall, the shoulder goes in first so the wall covers it. Otherwise it is
            // drawn after the lanes, shifted one pixel inward to overlap the road edge.
            if (isHusumLaneTypeHazard[0]) {
                setThemeColor(g, quoteCopy, parity, laneTypeIndexB[0]);
                fillGradientRows(g, farLeft - rightScale, topY, farLeft, nearLeft - leftScale, bottomY, nearLeft, 1);
            }
            if (isHusumLaneTypeHazard[2]) {
                setThemeColor(g, quoteCopy, parity, laneTypeIndexB[2]);
                fillGradientRows(g, farRight, topY, farRight + rightScale, nearRight, bottomY, nearRight + leftScale, 1);
            }
            // One lane type across the road is filled as two rectangles, upper and lower half,
            // instead of row by row.
            if (laneTypeIndexB[0] == laneTypeIndexB[1] && laneTypeIndexB[1] == laneTypeIndexB[2]) {
                setShadeColor(g, laneTypeIndexB[0], queueWidthWithQuoteOffset, parity);
                int halfHeight = (bottomY - topY) / 2;
                int midLeft = (nearLeft + farLeft) / 2;
                int midRight = (farRight + nearRight) / 2;
                int left;
                if (farLeft < midLeft) {
                    left = farLeft;
                } else {
                    left = midLeft;
                }
                int right;
                if (farRight > midRight) {
                    right = farRight;
                } else {
                    right = midRight;
                }
                g.fillRect(left, topY, right - left, halfHeight);
                int left2;
                if (nearLeft < midLeft) {
                    left2 = nearLeft;
                } else {
                    left2 = midLeft;
                }
                int right2;
                if (nearRight > midRight) {
                    right2 = nearRight;
                } else {
                    right2 = midRight;
                }
                g.fillRect(left2, topY + halfHeight, right2 - left2, bottomY - topY - halfHeight);
            } else {
                int[] rightSplineWidth = new int[4];
                int[] rightSplinePos = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Lane edges at thirds of the road. Far edges 40 and 130 give 40, 70, 100,
                    // 130.
                    rightSplineWidth[i] = ((3 - i) * farLeft + i * farRight) / 3;
                    rightSplinePos[i] = ((3 - i) * nearLeft + i * nearRight) / 3;
                }
                for (int i = 0; i < 3; i++) {
                    if (laneTypeIndexB[i] != 3 && laneTypeIndexB[i] != 4) {
                        setShadeColor(g, laneTypeIndexB[i], queueWidthWithQuoteOffset, parity);
                        fillGradientRows(g, rightSplineWidth[i], topY, rightSplineWidth[i + 1], rightSplinePos[i], bottomY,
                                rightSplinePos[i + 1], 1);
                    }
                }
                // raised and sunken lanes
                for (int i = 0; i < 3; i++) {
                    if (isHusumLaneTypeHazard[i]) {
                        // nextHazard is true when no wall stands to the right, so a right side
                        // face is needed. prevHazard is the same for the left.
                        boolean nextHazard = i == 2 || !isHusumLaneTypeHazard[i + 1];
                        boolean prevHazard = i == 0 || !isHusumLaneTypeHazard[i - 1];
                        int topLeft = rightSplineWidth[i];
                        // The wall rises by the row's own screen depth.
                        int wallTop = topY - rise;
                        int topRight = rightSplineWidth[i + 1];
                        int bottomLeft = rightSplinePos[i];
                        int bottomRight = rightSplinePos[i + 1];
                        boolean tunnelLane2 = laneTypeIndexB[i] == 3;
                        int span = bottomY - wallTop;
                        int wallLevel = queueWidthWithQuoteOffset;
                        // Capped at 192 so that wallLevel plus the gradient (at most 63) never
                        // exceeds 255.
                        if (wallLevel > 192) {
                            wallLevel = 192;
                        }
                        int red;
                        int green;
                        int blue;
                        if (tunnelLane2) {
                            red = wallLevel;
                            green = wallLevel * 16 / 20;
                            blue = wallLevel * 10 / 20;
                        } else {
                            red = wallLevel;
                            green = wallLevel;
                            blue = wallLevel;
                        }
                        // A dark block covers the gap where the far edge sticks out past the near
                        // edge.
                        if (nextHazard && topRight > bottomRight) {
                            int gap = topRight - bottomRight;
                            int border = (topRight - topLeft) / 6;
                            g.setColor(32, 16, 32);
                            g.fillRect(topRight - gap, topY2 - rise, gap + border, bottomY2 - wallTop);
                        }
                        if (prevHazard && topLeft < bottomLeft) {
                            int border = (topRight - topLeft) / 6;
                            int gap = bottomLeft - topLeft;
                            g.setColor(32, 16, 32);
                            g.fillRect(topLeft - border, wallTop, gap + border, bottomY - wallTop);
                        }
                        // The loop only runs when wallTop < bottomY, so span is positive inside
                        // it. The stripe alternates every quarter of the wall's height.
                        for (int j = wallTop; j < bottomY; j++) {
                            int step = j - wallTop;
                            int middle_x_left = (span - step) * topLeft / span + step * bottomLeft / span;
                            int middle_x_right = (span - step) * topRight / span + step * bottomRight / span;
                            int width = middle_x_right - middle_x_left;
                            int color = 63 - step * 63 / span;
                            g.setColor(color + red, color + green, color + blue);
                            g.fillRect(middle_x_left, j, width, 1);
                            if (4 * (j - wallTop) / span % 2 == 0) {
                                g.setColor(wallLevel + color, wallLevel + color, wallLevel / 4);
                            } else {
                                g.setColor(color, color, color);
                            }
                            if (nextHazard) {
                                g.fillRect(middle_x_right, j, width / 6, 1);
                            }
                            if (prevHazard) {
                                g.fillRect(middle_x_left - width / 6, j, width / 6, 1);
                            }
                        }
                    }
                }
            }
            if (!isHusumLaneTypeHazard[0]) {
                setThemeColor(g, quoteCopy, parity, laneTypeIndexB[0]);
                fillGradientRows(g, farLeft - rightScale + 1, topY, farLeft + 1, nearLeft - leftScale + 1, bottomY,
                        nearLeft + 1, 1);
            }
            if (!isHusumLaneTypeHazard[2]) {
                setThemeColor(g, quoteCopy, parity, laneTypeIndexB[2]);
                fillGradientRows(g, farRight - 1, topY, farRight + rightScale - 1, nearRight - 1, bottomY,
                        nearRight + leftScale - 1, 1);
            }

            // roadside object of this row
            if (k > 0) {
                int vc = ballXs[k];
                int uo = ballYs[k];
                int oil = ballSpeeds[k];
                int ep = ballRadii[k];
                int objLift = ballColors[k];
                int deltaQL = 182 - cursorIndex;
                int deltaQR = 182 - cursorIndex;
                int q = oil - cursorIndex;
                clipBottom(g);
                int l;
                // l ramps from 0 to 128 over the upper half of the road area, then stays at 128.
                // With l ≤ 128, colours such as l + 127 and 191 + l/2 stay within 255.
                if (oil - cursorIndex < deltaQL >> 1) {
                    l = 128 * (oil - cursorIndex) / (deltaQL >> 1);
                } else {
                    l = 128;
                }
                // Object types: 2, 3 and 4 posts; 1 gantry with lamps; 13 gate; 5 and 6 signs with
                // arrows; 100..228 counter; 7..9 icons; 10..12 cloudImage sprites.
                if (ep != 3 && ep != 4 && ep != 2) {
                    if (ep == 1) {
                        clipBottom(g);
                        int p = 18 + q * 182 / deltaQR / 2;
                        int teleWidthBar;
                        if ((teleWidthBar = q * 5 / deltaQR) >= 5) {
                            teleWidthBar = 4;
                        }
                        // Five depth buckets. The nearest rows (bucket 4) pick image 0. For
                        // example, q 30 of 61 gives bucket 2 and image 2.
                        int imageIndex = 5 - teleWidthBar - 1;
                        int barY = oil - p + p / 5;
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(vc - p / 8, oil - p - objLift, p / 8, p);
                        g.fillRect(uo, oil - p - objLift, p / 8, p);
                        g.fillRect(vc, barY - p / 10 - objLift, uo - vc, p / 10);
                        if (isMusicOn) {
                            for (int lamp = 1; lamp <= 3; lamp++) {
                                drawSelector(g, (vc * lamp + uo * (4 - lamp)) / 4, barY - objLift, imageIndex);
                            }
                        }
                    } else if (ep == 13) {
                        clipBottom(g);
                        int p = 18 + q * 182 / deltaQR / 2;
                        g.setColor(191 + (l >> 1), 191 + (l >> 1), 32 + (l >> 2));
                        g.fillRect(vc - p / 7, oil - p - objLift, p / 7, p);
                        g.fillRect(uo, oil - p - objLift, p / 7, p);
                        g.fillRect(vc, oil - p - objLift, uo - vc, p / 9);
                        g.setColor(191 + (l >> 1), 32 + (l >> 2), 32 + (l >> 2));
                        g.fillRect(vc + (uo - vc) / 6, oil - p - objLift - p / 20, 4 * (uo - vc) / 6, p / 6);
                    } else if (ep == 5) {
                        clipBottom(g);
                        int maxRight = 7 + q * 176 / deltaQR / 10;
                        int rrWidth = vc - maxRight * 8 / 10 - maxRight;
                        int h0 = oil - maxRight * 9 / 10;
                        g.setColor(l + 127, l + 110, l / 2);
                        g.fillRect(vc - (maxRight << 1), oil - maxRight - objLift, maxRight, maxRight);
                        g.setColor(0, 0, 0);
                        int d_height = h0 + maxRight * 8 / 10 - objLift;
                        int d_width = rrWidth + maxRight * 8 / 10;
                        int arrowTop = h0 - objLift;
                        int go_width = d_width - rrWidth;
                        int go_height = d_height - arrowTop;
                        // arrow pointing left
                        for (int x = rrWidth; x <= d_width; x++) {
                            int y = x - rrWidth;
                            int goXri = (arrowTop + d_height) / 2 - (go_width - y) * go_height / go_width / 2;
                            g.fillRect(x, goXri, 1,
                                    (arrowTop + d_height) / 2 + (go_width - y) * go_height / go_width / 2 - goXri);
                        }
                    } else if (ep == 6) {
                        clipBottom(g);
                        int maxRight = 8 + q * 176 / deltaQR / 10;
                        int rrWidth = uo + maxRight;
                        int h0 = oil - maxRight * 9 / 10;
                        g.setColor(l + 127, l + 127, l / 2);
                        g.fillRect(uo + maxRight, oil - maxRight - objLift, maxRight, maxRight);
                        g.setColor(0, 0, 0);
                        int d_height = h0 + maxRight * 8 / 10 - objLift;
                        int d_width = rrWidth + maxRight * 8 / 10;
                        int arrowTop = h0 - objLift;
                        int go_width = d_width - rrWidth;
                        int go_height = d_height - arrowTop;
                        // arrow pointing right
                        for (int x = rrWidth; x <= d_width; x++) {
                            int y = x - rrWidth;
                            int goXri = (arrowTop + d_height) / 2 - y * go_height / go_width / 2;
                            g.fillRect(x, goXri, 1, (arrowTop + d_height) / 2 + y * go_height / go_width / 2 - goXri);
                        }
                    } else if (ep != 10 && ep != 11 && ep != 12) {
                        if (ep >= 100 && ep <= 228) {
                            int teleWidthBar;
                            if ((teleWidthBar = q * 5 / deltaQR) >= 5) {
                                teleWidthBar = 4;
                            }
                            int badgeFrame = 4 - teleWidthBar + 2;
                            int badgeWidth = getBadgeWidth(badgeFrame);
                            int badgeHeight = getBadgeHeight(badgeFrame);
                            int position = ep - 100;
                            // ep - 100 is the position across the road in 1/128ths: 0 on the left
                            // edge, 128 on the right, 64 in the middle.
                            int badgeX = position * uo + (128 - position) * vc >> 7;
                            drawCounter(g, badgeX - badgeWidth / 2, oil - objLift - badgeHeight, badgeFrame);
                        } else if (ep == 9 || ep == 8 || ep == 7) {
                            int teleWidthBar;
                            if ((teleWidthBar = q * 5 / deltaQR) >= 5) {
                                teleWidthBar = 4;
                            }
                            int bounce = bounceHeight / 10 * 182 / 1280;
                            int lx;
                            // 7, 8 and 9 sit at one sixth, half and five sixths across.
                            if (ep == 7) {
                                lx = (vc * 5 + uo) / 6;
                            } else if (ep == 8) {
                                lx = (vc + uo) / 2;
                            } else {
                                lx = (vc + uo * 5) / 6;
                            }
                            lx -= getIconWidth(teleWidthBar) / 2;
                            clipBottom(g);
                            int ay = oil - getIconHeight(teleWidthBar) - objLift - bounce;
                            int rrHeight = getIconOffset(teleWidthBar);
                            int rrWidth = getIconWidth(teleWidthBar);
                            int rh = getIconHeight(teleWidthBar);
                            clipBottom(g);
                            g.clipRect(lx, ay, rrWidth, rh);
                            g.drawImage(iconsImage, lx - rrHeight, ay, 20);
                        }
                    } else {
                        int teleWidthBar;
                        if ((teleWidthBar = q * 6 / deltaQR) >= 6) {
                            teleWidthBar = 5;
                        }
                        // Six sizes, 0 the nearest and tallest (55 pixels) down to 25.
                        int sizeIndex = 6 - teleWidthBar - 1;
                        int imageIndex = getRingSize(sizeIndex);
                        int rrWidth = getCellHeight(sizeIndex);
                        int rrHeight = sizeIndex == 0 ? 55
                                : sizeIndex == 1 ? 50 : sizeIndex == 2 ? 45 : sizeIndex == 3 ? 39 : sizeIndex == 4 ? 32 : 25;
                        int h0 = oil - rrHeight;
                        int p = 14 + q * 176 / deltaQR / 5;
                        if (ep == 10 || ep == 12) {
                            int treeX = vc - p - rrWidth / 2;
                            clipBottom(g);
                            g.clipRect(treeX, h0 - objLift, rrWidth, rrHeight);
                            g.drawImage(cloudImage, treeX - imageIndex, h0 - objLift, 20);
                        }
                        if (ep == 11 || ep == 12) {
                            int treeX = uo + p - rrWidth / 2;
                            clipBottom(g);
                            g.clipRect(treeX, h0 - objLift, rrWidth, rrHeight);
                            g.drawImage(cloudImage, treeX - imageIndex, h0 - objLift, 20);
                        }
                    }
                } else {
                    int p = 22 + q * 182 / deltaQR / 2;
                    int lampY = oil - p + p / 5;
                    int teleWidthBar;
                    if ((teleWidthBar = q * 5 / deltaQR) >= 5) {
                        teleWidthBar = 4;
                    }
                    int imageIndex = 5 - teleWidthBar - 1;
                    // Type 3 draws only the left post, type 2 only the right, type 4 both.
                    if (ep != 2) {
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(vc - p / 13, oil - p - objLift, p / 13, p);
                        g.fillRect(vc, oil - p - objLift + p / 13, (uo - vc) / 4, p / 13);
                        int lampX = (vc * 5 + uo) / 6;
                        if (isMusicOn) {
                            drawSelector(g, lampX, lampY - objLift, imageIndex);
                        }
                    }
                    if (ep != 3) {
                        clipBottom(g);
                        g.setColor(l + 64, l + 64, l + 64);
                        g.fillRect(uo, oil - p - objLift, p / 13, p);
                        g.fillRect(uo - (uo - vc) / 4, oil - p - objLift + p / 13, (uo - vc) / 4, p / 13);
                        int lampX = (vc + uo * 5) / 6;
                        if (isMusicOn) {
                            drawSelector(g, lampX, lampY - objLift, imageIndex);
                        }
                    }
                }
            }
            // Cars found in this row are drawn on top of it.
            for (int i = 1; i < 3; i++) {
                if (isBlockAlive[i] && blockColors[i] == k) {
                    drawTokenAt(g, i);
                }
            }
        }

        if (lightningPhase != 0) {
            if (lightningPhase == 3) {
                lightningTimer = 0;
                if (randomIndex(2) == 0) {
                    drawBranch(g, randomIndex(58), 0, randomIndex(20) - 10, 0);
                    facingLeft = true;
                } else {
                    drawBranch(g, 176 - randomIndex(58), 0, randomIndex(20) - 10, 0);
                    facingLeft = false;
                }
            }
            lightningPhase++;
        }

        for (int i = 0; i < 3; i++) {
            if (debrisAlive[i]) {
                int frame;
                if (debrisVelX[i] < 0) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                // Positions are in 1/32 pixel, relative to the screen centre 88 and shifted
                // against the player's lateral position. The frame follows the direction of
                // travel.
                drawCounter(g, 88 + (debrisX[i] >> 5) - projectX(carPosX[0] >> 4, 0), debrisY[i] >> 5, frame);
            }
        }

        // the four quarters of a broken sprite
        for (int i = 0; i < 4; i++) {
            // Each piece clips to its own quarter of icon 2 while drawing the whole icon at its
            // own position, so the four pieces show the four quarters.
            if (isCloudVisible[i]) {
                int offset = getIconOffset(2);
                int lssw = getIconWidth(2) / 2;
                int lssh = getIconHeight(2) / 2;
                int lsx = 88 + (cloudSpeeds[i] >> 5) - projectX(carPosX[0] >> 4, 0);
                int lsy = cloudSizes[i] >> 5;
                clipBottom(g);
                if (i == 0) {
                    g.clipRect(lsx, lsy, lssw, lssh);
                } else if (i == 1) {
                    g.clipRect(lsx + lssw, lsy, lssw, lssh);
                } else if (i == 2) {
                    g.clipRect(lsx, lsy + lssh, lssw, lssh);
                } else {
                    g.clipRect(lsx + lssw, lsy + lssh, lssw, lssh);
                }
                g.drawImage(iconsImage, lsx - offset, lsy, 20);
            }
        }

        // player car
        int carH = carSprites.getHeight();
        // The sheet holds seven frames side by side.
        int carW = carSprites.getWidth() / 7;
        int carX = (176 - carW) / 2;
        // 70% of the sprite shows above the bottom edge, moved by the slope value.
        int carY = 182 - carH * 7 / 10 - ballX;
        // Jump lift: altitude 1280 is 17 pixels. It is capped so the car never rises into the
        // status strip.
        int y = 17 * carAltitude[0] / 1280;
        if (carY - y < roadWidth2) {
            y = carY - roadWidth2;
        }
        int h0;
        // Frame 3 covers -150..149, and each further 150 moves one frame. For example, 200 picks
        // frame 4.
        if (enemyYs[0] < -450) {
            h0 = 0;
        } else if (enemyYs[0] < -300) {
            h0 = 1;
        } else if (enemyYs[0] < -150) {
            h0 = 2;
        } else if (enemyYs[0] < 150) {
            h0 = 3;
        } else if (enemyYs[0] < 300) {
            h0 = 4;
        } else if (enemyYs[0] < 450) {
            h0 = 5;
        } else {
            h0 = 6;
        }
        if (y > 0) {
            g.drawImage(shadowImage, carX, 182 - shadowImage.getHeight(), 20);
        }
        clipBottom(g);
        g.clipRect(carX, carY - y, carW, carH);
        g.drawImage(carSprites, carX - carW * h0, carY - y, 20);
        drawCarOverlay(g, 0, carX, carY - y, carW);
        int carCenter = carX + carW / 2;
        // Skid marks move against the turn: frame 0 gives +carW/2, frame 6 gives -carW/2.
        int steerShift = carW * (3 - h0) / 6;
        int smokeY = 182 - y;
        for (int i = 0; i < 3; i++) {
            if (skidTimer[i] > 0) {
                int size;
                // Above 512 the taller dash is used. The smaller one lies right of it in the
                // sheet.
                if (skidTimer[i] > 512) {
                    size = 0;
                } else {
                    size = 1;
                }
                int dashWidth = getDashWidth(size);
                int dashHeight = size == 0 ? 15 : 10;
                int dashOffset = size == 0 ? 0 : getDashWidth(0);
                int dashX = carCenter - dashWidth / 2 + (steerShift + skidOffsetX[i]);
                int dashY = smokeY - dashHeight / 2 - skidOffsetY[i];
                clipBottom(g);
                g.clipRect(dashX, dashY, dashWidth, dashHeight);
                if (boosting) {
                    g.drawImage(dashImageAlt, dashX - dashOffset, dashY, 20);
                } else {
                    g.drawImage(dashImage, dashX - dashOffset, dashY, 20);
                }
            }
        }
        // A stored row of -1 draws the car above the player car.
        for (int i = 1; i < 3; i++) {
            if (isBlockAlive[i] && blockColors[i] == -1) {
                drawTokenAt(g, i);
            }
        }

        if (isRaining) {
            clipBottom(g);
            for (int i = 0; i < 24; i++) {
                // Drops are kept in 1/128 pixel. Adding 176 before % wraps x values down to -176
                // pixels. rainSpeed above 5 would give a grey above 255, which setColor rejects.
                int dropX = ((rainX[i] >> 7) + 176) % 176;
                int dropY = rainY[i] >> 7;
                int length = rainSpeed[i];
                g.setColor(length * 48, length * 48, length * 48);
                g.drawLine(dropX, dropY, dropX - (length * 176 >> 7), dropY + (length * 182 >> 7));
            }
        }

        if (raceState == 0) {
            clipBottom(g);
            drawHud(g);
            drawStatusBar(g);
            drawLabel(g, 29);
        } else if (raceState == 1 && countdown >= 1000 || raceState == 2 && countdown < 1000) {
            // countdown digit, stretched in from the middle
            int digit = 0;
            // countdown is in milliseconds: 1000-1999 shows 3, 2000-2999 shows 2, 3000-3999 shows
            // 1, anything else frame 0.
            if (countdown >= 1000 && countdown < 2000) {
                digit = 3;
            } else if (countdown >= 2000 && countdown < 3000) {
                digit = 2;
            } else if (countdown >= 3000 && countdown < 4000) {
                digit = 1;
            }
            int digitWidth = getCountdownWidth(digit);
            int drawWidth;
            // The width grows from zero over each second, reaching full size at 300 ms and
            // stretching beyond it. The minimum of 1 keeps the column divide below from dividing
            // by zero.
            if ((drawWidth = digitWidth * (countdown % 1000) / 300) <= 0) {
                drawWidth = 1;
            }
            int digitHeight = digit == 0 ? 15 : digit == 1 ? 15 : digit == 2 ? 13 : 12;
            int digitOffset = 0;
            // Frames sit left to right in heartImage, each starting after the widths of the ones
            // before it.
            for (int i = 0; i < digit && i < 3; i++) {
                digitOffset += getCountdownWidth(i);
            }
            int digitX = 176 - drawWidth >> 1;
            int digitY = 182 - digitHeight >> 1;
            for (int column = 0; column < drawWidth; column++) {
                clipBottom(g);
                g.clipRect(digitX + column, digitY, 1, digitHeight);
                // Each screen column samples source column column × digitWidth / drawWidth. Half
                // width shows every other column.
                g.drawImage(heartImage, digitX + column - digitOffset - column * digitWidth / drawWidth, digitY, 20);
            }
        }

        // Skipped only in the flash frame, whose phase has just been pushed to 3. The status strip
        // is repainted in full on the next frame instead.
        if (lightningPhase != 3) {
            // In the frame that ends at phase 5, only one half of the strip was cleared. bl1 holds
            // back the left-hand mode icon and speed bar when the right half was cleared. bl2
            // holds back the right-hand timer when the left half was.
            boolean bl2 = lightningPhase == 5 && facingLeft;
            boolean bl1 = lightningPhase == 5 && !facingLeft;
            if (messageTimer == -3) {
                if (mode2 == 2) {
                    int unk20 = 53;
                    if (isBoss) {
                        unk20 = 52;
                    } else if (isOver2) {
                        unk20 = 54;
                    }
                    drawStatusBar(g);
                    setTextArea(g, 140, 182 - roadWidth2 - 4);
                    wrapText(GameMIDlet.getAltString(unk20), 3);
                    messageTimer = 4000;
                } else {
                    int unk20 = 21;
                    if (isOver2) {
                        unk20 = 22;
                    }
                    drawStatusBar(g);
                    setTextArea(g, 140, 182 - roadWidth2 - 4);
                    wrapText(GameMIDlet.getAltString(unk20), 3);
                    messageTimer = 6000;
                }
            } else if (messageTimer == 0 && flashTimer > 5000 && level == 1 && lastIndex < 2 && !boosting) {
                drawStatusBar(g);
                setTextArea(g, 140, 182 - roadWidth2 - 4);
                wrapText(GameMIDlet.getAltString(12), 3);
                messageTimer = 3000;
            } else if (messageTimer == -1) {
                // Java division and remainder keep the sign, so both parts are made positive and
                // the sign is printed separately. For example, -250 gives 2 and 50 under a "-"
                // label.
                int Slpw = balance / 100;
                int Sksp = balance - Slpw * 100;
                drawStatusBar(g);
                setTextArea(g, 140, 182 - roadWidth2 - 4);
                if (Slpw < 0) {
                    Slpw = -Slpw;
                }
                if (Sksp < 0) {
                    Sksp = -Sksp;
                }
                if (balance < 0) {
                    wrapText(new StringBuffer().append(GameMIDlet.getAltString(9)).append(":").toString(), 3);
                    wrapText(new StringBuffer().append("-").append(formatScore(0, Slpw, Sksp))
                            .append(GameMIDlet.getAltString(20)).toString(), 3);
                } else {
                    wrapText(new StringBuffer().append(GameMIDlet.getAltString(8)).append(":").toString(), 3);
                    wrapText(new StringBuffer().append("+").append(formatScore(0, Slpw, Sksp))
                            .append(GameMIDlet.getAltString(20)).toString(), 3);
                }
                messageTimer = 3000;
            }
            // Message lines are redrawn each frame while messageTimer runs and introTimer is below
            // 500.
            if (messageTimer > 0 && introTimer < 500) {
                clipBottom(g);
                drawStatusBar(g);
                drawLines(g, roadWidth2 + 1, true);
            }
            if (!bl1) {
                clipTop(g);
                g.clipRect(0, 0, 19, 9);
                g.drawImage(iconImage, -19 * (mode2 - 1), 0, 20);
            }

            // speed bar
            int carSpeedShow = carSpeed[0];
            // Speed shown is capped at 1.96 × maxSpeed. maxSpeed[0] must not be zero.
            int carSpeedMax = 1960 * maxSpeed[0] / 1000;
            if (carSpeedShow > carSpeedMax) {
                carSpeedShow = carSpeedMax;
            }
            int barWidth = getButtonWidth();
            // 140 × 14 = 1960, so at the cap the bar is barWidth + 2 and is clamped to barWidth.
            // For example, barWidth 50 at speed equal to maxSpeed gives 26.
            int speedWidth = (barWidth + 2) * carSpeedShow * 1000 / maxSpeed[0] / 140 / 14;
            boolean redraw = fullRedraw;
            if (speedWidth > barWidth) {
                speedWidth = barWidth;
            }
            int movedDistance = speedWidth - displayedSpeed;
            if (bl1) {
                redraw = false;
            }
            // Only changes above 2 pixels are redrawn. At standstill or top speed any change is,
            // so the bar reaches its ends exactly.
            if (redraw || movedDistance > 2 || movedDistance < -2
                    || movedDistance != 0 && (carSpeed[0] == 0 || carSpeed[0] == maxSpeed[0])) {
                clipTop(g);
                g.clipRect(speedWidth, 1, getButtonWidth() - speedWidth, getButtonHeight());
                // buttonImage holds the empty bar, then the filled bar one width to the right,
                // then the timer background.
                g.drawImage(buttonImage, 0, 1, 20);
                clipTop(g);
                g.clipRect(0, 1, speedWidth, getButtonHeight());
                g.drawImage(buttonImage, -getButtonWidth(), 1, 20);
                displayedSpeed = (barWidth + 2) * carSpeedShow * 1000 / maxSpeed[0] / 140 / 14;
                if (displayedSpeed > barWidth) {
                    displayedSpeed = barWidth;
                }
            }

            // lap time
            boolean redrawTimer = fullRedraw;
            if (bl2) {
                redrawTimer = false;
            }
            // The timer background is repainted only on a full redraw. Digits are redrawn whenever
            // the minutes or seconds change.
            if (redrawTimer || shownMinutes != minutes || shownSeconds != seconds) {
                if (redrawTimer) {
                    int timerX = 176 - getButtonWidth();
                    clipTop(g);
                    g.clipRect(timerX, 1, getButtonWidth(), getButtonHeight());
                    g.drawImage(buttonImage, timerX - 2 * getButtonWidth(), 1, 20);
                }
                drawStatusIcon(g, 176 - 3 * ballImage.getWidth() / 11, 1, seconds, true);
                drawStatusIcon(g, 176 - 5 * ballImage.getWidth() / 11 + ballImage.getWidth() / 11 / 3, 1, minutes,
                        false);
            }

            // boost gauge, blinking once the boost has run long
            boolean blinkOn = flashTimer % 500 < 250;
            // While flashTimer is over 3000 the gauge blinks, blank for the second 250 ms of every
            // 500 ms.
            if (fullRedraw || flashTimer > 3000 || boosting || coinCount > 0 && boostTime == 0) {
                int lx = (176 - getIconWidth(2)) / 2;
                int gaugeWidth = getIconWidth(5);
                int gaugeHeight = getIconHeight(5);
                clipTop(g);
                if (!blinkOn && flashTimer > 3000) {
                    setStatusColor(g);
                    g.fillRect(lx, 1, gaugeWidth, gaugeHeight);
                } else {
                    // A boostTime of 5000 fills the gauge. For example, height 20 at 2500 fills
                    // the lower 10 pixels.
                    int filled = gaugeHeight * boostTime / 5000;
                    int empty = gaugeHeight - filled;
                    // coinCount is overwritten with the filled height, and the redraw test above
                    // reads it next frame.
                    coinCount = filled;
                    int emptyOffset = getIconOffset(5);
                    g.clipRect(lx, 1, gaugeWidth, empty);
                    g.drawImage(iconsImage, lx - emptyOffset, 1, 20);
                    int filledOffset = getIconOffset(4);
                    clipTop(g);
                    g.clipRect(lx, empty + 1, gaugeWidth, filled);
                    g.drawImage(iconsImage, lx - filledOffset, 1, 20);
                }
            }
            drawPolyline(g, bl1, bl2);
            fullRedraw = false;
        }
        clipTop(g);
        // Lightning runs over several frames. Phase 1 paints the white sky and is advanced to 3 in
        // the same frame, so no frame ever starts at phase 2. A frame starting at 3 draws the bolt
        // and ends at 4. Both of these frames return here with clearPending and fullRedraw set. A
        // frame starting at 4 clears half the status strip, ends at 5, falls through and resets
        // the phase to 0.
        if (lightningPhase != 0) {
            if (lightningPhase <= 4) {
                clearPending = true;
                fullRedraw = true;
                return;
            }
            lightningPhase = 0;
        }
    }
}
