/*
 * Subscribes to a per-driver Pusher channel, named from the driver id stored in shared
 * preferences, and forwards each "book" event's payload to a callback. The constructor only sets
 * up the subscription. ConnectPusher must then be called to start receiving events, and
 * DisConnectPusher stops them.
 */
package com.ralvatra.driver.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvatra.driver.R;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

public class PusherClass {
    public interface OnReceivePusher {
        void onPusherReceived(String jsonData);
    }
    OnReceivePusher onReceivePusher;
    private SharedPreferences pref;
    Pusher pusher = null;
    public PusherClass(Activity context,OnReceivePusher onReceivePusher){
        this.onReceivePusher = onReceivePusher;
        pref = context.getSharedPreferences("driver_app",Context.MODE_PRIVATE);
        // If no id is stored, the empty default makes the channel name just "driver_".
        String driver_id  = pref.getString("driver_id","");
        Log.e("in", "driver_" + driver_id);
        pusher = new Pusher(context.getResources().getString(R.string.API_KEY));
        Channel channel = pusher.subscribe("driver_" + driver_id);
        channel.bind("book", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channelName, String eventName, final String data) {
                // The data string is passed on unparsed, so the listener receives the JSON text
                // exactly as sent.
                PusherClass.this.onReceivePusher.onPusherReceived(data);
            }
        });
    }
    public void ConnectPusher(){
        if(pusher!=null){
            pusher.connect();
        }
    }

    public void DisConnectPusher(){
        if(pusher!=null){
            pusher.disconnect();
        }
    }
}
