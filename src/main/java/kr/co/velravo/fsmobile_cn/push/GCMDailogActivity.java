package kr.co.velravo.fsmobile_cn.push;

import android.app.Activity;
import android.os.Bundle;

import kr.co.velravo.fsmobile_cn.common.CustomDialog3;

/**
 * Shows a received GCM message (extras MESSAGE and OPENURL) in CustomDialog3 over a translucent
 * window. Both of the dialog's buttons finish this activity.
 */
public class GCMDailogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		CustomDialog3 dialog = new CustomDialog3(this, "", b.getString("MESSAGE"), b.getString("OPENURL"), this);
		dialog.setCancelable(false);
		dialog.show();
	}
}
