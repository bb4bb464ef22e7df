import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameView {
    private static final int TREE_SCROLL_SCALE = 30000;
    private static final int GAME_HEIGHT = 182;
    private static final int BOOST_TICKS = 5000;
    private static final int LAST_LEVEL = 4;
    private static final int DIFF_EVIL = 2;

    private boolean paused = false;
    private int bestTimeCentis;
    private int millis;
    private int seconds;
    private int minutes;
    private int frameCounter;
    private int balance;
    private boolean backgroundDrawn;
    private boolean levelUnlocked = false;
    private boolean newRecord;
    private int lostLevel;
    private boolean imagesMissing = false;
    private int menuSelection;
    private int menuScroll = 0;
    private int volume = 2;
    private int cursorX;
    private int cursorY;
    private boolean effectsEnabled = false;
    private int cradouFrameTime;
    private boolean playerWon;
    private boolean playerLost;
    private int unlockedLevel = -1;
    private int infoPage;
    private int difficulty;
    private int level;
    private int flashTimer;
    private int boostEffectTimer;
    private boolean boosting;
    private int graphicsMode;
    private int[] carPosX;
    private int[] carDist;
    private int[] carDamage;
    private int[] bulletXs;
    private int[] maxSpeed;
    private int[] carAccel;
    private int[] enemyYs;
    private int[] carSpeed;
    private int[] nextCheckSeg;
    private int[] nextItemSeg;
    private int[] carFinished;
    private int[] carState;
    private int[] carHeading;
    private int[] carAngle;
    private int[] topSpeed;
    private int hazardTimer;
    private int[] boostSparkVelX;
    private int[] boostSparkVelY;
    private int[] boostSparkX;
    private int[] boostSparkY;
    private boolean[] boostSparkActive;
    private int[] itemVelX;
    private int[] itemVelY;
    private boolean[] itemActive;
    private int[] itemX;
    private int[] itemY;
    private int itemSlot;
    private Image carSprites = null;
    private Image faceIcons = null;
    private Image cursorImage = null;
    private int resultTimer;
    private boolean lowGrip;
    private int particleData = 0;
    private int[] terrainA;
    private int[] terrainB;
    private int[] segmentType;
    private int[] skidOffsetX;
    private int[] skidOffsetY;
    private int[] skidTimer;
    private int skidSlot;
    private int[] layerA;
    private int[] layerB;
    private int[] layerC;
    private int[] particleSpeed;
    private int[] particleTimer;
    private int[] particleLife;
    private int[] laneTypes;
    private int bumpCount;
    private boolean clearPending;
    private boolean fullRedraw;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean braking;
    private int trackLength;
    private int roadWidth;

    /**
     * Advances the fireworks by n time units; 0 counts as 1 so timers still move. Indices 0 to 3
     * are rockets, and rocket i's 95 sparks use i*95+4 through i*95+98, which is why 384 entries
     * are needed.
     */
    private void updateParticles(int n) {
        if (n == 0) {
            n = 1;
        }
        // Wraps at TREE_SCROLL_SCALE so the value stays bounded.
        particleData = (particleData + n) % TREE_SCROLL_SCALE;
        if (effectsEnabled) {
            updateEffects(n);
        }
        // the first four particles are rockets, each bursting into 95 sparks
        for (int i = 0; i < 4; i++) {
            if (particleTimer[i] == 0) {
                // The launch chance per update is about n/4000.
                if (random(4000 / n) == 0) {
                    particleTimer[i] = 3000;
                    layerB[i] = 16384;
                    layerA[i] = random(128) << 7;
                    layerC[i] = 0;
                    // The shift applies after the addition, giving 1536 to 2032.
                    particleSpeed[i] = 96 + random(32) << 4;
                    particleLife[i] = random(4);
                }
            } else {
                particleTimer[i] -= n;
                // With particleSpeed>>4 = 100 and n = 30, this gives 38400/300 = 128, one whole
                // unit in 7-bit fixed point.
                layerB[i] -= ((particleSpeed[i] >> 4) * n / 10 << 7) / 300;
                if (particleTimer[i] <= 0) {
                    particleTimer[i] = 0;
                    for (int j = i * 95 + 4; j < (i + 1) * 95 + 4; j++) {
                        int angle = random(360);
                        int force = random(18);
                        layerB[j] = layerB[i];
                        layerA[j] = layerA[i];
                        particleTimer[j] = 1500 + random(800);
                        particleLife[j] = particleLife[i];
                        layerC[j] = force * sinFixed(angle) >> 2;
                        particleSpeed[j] = force * cosFixed(angle) >> 2;
                    }
                }
            }
        }
        for (int i = 4; i < 384; i++) {
            if (particleTimer[i] > 0) {
                particleTimer[i] -= n;
                layerB[i] -= ((particleSpeed[i] >> 4) * n / 10 << 7) / 300;
                layerA[i] -= ((layerC[i] >> 4) * n / 10 << 7) / 300;
                // Lowering the speed every update acts as gravity on the sparks.
                particleSpeed[i] -= n;
                if (particleTimer[i] < 0) {
                    particleTimer[i] = 0;
                }
            }
        }
    }

    /**
     * Elapsed race time in milliseconds.
     */
    public final int getRaceTime() {
        return minutes * 60 * 1000 + seconds * 1000 + millis;
    }

    public final void pause() {
        MusicPlayer.stopPlayer();
        super.pause();
    }

    /**
     * Held keys are cleared because releases during the pause go unseen, and the whole screen is
     * redrawn.
     */
    public final void resume() {
        braking = false;
        steerRight = false;
        steerLeft = false;
        clearPending = true;
        fullRedraw = true;
        backgroundDrawn = false;
        if (graphicsMode == 0 && (faceIcons == null || cursorImage == null)) {
            imagesMissing = true;
        }
        MusicPlayer.stopPlayer();
        hazardTimer = 0;
        super.resume();
    }

    public final void finish() {
        // A failed close is ignored so the images and track are still released.
        try {
            GameMidlet.scores.close();
        } catch (Exception exception) {}
        releaseImages();
        releaseTrack();
        super.finish();
    }

    public final void onExit() {
        try {
            GameMidlet.scores.close();
        } catch (Exception exception) {}
    }

    /**
     * The top and bottom clips split the 176-wide, 182-high area at roadWidth.
     */
    private void clipTop(Graphics g) {
        g.setClip(0, 0, 176, roadWidth);
    }

    private void clipBottom(Graphics g) {
        g.setClip(0, roadWidth, 176, GAME_HEIGHT - roadWidth);
    }

    private void updateCar(int n, int i) {
        // carDist counts segments in 7-bit fixed point, 128 units per segment. segFrac is the part
        // left before the next segment, 1 to 128. trackLength must be positive.
        int seg = (carDist[i] >> 7) % trackLength;
        int prevSeg = (seg - 1 + trackLength) % trackLength;
        int nextSeg = (seg + 1) % trackLength;
        int segFrac = 128 - (carDist[i] - (seg << 7));
        int curve = terrainA[prevSeg] - terrainA[seg];
        // speedLimit is 1.4 times topSpeed, and becomes 1.96 times while the player boosts.
        int speedLimit = 140 * topSpeed[i] / 100;
        int grip = 100;
        boolean hitEdge = false;
        int segment = findSegment(seg);
        int lanePos = carPosX[i] >> 7;
        int lane;
        if (lanePos < -42) {
            lane = 0;
        } else if (lanePos < 42) {
            lane = 1;
        } else {
            lane = 2;
        }
        // Position and distance from before this update are kept in carHeading and carAngle.
        carHeading[i] = carPosX[i];
        carAngle[i] = carDist[i];
        // laneTypes holds four entries per segment, and lanes 0 to 2 read entries 1 to 3. lanePos
        // spans -128 to 128 because carPosX is clamped to ±16384.
        int surface = laneTypes[(segment << 2) + 1 + lane];
        // Surfaces 2 and 3 halve grip while on the ground. Coming onto them from surface 1 or 4
        // also cuts speed to 80%, only once, since carState then takes the new surface.
        if (carDamage[i] == 0 && (surface == 2 || surface == 3)) {
            grip = 50;
            if (carState[i] == 1 || carState[i] == 4) {
                carSpeed[i] = 8 * carSpeed[i] / 10;
            }
        }
        if (i != 0) {
            // computer driven cars: keep on the road and avoid the car just ahead
            int aiLanePos = carPosX[i] >> 7;
            int nearestGap = 1024;
            int nearestSide = 0;
            int aiSeg = carDist[i] >> 7;
            boolean turnLeft = false;
            boolean turnRight = false;
            if (i == 2) {
                // car 2 is put back near the player once it drifts too far away
                int diffDist = carDist[i] - carDist[0] >> 7;
                if (diffDist < -trackLength / 2) {
                    diffDist += trackLength;
                }
                if (diffDist > trackLength / 2) {
                    diffDist -= trackLength;
                }
                boolean reset = true;
                // More than 32 segments ahead, the car is put 4 to 11 behind the player. More than
                // 16 behind, it goes 13 to 18 ahead on level 2, otherwise 16 to 25 ahead. It
                // retries until it is at least 3 segments from car 1.
                if (diffDist > 32 || diffDist < -16) {
                    while (reset) {
                        reset = false;
                        if (diffDist > 32) {
                            carDist[i] = carDist[0] - (4 + random(8) << 7);
                        } else if (diffDist < -8) {
                            if (level == 2) {
                                carDist[i] = carDist[0] + (13 + random(6) << 7);
                            } else {
                                carDist[i] = carDist[0] + (16 + random(10) << 7);
                            }
                        }
                        carDist[i] = (carDist[i] + (trackLength << 7)) % (trackLength << 7);
                        carPosX[i] = random(256) - 128 << 7;
                        for (int j = 0; j < 3 && !reset; j++) {
                            if (j != i && j != 0) {
                                int diff = carDist[i] - carDist[j] >> 7;
                                if (diff < 0) {
                                    diff = -diff;
                                }
                                if (diff < 3) {
                                    reset = true;
                                }
                            }
                        }
                    }
                }
            }
            // Finds the nearest car up to 8 segments (1024) ahead or one segment (128) behind.
            // These distances are not wrapped across the finish line.
            for (int j = 0; j < 3; j++) {
                int diff = carDist[j] - carDist[i];
                if (j != i && diff < nearestGap && diff >= -128) {
                    nearestGap = diff;
                    nearestSide = carPosX[j] - carPosX[i];
                }
            }
            // Raising enemyYs steers like the player's right key. The car pushes back from within
            // 32 of either edge, or from beyond ±64 when terrainA at its segment has the matching
            // sign. Otherwise it steers away from a car less than 9216 to its side.
            if (aiLanePos < -96) {
                turnLeft = true;
            } else if (aiLanePos > 96) {
                turnRight = true;
            } else if (aiLanePos < -64 && terrainA[aiSeg] > 0) {
                turnLeft = true;
            } else if (aiLanePos > 64 && terrainA[aiSeg] < 0) {
                turnRight = true;
            } else if (nearestGap < 1024) {
                if (nearestSide < 0) {
                    if (nearestSide >= -9216) {
                        turnLeft = true;
                    }
                } else if (nearestSide <= 9216) {
                    turnRight = true;
                }
            }
            int steer = n * 140 / 100;
            if (turnLeft) {
                enemyYs[i] += steer;
            } else if (turnRight) {
                enemyYs[i] -= steer;
            } else if (enemyYs[i] < 0) {
                enemyYs[i] += steer;
                if (enemyYs[i] > 0) {
                    enemyYs[i] = 0;
                }
            } else if (enemyYs[i] > 0) {
                enemyYs[i] -= steer;
                if (enemyYs[i] < 0) {
                    enemyYs[i] = 0;
                }
            }
        }
        // The player steers only while moving, and reversing an existing steer turns twice as
        // fast. With no key held, the angle returns toward 0.
        if (i == 0) {
            if (flashTimer > 0 && !boosting) {
                boosting = true;
            }
            int steer = n * 140 / 100;
            if (steerLeft && carSpeed[i] > 0) {
                if (enemyYs[i] > 0) {
                    enemyYs[i] -= steer * 2;
                } else {
                    enemyYs[i] -= steer;
                }
            } else if (steerRight && carSpeed[i] > 0) {
                if (enemyYs[i] < 0) {
                    enemyYs[i] += steer * 2;
                } else {
                    enemyYs[i] += steer;
                }
            } else if (enemyYs[i] < 0) {
                enemyYs[i] += steer;
                if (enemyYs[i] > 0) {
                    enemyYs[i] = 0;
                }
            } else if (enemyYs[i] > 0) {
                enemyYs[i] -= steer;
                if (enemyYs[i] < 0) {
                    enemyYs[i] = 0;
                }
            }
        }
        // enemyYs is the steering angle of every car and is held to ±700.
        if (enemyYs[i] < -700) {
            enemyYs[i] = -700;
        }
        if (enemyYs[i] > 700) {
            enemyYs[i] = 700;
        }
        // The curve push scales with speed. Adding 46080 and taking the remainder keeps the
        // sinInterp argument non-negative for either curve direction. Car 2 feels an eighth of the
        // push.
        int drift = (sinInterp((curve + 46080) % 46080) * (carSpeed[i] >> 7) >> 3) / 3 * n >> 7;
        if (i == 2) {
            drift /= 8;
        }
        int steerAngle = enemyYs[i] / 2;
        maxSpeed[i] = (sinInterp(steerAngle) * (carSpeed[i] >> 7) >> 3) / 3;
        int lateralAccel = 11;
        if (lowGrip) {
            lateralAccel = 8;
        }
        // Lateral speed eases toward the steering target by lateralAccel*n/3 per update without
        // overshooting; lowGrip makes this slower.
        if (bulletXs[i] < maxSpeed[i]) {
            bulletXs[i] += lateralAccel * n / 3;
            if (bulletXs[i] > maxSpeed[i]) {
                bulletXs[i] = maxSpeed[i];
            }
        }
        if (bulletXs[i] > maxSpeed[i]) {
            bulletXs[i] -= lateralAccel * n / 3;
            if (bulletXs[i] < maxSpeed[i]) {
                bulletXs[i] = maxSpeed[i];
            }
        }
        int lateralMove = drift + (bulletXs[i] * n >> 7);
        carPosX[i] += lateralMove;
        // Adding 92160 keeps the cosInterp argument non-negative.
        int forward = ((cosInterp((-enemyYs[i] / 3 + 92160) % 46080) >> 6) * (carSpeed[i] >> 7) >> 7) / 3 * n >> 7;
        carDist[i] = carDist[i] + forward;
        // On a lap crossing, distance wraps. Cars 0 and 1 are marked finished, while car 2 only
        // loops. If the rival gets there first, its time is kept in centiseconds.
        if (carDist[i] >= trackLength << 7) {
            if (i != 2) {
                carFinished[i] = 1;
                if (i == 0 && cradouFrameTime != -3 && bumpCount != 3) {
                    cradouFrameTime = -3;
                }
            }
            carDist[i] -= trackLength << 7;
            if (i == 1 && carFinished[0] == 0) {
                bestTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10;
            }
        }
        // At the edge the car is held in place, and only its outward lateral speed is cancelled.
        if (carPosX[i] > 16384) {
            carPosX[i] = 16384;
            if (bulletXs[i] > 0) {
                bulletXs[i] = 0;
            }
            hitEdge = true;
        }
        if (carPosX[i] < -16384) {
            carPosX[i] = -16384;
            if (bulletXs[i] < 0) {
                bulletXs[i] = 0;
            }
            hitEdge = true;
        }
        if (i == 0 && boosting) {
            speedLimit = 1960 * topSpeed[i] / 1000;
        }
        // Acceleration falls from grip at standstill to grip/10 at speedLimit; grip 100 at half
        // the limit gives 100 - 45 = 55. Above the limit it turns negative, which is why it is
        // clamped.
        int accel = grip - grip * 9 * carSpeed[i] / speedLimit / 10;
        if (i == 1) {
            accel = accel * 4 / 3;
        } else if (i == 0 && boosting) {
            accel = accel * 5 / 3;
        }
        if (accel < 0) {
            accel = 0;
        }
        // With n = 30, step is 35. Braking then removes 350, and accel 100 adds 100*35/6 >> 1 =
        // 291.
        int step = n * 140 / 120;
        // At the edge, speed is pulled down to a quarter of speedLimit. Below that, it recovers
        // only while bumpCount is 2 and the player is not braking.
        if (hitEdge && carFinished[i] == 0) {
            if (carSpeed[i] > speedLimit >> 2) {
                carSpeed[i] -= step * 10;
                if (carSpeed[i] < speedLimit >> 2) {
                    carSpeed[i] = speedLimit >> 2;
                }
            } else if (braking && i == 0 || bumpCount != 2) {
                carSpeed[i] -= step * 10;
            } else if (carSpeed[i] < speedLimit >> 2) {
                carSpeed[i] += accel * step / 6 >> 1;
                if (carSpeed[i] > speedLimit >> 2) {
                    carSpeed[i] = speedLimit >> 2;
                }
            }
        } else if (braking && i == 0 || carFinished[i] > 0
                || i == 1 && difficulty == DIFF_EVIL && 100 * (minutes * 60 + seconds) + millis / 10 < bestTimeCentis) {
            // Braking, a finished car, and on DIFF_EVIL the rival while the clock is under
            // bestTimeCentis all slow down here, but not while height is 200 or more.
            if (carDamage[i] < 200) {
                carSpeed[i] -= step * 10;
                if (carSpeed[i] < 0) {
                    carSpeed[i] = 0;
                }
            }
        } else if (carSpeed[i] < speedLimit) {
            carSpeed[i] += accel * step / 6 >> 1;
            if (carSpeed[i] > speedLimit) {
                carSpeed[i] = speedLimit;
            }
        } else if (carSpeed[i] > speedLimit) {
            carSpeed[i] -= step * 10;
            if (carSpeed[i] < speedLimit) {
                carSpeed[i] = speedLimit;
            }
        }
        // From here on n is used as a divisor, so 0 becomes 1.
        if (n == 0) {
            n = 1;
        }
        if (i == 0) {
            if (carSpeed[i] > 0) {
                boolean spawnSkid = false;
                if (surface != 2 && surface != 3 && !boosting) {
                    // The skid chance per update grows with n and is higher on rough ground or
                    // while boosting. A skid spawns only once the slot about to be reused has
                    // expired; the three slots are used in turn.
                    int chance = 600 / n;
                    if (chance < 3) {
                        chance = 3;
                    }
                    if (skidTimer[skidSlot] == 0 && random(chance) == 0) {
                        spawnSkid = true;
                    }
                } else {
                    int chance = 300 / n;
                    if (chance < 2) {
                        chance = 2;
                    }
                    if (skidTimer[skidSlot] == 0 && random(chance) == 0) {
                        spawnSkid = true;
                    }
                }
                if (spawnSkid) {
                    // Gives angles of 270 to 359 and 0 to 89 degrees.
                    int angle = (270 + random(180)) % 360;
                    carSprites.getWidth();
                    int radius;
                    if (boosting) {
                        radius = carSprites.getHeight() / 16;
                    } else {
                        radius = carSprites.getHeight() / 4;
                    }
                    skidOffsetX[skidSlot] = radius * sinFixed(angle) >> 8;
                    skidOffsetY[skidSlot] = radius * cosFixed(angle) >> 8;
                    skidTimer[skidSlot] = 1024;
                    skidSlot = (skidSlot + 1) % 3;
                }
            }
            int itemEnd = (nextSeg + 1) % trackLength;
            if (carFinished[i] == 0) {
                // pick up boost pads and hit items on the segments just passed
                int checked = 0;
                // Scans from where the last update stopped to two segments ahead, at most 8
                // segments.
                for (int j = nextItemSeg[i]; j != itemEnd && checked < 8; j = (j + 1) % trackLength) {
                    int type = segmentType[j];
                    checked++;
                    // Pad types 7, 8 and 9 sit at lane positions -85, 0 and 85 and trigger within
                    // 48. Each pad is cleared so it fires only once.
                    if (carDamage[i] < 1000 && (type == 7 || type == 8 || type == 9)) {
                        int sparkWidth = getTileHeight(5);
                        int sparkHeight = getTileSpacing(5);
                        int padX;
                        if (type == 7) {
                            padX = -85;
                        } else if (type == 8) {
                            padX = 0;
                        } else {
                            padX = 85;
                        }
                        int offset = padX - lanePos;
                        if (offset > -48 && offset < 48) {
                            boostEffectTimer = 6000;
                            flashTimer = BOOST_TICKS;
                            boosting = true;
                            // The four sparks start offset by 0 or half the pad size on each axis,
                            // in 5-bit fixed point, and fly off at -30, 30, -60 and 60 degrees.
                            for (int k = 0; k < 4; k++) {
                                int dx;
                                if (k != 0 && k != 3) {
                                    dx = sparkWidth / 2;
                                } else {
                                    dx = 0;
                                }
                                int dy;
                                if (k != 0 && k != 1) {
                                    dy = sparkHeight / 2;
                                } else {
                                    dy = 0;
                                }
                                boostSparkX[k] = projectX(padX << 3, segFrac << 3) - sparkWidth / 2 + dx;
                                boostSparkX[k] = boostSparkX[k] << 5;
                                boostSparkY[k] = computeDepthOffset(segFrac << 3) - sparkHeight + dy;
                                boostSparkY[k] = boostSparkY[k] << 5;
                                int sparkAngle;
                                if (k == 0) {
                                    sparkAngle = -30;
                                } else if (k == 1) {
                                    sparkAngle = 30;
                                } else if (k == 2) {
                                    sparkAngle = -60;
                                } else {
                                    sparkAngle = 60;
                                }
                                boostSparkVelY[k] = cosFixed(sparkAngle) << 3;
                                boostSparkVelX[k] = sinFixed(sparkAngle) << 3;
                                boostSparkActive[k] = true;
                            }
                            segmentType[j] = 0;
                        }
                    } else if (carDamage[i] < 200 && type >= 100 && type <= 228) {
                        int itemLane = (type - 100 << 1) - 128;
                        int offset = itemLane - lanePos;
                        if (offset > -40 && offset < 40) {
                            int kick = 100 * carSpeed[i] / 140 >> 7;
                            itemX[itemSlot] = projectX(itemLane << 3, segFrac << 3) - getBarWidth(0) / 2;
                            itemX[itemSlot] = itemX[itemSlot] << 5;
                            itemY[itemSlot] = computeDepthOffset(segFrac << 3) - getBarHeight(0);
                            itemY[itemSlot] = itemY[itemSlot] << 5;
                            // The throw angle is twice the offset, pushed at least 20 degrees off
                            // straight toward the item's side.
                            int throwAngle = offset << 1;
                            if (throwAngle < 0) {
                                throwAngle -= 20;
                            } else {
                                throwAngle += 20;
                            }
                            itemVelY[itemSlot] = kick * cosFixed(throwAngle) * 6 >> 7;
                            itemVelX[itemSlot] = kick * sinFixed(throwAngle) * 6 >> 7;
                            itemActive[itemSlot] = true;
                            // Three item slots are used in turn, so a fourth hit reuses the
                            // oldest.
                            itemSlot = (itemSlot + 1) % 3;
                            segmentType[j] = 0;
                        }
                    }
                }
            }
        }
        // Runs in car 1's update once a split (-2) or finish (-3) is pending. carFinished adds one
        // lap, so a finished car still counts as ahead after its distance wraps.
        if (i == 1 && cradouFrameTime < -1) {
            // gap between player and rival, used for the split time and the race result
            int gap = carDist[0] + carFinished[0] * (trackLength << 7) - (carDist[1] + carFinished[1] * (trackLength << 7));
            if (carFinished[0] == 0) {
                // The distance gap becomes centiseconds at the rival's speed. Gap 12800 (100
                // segments) with topSpeed[1] 600 gives 100*12800/124 = 10322, >>7 = 80, *106/255 =
                // 33.
                balance = (100 * topSpeed[1] / 600 * gap / 124 >> 7) * 106 / 255;
                // -1 stops this from running again and blocks new split requests, which need 0.
                cradouFrameTime = -1;
            } else {
                if (carDist[1] + carFinished[1] * (trackLength << 7) <= carDist[0] + carFinished[0] * (trackLength << 7)) {
                    playerWon = true;
                    balance = (100 * topSpeed[1] / 600 * gap / 124 >> 7) * 106 / 255;
                    // bestTimeCentis becomes the rival's estimated finish time.
                    bestTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10 + balance;
                } else {
                    // A stored rival time under 30 seconds is replaced by the player's own time,
                    // which makes balance zero before the sign fix below.
                    if (bestTimeCentis < 3000) {
                        bestTimeCentis = 100 * (minutes * 60 + seconds) + millis / 10;
                    }
                    balance = bestTimeCentis - (100 * (minutes * 60 + seconds) + millis / 10);
                    playerLost = true;
                }
                resultTimer = 0;
                // bumpCount 3 ends the race and stops the player's lap crossing from flagging
                // another finish.
                bumpCount = 3;
                int nextLevel = level + 1;
                // Only a win on DIFF_EVIL unlocks a level; unlockedLevel only rises and never
                // passes LAST_LEVEL.
                if (difficulty == DIFF_EVIL && playerWon && nextLevel <= LAST_LEVEL && nextLevel > unlockedLevel) {
                    unlockedLevel = nextLevel;
                    levelUnlocked = true;
                }
                // The score is saved under slot level - 1 with an empty name, and only for a
                // DIFF_EVIL win that makes the table.
                if (difficulty == DIFF_EVIL && playerWon && GameMidlet.scores.isHighScore(level - 1, getRaceTime())) {
                    GameMidlet.scores.saveScore(level - 1, "", getRaceTime());
                    newRecord = true;
                } else {
                    newRecord = false;
                }
                if (difficulty == DIFF_EVIL && playerLost) {
                    lostLevel = level;
                } else {
                    lostLevel = 0;
                }
                // Zero is turned into 1 or -1 so the sign of balance always gives the outcome.
                if (balance == 0) {
                    if (playerWon) {
                        balance = 1;
                    } else {
                        balance = -1;
                    }
                }
            }
        }
        int checkEnd = (seg + 1) % trackLength;
        int scanned = 0;
        // Walks the segments passed since the last update, at most 8 of them, and nextCheckSeg
        // then jumps to seg+1 regardless. The surface read from the last scanned segment is the
        // one carState records.
        for (int j = nextCheckSeg[i]; j != checkEnd && scanned < 8; j = (j + 1) % trackLength) {
            scanned++;
            int segType = findSegment(j);
            surface = laneTypes[(segType << 2) + 1 + lane];
            // Every 100th segment except 0 asks for a split time, which is computed in the rival's
            // update, but only when no split or finish is pending.
            if (i == 0 && j % 100 == 0 && j != 0 && cradouFrameTime == 0) {
                cradouFrameTime = -2;
            }
            if (carDamage[i] <= 600 && carAccel[i] <= 600) {
                // This is the second difference of terrainB around the current segment, positive
                // on a crest. For example, prev 10, seg 30, next 10 gives (30-10-10+30)>>3 = 5. A
                // crest launches the car in proportion to its speed, and surfaces 3 and 4 always
                // launch with a fixed factor of 100. No new launch happens while height or upward
                // speed is above 600.
                int bump = terrainB[seg] - terrainB[prevSeg] - terrainB[nextSeg] + terrainB[seg] >> 3;
                if (surface != 4 && surface != 3) {
                    if (bump >= 1) {
                        carAccel[i] = (bump << 1) * (carSpeed[i] >> 7) / 140 * 1280 >> 7;
                    }
                } else {
                    carAccel[i] = 100 * (carSpeed[i] >> 7) / 140 * 1280 >> 7;
                }
            }
        }
        // carDamage and carAccel behave as height above the road and vertical speed. Height grows
        // by n*carAccel/200 and carAccel drops by 2n per update. On touchdown, a fall faster than
        // -700 bounces back with a third of the speed; a slower one lands and stops.
        if (carAccel[i] != 0 || carDamage[i] != 0) {
            carDamage[i] += n * carAccel[i] / 200;
            if (carDamage[i] < 0) {
                if (carAccel[i] < -700) {
                    carDamage[i] = 0;
                    carAccel[i] = -carAccel[i] / 3;
                } else {
                    carDamage[i] = 0;
                    carAccel[i] = 0;
                }
            } else {
                carAccel[i] -= n << 1;
            }
        }
        if (carDamage[i] == 0) {
            carState[i] = surface;
        }
        // Both scans resume from here on the next update.
        nextItemSeg[i] = (nextSeg + 1) % trackLength;
        nextCheckSeg[i] = (seg + 1) % trackLength;
    }
}
