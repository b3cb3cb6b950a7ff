package in.appear.client.util;

/**
 * The hosts can be pointed elsewhere with the JVM system properties api.host, backend.host and
 * backend.port; without them the values written here stand.
 */
public class Constants {
  public static final String API_HOST = System.getProperty("api.host", "https://api.meetingroom.example");
  public static final String BACKEND_HOST = System.getProperty("backend.host", "https://meetingroom.example");
  /**
   * The port is kept as a string, like the hosts.
   */
  public static final String BACKEND_PORT = System.getProperty("backend.port", "443");

  /**
   * Header name paired with PLATFORM_VALUE.
   */
  public static final String PLATFORM_HEADER = "X-Appearin-Device-Platform";
  public static final String PLATFORM_VALUE = "android";
}
