/*
 * Builds its whole view tree in code: a vertical scroll view holding one sideways-scrolling row
 * per sticker category. show() starts an authenticated fetch of the user's stickers until one
 * succeeds, makes the sheet visible with a slide-up animation and reports the opening to
 * analytics. A successful response replaces all rows; a tap on a sticker posts a
 * StickerClickedEvent, records it in analytics and dismisses the sheet.
 */
package in.appear.client.ui.inroom.entertainment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import in.appear.client.backend.http.AuthenticatedApiClient;
import in.appear.client.eventbus.EventBus;
import in.appear.client.eventbus.events.StickerClickedEvent;
import in.appear.client.model.StickerCategories;
import in.appear.client.model.StickerCategory;
import in.appear.client.model.VideoSticker;
import in.appear.client.model.deviceCredentials.DeviceCredentials;
import in.appear.client.util.ApplicationContext;
import in.appear.client.util.LogUtil;
import in.appear.client.util.UserDefaults;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sticker picker that slides up over the room. It lists the user's sticker categories, one row
 * each, headed by the category icon and followed by the category's stickers. Tapping a sticker
 * sends it to the room and closes the sheet. Hidden until show() is called.
 */
public class EntertainmentBottomSheet extends LinearLayout {

    /**
     * Milliseconds, as setDuration takes them.
     */
    private static final int SLIDE_ANIMATION_LENGTH = 200;
    /**
     * The sizes below are in dp and turned into pixels with dpToPx when each view is built.
     */
    private static final int CATEGORY_ICON_SIZE_DP = 32;
    private static final int STICKER_PREVIEW_SIZE_DP = 64;
    private static final int STICKER_WIDTH_DP = 80;
    private static final int SPACING_DP = 8;

    /**
     * Holds one row per category; showCategories empties and refills it.
     */
    private LinearLayout categoriesContainer;
    /**
     * Set only after a response has been parsed, so each show() fetches again until then.
     */
    private boolean hasLoadedStickers;

    public EntertainmentBottomSheet(Context context) {
        super(context);
        init(context);
    }

