package wellarel;

/**
 * The player's soldier. It walks the path to the cursor's target, attacks the selected enemy or
 * object, takes hits and blasts, and on arrival acts on what the cursor selected.
 */
public class GameState extends MineRunner {

    // Set for a fresh mission; place() then restores health, ammo and mission flags.
    static boolean newMission;
    static boolean missionWon;
    // Set once the player walks in a scene, so he does not leave at once through the door he came in.
    static boolean walkedInScene;
    // Armour, 0..100; it takes hits before health does.
    static int armour;

    int selectedIdx;
    // The player is not drawn when this is a multiple of 5, so it rests at 1 and counts up to
    // blink after a hit.
    int animCounter = 1;
    boolean targetFlag;
    // A gunshot raises the alarm for the next enemy that checks it.
    boolean triggered;
    // Per mission of the current set: 0 not started, 1 active, 2 done.
    byte[] missionFlags = new byte[13];
    // An order on an object allows one action on arrival.
    boolean ordered;
    Projectile lastZone;

    public GameState(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
    }

    /**
     * Only a new mission refills health to maxHealth, ammo from ammoCapacity, and armour to 0.
     * Otherwise all three carry over between scenes.
     */
    public void place(byte id, byte kind, byte category, int x, int y, byte state, int facing) {
        this.ownerId = id;
        this.typeIndex = kind;
        this.posX = x;
        this.posY = y;
        this.dir = facing;
        this.width = typeWidths[kind];
        this.height = typeHeights[kind];
        this.frameSetIndex = frameIndexes[kind];
        this.frameMap = Enemy.frameIndexTable[kind];
        this.frames = GameRenderer.extraFrames[this.frameSetIndex];
        this.activity = state;
        this.previousState = state;
        this.mode = this.pathStep = this.pathLength = 0;
        this.hasEnemyTarget = this.ordered = false;
        actionPending = actionDone = false;
        this.effect.activeFlag = 0;
        if (newMission) {
            MainCanvas.resetFlags();
            this.health = maxHealth[kind];
            ammo[kind] = GameRenderer.copyBytes(ammoCapacity[kind], ammoCapacity[kind].length);
            armour = 0;
            newMission = false;
        }
    }

    /**
     * previousState goes to -1 first, or setState(1) would be ignored as a repeat when 1 was the
     * last state set.
     */
    public void reset() {
        this.health = maxHealth[this.typeIndex];
        this.previousState = -1;
        setState(1);
        this.mode = this.pathStep = this.pathLength = 0;
        this.hasEnemyTarget = this.firing = this.ordered = false;
        actionPending = actionDone = false;
        this.effect.activeFlag = 0;
        this.animCounter = 1;
        walkedInScene = false;
    }

    /**
     * slot must be within slotWeaponIds for this kind. Kind 0 has 5 slots, the others 1.
     */
    public void setIndex(int slot) {
        this.selectedIdx = slot;
        this.weaponId = slotWeaponIds[this.typeIndex][slot];
    }

    public void orderAction(int x, int y) {
        this.ordered = true;
    }

    public void clearOrder() {
        this.ordered = false;
    }

    public void stopMoving() {
        this.mode = 0;
        setState(1);
    }

    public boolean isWalkable(int cameraX, int cameraY) {
        return true;
    }

    public boolean canMoveTo(int x, int y, int width) {
        return true;
    }

    public void update() {
        this.firing = false;
        tickLabel();
        // Eight directions per activity. For example, activity 2 facing 3 gives cursor 19.
        this.frameCursor = (this.activity << 3) + this.dir;
        advanceFrame(this.frames[this.frameMap[this.frameCursor]].length);
        if (this.activity == 3) {
            // Gone once the death animation has played.
            if (this.frameIndex >= this.frames[this.frameMap[this.frameCursor]].length - 1) {
                // State 4 makes isAlive false.
                markGone();
            }
            return;
        }
        // hurt sets 2. The counter then climbs each update to 21 and falls back to 1, so the
        // player blinks for 19 ticks, hidden at 5, 10, 15 and 20.
        if (this.animCounter > 1 && ++this.animCounter > 20) {
            this.animCounter = 1;
        }
        if (this.canvas.isEnemyFiring()) {
            hurt(weaponDamage[6]);
        }
        Bomb blast = this.canvas.findBombAt(this.posX, this.posY);
        // fuse is 0 only on the blast tick, so each blast hits once.
        if (blast != null && blast.fuse == 0) {
            hurt(blast.getDamage());
        }
        // A hurt above may have run health out and set state 3, so this checks again before
        // acting.
        if (this.activity == 3) {
            return;
        }
        // attack runs before the walk. Firing sets mode 0, so a shot stops the walk on the same
        // tick.
        attack();
        if (this.mode == 1) {
            setState(0);
            stepToward(this.destX, this.destY);
            walkedInScene = true;
        } else if (this.ordered) {
            act();
        }
        // A zone (npc types 0 and 2, enemy drops) fires its event once each time the player
        // walks into it.
        Projectile zone = this.canvas.findNpcAt(this.posX, this.posY);
        // lastZone follows null as well, so stepping out of a zone and back in fires its event
        // again.
        if (zone != this.lastZone) {
            this.lastZone = zone;
            if (zone != null && zone.phase == 0 && (zone.getType() == 0 || zone.getType() == 2)) {
                this.canvas.checkMissions(zone.ownerId);
            }
        }
    }

    /**
     * damage is negative. Armour absorbs it first, and only the part below 0 reaches health. For
     * example, armour 25 and damage -40 leave armour 0 and take 15 off health.
     */
    void hurt(int damage) {
        armour += damage;
        if (armour < 0) {
            applyDamage(armour);
            armour = 0;
        }
        this.animCounter = 2;
    }

