/*
 * Shows one participant's video tile: it inflates the tile layout and keeps the renderer plus
 * overlays for a muted microphone, a muted speaker, a bad connection, typing, client metadata,
 * stickers and a debug stats panel. Callers push state through setters, and updateStreamStatus
 * combines the audio flag, the video flag and whether metadata is present to pick between the
 * metadata overlay and the status overlay. The bad-connection indicator fades in after a delay
 * through a Handler and an animation listener, and hiding it cancels that path. A long press on
 * the renderer posts a client action menu event once a client id is set.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import in.appear.client.R;
import in.appear.client.debug.ui.PeerStatsView;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.ClientActionMenuTriggeredEvent;
import in.appear.client.model.ClientMetadata;
import in.appear.client.model.VideoSticker;
import in.appear.client.stream.AISurfaceViewRenderer;
import in.appear.client.util.ApplicationContext;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.StatsReport;

public class StreamView extends FrameLayout {

    private AISurfaceViewRenderer glView;
    private ImageView microphoneOff;
    private ImageView speakerOff;
    private Handler animationHandler;
    private Animation fadeInAnimation;
    private View badConnectionView;
    /**
     * Set when the bad-connection indicator is hidden, and read and cleared in onAnimationEnd, so
     * a fade that ends afterwards hides the indicator instead of showing it.
     */
    private boolean forceBadConnectionToBeHidden;
    private StreamStatusView streamStatus;
    private PeerStatsView peerStatsView;
    private View typingIndicator;
    private ClientMetadataView metadataView;
    /**
     * True only when the last metadata set had a non-null display name; this decides which overlay
     * updateStreamStatus drives.
     */
    private boolean hasClientMetadata = false;
    private boolean isAudioEnabled = true;
    private boolean isVideoEnabled = true;
    /**
     * Stays null until setClientId is called, and while it is null long presses are not consumed.
     */
    private String clientId;
    private MediaStream mediaStream;
    private VideoStickerView videoStickerView;

    public StreamView(Context context) {
        super(context);
        initView(context);
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StreamView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * All four constructors call this. In the layout editor only the layout is inflated, and the
     * child references, animation and handler stay unset.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.stream_view, this, true);

        if(!isInEditMode()) {
            streamStatus = (StreamStatusView) findViewById(R.id.stream_view__status);
            microphoneOff = (ImageView) findViewById(R.id.stream_view__microphone_off);
            speakerOff = (ImageView) findViewById(R.id.stream_view__speaker_off);
            glView = (AISurfaceViewRenderer) findViewById(R.id.stream_view__gl_view);
            videoStickerView = (VideoStickerView) findViewById(R.id.stream_view__sticker_view);
            badConnectionView = findViewById(R.id.stream_view__bad_connection);
            typingIndicator = findViewById(R.id.stream_view__typing_indicator);
            metadataView = (ClientMetadataView) findViewById(R.id.stream_view__client_metadata);

            fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            fadeInAnimation.setAnimationListener(fadeAnimationListener);
            animationHandler = new Handler();
            // The stats panel is added after inflation, so as the last FrameLayout child it is
            // drawn above the video and the other overlays.
            addPeerStatsView(context);
            addLongPressMenu();
        }
    }

    private void addLongPressMenu() {
        glView.setLongClickable(true);
        glView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled, so no menu is requested for a
                // tile without a client.
                if (clientId == null) return false;

                EventBus.get().post(new ClientActionMenuTriggeredEvent(clientId));
                return true;
            }
        });
    }

    /**
     * Replaces the long-press menu with a plain click listener. Nothing in this class installs the
     * menu again afterwards.
     */
    public void addClickListener(View.OnClickListener onClickListener) {
        glView.setLongClickable(false);
        glView.setOnLongClickListener(null);
        glView.setClickable(true);
        glView.setOnClickListener(onClickListener);
    }

    public AISurfaceViewRenderer getGlView() {
        return glView;
    }

    public void setAudioEnabled(boolean isAudioEnabled) {
        this.isAudioEnabled = isAudioEnabled;
        microphoneOff.setVisibility(isAudioEnabled ? GONE : VISIBLE);
        updateStreamStatus();
    }

    public void setCameraEnabled(boolean isCameraEnabled) {
        this.isVideoEnabled = isCameraEnabled;
        updateStreamStatus();
    }

    /**
     * Example: with metadata that has a name and video off, the metadata view is VISIBLE and the
     * status view is GONE. With video on, the metadata view becomes INVISIBLE, which keeps its
     * layout space. Without metadata, both flags go to the status view.
     */
    private void updateStreamStatus() {
        if(hasClientMetadata) {
            int visibility = isVideoEnabled ? INVISIBLE : VISIBLE;
            metadataView.setVisibility(visibility);
            streamStatus.setVisibility(GONE);
        } else {
            streamStatus.show(isAudioEnabled, isVideoEnabled);
        }
    }

    /**
     * After this, getGlView returns null and setRemoteAudioTrackEnabled does nothing, because the
     * stream reference is dropped.
     */
    public void dispose() {
        glView.release();
        glView = null;
        mediaStream = null;
    }

    private final Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (forceBadConnectionToBeHidden){
                forceBadConnectionToBeHidden = false;
                badConnectionView.setVisibility(INVISIBLE);
            } else {
                badConnectionView.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * Posted with a delay by setBadConnectionVisibility. It starts the fade, whose listener then
     * sets the final visibility.
     */
    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            badConnectionView.startAnimation(fadeInAnimation);
        }
    };

    public void showSticker(VideoSticker videoSticker) {
        videoStickerView.showSticker(videoSticker);
    }

    /**
     * Only VISIBLE starts the delayed path: after 2000 ms the fade runs and its end shows the
     * indicator. Any other value removes the pending runnable, clears a running fade, applies the
     * visibility at once and sets the flag, so a fade that ends later does not show the indicator
     * again.
     */
    public void setBadConnectionVisibility(int visibility) {
        if(visibility == VISIBLE) {
            int timeout = 2000;
            animationHandler.postDelayed(fadeRunnable, timeout);
        } else {
            animationHandler.removeCallbacks(fadeRunnable);
            forceBadConnectionToBeHidden = true;
            badConnectionView.clearAnimation();
            badConnectionView.setVisibility(visibility);
        }
    }

    public void setTypingIndicatorVisibility(int visibility) {
        typingIndicator.setVisibility(visibility);
    }

    public void setClientMetadata(ClientMetadata clientMetadata) {
        metadataView.setClientMetadata(clientMetadata);
        // The metadata view receives the object even when it is null, but the overlay switch only
        // counts metadata that has a display name.
        hasClientMetadata = clientMetadata != null && clientMetadata.getDisplayName() != null;
        updateStreamStatus();
    }

    private void addPeerStatsView(Context context) {
        peerStatsView = new PeerStatsView(context);
        // The panel wraps its content and is pinned to the top-start corner.
        addView(peerStatsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
    }

    /**
     * Reports may arrive off the UI thread, so the panel update is posted to it. peerStatsView is
     * null only when initView ran in edit mode.
     */
    public void updateStatsReport(final StatsReport[] reports) {
        if (peerStatsView != null) {
            ApplicationContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peerStatsView.updateEncoderStatistics(reports);
                }
            });
        }
    }

    /**
     * Only the first audio track of the stream is toggled. With no stream, no track list or an
     * empty list, neither the track nor the speaker icon changes.
     */
    public void setRemoteAudioTrackEnabled(boolean isEnabled) {
        if (mediaStream != null && mediaStream.audioTracks != null) {
            AudioTrack remoteAudioTrack = mediaStream.audioTracks.peekFirst();
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(isEnabled);
                speakerOff.setVisibility(isEnabled ? GONE : VISIBLE);
            }
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Must be called before setRemoteAudioTrackEnabled can have any effect.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }
}
