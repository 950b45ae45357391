package BelvoLor;

import javax.microedition.lcdui.Graphics;

//=============================================================================
// Purpose: One mission: the map, the units, the turns and the outcome
//=============================================================================
public class Level
{
    CMain game;

    // set by startApp after a pause
    public boolean resumed;
    // the briefing text, never null
    public String message = "";
    // the number of enemies, the index space of Unit.canTarget
    public int enemyCount;
    public int objectiveType;
    public int reward;
    // agents 0..3 in slot order, then the enemies
    public Unit[] units;
    public int selectedUnit;
    // 0 player turn, 1 enemy turn, 2 mission over
    public int phase;
    public boolean acceptingInput, busy, refresh, targeting;
    // pixel size of a map tile
    public int tileWidth = 16, tileHeight = 16;

    // map and start data read by load
    int mapWidth, mapHeight;
    byte[] tiles;
    byte[] agentStarts = new byte[12];
    short[] enemyData;

    // frames of the data: floor, wall and mission item tiles, agent and enemy by facing, the dead,
    // selection cursor, target, grenade cursor, blast and shot
    static final int FRAME_FLOOR = 23, FRAME_WALL = 24, FRAME_ITEM = 25;
    static final int FRAME_AGENT = 123, FRAME_AGENT_DEAD = 131, FRAME_ENEMY = 132, FRAME_ENEMY_DEAD = 140;
    static final int FRAME_CURSOR = 141, FRAME_TARGET = 142, FRAME_THROW = 143, FRAME_BLAST = 144, FRAME_SHOT = 145;

