/*
 * Holds process-wide settings as public static fields: the server root, request paths, device and
 * user defaults, key name strings, a notification counter and timing slots. None of them are
 * final, so any code can overwrite them, and every value returns to these defaults when the
 * process restarts.
 */
package kr.co.velravo.fsmobile_cn.define;

public class publicDefine {
	// 도메인 정보
	public static String RootUrl = "http://appmobile.example";
	
	// api 키 정보
	public static String APIKEY = "YOUR_API_KEY";
	
	// 디바이스별 정보
	public static String OS = "AND_CN";
	public static String OSVERSION = "4.4.2";
	public static String MACADDRESS = "default";
	public static String VERSION = "1.0.0";
	public static String USERTEL = "default";
	public static String USERID = "NONE";
	public static String PINCODE = "00000000000";
	
	// 딥링크
	public static String OPENURL = "";
	
	// url 정보
	public static String StartPage = "/app/appInit.do?comp_cd=C000";
	/**
	 * Relative paths beginning with a slash, for joining to RootUrl.
	 */
	public static String VersionInfo = "/app/appLastVersionSelectAjax.do";
	public static String unPushInfo = "/app/unrecievedPushMsgSelectListAjax.do";
	public static String pushInterval = "/app/pushCycleSelectAjax.do";
	public static String upLoadPage = "/front/event/eventApplFileUploadAjax.do";
	public static String Badge = "/app/newCouponCntSelectAjax.do";
	
	// 로컬 Push 용 유니크 아이디
	public static int UniqueID = 10;
	
	// 버전 체크
	public static boolean AppCheck = false;
	
	// 고정 값 comp_cd
	public static String COMP_CD = "C000";
	
	/**
	 * Each of these strings holds its own field name.
	 */
	public static String SYSTEMINFO = "SYSTEMINFO";
	public static String USER_ID = "USER_ID";
	public static String TEL_INFO = "TEL_INFO";
	public static String MAC_INFO = "MAC_INFO";
	public static String APP_VERSION = "APP_VERSION";
	public static String OS_VERSION = "OS_VERSION";
	public static String PIN_CODE = "PIN_CODE";
	
	public static String PUSH_FLAG = "PUSH_FLAG";
	public static String PUSH_START_INFO = "PUSH_START_INFO";
	public static String PUSH_REPEAT_INFO = "PUSH_REPEAT_INFO";
	public static String PUSH_LINK = "PUSH_LINK";
	/**
	 * Same path as unPushInfo.
	 */
	public static String PUSHCALL = "/app/unrecievedPushMsgSelectListAjax.do";
	public static int AlarmRequestCode = 1;
	
	/**
	 * False until some code sets it, and being static it resets with the process.
	 */
	public static boolean introcheck = false;
	
	/**
	 * These start empty, so the time and tel slots hold nothing until assigned.
	 */
	public static String time1 = "";
	public static String time2 = "";
	public static String time3 = "";
	public static String time4 = "";
	public static String time5 = "";
	public static String pageStartTime = "";
	public static String pageFinishTime = "";
	
	public static String tel = "";
}
