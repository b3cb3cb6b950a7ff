package in.appear.client.util;

public final class TextUtil {

  private static final String ELLIPSIS = "\u2026";

  private TextUtil() {
  }

  /**
   * Text no longer than maxLength is returned as it is. Longer text is cut so that, with the
   * ellipsis character appended, it is exactly maxLength characters long. For example
   * ellipsize("Hello world", 6) gives "Hello…".
   */
  public static String ellipsize(String text, int maxLength) {
    if (text.length() <= maxLength) {
      return text;
    }
    return text.substring(0, maxLength - 1) + ELLIPSIS;
  }
}
