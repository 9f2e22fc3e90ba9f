/*
 * Handles incoming push messages from the GCM library: onMessage reads the msg, push_id and url
 * extras, saves them in PushDBTable, records the url in shared preferences, opens
 * GCMDailogActivity with the decoded text and posts a status-bar notification that reopens
 * IntroActivity with the same url. It then starts ProcessBadgeThread, which posts the api key,
 * comp_cd and stored user id to the badge endpoint off the main thread. The thread hands the reply
 * to ResultData, which broadcasts NEW_COUPON_CNT as a launcher badge count. The registration and
 * error callbacks only log.
 */
package kr.co.velravo.fsmobile_cn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.define.publicDefine;
import kr.co.velravo.fsmobile_cn.push.GCMDailogActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String tag = "GCMIntentService";
	/**
	 * Sender id passed to GCMBaseIntentService by the no-argument constructor, which Android uses
	 * when it creates the service.
	 */
	public static final String SEND_ID = "81378946971";

	/**
	 * Opened in onMessage for each message; helper is closed right after the insert.
	 */
	SQLiteDatabase db=null;
	cdiSqllite helper=null;
	
	public GCMIntentService(String SEND_ID) {
		super(SEND_ID);
	}

	public GCMIntentService() {
		this(SEND_ID); 
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(tag, "onError. errorId : " + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String result = null;
		
		// A new helper is built for every message, so no database connection is held between
		// messages.
		helper= new cdiSqllite(getBaseContext());
		
		Bundle b = intent.getExtras();
        Iterator<String> iterator = b.keySet().iterator();
        // Runs only when the message carries at least one extra; the msg, push_id and url keys are
        // then read directly.
        if (iterator.hasNext()) {

        	String msg = b.get("msg").toString();   // PUSH 발송 메세지
        	String id =  b.get("push_id").toString();  // 발송 ID
        	String open_url = b.get("url").toString(); // 발송 컨텐츠 고유값
        	
            try {

            	// Only the displayed text is URL-decoded, for example "a%20b" becomes "a b". A "%" that
            	// starts no escape, as in "50%", is shown as it is. The database row keeps the raw msg.
            	result = URLDecoder.decode(msg.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"UTF-8");
            	
            	// The insert binds its values as parameters, so quotes or other SQL characters in
            	// the raw message are stored as plain text.
            	db = helper.getWritableDatabase();
            	String insert = "insert into PushDBTable (push_msg, push_id, push_link) values (?,?,?);";
            	Log.d("DataBase Insert :", insert);
        		db.execSQL(insert, new Object[] {msg, id, open_url});
        		helper.close();
        		// Stores the url under PUSH_LINK in the SYSTEMINFO preferences, replacing the link
        		// from any earlier message.
        		setPushLinkInfo(open_url);
            
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
       
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // rather than an activity; SINGLE_TOP with CLEAR_TOP reuses an instance already on top
            // instead of stacking a new one.
            Intent gcmintent = new Intent(this, GCMDailogActivity.class);
            gcmintent.putExtra("MESSAGE", result);
            gcmintent.putExtra("OPENURL", open_url);
            gcmintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gcmintent);
         
           
            // The request code is the notification's id, so each notification keeps its own
            // PendingIntent and OPENURL.
            PendingIntent contentIntent = PendingIntent.getActivity(context, publicDefine.UniqueID + 1,
            	    new Intent(context, IntroActivity.class).putExtra("OPENURL", open_url)
            	    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      	    		PendingIntent.FLAG_UPDATE_CURRENT);

      	    NotificationManager notificationManager = (NotificationManager) context
      	    	    .getSystemService(NOTIFICATION_SERVICE);

      	    Notification notification = new Notification(R.drawable.ic_launcher, "",
      	    	  System.currentTimeMillis());
      	    // Vibrates on arrival, and AUTO_CANCEL removes the notification from the status bar
      	    // once it is tapped.
      	    notification.defaults = Notification.DEFAULT_VIBRATE;
      	    notification.flags = Notification.FLAG_AUTO_CANCEL;
      	    notification.setLatestEventInfo(context, "샘플앱", result,
      	    	    contentIntent);

      	    // 확인하지 않은 카운트를 어떻게 처리해야 할까??
      	    notificationManager.notify(++publicDefine.UniqueID, notification);
      	    
      	  // The badge request runs in an AsyncTask so the network call stays off the main thread;
      	  // its reply reaches ResultData back on the main thread.
      	  new ProcessBadgeThread().execute(null, null, null);
        }
        

	} 

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d(tag, "onRegistered. regId : " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(tag, "onUnregistered. regId : " + regId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(tag, "onRecoverableError. errorId : " + errorId);

		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Saved with commit, which writes synchronously before returning.
	 */
	public void setPushLinkInfo(String value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.PUSH_LINK, value);
		edit.commit();
	}
	

	/**
	 * 전체적인 흐름을 무시하고, 카운트를 표현한다.
	 * @param value
	 */
	public void ResultData(String value){
		// An empty reply from a failed request makes the JSONObject constructor throw; the
		// exception is caught and only printed, so no badge broadcast is sent.
		try{

			JSONObject root = new JSONObject(value);
			JSONObject resultStats = root.getJSONObject("resultStats");
			String status = (String)resultStats.get("resultCode");
			
			// The status check ignores case; for example
			// {"resultStats":{"resultCode":"ok","result":{"NEW_COUPON_CNT":"3"}}} broadcasts
			// badge_count 3 for IntroActivity.
			if (status.toUpperCase().equals("OK")) {
				JSONObject result = resultStats.getJSONObject("result");
				String count = result.getString("NEW_COUPON_CNT");
				
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count_package_name", getPackageName());
				intent.putExtra("badge_count_class_name", IntroActivity.class.getName());
				intent.putExtra("badge_count", Integer.valueOf(count));
				sendBroadcast(intent);
				
			}
					 
		}catch(Exception e){
			e.printStackTrace(); 
		}
	}
	
	/**
	 * 네트워크 사업자 국가코드가 450이면 1000, 아니면 2000을 반환한다.
	 * @return
	 */
	public String getCountryCode() {
		// Stays "" when the operator string is shorter than three characters; for "45005" the
		// first three digits are 450, giving "1000".
		String code="";
		
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();

		if (networkOperator != null && networkOperator.length() >= 3) {
			if (Integer.parseInt(networkOperator.substring(0,3)) == 450)
				code = "1000";
			else
				code = "2000";
		}	
		return code;
	}
	
	/**
	 * Falls back to "" when no user id has been stored, and that empty value is then sent as
	 * user_id.
	 */
	public String getUserID() {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.USER_ID, "");
	}
	
	/**
	 * An AsyncTask can be executed only once, so onMessage creates a fresh instance for each
	 * message.
	 */
	public class ProcessBadgeThread extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			return executeClient();
		}
		
		@Override
		protected void onPostExecute(String result) {			
			ResultData(result);
		}
		
		public String executeClient() {
			ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
			
			post.add(new BasicNameValuePair("api_key", publicDefine.APIKEY));
			post.add(new BasicNameValuePair("comp_cd", getCountryCode()));
			post.add(new BasicNameValuePair("user_id", getUserID()));
			
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();

			// Connecting and waiting for data each give up after 5000 ms; the IOException branch
			// then leaves pRtn as "".
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			HttpPost httpPost = new HttpPost(publicDefine.RootUrl+publicDefine.Badge);

			String pRtn = "";
			
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						post, "UTF-8");
				httpPost.setEntity(entity);
				
				// The whole response body is read as UTF-8 text.
				pRtn = EntityUtils.toString(client.execute(httpPost).getEntity(), "UTF-8");

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return pRtn;	
		}
	}
	
	
}
