/*
 * Runs one enemy of three kinds, each tick through updateEnemy: it advances the animation frame,
 * runs the sight state machine in updateState, counts down the alert and the cooldown, takes
 * player hits, alarms and bomb blasts, and then acts by activity: walking a path, timing a turn,
 * firing, or dying with a drop. The state handlers share the alerted, engaged, cooldown and
 * alertTimer fields. They hand a goal point to findPath through idleTicks and waitTicks, which
 * carry x and y coordinates rather than tick counts. Enemies with a route walk pathPoints until
 * engaged, and an unengaged enemy returns to its spawn point and facing. spawn must run before the
 * first update, since it sets the kind, type, frames and health that the tables and handlers are
 * indexed by.
 */
package wellarel;

// 敵キャラクター。

public class Enemy extends MineRunner {

    /**
     * Indexed by kind; spawn reads column 0 as typeIndex, so kinds 0, 1 and 2 get types 1, 2 and 3
     * in the MineRunner per-type tables.
     */
    final static byte[][] typeTable = { {1,1}, {2,2}, {3,3} };
    /**
     * Patrol routes indexed by patrolRoute, each row a flat list of x,y pairs, so every row has an
     * even length of at least four.
     */
    final static short[][] pathPoints = { 
        {57,118,57,222},
        {405,106,200,106},
        {444,265,444,192},
        {42,363,42,259},
        {107,432,232,432},
        {79,366,181,368,181,279,80,279},
        {79,247,181,247,181,157,80,157},
        {657,113,431,113},
        {319,149,175,149,175,89,314,89},
        {117,190,117,70,201,70,201,190},
        {277,190,279,70,362,70,362,190},
        {432,190,436,70,520,70,521,190},
        {33,497,125,497,126,364,36,364},
        {481,497,574,497,574,364,483,364},
        {302,339,302,105},
        {60,267,269,267,269,88,66,88},
        {1121,258,1121,94},
        {160,506,160,206},
        {61,449,264,449},
        {271,327,61,327},
        {59,183,263,183},
        {97,118,97,312},
        {163,118,166,312},
        {152,103,152,258,27,259},
        {192,106,192,258,286,258,258,106},
        {388,99,388,258,480,258,480,99},
        {278,122,499,122},
        {391,99,392,241},
        {24,192,163,192,163,260,24,260},
        {153,101,154,264},
        {162,209,453,209,453,296},
        {522,101,248,101},
        {100,174,523,174},
        {79,417,362,417},
        {177,440,367,440,367,283,398,283,398,440,529,440},
        {274,119,274,210,149,210,149,119},
        {443,118,443,211,575,211,575,119},
        {64,384,64,199},
        {111,164,400,164},
        {419,243,418,341,555,341},
        {870,286,1051,285},
        {56,263,56,382,176,382,176,224,315,224,315,220,102,220,102,263,55,263},
        {642,252,642,446,376,446,376,434,512,433,512,254,642,254},
        {759,114,759,349},
        {1058,135,1299,135},
        {1061,166,1300,166},
        {1083,157,1264,157,1265,343,1086,342},
        {69,208,674,208,674,136,71,136},
        {131,121,787,121},
        {337,341,664,341},
        {833,375,833,234},
        {281,126,644,127},
        {711,190,711,313,414,313},
        {924,113,1055,113},
        {257,113,546,113},
        {211,147,551,147},
        {109,251,236,324,109,338,109,435},
        {424,472,838,473},
        {62,685,113,685,113,573,161,573,161,685,214,685},
        {224,112,528,112},
        {281,416,93,416},
        {61,212,61,401},
        {178,148,409,148},
        {64,144,432,144}
    };

    /**
     * cooldownTable, fireRanges and alertDurations are indexed by kind, so kind must stay in 0..2.
     */
    static final int[] cooldownTable = { 20, 10, 20 };
    /**
     * Distance handed to isPlayerInRange in updateChase; inside it the enemy switches to state 2
     * and fires, so kind 2 opens fire from 120 rather than 100.
     */
    static final byte[] fireRanges = { 100, 100, 120 };
    /**
     * Ticks an alert lasts after the player was last seen clearly: updateChase rearms alertTimer
     * to this value and tickAlert counts it down, e.g. 70 ticks for kind 1.
     */
    static final int[] alertDurations = { 50, 70, 30 };

