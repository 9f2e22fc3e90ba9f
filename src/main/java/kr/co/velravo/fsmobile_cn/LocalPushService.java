/*
 * Polls the server for the user's pushes and passes each new one on, rearming its own alarm each
 * time it starts. onStartCommand arms the next alarm first, when push is on, then runs
 * executeClient off the main thread and stops itself with its startId once that work ends. The
 * push_id column of PushDBTable is the record of what was already delivered, and SharedPreferences
 * is shared with the rest of the app: USER_ID is read from it and PUSH_LINK is written to it.
 */
package kr.co.velravo.fsmobile_cn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.define.publicDefine;
import kr.co.velravo.fsmobile_cn.push.LocalPushReceiver;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 로컬 푸시 서비스. Each start asks RootUrl+unPushInfo for the user's pushes, stores each one not yet
 * in PushDBTable and hands its message to LocalPushReceiver. While PUSH_FLAG is "TRUE" an alarm
 * starts the service again after PUSH_REPEAT_INFO ms.
 */
public class LocalPushService extends Service {

	/**
	 * Built in onCreate, so it exists before any onStartCommand; executeClient uses it from the
	 * background thread.
	 */
	cdiSqllite helper = null;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound; null refuses binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new cdiSqllite(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		// The match is exact and case-sensitive; a missing key reads as "", so no alarm is set.
		// The alarm is armed before the fetch, so a failed request still leaves the next run
		// scheduled.
		if (pref.getString(publicDefine.PUSH_FLAG, "").equals("TRUE")) {
			// The request code and target are fixed and FLAG_UPDATE_CURRENT is used, so every
			// start yields the same PendingIntent and AlarmManager.set replaces the pending alarm
			// rather than adding one.
			PendingIntent pendingIntent = PendingIntent.getService(this, publicDefine.AlarmRequestCode, new Intent(this, LocalPushService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// This is a one-shot alarm; repetition comes from each run setting the next one. A
			// stored 3600000 fires an hour later, and a missing value falls back to one day.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pref.getLong(publicDefine.PUSH_REPEAT_INFO, AlarmManager.INTERVAL_DAY), pendingIntent);
		}

		// The HTTP call cannot run on the main thread; onPostExecute runs back on it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				executeClient(pref);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// stopSelf(startId) stops the service only if no later start has arrived, so
				// overlapping runs do not cut each other off.
				stopSelf(startId);
			}
		}.execute();
		// If the process is killed the service is not restarted; the alarm set above brings it
		// back.
		return START_NOT_STICKY;
	}

	// 서버에서 받지 않은 푸시 목록을 받아 새 항목을 저장하고 LocalPushReceiver 로 넘김
	private void executeClient(SharedPreferences pref) {
		ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
		post.add(new BasicNameValuePair("user_id", pref.getString(publicDefine.USER_ID, "")));
		post.add(new BasicNameValuePair("api_key", publicDefine.APIKEY));

		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Connecting and each read are limited to 5000 ms.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpPost httpPost = new HttpPost(publicDefine.RootUrl + publicDefine.unPushInfo);

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(post, HTTP.UTF_8));
			// Expects
			// {"resultStats":{"resultCode":...,"result":[{PUSH_ID,PUSH_MSG,PUSH_LINK},...]}}; a
			// missing key throws JSONException into the catch below.
			JSONObject resultStats = new JSONObject(EntityUtils.toString(client.execute(httpPost).getEntity(), HTTP.UTF_8)).getJSONObject("resultStats");
			// The result code is compared case-insensitively ("ok" passes); any other code ends
			// the run with nothing stored.
			if (!resultStats.getString("resultCode").toUpperCase().equals("OK"))
				return;

			JSONArray jarray = resultStats.getJSONArray("result");
			SQLiteDatabase db = helper.getWritableDatabase();
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject v1 = jarray.getJSONObject(i);
				String PUSH_LINK = v1.getString("PUSH_LINK");
				String PUSH_MSG = v1.getString("PUSH_MSG");
				String PUSH_ID = v1.getString("PUSH_ID");

				// A push_id already in the table is skipped, so repeated polls deliver each push
				// only once.
				Cursor result = db.rawQuery("select * from PushDBTable where push_id = ?;", new String[]{PUSH_ID});
				if (!result.moveToFirst()) {
					db.execSQL("insert into PushDBTable ( push_msg, push_id, push_link ) values(?,?,?);", new Object[]{PUSH_MSG, PUSH_ID, PUSH_LINK});
					// Each new push overwrites PUSH_LINK, so after a run it holds the link of the
					// last new entry in array order.
					pref.edit().putString(publicDefine.PUSH_LINK, PUSH_LINK).commit();
					sendBroadcast(new Intent(this, LocalPushReceiver.class).putExtra("msg", PUSH_MSG));
				}
				// The cursor is closed whether or not a row was found.
				result.close();
			}
		} catch (Exception e) {
			// Any network, JSON or SQL failure ends the loop here; pushes handled before it stay
			// stored.
			Log.d("LocalPushService", e.toString());
		}
	}
}
