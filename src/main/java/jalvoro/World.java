/*
 * Runs one level of live play: the cell grid built from a text map, up to eight enemies, four
 * magic effects, the player, a stranger sprite and the camera. reset() rebuilds all of it. step()
 * runs one tick in a fixed order: player input and movement, then enemies, effects and the camera,
 * then the death or story checks. Every collision helper reads the shared scratch box and writes
 * hitCell, so a caller loads the player or enemy box just before each query and reads hitCell
 * straight after moveX or moveY. The draw methods paint this state offset by the camera.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;

public class World {

    //////////
    //关卡
    //////////
    // one character a 24px cell: # wall, D sealed door, | trap-room gate (open), g soul-gem piece
    static final String[] levelMap = {
            "#.....................D..|.....................#",
            "#.....................D..|.....................#",
            "#.....................D..|.....................#",
            "#...........g.....g...D..|.....................#",
            "################################################"
    };
    /**
     * Looked up with indexOf on a map character, so each character's position here picks its entry
     * in kindAnimations: '#' 0, 'D' 1, '.' -1 (no cell), '|' 6, 'g' 4. A map character that is not
     * in this string gives index -1, and the array lookup throws.
     */
    static final String cellKinds = "#D.|g";
    // cell animations: 0 wall, 1 door, 2 gate shut, 4 gem, 5 door open, 6 gate open
    static final byte[] kindAnimations = {0, 1, -1, 6, 4};
    // {y, hp, 0, 0, state, frame, x}
    static final short[][] levelEnemies = {
            {96, 3, 0, 0, 1, 0, 330},
            {96, 3, 0, 0, 1, 0, 470},
            {96, 3, 0, 0, 1, 0, 1030},
            {96, 3, 0, 0, 1, 0, 1080}
    };
    /**
     * These story x thresholds are compared with playerX in updateStory: dialog 1 at the hall, the
     * gate shutting at the trap room, and scene 123 at the level's end.
     */
    static final short HALL_X = 200;
    static final short TRAP_X = 680;
    static final short END_X = 1100;

    /**
     * On reset hpWidth starts at HP_MAX. Each enemy contact takes 10, so six contacts from full
     * end play. Energy refills by one per step, so a cast from full (160 down to 112) is paid back
     * after 48 steps.
     */
    static final short HP_MAX = 60;
    static final short ENERGY_MAX = 160;
    static final short MAGIC_COST = 48;

    int width, height;
    SpriteSheet sheet;
    HitSprite enemySprite;
    /**
     * Each cell is {row + 1, column + 1, animation, 0}, and animations 0 to 3 block movement. '.'
     * characters make no entry, so the array ends in nulls, and a gem is nulled when it is picked
     * up.
     */
    byte[][] cells;
    /**
     * Eight enemy slots laid out like levelEnemies; null marks a free slot for spawnAt.
     */
    short[][] enemies = new short[8][];
    /**
     * Four effect slots laid out as {y, x, frame set, frame, x velocity}. Frame set 34 is a flying
     * bolt and 33 is the burst after a hit.
     */
    int[][] effects = new int[4][];
    /**
     * Scratch box {top, bottom, left, right}, relative to an actor's position. playerBox or
     * enemyBox fills it, and every collision helper reads it.
     */
    int[] box = new int[4];
    /**
     * Index of the cell that the last moveX or moveY stopped against, or -1 if none.
     */
    int hitCell;
    /**
     * Set when 5 is pressed during strikes 70 to 73, so the next strike follows when the current
     * one ends.
     */
    boolean chain;
    /**
     * Records whether the last horizontal move was stopped by a sealed door, so the door's dialog
     * opens once per touch.
     */
    boolean doorTouched;

    public SpriteAnimator player;
    public SpriteAnimator stranger;
    public int playerX, playerY;
    public int strangerX, strangerY;
    public int scrollX, scrollY;
    public int hpWidth;
    public int energy;
    public byte abilityLevel, abilityIndex;
    public byte exitTimer;
    public byte pendingScene;

    public World(int w, int h, ImageLoader loader) {
        width = w;
        height = h;
        player = new SpriteAnimator(loader);
        player.loadResources("/res/x");
        stranger = new SpriteAnimator(loader);
        stranger.load("/res/n");
        enemySprite = new HitSprite(loader);
        enemySprite.loadResources("/res/e");
        sheet = new SpriteSheet(loader);
        sheet.load("/res/m");
    }

    public void reset() {
        GameCanvas.sceneState = 7;
        // Sized for every map character, but only characters other than '.' fill slots, from the
        // front.
        cells = new byte[levelMap.length * levelMap[0].length()][];
        int n = 0;
        for (int r = 0; r < levelMap.length; r++) {
            for (int c = 0; c < levelMap[r].length(); c++) {
                byte a = kindAnimations[cellKinds.indexOf(levelMap[r].charAt(c))];
                if (a >= 0) {
                    cells[n++] = new byte[]{(byte) (r + 1), (byte) (c + 1), a, 0};
                }
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            // Each enemy is cloned, so hp lost in play never changes levelEnemies and every reset
            // brings back full enemies. Slots past the end of the table are emptied.
            enemies[i] = i < levelEnemies.length ? levelEnemies[i].clone() : null;
        }
        effects = new int[effects.length][];
        playerX = 48;
        playerY = 96;
        player.state = 6;
        player.subFrame = 0;
        chain = false;
        doorTouched = false;
        hpWidth = HP_MAX;
        energy = ENERGY_MAX;
        abilityLevel = 0;
        abilityIndex = 0;
        exitTimer = 0;
        // maxStage -1 makes the next step open dialog 0 instead of running play.
        GameCanvas.maxStage = -1;
        GameCanvas.scriptStep = 0;
        follow();
        pendingScene = 2;
    }

    //////////
    //碰撞
    //////////

    // index of the first solid cell (animation 0..3) in the box, or -1
    private int solidAt(int top, int bottom, int left, int right) {
        // Scans in array order and returns the first match, so when several solid cells meet the
        // box, the one earliest in the map is returned. Wall 0, sealed door 1 and shut gate 2
        // block. Gem 4, open door 5 and open gate 6 do not.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i][2] <= 3 && sheet.isInView(cells[i], top, bottom, left, right)) {
                return i;
            }
        }
        return -1;
    }

    // x after moving by dx, stopped at the edge of a solid cell (hitCell)
    private int moveX(int x, int y, int dx) {
        // Tests the box at the target x. On a hit the actor snaps flush to the cell instead of
        // stopping short: moving right puts the box's right edge on the cell's anchor 2, and
        // moving left puts its left edge on anchor 3.
        hitCell = solidAt(y + box[0], y + box[1], x + dx + box[2], x + dx + box[3]);
        if (hitCell < 0) {
            return x + dx;
        }
        return dx > 0 ? sheet.getAnchor(2, cells[hitCell]) - box[3] : sheet.getAnchor(3, cells[hitCell]) - box[2];
    }

    private int moveY(int x, int y, int dy) {
        // Works like moveX on the y axis: falling lands the box's bottom on anchor 0, and rising
        // stops its top at anchor 1.
        hitCell = solidAt(y + dy + box[0], y + dy + box[1], x + box[2], x + box[3]);
        if (hitCell < 0) {
            return y + dy;
        }
        return dy > 0 ? sheet.getAnchor(0, cells[hitCell]) - box[1] : sheet.getAnchor(1, cells[hitCell]) - box[0];
    }

    private boolean onGround(int x, int y) {
        // Probes a one-pixel strip just under the box, so an actor resting flush on a floor after
        // moveY counts as grounded.
        return solidAt(y + box[1], y + box[1] + 1, x + box[2], x + box[3]) >= 0;
    }

    private void playerBox() {
        // Odd player states face left, so the horizontal offsets are negated and swapped to mirror
        // the box. For example, offsets of -8 and 10 become -10 and 8.
        box[0] = player.getPartOffset(0);
        box[1] = player.getPartOffset(1);
        box[2] = player.state % 2 == 1 ? -player.getPartOffset(3) : player.getPartOffset(2);
        box[3] = player.state % 2 == 1 ? -player.getPartOffset(2) : player.getPartOffset(3);
    }

    private void enemyBox(short[] e) {
        // Enemy bounds depend on the current state and frame, and the box mirrors on even states,
        // the opposite parity to the player's.
        box[0] = enemySprite.getBound(e[4], e[5], 0);
        box[1] = enemySprite.getBound(e[4], e[5], 1);
        box[2] = e[4] % 2 == 0 ? -enemySprite.getBound(e[4], e[5], 3) : enemySprite.getBound(e[4], e[5], 2);
        box[3] = e[4] % 2 == 0 ? -enemySprite.getBound(e[4], e[5], 2) : enemySprite.getBound(e[4], e[5], 3);
    }

    // the box, put at (x, y), overlaps the region
    private boolean boxIn(int x, int y, int top, int bottom, int left, int right) {
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        return y + box[0] < bottom && y + box[1] > top && x + box[2] < right && x + box[3] > left;
    }

    //////////
    //逻辑
    //////////

    public void step() {
        // reset leaves maxStage at -1, so the first step after it opens dialog 0 and does nothing
        // else.
        if (GameCanvas.maxStage < 0) {
            GameCanvas.loadDialog(0);
            return;
        }
        if (energy < ENERGY_MAX) {
            energy++;
        }
        // Effects are tested against the previous step's camera, because follow runs after them.
        updatePlayer();
        updateEnemies();
        updateEffects();
        follow();
        // When hp runs out, the bar is clamped at 0, the scene switches to 9, and the story check
        // is skipped that step.
        if (hpWidth <= 0) {
            hpWidth = 0;
            GameCanvas.sceneState = 9;
        } else {
            updateStory();
        }
    }

    private void setState(int s) {
        // Only a real state change restarts the animation, so a held key keeps its state's frames
        // running.
        if (player.state != s) {
            player.state = (byte) s;
            player.subFrame = 0;
        }
    }

    private boolean inAir() {
        int s = player.state;
        // Airborne states are jump and fall 42 to 45, wall rebounds 80 and 81, and diagonal jumps
        // from 92 up.
        return (s >= 42 && s <= 45) || s == 80 || s == 81 || s >= 92;
    }

    /**
     * The low bit of every state is the facing, 1 for left. Keys with no direction keep the facing
     * by or-ing in left. Left and right walk and turn; 1 jumps diagonally left (93) and 3 jumps
     * right (92). Any other key, or no key, stands.
     */
    private void handleKey(int k, int left) {
        if (k == GameCanvas.KEY_LEFT) {
            setState(9);
        } else if (k == GameCanvas.KEY_RIGHT) {
            setState(8);
        } else if (k == GameCanvas.KEY_UP) {
            setState(42 | left);
        } else if (k == '1') {
            setState(93);
        } else if (k == '3') {
            setState(92);
        } else if (k == GameCanvas.KEY_DOWN) {
            setState(28 | left);
        } else if (k == GameCanvas.KEY5) {
            setState(70 | left);
        } else if (k == '7' && abilityLevel > 0 && energy >= MAGIC_COST) {
            energy -= MAGIC_COST;
            setState(76 | left);
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] == null) {
                    int dir = left == 1 ? -1 : 1;
                    // The bolt starts 24 above the player's y and 16 ahead, and moves 8 per step
                    // in the facing direction.
                    effects[i] = new int[]{playerY - 24, playerX + dir * 16, 34, 0, dir * 8};
                    break;
                }
            }
        } else {
            setState(6 | left);
        }
    }

    private void updatePlayer() {
        // keyHistory[0] holds this tick's key and keyHistory[1] the previous tick's.
        int k = GameCanvas.keyHistory[0];
        int s = player.state;
        int left = s % 2;
        // Stand and walk states (below 10) accept any key.
        if (s < 10) {
            handleKey(k, left);
        } else if (s == 28 || s == 29) {
            // A crouch becomes a roll on the facing key, or on a fresh press of down (down this
            // tick but not last tick). Holding down, or pressing nothing, keeps the crouch. Any
            // other key acts as it would from standing.
            if (k == (left == 1 ? GameCanvas.KEY_LEFT : GameCanvas.KEY_RIGHT)
                    || (k == GameCanvas.KEY_DOWN && GameCanvas.keyHistory[1] != GameCanvas.KEY_DOWN)) {
                setState(52 | left);
            } else if (k != 0 && k != GameCanvas.KEY_DOWN) {
                handleKey(k, left);
            }
        } else if (s >= 70 && s < 74) {
            if (k == GameCanvas.KEY5) {
                chain = true;
            }
        } else if (inAir() && k == GameCanvas.KEY_UP) {
            // In the air, up with a solid cell 2 px ahead makes a rebound. The state 81 - left
            // flips the facing: a player facing right (0) gets 81, one facing left gets 80, so the
            // rebound pushes away from the wall.
            playerBox();
            int dir = left == 1 ? -2 : 2;
            if (solidAt(playerY + box[0], playerY + box[1], playerX + box[2] + dir, playerX + box[3] + dir) >= 0) {
                setState(81 - left);
            }
        }
        s = player.state;
        left = s % 2;

        // Step sizes come from the current animation frame. Hurt states 22 and 23 face the enemy,
        // so their step is reversed to knock the player away from it.
        int dx = player.getStepX() * (left == 1 ? -1 : 1);
        if (s == 22 || s == 23) {
            dx = -dx;
        }
        int dy = player.getStepY();
        playerBox();
        if (dx != 0) {
            int x = moveX(playerX, playerY, dx);
            boolean blocked = hitCell >= 0;
            boolean door = blocked && cells[hitCell][2] == 1;
            // During script steps 2 to 9 the stranger is a 16 px obstacle centred on strangerX,
            // and the player is snapped against its side as against a wall.
            if (2 <= GameCanvas.scriptStep && GameCanvas.scriptStep < 10
                    && x + box[2] < strangerX + 8 && x + box[3] > strangerX - 8) {
                x = dx > 0 ? strangerX - 8 - box[3] : strangerX + 8 - box[2];
                blocked = true;
            }
            playerX = x;
            // A blocked walk ends in standing; other moving states carry on.
            if (blocked && (s == 8 || s == 9)) {
                setState(6 | left);
            }
            // The dialog opens only on the first blocked step at a door. With maxStage below 3 it
            // is dialog 4, and the door stays shut. Otherwise it is dialog 5, and every door cell
            // turns to animation 5, which solidAt ignores.
            if (door && !doorTouched) {
                if (GameCanvas.maxStage < 3) {
                    GameCanvas.loadDialog(4);
                } else {
                    GameCanvas.loadDialog(5);
                    for (int i = 0; i < cells.length; i++) {
                        if (cells[i] != null && cells[i][2] == 1) {
                            cells[i][2] = 5;
                        }
                    }
                }
            }
            // This is updated only when moving horizontally, so the flag stays set while the
            // player is not moving.
            doorTouched = door;
        }
        if (dy != 0) {
            playerY = moveY(playerX, playerY, dy);
            if (hitCell >= 0) {
                // Landing on anything ends an airborne state in standing. Bumping a ceiling while
                // rising (42 or 43) switches to falling.
                if (dy > 0 && inAir()) {
                    setState(6 | left);
                } else if (dy < 0 && (s == 42 || s == 43)) {
                    setState(44 | left);
                }
            }
        }

        // Each strike hits once, on subFrame 1, using the box widened 24 px on the facing side:
        // the left edge moves out when left is 1, the right edge otherwise.
        if (s >= 70 && s < 76 && player.subFrame == 1) {
            int top = playerY + box[0], bottom = playerY + box[1];
            int from = playerX + box[2] - left * 24, to = playerX + box[3] + (1 - left) * 24;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemyBox(enemies[i]);
                    if (boxIn(enemies[i][6], enemies[i][0], top, bottom, from, to)) {
                        hurtEnemy(i, 1);
                    }
                }
            }
        }

        // Frames advance only if the state did not change this step, so a new state shows frame 0
        // first.
        if (s == player.state) {
            player.subFrame++;
            if (player.subFrame >= player.getFrameLength()) {
                player.subFrame = 0;
                // At an animation's end, airborne states fall (44 | left), a queued chain goes
                // from 70 to 72 to 74, and other states from 10 up return to standing, while
                // crouches and states below 10 loop. chain is cleared at every end, so 5 must be
                // pressed again during each strike.
                if (inAir()) {
                    player.state = (byte) (44 | left);
                } else if (chain && s >= 70 && s < 74) {
                    player.state = (byte) (s + 2);
                } else if (s >= 10 && s != 28 && s != 29) {
                    player.state = (byte) (6 | left);
                }
                chain = false;
            }
        }
        // A grounded state with nothing under its box starts falling, as when walking off a ledge.
        if (!inAir()) {
            playerBox();
            if (!onGround(playerX, playerY)) {
                setState(44 | left);
            }
        }
    }

    /**
     * At hp 0 or below the slot is emptied. Otherwise the enemy enters hurt state 2, keeping its
     * facing, and is knocked 16 px away. An enemy with hp 3 dies on the third one-point hit.
     */
    private void hurtEnemy(int i, int damage) {
        short[] e = enemies[i];
        e[1] -= damage;
        if (e[1] <= 0) {
            enemies[i] = null;
        } else {
            e[4] = (short) (2 | (e[4] % 2));
            e[5] = 0;
            push(e, 16);
        }
    }

    // knocks the enemy away from the player
    private void push(short[] e, int d) {
        // The enemy box is loaded first because the shared box may still hold the player's. Going
        // through moveX means walls stop the knockback.
        enemyBox(e);
        e[6] = (short) moveX(e[6], e[0], e[6] < playerX ? -d : d);
    }

    public void spawnAt(int type, int x, int y) {
        // Takes the first free slot, with hp 3; if all eight slots are taken, the spawn is
        // dropped.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                enemies[i] = new short[]{(short) y, 3, 0, 0, (short) type, 0, (short) x};
                return;
            }
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            short[] e = enemies[i];
            if (e == null) {
                continue;
            }
            // frameTable is indexed by state / 2, since the low bit is the facing. At the end of
            // the animation the state drops back to 0 or 1, which ends a hurt state.
            e[5]++;
            if (e[5] >= enemySprite.frameTable[e[4] / 2].length) {
                e[5] = 0;
                e[4] %= 2;
            }
            enemyBox(e);
            // Airborne enemies fall 6 px per step. A grounded enemy in a base state within 120 px
            // of the player turns toward it (1 left, 0 right) and steps 2 px.
            if (!onGround(e[6], e[0])) {
                e[0] = (short) moveY(e[6], e[0], 6);
            } else if (e[4] < 2 && Math.abs(e[6] - playerX) < 120) {
                e[4] = (short) (playerX < e[6] ? 1 : 0);
                enemyBox(e);
                e[6] = (short) moveX(e[6], e[0], e[4] == 1 ? -2 : 2);
            }
            enemyBox(e);
            int top = e[0] + box[0], bottom = e[0] + box[1], left = e[6] + box[2], right = e[6] + box[3];
            playerBox();
            // Contact costs 10 hp unless the player is already hurt (22 or 23), so no further
            // contact costs hp during that animation. The hurt state's low bit faces the enemy,
            // and the enemy is pushed back.
            if (player.state != 22 && player.state != 23 && boxIn(playerX, playerY, top, bottom, left, right)) {
                hpWidth -= 10;
                player.state = (byte) (22 | (e[6] < playerX ? 1 : 0));
                player.subFrame = 0;
                push(e, 16);
            }
        }
    }

    private void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            int[] fx = effects[i];
            if (fx == null) {
                continue;
            }
            fx[3]++;
            // A burst plays its frames once, then frees its slot.
            if (fx[2] == 33) {
                if (fx[3] >= sheet.frames[33].length) {
                    effects[i] = null;
                }
                continue;
            }
            // A flying bolt loops its frames and moves by its velocity. It is freed once it leaves
            // the camera's span, or when a 12 by 6 box around it meets a solid cell.
            fx[3] %= sheet.frames[34].length;
            fx[1] += fx[4];
            if (fx[1] < scrollX || fx[1] > scrollX + width || solidAt(fx[0] - 3, fx[0] + 3, fx[1] - 6, fx[1] + 6) >= 0) {
                effects[i] = null;
                continue;
            }
            // The first enemy the bolt touches takes 1 + abilityIndex damage, and the bolt turns
            // into a burst in place.
            for (int j = 0; j < enemies.length; j++) {
                short[] e = enemies[j];
                if (e != null) {
                    enemyBox(e);
                    if (sheet.overlaps(fx, e[0] + box[0], e[0] + box[1], e[6] + box[2], e[6] + box[3])) {
                        hurtEnemy(j, 1 + abilityIndex);
                        fx[2] = 33;
                        fx[3] = 0;
                        break;
                    }
                }
            }
        }
    }

    private void follow() {
        // Centres the player, clamped to the level. At 48 cells of 24 px the level is 1152 px, so
        // with width 176 scrollX runs from 0 to 976, and playerX 150 gives 62.
        scrollX = Math.max(0, Math.min(playerX - width / 2, levelMap[0].length() * 24 - width));
    }

    private void updateStory() {
        if (GameCanvas.maxStage == 0 && playerX >= HALL_X) {
            GameCanvas.loadDialog(1);
        }
        playerBox();
        for (int i = 0; i < cells.length; i++) {
            byte[] c = cells[i];
            if (c == null) {
                continue;
            }
            // Touching a gem removes it and opens dialog 3 when maxStage is 2, dialog 2 otherwise.
            if (c[2] == 4 && sheet.isInView(c, playerY + box[0], playerY + box[1], playerX + box[2], playerX + box[3])) {
                cells[i] = null;
                GameCanvas.loadDialog(GameCanvas.maxStage == 2 ? 3 : 2);
            } else if (c[2] == 6 && playerX >= TRAP_X) {
                c[2] = 2;
                GameCanvas.sceneState = 126;
                GameCanvas.scriptStep = 0;
            }
        }
        if (playerX >= END_X) {
            GameCanvas.sceneState = 123;
        }
    }

    //////////
    //绘制
    //////////

    public void drawBackground(Graphics g) {
        g.drawImage(GameCanvas.bgImage, 0, 0, GameCanvas.paintFlags[0]);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                sheet.drawCulled(g, scrollX, scrollY, cells[i], width, height);
            }
        }
    }

    public void drawActors(Graphics g) {
        player.draw(g, playerX - scrollX, playerY - scrollY + 35);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                // Enemies are drawn against the view rectangle from the scroll position to scroll
                // plus screen size.
                enemySprite.drawIfHit(g, scrollX, scrollY, enemies[i], scrollX + width, scrollY + height);
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                sheet.drawSpecial(g, scrollX, scrollY, effects[i], width, height);
            }
        }
    }

    public void drawStranger(Graphics g) {
        stranger.drawAlt(g, strangerX - scrollX, strangerY - scrollY + 35);
    }
}
