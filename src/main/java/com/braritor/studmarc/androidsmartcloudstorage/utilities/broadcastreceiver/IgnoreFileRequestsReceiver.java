/*
 * Handles a broadcast by dismissing the notification with id 2003 and then clearing the requested
 * mark on every sync row that currently has it. It uses SyncData.getRequestedPaths and
 * setAsRequested.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braritor.studmarc.androidsmartcloudstorage.utilities.SyncData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Notification;

import java.util.ArrayList;

public class IgnoreFileRequestsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Removes the visible file requests notification
        Notification notification = new Notification(context, 2003);
        notification.cancel();

        // Set all requested to not requested
        SyncData syncData = new SyncData(context);
        // Only rows whose is_requested is exactly 1 are listed, in ascending path order.
        ArrayList<String> requestedPaths = syncData.getRequestedPaths();
        for (String path : requestedPaths) {
            // Passing false writes 0 without the dummy file check, so each listed row ends up
            // unrequested.
            syncData.setAsRequested(path, false);
        }
    }
}
