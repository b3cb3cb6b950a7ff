/*
 * Holds the device UUID that DeviceCredentials puts before the hmac in its authorization header.
 */
package in.appear.client.model.deviceCredentials;

class Credentials {
  private String uuid;

  public String getUuid() {
    return uuid;
  }

}
