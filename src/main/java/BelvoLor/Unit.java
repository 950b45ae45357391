package BelvoLor;

//=============================================================================
// Purpose: An agent or an enemy on the map of a level
//=============================================================================
public class Unit
{
    // 0 facing, 1 AP per turn, 2 accuracy %, 3 flags (bit 0 a target), 4 max HP, 5 equipped
    // firearm id or -1, 7 grenade tile col << 8 | row, 9 HP, 10 AP, 11 index in weapons,
    // 12 target index or -1
    public short[] stats = new short[13];
    // one word per firearm: id | rounds << 8 | clips << 16 | reload AP << 24
    public int[] weapons;
    // 0 ready, 3 firing, 4 throwing, 6 dead
    public int state;
    // pixel position on the map
    public int posX, posY;

    Level level;
    // an enemy targets agents 0..3, an agent enemy index i, that is unit 4 + i
    boolean enemy;

    //------------------------------------------------------------------------------
    Unit(Level level, boolean enemy)
    {
        this.level = level;
        this.enemy = enemy;
        stats[5] = -1;
        stats[12] = -1;
    }

    //------------------------------------------------------------------------------
    // AP of a move: 10 a straight step, 14 a diagonal one, 4 a turn
    public short getMoveCost(int base)
    {
        return (short) base;
    }

    //------------------------------------------------------------------------------
    // AP of a fire mode, 0 where the firearm has none: 0 burst, 1 snap, 2 aimed
    public short getFireCost(int mode)
    {
        int id = stats[5];
        if (id < 0) return 0;
        switch (mode)
        {
        case 0: return level.game.burstCost[id];
        case 1: return level.game.snapCost[id];
        case 2: return level.game.aimedCost[id];
        }
        return 0;
    }

    //------------------------------------------------------------------------------
    public boolean hasAmmo()
    {
        return stats[5] >= 0 && ((weapons[stats[11]] >> 8) & 0xff) > 0;
    }

    //------------------------------------------------------------------------------
    // a living enemy the squad sees, that this unit sees within the firearm's range
    public boolean canTarget(int index)
    {
        if (index < 0 || index >= level.enemyCount || stats[5] < 0) return false;
        Unit target = level.units[4 + index];
        if (target.stats[9] <= 0 || !level.seen[index] || !level.sees(this, target)
            || level.distance(this, target) > level.game.itemRange[stats[5]]) return false;
        stats[12] = (short) index;
        return true;
    }

    //------------------------------------------------------------------------------
    // burst fires up to 3 rounds, snap and aimed one; the AP is already paid
    public void fire(int mode)
    {
        CMain game = level.game;
        int id = stats[5];
        int rounds = (weapons[stats[11]] >> 8) & 0xff;
        int shots = mode == 0 ? Math.min(rounds, 3) : 1;
        weapons[stats[11]] = weapons[stats[11]] & ~0xff00 | (rounds - shots) << 8;
        int chance = (mode == 0 ? game.burstAccuracy[id] : mode == 1 ? game.snapAccuracy[id] : game.aimedAccuracy[id]) * stats[2] / 100;
        chance = Math.max(5, Math.min(95, chance));
        Unit target = level.units[enemy ? stats[12] : 4 + stats[12]];
        for (int i = 0; i < shots && target.stats[9] > 0; i ++)
        {
            if (level.roll(100) < chance)
            {
                level.damage(target, game.itemMinValue[id] + level.roll(game.itemMaxValue[id] - game.itemMinValue[id] + 1), this);
            }
        }
        if (enemy) return;
        state = 3;
        level.show(this, Level.FRAME_SHOT, target.posX / level.tileWidth, target.posY / level.tileHeight);
        level.updateSight();
    }
}