    // バウンディングボックス作業用バッファ
    int[] sightBox = new int[4];

    /**
     * Indexed by dropCategory (the spawn category) in getDropRange, so a category above 3 would
     * overflow this table.
     */
    public static final int[] dropRanges = { 70, 60, 70, 80 };

    /**
     * Indexed by kind; each row maps frameCursor, which is activity*8+dir, to a frame set, so 48
     * entries cover activity 0..5.
     */
    final static byte[][] frameIndexTable = {
        {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,8,9,10,11,12,13,14,15,8,9,10,11,12,13,14,15,8,9,10,11,12,13,14,15,8,9,10,11,12,13,14,15},
        {10,11,12,13,14,15,8,9,2,3,4,5,6,7,0,1,2,3,4,5,6,7,0,1,17,17,16,16,16,16,16,17,2,3,4,5,6,7,0,1,2,3,4,5,6,7,0,1},
        {10,11,12,13,14,15,8,9,2,3,4,5,6,7,0,1,2,3,4,5,6,7,0,1,17,17,16,16,16,16,16,17,2,3,4,5,6,7,0,1,2,3,4,5,6,7,0,1},
    };

    /**
     * Per kind, an x,y pair for each of the 8 directions giving the muzzle offset used by
     * updateFire.
     */
    final static byte[][] offsetTable = {
        {-7,-43,18,-36,24,-19,12,-8,-6,-1,-12,-10,-24,-19,-15,-36},
        {6,-44,16,-38,27,-18,12,-8,-8,-3,-11,-9,-26,-20,-15,-39},
        {10,-46,12,-44,28,-34,16,-18,-5,-10,-19,-19,-24,-30,-8,-44}
    };

    /**
     * Lengths for getSightBox: entry 0 is the box's width across the view, entry 1 its depth for
     * the four straight directions, and entry 2 the side of the square box used for diagonals.
     */
    final static short[] sightSize = { 128, 144, 112 };

    /**
     * Set from cooldownTable when an alert starts or ends and decremented once per tick; while it
     * is above zero, updateChase won't chase a player out of fire range and returnToStart keeps
     * the enemy standing in state 1.
     */
    int cooldown;
    /**
     * Ticks before updateTurnTimer sets turnDue; spawn sets it to turnDuration times 10, so a
     * duration of 5 gives 50 ticks.
     */
    int turnTicks;
    /**
     * Spawn point, used as the walk goal when the enemy gives up and returns.
     */
    int homeX, homeY;
    /**
     * Facing restored by returnToStart once the enemy is no longer following a path.
     */
    int startDir;
    /**
     * True from raiseAlert until tickAlert runs the alert out; while true, alarms and first
     * sightings don't spawn a new alert effect.
     */
    boolean alerted = false;
    /**
     * Set by a first sighting in lookout or wait and by any hit; while true, updatePathing stops
     * patrolling and updateState sends states 1 and 2 to updateChase. Only returnToStart clears
     * it.
     */
    boolean engaged;
    byte kind;
    /**
     * Ticks left in the current alert; zero means no countdown is running.
     */
    int alertTimer;
    /**
     * Even index of the next x in the patrol row; starting at 2 makes the route's second point the
     * first goal.
     */
    int pathIndex = 2;
    byte spawnCode;
    /**
     * Counts ticks toward turnTicks in updateTurnTimer and restarts at 0 each time turnDue is set.
     */
    byte turnCounter = 0;

    /**
     * Activity starts at 4 and stays there until spawn sets it to 1.
     */
    public Enemy(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
        this.activity = 4;
    }

    // --- ステートマシン ---

