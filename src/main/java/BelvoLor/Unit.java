package BelvoLor;

//=============================================================================
// Purpose: An agent or an enemy on the map of a level
//=============================================================================
public class Unit
{
    // 4 max HP, 5 equipped firearm id, 7 grenade tile, 9 HP, 10 AP, 11 index in weapons, 12 target
    public short[] stats = new short[13];
    // one word per firearm: id | rounds << 8 | clips << 16 | reload AP << 24
    public int[] weapons;
    // 0 ready
    public int state;
    // pixel position on the map
    public int posX, posY;

    //------------------------------------------------------------------------------
    public short roll(int base)
    {
        return (short) base;
    }

    //------------------------------------------------------------------------------
    public short accuracy(int mode)
    {
        return 0;
    }

    //------------------------------------------------------------------------------
    public boolean hasAmmo()
    {
        return false;
    }

    //------------------------------------------------------------------------------
    public boolean canTarget(int index)
    {
        return false;
    }

    //------------------------------------------------------------------------------
    public void fire(int mode)
    {
    }
}
