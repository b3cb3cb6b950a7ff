/*
 * Row that shows one client's display name and avatar. Every constructor inflates
 * client_metadata_view and caches the two child views, and setClientMetadata fills them from a
 * ClientMetadata model. The avatar image is fetched from a URL by Picasso inside a Runnable handed
 * to ApplicationContext.runOnUiThread.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import in.appear.client.R;
import in.appear.client.model.ClientMetadata;
import in.appear.client.util.ApplicationContext;

import me.grantland.widget.AutofitTextView;

public class ClientMetadataView extends LinearLayout {

    private CircleImageView avatar;
    private AutofitTextView displayName;

    public ClientMetadataView(final Context context) {
        super(context);
        init(context);
    }

    public ClientMetadataView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClientMetadataView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Lollipop-only constructor matching the four-argument LinearLayout form.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClientMetadataView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Initialize the view.
     *
     * This is called inside all of the constructors so it does not matter what constructor you call to create a ClientMetadataView
     */
    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.client_metadata_view, this, true);
        displayName = (AutofitTextView) findViewById(R.id.client_metadata__display_name);
        avatar = (CircleImageView) findViewById(R.id.client_metadata__avatar);
    }

    /**
     * A null argument leaves the previous name and avatar in place instead of clearing them.
     */
    public void setClientMetadata(final ClientMetadata clientMetadata) {
        if (clientMetadata != null) {
            displayName.setText(clientMetadata.getDisplayName());
            loadClientAvatar(clientMetadata.getAvatarUrl());
        }
    }

    /**
     * A null or empty URL skips loading, so any earlier avatar image stays. The Picasso load is
     * wrapped in a Runnable for ApplicationContext.runOnUiThread and uses the application context,
     * not this view's.
     */
    private void loadClientAvatar(final String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            ApplicationContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Picasso.with(ApplicationContext.get())
                        .load(avatarUrl)
                        .into(avatar);
                }
            });
        }
    }

}
