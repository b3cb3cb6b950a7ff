package in.appear.client.util;

public class Constants {
  public static final String API_HOST = "https://api.meetingroom.example";
  public static final String BACKEND_HOST = "https://meetingroom.example";
  /**
   * The port is kept as a string, like the hosts.
   */
  public static final String BACKEND_PORT = "443";

  /**
   * Header name paired with PLATFORM_VALUE.
   */
  public static final String PLATFORM_HEADER = "X-Appearin-Device-Platform";
  public static final String PLATFORM_VALUE = "android";
}
