package unnamed;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class TextRegex {
    public final Regex regex;

    public TextRegex(String pattern) {
        this.regex = new Regex(pattern);
    }

    // Null unless the whole text matches.
    public final TextMatch matchEntire(CharSequence text) {
        MatchResult match = this.regex.matchEntire(text);
        return match == null ? null : new TextMatch(match);
    }
}
