/*
 * Acts as the Application object and as the app-wide analytics front. On process start it sets up
 * the shared context, the Google Analytics client, the base service and Joda-Time, then records a
 * start event and the build properties. Each public send method maps one app event to a category,
 * an action and an optional label, and forwards it to GoogleAnalyticsClient. Two flags keep state
 * between calls: inBackground pairs background and became-active events, and inAConversation pairs
 * a conversation start with the leave, driving the ConversationTimer that reports each elapsed
 * minute back here.
 */
package in.appear.client.analytics;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import in.appear.client.BaseService;
import in.appear.client.BuildConfig;
import in.appear.client.backend.socket.incoming.IncomingRoomJoinedEvent;
import in.appear.client.util.ApplicationContext;

import net.danlew.android.joda.JodaTimeAndroid;

public class AIAnalytics extends Application {

	/**
	 * Set when the UI is hidden and cleared on resume, so applicationResumed reports only a return
	 * from the background, not every resume.
	 */
	private boolean inBackground = false;
	/**
	 * True from the first sendInAConversation until the next sendLeftRoom; it stops the minute
	 * timer from being started twice.
	 */
	private boolean inAConversation = false;

	private final GoogleAnalyticsClient googleAnalyticsClient;
	private final ConversationTimer conversationTimer;

	/**
	 * Takes the collaborators from the caller so other clients or timers can be passed in; the
	 * platform instantiates the Application through the no-argument form below.
	 */
	public AIAnalytics(GoogleAnalyticsClient googleAnalyticsClient, ConversationTimer conversationTimer) {
		this.googleAnalyticsClient = googleAnalyticsClient;
		this.conversationTimer = conversationTimer;
	}

	public AIAnalytics() {
		// ConversationTimer builds its Handler here, so the Handler binds to the looper of the
		// thread that constructs the Application.
		this(new GoogleAnalyticsClient(), new ConversationTimer());
	}