    public void updateLookout() {
        // The reach passed is sightSize[1]+16, so 160.
        if (this.canvas.canSeeTarget(this.getSightBox(), this.posX, this.posY, sightSize[1] + 16)) {
            // Position shifted right by 4, i.e. divided by 16, is handed to hasObstacle; a blocked
            // view falls through to the same turning branch as an unseen player.
            if (!this.canvas.hasObstacle(this, this.posX >> 4, this.posY >> 4)) {
                // A first sighting acts only when no effect is playing and the enemy isn't alerted
                // yet; otherwise nothing changes this tick.
                if (!this.effect.isActive() && !this.alerted) {
                    this.spawnEffect(1, this.posX, this.posY - 60);
                    this.raiseAlert();
                    this.setState(1);
                    // The goal handed to findPath is the player's current position.
                    this.idleTicks = this.canvas.player.posX;
                    this.waitTicks = this.canvas.player.posY;
                    this.setState(0);
                    // mode holds findPath's result; updatePathing steps toward the goal while it
                    // is 1 and asks findPath again when it is 0.
                    this.mode = this.findPath(this.posX, this.posY, this.idleTicks, this.waitTicks);
                    this.engaged = true;
                }
            } else if (this.turnDue) {
                // Turn by two of the eight directions; the wrap maps 8 to 0 and 9 to 1, so dir 7
                // becomes 1 and dir 6 becomes 0.
                this.dir += 2;
                if (this.dir >= 8) {
                    this.dir = Math.abs(8 - this.dir);
                }
                // After a turn, the goal is reset to the spawn point.
                this.idleTicks = this.homeX;
                this.waitTicks = this.homeY;
                this.setState(0);
                // Clearing turnDue lets updateTurnTimer count toward the next turn.
                this.turnDue = false;
            } else {
                this.setState(1);
            }
        } else if (this.turnDue) {
            // Same turn as above, taken when the sight box doesn't reach the player.
            this.dir += 2;
            if (this.dir >= 8) {
                this.dir = Math.abs(8 - this.dir);
            }
            this.idleTicks = this.homeX;
            this.waitTicks = this.homeY;
            this.setState(0);
            this.turnDue = false;
        } else {
            this.setState(1);
        }
    }

    /**
     * Starts this kind's cooldown and zeroes mode so the next updatePathing call computes a fresh
     * path.
     */
    public void raiseAlert() {
        this.alerted = true;
        this.cooldown = cooldownTable[this.kind];
        this.mode = 0; 
    }

    /**
     * Reacts to the player's triggered flag, which is cleared before the range test, so it is
     * consumed even when this enemy is too far away to react.
     */
    public void checkAlarm() {
        if (this.canvas.player.triggered) {
            this.canvas.player.triggered = false;
            // coversPoint is strict on both axes, so the player must be less than 100 away in x
            // and in y; an enemy already alerted ignores the alarm.
            if (this.coversPoint(this.canvas.player.posX, this.canvas.player.posY, 100) && !this.alerted) {
                this.spawnEffect(0, this.posX, this.posY - 60);
                this.mode = 0;
                this.raiseAlert();
            }
        }
    }

    /**
     * Without a route, or once engaged, it recomputes a path to idleTicks,waitTicks when mode is 0
     * or pathStep equals 3, and steps along it while mode is 1.
     */
    public void updatePathing() {
        if (this.hasPatrolRoute() && !this.engaged) {
            this.updatePatrol();
        } else {
            if (this.mode == 0 || this.pathStep == 3) {
                this.mode = this.findPath(this.posX, this.posY, this.idleTicks, this.waitTicks);
                // The goal is latched here, so later changes to idleTicks and waitTicks don't move
                // it until the next recompute.
                this.pathGoalX = this.idleTicks;
                this.pathGoalY = this.waitTicks;
            }
            if (this.mode == 1) {
                this.stepToward(this.pathGoalX, this.pathGoalY);
            }
        }
    }

