/*
 * Wraps non-null DeviceCredentials and turns them into an org.json JSONObject. It does this by
 * serializing itself with Gson and parsing the text back, so the credentials sit under a
 * "deviceCredentials" key.
 */
package in.appear.client.model.deviceCredentials;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketDeviceCredentials {

  private DeviceCredentials deviceCredentials;

  public SocketDeviceCredentials(DeviceCredentials deviceCredentials) {
    if (deviceCredentials == null) throw new IllegalArgumentException(
        "Device Credentials cannot be null");
    this.deviceCredentials = deviceCredentials;
  }

  public DeviceCredentials getDeviceCredentials() {
    return deviceCredentials;
  }

  public JSONObject toJSONObject() {
    JSONObject obj = null;
    try {
      obj = new JSONObject(toJsonString());
    } catch (JSONException ignored) {
    }
    return obj;
  }

  private String toJsonString() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

}
