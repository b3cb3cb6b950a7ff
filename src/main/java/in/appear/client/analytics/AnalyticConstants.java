/*
 * Collects the fixed strings that name Google Analytics event categories, actions and labels, plus
 * keys for custom tracker properties. AIAnalytics pairs one category with one action for each
 * event and may add a label or a value string as the event label. The property keys go to
 * GoogleAnalyticsClient.setProperty.
 */
package in.appear.client.analytics;

public class AnalyticConstants {

	// Categories
	public static final String CATEGORY__APP_STATE = "App state";
	/**
	 * Category for room access, conversation start and timing, leaving, media toggles and received
	 * stickers.
	 */
	public static final String CATEGORY__ROOM = "Room";
	public static final String CATEGORY__CHAT = "Chat";
	public static final String CATEGORY__NOTIFICATION = "Notification";
	public static final String CATEGORY__FOLLOWING = "Following";
	public static final String CATEGORY__ENTERTAINMENT = "Entertainment button";
	public static final String CATEGORY__FAQ = "FAQ";

	// Actions
	public static final String ACTION__APP_STARTED = "App started";
	public static final String ACTION__APP_ENTERED_BACKGROUND = "App entered background";
	public static final String ACTION__APP_BECAME_ACTIVE = "App became active";
	public static final String ACTION__ROOM_JOINED = "Joined room";
	public static final String ACTION__ROOM_LEFT = "Left conversation";
	public static final String ACTION__ROOM_FULL = "Access denied: Room is full";
	public static final String ACTION__ROOM_LOCKED = "Access denied: Room is locked";
	public static final String ACTION__IN_A_CONVERSATION = "In a conversation";
	public static final String ACTION__MINUTE_ELAPSED = "Minute elapsed";
	public static final String ACTION__TOGGLED_MICROPHONE = "Toggled microphone";
	public static final String ACTION__TOGGLED_CAMERA = "Toggled camera";
	public static final String ACTION__MESSAGE_SENT = "Message sent";
	/**
	 * Sent with LABEL__PREVIEW when a chat message toast is shown.
	 */
	public static final String ACTION__DISPLAYED_CHAT_MESSAGE = "Displayed chat message";
	public static final String ACTION__HISTORY_OPENED = "History opened";
	public static final String ACTION__HISTORY_CLOSED = "History closed";
	public static final String ACTION__OPENED_NOTIFICATION= "Opened notification";
	public static final String ACTION__MUTED_NOTIFICATIONS = "Muted notifications";
	public static final String ACTION__FOLLOW_ROOM_STATE_CHANGED = "Follow room state changed";
	public static final String ACTION__ALLOW_FOLLOWING_FOR_ROOM_STATE = "Allow following for room state changed";
	public static final String ACTION__OPENED_ENTERTAINMENT_MENU = "Opened entertainment menu";
	public static final String ACTION__RECEIVED_VIDEO_STICKER = "Received video sticker";
	public static final String ACTION__SENT_VIDEO_STICKER = "Sent video sticker";
	public static final String ACTION__FAQ_BUTTON_CLICKED = "FAQ Button Clicked";

	// Labels
	public static final String LABEL__NEW_FOLLOWER = "New follower";
	public static final String LABEL__CHAT = "Chat";
	public static final String LABEL__PREVIEW = "preview";
	/**
	 * Label for chat history that is opened or closed through the toggle button.
	 */
	public static final String LABEL__TOGGLE_BUTTON_CLICK = "toggle button click";
	public static final String LABEL__NEW_CLIENT = "New client";
	public static final String LABEL__BROADCASTING = "Broadcasting";
	public static final String LABEL__ENABLED = "Enabled";
	public static final String LABEL__DISABLED = "Disabled";

	// Values
	public static final String VALUE__ENABLED = "Enabled";
	/**
	 * Together with VALUE__ENABLED, this is used as the label of microphone and camera toggle
	 * events.
	 */
	public static final String VALUE__DISABLED = "Disabled";

	// Custom Properties
	public static final String PROPERTY__BUILD_SHA = "Build SHA";
	/**
	 * Both property keys are set once at startup, with the build's git SHA and build time.
	 */
	public static final String PROPERTY__BUILD_TIME = "Build Time";
}
