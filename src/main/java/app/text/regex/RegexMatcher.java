package app.text.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

/**
 * @brief Matches text using regex
 */
public final class RegexMatcher implements TextMatcher {
  /**
   * Holds up to 100 compiled patterns for this instance.
   */
  private final PatternCache cache;

  private RegexMatcher() {
    this.cache = new PatternCache(100);
  }

  public static TextMatcher create() {
    return new RegexMatcher();
  }

  @Override
  public boolean matches(CharSequence text, PhoneNumberDesc filter, boolean partial) {
    String rawRegex = filter.getNationalNumberPattern();

    // An empty regex never matches, even against empty text.
    if (rawRegex.length() == 0) {
      return false;
    }

    Pattern regex = cache.getPattern(rawRegex);

    return matchRegion(text, regex, partial);
  }

  /**
   * Checks if a regex matches a region of text
   */
  private static boolean matchRegion(CharSequence text, Pattern regex, boolean partial) {
    Matcher matcher = regex.matcher(text);

    // If there's no match from the start, it failed
    if (!matcher.lookingAt()) {
      // lookingAt needs a match at the start but not to the end. For example, "ab" on "abc" passes
      // here, then matches() fails, so the result equals partial.
      return false;
    }

    // A full match always counts, a prefix match only when partial matches are allowed
    return matcher.matches() || partial;
  }
}
