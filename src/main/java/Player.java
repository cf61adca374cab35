/*
 * Models the player character of a MIDP game. It keeps position, facing, stats and a small command
 * state machine, and draws the current animation cell from its sprite sheets. Keys come from the
 * game or from runPattern's scripted list and reach handleKey, which picks an action and calls
 * setAction to copy that action's actionTable row into command. On each update, updateAction
 * starts or steps the animation held in command, then applies movement, landing checks and
 * projectile firing through StageLevel, and tick runs timers and regeneration last. Position,
 * facing, state, ladderIndex, blinkTimer and stats are static, so they are shared and readable
 * elsewhere; loadTables and reset must run before the first key or update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Player {
    /**
     * Three sprite sheets. Column 4 of a frameTable row picks the sheet for that frame, and
     * drawPortrait and drawIcon use sheet 0.
     */
    private Image[] sprites = new Image[3];
    /**
     * One row per action. Column 0 is the frame row that draw uses, and columns 1 to 4 are copied
     * into command[1..4] by setAction.
     */
    private int[][] actionTable;
    /**
     * One row per frame: x, y, width and height of the cell in its sheet, then the sheet index.
     * frameOffset steps across cells of width [2].
     */
    private int[][] frameTable;
    // Attributes: 0/1 refill counts, 14/15 current values capped by 2/3
    public static int[] stats;

    /**
     * A nonzero value names the stats slot that tick counts down. When that slot reaches 0, state
     * returns to 0. stateFlag reports whether state is 6, 5 or 7.
     */
    public static int state;
    /**
     * Besides action numbers, command[0] uses -1 to hold (only tick runs), 0 for idle and 20 while
     * an animation is stepping.
     */
    private int[] command;    // [0] action, [1] animation mode, [2] start value, [3] end value, [4] repeat count
    private int actionIndex;  // last started action
    public int frame;
    private int frameOffset;  // frame column within the strip
    /**
     * draw anchors the sprite at BOTTOM | LEFT, so posX, posY is the bottom-left corner and posY
     * is the feet line that the ground searches start from.
     */
    public static int posX;       // x
    public static int posY;       // y
    /**
     * Passed straight to drawRegion as the transform: 0 draws as-is and 2 mirrors. Key 6 moves
     * toward facing 0 and key 4 toward facing 2.
     */
    public static short facing;      // flip
    /**
     * Index of the stage ladder object the player is on, or -1. A negative findLadder result means
     * no ladder was found.
     */
    public static int ladderIndex;
    public static short blinkTimer;
    /**
     * Pairs of (key, count) read by runPattern. patternIndex counts pairs, not shorts.
     */
    private short[] pattern;
    private short patternIndex;
    /**
     * Counts down once per tick. Each time it is reset to 45, the slow regeneration and countdown
     * in tick run.
     */
    private int timer;

    public Player() {
        try {
            for (int i = 0; i < 3; i++) {
                // Loads /man0.png to /man2.png. An exception ends the loop and is swallowed, so
                // any later entries stay null.
                sprites[i] = Image.createImage("/man" + String.valueOf(i) + ".png");
            }
        } catch (Exception e) {}
        command = new int[5];
    }

    void loadTables(GameCanvas canvas) {
        frameTable = canvas.loadTable(1);
        actionTable = canvas.loadTable(2);
    }

    void reset() {
        // Fresh stats: three refills of each kind, maxima and current values of 200, stats[16] at
        // 200, and level 1 for the three shot counts. Keys and updates read stats, so this must
        // run first.
        stats = null;
        stats = new int[18];
        stats[0] = 3;
        stats[1] = 3;
        stats[2] = 200;
        stats[3] = 200;
        stats[9] = 1;
        stats[14] = 200;
        stats[15] = 200;
        stats[16] = 200;
        stats[10] = 1;
        stats[11] = 1;
        stats[12] = 1;
        state = 0;
        ladderIndex = -1;
        facing = 0;
    }

    void initPattern() {
        // stats[12] = 2 makes the action 12 attack fire two columns during the script.
        stats[7] = 3;
        // Eight (key, count) pairs. handleKey ignores key -1, so (-1, 10) just waits through ten
        // idle calls. Other pairs send their key count times, each time only when the player is
        // idle.
        pattern = new short[]{6, 3, 5, 16, -1, 10, 1, 20, 5, 5, 0, 3, 3, 1, 6, 2};
        patternIndex = 0;
        stats[12] = 2;
    }

    /**
     * Scripted input, called alongside updateAction. While command[0] is 0 it sends the current
     * pair's key and uses up one of that pair's count. It returns false once all pairs are spent
     * and true otherwise.
     */
    boolean runPattern(StageLevel stage) {
        // Refills stats[15] to its maximum on every call, so scripted attacks pass their cost
        // checks as long as the maximum covers the cost.
        if (stats[15] != stats[3]) {
            stats[15] = stats[3];
        }
        if (command[0] == 0) {
            // pattern.length >> 1 is the pair count, 8. patternIndex << 1 is the pair's key slot,
            // and the next slot holds its count.
            if (patternIndex >= pattern.length >> 1) {
                return false;
            }
            handleKey(pattern[patternIndex << 1], stage);
            pattern[(patternIndex << 1) + 1]--;
            if (pattern[(patternIndex << 1) + 1] == 0) {
                patternIndex++;
            }
        }
        return true;
    }

    /**
     * Returns to idle: frame row 0, column 0, no current action. The start branch calls it when a
     * cost can't be paid, which also makes the effect switch in updateAction skip that update.
     */
    void stop() {
        if (frame != 0) {
            frame = 0;
        }
        if (frameOffset != 0) {
            frameOffset = 0;
        }
        if (actionIndex != 0) {
            actionIndex = 0;
        }
        command[0] = 0;
    }

    /**
     * Returns 1 when state matches the slot (0 → 6, 1 → 5, 2 → 7), else 0. Callers add it to a
     * shot type and to its last argument, so state 6 turns action 1's type 0 shot into type 1.
     */
    private short stateFlag(int idx) {
        switch (idx) {
            case 0:
                if (state == 6) {
                    return 1;
                }
                return 0;
            case 1:
                if (state == 5) {
                    return 1;
                }
                return 0;
            case 2:
                if (state == 7) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * The first switch advances command: it starts an action from its table row, steps an
     * animation under 20, or handles hold, idle and turn. The second switch applies the effects of
     * actionIndex. tick runs on every path, and the hold path returns early after it.
     */
    void updateAction(StageLevel stage) {
        int idx;
        if (blinkTimer > 0) {
            blinkTimer = (short) (blinkTimer - 1);
        }
        switch (command[0]) {
            // Hold is used while resting on a ladder and during action 13. Movement is skipped,
            // and the player waits for handleKey.
            case -1:
                tick(stage);
                return;
            case 0:
                stop();
                break;
            // Turn never passes through the start branch, so actionIndex keeps its previous value
            // for the effect switch below.
            case 7:
                if (facing == 0) {
                    facing = 2;
                } else {
                    facing = 0;
                }
                command[0] = 0;
                break;
            // Mode 0 waits command[4] more updates on the same cell. Mode 1 steps frameOffset
            // (column) and mode 2 steps frame (row) up to command[3]. At the end, a repeat count
            // of 0 goes idle, a positive count restarts the action and decrements, and a negative
            // count loops forever.
            case 20:
                switch (command[1]) {
                    case 0:
                        if (command[4] == 0) {
                            command[0] = 0;
                        } else {
                            command[4] = command[4] - 1;
                        }
                        break;
                    case 1:
                        if (frameOffset < command[3]) {
                            frameOffset++;
                        }
                        if (frameOffset == command[3]) {
                            if (command[4] == 0) {
                                command[0] = 0;
                            } else if (command[4] > 0) {
                                // Restarting re-enters the start branch on the next update, which
                                // charges the action's cost again; action 2 pays 8 on every
                                // repeat.
                                command[0] = actionIndex;
                                command[4] = command[4] - 1;
                            } else if (command[4] < 0) {
                                command[0] = actionIndex;
                            }
                        }
                        break;
                    case 2:
                        if (frame < command[3]) {
                            frame++;
                        }
                        if (frame == command[3]) {
                            if (command[4] == 0) {
                                command[0] = 0;
                            } else if (command[4] > 0) {
                                command[0] = actionIndex;
                                command[4] = command[4] - 1;
                            } else if (command[4] < 0) {
                                command[0] = actionIndex;
                            }
                        }
                        break;
                }
                break;
            // Start of an action: command[0] still holds the number given to setAction.
            default:
                frame = actionTable[command[0]][0];
                actionIndex = command[0];
                switch (command[1]) {
                    // Mode 0 shows a single cell. With repeat 0 the action ends in this same
                    // update, so its effect below runs at once.
                    case 0:
                        frameOffset = command[2];
                        if (command[4] == 0) {
                            command[0] = 0;
                        } else {
                            command[0] = 20;
                            command[4] = command[4] - 1;
                        }
                        switch (actionIndex) {
                            // Action 11 costs 50 from stats[15] and lifts the player 12 px. With
                            // less, message 18 is shown and stop cancels the action.
                            case 11:
                                if (stats[15] >= 50) {
                                    posY -= 12;
                                    stats[15] = stats[15] - 50;
                                    break;
                                } else {
                                    stage.showMessage(18);
                                    stop();
                                    break;
                                }
                            case 12:
                                if (stats[15] >= 60) {
                                    int sx = 0;
                                    // Start x per column count: 1 → posX + 7, 2 → posX - 5, 3 →
                                    // posX - 20, with columns 20 px apart. Example: posX 100, posY
                                    // 100, stats[12] 2 gives columns at 95 and 115, each with
                                    // shots at y 100, 70, 40 and 10 (the next, -20, fails the > 0
                                    // test), eight shots in all, for 60 from stats[15].
                                    switch (stats[12] - 1) {
                                        case 0:
                                            sx = posX + 7;
                                            break;
                                        case 1:
                                            sx = posX - 5;
                                            break;
                                        case 2:
                                            sx = posX - 20;
                                            break;
                                    }
                                    for (int i = 0; i <= stats[12] - 1; i++) {
                                        for (idx = 0; idx < 6 && posY - (idx * 30) > 0; idx++) {
                                            stage.fireProjectile(4, 0, sx + (i * 20), posY - (idx * 30), 0, 0);
                                        }
                                    }
                                    stats[15] = stats[15] - 60;
                                    break;
                                } else {
                                    stage.showMessage(18);
                                    stop();
                                    break;
                                }
                        }
                        break;
                    // Mode 1 steps columns from command[2] to command[3]. Action 2 pays 8 here,
                    // and action 13 goes straight to hold, so tick drives its column instead.
                    case 1:
                        frameOffset = command[2];
                        command[0] = 20;
                        switch (actionIndex) {
                            case 2:
                                if (stats[15] >= 8) {
                                    stats[15] = stats[15] - 8;
                                    break;
                                } else {
                                    stage.showMessage(18);
                                    stop();
                                    break;
                                }
                            case 13:
                                command[0] = -1;
                                break;
                        }
                        break;
                    // Mode 2 steps rows, starting frame at command[2] in place of the row from
                    // column 0.
                    case 2:
                        frameOffset = 0;
                        frame = command[2];
                        command[0] = 20;
                        break;
                }
                break;
        }
        // Per-action effects. Actions 1 and 2 fire only on the update where their animation ends
        // and command[0] is back to 0.
        switch (actionIndex) {
            case 1:
                if (command[0] == 0) {
                    // Fires stats[11] shots spaced 20 px apart ahead in the facing direction. The
                    // last argument grows with stats[11] and with the state 6 flag.
                    for (short i = 0; i <= stats[11] - 1; i++) {
                        stage.fireProjectile(stateFlag(0), facing, facing == 0 ? (posX + 12) + (i * 20) : (posX + 26) - (i * 20), posY - 2, 0, (stats[11] - 1) + stateFlag(0));
                    }
                }
                break;
            case 2:
                if (command[0] == 0) {
                    // stats[10], from 1 to 3, sets how many shots fire, spread 10 px apart
                    // vertically around posY - 20. Values outside 1..3 fire nothing.
                    switch (stats[10] - 1) {
                        case 0:
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 20, 0, (stats[10] - 1) + stateFlag(1));
                            break;
                        case 1:
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 25, 0, (stats[10] - 1) + stateFlag(1));
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 15, 0, (stats[10] - 1) + stateFlag(1));
                            break;
                        case 2:
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 30, 0, (stats[10] - 1) + stateFlag(1));
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 20, 0, (stats[10] - 1) + stateFlag(1));
                            stage.fireProjectile(2 + stateFlag(1), facing, facing == 0 ? posX + 38 : posX + 10, posY - 10, 0, (stats[10] - 1) + stateFlag(1));
                            break;
                    }
                }
                break;
            // Jump rise: the player moves 10 px forward per update while the animation runs, then
            // action 4 continues the arc.
            case 3:
                if (facing == 0) {
                    posX += 10;
                } else {
                    posX -= 10;
                }
                // Rise speed comes from jumpStep. With command[4] == 1, step = 0 and the value is
                // 10 * (1200 - 200) / 450 = 22 px. With command[4] == 0, step = 1, giving 13 px, so
                // the jump decelerates.
                posY -= jumpStep(-20, 1200, 2 - (command[4] + 1), 10) / 450;
                if (command[0] == 0) {
                    setAction(4);
                    break;
                }
                break;
            case 4:
                if (facing == 0) {
                    posX += 10;
                } else {
                    posX -= 10;
                }
                // Same curve as the jump, continued. With command[4] == 1, step = 3 gives -2000 /
                // 450 = -4, so posY grows by 4. With command[4] == 0, step = 4 gives -13, so the
                // fall speeds up.
                idx = jumpStep(-20, 1200, 5 - (command[4] + 1), 10) / 450;
                // Searches for ground along this step, from posY to posY - idx; a negative idx
                // means moving down. A positive result lands the player there and ends the jump.
                int y = stage.findGroundY(posX + 18, posY, posY - idx, 0);
                if (y > 0) {
                    posY = y;
                    command[0] = 0;
                    // Called with speed 0 after landing, using the same body span, posY - 30 to
                    // posY - 3, as walking.
                    stage.movePlayerX(facing, 0, 37, posY - 30, posY - 3);
                    break;
                }
                posY -= idx;
                // If the arc ends in the air, action 5 keeps the fall going.
                if (command[0] == 0) {
                    setAction(5);
                    break;
                }
                break;
            // Free fall at 12 px per update. The search runs from 2 px above the feet down to
            // where this step would end.
            case 5:
                int y2 = stage.findGroundY(posX + 18, posY - 2, posY + 12, 0);
                if (y2 > 0) {
                    posY = y2;
                    command[0] = 0;
                    stage.movePlayerX(facing, 0, 37, posY - 30, posY - 3);
                    break;
                }
                posY += 12;
                break;
            case 6:
                stage.movePlayerX(facing, 8, 37, posY - 30, posY - 3);
                // Ground is checked only while the foot point posX + 18 is inside the screen.
                // Outside it, the walk goes on without snapping or falling.
                if (posX + 18 < GameCanvas.screenWidth && posX + 18 > 0) {
                    int y3 = stage.findGroundY(posX + 18, posY - 2, posY + 2, 0);
                    if (y3 > 0) {
                        if (posY != y3) {
                            posY = y3;
                        }
                        break;
                    } else {
                        // No ground within 2 px: the player moves 18 px further out and starts
                        // falling. The nested call runs the first fall step in this same update.
                        if (facing == 0) {
                            posX += 18;
                        } else {
                            posX -= 18;
                        }
                        setAction(5);
                        updateAction(stage);
                        break;
                    }
                }
                break;
            case 8:
                posY -= 5;
                // Near the top of the current ladder, it looks for another ladder above. If none
                // is found, the player is lifted 18 px and falls.
                if (posY - 5 < stage.getObjectY(ladderIndex)) {
                    ladderIndex = stage.findLadder(posX + 16, posY - 10);
                    if (ladderIndex >= 0) {
                        // When the climb animation ends, the player holds on the ladder (-1),
                        // where only keys 2 and 8 act.
                        if (command[0] == 0) {
                            command[0] = -1;
                            break;
                        }
                    } else {
                        posY -= 18;
                        setAction(5);
                        updateAction(stage);
                        break;
                    }
                } else if (command[0] == 0) {
                    command[0] = -1;
                    break;
                }
                break;
            // Climb down at 5 px per update. A finished animation turns into hold so the next key
            // can continue.
            case 9:
                if (command[0] == 0) {
                    command[0] = -1;
                }
                if (posY + 5 >= stage.getObjectBottom(ladderIndex)) {
                    // At 176 or below, descent continues with no ladder or ground checks.
                    if (posY + 5 >= 176) {
                        posY += 5;
                        break;
                    } else {
                        ladderIndex = stage.findLadder(posX + 10, posY + 10);
                        if (ladderIndex >= 0) {
                            posY += 5;
                            break;
                        } else {
                            // No ladder below: the player lands on ground found within the next
                            // few pixels, shifted 6 px left, or else falls.
                            int y4 = stage.findGroundY(posX + 10, posY - 4, posY + 7, 0);
                            if (y4 > 0) {
                                posX -= 6;
                                posY = y4;
                                command[0] = 0;
                                break;
                            }
                            setAction(5);
                            updateAction(stage);
                            break;
                        }
                    }
                } else {
                    posY += 5;
                    break;
                }
            // Action 11 moves the player at speed 15 and fires a type 5 shot near the feet each
            // update, then falls when the animation ends.
            case 11:
                stage.movePlayerX(facing, 15, 37, posY - 30, posY - 3);
                if (facing == 0) {
                    stage.fireProjectile(5, facing, posX + 25, posY + 1, 0, 0);
                } else {
                    stage.fireProjectile(5, facing, posX + 12, posY + 1, 0, 0);
                }
                if (command[0] == 0) {
                    setAction(5);
                    break;
                }
                break;
        }
        tick(stage);
    }

    /**
     * Once every 46 calls (timer runs 45 down to 0, then resets), it lowers stats[16] and
     * regenerates stats[14] by 1 and stats[15] by 2 up to their maxima.
     */
    private void tick(StageLevel stage) {
        if (timer > 0) {
            timer--;
        } else {
            timer = 45;
            if (stats[16] > 0) {
                stats[16] = stats[16] - 1;
            }
            // Message 36 is shown on the period when stats[16] drops to 10.
            if (stats[16] == 10) {
                stage.showMessage(36);
            }
            if (stats[14] < stats[2]) {
                stats[14] = stats[14] + 1;
            }
            // Gains 2 only when both fit: at 199 of 200 it stays at 199 until something else
            // changes it.
            if (stats[15] + 2 <= stats[3]) {
                stats[15] = stats[15] + 2;
            }
        }
        // Action 13's cell shows column 1 only on the call where timer is 1, a one-call flash each
        // period.
        if (actionIndex == 13) {
            if (timer == 1) {
                frameOffset = 1;
            } else {
                frameOffset = 0;
            }
        }
        // stats[state] counts the calls left. With state 7 and stats[7] = 3, three calls bring it
        // to 0, and the fourth resets state to 0.
        if (state > 0) {
            if (stats[state] > 0) {
                stats[state] = stats[state] - 1;
            } else {
                state = 0;
            }
        }
    }

    /**
     * With accel -20, speed 1200 and scale 10 this is 10 * (1200 - 200 * (2 * step + 1)). It is
     * positive for step 0..2 and negative from 3 on, so one formula yields both rising and falling
     * steps.
     */
    private int jumpStep(int accel, int speed, int step, int scale) {
        // The result is an integer. Callers divide it by 450, which truncates toward zero.
        return scale * (accel * scale * ((2 * step) + 1) + speed);
    }

    void draw(Graphics g) {
        // The sprite is hidden while blinkTimer is 2 or 5. Since blinkTimer counts down each tick,
        // a larger starting value makes it blink.
        if (blinkTimer != 2 && blinkTimer != 5) {
            // Cuts the cell at (x + frameOffset * width, y) with the row's width and height from
            // sheet frameTable[frame][4]. Anchor 36 is BOTTOM | LEFT.
            g.drawRegion(sprites[frameTable[frame][4]], frameTable[frame][0] + (frameOffset * frameTable[frame][2]), frameTable[frame][1], frameTable[frame][2], frameTable[frame][3], facing, posX, posY, 36);
        }
    }

    /**
     * A fixed 33x47 region at the top-left of sheet 0, independent of the current frame.
     */
    void drawPortrait(Graphics g, int x, int y) {
        GameCanvas.drawRegionAt(g, sprites[0], 0, 0, 33, 47, x, y);
    }

    /**
     * A fixed 26x23 region at the top-left of sheet 0.
     */
    void drawIcon(Graphics g, int x, int y) {
        GameCanvas.drawRegionAt(g, sprites[0], 0, 0, 26, 23, x, y);
    }

    /**
     * Keys 7 and 9 spend a refill in any action. Other keys start actions only from idle
     * (actionIndex 0), or steer walking, climbing and action 13.
     */
    void handleKey(int key, StageLevel stage) {
        if (key == -1) {
            return;
        }
        // Key 7 spends one stats[0] refill for +100 to stats[14], capped at stats[2]; 150 of 200
        // becomes 200. With no refills left, nothing happens.
        if (key == 7) {
            if (stats[0] > 0) {
                stats[0] = stats[0] - 1;
                stats[14] += 100;
                if (stats[14] > stats[2]) {
                    stats[14] = stats[2];
                }
            }
        } else if (key == 9) {
            if (stats[1] > 0) {
                stats[1] = stats[1] - 1;
                stats[15] += 100;
                if (stats[15] > stats[3]) {
                    stats[15] = stats[3];
                }
            }
        } else {
            switch (actionIndex) {
                case 0:
                    switch (key) {
                        case 0:
                            setAction(12);
                            return;
                        case 1:
                            setAction(2);
                            return;
                        case 2:
                            // Key 2 first calls useObjectAt. If it returns false,
                            // GameCanvas.pendingCommand is set to 1. Only when it returns true
                            // does the code look for a ladder above, and otherwise jump.
                            if (!stage.useObjectAt(posX + 20, posY - 10, this)) {
                                GameCanvas.pendingCommand = 1;
                                return;
                            }
                            ladderIndex = stage.findLadder(posX + 16, posY - 10);
                            if (ladderIndex >= 0) {
                                // Snaps to the ladder's bottom and 6 px right of its x before
                                // climbing up.
                                posY = stage.getObjectBottom(ladderIndex);
                                posX = stage.getObjectX(ladderIndex) + 6;
                                setAction(8);
                                return;
                            }
                            setAction(3);
                            return;
                        case 3:
                            setAction(11);
                            return;
                        case 4:
                            // Key 4 walks when already facing 2 and turns otherwise. Key 6 does
                            // the same for facing 0, so a first press turns and the next one
                            // walks.
                            if (facing == 2) {
                                setAction(6);
                                return;
                            } else {
                                setAction(7);
                                return;
                            }
                        // The action starts only if checkSavePoint is false, unlockDoorAt returns
                        // true and openChest is false.
                        case 5:
                            if (stage.checkSavePoint()) {
                                return;
                            }
                            boolean noLockedDoor = false;
                            if (facing == 0) {
                                noLockedDoor = stage.unlockDoorAt(posX + 20, posY - 10);
                            } else { // facing != 0
                                noLockedDoor = stage.unlockDoorAt(posX + 30, posY - 10);
                            }

                            if (!noLockedDoor || stage.openChest()) {
                                return;
                            }
                            setAction(1);
                            return;
                        case 6:
                            if (facing == 0) {
                                setAction(6);
                                return;
                            } else {
                                setAction(7);
                                return;
                            }
                        case 8:
                            // Key 8 looks for a ladder below the feet and snaps to 5 px under its
                            // top to climb down. Without a ladder the key does nothing.
                            ladderIndex = stage.findLadder(posX + 16, posY + 10);
                            if (ladderIndex >= 0) {
                                posY = stage.getObjectY(ladderIndex) + 5;
                                posX = stage.getObjectX(ladderIndex) + 6;
                                setAction(9);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 6:
                    // While walking, the key matching the facing restarts the walk once its
                    // animation ends. The other direction key stops it, and other keys are
                    // ignored.
                    switch (key) {
                        case 4:
                            if (facing == 2) {
                                if (command[0] == 0) {
                                    setAction(6);
                                    return;
                                }
                                return;
                            }
                            command[0] = 0;
                            return;
                        case 6:
                            if (facing == 0) {
                                if (command[0] == 0) {
                                    setAction(6);
                                    return;
                                }
                                return;
                            }
                            command[0] = 0;
                            return;
                        default:
                            return;
                    }
                case 8:
                case 9:
                    // Ladder keys act only while holding (-1), so each climb step finishes before
                    // the next one begins.
                    if (command[0] == -1) {
                        switch (key) {
                            case 2:
                                setAction(8);
                                return;
                            case 8:
                                setAction(9);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                case 13:
                    // Key 8 releases action 13: the player moves 12 px left and 28 px down, then
                    // falls at once.
                    if (key == 8) {
                        posX -= 12;
                        posY += 28;
                        setAction(5);
                        updateAction(stage);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The start branch of updateAction reads actionTable[command[0]][0] as the frame row. action
     * must be a valid row index. The action begins on the next updateAction, or at once where the
     * caller invokes updateAction itself.
     */
    void setAction(int action) {
        command[0] = action;
        for (int i = 1; i < 5; i++) {
            command[i] = actionTable[action][i];
        }
    }
}
