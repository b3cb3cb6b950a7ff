package in.appear.client.model.deviceCredentials;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * This class is meant to be used in auth. Use getAuthorizationHeaderString to get the authorization
 * header value
 * <p>
 * e.g., <code>Basic BASE64_OF_UUID_COLON_HMAC</code>
 */
@SuppressWarnings("unused")
public class DeviceCredentials {
  private String userId;
  private Credentials credentials;
  private String hmac;

  /**
   * Generates the authorization header value. Takes uuid || ':' || hmac and base64 encodes it.
   * Connects that string with the word "Basic" in the front with a space in between
   *
   * @return the authorization header value
   * @see #isValid()
   */
  public String getAuthorizationHeaderString() {
    // Throws NullPointerException when credentials is null, so call isValid first. A null hmac
    // would be sent as the text "null".
    String credentials = this.credentials.getUuid() + ':' + hmac;
    // NO_WRAP keeps the Base64 output on one line, because a header value cannot contain line
    // breaks.
    return "Basic "
        + Base64.encodeToString(
        credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
  }

  /**
   * Returns whether these device credentials are valid or not
   *
   * @return true if credentials and hmac are not null, false otherwise
   */
  public boolean isValid() {
    return credentials != null && hmac != null;
  }

  /**
   * Gson writes every field, including the hmac and the nested uuid.
   */
  public String toJsonString() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