    /**
     * Only applies while this enemy is targeted and the player fires; isTargeted is cleared after
     * applying, so each hit counts once.
     */
    public void handleHit() {
        if (this.isTargeted && this.canvas.isPlayerFiring()) {
            this.hitWeaponKind = this.canvas.player.getWeaponKind();
            int damage;
            // Height on the sprite where the shot lands, measured up from posY; e.g. for a height
            // of 40 any aimHeight of 35 or more counts as a headshot.
            int aimHeight = this.canvas.getAimHeight();
            // Rearranged this means aimHeight >= height - 5, a hit near the top of the sprite, which
            // gives damage shifted left by 10 (times 1024).
            if (this.posY - aimHeight <= this.posY - this.height + 5) {
                // headshot is static in MineRunner, so the flag is shared rather than kept per
                // enemy.
                MineRunner.headshot = true;
                damage = this.canvas.getWeaponDamage() << 10;
            } else {
                damage = this.canvas.getWeaponDamage();
            }
            // The alert effect and path reset happen only on a hit to an unalerted enemy; every
            // hit restarts the cooldown and engages.
            if (!this.alerted) {
                this.spawnEffect(1, this.posX, this.posY - 60);
                this.mode = 0;
            }
            this.raiseAlert();
            this.engaged = true;
            // The != -1 test is redundant next to == 2; the hit effect spawns only for a gun
            // (weapon kind 2).
            if (this.hitWeaponKind != -1 && this.hitWeaponKind == 2) {
                this.canvas.spawnImpactEffect(-1, 2, this.posX, this.posY - aimHeight);
            }
            // Damage is applied only after the alert and engagement are set.
            this.applyDamage(damage);
            this.isTargeted = false;
        }
    }

    /**
     * Runs one tick. debug records how far the tick got, and any exception is caught and printed
     * with it and posX, so it never reaches the caller.
     */
    public void updateEnemy() {
        int debug = 0;
        try {
            this.updateFrame();
            this.tickLabel();
            debug = 1;
            this.updateState();
            debug = 3;
            // Must run before the cooldown decrement and hit checks so that alert expiry clears
            // alerted first.
            this.tickAlert();

            // The cooldown stops at 0 rather than going negative.
            if (this.cooldown > 0) {
                this.cooldown--;
            }

            // Hits and alarms are checked after the state machine, so their changes to state and
            // alert are handled by the next tick's updateState.
            this.handleHit();
            this.checkAlarm();

            // A bomb found at the enemy's position deals damage only at fuse 0, and does so on
            // every tick it is found in that state.
            Bomb blast = this.canvas.findBombAt(this.posX, this.posY);
            if (blast != null) {
                if (blast.fuse == 0) {
                    this.applyDamage(blast.getDamage());
                }
            }

            // Acts on activity: 0 walks, 1 counts toward a turn, 2 fires, 3 dies; other values
            // only run the checks above.
            switch (this.activity) {
                case 0:
                    this.firing = false;
                    debug = 4;
                    this.updatePathing();
                    debug = 5;
                    break;
                case 1:
                    this.firing = false;
                    debug = 6;
                    this.updateTurnTimer();
                    debug = 7;
                    break;
                case 2:
                    debug = 8;
                    this.updateFire();
                    debug = 9;
                    break;
                case 3:
                    debug = 10;
                    this.firing = false;
                    this.dropItem();
                    // State 3 is the death sequence: drop an item, mark the enemy gone, spawn the
                    // death effect and count the kill for this kind.
                    this.markGone();
                    this.canvas.spawnEffect(-1, this.kind, this.posX, this.posY);
                    // killCounts is indexed by kind, so it needs at least three entries.
                    this.canvas.killCounts[this.kind]++;
                    debug = 11;
            }

        } catch (Exception e) {
            System.out.println("enemy update err---------"+e+"  debug="+debug+",,enemy.x="+this.posX);
        }
    }

    /**
     * Chooses a handler by state: 0 always chases, while 1 and 2 wait or look out only until the
     * enemy is engaged; other states do nothing.
     */
    public void updateState() {
        switch (this.state) {
            case 0:
                this.updateChase();
                break;
            case 1:
                if (!this.engaged) {
                    this.updateWait();
                } else {
                    this.updateChase();
                }
                break;
            case 2:
                if (!this.engaged) {
                    this.updateLookout();
                } else {
                    this.updateChase();
                }
        }
    }

    public void updateFrame() {
        // Eight directions per activity row, so cursor = activity*8 + dir.
        this.frameCursor = (this.activity << 3) + this.dir;
        // advanceFrame wraps frameIndex at the length of the current frame set, so a change of
        // activity or direction keeps cycling within the new set.
        this.advanceFrame(this.frames[this.frameMap[this.frameCursor]].length);
    }

