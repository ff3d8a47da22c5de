package POPZ;

import javax.microedition.lcdui.Graphics;

/**
 * A game object (player, guard, item, exit, checkpoint, trigger, camera zone, HUD and script
 * actors) and the level-wide state of the objects. posX, posY is the middle of the feet in world
 * px; a sheet's frames are drawn there (its frames are made with that point as their origin).
 * state is the current action and also the animation played: 0 idle, 1 walk, 2 jump, 3 attack,
 * 4 hurt, 5 dead (checkpoint 1 = passed).
 */
final class Actor {
    private static final int ITEM = 4, EXIT = 5, TRIGGER = 6, ZONE = 7, GUARD = 27, CHECKPOINT = 38;
    private static final int IDLE = 0, WALK = 1, JUMP = 2, ATTACK = 3, HURT = 4, DEAD = 5;
    private static final int GUARD_HP = 30;
    // key masks of GameCanvas.mapKeyCode: arrow or digit key
    private static final int LEFT = 4096 | 16, RIGHT = 8192 | 64, UP = 16384 | 4, FIRE = 65536 | 32;

    /**
     * Record kind -> index into GameCanvas.sheets, -1 = none. The player's is sheet 0, or 22 as
     * kind 37 on stage type 4 (the loading screen's figures); the others have the kind's number.
     */
    static int[] sheetForKind = {0, -1, -1, -1, ITEM, EXIT, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, GUARD, -1, -1, -1, -1, -1, -1, -1, -1, -1, 22, CHECKPOINT};

    static Graphics graphics;
    static Actor lockTarget, checkpoint, cameraTarget, lastSpawned, focus, target, carrier;
    static Actor[] actorPool, spawnList;
    static int[] actorIndex;
    static byte[] actorData = new byte[18];
    static byte[] stateBuffer;
    static int totalItems, idCounter, spawnedCount, tickCount, scriptTimer, lastSound;
    static int progress, flashDelay, assistMode;
    static int aimStartX, aimStartY, aimEndX, aimEndY, aimAngle, aimFrame;
    static int clampLeft, clampRight, clampTop, clampBottom;
    static int quakeX, quakeY, quakeTime, quakePower, comboTime, comboHits, comboScore;
    static boolean clampEnabled, snapCamera, partnerControlled, hintsEnabled, hintActive, assistToggle;
    static boolean frozen, quaking, levelDone, triggerActive, dying, hurt;
    static int[] playerHpMax = {100, 100, 100}, bossHpMax = {100, 100, 100}, barHpMax = {100, 100},
            lifeHpMax = {100, 100, 100};

    int posX, posY, kind, id, slot, variant, state, frame, mode, phase, status, aiState, targetIndex, facing;
    int width, layer, sortKey, flags, segmentCount, health, armor, sleepLevel, timer, speed, pendingHealth;
    int delay, viewX, zoneType, velocityX, velocityY, accelX, accelY, scriptKey, distance;
    int scale = 100, scaleX = 100, scaleY = 100;
    int[] bounds = new int[4], anchor = new int[2], zoneTarget, zoneLimits;
    boolean hidden, enabled, facingLeft, locked, scripted;
    SpriteSheet sprite;
    Actor child, owner, vehicle;
    private int param, time, camX, camY;
    private boolean animDone, fixedCamera, finished;

    Actor() {
    }

    /** A unit from a level record: [0] kind, [1] x, [2] y, [3] variant, [5] id, [6] param. */
    Actor(short[] fields) {
        kind = fields[0];
        posX = fields[1];
        posY = fields[2];
        variant = fields[3];
        id = fields[5];
        param = fields[6];
        enabled = true;
        if (kind < sheetForKind.length && sheetForKind[kind] >= 0) {
            sprite = GameCanvas.sheets[sheetForKind[kind]];
        }
        if (sprite != null && sprite.moduleImages[sprite.palette] == null) {
            sprite.load(sprite.palette, 0, -1, -1);
        }
        if (kind == 0 || kind == 37) {
            layer = 1;
        } else if (kind == GUARD) {
            health = GUARD_HP;
        } else if (kind == ITEM) {
            totalItems++;
        } else if (kind == TRIGGER) {
            flags = 1;
        } else if (kind == ZONE) {
            // x, y is the top-left of a 320 px high zone, param its width and variant its type
            flags = 1;
            zoneType = variant;
            zoneLimits = new int[] {posX, posY, posX + param, posY + 320};
        }
        updateBounds();
    }

