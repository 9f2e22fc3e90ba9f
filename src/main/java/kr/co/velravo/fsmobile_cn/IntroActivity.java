/*
 * Start-up screen that prepares device and user details and checks for an app update before
 * opening MainActivity. onCreate records the OPENURL extra, resolves the user id from preferences
 * or the TB_USER table, starts the local push service and schedules logoHandler after DELAY ms.
 * logoHandler runs registGCM on the main thread, which stores the phone number, MAC address and
 * SDK level in the SYSTEMINFO preferences and in publicDefine, then starts ProcessNetworkThread.
 * That task fetches version info and the push cycle in the background and saves the cycle. It
 * passes the version reply to ResultData, which either shows an update dialog or posts to
 * eventHandler to open MainActivity with the same OPENURL.
 */
package kr.co.velravo.fsmobile_cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.common.Util;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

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

public class IntroActivity extends Activity {

	/**
	 * Milliseconds between onCreate and the logoHandler call to registGCM, used in both the normal
	 * path and the error path.
	 */
	private final static int DELAY = 300;
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	
    static final String TAG = "GCM Demo";

    
	/**PUSH 메세지를 위한 URL을 가져오자.*/
	private String open_url="";

	/**
	 * Opened only when no user id is stored in preferences, so that it can be read from TB_USER.
	 */
	private SQLiteDatabase db=null;
    private cdiSqllite helper=null;

