/*
 * A ProgressDialog subclass with a static show that sets the title, message, indeterminate mode,
 * cancelability and cancel listener, then shows it.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;

/**
 * Spinner progress dialog shown while a page or a picked photo is being processed.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	/**
	 * The shown dialog is returned so the caller can dismiss it when its work ends.
	 */
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
