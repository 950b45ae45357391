package BelvoLor;

//=============================================================================
// Purpose: An on-screen text label: text, position, style and lifetime
//=============================================================================
class Label
{
    //=========================================================================
    // Purpose: Declarations
    //=========================================================================
    String text;
    /**
     * Used by kind 0 only. Other kinds use fixed colours or a glyph palette.
     */
    int color;

    // Updates left before the label is removed; 0 or less keeps it.
    int timer;

    // X-Y position of label.
    short x, y;

    // Drawing style of the label.
    int kind;

    // Whether the label needs to be redrawn.
    boolean dirty;
}
