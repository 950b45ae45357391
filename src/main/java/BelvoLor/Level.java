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
    public int weaponSlots;
    public int objectiveType;
    public int reward;
    // agents 0..3 in slot order, then the enemies
    public Unit[] units;
    public int selectedUnit;
    // 0 player turn, 1 enemy turn, 2 mission over
    public int phase;
    // inputLocked means input is enabled; ended means busy
    public boolean inputLocked, ended, refresh, actionDone;
    // pixel size of a map tile
    public int tileWidth = 16, tileHeight = 16;

    //------------------------------------------------------------------------------
    public Level(CMain game)
    {
        this.game = game;
    }

    //------------------------------------------------------------------------------
    public boolean load()
    throws java.io.IOException
    {
        return false;
    }

    //------------------------------------------------------------------------------
    public void initGameData()
    throws java.io.IOException
    {
    }

    //------------------------------------------------------------------------------
    public void update()
    {
    }

    //------------------------------------------------------------------------------
    public void paint(Graphics g)
    {
    }

    //------------------------------------------------------------------------------
    public void prepareFire()
    {
    }

    //------------------------------------------------------------------------------
    public void setWaiting(boolean on)
    {
    }

    //------------------------------------------------------------------------------
    public void startMove()
    {
    }

    //------------------------------------------------------------------------------
    public void startTurn()
    {
    }

    //------------------------------------------------------------------------------
    public void endTurn()
    {
    }
}
