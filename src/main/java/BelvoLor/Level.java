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

    // map and start data read by load
    int mapWidth, mapHeight;
    byte[] tiles;
    byte[] agentStarts = new byte[12];
    short[] enemyData;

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
        weaponSlots = game.readByte();
        enemyData = new short[weaponSlots * 7];
        for (int i = 0; i < enemyData.length; i ++) enemyData[i] = game.readByte();

        return game.readByte() == 0x4c;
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
