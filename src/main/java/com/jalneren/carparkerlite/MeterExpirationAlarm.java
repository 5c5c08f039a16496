package com.jalneren.carparkerlite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A class for scheduling the meter expiry notification
 *
 */
public class MeterExpirationAlarm {

	Context context;
	AlarmManager am;
	
	public MeterExpirationAlarm(Context context){
		this.context = context;
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Sets the alarm for the next notification time stored in the database
	 */
	public void setAlarm(){
		//Just in case, lets unset the current alarm
		clearAlarms();
		
		//Setup the MeterExpireNotification receiver
		Intent intent = new Intent(context, MeterExpireNotification.class);
		// Same target class and request code 0 as in clearAlarms, so the two PendingIntents match
		// and cancel removes this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
        try{
        	DataBaseHelper myDbHelper = new DataBaseHelper(context);
        	// Creates the database if it does not exist yet, so opening does not fail on a fresh
        	// install.
        	myDbHelper.createDataBase();
        	myDbHelper.openDataBase();
        	try{
	         //Get next notification time
        	if(myDbHelper.hasNotifyValue()){
	        	Long nextTime = myDbHelper.getNextNotification();
	        	 //If there is a next notification
	        	 if(nextTime >0){
	        		
	        		 // The time is wall-clock milliseconds, and the device is woken to deliver it.
	        		 am.set(AlarmManager.RTC_WAKEUP, nextTime, sender);
	        	
	        	 }
	        	 Log.v("DB Time", String.valueOf(nextTime));
	        	 Log.v("Real Time", String.valueOf(System.currentTimeMillis()));
        	}
        }catch (Exception e){
        	
        }
        	// Any exception leaves the alarm cleared and not rescheduled.
        	myDbHelper.close();
        }catch(Exception e){
        	
        }
	}
	
	/**
	 * Clear any alarms that the app may have set.
	 */
	private void clearAlarms(){
		//Setup the MeterExpireNotification receiver
		Intent intent = new Intent(context, MeterExpireNotification.class);
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		am.cancel(sender);
	}
	
}
