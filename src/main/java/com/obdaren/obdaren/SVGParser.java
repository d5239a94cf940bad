/*
 * Loads SVG drawable resources through AndroidSVG, records each into a Picture and wraps it in the
 * app's SVG class; parse errors are rethrown unchecked. The recolouring variant edits the raw SVG
 * text before parsing: it finds each hex colour, widens the three-digit form, and swaps only those
 * equal to the search colour.
 */
package com.obdaren.obdaren;

import android.content.res.Resources;

import com.caverock.androidsvg.SVGParseException;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SVG drawables, optionally drawing one colour as another. Colours are RGB without alpha,
 * as GlobalVar keeps them.
 */
public class SVGParser {

    /**
     * Group 1 holds the digits alone; the word boundary stops a match inside a longer run of hex
     * digits, so such a run is left as it is.
     */
    private static final Pattern HEX_COLOUR = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})\\b");

    public static SVG getSVGFromResource(Resources resources, int resId) {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId).renderToPicture());
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Every colour written as #rrggbb or #rgb that equals searchColour is drawn as replaceColour.
     */
    public static SVG getSVGFromResource(Resources resources, int resId, int searchColour, int replaceColour) {
        // The \A delimiter makes next() return the whole stream as a single token.
        String text = new Scanner(resources.openRawResource(resId), "UTF-8").useDelimiter("\\A").next();
        Matcher matcher = HEX_COLOUR.matcher(text);
        StringBuffer recoloured = new StringBuffer();
        while (matcher.find()) {
            String hex = matcher.group(1);
            if (hex.length() == 3) {
                // Each digit is doubled, so abc becomes aabbcc, the full form of #abc.
                hex = hex.replaceAll("(.)", "$1$1");
            }
            if (Integer.parseInt(hex, 16) == searchColour) {
                // Non-matching colours are not replaced here; the next appendReplacement or
                // appendTail copies them through unchanged. Masking with 0xFFFFFF drops any alpha,
                // so the output is always six digits.
                matcher.appendReplacement(recoloured, String.format("#%06X", replaceColour & 0xFFFFFF));
            }
        }
        matcher.appendTail(recoloured);
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromString(recoloured.toString()).renderToPicture());
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
