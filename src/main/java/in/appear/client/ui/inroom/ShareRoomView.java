/*
 * Shows an invite panel whose button sends a share intent for the current room. show() schedules a
 * fade-in two seconds later, and hide() cancels that or fades the panel out. A Handler queues
 * showRunnable, and isWaitingToShow stops a second one being queued. Both fade animations share
 * one listener that flips visibility when they end. If hide() has set animationCleared, the
 * listener forces INVISIBLE instead. The button reads roomName at click time, so setRoomName must
 * be called before the user can tap.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import in.appear.client.R;
import in.appear.client.notifications.ShareIntent;
import in.appear.client.ui.util.RoomName;

public class ShareRoomView extends LinearLayout {

    /**
     * Milliseconds between a show() call and the start of the fade-in.
     */
    private final int showAnimationDelay = 2000;
    private Button inviteButton;
    private RoomName roomName;
    /**
     * True from the moment show() posts showRunnable until it runs or hide() removes it.
     */
    private boolean isWaitingToShow;
    /**
     * Set by hide() when the panel is not visible, so an end callback that follows
     * clearAnimation() forces INVISIBLE instead of toggling the panel to VISIBLE.
     */
    private boolean animationCleared;
    private Handler showHandler;
    private Context context;

    private Animation showAnimation;
    private Animation hideAnimation;
    private Animation buttonAnimation;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the looper of the thread that built this view, because init() creates the
            // Handler without a looper argument.
            ShareRoomView.this.startAnimation(showAnimation);
            inviteButton.startAnimation(buttonAnimation);
            isWaitingToShow = false;
        }
    };

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A cleared hide wins over the toggle, so an interrupted fade cannot leave the panel
            // showing.
            if (animationCleared) {
                animationCleared = false;
                ShareRoomView.this.setVisibility(INVISIBLE);
            } else {
                // toggle visibility once a fade animation has ended
                int visibility = (ShareRoomView.this.getVisibility() != View.VISIBLE) ? VISIBLE : INVISIBLE;
                ShareRoomView.this.setVisibility(visibility);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    private final OnClickListener inviteListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShareIntent(roomName).post(context);
        }
    };

    public ShareRoomView(Context context) {
        super(context);
        init(context);
    }

    public ShareRoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShareRoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareRoomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Attaching to this view makes the inflated layout its children, so the findViewById call
        // below can find the button.
        LayoutInflater.from(context).inflate(R.layout.share_room_view, this, true);
        showHandler = new Handler();

        showAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        buttonAnimation = AnimationUtils.loadAnimation(context, R.anim.button_attention);

        // Only the two fades get the listener; the button's attention animation ending never
        // changes visibility.
        showAnimation.setAnimationListener(animationListener);
        hideAnimation.setAnimationListener(animationListener);

        inviteButton = (Button) findViewById(R.id.btn_invite);
        inviteButton.setOnClickListener(inviteListener);
    }

    public void setRoomName(RoomName roomName) {
        this.roomName = roomName;
    }

    public void show() {
        // Example: two show() calls 500 ms apart queue only one runnable, and the panel fades in
        // once, 2000 ms after the first call.
        if (!isWaitingToShow && getVisibility() != View.VISIBLE) {
            isWaitingToShow = true;
            animationCleared = false;
            showHandler.postDelayed(showRunnable, showAnimationDelay);
        }
    }

    public void hide() {
        // The pending show is removed first, so a queued fade-in cannot run after the panel has
        // been hidden.
        showHandler.removeCallbacks(showRunnable);
        isWaitingToShow = false;
        if (getVisibility() == View.VISIBLE) {
            // The listener sees VISIBLE when this fade ends and toggles the panel to INVISIBLE.
            this.startAnimation(hideAnimation);
        } else {
            animationCleared = true;
            this.clearAnimation();
        }
    }
}
