package app.text.regex;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneNumberDesc;

/**
 * @brief Interface performing regex matches
 */
public interface TextMatcher {
  /**
   * @param text    The text to apply the filter to
   * @param filter  The filter to apply
   * @param partial If set to true, it will be detected as a match if the region starts with a matching substring.
   *                If set to false, it must be an exact match
   * @return True if there is a match, false otherwise
   */
  boolean matches(CharSequence text, PhoneNumberDesc filter, boolean partial);
}
