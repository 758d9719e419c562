/*
 * Wraps a Dialog. The constructor shows it straight away, and the setters then fill the title,
 * message and buttons by looking up views in the layout that is already set.
 */
package com.obnevia.yatravel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with the custom_dialog layout: a title, a message and two buttons. It shows at once.
 */
public class MyAlertDialog {
	private final Dialog dialog;

	public MyAlertDialog(Context context) {
		dialog = new Dialog(context);
		// The title bar is removed before setContentView, because requestWindowFeature has to come
		// before content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.show();
	}

	public void setTitle(String title) {
		((TextView) dialog.findViewById(R.id.title)).setText(title);
	}

	public void setMessage(String message) {
		((TextView) dialog.findViewById(R.id.message)).setText(message);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(R.id.button_ok, text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(R.id.button_cancel, text, listener);
	}

	/**
	 * Both buttons go through here. A new listener replaces the previous one, and since these are
	 * plain buttons, clicking one closes nothing unless its listener calls dismiss.
	 */
	private void setButton(int id, String text, View.OnClickListener listener) {
		Button button = (Button) dialog.findViewById(id);
		button.setText(text);
		button.setOnClickListener(listener);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
