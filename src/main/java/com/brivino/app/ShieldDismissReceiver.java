/*
 * Forwards the broadcast's binding and ticket extras to ShieldPush.enqueue with a true flag, and
 * does nothing else.
 */
package com.brivino.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ShieldDismissReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        ShieldPush.enqueue(context, intent.getStringExtra("binding"), intent.getStringExtra("ticket"), true);
    }
}
