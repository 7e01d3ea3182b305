/*
 * Builds a java.util.StringJoiner through one static factory method.
 */
package text;

import java.util.StringJoiner;

public abstract class StringJoiners {

    public static StringJoiner newJoiner(CharSequence delimiter, CharSequence prefix, CharSequence suffix) {
        // Each call returns a fresh joiner with the arguments unchanged.
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
