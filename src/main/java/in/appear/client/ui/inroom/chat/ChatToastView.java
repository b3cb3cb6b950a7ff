/*
 * Shows incoming chat messages one at a time as a toast with an avatar and shortened text, queuing
 * later ones in arrival order. Showing a message starts flip-in and fade-in animations and
 * schedules a hide after a fixed delay, and hiding starts the reverse animations. The next queued
 * message appears only once no toast is shown and the text flip has ended, so the end of each
 * flip-out pulls the next message. The isShowingToast and isAnimating flags, shared with the
 * animation listeners, gate this cycle.
 */
package in.appear.client.ui.inroom.chat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import in.appear.client.R;
import in.appear.client.model.ChatMessage;
import in.appear.client.util.ApplicationContext;

import java.util.LinkedList;

public class ChatToastView extends LinearLayout {
  private LinkedList<ChatMessage> queuedMessages;
  private ChatMessage currentChatMessage;
  private boolean isShowingToast;
  private boolean isAnimating;

  private final Handler hideHandler = new Handler();
  private TextView messageText;
  private CircleImageView avatarView;
  private Animation flipInAnimation;
  private Animation flipOutAnimation;
  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;
  private boolean isFading;
  /**
   * Milliseconds a toast stays up before hideRunnable runs.
   */
  private final int toastShowDuration = 2500;

  public ChatToastView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ChatToastView(final Context context) {
    super(context);
    init();
  }

  public ChatToastView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.chat_toast_view, this);
    messageText = (TextView) findViewById(R.id.in_room__chat_message_toast);
    avatarView = (CircleImageView) findViewById(R.id.in_room__avatar);
    queuedMessages = new LinkedList<>();

    flipInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.flip_in);
    flipOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.flip_out);
    fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
    fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

    // The listener fields are initialised before the constructor body calls init, so they are
    // already non-null here; each flip and fade pair shares one listener.
    flipInAnimation.setAnimationListener(flipListener);
    flipOutAnimation.setAnimationListener(flipListener);
    fadeInAnimation.setAnimationListener(fadeListener);
    fadeOutAnimation.setAnimationListener(fadeListener);
  }

  public void clear() {
    // Cancelling the pending hide first stops it from later cutting short a message shown after
    // the clear.
    hideHandler.removeCallbacks(hideRunnable);
    queuedMessages.clear();
    clearCurrentMessage();
  }

  private final Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      clearCurrentMessage();
    }
  };

  private void clearCurrentMessage() {
    if (isShowingToast) {
      messageText.startAnimation(flipOutAnimation);
      avatarView.startAnimation(fadeOutAnimation);
      // Dropping the shown state before the flip-out ends lets the flip listener treat that end as
      // a hide and move on to the next message.
      currentChatMessage = null;
      isShowingToast = false;
    }
  }

  public void queueMessage(final ChatMessage message) {
    if (message != null && !message.isTombstone()) {
      queuedMessages.add(message);
      showMessageIfPossible();
    }
  }

  private void showMessageIfPossible() {
    // A message that arrives during a toast or a flip only waits in the queue; the flip listener
    // calls back here so the queue drains one message per cycle.
    if (!isShowingToast && !isAnimating) {
      if (queuedMessages.size() > 0) {
        currentChatMessage = queuedMessages.removeFirst();
        showMessage(currentChatMessage);
      }
    }
  }

  private void showMessage(final ChatMessage message) {
    isShowingToast = true;
    avatarView.setImageBitmap(message.getAvatar());
    avatarView.startAnimation(fadeInAnimation);
    messageText.setText(message.getShortenedText());
    messageText.startAnimation(flipInAnimation);
    ApplicationContext.getAnalytics().sendDisplayedChatMessageToast();
    startHideTimeout();
  }

  private void startHideTimeout() {
    // Each shown message schedules its own hide, and the runnable does nothing unless a toast is
    // showing.
    hideHandler.postDelayed(hideRunnable, toastShowDuration);
  }

  // Once the flip-out finishes, the next queued message (if any) is shown
  private final Animation.AnimationListener flipListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(final Animation animation) {
      isAnimating = true;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      isAnimating = false;
      // When a flip-in ends, the text stays visible; when a flip-out ends, the text is hidden and
      // the next queued message is tried.
      if (isShowingToast) {
        messageText.setVisibility(View.VISIBLE);
      } else {
        messageText.setVisibility(View.INVISIBLE);
        showMessageIfPossible();
      }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
  };

  private final Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(final Animation animation) {
      isFading = true;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
      isFading = false;
      // The avatar's visibility follows the same shown state, but the end of a fade never starts
      // the next message.
      if (isShowingToast) {
        avatarView.setVisibility(View.VISIBLE);
      } else {
        avatarView.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
  };

  /**
   * Returns null as soon as hiding starts or the view is cleared, even while the flip-out is still
   * playing.
   */
  public ChatMessage getShownChatMessage() {
    return currentChatMessage;
  }
}
