package unnamed;

import java.util.List;

import kotlin.text.MatchResult;

public final class TextMatch {
    public final MatchResult match;

    public TextMatch(MatchResult match) {
        this.match = match;
    }

    // Groups 0 to n, with "" for a group that took no part.
    public final List getGroupValues() {
        return this.match.getGroupValues();
    }
}