    void setAnimation(int anim) {
        if (anim != state) {
            state = anim;
            resetAnimation();
        }
        updateBounds();
    }

    void setState(int s) {
        setAnimation(s);
    }

    void resetAnimation() {
        frame = 0;
        time = 0;
        animDone = false;
    }

    boolean isAnimDone() {
        return animDone;
    }

    /** One animation step; the last frame loops to the first and marks the animation done. */
    void tick() {
        if (sprite == null || sprite.getFrameCount(state) == 0) {
            return;
        }
        if (++time >= sprite.getFrameDuration(state, frame)) {
            time = 0;
            if (++frame >= sprite.getFrameCount(state)) {
                frame = 0;
                animDone = true;
            }
        }
    }

    /** A HUD step: animates; render() then draws relative to (camX, camY), not the world camera. */
    void update(int camX, int camY) {
        tick();
        this.camX = camX;
        this.camY = camY;
        fixedCamera = true;
    }

    void render() {
        if (fixedCamera) {
            draw(camX, camY);
        } else {
            draw(GameCanvas.cameraLeft, GameCanvas.cameraTop);
        }
    }

    void draw(int camX, int camY) {
        if (sprite != null && graphics != null && sprite.getFrameCount(state) > 0) {
            sprite.drawFrame(graphics, state, frame, posX - camX, posY - camY, facingLeft ? 1 : 0, 0, 0);
        }
    }

    /** The box of frame 0 of the sheet at posX, posY (24 x 48 without one, or if it is empty). */
    void updateBounds() {
        if (sprite != null && sprite.moduleCount > 0) {
            sprite.getFrameRect(bounds, 0, posX, posY, 0, 0, 0);
        }
        if (sprite == null || bounds[3] - bounds[1] < 2) {
            bounds[0] = posX - 12;
            bounds[1] = posY - 48;
            bounds[2] = posX + 12;
            bounds[3] = posY;
        }
        width = Math.max(1, bounds[2] - bounds[0]);
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateBounds();
    }

    void release() {
        sprite = null;
        child = null;
    }

    void reset() {
        velocityX = 0;
        velocityY = 0;
        if (state != DEAD) {
            setAnimation(IDLE);
        }
    }

    boolean isVisible() {
        return (flags & 1) == 0;
    }

    boolean isActive() {
        return isVisible();
    }

    boolean isTargetable() {
        return enabled && health > 0;
    }

    boolean isStunned() {
        return false;
    }

    void updateDistance() {
        distance = Math.abs(posX - GameCanvas.player.posX) + Math.abs(posY - GameCanvas.player.posY);
    }

    /** Creates an actor of that kind at (posX + dx, posY + dy) with hp health, as lastSpawned. */
    void spawn(int dx, int kind, int dy, int hp) {
        short[] fields = {(short) kind, (short) (posX + dx), (short) (posY + dy), 0, 0, 0, 0};
        lastSpawned = new Actor(fields);
        lastSpawned.health = hp;
        spawnedCount++;
    }

    void update() {
        if (kind == 0 || kind == 37) {
            updatePlayer();
        } else if (kind == GUARD) {
            tick();
            // a script track that moves the guard this frame stands in for its own moves
            if (scripted) {
                scripted = false;
            } else {
                updateGuard();
            }
        } else if (kind == ZONE) {
            updateZone();
        } else {
            tick();
        }
    }

    /** The camera ticks the player's animation (GameCanvas.updateCamera), so this does not. */
    private void updatePlayer() {
        if (pendingHealth > 0) {
            // initLevelState sets pendingHealth to the maximum health once the units are built
            health = pendingHealth;
            pendingHealth = 0;
        }
        if (timer > 0) {
            timer--;
        }
        int vx = 0;
        if (state == DEAD) {
            if (timer == 0 && GameCanvas.state == 8) {
                GameCanvas.setState(13);
            }
            return;
        } else if (state == HURT) {
            vx = facingLeft ? 2 : -2;
            if (timer == 0) {
                setAnimation(IDLE);
            }
        } else if (state == ATTACK) {
            if (timer == 0) {
                setAnimation(IDLE);
            }
        } else if (GameCanvas.levelEndTimer < 1) {
            if (GameCanvas.isPressedThisFrame(LEFT)) {
                vx = -3;
                facingLeft = true;
            } else if (GameCanvas.isPressedThisFrame(RIGHT)) {
                vx = 3;
                facingLeft = false;
            }
            if (GameCanvas.isHeld(UP) && blocked(posX, posY + 1)) {
                velocityY = -14;
            }
            if (GameCanvas.isHeld(FIRE)) {
                if (lockTarget != null) {
                    facingLeft = lockTarget.posX < posX;
                    hit(lockTarget, 10);
                }
                setAnimation(ATTACK);
                timer = 10;
            }
        }
        velocityX = vx;
        speed = Math.abs(vx);
        move();
        if (state != ATTACK && state != HURT) {
            setAnimation(!blocked(posX, posY + 1) ? JUMP : vx != 0 ? WALK : IDLE);
        }
        viewX = posX;
    }