	/**
	 * Called when the appear.in app starts, even from the background
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Setup must finish before the startup events, because the client has no tracker until
		// init runs and any sends before that are dropped.
		init();
		sendStartupAnalytics();
	}

	private void init() {
		// Runs first because GoogleAnalyticsClient.init reads the context through
		// ApplicationContext.
		initApplicationContext();
		initGoogleAnalyticsClient();
		initBaseService();
		initJodaTime();
	}

	private void initJodaTime() {
		JodaTimeAndroid.init(this);
	}

	private void initBaseService() {
		Intent intent = new Intent(this, BaseService.class);
		// Started on each process start; BaseService hides the in-room notification when the task
		// is removed.
		startService(intent);
	}

	private void initGoogleAnalyticsClient() {
		googleAnalyticsClient.init();
	}

	private void sendStartupAnalytics() {
		sendAppStarted();
		// The build SHA and time are set on the tracker after the start event is sent, so they go
		// with later hits rather than with that event.
		sendBuildProperties();
	}

	private void initApplicationContext() {
		ApplicationContext.init(this);
	}

	/**
	 * For our purposes (and GA), when an app is trimmed we can safely consider it to have entered the background.
	 */
	@Override
	public void onTrimMemory(int level) {
		// Only TRIM_MEMORY_UI_HIDDEN counts, and other trim levels pass straight to the
		// superclass. Each UI-hidden callback sends the event again, even when the app is already
		// marked as in the background.
		if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			sendAppEnteredBackground();
		}
		super.onTrimMemory(level);
	}

	public void applicationResumed() {
		// Without a prior background event this does nothing, so a resume right after a fresh
		// start sends no became-active event.
		if(inBackground) {
			sendAppBecameActive();
		}
	}

	private void sendAppStarted() {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__APP_STATE,
		    AnalyticConstants.ACTION__APP_STARTED);
	}

	private void sendBuildProperties() {
		googleAnalyticsClient.setProperty(AnalyticConstants.PROPERTY__BUILD_SHA, BuildConfig.GIT_SHA);
		googleAnalyticsClient.setProperty(AnalyticConstants.PROPERTY__BUILD_TIME, BuildConfig.BUILD_TIME);
	}

	private void sendAppEnteredBackground() {
		inBackground = true;
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__APP_STATE,
		    AnalyticConstants.ACTION__APP_ENTERED_BACKGROUND);
	}

	private void sendAppBecameActive() {
		inBackground = false;
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__APP_STATE,
		    AnalyticConstants.ACTION__APP_BECAME_ACTIVE);
	}

	public void sendRoomJoined(IncomingRoomJoinedEvent roomJoinedEvent) {
		// The label starts empty. If roomName() throws a NullPointerException, including when
		// roomJoinedEvent itself is null, the event is still sent with that empty label.
		String roomName = "";
		try {
			roomName = roomJoinedEvent.roomName();
		} catch (NullPointerException e) {}
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ROOM,
				AnalyticConstants.ACTION__ROOM_JOINED,
				roomName);
	}

	public void sendSetLock(boolean isLocked) {
		// NOT IMPLEMENTED
	}

	public void sendRoomLocked(String name) {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ROOM,
				AnalyticConstants.ACTION__ROOM_LOCKED,
				name);
	}

	public void sendRoomFull(String roomName) {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ROOM,
				AnalyticConstants.ACTION__ROOM_FULL,
				roomName);
	}

	public void sendLeftRoom() {
		// Resets the flag and stops the timer unconditionally, so calling this outside a
		// conversation still sends a left event and leaves the timer idle.
		inAConversation = false;
		conversationTimer.stop();
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__ROOM,
		    AnalyticConstants.ACTION__ROOM_LEFT);
	}

	public void sendInAConversation() {
		// Only the first call per conversation starts the timer and sends the event, and repeats
		// are ignored until sendLeftRoom. Example: three calls and then a leave give one start
		// event, one timer chain and one left event.
		if(!inAConversation) {
			inAConversation = true;
			conversationTimer.start();
			googleAnalyticsClient.sendEvent(
					AnalyticConstants.CATEGORY__ROOM,
					AnalyticConstants.ACTION__IN_A_CONVERSATION);
		}
	}

	/**
	 * Called by ConversationTimer once per minute while a conversation is active.
	 */
	public void sendMinuteElapsed() {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__ROOM,
		    AnalyticConstants.ACTION__MINUTE_ELAPSED);
	}

	public void sendToggledMicrophone(boolean enabled) {
		// The flag becomes the label: true gives VALUE__ENABLED and false gives VALUE__DISABLED.
		String state = enabled ? AnalyticConstants.VALUE__ENABLED : AnalyticConstants.VALUE__DISABLED;
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__ROOM,
		    AnalyticConstants.ACTION__TOGGLED_MICROPHONE,
		    state);
	}

	public void sendToggledCamera(boolean enabled) {
		String state = enabled ? AnalyticConstants.VALUE__ENABLED : AnalyticConstants.VALUE__DISABLED;
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__ROOM,
		    AnalyticConstants.ACTION__TOGGLED_CAMERA,
		    state);
	}

	public void sendReceivedVideoSticker(String stickerId) {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ROOM,
				AnalyticConstants.ACTION__RECEIVED_VIDEO_STICKER,
				stickerId);
	}

	public void sendChatMessageSent() {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__CHAT,
		    AnalyticConstants.ACTION__MESSAGE_SENT);
	}

	public void sendDisplayedChatMessageToast() {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__CHAT,
		    AnalyticConstants.ACTION__DISPLAYED_CHAT_MESSAGE,
		    AnalyticConstants.LABEL__PREVIEW);
	}

	public void sendToggledChatWithButton(boolean opened) {
		// Opening and closing are sent as different actions but share the toggle-button label.
		String action = opened ?
			AnalyticConstants.ACTION__HISTORY_OPENED :
			AnalyticConstants.ACTION__HISTORY_CLOSED;
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__CHAT,
		    action,
		    AnalyticConstants.LABEL__TOGGLE_BUTTON_CLICK);
	}

	public void sendOpenedNotification(String notificationSlug) {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__NOTIFICATION,
		    AnalyticConstants.ACTION__OPENED_NOTIFICATION,
		    notificationSlug);
	}

	public void sendMutedNotifications() {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__NOTIFICATION,
				AnalyticConstants.ACTION__MUTED_NOTIFICATIONS);
	}

	public void sendFollowRoomState(String tag) {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__FOLLOWING,
		    AnalyticConstants.ACTION__FOLLOW_ROOM_STATE_CHANGED,
		    tag);
	}

	public void sendAllowFollowingForRoomState(String tag) {
		googleAnalyticsClient.sendEvent(
		    AnalyticConstants.CATEGORY__FOLLOWING,
		    AnalyticConstants.ACTION__ALLOW_FOLLOWING_FOR_ROOM_STATE,
		    tag);
	}

	public void sendOpenedEntertainmentModal() {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ENTERTAINMENT, AnalyticConstants.ACTION__OPENED_ENTERTAINMENT_MENU);
	}

	public void sendSentVideoSticker(String stickerId) {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__ENTERTAINMENT,
				AnalyticConstants.ACTION__SENT_VIDEO_STICKER,
				stickerId);
	}

	public void sendFaqButtonClicked() {
		googleAnalyticsClient.sendEvent(
				AnalyticConstants.CATEGORY__FAQ,
				AnalyticConstants.ACTION__FAQ_BUTTON_CLICKED);
	}
}
