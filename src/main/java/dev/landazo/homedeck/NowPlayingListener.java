package dev.landazo.homedeck;

import android.service.notification.NotificationListenerService;

/**
 * A notification-listener service whose grant entitles the app to read
 * the active media sessions.
 */
public class NowPlayingListener extends NotificationListenerService {
}
