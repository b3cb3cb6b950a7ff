package in.appear.client.ui.inroom.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import de.hdodenhof.circleimageview.CircleImageView;

import in.appear.client.R;
import in.appear.client.chat.PeerReadStates;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ChatClearEvent;
import in.appear.client.eventbus.events.ChatLogEvent;
import in.appear.client.eventbus.events.RemoteChatReadStateEvent;
import in.appear.client.eventbus.events.SendMessageEvent;
import in.appear.client.model.ChatMessage;
import in.appear.client.model.Client;
import in.appear.client.stores.ClientStore;
import in.appear.client.util.SoundManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The chat of the room, shown in the sliding panel. It lists the messages of this room session
 * with the sender's snapshot, name and time, and under a message the peers who have read up to
 * it. Messages from others count as unread until the panel is expanded; then they are marked read
 * and the local read position is sent on.
 */
public class ChatView extends RecyclerView {
  private static final int AVATAR_SIZE_DP = 40;
  private static final int SPACING_DP = 8;
  private static final String READ_MARK = "\u2713 ";

  private final List<ChatMessage> messages = new ArrayList<>();
  private final ChatReadPosition chatReadPosition = new ChatReadPosition();
  private final PeerReadStates peerReadStates = new PeerReadStates();
  private ChatAdapter adapter;
  private SlidingUpPanelLayout.PanelState state = SlidingUpPanelLayout.PanelState.COLLAPSED;
  private boolean isRegistered;

  public ChatView(Context context) {
    super(context);
    init(context);
  }

  public ChatView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ChatView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    // The newest message sits at the bottom, next to the message input.
    layoutManager.setStackFromEnd(true);
    setLayoutManager(layoutManager);
    adapter = new ChatAdapter();
    setAdapter(adapter);

    // Registered during construction, like KnockerView, so that this view is on the bus before
    // the activity that inflates it. Otto calls subscribers in the order they registered, so the
    // unread count is already updated when the activity's ChatLogEvent subscriber reads it for the
    // badge. Registering also makes ChatLog hand over the messages received so far.
    if (!isInEditMode()) {
      registerOnEventBus();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Only needed after a detach, since construction registers already.
    if (!isRegistered && !isInEditMode()) {
      registerOnEventBus();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    EventBus.safeUnregister(this);
    isRegistered = false;
    super.onDetachedFromWindow();
  }

  private void registerOnEventBus() {
    EventBus.get().register(this);
    isRegistered = true;
  }

  /**
   * Called with the panel's state as it changes. Expanding marks every message read.
   */
  public void setState(SlidingUpPanelLayout.PanelState state) {
    this.state = state;
    if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
      markAllAsRead();
      scrollToLastMessage();
    }
  }

  /**
   * Blank text is not sent. SocketIoClient sends the message; it shows here when the server sends
   * it back.
   */
  public void sendNewMessage(String message) {
    if (message != null && message.trim().length() > 0) {
      EventBus.get().post(new SendMessageEvent(message));
    }
  }

  public int getNumberOfUnreadMessages() {
    int numberOfUnreadMessages = 0;
    for (ChatMessage message : messages) {
      if (!message.hasBeenRead()) {
        numberOfUnreadMessages++;
      }
    }
    return numberOfUnreadMessages;
  }