    /** Walks to the player when near, strikes when in reach, then waits. */
    private void updateGuard() {
        Actor p = GameCanvas.player;
        int vx = 0;
        if (timer > 0) {
            timer--;
        }
        if (state == DEAD) {
            finished = timer == 0;
        } else if (state == HURT || state == ATTACK) {
            if (state == HURT) {
                vx = facingLeft ? 2 : -2;
            }
            if (timer == 0) {
                setAnimation(IDLE);
                timer = 30;
            }
        } else {
            int dx = p.posX - posX;
            if (p.health > 0 && Math.abs(dx) < 160 && Math.abs(p.posY - posY) < 48) {
                facingLeft = dx < 0;
                if (Math.abs(dx) > 36) {
                    vx = dx < 0 ? -1 : 1;
                } else if (timer == 0) {
                    hit(p, 8);
                    setAnimation(ATTACK);
                    timer = 12;
                }
            }
            if (state != ATTACK) {
                setAnimation(vx != 0 ? WALK : IDLE);
            }
        }
        velocityX = vx;
        move();
    }

    /** Hurts t when it is in reach; a guard's death counts a kill, the player's ends the game. */
    private void hit(Actor t, int damage) {
        if (t.health <= 0 || Math.abs(t.posX - posX) > 48 || Math.abs(t.posY - posY) > 40) {
            return;
        }
        t.health -= damage;
        t.facingLeft = posX < t.posX;
        if (t.health > 0) {
            t.setAnimation(HURT);
            t.timer = 12;
        } else {
            t.health = 0;
            t.enabled = false;
            t.setAnimation(DEAD);
            t.timer = 40;
            if (t.kind == GUARD) {
                GameCanvas.incrementStat(0);
            } else {
                dying = true;
            }
        }
    }

    /** Locks the camera inside zoneLimits while a living guard stands in it. */
    private void updateZone() {
        Actor p = GameCanvas.player;
        if (state == 0 && p.posX > zoneLimits[0] + 48 && p.posX < zoneLimits[2] - 48) {
            GameCanvas.activateZone(this);
            state = 1;
        } else if (state == 1 && GameCanvas.activeZone == this) {
            for (int i = 0; i < GameCanvas.objectCount; i++) {
                Actor a = GameCanvas.objects[i];
                if (a != null && a.kind == GUARD && a.health > 0 && a.posX > zoneLimits[0]
                        && a.posX < zoneLimits[2]) {
                    return;
                }
            }
            GameCanvas.releaseZone();
            state = 2;
        }
    }

    /** Moves by velocityX and velocityY (gravity added) one px at a time until a solid tile. */
    private void move() {
        if (velocityY < 12) {
            velocityY++;
        }
        int dx = velocityX < 0 ? -1 : 1;
        for (int i = Math.abs(velocityX); i > 0 && !blocked(posX + dx, posY); i--) {
            posX += dx;
        }
        int dy = velocityY < 0 ? -1 : 1;
        for (int i = Math.abs(velocityY); i > 0; i--) {
            if (blocked(posX, posY + dy)) {
                velocityY = 0;
                break;
            }
            posY += dy;
        }
        updateBounds();
    }

