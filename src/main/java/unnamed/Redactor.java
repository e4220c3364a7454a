/*
 * Masks values in a log message: each pattern runs in turn on the previous result, and its matches
 * are replaced by group 1 plus "***". Key patterns need the same quote on both sides through \2
 * and no word character or dash before the key; a quoted value is masked up to its closing quote.
 */
package unnamed;

import java.util.regex.Pattern;

// Masks the secrets and personal data that the bundle README says are masked.
public final class Redactor {
    public static final Redactor INSTANCE = new Redactor();
    public static final String MASK = "***";
    // Group 1 of each pattern is kept and the rest of the match is masked. Bearer goes first, so
    // that "token: Bearer x" loses both words.
    public static final Pattern[] PATTERNS = {
        Pattern.compile("(?i)(\\bBearer\\s+)[\\w.~+/-]+=*"),
        Pattern.compile("(?i)((?<![\\w-])([\"']?)(?:[\\w-]*(?:token|passw(?:or)?d|pwd)|captcha|verify_?code|sms_?code|otp|sign(?:ature)?)\\2\\s*[:=]\\s*\"?)(?:(?<=\")[^\"]*|[^\\s&,;\"]+)"),
        Pattern.compile("(?i)((?<![\\w-])([\"']?)(?:set-)?cookie\\2\\s*[:=]\\s*\"?)(?:(?<=\")[^\"]*|[^\"\\r\\n]+)"),
        Pattern.compile("()\\beyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+"),
        Pattern.compile("()(?<![\\w.%+-])[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+"),
        Pattern.compile("()(?<!\\d)(?:\\d{17}[\\dX]|1[3-9]\\d{9})(?!\\d)")
    };

    public final String redact(String message) {
        String result = message;
        for (Pattern pattern : PATTERNS) {
            // The last three patterns capture an empty group, so their whole match is masked.
            result = pattern.matcher(result).replaceAll("$1" + MASK);
        }
        return result;
    }
}
