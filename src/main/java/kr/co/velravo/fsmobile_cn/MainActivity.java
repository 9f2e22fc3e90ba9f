/*
 * Hosts a WebView front end for a remote server and bridges its pages to device features. onCreate
 * loads stored device details into publicDefine, which WebViewInit then POSTs to the start page.
 * Server pages trigger native actions by raising JavaScript alerts, such as gallery pick, QR scan,
 * date picker, upload or exit; results return to the page through javascript: URLs. A picked image
 * is copied to a temporary JPEG on a worker thread, reported through SendMessageHandler, uploaded
 * by FileUploaderTask, then deleted. An optional Timer polls the server for push items and raises
 * a notification for each new one.
 */
package kr.co.velravo.fsmobile_cn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.common.CustomDialog;
import kr.co.velravo.fsmobile_cn.common.CustomDialog2;
import kr.co.velravo.fsmobile_cn.common.CustomDialog4;
import kr.co.velravo.fsmobile_cn.common.CustomMultipartEntity;
import kr.co.velravo.fsmobile_cn.common.MyProgressDialog;
import kr.co.velravo.fsmobile_cn.common.Util;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Shared by the UI thread, the image worker thread and the upload and push tasks; most fields
	 * below carry state from one callback to a later one.
	 */
	Context context; 
	/**
	 * Opens the local SQLite store that holds the TB_USER and PushDBTable tables.
	 */
	cdiSqllite helper = null;
	SQLiteDatabase db = null;
	/**
	 * db is used by the push poll and db2 by the login alert and the push insert.
	 */
	SQLiteDatabase db2 = null;
	/**
	 * Built on the UI thread in onCreate, so messages from the image worker thread are handled on
	 * the main thread.
	 */
	Handler handle;
	
	private ImageView introView;
	private WebView mainView;
	private MyProgressDialog progressDialog;
	private TimerTask mTask;
	private Timer mTimer;
	/**
	 * Starts false, and the exit prompt on the main page appears only while it is false.
	 */
	private boolean exitFlag;
	/**
	 * Holds the gallery URI at first; ImageProcess then points it at the temporary JPEG that
	 * FileUploaderTask sends and fileRemove deletes.
	 */
	private Uri mImageCaptureUri;
	private File mImageCaptureFile;
	private File fileCacheItem;
	/**
	 * Set to the current time when the date picker opens with no date from the page; the listener
	 * uses its own parameters.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * Deep link from a push Intent, sent to the server as open_url.
	 */
	private String open_url = "";
	/**
	 * Optional key from a date request; sent back with the chosen date and then cleared.
	 */
	private String idx = "";
	/**
	 * Document key taken from an addFile request and sent as the doc_id form part on upload.
	 */
	private String doc_id = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
       
        //푸시로 부터..
        Intent intent = getIntent();
        // The Intent has extras only when launched with them, such as from a notification;
        // otherwise open_url stays empty.
        if(intent.getExtras() != null)
        	open_url = intent.getExtras().getString("OPENURL");
        
        introView = (ImageView) findViewById(R.id.introView);
        
        // The intro image is shown only on the first launch of the process; onPageFinished clears
        // introcheck after the first page loads.
        if(!publicDefine.introcheck){
        	introView.setVisibility(View.INVISIBLE);
        } else {
        	introView.setVisibility(View.VISIBLE);
       		introView.bringToFront();
        }
		publicDefine.AppCheck = true;
		helper = new cdiSqllite(this);
		
		// 각종 데이터 설정
		publicDefine.USERTEL =  getTelInfo();
		publicDefine.MACADDRESS = getMACInfo();
		publicDefine.OSVERSION = getOSVersionInfo();
		publicDefine.USERID = getUserID();
		publicDefine.PINCODE = getPinInfo();
		
		// 메시지 처리 핸들러
		handle = new SendMessageHandler();
		//WebView 생성
		WebViewInit();

		// Polling runs only when the stored flag is exactly "TRUE"; the first run waits
		// getPushStartInfo milliseconds, and each later run waits getPushRepeatInfo milliseconds.
		if(getPushFlagInfo().equals("TRUE")){
			long start = getPushStartInfo();
			long repeat = getPushRepeatInfo();
			
			mTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask.run executes on the Timer's thread, so each tick starts a new
					// AsyncTask that does the network call in the background.
					new ProcessPushThread().execute(null,null, null);
				}
			};
			
			mTimer = new Timer();
			mTimer.schedule(mTask, start, repeat);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)  {
        super.onPostCreate(savedInstanceState);
        Log.d("MainActivity","onPostCreate");
    }
    
    @Override
    protected void onStop()  {
        super.onStop();
        Log.d("MainActivity","onStop");
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		publicDefine.AppCheck = true;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer exists only if polling was turned on in onCreate.
        if(mTimer != null)
        	mTimer.cancel();
        Log.d("App Kill", "App Kill");
        Log.d("+++++++++++++++++++++ Push 주기 시작 1", " ++++++++++++++++++++++");
        // Setting the package makes the action Intent explicit to this app, so startService
        // accepts it.
        Intent i = new Intent("kr.co.velravo.fsmobile_cn.LocalPushService").setPackage(getPackageName());
    	startService(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	Log.d(" onKeyDown : URL",String.valueOf(mainView.getUrl()));
    	Log.d(" onKeyDown : URL",String.valueOf(mainView.getOriginalUrl()));
        // Only the back key is handled, and the method returns false for every key.
        if((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// 메인 페이지에서는 뒤로 가지 않고 종료 여부를 물음
        	if(String.valueOf(mainView.getUrl()).contains("main.do")){
	        	if(!exitFlag){
	        		CustomDialog dialog = new CustomDialog(this, "", "终止吗？", this);
	        		dialog.setCancelable(false);
	        		dialog.show();
	        	}
        	} else if(String.valueOf(mainView.getOriginalUrl()).contains("userInsertForm.do")){
        		CustomDialog dialog = new CustomDialog(this, "", "终止吗？", this);
        		dialog.setCancelable(false);
        		dialog.show();
        	} else {	
        		if(mainView.canGoBack())
        			mainView.goBack();
        		else {
        			CustomDialog dialog = new CustomDialog(this, "", "终止吗？", this);
            		dialog.setCancelable(false);
            		dialog.show();
        		}
        	}
        }
        return false;
    }
	
    private void WebViewInit(){
		mainView = (WebView)findViewById(R.id.mainWebView);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		mainView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mainView.getSettings().setJavaScriptEnabled(true);
		mainView.getSettings().setLoadsImagesAutomatically(true);
		mainView.getSettings().setLoadWithOverviewMode(true);
		mainView.getSettings().setUseWideViewPort(true);
		mainView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mainView.setScrollbarFadingEnabled(true);
		/* DEFAULT SETTING END*/	
		
		mainView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try{
					MimeTypeMap mtm = MimeTypeMap.getSingleton();

					DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
				    Uri downloadUri = Uri.parse(url);
				    
				    String fileName = downloadUri.getLastPathSegment();
				    
				    // Takes the name after the last "filename=". For example, 'attachment;
				    // filename="a.b.pdf"; x=1' gives 'a.b.pdf; x=1' once quotes are removed, and
				    // cutting at the last ';' leaves 'a.b.pdf'.
				    int pos = contentDisposition.toLowerCase().lastIndexOf("filename=");
				    
				    if(pos >=0){
				    	// The 9 is the length of "filename=". A null contentDisposition throws on
				    	// toLowerCase, the catch below swallows it, and nothing is queued.
				    	fileName = contentDisposition.substring(pos+9).replace("\"", "");
				    	pos = fileName.lastIndexOf(";");
				    	if ( pos > 0 ) {
				    		fileName = fileName.substring( 0, pos);
				    	}
				    }
				    
				    // Only the part before the first dot and the last extension are kept:
				    // 'a.b.pdf' is saved as 'a.pdf'. A name with no dot gets itself as the
				    // extension, so 'readme' becomes 'readme.readme'.
				    String[] filenames = fileName.split("\\.");
				    String ext = fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
				    // The MIME type comes from the extension, and the server's mimetype argument
				    // is replaced.
				    mimetype = mtm.getMimeTypeFromExtension(ext);    
				    
				    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
				    request.setTitle(filenames[0] + "." + ext);
				    request.setDescription(url);
				    request.setMimeType(mimetype);
				    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filenames[0] + "." + ext);
				    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				    downloadManager.enqueue(request);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		mainView.setWebViewClient(new WebViewClientClass());

		mainView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
				try {
					Log.d("ALERT", message + ", " + result + ")");
					
					// 앱 서버의 페이지만 명령을 쓸 수 있고, 다른 페이지의 alert 는 그대로 보여준다.
					if (!url.startsWith(publicDefine.RootUrl + "/")) {
						AlertDialog(message, result);
						return true;
					}
					
					//로그인 성공시 
					if (message.contains("USER_ID")) {
						// Login messages look like "USER_ID:abc". With nothing after the colon,
						// split returns one element and an empty id is stored.
						String Value[] = message.split(":");
						if(Value.length == 1)
							setUserID("");
						else
							setUserID(Value[1]);
							
						// 로그인 처리부분 
						// DB 처리 부분
						
						String sql="";
						String delete="";
						db2 = helper.getReadableDatabase();
						sql = "select userid from TB_USER;";
						Cursor results = db2.rawQuery(sql,null);
						// Both branches delete every row and insert one, so TB_USER always ends up
						// with a single row for the current id.
						if (results.moveToFirst()) {
							delete="delete from TB_USER;";
							db2.execSQL(delete);
	
							if(Value.length == 1)
								db2.execSQL("insert into TB_USER (userid) values('');");
							else 
								db2.execSQL("insert into TB_USER (userid) values(?);", new Object[]{Value[1]});
						} else {
							delete="delete from TB_USER;";
							db2.execSQL(delete);
							
							if(Value.length == 1)
								db2.execSQL("insert into TB_USER (userid) values('');");
							else 
								db2.execSQL("insert into TB_USER (userid) values(?);", new Object[]{Value[1]});
						}
						results.close();
						// Each handled command confirms the JsResult so the page's alert() call
						// returns.
						result.confirm();
						return true;
					} else if(message.contains("appClose")) {
						result.confirm();
						// Ends the whole process, not only this Activity.
						System.exit(0);
						return true;
					} else if(message.toUpperCase().contains("MK:")){
						// The check ignores case but the split does not. "MK:tel:123" gives
						// Value[1] = "tel:123", which opens in whatever app handles that URI.
						String Value[] = message.split("MK:");
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(Value[1]);
						
						intent.setData(uri);
						startActivity(intent);
						result.confirm();
						return true;
					} else if(message.contains("msg:")){
						// Commands look like "msg:NAME" or "msg:NAME:arg", so Value[1] is the
						// command name.
						String Value[] = message.split(":");
						
						if(Value[1].toUpperCase().equals("OPENQR")){
							Intent	intent	= new Intent(MainActivity.this,QrcodeActivity.class);
							// Request code 0 sends the scan result to onActivityResult.
							startActivityForResult(intent,0);
							result.confirm();
							return true;
						} else if(Value[1].contains("addFile")) {
							
							// "msg:addFile,D1" sets doc_id to D1. If there is no comma, or there
							// are extra commas, the previous doc_id is kept.
							if(Value[1].contains(",")){
								String tempdata[] = Value[1].split(",");
								
								if(tempdata.length == 2)
								doc_id = tempdata[1];
							}
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					        intent.setType("image/*");
					        // Request code 100 sends the picked image to onActivityResult and then
					        // to ImageProcess.
					        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 100);	
					        result.confirm();	
					        
							Log.d("겔러리 호출", "겔러리 호출");
							return true;
						} else if(Value[1].toUpperCase().equals("OPENDATEPICKER")) {
							
							// With no argument the picker opens on today. Otherwise the argument
							// is year.month.day with a 1-based month, optionally followed by
							// ",key"; month 3 opens the picker on index 2, and the key is kept in
							// idx.
							if(Value.length == 2){
								GregorianCalendar mCalendar = new GregorianCalendar();

								year = mCalendar.get(Calendar.YEAR);
								month = mCalendar.get(Calendar.MONTH);
								day = mCalendar.get(Calendar.DAY_OF_MONTH);
								hour = mCalendar.get(Calendar.HOUR_OF_DAY);
								minute = mCalendar.get(Calendar.MINUTE);

								DatePickerDialog dateDialog = new DatePickerDialog(MainActivity.this, dateSetListener, year, month, day);

								dateDialog.setCancelable(false);
								dateDialog.show();
							} else if(Value[2].contains(",")) {
								String temp2[] = Value[2].split(",");
								
								idx = temp2[1];
								String temp[] = temp2[0].split("\\.");
								DatePickerDialog dateDialog = new DatePickerDialog(MainActivity.this, dateSetListener, Integer.valueOf(temp[0]), Integer.valueOf(temp[1])-1, Integer.valueOf(temp[2]));
								
								dateDialog.setCancelable(false);
								dateDialog.show();
							} else {
								String temp[] = Value[2].split("\\.");
	
								DatePickerDialog dateDialog = new DatePickerDialog(MainActivity.this, dateSetListener, Integer.valueOf(temp[0]), Integer.valueOf(temp[1])-1, Integer.valueOf(temp[2]));
								
								dateDialog.setCancelable(false);
								dateDialog.show();
							}
							result.confirm();
							return true;
						} else if(Value[1].toUpperCase().equals("UPLOADFILE")){
							// Starts the multipart upload of the JPEG prepared by ImageProcess.
							formSubmit("upload",publicDefine.upLoadPage);
							result.confirm();
							return true;
						} else if(Value[1].toUpperCase().equals("INIT")){
							result.confirm();
							return true;
						} else if(Value[1].toUpperCase().equals("COUPON")){
							// Broadcasts a badge count of zero for IntroActivity through the
							// launcher badge action.
							Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE"); 
							intent.putExtra("badge_count_package_name", getPackageName()); 
							intent.putExtra("badge_count_class_name", IntroActivity.class.getName()); 
							intent.putExtra("badge_count", 0); 
							sendBroadcast(intent); 
														
							result.confirm();	
							return true;
						}
						// An unknown msg command returns false without confirming, so the WebView
						// handles the alert itself.
						return false;
					}else{
						AlertDialog(message, result);
						return true;
					}
				}catch(Exception e){
					e.printStackTrace();
					// On any failure the alert is confirmed so the page does not stay blocked, and
					// false is returned.
					result.confirm();
				}
				return false;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

				// Confirms are shown as a custom dialog that receives the JsResult, so the dialog
				// decides between confirm and cancel.
				CustomDialog dialog = new CustomDialog(MainActivity.this, "", message, result, "");
	    		dialog.setCancelable(false);
	    		dialog.show();
 
				return true;
			}  
		});
		
		String url = publicDefine.RootUrl + publicDefine.StartPage;
		String appVer = Util.getCurrentVersion(this);
		// Each value is URI-encoded, so an empty stored value is sent as an empty field rather
		// than breaking the form body.
		String postData = "user_id="+Uri.encode(publicDefine.USERID) + "&mobile="+Uri.encode(publicDefine.USERTEL)+"&os_div_cd="+Uri.encode(publicDefine.OS)+
			"&os_version="+Uri.encode(publicDefine.OSVERSION)+"&mac_address="+Uri.encode(publicDefine.MACADDRESS)+"&device_token="+Uri.encode(publicDefine.PINCODE) + "&api_key=" + Uri.encode(publicDefine.APIKEY) + "&app_curr_version=" + Uri.encode(appVer) +"&open_url=" + Uri.encode(open_url);
		Log.d("POST == > " , postData);
		mainView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
	}
    
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Formats as year.MM.dd with a 1-based, zero-padded month and day: picker month 2 and
			// day 5 give "….03.05".
			String msg = String.format("%d.%02d.%02d", year, monthOfYear + 1, dayOfMonth);
			if(idx.equals(""))
				mainView.loadUrl("javascript:fnSetDate('" + msg + "')");
			else{
				// idx is cleared after use, so the next plain date request calls fnSetDate with
				// one argument.
				mainView.loadUrl("javascript:fnSetDate('" + msg + "','" + jsString(idx) + "')");
				idx = "";
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		
		// Image decoding and file writing run on a new thread so the UI thread stays responsive;
		// ImageProcess reports back through the handler.
		if (requestCode == 100 && intent != null) {
			try{
		        Thread thread = new Thread(){
					@Override
					public void run() {
						//선택한 이미지를 별도 스레드에서 처리
						ImageProcess(intent);
					}
		        };
		        thread.start();
			}catch ( Exception ex ) {
		      ex.printStackTrace();
			}
		}
		
		// The scan result needs RESULT_OK; a cancelled scan sends nothing to the page.
		if(requestCode == 0 && resultCode == RESULT_OK){
			String content = intent.getStringExtra("SCAN_RESULT");
			mainView.loadUrl("javascript:fnSetCertBusiplcd('" + jsString(content) + "')");
		}		

		return;
	}
	
	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Covers control characters, both quote kinds, backslash, angle brackets, '%' and the
			// two Unicode line separators that end a JavaScript line.
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '%' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Runs on a worker thread, so it talks to the UI only through handle: message 100 shows the
	 * progress dialog and message 200 reports the file name and closes it.
	 */
	private void ImageProcess(Intent intent){
		try{
			handle.sendEmptyMessage(100);
			mImageCaptureUri = intent.getData();
			
	        String[] proj = { MediaStore.Images.Media.DATA };
			// The MediaStore DATA column gives the file path. When the query returns no cursor,
			// the URI's own path is used instead.
			Cursor actualImageCursor = managedQuery(mImageCaptureUri,proj,null,null,null);
			String filePath;
			String filename;
			
			if(actualImageCursor != null){
				actualImageCursor.moveToFirst();
				
		        filePath = actualImageCursor.getString(actualImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		        
		        String[] filenames = filePath.split("\\/");
		        // Keeps the base name before the first dot, so "/x/IMG_1.photo.jpg" gives "IMG_1";
		        // that becomes the name of the temporary JPEG.
		        filename = filenames[filenames.length-1].split("\\.")[0];
			} else {
				filePath = mImageCaptureUri.getPath();
		        
		        String[] filenames = filePath.split("\\/");
		        filename = filenames[filenames.length-1].split("\\.")[0];
			}
			
			mImageCaptureUri = intent.getData();
			mImageCaptureFile = new File(mImageCaptureUri.getPath());
			
			try {
				Bitmap selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageCaptureUri);
				
				if (!mImageCaptureFile.exists()) {
				    mImageCaptureFile.mkdirs();
				}

				// Makes sure the tmp folder and an empty file exist, and returns the relative path
				// tmp/<name>.jpg under external storage.
				String outpath = isFileExists( "tmp",filename+".jpg"); 
				fileCacheItem =  new File(Environment.getExternalStorageDirectory(),outpath);
				OutputStream out = null;
				
				try {
					fileCacheItem.createNewFile();
					out = new FileOutputStream(fileCacheItem);
					// Quality 100 re-encodes the decoded bitmap as JPEG at full quality, whatever
					// the source format was.
					selectedImage.compress(CompressFormat.JPEG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// From here on the upload sends the temporary copy, not the gallery original.
			mImageCaptureUri = Uri.fromFile(fileCacheItem);
			
			Log.d("file",filePath);
			
			String[] filenames = filePath.split("/");
			
			Message msg = new Message();
			msg.what = 200;
			
			Bundle bundle = new Bundle();
			// The page is shown the original file name with its extension, not the temporary
			// file's name.
			bundle.putCharSequence("FILENAME", filenames[filenames.length-1]);
			msg.setData(bundle);
			
			handle.sendMessage(msg);
		} catch(Exception e){
			e.printStackTrace();
			// 처리 실패: 파일 없이 진행창을 닫는다.
			handle.sendEmptyMessage(200);
		}
	}
	
	public void setUserID(String id){
		 SharedPreferences preferences = getSharedPreferences(publicDefine.SYSTEMINFO,Activity.MODE_PRIVATE); 
	     SharedPreferences.Editor editor = preferences.edit();
	      
	     editor.putString(publicDefine.USER_ID, id);
	     editor.commit();
	}
	
	/**
	 * Message 100 creates a new progress dialog, which replaces the one made by
	 * WebViewClientClass; message 200 closes whichever dialog progressDialog holds at that point.
	 */
	class SendMessageHandler extends Handler{
		
		/** 부모의 handleMessage() 메소드를 오버라이딩함 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 100:
					progressDialog = MyProgressDialog.show(MainActivity.this, "", "", true, true, null);
					progressDialog.setCancelable(false);
					progressDialog.show();
					break;
				case 200:
					// The default "" covers a 200 message sent with no bundle on failure.
					String filename = msg.getData().getString("FILENAME", "");
					mainView.loadUrl("javascript:fnSetFile('" + jsString(filename) + "')");
					progressDialog.dismiss();
					break;
			}
		}
	}
 
	/**
	 * Takes params of form name and URL, uploads the temporary JPEG as multipart, shows byte
	 * progress in a horizontal dialog, and hands the JSON reply to the page.
	 */
	private class FileUploaderTask extends AsyncTask<String, Integer, String> {
 
		private String formName;
		private String url;
		private int progress;
		private ProgressDialog upload_pDialog = null;
		private Header[] headers;
		
    	@Override
    	protected void onPreExecute() {
			upload_pDialog = new ProgressDialog(MainActivity.this);
			upload_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			upload_pDialog.setProgress(progress);
			upload_pDialog.setCancelable(false);
			upload_pDialog.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			upload_pDialog.show();
    	}
 
    	@Override
    	protected String doInBackground(String... params) {
    		String resultJson = "";
 
                    formName = params[0];
                    url = params[1];
                    // The request goes to RootUrl plus upLoadPage, whatever params[1] holds.
                    url = publicDefine.RootUrl + publicDefine.upLoadPage;
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
 
                    try {
                            /* FORM 형식으로 post 로 넘긴다. */
                    		CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
                    			@Override
                    			public void transferred(long num) {
                    				// The listener reports bytes written so far; publishProgress
                    				// passes them to onProgressUpdate on the UI thread.
                    				publishProgress((int) num);
                    		        }
                    		    });
                    		
                    		// With no prepared image, no request is sent and the empty result
                    		// fails JSON parsing in onPostExecute, which then clears the page's
                    		// file field.
                    		if( mImageCaptureUri != null ) {
								String userid = getUserID();
								Log.d("userid",userid);
								
								entity.addPart("user_id",new StringBody(userid));
								entity.addPart("doc_id",new StringBody(doc_id));
								ContentBody cbFile = new FileBody(new File(mImageCaptureUri.getPath()),"image/jpeg");
								entity.addPart("upload", cbFile);
								httpPost.setEntity(entity);
		    					
		    		            // The dialog's maximum is the full body length in bytes, so
		    		            // progress reaches 100% when the last byte is written.
		    		            progress = (int) entity.getContentLength();
		    		            upload_pDialog.setMax(progress);
		    		            
								HttpResponse response = httpClient.execute(httpPost);
		    					resultJson = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
                    		}
                    /* FORM 형식 끝 */
                    } catch (Exception ex) {
                            Log.d("file error : ", ex.toString());
                            // A failed request deletes the temporary file straight away;
                            // onPostExecute then calls fileRemove again, which does nothing
                            // because the fields are already cleared.
                            fileRemove();
                    }
    		return resultJson;
    	}
 
		@Override
    	protected void onProgressUpdate(Integer... progress) {	
    		upload_pDialog.setProgress(progress[0]);
    	}
		
    	@Override
    	protected void onPostExecute(String sResponse) {
    		
    		Log.d("sResponse",sResponse);
    		
    		if (sResponse != null) {
            	try {
                    // The expected reply looks like
                    // {"resultStats":{"resultCode":…,"resultMsg":…},"fileInfo":{"doc_id":…}}.
                    JSONObject root = new JSONObject(sResponse);
                    JSONObject resultStats = root.getJSONObject("resultStats");
                    String status = (String)resultStats.get("resultCode");

                 	if(status.equals("success")){
                 		if(upload_pDialog.isShowing()){
                 			upload_pDialog.dismiss();
                 		}

                 		String docId = (String) root.getJSONObject("fileInfo").get("doc_id");
                 		// On success the server's doc_id is passed to the page so it can go on
                 		// with its own form submit.
                 		mainView.loadUrl("javascript:fnAndroidSubmit('" + jsString(docId) + "')");
                 	} else if(status.equals("error")){
                 		
                 		if(upload_pDialog.isShowing()){
                 			upload_pDialog.dismiss();
                 		}
                 		
                 		mainView.loadUrl("javascript:fnSetFile('')");
                 		

                 		String errMsg = (String)resultStats.get("resultMsg");
                 		CustomDialog4 dialog = new CustomDialog4(MainActivity.this, "", errMsg);
                 		dialog.setCancelable(false);
                 		dialog.show();
                 	}
            	} catch (Exception ex) {
            		ex.printStackTrace();
            		upload_pDialog.dismiss();
            		mainView.loadUrl("javascript:fnSetFile('')");
            	}
            }
            // Runs whatever the result, so the temporary JPEG is deleted after each upload
            // attempt.
            fileRemove();
    	}
	}
	
	private void fileRemove(){		
		try{
			// When mImageCaptureUri is null, getPath throws a NullPointerException, which is
			// caught; finally still clears both fields.
			mImageCaptureFile = new File(mImageCaptureUri.getPath());
	
			if( mImageCaptureFile.exists() ){
				mImageCaptureFile.delete();
			}
		} catch ( NullPointerException ex ) {
        } finally {
        	mImageCaptureUri = null;
			mImageCaptureFile = null;
		}
	}
	
    /**
     * Creates the folder under external storage if needed and returns the name unchanged, so
     * callers can build relative paths with it.
     */
    private String isFolderExists( String folder ){
        File file;
        
        file = new File( Environment.getExternalStorageDirectory(), folder );

        if ( !file.isDirectory() ) {
        	file.mkdirs();
        }
         
        return folder;
    }
 
    /**
     * Creates the file, empty, if it is missing, and returns folder/filename relative to external
     * storage; a create failure is ignored.
     */
    private String isFileExists( String folder,String filename ){
        File file;
        
        file = new File( Environment.getExternalStorageDirectory(), isFolderExists(folder)+"/"+filename);
        if ( !file.exists() ) {
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                }
        }
        return folder + "/" + filename;
    }
    
    private void formSubmit(String formname, String url) {
    	String[] params = {formname, url};
    	new FileUploaderTask().execute(params);
    }
    
    /**
     * Drives the loading dialog and link handling for mainView; the constructor creates the shared
     * progressDialog hidden, so the callbacks below can call isShowing on it.
     */
    private class WebViewClientClass extends WebViewClient  {

    	public WebViewClientClass(){
	        progressDialog = MyProgressDialog.show(MainActivity.this, "", "", true, true, null);
	        progressDialog.hide();
    	}
    	
    	@Override        
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend){
            // Re-sends POST data on reload without asking, so history navigation back to the
            // POSTed start page works.
            resend.sendToTarget();
        }
    	
    	@Override
        public void onPageStarted(WebView view, final String url,  final Bitmap favicon) {
    		publicDefine.pageStartTime = getTime();
    		
            // The dialog is set non-cancelable before each show so the back key cannot dismiss it
            // mid-load.
            if (!progressDialog.isShowing()) {
                progressDialog.setCancelable(false);
                progressDialog.show();
            }            
            super.onPageStarted(view, url, favicon);
        }
    	
    	@Override    	
        public boolean shouldOverrideUrlLoading(WebView view, String url){
    		
    		Log.d("LOADING URL : " , url);
    		
            // tel: links open the dialer; http and https load in this WebView; every other scheme
            // is dropped.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            
            //Progress dialog 종료
            if (progressDialog.isShowing()) {
            	progressDialog.cancel();
            }
            
            // Always true, so the WebView never handles navigation on its own; loading happens
            // only through the branches above.
            return true;
        }
    	
    	@Override         
        public void onPageFinished(WebView view, String url){
        	// Only the first finished page hides the intro image; the show call here is closed
        	// again by the next line.
        	if(publicDefine.introcheck){
        		introView.setVisibility(View.INVISIBLE);
        		publicDefine.introcheck = false;
        		progressDialog.show();
        	}
            if (progressDialog.isShowing()) {progressDialog.cancel();}
            publicDefine.pageFinishTime = getTime();
        }
    }
    
	/**
	 * Runs each timer tick: doInBackground fetches the server's push list, and onPostExecute logs
	 * the result through ResultData.
	 */
	public class ProcessPushThread extends AsyncTask<Void, Void, String>{
		// execute() 호출 시 백그라운드에서 실행되는 부분
		@Override
		protected String doInBackground(Void... arg0) {
			return executeClient();
		}

		// doInBackground()의 리턴값이 onPostExecute() 메소드의 매개변수로 넘어옴
		@Override
		protected void onPostExecute(String result){
			ResultData(result);
		}

		// 서버에서 푸시 목록을 받아 새 항목을 알림으로 띄우고 DB에 저장함
		public String executeClient(){
			String resultJson = null;
			String returnMsg = null;

            ArrayList<NameValuePair> post=new ArrayList<NameValuePair>();
            post.add(new BasicNameValuePair("user_id", publicDefine.USERID));
            post.add(new BasicNameValuePair("api_key", publicDefine.APIKEY));
            
            //HttpClient 객체 생성
            HttpClient client = new DefaultHttpClient();
            
            HttpParams params   = client.getParams();
            // Connect and read timeouts are 5 seconds each, so a stalled server fails the tick
            // instead of hanging the background thread.
            HttpConnectionParams.setConnectionTimeout( params, 5 * 1000 );
            HttpConnectionParams.setSoTimeout( params, 5 * 1000 );
            
        	Log.d("PUSH URL : " , publicDefine.RootUrl + publicDefine.PUSHCALL);
            HttpPost httpPost =  new HttpPost(publicDefine.RootUrl + publicDefine.PUSHCALL);
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(post, HTTP.UTF_8);
				httpPost.setEntity(entity);
				
				HttpResponse response = client.execute(httpPost);
				resultJson = EntityUtils.toString(response.getEntity(),HTTP.UTF_8);
				
				returnMsg="OK";

				if(resultJson != null){

					JSONObject root = new JSONObject(resultJson);
					JSONObject resultStats = root.getJSONObject("resultStats");

					// The result code is compared after upper-casing, so "ok" and "OK" both go on
					// to the list.
					if(((String)resultStats.get("resultCode")).toUpperCase().equals("OK")) {

						JSONArray jarray = resultStats.getJSONArray("result");
						
						for(int i = 0; i < jarray.length(); i++){
							JSONObject v1 = jarray.getJSONObject(i);
							v1.getString("OS_DIV_CD");
							String PUSH_LINK = v1.getString("PUSH_LINK");
							v1.getString("DEVICE_TOKEN");
							String PUSH_MSG = v1.getString("PUSH_MSG");
							String PUSH_ID = v1.getString("PUSH_ID");
							
							db = helper.getReadableDatabase();
							
							String sql="";
				
							sql = "select * from PushDBTable where push_id = ?;";
							// PUSH_ID is the dedup key: an item already in PushDBTable is skipped,
							// so later polls do not raise its notification again.
							Cursor result = db.rawQuery(sql, new String[]{PUSH_ID});
							if (!result.moveToFirst()) {
								//Alarm생성
								setPushLinkInfo(PUSH_LINK);
								AlarmCall(PUSH_MSG);
								
								//DB에 저장
								db2 = helper.getWritableDatabase();
								
								String insert = "insert into PushDBTable ( push_msg, push_id, push_link ) values(?,?,?);";
								Log.d("DataBase Insert :",insert);
								db2.execSQL(insert, new Object[]{PUSH_MSG, PUSH_ID, PUSH_LINK});
							}
							result.close();
						}
					}
				}
		        
			} catch(ClientProtocolException e){
				e.printStackTrace();
				returnMsg = null;
			} catch(IOException e){
				e.printStackTrace();
				returnMsg = null;
			} catch(JSONException e){
				e.printStackTrace();
				returnMsg = null;
			}
			
			// "OK" means the request and parsing worked even when no new items came in; null means
			// a network or JSON error.
			return returnMsg;
		}
	}
	
	// 푸쉬 받은내역
	public void ResultData(String content){
		
		if(content != null){
			Log.d("PUSH DATA :",content);
		}
	}
	
	// 알람 콜
	public void AlarmCall(String MSG){
		
		Calendar Cal = Calendar.getInstance();
		
		int nYear = Cal.get(Calendar.YEAR);
		int nMonth = Cal.get(Calendar.MONTH)+1;
		int nDate = Cal.get(Calendar.DATE);
		int nHour = Cal.get(Calendar.HOUR_OF_DAY);
		int nMin = Cal.get(Calendar.MINUTE) + 1;
		
		Cal.set(nYear, nMonth, nDate, nHour, nMin);  
		
		Intent intent = new Intent(getBaseContext(), IntroActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
		// PendingIntent, and the newest one replaces the extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationmanager = (NotificationManager)(getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE));
		
		long ltime = System.currentTimeMillis();
		
		// The notification's timestamp is set 10,000 ms (10 seconds) ahead of now.
		ltime += 10000;
		
		Notification notification = new Notification(R.drawable.ic_launcher,"", ltime);
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getBaseContext(), "", MSG, pendingIntent);
		// The pre-increment gives each notification a new id, so a new one does not replace
		// earlier ones.
		notificationmanager.notify(++publicDefine.UniqueID, notification);	
	}
	
	public void AlertDialog(String str, JsResult result){
		// Shows a page alert in a non-cancelable dialog; the dialog gets the JsResult to confirm
		// the alert.
		CustomDialog2 dialog = new CustomDialog2(this, "", str, result);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void ErrMessage(String header, String msgstr){
		
	}
	
	/**
	 * These getters read the SYSTEMINFO preferences and return "" for a missing key.
	 */
	public String getUserID(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.USER_ID, "");
	}	
	
	public String getTelInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.TEL_INFO, "");
	}
	
	public String getMACInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.MAC_INFO, "");
	}
	
	public String getOSVersionInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.OS_VERSION, "");
	}
	
	public String getPinInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.PIN_CODE, "");
	}
	
	public String getPushFlagInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		return pref.getString(publicDefine.PUSH_FLAG, "");
	}	

	public long getPushStartInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		// When unset, the first poll waits one day: AlarmManager.INTERVAL_DAY is 86,400,000 ms.
		return pref.getLong(publicDefine.PUSH_START_INFO, AlarmManager.INTERVAL_DAY);
	}
	
	public long getPushRepeatInfo(){		
		SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
		// When unset, the poll repeats every 86,400,000 ms, which is one day.
		return pref.getLong(publicDefine.PUSH_REPEAT_INFO, AlarmManager.INTERVAL_DAY);
	}
	
	public String getPushLinkInfo(){
		String MSG = "";
		try{
			SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
			MSG = pref.getString(publicDefine.PUSH_LINK, "");
		}
		catch(Exception e){
			
		}
		return MSG;
	}
	
	public void setPushLinkInfo(String link){
	    SharedPreferences pref = getSharedPreferences(publicDefine.SYSTEMINFO, MODE_PRIVATE);
	    SharedPreferences.Editor edit = pref.edit();
	      
	    edit.putString(publicDefine.PUSH_LINK, link);
	    edit.commit();
	}
	
	/**
	 * Gives local time as yyyy/MM/dd HH:mm:ss; it stamps page start and finish in publicDefine.
	 */
	public String getTime(){
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		return sdfNow.format(new Date(System.currentTimeMillis()));
	}
}
