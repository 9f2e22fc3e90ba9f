/*
 * Shows a message in the custom_dialog layout and wires its two buttons, Button26 and Button27,
 * differently in each constructor. Each constructor requests a no-title window before
 * setContentView, fills textView27 with the message, then attaches click listeners. The variants
 * finish a host activity, answer a WebView JsResult, or hide the second button and its divider
 * line to show a one-button notice.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.velravo.fsmobile_cn.R;

public class CustomDialog extends Dialog {
	public Button btn_close;
	public Button btn_start;
	TextView mainTitle;
	public CustomDialog(Context context, String title, String message, final Activity app) {
		super(context);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing first keeps the dialog window from outliving the activity that
				// finish() then closes.
				dismiss();
				app.finish();
			}
		});

		btn_start = (Button) findViewById(R.id.Button27);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
	
	/**
	 * Two-button form for a page's JavaScript confirm: Button26 answers with confirm and Button27
	 * answers with cancel.
	 */
	public CustomDialog(Context context, String title, String message, final JsResult result, String test) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Answering the JsResult lets the page's waiting script call return, here with a
				// positive answer.
				result.confirm();
				dismiss();
			}
		});

		btn_start = (Button) findViewById(R.id.Button27);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result.cancel();
				cancel();
			}
		});
	}
	
	/**
	 * One-button form for a JavaScript alert.
	 */
	public CustomDialog(Context context, String title, String message, final JsResult result) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result.confirm();
				dismiss();
			}
		});

		ImageView line = (ImageView)findViewById(R.id.line);
		// INVISIBLE keeps the space of the divider and button in the layout, unlike GONE in the
		// plain-message constructor.
		line.setVisibility(View.INVISIBLE);
		
		btn_start = (Button) findViewById(R.id.Button27);
		btn_start.setVisibility(View.INVISIBLE);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel() fires the cancel listener set below, so the result is still answered.
				cancel();
			}
		});
		// Back or an outside touch cancels the dialog; the page's call must still return.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
	}
	
	
	/**
	 * Plain notice with no host activity or JsResult, where Button26 only dismisses the dialog.
	 */
	public CustomDialog(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		// Replaces the layout's params with full width and a height of 50 raw pixels, so Button26
		// fills the row left by the removed button.
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,50);
		btn_close.setLayoutParams(param);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		ImageView line = (ImageView)findViewById(R.id.line);
		line.setVisibility(View.GONE);
		
		btn_start = (Button) findViewById(R.id.Button27);
		btn_start.setVisibility(View.GONE);
		btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
