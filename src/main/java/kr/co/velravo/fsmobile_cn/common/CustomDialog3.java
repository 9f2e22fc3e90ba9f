/*
 * Shows a message in custom_dialog3 with two buttons that both end the host activity: Button26
 * first relaunches IntroActivity carrying openurl as the OPENURL extra, while Button27 just
 * cancels the dialog and finishes.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.velravo.fsmobile_cn.IntroActivity;
import kr.co.velravo.fsmobile_cn.R;

public class CustomDialog3 extends Dialog {
	public Button btn_close;
	public Button btn_start;
	TextView mainTitle;
	public CustomDialog3(final Context context, String title, final String message,final String openurl, final Activity app) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog3);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, IntroActivity.class);
				// CLEAR_TOP with SINGLE_TOP removes activities above an existing IntroActivity and
				// hands it this intent through onNewIntent rather than creating another; NEW_TASK
				// allows a launch from outside an activity task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("OPENURL", openurl);
				app.startActivity(intent);
				app.finish();
			}
		});

		btn_start = (Button) findViewById(R.id.Button27);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
				app.finish();
			}
		});
	}
}
