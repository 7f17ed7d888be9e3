package com.ta.utilities;

import android.content.Intent;

// Interface provided to get GCM push Notification

public interface PushNotificationListenerInterface
{
    /**
     * Receives the intent carrying the GCM push notification data.
     */
    void onReceivedPushNotification(Intent pIntentData);
}