    public EntertainmentBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EntertainmentBottomSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EntertainmentBottomSheet(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable so that taps on the sheet do not reach the room view below it.
        setClickable(true);
        // Starts hidden; show() is the only place here that makes it visible.
        setVisibility(GONE);

        ScrollView scrollView = new ScrollView(context);
        categoriesContainer = new LinearLayout(context);
        categoriesContainer.setOrientation(VERTICAL);
        int spacing = dpToPx(SPACING_DP);
        categoriesContainer.setPadding(spacing, spacing, spacing, spacing);
        scrollView.addView(categoriesContainer);
        // The scroll view lets a long list of categories scroll vertically inside the sheet.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The stickers are fetched on the first show; a failed fetch is tried again on the next one.
     */
    public void show() {
        if (!hasLoadedStickers) {
            loadStickers();
        }
        // Made visible before the animation starts, so the slide is drawn.
        setVisibility(VISIBLE);
        startAnimation(createSlideUpAnimation());
        ApplicationContext.getAnalytics().sendOpenedEntertainmentModal();
    }

    public boolean isShowing() {
        // Reads only the visibility, so it is already true while the sheet is still sliding in.
        return getVisibility() == VISIBLE;
    }

    public void dismiss() {
        // Stops a running slide so the sheet disappears at once.
        clearAnimation();
        setVisibility(GONE);
    }

    private Animation createSlideUpAnimation() {
        // X stays put while Y goes from one full own height down to 0; a 300 px tall sheet starts
        // 300 px below its place and rises over 200 ms.
        Animation slideUpAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideUpAnimation.setDuration(SLIDE_ANIMATION_LENGTH);
        return slideUpAnimation;
    }

    private void loadStickers() {
        DeviceCredentials deviceCredentials = UserDefaults.getDeviceCredentials();
        // Without stored credentials no request is made and the sheet stays empty.
        if (deviceCredentials == null) {
            LogUtil.error(getClass(), "DeviceCredentials is null");
        } else {
            // A new client is made for each fetch, with the credentials read at that moment.
            AuthenticatedApiClient apiClient = new AuthenticatedApiClient(deviceCredentials);
            apiClient.getUserStickers(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    StickerCategories stickerCategories =
                            new Gson().fromJson(response.toString(), StickerCategories.class);
                    // Gson leaves the list null when the JSON lacks it, which shows as no
                    // categories.
                    ArrayList<StickerCategory> categories = stickerCategories.getAll();
                    // The list is handed on even when empty, which clears any rows shown before.
                    showCategories(categories == null ? new ArrayList<StickerCategory>() : categories);
                    hasLoadedStickers = true;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Nothing changes on error: rows already shown stay and the next show() tries
                    // again.
                    LogUtil.error(getClass(), "getUserStickers API call returned an error.");
                }
            });
        }
    }

    private void showCategories(ArrayList<StickerCategory> categories) {
        // Emptied first so a second successful load does not repeat the rows.
        categoriesContainer.removeAllViews();
        for (StickerCategory category : categories) {
            categoriesContainer.addView(createCategoryRow(category));
        }
    }

    private View createCategoryRow(StickerCategory category) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        int iconSize = dpToPx(CATEGORY_ICON_SIZE_DP);
        ImageView categoryIcon = new ImageView(context);
        // Picasso loads the icon in the background into a view that already has its final size.
        Picasso.with(context).load(category.getIconUrl()).into(categoryIcon);
        row.addView(categoryIcon, new LayoutParams(iconSize, iconSize));

        ArrayList<VideoSticker> stickers = category.getStickers();
        // A category without a sticker list still gets a row, holding only its icon.
        if (stickers != null) {
            for (VideoSticker sticker : stickers) {
                row.addView(createStickerView(sticker));
            }
        }

        // Each row scrolls sideways on its own, inside the vertical scroll of the sheet.
        HorizontalScrollView rowScrollView = new HorizontalScrollView(context);
        rowScrollView.addView(row);
        return rowScrollView;
    }

    /**
     * The preview image above the sticker's description.
     */
    private View createStickerView(final VideoSticker sticker) {
        Context context = getContext();
        LinearLayout stickerView = new LinearLayout(context);
        stickerView.setOrientation(VERTICAL);
        stickerView.setGravity(Gravity.CENTER_HORIZONTAL);
        int spacing = dpToPx(SPACING_DP);
        stickerView.setPadding(spacing, spacing, spacing, spacing);
        // The description doubles as the accessibility label of the whole sticker.
        stickerView.setContentDescription(sticker.getDescription());

        int previewSize = dpToPx(STICKER_PREVIEW_SIZE_DP);
        ImageView preview = new ImageView(context);
        Picasso.with(context).load(sticker.getPreviewUrl()).into(preview);
        stickerView.addView(preview, new LayoutParams(previewSize, previewSize));

        TextView description = new TextView(context);
        description.setText(sticker.getDescription());
        description.setTextColor(Color.DKGRAY);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        description.setGravity(Gravity.CENTER_HORIZONTAL);
        // With a fixed 80 dp width and at most two lines, every sticker column has the same width
        // whatever its text.
        description.setMaxLines(2);
        stickerView.addView(description,
                new LayoutParams(dpToPx(STICKER_WIDTH_DP), LayoutParams.WRAP_CONTENT));

        // The listener keeps the sticker it was built for, so a tap sends that sticker.
        stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSticker(sticker);
            }
        });
        return stickerView;
    }

    /**
     * SocketIoClient sends the sticker to the room; the sheet closes so the sticker can be seen.
     */
    private void sendSticker(VideoSticker sticker) {
        // The event is posted before the sheet is dismissed.
        EventBus.get().post(new StickerClickedEvent(sticker));
        ApplicationContext.getAnalytics().sendSentVideoSticker(sticker.getStickerId());
        dismiss();
    }

    /**
     * Truncates toward zero: 8 dp at density 1.5 gives 12 px, and at density 1.33 gives 10.64,
     * which becomes 10 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
