/*
 * Replaces emoji shortnames written between colons with their unicode characters, using a fixed
 * table filled once in the static block. shortnameToUnicode scans the text with a regex. A match
 * found in the table is swapped for its character, and one not in it is kept or dropped as the
 * caller chooses.
 */
package com.lordalor.utils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts emoji shortnames (":smile:") to their unicode characters. Holds a table of common shortnames only.
 */
public abstract class Emojione
{
    /**
     * A shortname is one or more word characters, '-' or '+' between colons, so ":+1:" matches,
     * while ":heart eyes:" with a space does not.
     */
    private static final Pattern SHORTNAME_PATTERN = Pattern.compile(":([-+\\w]+):");

    private static final HashMap<String, String> sShortnameToUnicode = new HashMap<>();

    /**
     * Aliases such as ":+1:" and ":thumbsup:" map to the same code point.
     */
    static
    {
        add(":camera:", 0x1F4F7);
        add(":movie_camera:", 0x1F3A5);
        add(":paperclip:", 0x1F4CE);
        add(":smile:", 0x1F604);
        add(":smiley:", 0x1F603);
        add(":grinning:", 0x1F600);
        add(":laughing:", 0x1F606);
        add(":joy:", 0x1F602);
        add(":wink:", 0x1F609);
        add(":blush:", 0x1F60A);
        add(":heart_eyes:", 0x1F60D);
        add(":kissing_heart:", 0x1F618);
        add(":stuck_out_tongue:", 0x1F61B);
        add(":sunglasses:", 0x1F60E);
        add(":thinking:", 0x1F914);
        add(":confused:", 0x1F615);
        add(":neutral_face:", 0x1F610);
        add(":disappointed:", 0x1F61E);
        add(":cry:", 0x1F622);
        add(":sob:", 0x1F62D);
        add(":angry:", 0x1F620);
        add(":rage:", 0x1F621);
        add(":scream:", 0x1F631);
        add(":thumbsup:", 0x1F44D);
        add(":+1:", 0x1F44D);
        add(":thumbsdown:", 0x1F44E);
        add(":-1:", 0x1F44E);
        add(":ok_hand:", 0x1F44C);
        add(":clap:", 0x1F44F);
        add(":wave:", 0x1F44B);
        add(":pray:", 0x1F64F);
        add(":muscle:", 0x1F4AA);
        add(":heart:", 0x2764);
        add(":broken_heart:", 0x1F494);
        add(":fire:", 0x1F525);
        add(":star:", 0x2B50);
        add(":tada:", 0x1F389);
        add(":rocket:", 0x1F680);
        add(":white_check_mark:", 0x2705);
        add(":x:", 0x274C);
        add(":warning:", 0x26A0);
        add(":coffee:", 0x2615);
        add(":beer:", 0x1F37A);
        add(":cake:", 0x1F370);
    }

    private static void add(String shortname, int codePoint)
    {
        // Character.toChars gives two chars (a surrogate pair) for a code point above 0xFFFF such
        // as 0x1F604, and one char for 0x2764.
        sShortnameToUnicode.put(shortname, new String(Character.toChars(codePoint)));
    }

    /**
     * @param input              text with shortnames; null is returned as null
     * @param removeIfUnsupported drop shortnames that have no unicode character here instead of keeping them
     */
    public static String shortnameToUnicode(String input, boolean removeIfUnsupported)
    {
        if (input == null)
        {
            return null;
        }

        Matcher matcher = SHORTNAME_PATTERN.matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            // The lookup uses the whole match including its colons, as the table keys do.
            String unicode = sShortnameToUnicode.get(matcher.group());
            if (unicode == null)
            {
                // Example: with removeIfUnsupported false, "hi :foo: :smile:" keeps ":foo:" and
                // converts ":smile:"; with true, ":foo:" is removed and its surrounding spaces
                // stay.
                unicode = removeIfUnsupported ? "" : matcher.group();
            }
            // quoteReplacement keeps '$' and '\' in the replacement literal; without it
            // appendReplacement would read them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(unicode));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