    /**
     * Application context, assigned in registGCM just before the network task starts.
     */
    Context context;
    String regid;
    AtomicInteger msgId = new AtomicInteger();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_intro);
		
		try{
			
			publicDefine.AppCheck = true;

			
			publicDefine.introcheck = true;
			
			helper = new cdiSqllite(this);
	        
	      // When launched from a push notification the intent carries OPENURL, which is kept in
	      // open_url and later passed on to MainActivity.
	      Intent intent = getIntent();
	      
	      if (intent.getExtras()!=null){
	    	  open_url = intent.getExtras().getString("OPENURL");
	      }
		 
	      publicDefine.USERID = getUserID();
	      
	      // An empty preference value falls back to the userid in the first TB_USER row; with no
	      // rows USERID stays "".
	      if (publicDefine.USERID.equals("")){
	    	
	    	  db = helper.getReadableDatabase();
		      String sql="select userid from TB_USER;";
		      Cursor result=db.rawQuery(sql, null);

		      if (result.moveToFirst()) {

		    	  publicDefine.USERID = result.getString(0);

		      }
		      
		      result.close();
	      }
	      
	      Log.d("+++++++++++++++++++++ Push 주기 시작 1", " ++++++++++++++++++++++");
		  
	      /**
	       * 로컬 푸시 서비스를 시작한다.
	       */
	      Intent serviceIntent = new Intent("kr.co.velravo.fsmobile_cn.LocalPushService").setPackage(getPackageName()); 
		  // setPackage keeps the lookup for this action inside this app's own package.
		  startService(serviceIntent); 
		  
		  // Posts to the main thread after DELAY ms; the catch schedules the same message, so a
		  // start-up error still reaches registGCM.
		  logoHandler.sendEmptyMessageDelayed(0, DELAY);
		}catch(Exception e) {
			ErrMessage("IntroActivity.Create 1", e.toString());
			// 오류가 나도 다음 단계로 넘어간다.
			logoHandler.sendEmptyMessageDelayed(0, DELAY);
		}
	}
  

    /**
     * Created on the main thread, so handleMessage and registGCM run there; any message triggers
     * registGCM whatever its what value.
     */
    public Handler logoHandler = new Handler() {
		public void handleMessage(Message msg) {
			registGCM();
		}
    };
    
    private void registGCM(){
		
    	/**
    	 * 전화번호 가져오기
    	 */
    	try{       
	    	
	    	TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	        // A null or empty number throws in the length or substring step; the catch only logs
	        // it, and the MAC step below still runs.
	        String PhoneNumber = mgr.getLine1Number();
	        publicDefine.tel = PhoneNumber;
	        
	        // An 11-character number is stored as it is; any other length drops its first three
	        // characters and gains a leading "0", so "+99" followed by ten digits is stored as "0"
	        // plus those ten digits.
	        if (PhoneNumber.length() == 11) {
		        	// Each value is written to preferences and then read back into publicDefine,
		        	// so both hold the same string.
		        	setTelInfo(PhoneNumber);
		        	publicDefine.USERTEL = getTelInfo();
	        } else {
	            	String newPhoneNumber = PhoneNumber.substring(3, PhoneNumber.length());
	            	setTelInfo("0" + newPhoneNumber);
	            	publicDefine.USERTEL = getTelInfo();
	        } 
	        
    	}catch(Exception e) {
    		ErrMessage("IntroActivity:registGCM:TEL", e.toString());
    	}
    	
		/**
		 * MAC주소 가져오기
		 */
    	try{
    	            WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
    	            WifiInfo info = manager.getConnectionInfo();
    	            String address = info.getMacAddress();
    	            setMACInfo(address);
    	            publicDefine.MACADDRESS = getMACInfo();
    	            
    	            /**
    	             * 운영체제 버전 추출
    	             */
    	            int sdkVersion = Build.VERSION.SDK_INT;
    	            // SDK_INT is stored as its decimal string, for example 19 becomes "19".
    	            setOSVersionInfo(String.valueOf(sdkVersion));
    	            publicDefine.OSVERSION = getOSVersionInfo();
    	            
    	            context = getApplicationContext();
					
    	            // Reached only when the MAC and SDK steps complete; if they throw, the catch
    	            // below logs and no network task is started.
    	            new ProcessNetworkThread().execute(null, null, null);
    	} catch(Exception e) {
			ErrMessage("IntroActivity:MAC:OSV:THREAD", e.toString());
    	}
      
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		Log.d("IntroActivity","onPostCreate");
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("IntroActivity","onStart");
		// Set again on every start, including returns from the background.
		publicDefine.AppCheck = true;


	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("IntroActivity","onRestart");

	}


	@Override
	protected void onStop() {
		super.onStop();
		Log.d("IntroActivity","onStop"); 

	}    
    
	@Override 
	protected void onPostResume() {
		super.onPostResume();
		Log.d("IntroActivity","onPostResume");

	}
    
    

	/**
	 * Returns the manifest versionCode; a missing package is rethrown as an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public void ResultData(String value){
		try{

			JSONObject root = new JSONObject(value);
			JSONObject resultStats = root.getJSONObject("resultStats");
			String status = (String)resultStats.get("resultCode");
			
			// Any resultCode other than "ok" moves on to MainActivity, as a failed request does.
			if (status.toUpperCase().equals("OK")) {
				JSONObject result = resultStats.getJSONObject("result");
				String OS_VERSION = result.getString("OS_VERSION");
				String MK_URL = result.getString("MK_URL");
				// Versions are compared as integers with the dots removed: a server "1.0.3"
				// becomes 103 and a current "1.0.2" becomes 102, and since 103 > 102 the update
				// dialog appears; an equal or lower value goes straight to MainActivity.
				String appVer = Util.getCurrentVersion(this);
				int newversion = Integer.valueOf(OS_VERSION.replace(".", ""));
				int cVersion = Integer.valueOf(appVer.replace(".", ""));
				
				if (newversion <= cVersion){
	        		Message msg = new Message();
	       			// A delay of 0 still posts through the message queue, so MainActivity opens
	       			// only after ResultData has returned.
	       			eventHandler.sendMessageDelayed(msg, 0);
	        	} else {
	        		// With setCancelable(false) the two buttons are the only way out: the positive
	        		// one opens MK_URL in a viewer and finishes without opening MainActivity, and
	        		// the negative one continues to MainActivity.
	        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("")
							.setMessage("应用程序升级了.移到应用程序市场吗? ")
							.setCancelable(false)
							.setPositiveButton("确定",
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										Uri iurl = Uri.parse(MK_URL); 
										intent.setData(iurl);
										startActivity(intent);	
										dialog.dismiss();
										finish();	
									}
								}
							)
							.setNegativeButton("关闭",
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int whichButton)
									{
										Message msg = new Message();
										eventHandler.sendMessageDelayed(msg, 0);
										dialog.cancel();
									}
								}
							);
					AlertDialog dialog = builder.create();
					dialog.show();
				}	
			} else {
				Message msg = new Message();
				eventHandler.sendMessageDelayed(msg, 0);
			}
			
		}catch(Exception e){
			
			// Parse failures, missing keys and non-numeric versions all land here and still move
			// on to MainActivity.
			ErrMessage("Intro:NetworkThread:ResultData", e.toString());

			//Intro 넘어가도록함.
			Message msg = new Message();
       		eventHandler.sendMessageDelayed(msg, 0);
		}
	}

	/**
	 * Stores the server's push cycle: {"resultStats":{"resultCode":"ok","result":{"PUSH_FLAG":"TRUE",
	 * "PUSH_START_INFO":…,"PUSH_REPEAT_INFO":…}}}. Any other reply leaves the stored cycle as it is.
	 */
	public void PushCycleData(String value){
		try{
			JSONObject resultStats = new JSONObject(value).getJSONObject("resultStats");
			if (resultStats.getString("resultCode").toUpperCase().equals("OK")) {
				JSONObject result = resultStats.getJSONObject("result");
				setPushFlagInfo(result.getString("PUSH_FLAG"));
				// getLong also accepts a numeric string; if a key is missing the remaining setters
				// are skipped, but values already committed stay saved.
				setPushStartInfo(result.getLong("PUSH_START_INFO"));
				setPushRepeatInfo(result.getLong("PUSH_REPEAT_INFO"));
			}
		}catch(Exception e){
			ErrMessage("Intro:NetworkThread:PushCycleData", e.toString());
		}
	}

	/**
	 * Runs two POST requests one after the other on a background thread; only the version reply
	 * reaches onPostExecute.
	 */
	public class ProcessNetworkThread extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			String content = executeClient();
			// Push 주기는 MainActivity 가 열리기 전에 저장한다.
			PushCycleData(executeClient(publicDefine.pushInterval, "user_id", publicDefine.USERID));
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so ResultData can show the dialog or post to eventHandler.
			ResultData(result);
		}
			
		public String executeClient() {
			// Version request, sending os_div_cd set to publicDefine.OS.
			return executeClient(publicDefine.VersionInfo, "os_div_cd", publicDefine.OS);
		}

		/**
		 * Posts name=value plus api_key as a UTF-8 form to RootUrl + page, with 5000 ms connect
		 * and read timeouts, and returns the body, or "" if the request fails.
		 */
		public String executeClient(String page, String name, String value) {
			ArrayList<NameValuePair> post = new ArrayList<NameValuePair>();
			post.add(new BasicNameValuePair(name, value));
			post.add(new BasicNameValuePair("api_key", publicDefine.APIKEY));

			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();

			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpPost httpPost = new HttpPost(publicDefine.RootUrl+page);
			String pRtn = "";
		
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					post, "UTF-8");
				httpPost.setEntity(entity);
				pRtn = EntityUtils.toString(client.execute(httpPost).getEntity(), "UTF-8");
			} catch (ClientProtocolException e) {
				// Only protocol errors go through ErrMessage; an IOException, including a timeout,
				// is only printed.
				ErrMessage("IntroActivity:ProcessNetworkThread", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return pRtn;
		}
	}   
    

    /**
     * Shared exit to MainActivity: CLEAR_TOP removes activities above an existing MainActivity,
     * finish() drops this screen from the back stack, and the zero transition skips the animation.
     */
    public Handler eventHandler = new Handler() {
 		public void handleMessage(Message msg) {
 				Intent intent = new Intent(IntroActivity.this, MainActivity.class);
 				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				intent.putExtra("OPENURL", open_url);
 				startActivity(intent);
 				finish();
 				overridePendingTransition(0,0);
 		}
    };
    
    /**
     * 유저 아이디 추출
     * @return
     */
    
    public String getUserID() {
    	// An empty string means no id has been saved, in which case onCreate reads TB_USER.
    	SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.USER_ID, "");
    }
       
    /**
	 * Tel Information Set
	 */
	 
	public void setTelInfo(String value) {
		// Every setter here writes to the SYSTEMINFO preferences file with commit, which blocks
		// until the value is written; registGCM reads each value straight back.
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.TEL_INFO, value);
		edit.commit();
	}
	 
	/**
	 * Tel Information Get
	 */
	 
	public String getTelInfo() {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.TEL_INFO, "");
	}
	
	/**
	 * Mac Information Set
	 */
	
	public void setMACInfo(String value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.MAC_INFO, value);
		edit.commit();
	}
	
	/**
	 * Mac Information Get
	 */
	
	public String getMACInfo() {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.MAC_INFO, "");
	}
	
	/**
	 * OS VERSION Set
	 */
	
	public void setOSVersionInfo(String value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.OS_VERSION, value);
		edit.commit();
	}
		
	/**
	 * OS VERSION Get
	 */
		
	public String getOSVersionInfo() {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.OS_VERSION, "");
	}
	
	/**
	 * Pin Code Set
	 */
	
	public void setPinInfo(String value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.PIN_CODE, value);
		edit.commit();
	}
	
	public void setPushFlagInfo(String value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(publicDefine.PUSH_FLAG, value);
		edit.commit();
	}

	/**
	 * Holds the long values that PushCycleData takes from the push cycle reply.
	 */
	public void setPushStartInfo(long value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(publicDefine.PUSH_START_INFO, value);
		edit.commit();
	}
	
	public void setPushRepeatInfo(long value) {
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(publicDefine.PUSH_REPEAT_INFO, value);
		edit.commit();
	}
	
	/**
	 * Logs at error level, using the caller's label as the tag.
	 */
	public void ErrMessage(String title, String message){
		Log.e(title, message);
	}
  
}
