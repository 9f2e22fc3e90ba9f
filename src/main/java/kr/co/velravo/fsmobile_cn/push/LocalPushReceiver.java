/*
 * Turns each received broadcast into a status-bar notification whose text is the intent's msg
 * extra and whose tap reopens IntroActivity.
 */
package kr.co.velravo.fsmobile_cn.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.co.velravo.fsmobile_cn.IntroActivity;
import kr.co.velravo.fsmobile_cn.R;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

public class LocalPushReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		// This is null when the intent carries no extras, and in.getString below would then throw.
		Bundle in = intent.getExtras();
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, IntroActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	       
	    Notification notification = new Notification(R.drawable.ic_launcher, "", System.currentTimeMillis());
	    notification.defaults = Notification.DEFAULT_VIBRATE;
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	        
	    notification.setLatestEventInfo(context, "", in.getString("msg"), contentIntent);
	        
	    // Pre-increment gives each notification a fresh id, 11 for the first after start, so
	    // earlier notifications stay rather than being replaced.
	    notificationManager.notify(++publicDefine.UniqueID, notification);
	}

}
