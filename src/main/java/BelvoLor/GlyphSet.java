package BelvoLor;

//=============================================================================
// Purpose: A range of characters of a bitmap font
//=============================================================================
class GlyphSet
{
    // Character range of glyphs in set.
    int firstChar;
    /**
     * Inclusive bounds: glyphs has lastChar - firstChar + 1 entries.
     */
    int lastChar;

    // Sprite index of each glyph, -1 where a character has no glyph.
    short[] glyphs;
}
