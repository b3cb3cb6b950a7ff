package in.appear.client.chat;

import android.support.v4.util.ArrayMap;

import java.util.HashSet;

/**
 * Acts as a look up table for peers to find the timestamp in the chat log which they have last read
 * to.
 */
public class PeerReadStates {

  // Clients have to store both directions to be easily accessed. If not we would have to iterate
  // through every timestamp every time we want to lookup a single client.

  private final ArrayMap<String, HashSet<String>> allClientsAtTimestamp = new ArrayMap<>();
  /**
   * The two maps must stay in step: a client id sits in exactly one set, the one keyed by its
   * latest timestamp.
   */
  private final ArrayMap<String, String> latestTimestampForClient = new ArrayMap<>();

  public void setLastReadTimestamp(String timestamp, String clientId) {
    // A null client id or timestamp is ignored without any change.
    if (clientId != null && timestamp != null) {
      removePreviousTimestamp(timestamp, clientId);
      storeClientAgainstTimestamp(timestamp, clientId);
    }
  }

  /**
   * Reads the old timestamp before overwriting it. Setting the same timestamp again removes and
   * re-adds the client, so repeats are harmless. Sets emptied here stay in the map.
   */
  private void removePreviousTimestamp(String timestamp, String clientId) {
    String previousTimestamp = latestTimestampForClient.get(clientId);
    if (previousTimestamp != null) {
      HashSet<String> clientSet = allClientsAtTimestamp.get(previousTimestamp);
      if (clientSet != null) {
        clientSet.remove(clientId);
        allClientsAtTimestamp.put(previousTimestamp, clientSet);
      }
    }

    latestTimestampForClient.put(clientId, timestamp);
  }

  private void storeClientAgainstTimestamp(String timestamp, String clientId) {
    HashSet<String> currentClientsAtTimestamp = allClientsAtTimestamp.get(timestamp);
    if (currentClientsAtTimestamp == null) {
      currentClientsAtTimestamp = new HashSet<>();
    }
    currentClientsAtTimestamp.add(clientId);
    allClientsAtTimestamp.put(timestamp, currentClientsAtTimestamp);
  }

  /**
   * Returns the stored set itself. It is null for a null or unknown timestamp and may be empty
   * once every client has moved on.
   */
  public HashSet<String> getClientsForTimestamp(String timestamp) {
    return timestamp == null ? null : allClientsAtTimestamp.get(timestamp);
  }

  public String getLastReadTimestamp(String clientId) {
    return clientId == null ? null : latestTimestampForClient.get(clientId);
  }
}
