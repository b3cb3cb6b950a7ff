/*
 * Banner that lets the user admit or turn away people knocking on the room, one at a time. Knock
 * and knocker-left events arrive over the event bus, which the view joins on creation and leaves
 * on detach; they feed a KnockerQueue whose current entry is the one shown. Accept or reject sends
 * the decision for that current knocker over the signalling connection, advances the queue and
 * redraws, hiding the view when no current knocker remains.
 */
package in.appear.client.ui.inroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;

import in.appear.client.R;
import in.appear.client.backend.AppearInBackend;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.KnockerLeftEvent;
import in.appear.client.eventbus.events.RoomKnockedEvent;
import in.appear.client.model.Knocker;
import in.appear.client.ui.util.KnockerQueue;

public class KnockerView extends LinearLayout {

    private ImageView knockerImageView;
    private Button btnAcceptKnock;
    private Button btnRejectKnock;
    /**
     * Shared by all handlers; getCurrent is the knocker on screen and the one accept or reject
     * acts on.
     */
    private final KnockerQueue knockerQueue = new KnockerQueue();

    public KnockerView(final Context context) {
        super(context);
        init(context);
    }

    public KnockerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KnockerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KnockerView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.knocker_view, this, true);
        knockerImageView = (ImageView) findViewById(R.id.in_room__img_knocker);
        btnAcceptKnock = (Button) findViewById(R.id.in_room__btn_accept_knock);
        btnRejectKnock = (Button) findViewById(R.id.in_room__btn_reject_knock);
        setupButtonListeners();
        // Every constructor runs init, so each instance registers here and is paired with the
        // unregister in onDetachedFromWindow.
        EventBus.get().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves its window when the room screen is destroyed; the bus lets go of it then.
        EventBus.safeUnregister(this);
        super.onDetachedFromWindow();
    }

    private void setupButtonListeners() {
        btnAcceptKnock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision is sent for the current knocker before advancing, so these two
                // calls must stay in this order.
                AppearInBackend.getSignallingServerConnection().acceptKnocker(knockerQueue.getCurrent());
                showNextKnocker();
            }
        });
        btnRejectKnock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppearInBackend.getSignallingServerConnection().rejectKnocker(knockerQueue.getCurrent());
                showNextKnocker();
            }
        });
    }

    private void showNextKnocker() {
        knockerQueue.setNextKnocker();
        updateKnockerView();
    }

    /**
     * With no current knocker the whole view is hidden; otherwise the knocker's image is shown.
     */
    private void updateKnockerView() {
        Knocker knocker = knockerQueue.getCurrent();
        if (knocker == null) {
            setVisibility(GONE);
        } else {
            knockerImageView.setImageBitmap(knocker.getImage());
            setVisibility(VISIBLE);
        }
    }

    @Subscribe
    public void onRoomKnocked(RoomKnockedEvent event) {
        if (event != null && event.getKnocker() != null) {
            knockerQueue.add(event.getKnocker());
            // Identity check: the view is redrawn only when the added knocker became current;
            // otherwise the knocker already shown stays on screen.
            if (knockerQueue.getCurrent() == event.getKnocker()) { // the new knocker is now the current one
                updateKnockerView();
            }
        }
    }

    @Subscribe
    public void onKnockerLeft(KnockerLeftEvent event) {
        if (event != null && event.getClientId() != null) {
            // The Knocker is built from the client id only to match queue entries through equals;
            // the current one is read before removal so it can be compared afterwards.
            Knocker leftKnocker = new Knocker(event.getClientId());
            Knocker currentKnocker = knockerQueue.getCurrent();
            knockerQueue.remove(leftKnocker);
            if (currentKnocker != null && currentKnocker.equals(leftKnocker)) { // we removed the current knocker
                updateKnockerView();
            }
        }
    }
}
