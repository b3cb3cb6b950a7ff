/*
 * Shows the logged-in user's rooms as a titled vertical list, meant to sit inside a bottom sheet.
 * Every constructor inflates the layout, finds the title and list views, and builds an adapter
 * from the current LoggedInUser. Clicks on an item or on the title are forwarded to the single
 * OnRoomClickListener set by the owner; notifyDataSetChanged asks the adapter to refresh after the
 * user's room data changes.
 */
package in.appear.client.ui.roomentry;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.appear.client.R;
import in.appear.client.model.ListableRoom;
import in.appear.client.ui.util.RoomListAdapter;
import in.appear.client.user.LoggedInUser;

@SuppressLint("ViewConstructor")
public class RoomListView extends FrameLayout {

    /**
     * Callbacks for the owner: a tapped room, or a tap on the title bar.
     */
    public interface OnRoomClickListener {

        void onRoomClick(ListableRoom room);
        void onTitleClick();

    }

    /// Members

    private final Context       context;

    private RecyclerView        roomListView;
    private RoomListAdapter     adapter;
    private TextView            titleTextView;

    /**
     * Set through setListener; the click handlers read this field at click time.
     */
    private OnRoomClickListener listener;


    /// Constructor

    public RoomListView(final Context context) {

        super(context);
        this.context = context;

        this.init();
    }

    public RoomListView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

        this.init();
    }

    public RoomListView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;

        this.init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        this.init();
    }


    /// Initialization

    private void init() {

        // The view must be inflated first because initList uses the RecyclerView found there.
        this.initView();
        this.initList();
    }

    private void initView() {

        // Inflates into this FrameLayout, so the title and list become its children.
        inflate(this.context, R.layout.room_list_view, this);

        titleTextView = (TextView) this.findViewById(R.id.room_list_sheet_view__title);
        titleTextView.setText(this.context.getResources().getString(R.string.room_entry__your_rooms));

        this.roomListView = (RecyclerView) this.findViewById(R.id.room_list_view__list);
    }

    private void initList() {

        // The adapter is built from whatever LoggedInUser.get() returns at construction time.
        this.adapter = new RoomListAdapter(this.context, LoggedInUser.get());

        // Nested scrolling is turned off so the list does not drive the surrounding sheet's drag.
        this.roomListView.setNestedScrollingEnabled(false);
        this.roomListView.setHasFixedSize(false);
        this.roomListView.setLayoutManager(new LinearLayoutManager(this.context));
        this.roomListView.setAdapter(this.adapter);

        // Called during construction, when no listener is set yet, so nothing is attached until
        // setListener runs.
        this.attachListener();
    }


    /// Listener

    public void setListener(final OnRoomClickListener listener) {

        this.listener = listener;
        this.attachListener();
    }


    /// Helpers

    public int getTitleHeight() {

        return this.titleTextView.getMeasuredHeight();
    }


    /// Listener

    private void attachListener() {

        if(this.listener != null) {

            this.adapter.setOnItemClickListener(new RoomListAdapter.OnItemClickListener() {
                @Override public void onItemClick(ListableRoom item) {
                    listener.onRoomClick(item);
                }
            });
            this.titleTextView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onTitleClick();
                }
            });
        }
    }

    public void notifyDataSetChanged() {

        // Refreshes only once the adapter exists, which holds after construction.
        if(this.adapter != null) {

            this.adapter.refresh();
        }
    }
}
