package in.appear.client;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import in.appear.client.notifications.NotificationsManager;

/**
 * Base Service that will handle app wide service cleanup
 */
public class BaseService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only ever started, from AIAnalytics.
		return null;
	}

	/**
	 * onTaskRemoved exists from API 14 and is delivered only while this service is running.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		//remove notification asap so it doesn't linger after the app has been destroyed
		NotificationsManager.getInstance().hideInRoomNotification();
	}
}
