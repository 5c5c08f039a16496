/*
 * Runs when the meter-expiry alarm broadcast arrives and posts a notification that opens
 * MainMenuActivity when tapped. The stored notify time picks the ticker text. The notification id
 * is fixed, so each new alarm replaces a notification still on screen.
 */
package com.jalneren.carparkerlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.io.IOException;

/**
 * A receiver that shows the meter expiry notification
 *
 */
public class MeterExpireNotification extends BroadcastReceiver {

	NotificationManager nm;
	@Override		
	public void onReceive(Context context, Intent intent) {
			
			this.nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
			NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.ab_icon;
			CharSequence tickerText = (context.getResources().getString(R.string.meterservice_warncrawl));
			long when = System.currentTimeMillis();
			   
			Notification notification = new Notification(icon, tickerText, when);
			
			
			Intent notificationIntent = new Intent(context, MainMenuActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			DataBaseHelper myDbHelper = new DataBaseHelper(context);
			// Stays 0 when there is no notify value or an IOException occurs, which selects the
			// "expired" text.
			int intTimeToNotify = 0;
			try {
				myDbHelper.createDataBase();
				myDbHelper.openDataBase();
				//Open database and see if there is a notify value
				if(myDbHelper.hasNotifyValue()){
					 intTimeToNotify = myDbHelper.getNotifyTime();
				}
				myDbHelper.close();
			} catch (IOException ioe) {
				
			}
			//N.B. we are now using the Notification.Builder class
			Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(false);
            // 0 gives the expired text, 15 and 10 give their own texts, and any other value, such
            // as 5 or 30, falls through to the five-minute text.
            if(intTimeToNotify==0){
                
                builder.setTicker(context.getResources().getString(R.string.meterservice_expired));
            }else{
                if(intTimeToNotify==15){
                    builder.setTicker(context.getResources().getString(R.string.meterservice_expire15));
                }else if(intTimeToNotify==10){
                    builder.setTicker(context.getResources().getString(R.string.meterservice_expire10));
                }else{
                    builder.setTicker(context.getResources().getString(R.string.meterservice_expire5));
                }
                
            }
            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            // Overrides the earlier false, so tapping the notification dismisses it.
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ab_icon);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(contentIntent);
            // Blinks the LED blue, one second on and one second off, on devices that support
            // lights.
            builder.setLights(Color.BLUE, 1000, 1000);
            builder.build();
            Notification n = builder.getNotification();
            
			// Id 1 is reused on every broadcast, so a new alert replaces the previous one rather
			// than stacking.
			mNM.notify(1, n);
		}
}
