import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends BaseCanvas {
   private boolean active2 = false;
   private int bestTimeCentis;
   private int cachedWidth;
   private int seconds;
   private int minutes;
   private int elapsed2;
   private int jumpHeight;
   private int balance;
   private boolean isMuted;
   private boolean isGameOver;
   private boolean bonusAvailable = false;
   private int lineCount = 0;
   private int difficulty = 2;
   private int countdown;
   private boolean fastForward = false;
   private int ballX;
   private int ballY;
   private boolean hasAllMedals;
   private boolean canContinue;
   private int lastIndex = -1;
   private int anchorX;
   private int anchorY;
   private int timer;
   private int targetPanY;
   private boolean isWindy;
   private int spawnDelay;
   private int mode2;
   private int level;
   private int boostTime;
   private int coinCount;
   private int flashTimer;
   private boolean boosting;
   private boolean finished;
   private int state;
   private int mode;
   private int[] carPosX;
   private int[] carDist;
   private int[] carDamage;
   private int[] bulletXs;
   private int[] bulletYs;
   private int[] carAccel;
   private int[] enemyYs;
   private int[] carSpeed;
   private int[] itemXs;
   private int[] itemYs;
   private int[] carFinished;
   private int[] carState;
   private int[] carHeading;
   private int[] carAngle;
   private int[] maxSpeed;
   private boolean[] isBlockAlive;
   private int displayedSpeed;
   private int hazardTimer;
   private int elapsed = 0;
   private int idleCounter = 0;
   private int dialogState;
   private int cooldown;
   private int[] cloudSpeeds;
   private int[] cloudSizes;
   private int[] cloudX;
   private int[] cloudY;
   private boolean[] isCloudVisible;
   private int[] debrisVelX;
   private int[] debrisVelY;
   private boolean[] debrisAlive;
   private int[] debrisX;
   private int[] debrisY;
   private int itemIndex;
   private int[] gradientColorsA;
   private int[] gradientColorsB;
   private int gradientSteps;
   private Image ballImage = null;
   private Image arrowImage = null;
   private Image carSprites = null;
   private Image shadowImage = null;
   private Image cloudImage = null;
   private Image iconsImage = null;
   private Image buttonImage = null;
   private Image backImage = null;
   private Image dashImage = null;
   private Image dashImageAlt = null;
   private Image bulletImage = null;
   private Image heartImage = null;
   private Image iconImage = null;
   private Image faceIcons = null;
   private Image cursorImage = null;
   private int[] hillHeights;
   private int[] hillWidths;
   private int[] hillColors;
   private int bumpCount;
   private boolean isOver;
   private boolean isWon;
   private boolean guardrailsActive = false;
   private int[] terrainA;
   private int[] segmentType;
   private int[] skidOffsetX;
   private int[] skidOffsetY;
   private int[] skidTimer;
   private int sceneOffset;
   private int[] layerA;
   private int[] layerB;
   private int[] layerC;
   private int[] layerD;
   private int[] trackCacheA;
   private int[] trackCacheB;
   private int[] leftCrowdDepth;
   private int[] levelYs;
   private int[] wallXs;
   private int[] levelHs;
   private int[] carLift;
   private int[] carLiftSpeed;
   private int[] laneTypes;
   private boolean isMusicOn = false;
   private int lastY;
   private int lastZ;
   private int[] heights;
   private int active;
   private boolean clearPending;
   private boolean fullRedraw;
   private boolean skidding;
   private boolean crashing;
   private boolean jumping;
   private int baseY;
   private int cursorIndex;
   private int trackLength;
   private int roadWidth;
   private int graphWidth;
   private boolean isInitialized = false;

   // Loads the race step by step; idleCounter selects the current loading step.
   private void loadStage() {
      // Set on every step, not only step 0, because step 10 uses trackLength for its loop bounds
      // and wrap-around modulus.
      if(this.level == 1) {
         this.trackLength = 600;
      } else {
         this.trackLength = 800;
      }

      try {
         // Only steps 0, 10, 20 and so on up to 100 do work; other idleCounter values fall
         // through. Any exception, including a failed image load, silently ends the current step
         // and leaves that field null.
         switch(this.idleCounter) {
            case 0:
               this.releaseTerrainArrays();
               this.finished = true;

               for(int car = 0; car < 3; ++car) {
                  if(car == 2) {
                     // Shift binds looser than addition, so this is (24 + randomIndex(8)) << 7. A
                     // draw of 0 gives 3072 and a draw of 7 gives 3968, so car 2 starts ahead
                     // while cars 0 and 1 start at 0.
                     this.carDist[2] = 24 + randomIndex(8) << 7;
                  } else {
                     this.carDist[car] = 0;
                  }

                  this.carDamage[car] = 0;
                  this.bulletXs[car] = 0;
                  this.bulletYs[car] = 0;
                  this.carLift[car] = 0;
                  this.carLiftSpeed[car] = 0;
                  this.carAccel[car] = 0;
                  this.enemyYs[car] = 0;
                  this.carSpeed[car] = 0;
                  this.carFinished[car] = 0;
                  this.carHeading[car] = 0;
                  // Copies the distance set just above, so it must stay after the carDist
                  // assignments.
                  this.carAngle[car] = this.carDist[car];
                  this.carState[car] = 1;
                  if(car == 0) {
                     this.maxSpeed[0] = 16384;
                  } else if(car == 1) {
                     // A level outside 1 to 4 leaves maxSpeed[1] at its previous value.
                     switch(this.level) {
                        case 1:
                           if(this.mode2 == 1) {
                              this.maxSpeed[1] = 15872;
                           } else {
                              this.maxSpeed[1] = 16640;
                           }
                           break;
                        case 2:
                           this.maxSpeed[1] = 17664;
                           break;
                        case 3:
                           this.maxSpeed[1] = 19968;
                           break;
                        case 4:
                           this.maxSpeed[1] = 21376;
                     }
                  } else {
                     this.maxSpeed[2] = 8192;
                  }

                  this.itemXs[car] = 0;
                  this.itemYs[car] = 1;
                  this.isBlockAlive[car] = false;
               }

               this.displayedSpeed = 0;
               if(this.faceIcons == null) {
                  this.faceIcons = Image.createImage("/face_icons.png");
               }

               if(this.cursorImage == null) {
                  this.cursorImage = Image.createImage("/arrow.png");
               }

               this.countdown = 0;
               this.anchorX = 16384;
               this.anchorY = 16384;
               this.timer = 0;
               this.targetPanY = 0;
               this.fastForward = false;
               this.ballY = 0;
               this.bonusAvailable = false;
               // bestTimeCentis is cleared only in mode2 0, and minutes, seconds and cachedWidth
               // only in mode2 1, so other modes keep these values across loads.
               if(this.mode2 == 0) {
                  this.bestTimeCentis = 0;
               }

               this.isWindy = false;
               this.ballX = 0;
               this.cooldown = 0;
               if(this.mode2 == 1) {
                  this.minutes = 0;
                  this.seconds = 0;
                  this.cachedWidth = 0;
               }

               this.jumpHeight = -1;
               this.dialogState = 0;
               this.hazardTimer = 0;
               this.guardrailsActive = true;
               this.isMusicOn = true;
               this.isOver = false;
               this.lastY = 0;
               this.lastZ = 1;
               this.isWon = false;
               this.carPosX[0] = -8192;
               this.carPosX[1] = 8192;
               this.carPosX[2] = -8192;
               this.skidding = false;
               this.crashing = false;
               this.jumping = false;
               this.clearPending = true;
               this.fullRedraw = true;
               this.sceneOffset = 0;
               this.boosting = false;
               this.flashTimer = 0;
               this.boostTime = 0;
               this.coinCount = 0;
               this.active = 0;
               this.bumpCount = 0;

               for(int index = 0; index < 3; ++index) {
                  this.debrisX[index] = 0;
                  this.debrisY[index] = 0;
                  this.debrisVelX[index] = 0;
                  this.debrisVelY[index] = 0;
                  this.debrisAlive[index] = false;
                  this.skidOffsetX[index] = 0;
                  this.skidOffsetY[index] = 0;
                  this.skidTimer[index] = 0;
               }

               for(int index = 0; index < 4; ++index) {
                  this.cloudX[index] = 0;
                  this.cloudY[index] = 0;
                  this.cloudSpeeds[index] = 0;
                  this.cloudSizes[index] = 0;
                  this.isCloudVisible[index] = false;
               }

               this.itemIndex = 0;

               for(int hill = 0; hill < 24; ++hill) {
                  this.hillHeights[hill] = randomIndex(22528);
                  // 182 - roadWidth << 7 is (182 - roadWidth) << 7. With roadWidth 45 the base
                  // width is 5760 and randomIndex gets 17536. roadWidth is assigned in step 10, so
                  // this step uses whatever value it held before.
                  this.hillWidths[hill] = (this.roadWidth << 7) + randomIndex(182 - this.roadWidth << 7);
                  this.hillColors[hill] = 3 + randomIndex(3);
               }

               this.wallXs[0] = 12800;
               this.wallXs[1] = 19200;
               this.levelHs[0] = 1280;
               this.levelHs[1] = 17920;
               this.leftCrowdDepth[0] = 70;
               this.leftCrowdDepth[1] = 40;
               this.levelYs[0] = 80;
               this.levelYs[1] = 40;
               break;
            case 10:
               // Levels 1 to 3 use slices 0 to 2. Later levels use slice 1 in mode2 1 and slice 0
               // otherwise.
               if(this.level <= 3) {
                  this.arrowImage = loadHorizonSlice(this.level - 1);
               } else if(this.mode2 == 1) {
                  this.arrowImage = loadHorizonSlice(1);
               } else {
                  this.arrowImage = loadHorizonSlice(0);
               }

               this.cursorIndex = 121;
               this.roadWidth = 45;
               switch(this.level) {
                  case 1:
                     this.isMusicOn = false;
                     switch(this.mode2) {
                        case 1:
                           this.buildStageOne(1, 2, 2, 1);
                           this.buildStageTwo(1, 1, 1, 1);
                           this.buildStageThree(1, 3, 2, 1);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 20, 1);
                           this.markTerrainMask(10, this.trackLength - 10, 20, 2);
                           break;
                        case 2:
                           this.buildStageOne(1, 3, 1, 3);
                           this.buildStageTwo(2, 3, 1, 3);
                           this.buildStageThree(6, 2, 6, 3);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 20, 1);
                           this.markTerrainMask(10, this.trackLength - 10, 20, 2);
                     }
                     break;
                  case 2:
                     this.isWon = true;
                     switch(this.mode2) {
                        case 1:
                           this.buildStageOne(4, 3, 2, 4);
                           this.buildStageTwo(2, 2, 3, 3);
                           this.buildStageThree(1, 6, 4, 1);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 20, 1);
                           this.markTerrainMask(10, this.trackLength - 10, 20, 1);
                           break;
                        case 2:
                           this.buildStageOne(1, 6, 3, 1);
                           this.buildStageTwo(1, 2, 3, 4);
                           this.buildStageThree(6, 3, 6, 3);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 10, 1);
                     }
                     break;
                  case 3:
                     this.isOver = true;
                     this.guardrailsActive = false;
                     switch(this.mode2) {
                        case 1:
                           this.buildStageOne(7, 1, 7, 5);
                           this.buildStageTwo(5, 3, 4, 5);
                           this.buildStageThree(1, 5, 6, 6);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 16, 2);
                           break;
                        case 2:
                           this.buildStageOne(6, 7, 1, 3);
                           this.buildStageTwo(1, 2, 4, 5);
                           this.buildStageThree(4, 6, 4, 6);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 16, 3);
                     }
                     break;
                  default:
                     switch(this.mode2) {
                        case 1:
                           this.buildStageOne(8, 1, 8, 2);
                           this.buildStageTwo(2, 1, 1, 1);
                           this.buildStageThree(7, 6, 7, 6);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 12, 1);
                           break;
                        case 2:
                           this.isMusicOn = false;
                           this.buildStageOne(1, 2, 8, 1);
                           this.buildStageTwo(1, 3, 2, 1);
                           this.buildStageThree(5, 6, 7, 7);
                           this.clearTerrainMask(0, this.trackLength, 1, 0);
                           this.markTerrainMask(0, this.trackLength, 8, 3);
                     }
               }

               // Spread lane markers over the lanes of type 3 or 4.
               if(this.level != 1 || this.mode2 != 1) {
                  for(int pos = 0; pos < this.trackLength; ++pos) {
                     // laneTypes holds four entries per segment, and the three after the first are
                     // the lane types read here.
                     int segBase = 4 * this.findSegment(pos);
                     int hazardCount = 0;
                     boolean[] hazardLane = new boolean[3];

                     for(int lane = 0; lane < 3; ++lane) {
                        hazardLane[lane] = this.laneTypes[segBase + 1 + lane] == 4 || this.laneTypes[segBase + 1 + lane] == 3;
                        if(hazardLane[lane]) {
                           ++hazardCount;
                        }
                     }

                     if(hazardCount > 0) {
                        int seen = 0;
                        // pos * 7 % hazardCount picks one hazard lane per position without
                        // randomness. With two hazard lanes, even positions pick the first and odd
                        // ones the second. The marker (type 7, 8 or 9) goes on the next position
                        // and wraps at the track end.
                        int pick = pos * 7 % hazardCount;

                        for(int lane = 0; lane < 3; ++lane) {
                           if(hazardLane[lane]) {
                              if(pick == seen) {
                                 this.segmentType[(pos + 1) % this.trackLength] = 7 + lane;
                              }

                              ++seen;
                           }
                        }
                     }
                  }
               }

               // Bend the road before segment changes that block lanes.
               for(int pos = 0; pos < this.trackLength; ++pos) {
                  // Stepping back one position with wrap compares position 0 with the last
                  // position, so a segment change across the start line is also caught.
                  int prevBase = 4 * this.findSegment((pos + this.trackLength - 1) % this.trackLength);
                  int curBase = 4 * this.findSegment(pos);
                  if(prevBase != curBase) {
                     int shift = 0;
                     boolean[] changed = new boolean[3];
                     int hasHazard = 0;

                     for(int lane = 0; lane < 3; ++lane) {
                        int laneType;
                        if((laneType = this.laneTypes[curBase + 1 + lane]) == 4 || laneType == 3) {
                           hasHazard = 1;
                        }
                     }

                     for(int lane = 0; lane < 3; ++lane) {
                        int prevType = this.laneTypes[prevBase + 1 + lane];
                        int curType = this.laneTypes[curBase + 1 + lane];
                        // With no blocked lane in the new segment, a lane counts as changed only
                        // when it goes from type 1 to type 2. Otherwise every blocked lane counts.
                        if(hasHazard == 0) {
                           changed[lane] = prevType == 1 && curType == 2;
                        } else {
                           changed[lane] = curType == 4 || curType == 3;
                        }
                     }

                     // Lanes 0 and 1 give 2, lane 0 alone gives 1, lane 1 without lane 0 gives -2,
                     // and lane 2 alone gives -1. Lane 2 is ignored when lane 0 or 1 also changed.
                     if(changed[0]) {
                        if(changed[1]) {
                           shift = 2;
                        } else {
                           shift = 1;
                        }
                     } else if(changed[1]) {
                        shift = -2;
                     } else if(changed[2]) {
                        shift = -1;
                     }

                     if(shift > 0) {
                        // Starts shift * 3 + 1 positions before pos, wrapping. For example, pos
                        // 100 and shift 2 start at 93 with length 6 and value 15.
                        this.fillTerrainMaskRandom((pos + this.trackLength - shift * 3 - 1) % this.trackLength, 0, shift * 3, 15);
                     }

                     if(shift < 0) {
                        // Mirror of the case above: the length is -shift * 3 and the value is -15.
                        this.fillTerrainMaskRandom((pos + this.trackLength + shift * 3 - 1) % this.trackLength, 0, -shift * 3, -15);
                     }
                  }
               }

               for(int pos = 0; pos < this.trackLength; ++pos) {
                  if(this.segmentType[pos] == 0) {
                     // The six differences telescope to terrainA[pos + 11] - terrainA[pos + 5].
                     // After >> 7, a result above 5 gives type 5 and below -5 gives type 6.
                     // Positions already marked in the loops above are never overwritten.
                     if(pos % 3 == 0) {
                        int sum = 0;

                        for(int offset = 0; offset < 6; ++offset) {
                           sum += this.terrainA[(pos + 6 + offset) % this.trackLength] - this.terrainA[(pos + 5 + offset) % this.trackLength];
                        }

                        int slope = sum >> 7;
                        if(slope > 5) {
                           this.segmentType[pos] = 5;
                        }

                        if(slope < -5) {
                           this.segmentType[pos] = 6;
                        }
                     } else if(randomIndex(4) == 0) {
                        this.segmentType[pos] = 10 + randomIndex(3);
                     }
                  }
               }

               // Build the height profile of the track map, scaled to 7 pixels.
               int start = 0;
               int maxHeight = 0;
               int minHeight = 0;
               int accumulated = 0;

               for(int step = 0; step < this.graphWidth; ++step) {
                  // Each entry stores the sum before the current bucket is added, so heights[0] is
                  // always 0. Neighbouring buckets share their boundary position because start
                  // becomes the previous end, and the divisor is at least 1. end stays below
                  // trackLength, so terrainA needs at least trackLength entries.
                  this.heights[step] = accumulated >> 8;
                  int end = this.trackLength * step / this.graphWidth;
                  int total = 0;

                  for(int pos = start; pos <= end; ++pos) {
                     total += this.terrainA[pos];
                  }

                  accumulated += this.sinInterp(total / (end - start + 1)) << 9;
                  start = end;
               }

               int drift = this.heights[this.graphWidth - 1] - this.heights[0];

               // Subtracting a linear share of drift levels the ends: step 0 loses nothing and the
               // last step loses (graphWidth - 1) * drift / graphWidth. maxHeight and minHeight
               // start at 0, so the range always includes zero.
               for(int step = 0; step < this.graphWidth; ++step) {
                  this.heights[step] -= step * drift / this.graphWidth;
                  if(this.heights[step] > maxHeight) {
                     maxHeight = this.heights[step];
                  }

                  if(this.heights[step] < minHeight) {
                     minHeight = this.heights[step];
                  }
               }

               int range;
               // A flat track gives a range of 0; forcing it to 1 avoids dividing by zero below.
               if((range = maxHeight - minHeight) == 0) {
                  range = 1;
               }

               for(int step = 0; step < this.graphWidth; ++step) {
                  // Scales the span from minimum to maximum into about 7 units. For example, range
                  // 70 with heights from -30 to 40 gives -3 to 4.
                  this.heights[step] = this.heights[step] * 7 / range;
               }

               // With roadWidth 45 this is 40 minus the scaled maximum, so the highest point of
               // the graph sits 5 above roadWidth.
               this.baseY = this.roadWidth - maxHeight * 7 / range - 1 - 4;

               for(int index = 0; index < this.gradientSteps; ++index) {
                  // If arrowImage is null this throws, and the catch ends the step.
                  int imageWidth = this.arrowImage.getWidth();
                  // The band between roadWidth and cursorIndex left under the horizon strip: 121 -
                  // strip height - 45.
                  int freeHeight = this.cursorIndex - this.arrowImage.getHeight() - this.roadWidth;
                  // Spreads gradientSteps points over three strip widths before wrapping, so they
                  // cover the strip about three times, each with a jitter of randomIndex(10).
                  int posX = (imageWidth * 3 * index / this.gradientSteps + randomIndex(10)) % imageWidth;
                  int posY = this.roadWidth + randomIndex(freeHeight);
                  this.gradientColorsA[index] = posX;
                  this.gradientColorsB[index] = posY;
               }

               // Set last so the start position keeps type 13 whatever the loops above wrote
               // there.
               this.segmentType[0] = 13;
               break;
            case 20:
               if(this.backImage == null) {
                  this.backImage = Image.createImage("/star.png");
               }

               if(this.shadowImage == null) {
                  this.shadowImage = Image.createImage("/car_shadow.png");
               }
               break;
            case 30:
               if(this.iconsImage == null) {
                  this.iconsImage = Image.createImage("/boost.png");
               }
               break;
            case 40:
               if(this.cloudImage == null) {
                  this.cloudImage = Image.createImage("/bush_traficsign.png");
               }
               break;
            case 50:
               if(this.ballImage == null) {
                  this.ballImage = Image.createImage("/numbers.png");
               }

               if(this.dashImageAlt == null) {
                  this.dashImageAlt = Image.createImage("/flames.png");
               }

               this.countdown = 0;
               this.timer = -4096;
               this.targetPanY = 4096;
               this.fastForward = false;
               this.isWindy = true;
               break;
            case 60:
               if(this.iconImage == null) {
                  this.iconImage = Image.createImage("/part1_2_mapmarkers.png");
               }
               break;
            case 70:
               if(this.carSprites == null) {
                  this.carSprites = Image.createImage("/playercar.png");
               }

               if(this.mode2 == 2) {
                  // Absolute value of balance; Integer.MIN_VALUE stays negative, so the loop is
                  // skipped. Each pass advances by 200, so a balance of 45 gives 450 and three
                  // calls.
                  int amount = this.balance;
                  if(amount < 0) {
                     amount = -amount;
                  }

                  if(this.canContinue) {
                     for(int done = 0; done < amount * 10; done += 200) {
                        this.updateCar(200, 1);
                     }
                  }
               }

               // Cleared after use, so the catch-up runs only once per load.
               this.hasAllMedals = false;
               this.canContinue = false;
               break;
            case 80:
               if(this.heartImage == null) {
                  this.heartImage = Image.createImage("/countdown.png");
               }

               if(this.buttonImage == null) {
                  this.buttonImage = Image.createImage("/speedbar.png");
               }

               if(this.dashImage == null) {
                  this.dashImage = Image.createImage("/smoke.png");
               }
               break;
            case 90:
               // The face and cursor images loaded in step 0 are released here, before the
               // opponent car image loads.
               this.faceIcons = null;
               this.cursorImage = null;
               if(this.bulletImage == null) {
                  this.bulletImage = Image.createImage("/car_opponent.png");
               }
               break;
            case 100:
               Sound.stopAll();
         }
      } catch (Exception e) {
         ;
      }

   }

   private void releaseImages() {
      this.faceIcons = null;
      this.heartImage = null;
      this.bulletImage = null;
      this.dashImageAlt = null;
      this.buttonImage = null;
      this.carSprites = null;
      this.arrowImage = null;
      this.backImage = null;
      this.dashImage = null;
      this.shadowImage = null;
      this.iconsImage = null;
      this.iconsImage = null;
      this.iconImage = null;
      this.cursorImage = null;
   }

   /**
    * Releases what the current state holds, then returns to state 0 with idleCounter 0, so loading
    * restarts from step 0.
    */
   private void resetState(int newMode) {
      switch(this.state) {
         case 3:
            Display.getDisplay(this.midlet).setCurrent(this);
            break;
         case 4:
            Sound.stopAll();
            this.faceIcons = null;
            this.cursorImage = null;
      }

      this.isMuted = false;
      this.isGameOver = true;
      this.state = 0;
      this.fastForward = false;
      this.lineCount = 0;
      this.mode = newMode;
      this.idleCounter = 0;
      this.elapsed = 0;
      this.spawnDelay = 0;
   }

   public final void start() {
      Sound.stopAll();
      this.active2 = false;
      this.finished = false;
      // lastIndex is computed once; an exception keeps it at -1, so the next start tries again.
      // Each track with a best time below 300000 overrides index, so the highest such track wins:
      // tracks 0 and 2 give 4, and no track gives 1.
      if(this.lastIndex == -1) {
         try {
            int index = 1;

            for(int track = 0; track < 3; ++track) {
               if(this.midlet.records.getBestTime(track, 0) < 300000) {
                  index = track + 2;
               }
            }

            this.lastIndex = index;
         } catch (Exception e) {
            ;
         }
      }

      this.resetState(3);
      this.isInitialized = false;
      super.start();
   }

   // Cuts one of the three horizon strips out of the horizon image.
   private static Image loadHorizonSlice(int slice) {
      // Returns null when loading fails. The source is split into three equal columns; drawing at
      // -sliceWidth * slice moves the chosen column to x 0, and anchor 20 is TOP | LEFT.
      Image result = null;

      try {
         Image source = Image.createImage("/horizon.png");
         int sliceWidth = source.getWidth() / 3;
         result = Image.createImage(sliceWidth, source.getHeight());
         result.getGraphics().drawImage(source, -sliceWidth * slice, 0, 20);
      } catch (Exception e) {
         ;
      }

      return result;
   }

   /**
    * Also drops arrowImage and faceIcons. Step 0 reloads faceIcons right after this call, and step
    * 10 rebuilds arrowImage.
    */
   private void releaseTerrainArrays() {
      this.trackCacheA = null;
      this.trackCacheB = null;
      this.layerA = null;
      this.layerB = null;
      this.layerC = null;
      this.layerD = null;
      this.arrowImage = null;
      this.faceIcons = null;
   }

   /**
    * Replaces only the first match. The text comes back unchanged when search is absent, and an
    * empty search puts replacement at the front.
    */
   private static String replaceFirst(String text, String search, String replacement) {
      int index = text.indexOf(search);
      if(index >= 0) {
         text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + search.length())).toString();
      }

      return text;
   }

}
