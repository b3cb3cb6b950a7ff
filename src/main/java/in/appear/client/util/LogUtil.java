/*
 * Static logging entry points take the calling class. getLogTag prefixes MeetingRoom to the
 * class's simple name, or to the enclosing class's name for anonymous classes.
 */
package in.appear.client.util;

public final class LogUtil {
  private LogUtil() {
  }

  public static void print(Class callingClass, String message) {
  }

  public static void error(Class callingClass, String message) {
  }

  private static String getLogTag(Class clz) {
    return clz.isAnonymousClass()
      ? "MeetingRoom." + clz.getEnclosingClass().getSimpleName()
      : "MeetingRoom." + clz.getSimpleName();
  }
}