    /**
     * Fires at the selected enemy, or at a selected object that can be shot, while it is in reach
     * and in sight, once every fireIntervals ticks of the current weapon.
     */
    void attack() {
        Sprite target = MainCanvas.selected;
        // Weapon kind -1 is hand to hand, with a reach of 24 pixels against 120 for the others.
        int reach = getWeaponKind() == -1 ? 24 : 120;
        if (this.hasEnemyTarget) {
            boolean inRange = this.canvas.isTargetInRange(this.posX, this.posY, reach);
            this.destX = MainCanvas.targetX;
            this.destY = MainCanvas.targetY;
            // A dead target clears the flag, but a shot already in range still goes off this tick.
            if (!this.canvas.enemies[MainCanvas.targetEnemyIndex].isAlive()) {
                this.hasEnemyTarget = false;
            }
            // The position is passed in 16-pixel units.
            if (!inRange || this.canvas.hasObstacle(this, this.posX >> 4, this.posY >> 4)) {
                if (this.activity == 2) {
                    setState(1);
                }
                return;
            }
        } else if (!(target instanceof Monster && ((Monster) target).isTargeted && getWeaponKind() == 2
                && target.coversPoint(this.posX, this.posY, reach))) {
            // With no enemy targeted, only a Monster already marked as targeted qualifies. It must
            // also be within reach, and the weapon must be of kind 2.
            return;
        }
        this.mode = 0;
        this.dir = directionTo(target.posX, target.posY, 20);
        setState(2);
        // The check uses the value before the increment, so an interval of 6 fires on every 7th
        // call.
        if (this.fireTicks++ < fireIntervals[this.weaponId]) {
            return;
        }
        this.fireTicks = 0;
        // 0 means out of ammo and no shot. -1 marks an unlimited weapon, which the next check
        // never decrements.
        if (ammo[this.typeIndex][this.selectedIdx] == 0) {
            return;
        }
        if (ammo[this.typeIndex][this.selectedIdx] > 0) {
            ammo[this.typeIndex][this.selectedIdx]--;
        }
        this.firing = true;
        if (getWeaponKind() == 2) {
            this.triggered = true;
        }
        if (this.hasEnemyTarget) {
            this.canvas.enemies[MainCanvas.targetEnemyIndex].isTargeted = true;
        } else {
            ((Monster) target).isTargeted = false;
            target.activeFlag = 0;
            setState(1);
            this.canvas.checkMissions(((Monster) target).getEvent());
        }
    }

    /**
     * On arrival: bombs, hostages and computers take the progress bar first; supplies are picked
     * up and people talked to at once.
     */
    void act() {
        Sprite target = MainCanvas.selected;
        // While pending, the kind 4 bar runs above the player. advanceTimer ends it and sets
        // actionDone.
        if (actionPending) {
            // A planted bomb is not worked on again.
            if (target instanceof Bomb && ((Bomb) target).fuse != -1) {
                actionPending = false;
                this.ordered = false;
            } else if (!this.effect.isActive()) {
                spawnEffect(4, this.posX, this.posY - 60);
            }
            return;
        }
        // One order allows one action; a new order is needed for the next.
        this.ordered = false;
        if (actionDone) {
            actionDone = false;
            if (target instanceof Bomb) {
                Bomb bomb = (Bomb) target;
                // Kind 5 starts the fuse. Every other kind of trap is removed at once as defused.
                if (bomb.kind == Bomb.KIND_PLANT) {
                    bomb.fuse = Bomb.FUSE_TICKS;
                    spawnEffect(6, this.posX, this.posY - 60);
                } else {
                    bomb.activeFlag = 0;
                    spawnEffect(5, this.posX, this.posY - 60);
                }
                // Hidden mines never count toward bombsHandled.
                if (bomb.kind != Bomb.KIND_HIDDEN) {
                    MainCanvas.bombsHandled++;
                }
                this.canvas.checkMissions(bomb.event);
            } else if (target instanceof Projectile) {
                ((Projectile) target).markDone();
                MainCanvas.hostagesRescued++;
                spawnEffect(7, this.posX, this.posY - 60);
                this.canvas.checkMissions(target.ownerId);
            } else if (target instanceof Monster) {
                this.canvas.checkMissions(((Monster) target).getEvent());
            }
        } else if (target instanceof MapTrigger && MapTrigger.supplyOrdered) {
            MapTrigger supply = (MapTrigger) target;
            if (supply.kind == 0) {
                // Goes through applyDamage, so the +30 is capped at maxHealth.
                this.labelAmount = 30;
                applyDamage(this.labelAmount);
            } else if (supply.kind == 1) {
                // labelAmount shows the rounds added. For example, capacity 20 with 7 left shows
                // 13.
                this.labelAmount = ammoCapacity[this.typeIndex][1] - ammo[this.typeIndex][1];
                ammo[this.typeIndex][1] = ammoCapacity[this.typeIndex][1];
            } else {
                this.labelAmount = 50;
                armour = Math.min(100, armour + this.labelAmount);
            }
            // spawnEffect never replaces an active effect, so the old one is cleared first or the
            // supply label would not show.
            this.effect.activeFlag = 0;
            // Kinds 0..2 pick labels 8..10.
            spawnEffect(8 + supply.kind, this.posX, this.posY - 60);
            supply.activeFlag = 0;
            MapTrigger.supplyOrdered = false;
        } else if (target instanceof Projectile && ((Projectile) target).getType() == 3 && ((Projectile) target).phase == 0) {
            this.canvas.checkMissions(target.ownerId);
        }
    }
}
