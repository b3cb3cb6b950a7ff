/*
 * Records the newest chat read timestamp and announces each advance on the UI thread as a local
 * read event. Null values and values that are not newer are ignored.
 */
package in.appear.client.ui.inroom.chat;

import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.LocalClientReadChatEvent;

public class ChatReadPosition {
  private String lastReadTimestamp;

  public final void setLastReadTimestamp(final String newTimestamp) {
    if (newTimestamp != null) {
      if (shouldUpdateLastReadTimestampWith(newTimestamp)) {
        lastReadTimestamp = newTimestamp;
        EventBus.postOnUiThread(new LocalClientReadChatEvent(newTimestamp));
      }
    }
  }

  private boolean shouldUpdateLastReadTimestampWith(final String newTimestamp) {
    // Order here is plain lexicographic string comparison, and an equal timestamp does not count
    // as newer, so a repeated value posts nothing.
    return lastReadTimestamp == null || newTimestamp.compareTo(lastReadTimestamp) > 0;
  }

  public final String getLastReadTimestamp() {
    return lastReadTimestamp;
  }
}