  /**
   * Live messages come one per event and the history when this view registers. Tombstones are
   * left out. The local user's own messages count as read at once, and a live message from
   * someone else plays the chat sound.
   */
  @Subscribe
  public void onChatLogEvent(ChatLogEvent event) {
    boolean hasNewMessageFromOthers = false;
    for (ChatMessage message : event.getMessages()) {
      if (!message.isTombstone()) {
        messages.add(message);
        if (message.sentByCurrentUser()) {
          message.markAsRead();
        } else if (!message.isHistoricMessage()) {
          hasNewMessageFromOthers = true;
        }
      }
    }

    if (hasNewMessageFromOthers) {
      SoundManager.get().playSound(SoundManager.SOUND_CHAT);
    }
    if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
      markAllAsRead();
    }
    adapter.notifyDataSetChanged();
    scrollToLastMessage();
  }

  @Subscribe
  public void onChatClear(ChatClearEvent event) {
    messages.clear();
    adapter.notifyDataSetChanged();
  }

  @Subscribe
  public void onRemoteChatReadState(RemoteChatReadStateEvent event) {
    peerReadStates.setLastReadTimestamp(event.getTimestamp(), event.getClientId());
    adapter.notifyDataSetChanged();
  }

  /**
   * The read position moves to the newest message that was unread until now, so reading only
   * one's own messages sends nothing. ChatReadPosition posts the position when it advances.
   */
  private void markAllAsRead() {
    String lastReadTimestamp = null;
    for (ChatMessage message : messages) {
      if (message.markAsRead()) {
        lastReadTimestamp = message.getTimestamp();
      }
    }
    chatReadPosition.setLastReadTimestamp(lastReadTimestamp);
  }

  private void scrollToLastMessage() {
    if (!messages.isEmpty()) {
      scrollToPosition(messages.size() - 1);
    }
  }

  /**
   * The display name the client gave in its metadata, or null when it gave none or has left.
   */
  private String getDisplayName(String clientId) {
    Client client = ClientStore.get().getClient(clientId);
    return client == null || client.getMetadata() == null
           ? null
           : client.getMetadata().getDisplayName();
  }

  /**
   * For example "12:34" in local time; empty when the timestamp is missing or not ISO 8601.
   */
  private String formatTime(String timestamp) {
    String time = "";
    if (timestamp != null) {
      try {
        time = ISODateTimeFormat.dateTimeParser()
                                .parseDateTime(timestamp)
                                .toString(DateTimeFormat.forPattern("HH:mm"));
      } catch (IllegalArgumentException e) {
        time = "";
      }
    }
    return time;
  }

  /**
   * The header line: sender name and time, for example "Anna 12:34", or only the time.
   */
  private String getHeader(ChatMessage message) {
    String displayName = getDisplayName(message.getSenderId());
    String time = formatTime(message.getTimestamp());
    return TextUtils.isEmpty(displayName) ? time : displayName + "  " + time;
  }

  /**
   * The peers whose last read message is this one, for example "✓ Anna, Bob"; null when none.
   */
  private String getReadByText(ChatMessage message) {
    HashSet<String> readers = peerReadStates.getClientsForTimestamp(message.getTimestamp());
    if (readers == null || readers.isEmpty()) {
      return null;
    }
    List<String> names = new ArrayList<>();
    for (String clientId : readers) {
      String displayName = getDisplayName(clientId);
      names.add(TextUtils.isEmpty(displayName)
                ? getContext().getString(R.string.display_name_someone)
                : displayName);
    }
    return READ_MARK + TextUtils.join(", ", names);
  }

  private int dpToPx(int dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        getResources().getDisplayMetrics());
  }

  private class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new MessageViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
      holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
      return messages.size();
    }
  }

  /**
   * One message: the snapshot sent with it on the left; header, text and read state on the right.
   */
  private class MessageViewHolder extends RecyclerView.ViewHolder {
    private final CircleImageView avatar;
    private final TextView header;
    private final TextView text;
    private final TextView readBy;

    MessageViewHolder(Context context) {
      super(new LinearLayout(context));
      LinearLayout row = (LinearLayout) itemView;
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      int spacing = dpToPx(SPACING_DP);
      row.setPadding(spacing, spacing, spacing, spacing);

      int avatarSize = dpToPx(AVATAR_SIZE_DP);
      avatar = new CircleImageView(context);
      LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
      avatarParams.rightMargin = spacing;
      row.addView(avatar, avatarParams);

      LinearLayout content = new LinearLayout(context);
      content.setOrientation(LinearLayout.VERTICAL);
      row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      header = new TextView(context);
      header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      header.setTypeface(Typeface.DEFAULT_BOLD);
      content.addView(header);

      text = new TextView(context);
      text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      content.addView(text);

      readBy = new TextView(context);
      readBy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      content.addView(readBy);
    }

    void bind(ChatMessage message) {
      Bitmap snapshot = message.getAvatar();
      if (snapshot == null) {
        avatar.setImageResource(R.drawable.placeholder_avatar);
      } else {
        avatar.setImageBitmap(snapshot);
      }
      header.setText(getHeader(message));
      text.setText(message.getText());

      String readByText = getReadByText(message);
      readBy.setText(readByText);
      readBy.setVisibility(readByText == null ? View.GONE : View.VISIBLE);
    }
  }
}