    /**
     * When the alert runs out the enemy is no longer alerted, restarts its cooldown and returns to
     * state 1.
     */
    public void tickAlert() {
        // Counts down only while positive, so the expiry block runs once per alert.
        if (this.alertTimer > 0) {
            this.alertTimer--;
            if (this.alertTimer <= 0) {
                this.alerted = false;
                // Restarting the cooldown here makes returnToStart hold the enemy in state 1 for
                // that many ticks before it heads home.
                this.cooldown = cooldownTable[this.kind];
                this.setState(1);
                // The end-of-alert effect is skipped while another effect is still playing.
                if (!this.effect.isActive()) {
                    this.spawnEffect(0, this.posX, this.posY - 60);
                }
            }
        }
    }

    /**
     * Takes the next route point only when mode is 0, so a path being followed isn't interrupted,
     * and steps along the current path while mode is 1.
     */
    public void updatePatrol() {
        if (this.mode == 0) {
            // patrolRoute selects the route row; hasPatrolRoute guarantees it is not -1 here.
            this.idleTicks = pathPoints[this.patrolRoute][this.pathIndex];
            this.waitTicks = pathPoints[this.patrolRoute][this.pathIndex + 1];
            this.mode = this.findPath(this.posX, this.posY, this.idleTicks, this.waitTicks);
            this.pathGoalX = this.idleTicks;
            this.pathGoalY = this.waitTicks;
            // Advance by one x,y pair and wrap; e.g. for a 4-entry row, index 2 fails 2 < 2 and
            // resets to 0, so the enemy walks back and forth between the two points.
            if (this.pathIndex < pathPoints[this.patrolRoute].length - 2) {
                this.pathIndex += 2;
            } else {
                this.pathIndex = 0;
            }
        }
        if (this.mode == 1) {
            this.stepToward(this.pathGoalX, this.pathGoalY);
        }
    }

    /**
     * Counts only in states 1 and 2 and only while no turn is pending, so turnDue stays set until
     * updateLookout clears it.
     */
    public void updateTurnTimer() {
        if (this.state == 1 || this.state == 2) {
            if (!this.turnDue) {
                // Post-increment compares the old value; the byte counter wraps past 127, so an
                // turnTicks of 128 or more would never be reached.
                if (this.turnCounter++ >= this.turnTicks) {
                    this.turnDue = true;
                    this.turnCounter = 0;
                }
            }
        }
    }

    /**
     * In clear sight it alerts if needed, fires when the player is within this kind's fire range,
     * and otherwise chases once the cooldown is over; when sight is lost or blocked, an alerted
     * enemy heads for the player's current position and an unalerted one calls returnToStart.
     */
    public void updateChase() {
        if (this.canvas.canSeeTarget(this.getSightBox(), this.posX, this.posY, sightSize[1] + 16)) {
            if (!this.canvas.hasObstacle(this, this.posX >> 4, this.posY >> 4)) {
                if (!this.effect.isActive() && !this.alerted) {
                    this.spawnEffect(0, this.posX, this.posY - 60);
                    this.raiseAlert();
                    this.setState(1);
                }
                if (this.canvas.isPlayerInRange(this.posX, this.posY, this.getFireRange())) {
                    // Clears the effect's active flag, ending any effect still showing, before
                    // switching to fire.
                    this.effect.activeFlag = 0;
                    this.setState(2);
                    // Turns to face the player before the first shot.
                    this.dir = this.directionTo(this.canvas.player.posX, this.canvas.player.posY, 20);
                } else if (this.cooldown <= 0) {
                    this.idleTicks = this.canvas.player.posX;
                    this.waitTicks = this.canvas.player.posY;
                    this.setState(0);
                }
                // Each tick in sight while alerted rearms the alert timer, so the alert only
                // expires after losing sight.
                if (this.alerted) {
                    this.alertTimer = alertDurations[this.kind];
                }
            } else if (this.alerted) {
                this.idleTicks = this.canvas.player.posX;
                this.waitTicks = this.canvas.player.posY;
                this.setState(0);
            } else {
                this.returnToStart();
            }
        } else if (this.alerted) {
            this.idleTicks = this.canvas.player.posX;
            this.waitTicks = this.canvas.player.posY;
            this.setState(0);
        } else {
            this.returnToStart();
        }
    }