    // facings 0 north to 7 north-west: the key bit and the step of each
    static final int[] KEY_BITS = { 2, 4, 32, 256, 128, 64, 8, 1 };
    static final int[] STEP_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
    static final int[] STEP_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };

    // AP of every enemy for its turn, how far units see, and ms between enemy actions
    static final int ENEMY_AP = 40, SIGHT = 8, ENEMY_DELAY = 400;

    // set once initGameData has built the units, and once the outcome is decided
    boolean ready, finished;
    // enemies seen by the squad
    boolean[] seen;
    boolean itemTaken;
    // the move mode to return to after a shot or a throw
    int lastMoveMode = 1;
    // the grenade being aimed, -1 for none
    int grenadeId = -1;
    // a shot or a blast being shown: the acting unit, the frame and the tile
    int animTimer;
    Unit actor;
    int effectFrame, effectCol, effectRow;
    // the enemy whose action comes next, and the time since the last one
    int enemyIndex, enemyTimer;
    java.util.Random random = new java.util.Random();

    //------------------------------------------------------------------------------
    public Level(CMain game)
    {
        this.game = game;
    }

    //------------------------------------------------------------------------------
    public boolean load()
    throws java.io.IOException
    {
        if (game.readByte() != 0x4c) return false;

        // briefing: each line ends with a newline
        int lines = game.readByte();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines; i ++)
        {
            String line = game.readString();
            if (line == null) return false;
            text.append(line).append('\n');
        }
        message = text.toString();

        objectiveType = game.readByte();
        reward = game.readShort();
        tileWidth = game.readByte();
        tileHeight = game.readByte();

        // map, row by row: 0 floor, 1 wall, 2 floor holding the mission item
        mapWidth = game.readByte();
        mapHeight = game.readByte();
        tiles = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tiles.length; i ++) tiles[i] = (byte) game.readByte();

        // start tiles of the four agents: column, row, facing
        for (int i = 0; i < 12; i ++) agentStarts[i] = (byte) game.readByte();

        // enemies: column, row, facing, health, firearm, accuracy, flags
        enemyCount = game.readByte();
        enemyData = new short[enemyCount * 7];
        for (int i = 0; i < enemyData.length; i ++) enemyData[i] = game.readByte();

        return game.readByte() == 0x4c;
    }

    //------------------------------------------------------------------------------
    public void initGameData()
    throws java.io.IOException
    {
        units = new Unit[4 + enemyCount];

        // agents: accuracy, speed as AP per turn, endurance as health, firearms sorted by id
        for (int i = 0; i < 4; i ++)
        {
            Unit unit = new Unit(this, false);
            unit.stats[2] = game.agentAccuracy[i];
            unit.stats[1] = unit.stats[10] = game.agentSpeed[i];
            unit.stats[4] = unit.stats[9] = game.agentEndurance[i];
            int count = 0;
            for (int id = 0; id < game.firearmCount; id ++)
            {
                if (holds(i, id)) count ++;
            }
            if (count > 0)
            {
                unit.weapons = new int[count];
                count = 0;
                for (int id = 0; id < game.firearmCount; id ++)
                {
                    if (holds(i, id)) unit.weapons[count ++] = weaponWord(id);
                }
                unit.stats[5] = (short) (unit.weapons[0] & 0xff);
            }
            place(unit, agentStarts[i * 3], agentStarts[i * 3 + 1], agentStarts[i * 3 + 2]);
            units[i] = unit;
        }

        // enemies from the level block: column, row, facing, health, firearm, accuracy, flags
        for (int i = 0; i < enemyCount; i ++)
        {
            Unit unit = new Unit(this, true);
            unit.stats[4] = unit.stats[9] = enemyData[i * 7 + 3];
            unit.weapons = new int[] { weaponWord(enemyData[i * 7 + 4]) };
            unit.stats[5] = enemyData[i * 7 + 4];
            unit.stats[2] = enemyData[i * 7 + 5];
            unit.stats[3] = enemyData[i * 7 + 6];
            unit.stats[1] = ENEMY_AP;
            place(unit, enemyData[i * 7], enemyData[i * 7 + 1], enemyData[i * 7 + 2]);
            units[4 + i] = unit;
        }

        // a new level starts in phase 0 with agent 0; the screen's turn state is left from the last
        game.gameState.pendingAction = 1;
        game.gameState.currentTurn = 1;
        game.gameState.inputSuppressed = false;

        // the units are drawn from images the screens never load
        game.sprites.loadImage(5);
        game.sprites.loadImage(6);
        game.sprites.loadImage(7);

        seen = new boolean[enemyCount];
        updateSight();
        ready = true;
    }

    //------------------------------------------------------------------------------
    private boolean holds(int slot, int item)
    {
        for (int j = 0; j < game.agentItemCount[slot]; j ++)
        {
            if (game.agentItems[slot][j] == item) return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------
    // id, a full magazine, the spare clips and the reload AP of the weapon's class
    private int weaponWord(int id)
    {
        int weaponClass = game.weaponClass[id];
        return id | game.magazineSize[id] << 8 | game.globals[6 + 2 * weaponClass] << 16
             | (game.globals[5 + 2 * weaponClass] & 0x7f) << 24;
    }

    //------------------------------------------------------------------------------
    private void place(Unit unit, int col, int row, int facing)
    {
        unit.posX = col * tileWidth;
        unit.posY = row * tileHeight;
        unit.stats[0] = (short) facing;
        unit.stats[7] = (short) (col << 8 | row);
    }

    //------------------------------------------------------------------------------
    public void update()
    {
        if (!ready) return;
        if (resumed) { resumed = false; refresh = true; }
        MissionUi ui = game.gameState;
        if (ui.pendingAction >= 1 && ui.pendingAction <= 3) lastMoveMode = ui.pendingAction;
        if (finished) return;

        // a shot or a throw is shown, then control comes back
        if (animTimer > 0)
        {
            animTimer -= game.getFrameTime();
            if (animTimer > 0) return;
            if (actor.stats[9] > 0) actor.state = 0;
            ui.pendingAction = lastMoveMode;
            grenadeId = -1;
            ui.menuDirty = true;
            refresh = true;
        }
        if (checkOutcome()) return;
        if (phase == 1)
        {
            enemyStep();
            return;
        }

        // keys belong to an open menu or box, and to no one before the mission starts
        if (!acceptingInput || phase != 0 || ui.popupText != null || ui.helpText != null || ui.objectiveText != null
            || ui.actionMenuOpen || ui.turnMenuOpen || units[selectedUnit].state != 0) return;
        if (ui.pendingAction == 5) aim();
        else if (ui.pendingAction >= 1 && ui.pendingAction <= 3) move(ui.pendingAction);
    }

    //------------------------------------------------------------------------------
    private int direction()
    {
        for (int d = 0; d < 8; d ++)
        {
            if (game.isKeyPressed(KEY_BITS[d])) return d;
        }
        return -1;
    }

    //------------------------------------------------------------------------------
    // walk (1) turns and steps, strafe (2) steps without turning, turn (3) only turns
    private void move(int mode)
    {
        int d = direction();
        if (d < 0) return;
        Unit unit = units[selectedUnit];
        int turn = unit.stats[0] != d ? unit.getMoveCost(4) : 0;
        int cost = turn;
        int col = unit.posX / tileWidth, row = unit.posY / tileHeight;
        if (mode != 3)
        {
            // a wall, the edge or a unit refuses the step, and so does a corner cut past a wall
            if (!free(col + STEP_X[d], row + STEP_Y[d])
                || wall(col + STEP_X[d], row) || wall(col, row + STEP_Y[d])) return;
            cost = unit.getMoveCost(d % 2 == 1 ? 14 : 10) + (mode == 1 ? turn : 0);
        }
        if (cost == 0) return;
        if (unit.stats[10] < cost)
        {
            // the press is used up here, or it would close the box at once
            game.gameState.popupText = game.stringTable[73];
            game.gameState.popupTimer = 1000;
            game.canvas.lastKeys = 0;
            return;
        }
        unit.stats[10] -= cost;
        if (mode != 2) unit.stats[0] = (short) d;
        if (mode != 3)
        {
            unit.posX += STEP_X[d] * tileWidth;
            unit.posY += STEP_Y[d] * tileHeight;
            if (tile(col + STEP_X[d], row + STEP_Y[d]) == 2) itemTaken = true;
        }
        updateSight();
        game.gameState.menuDirty = true;
        refresh = true;
    }

    //------------------------------------------------------------------------------
    // the grenade chosen in the item menu is aimed with the direction keys and thrown with 5 or
    // the left soft key; the right soft key puts it away
    private void aim()
    {
        MissionUi ui = game.gameState;
        Unit unit = units[selectedUnit];
        if (grenadeId < 0)
        {
            grenadeId = ui.itemIds[ui.menuTop + ui.menuSelect];
        }
        int d = direction();
        if (d >= 0)
        {
            int col = (unit.stats[7] >> 8) + STEP_X[d], row = (unit.stats[7] & 0xff) + STEP_Y[d];
            if (tile(col, row) >= 0 && distance(unit, col, row) <= game.itemRange[grenadeId])
            {
                unit.stats[7] = (short) (col << 8 | row);
                refresh = true;
            }
        }
        else if (game.isKeyPressed(16) || game.isKeyPressed(512))
        {
            unit.stats[10] -= game.globals[17];
            ui.removeItem(selectedUnit, grenadeId);
            int col = unit.stats[7] >> 8, row = unit.stats[7] & 0xff;
            for (int i = 0; i < units.length; i ++)
            {
                if (units[i].stats[9] > 0 && distance(units[i], col, row) <= 1)
                {
                    damage(units[i], game.itemMinValue[grenadeId] + roll(game.itemMaxValue[grenadeId] - game.itemMinValue[grenadeId] + 1), unit);
                }
            }
            // state 4 until the blast is over keeps the same press from the menus
            unit.state = 4;
            show(unit, FRAME_BLAST, col, row);
            updateSight();
            ui.menuDirty = true;
        }
        else if (game.isKeyPressed(1024))
        {
            ui.pendingAction = lastMoveMode;
            game.canvas.lastKeys = 0;
            grenadeId = -1;
            ui.menuDirty = true;
            refresh = true;
        }
    }

    //------------------------------------------------------------------------------
    void show(Unit unit, int frame, int col, int row)
    {
        actor = unit;
        effectFrame = frame;
        effectCol = col;
        effectRow = row;
        animTimer = 500;
        refresh = true;
    }

    //------------------------------------------------------------------------------
    // armour held by an agent takes off a part, and a kill by an agent is counted for it
    void damage(Unit target, int amount, Unit shooter)
    {
        int slot = index(target);
        for (int j = 0; slot < 4 && j < game.agentItemCount[slot]; j ++)
        {
            int item = game.agentItems[slot][j];
            if (game.itemKind[item] == 2)
            {
                amount -= game.itemMinValue[item] + roll(game.itemMaxValue[item] - game.itemMinValue[item] + 1);
                break;
            }
        }
        if (amount <= 0) return;
        target.stats[9] -= amount;
        if (target.stats[9] > 0) return;
        target.stats[9] = 0;
        target.state = 6;
        int killer = index(shooter);
        if (slot >= 4 && killer < 4 && game.agentKills[killer] < 255) game.agentKills[killer] ++;
    }

    //------------------------------------------------------------------------------
    private int index(Unit unit)
    {
        int i = 0;
        while (units[i] != unit) i ++;
        return i;
    }

    //------------------------------------------------------------------------------
    int roll(int range)
    {
        return range <= 0 ? 0 : (random.nextInt() >>> 1) % range;
    }

    //------------------------------------------------------------------------------
    // the mission ends once, lost when no agent lives, else won by the objective
    private boolean checkOutcome()
    {
        MissionUi ui = game.gameState;
        // the selected agent's death hands control to a living one
        boolean lost = true;
        for (int i = 3; i >= 0; i --)
        {
            if (units[i].stats[9] > 0) lost = false;
            if (units[i].stats[9] > 0 && units[selectedUnit].stats[9] <= 0)
            {
                selectedUnit = i;
                ui.menuDirty = true;
            }
        }
        boolean won = objectiveType == 2 ? itemTaken : true;
        for (int i = 0; i < enemyCount && objectiveType != 2; i ++)
        {
            if (units[4 + i].stats[9] > 0 && (objectiveType != 3 || (units[4 + i].stats[3] & 1) != 0)) won = false;
        }
        if (!lost && !won) return false;

        finished = true;
        phase = 2;
        targeting = false;
        busy = false;
        ui.menuDirty = true;
        refresh = true;
        ui.startFade(!lost);
        return true;
    }

    //------------------------------------------------------------------------------
    // one enemy acts every ENEMY_DELAY ms; after the last one the squad's turn starts again
    private void enemyStep()
    {
        MissionUi ui = game.gameState;
        enemyTimer += game.getFrameTime();
        if (enemyTimer < ENEMY_DELAY) return;
        enemyTimer = 0;
        if (enemyIndex < enemyCount)
        {
            if (units[4 + enemyIndex].stats[9] > 0) act(units[4 + enemyIndex]);
            enemyIndex ++;
            ui.currentTurn = Math.min(enemyIndex + 1, enemyCount);
            ui.menuDirty = true;
            refresh = true;
            return;
        }
        for (int i = 0; i < 4; i ++)
        {
            if (units[i].stats[9] <= 0) continue;
            units[i].stats[10] = units[i].stats[1];
            units[i].state = 0;
        }
        phase = 0;
        ui.pendingAction = lastMoveMode;
        ui.menuDirty = true;
        refresh = true;
    }

    //------------------------------------------------------------------------------
    // an enemy turns to the nearest agent and fires while it sees it and has AP and rounds
    private void act(Unit enemy)
    {
        int nearest = -1;
        for (int i = 0; i < 4; i ++)
        {
            if (units[i].stats[9] > 0 && (nearest < 0 || distance(enemy, units[i]) < distance(enemy, units[nearest]))) nearest = i;
        }
        if (nearest < 0) return;
        Unit target = units[nearest];
        enemy.stats[0] = (short) facing(target.posX / tileWidth - enemy.posX / tileWidth, target.posY / tileHeight - enemy.posY / tileHeight);
        if (!sees(enemy, target) || distance(enemy, target) > game.itemRange[enemy.stats[5]]) return;
        enemy.stats[12] = (short) nearest;
        int mode = enemy.getFireCost(1) > 0 ? 1 : enemy.getFireCost(0) > 0 ? 0 : 2;
        while (target.stats[9] > 0 && enemy.stats[10] >= enemy.getFireCost(mode))
        {
            if (!enemy.hasAmmo())
            {
                // reload from a spare clip, or stop
                int word = enemy.weapons[0];
                if (((word >> 16) & 0xff) == 0 || enemy.stats[10] < (word >>> 24)) return;
                enemy.stats[10] -= word >>> 24;
                enemy.weapons[0] = word & ~0xffff00 | ((word >> 16) & 0xff) - 1 << 16 | game.magazineSize[word & 0xff] << 8;
                continue;
            }
            enemy.stats[10] -= enemy.getFireCost(mode);
            enemy.fire(mode);
        }
    }

    //------------------------------------------------------------------------------
    // the facing towards an offset
    private static int facing(int dx, int dy)
    {
        int d = 0;
        while (STEP_X[d] != (dx > 0 ? 1 : dx < 0 ? -1 : 0) || STEP_Y[d] != (dy > 0 ? 1 : dy < 0 ? -1 : 0)) d ++;
        return d;
    }

    //------------------------------------------------------------------------------
    // -1 outside the map
    int tile(int col, int row)
    {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) return -1;
        return tiles[row * mapWidth + col];
    }

    //------------------------------------------------------------------------------
    private boolean wall(int col, int row)
    {
        return tile(col, row) == 1;
    }

    //------------------------------------------------------------------------------
    private boolean free(int col, int row)
    {
        int t = tile(col, row);
        if (t < 0 || t == 1) return false;
        for (int i = 0; i < units.length; i ++)
        {
            if (units[i].stats[9] > 0 && units[i].posX / tileWidth == col && units[i].posY / tileHeight == row) return false;
        }
        return true;
    }

    //------------------------------------------------------------------------------
    // distance in tiles, diagonal steps counting one
    int distance(Unit a, Unit b)
    {
        return distance(a, b.posX / tileWidth, b.posY / tileHeight);
    }

    //------------------------------------------------------------------------------
    int distance(Unit a, int col, int row)
    {
        return Math.max(Math.abs(col - a.posX / tileWidth), Math.abs(row - a.posY / tileHeight));
    }

    //------------------------------------------------------------------------------
    // within SIGHT tiles, in the front half and with no wall between
    boolean sees(Unit a, Unit b)
    {
        int x0 = a.posX / tileWidth, y0 = a.posY / tileHeight;
        int x1 = b.posX / tileWidth, y1 = b.posY / tileHeight;
        int dx = x1 - x0, dy = y1 - y0;
        if (distance(a, b) > SIGHT || STEP_X[a.stats[0]] * dx + STEP_Y[a.stats[0]] * dy < 0) return false;
        // Bresenham's line, the two ends left out
        int sx = dx > 0 ? 1 : -1, sy = dy > 0 ? 1 : -1;
        dx = Math.abs(dx);
        dy = -Math.abs(dy);
        int error = dx + dy;
        while (true)
        {
            int e2 = 2 * error;
            if (e2 >= dy)
            {
                if (x0 == x1) break;
                error += dy;
                x0 += sx;
            }
            if (e2 <= dx)
            {
                if (y0 == y1) break;
                error += dx;
                y0 += sy;
            }
            if (x0 == x1 && y0 == y1) break;
            if (wall(x0, y0)) return false;
        }
        return true;
    }

    //------------------------------------------------------------------------------
    // an enemy is seen when a living agent sees it
    void updateSight()
    {
        for (int i = 0; i < enemyCount; i ++)
        {
            if (units[4 + i].stats[9] <= 0) continue;
            seen[i] = false;
            for (int j = 0; j < 4; j ++)
            {
                if (units[j].stats[9] > 0 && sees(units[j], units[4 + i])) seen[i] = true;
            }
        }
    }

    //------------------------------------------------------------------------------
    // the map, the units, the cursors and the effects, above the bar at y 150
    public void paint(Graphics g)
    {
        if (!ready || game.gameState.screenState != 7) return;
        SpriteBank sprites = game.sprites;
        MissionUi ui = game.gameState;
        int width = game.getScreenWidth(), height = ui.screenClipY[7];
        sprites.setClipRect(0, 0, width, height);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        // centre of tile 0, 0, with the map centred in the view
        int x0 = (width - mapWidth * tileWidth + tileWidth) / 2, y0 = (height - mapHeight * tileHeight + tileHeight) / 2;
        for (int row = 0; row < mapHeight; row ++)
        {
            for (int col = 0; col < mapWidth; col ++)
            {
                int t = tile(col, row);
                sprites.drawFrame(g, t == 1 ? FRAME_WALL : t == 2 && !itemTaken ? FRAME_ITEM : FRAME_FLOOR,
                                  x0 + col * tileWidth, y0 + row * tileHeight);
            }
        }
        // the dead under the living; enemies only when seen
        for (int pass = 0; pass < 2; pass ++)
        {
            for (int i = 0; i < units.length; i ++)
            {
                Unit unit = units[i];
                if ((unit.stats[9] > 0) != (pass == 1) || (i >= 4 && !seen[i - 4])) continue;
                int frame = i < 4 ? (pass == 1 ? FRAME_AGENT + unit.stats[0] : FRAME_AGENT_DEAD)
                                  : (pass == 1 ? FRAME_ENEMY + unit.stats[0] : FRAME_ENEMY_DEAD);
                sprites.drawFrame(g, frame, x0 + unit.posX, y0 + unit.posY);
            }
        }
        Unit selected = units[selectedUnit];
        if (phase == 0 || phase == 2)
        {
            sprites.drawFrame(g, FRAME_CURSOR, x0 + selected.posX, y0 + selected.posY);
        }
        if (targeting && selected.stats[12] >= 0)
        {
            Unit target = units[4 + selected.stats[12]];
            sprites.drawFrame(g, FRAME_TARGET, x0 + target.posX, y0 + target.posY);
        }
        if (ui.pendingAction == 5 && phase == 0)
        {
            sprites.drawFrame(g, FRAME_THROW, x0 + (selected.stats[7] >> 8) * tileWidth, y0 + (selected.stats[7] & 0xff) * tileHeight);
        }
        if (animTimer > 0)
        {
            sprites.drawFrame(g, effectFrame, x0 + effectCol * tileWidth, y0 + effectRow * tileHeight);
        }
        refresh = false;
        sprites.setClipRect(ui.clipX, ui.clipY, ui.clipWidth, ui.clipHeight);
    }

    //------------------------------------------------------------------------------
    // the target that the last successful Unit.canTarget stored is in view
    public void selectTarget()
    {
        targeting = true;
        refresh = true;
    }

    //------------------------------------------------------------------------------
    // back from the target view to the selected agent
    public void resetCamera(boolean on)
    {
        if (!on) return;
        targeting = false;
        refresh = true;
    }

    //------------------------------------------------------------------------------
    // the next living agent
    public void selectNextUnit()
    {
        select(1);
    }

    //------------------------------------------------------------------------------
    // the previous living agent
    public void selectPreviousUnit()
    {
        select(3);
    }

    //------------------------------------------------------------------------------
    private void select(int step)
    {
        int i = selectedUnit;
        do
        {
            i = (i + step) % 4;
        }
        while (units[i].stats[9] <= 0 && i != selectedUnit);
        selectedUnit = i;
        targeting = false;
        refresh = true;
        game.gameState.menuDirty = true;
    }

    //------------------------------------------------------------------------------
    // the enemies act, one after the other
    public void endTurn()
    {
        if (phase != 0 || finished) return;
        targeting = false;
        phase = 1;
        enemyIndex = 0;
        enemyTimer = 0;
        game.gameState.pendingAction = 0;
        game.gameState.currentTurn = 1;
        for (int i = 0; i < enemyCount; i ++)
        {
            units[4 + i].stats[10] = units[4 + i].stats[1];
        }
        game.gameState.menuDirty = true;
        refresh = true;
    }
}