    /** Whether the box, with its feet at x, y, overlaps a solid (non-zero) map tile. */
    private boolean blocked(int x, int y) {
        int half = (bounds[2] - bounds[0]) / 2 - 1;
        int top = y - (bounds[3] - bounds[1]) + 1;
        for (int tx = tile(x - half); tx <= tile(x + half); tx++) {
            for (int ty = tile(top); ty <= tile(y - 1); ty++) {
                if (GameCanvas.tileAt(tx, ty) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int tile(int px) {
        return px < 0 ? -1 : px / 24;
    }

    private boolean overlaps(Actor a) {
        return bounds[0] < a.bounds[2] && a.bounds[0] < bounds[2]
                && bounds[1] < a.bounds[3] && a.bounds[1] < bounds[3];
    }

    /** What the player touches: items, the exit, the checkpoint and script triggers. */
    static void updateCollisions() {
        Actor p = GameCanvas.player;
        if (p == null || p.health <= 0) {
            return;
        }
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Actor a = GameCanvas.objects[i];
            if (a == null || a.finished || a.state != 0 || !p.overlaps(a)) {
                continue;
            }
            if (a.kind == ITEM) {
                GameCanvas.incrementStat(3);
                a.finished = true;
            } else if (a.kind == EXIT && GameCanvas.levelEndTimer == 0) {
                GameCanvas.levelEndTimer = 1;
                levelDone = true;
            } else if (a.kind == CHECKPOINT) {
                a.setAnimation(1);
                saveCheckpoint(p);
            } else if (a.kind == TRIGGER) {
                a.state = 1;
                int script = GameCanvas.findScriptIndex(a.param);
                if (script >= 0) {
                    GameCanvas.startScript(script);
                }
            }
        }
    }

    /** actorData as startLevel(true) reads it, and the units' records as loadLevel(true) does. */
    private static void saveCheckpoint(Actor p) {
        int[] stats = GameCanvas.levelStats;
        GameCanvas.writeShort(actorData, 0, (short) 1);
        GameCanvas.writeShort(actorData, 2, (short) p.posX);
        GameCanvas.writeShort(actorData, 4, (short) p.posY);
        GameCanvas.writeShort(actorData, 6, (short) p.speed);
        GameCanvas.writeShort(actorData, 8, (short) (p.facingLeft ? 1 : 0));
        GameCanvas.writeShort(actorData, 10, (short) stats[0]);
        GameCanvas.writeShort(actorData, 12, (short) stats[3]);
        GameCanvas.writeShort(actorData, 14, (short) (stats[2] / 1000));
        actorData[16] = (byte) GameCanvas.hitX;
        actorData[17] = (byte) GameCanvas.hitY;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Actor a = GameCanvas.objects[i];
            if (a != null && a.slot >= 0) {
                GameCanvas.saveUnit(a, a.slot);
            }
        }
        for (int s = 0; s < GameCanvas.actorSlotMap.length; s++) {
            if (GameCanvas.actorSlotMap[s] == -99) {
                GameCanvas.unitRecords[s * 14] = -99;
            }
        }
    }

    /** Takes out the actors that are done: collected items and dead guards. */
    static void cleanup() {
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            if (GameCanvas.objects[i] != null && GameCanvas.objects[i].finished) {
                GameCanvas.removeActor(GameCanvas.objects[i]);
            }
        }
    }

    /** Nothing: GameCanvas.drawGame draws the actors themselves. */
    static void renderAll() {
    }

    /** The guards' health bars (GameCanvas.drawActorHealthBar draws none for kind 27). */
    static void renderOverlays() {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Actor a = GameCanvas.objects[i];
            if (a != null && a.kind == GUARD && a.health > 0 && a.isVisible()) {
                int x = a.posX - GameCanvas.cameraLeft - 16;
                int y = a.bounds[1] - GameCanvas.cameraTop - 8;
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(x, y, 32, 4);
                graphics.setColor(0xFF0000);
                graphics.fillRect(x + 1, y + 1, a.health * 31 / GUARD_HP, 3);
            }
        }
    }

    static void updateSurvival() {
    }

    static boolean isScrollLocked() {
        return false;
    }

    /** Sheet 36's load step: every actor draws from its kind's sheet, so there is nothing to load. */
    static void loadCommonSprites() {
    }

    static void loadPath(byte[] data, int pos) {
    }

    static void linkAll() {
    }

    /** Called before the units are built, so it also restarts the item count. */
    static void initPool(int n) {
        actorPool = new Actor[n];
        totalItems = 0;
    }

    /** Before the units are loaded: loadLevel takes the player from them only while it is null. */
    static void clearAll() {
        GameCanvas.player = null;
        lockTarget = null;
        checkpoint = null;
        lastSpawned = null;
        spawnedCount = 0;
        if (actorData == null) {
            actorData = new byte[18];
        }
    }

    static void stopAll() {
        if (GameCanvas.player != null) {
            GameCanvas.player.reset();
        }
    }

    static void resetForLevel() {
        tickCount = 0;
        progress = 0;
    }

    static void resetInput() {
        if (GameCanvas.player != null) {
            GameCanvas.player.velocityX = 0;
        }
    }
}