    public void updateFire() {
        // Fires once fireTicks reaches the fire interval, then restarts counting; firing marks
        // the firing tick for hasFired.
        if (this.fireTicks >= MineRunner.fireIntervals[this.weaponId]) {
            this.fireTicks = 0;
            // Muzzle position comes from offsetTable, x at dir*2 and y at dir*2+1; e.g. kind 0
            // facing dir 2 reads entries 4 and 5, a flash at posX+24, posY-19.
            this.canvas.spawnMuzzleFlash(-1, 0, this.posX + offsetTable[this.kind][this.dir << 1], this.posY + offsetTable[this.kind][(this.dir << 1) + 1], this.dir);
            this.firing = true;
        } else {
            this.firing = false;
            this.fireTicks++;
        }
    }

    /**
     * Like updateLookout but without turning: a first clear sighting alerts and engages, a pending
     * turnDue moves the enemy to state 0, and otherwise it stays in state 1.
     */
    public void updateWait() {
        if (this.canvas.canSeeTarget(this.getSightBox(), this.posX, this.posY, sightSize[1] + 16)) {
            if (!this.canvas.hasObstacle(this, this.posX >> 4, this.posY >> 4)) {
                if (!this.effect.isActive() && !this.alerted) {
                    this.spawnEffect(1, this.posX, this.posY - 60);
                    this.raiseAlert();
                    this.setState(1);
                    this.engaged = true;
                }
            } else if (this.turnDue) {
                this.setState(0);
            } else {
                this.setState(1);
            }
        } else if (this.turnDue) {
            this.setState(0);
        } else {
            this.setState(1);
        }
    }

    /**
     * A patrolRoute of -1 marks an enemy without a route.
     */
    public boolean hasPatrolRoute() {
        if (this.patrolRoute != -1) {
            return true;
        }
        return false;
    }

    /**
     * Zeroing mode makes the next updatePathing or updatePatrol call ask findPath for a new path.
     */
    public void reset() {
        this.mode = 0;
        this.pathGoalX = 0;
        this.pathGoalY = 0;
    }

    /**
     * True only on the tick updateFire spawned a muzzle flash; the other activities clear firing.
     */
    public boolean hasFired() {
        if (this.firing) {
            return true;
        }
        return false;
    }

    /**
     * Looked up by kind, giving 100 for kinds 0 and 1 and 120 for kind 2.
     */
    byte getFireRange() {
        return fireRanges[this.kind];
    }

    /**
     * Fills and returns the one sightBox array as x, y, width, height for the area in front of the
     * enemy, so each call overwrites the last. E.g. dir 0 at (200,300) gives x 136, y 156, 128
     * wide and 144 tall, directly above the enemy.
     */
    private int[] getSightBox() {
        switch (this.dir) {
        case 0:
            this.sightBox[0] = this.posX - (sightSize[0] >> 1); this.sightBox[1] = this.posY - sightSize[1];
            this.sightBox[2] = sightSize[0]; this.sightBox[3] = sightSize[1];
            return this.sightBox;
        case 1:
            // Odd directions are diagonals: 1 upper right, 3 lower right, 5 lower left, 7 upper
            // left, each a 112 square with one corner at the enemy.
            this.sightBox[0] = this.posX; this.sightBox[1] = this.posY - sightSize[2];
            this.sightBox[2] = this.sightBox[3] = sightSize[2];
            return this.sightBox;
        case 2:
            // Directions 2 and 6 swap width and depth, giving a box 144 wide and 128 tall to the
            // right or left.
            this.sightBox[0] = this.posX; this.sightBox[1] = this.posY - (sightSize[0] >> 1);
            this.sightBox[2] = sightSize[1]; this.sightBox[3] = sightSize[0];
            return this.sightBox;
        case 3:
            this.sightBox[0] = this.posX; this.sightBox[1] = this.posY;
            this.sightBox[2] = this.sightBox[3] = sightSize[2];
            return this.sightBox;
        case 4:
            this.sightBox[0] = this.posX - (sightSize[0] >> 1); this.sightBox[1] = this.posY;
            this.sightBox[2] = sightSize[0]; this.sightBox[3] = sightSize[1];
            return this.sightBox;
        case 5:
            this.sightBox[0] = this.posX - sightSize[2]; this.sightBox[1] = this.posY;
            this.sightBox[2] = this.sightBox[3] = sightSize[2];
            return this.sightBox;
        case 6:
            this.sightBox[0] = this.posX - sightSize[1]; this.sightBox[1] = this.posY - (sightSize[0] >> 1);
            this.sightBox[2] = sightSize[1]; this.sightBox[3] = sightSize[0];
            return this.sightBox;
        case 7:
            this.sightBox[0] = this.posX - sightSize[2]; this.sightBox[1] = this.posY - sightSize[2];
            this.sightBox[2] = this.sightBox[3] = sightSize[2];
            return this.sightBox;
        }
        // A dir outside 0..7 gives null.
        return null;
    }

