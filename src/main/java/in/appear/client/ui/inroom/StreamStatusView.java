/*
 * Shows an icon and caption for a stream's media state. With neither audio nor video it shows a
 * video-off notice. With audio but no video it shows an audio-only notice. In every other case it
 * hides. The two visible states are posted to the UI thread through
 * ApplicationContext.runOnUiThread. hide() sets visibility directly on the calling thread.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import in.appear.client.R;
import in.appear.client.ui.util.TextAwesome;
import in.appear.client.util.ApplicationContext;

import me.grantland.widget.AutofitTextView;

public class StreamStatusView extends LinearLayout {

    private TextAwesome icon;
    private AutofitTextView description;

    public StreamStatusView(Context context) {
        super(context);
        init(context);
    }

    public StreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StreamStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StreamStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view, so the two findViewById calls below find its icon
        // and caption.
        LayoutInflater.from(context).inflate(R.layout.stream_status_view, this, true);
        icon = (TextAwesome) findViewById(R.id.stream_status__icon);
        description = (AutofitTextView) findViewById(R.id.stream_status__text);
    }

    /**
     * Examples: (false, false) shows video off, (true, false) shows audio only, and (false, true)
     * or (true, true) hides the view.
     */
    public void show(boolean hasAudio, boolean hasVideo) {
        if (!hasAudio && !hasVideo) {
            showVideoOff();
        } else if (hasAudio && !hasVideo) {
            showAudioOnly();
        } else {
            hide();
        }
    }

    private void showVideoOff() {
        ApplicationContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon is set as text from a string resource, and the caption comes from a
                // second resource.
                StreamStatusView.this.icon.setText(R.string.fa_eye_slash);
                StreamStatusView.this.description.setText(R.string.stream_status__video_off);
                StreamStatusView.this.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAudioOnly() {
        ApplicationContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same steps as the video-off case, with the audio-only icon and caption.
                StreamStatusView.this.icon.setText(R.string.fa_volume_up);
                StreamStatusView.this.description.setText(R.string.stream_status__audio_only);
                StreamStatusView.this.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hide() {
        // INVISIBLE keeps the view's space in its parent's layout, unlike GONE.
        setVisibility(INVISIBLE);
    }
}