    /**
     * typeIndex comes from typeTable, so it is 1, 2 or 3 after spawn.
     */
    public int getType() {
        return this.typeIndex;
    }

    public boolean isFlagged() {
        return this.isTargeted;
    }

    public int getWeaponDamage() {
        return MineRunner.weaponDamage[this.weaponId];
    }

    /**
     * dropCategory indexes the table directly; dropItem calls this only when the category isn't
     * -1.
     */
    public int getDropRange() {
        return dropRanges[this.dropCategory];
    }

    /**
     * With the cooldown over it sets home as the goal: while still following a path (mode 1) it
     * keeps walking in state 0, and otherwise it disengages and faces startDir. During the
     * cooldown it waits in state 1.
     */
    public void returnToStart() {
        if (this.cooldown <= 0) {
            this.idleTicks = this.homeX;
            this.waitTicks = this.homeY;
            if (this.mode == 1) {
                this.setState(0);
            } else {
                this.engaged = false;
                this.dir = this.startDir;
            }
        } else {
            this.setState(1);
        }
    }

    /**
     * turnDuration is scaled by 10 into ticks unless turnTicks was already -1, which keeps the
     * alert disabled.
     */
    public void spawn(int id, byte kind, byte category, int x, int y, byte defaultState, int facing, byte route, int turnDuration, int typeCode) {
        this.spawnCode = (byte) typeCode;
        this.ownerId = id;
        this.dropCategory = category;
        this.kind = kind;
        // typeIndex must be set from kind before the per-type width, height, weapon, frames and
        // health below are read.
        this.typeIndex = typeTable[this.kind][0];
        this.posX = x;
        this.posY = y;
        this.dir = facing;
        this.homeX = x;
        this.homeY = y;
        this.startDir = facing;
        this.width = MineRunner.typeWidths[this.typeIndex];
        this.height = MineRunner.typeHeights[this.typeIndex];
        this.weaponId = MineRunner.slotWeaponIds[this.typeIndex][0];
        this.frameSetIndex = MineRunner.frameIndexes[this.typeIndex];
        // frameMap is chosen by kind, while frames comes from the type's frame set.
        this.frameMap = frameIndexTable[this.kind];
        this.frames = GameRenderer.extraFrames[this.frameSetIndex];
        if (this.turnTicks != -1) {
            this.turnTicks = turnDuration * 10;
        }
        this.state = defaultState;
        this.health = MineRunner.maxHealth[this.typeIndex];
        // MineRunner.ammo is static and held per type, so each spawn rebuilds that type's array
        // and refills it entry by entry from ammoCapacity.
        MineRunner.ammo[this.typeIndex] = new byte[MineRunner.ammoCapacity[this.typeIndex].length];
        for (int i = 0; i < MineRunner.ammoCapacity[this.typeIndex].length; i++) {
            MineRunner.ammo[this.typeIndex][i] = MineRunner.ammoCapacity[this.typeIndex][i];
        }
        this.patrolRoute = route;
        // A spawned enemy starts in activity 1 with previousState 1.
        this.activity = 1;
        this.previousState = 1;
    }

    public void dropItem() {
        // A category of -1 means no item drops on death.
        if (this.dropCategory != -1) {
            // A drop is not an npc record of the scene: npc id -1 keeps it out of the saved list, so
            // it is gone once the scene is left.
            MainCanvas.currentNpcId = -1;
            // The dropped item's id is the category plus 90; e.g. category 2 spawns id 92 with
            // range dropRanges[2], which is 70.
            MainCanvas.spawnNpc(this.dropCategory + 90, 0, this.posX, this.posY, this.getDropRange());
        }
    }

}
