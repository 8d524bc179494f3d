/*
 * Wraps an AlertDialog.Builder in chained setters and builds the dialog lazily. Setters change
 * only the builder or the display flags until create, getPositiveButton or show first builds the
 * dialog. The dialog is built once, so setter calls made after that do not change it. show applies
 * the selectable and link flags to the message view after the dialog appears, and a key listener
 * lets the back key cancel the dialog while cancelable is true.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {
	
	private Context context;
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	
	private boolean
		linkified,
		cancelable,
		selectable;
	
	public DialogHelper(Context context) {
		this.context = context;
		dialog = null;
		cancelable = true;
		linkified = false;
		selectable = false;
		builder = new AlertDialog.Builder(context);
	}
	
	public DialogHelper setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}
	
	public DialogHelper setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		builder.setCancelable(cancelable);
		return this;
	}
	
	public DialogHelper setTitle(int title) {
		builder.setTitle(title);
		return this;
	}
	
	public DialogHelper setTitle(String title) {
		builder.setTitle(title);
		return this;
	}
	
	public DialogHelper setMessage(int message) {
		builder.setMessage(message);
		return this;
	}
	
	public DialogHelper setMessage(String message) {
		// Only string messages turn on link handling. setMessage(int) does not, but setMessageRes
		// goes through this overload and does.
		linkified = true;
		builder.setMessage(Toaster.format(message));
		return this;
	}
	
	public DialogHelper setMessageRes(int res) {
		return setMessage(context.getText(res).toString());
	}
	
	public DialogHelper setPositiveButton(int textId) {
		return setPositiveButton(textId, null);
	}
	
	public DialogHelper setPositiveButton(int textId, Runnable listener) {
		builder.setPositiveButton(textId, toClickListener(listener));
		return this;
	}
	
	public DialogHelper setNegativeButton(int textId) {
		return setNegativeButton(textId, null);
	}
	
	public DialogHelper setNegativeButton(int textId, Runnable listener) {
		builder.setNegativeButton(textId, toClickListener(listener));
		return this;
	}
	
	public DialogHelper setNeutralButton(int textId, Runnable listener) {
		builder.setNeutralButton(textId, toClickListener(listener));
		return this;
	}

	private DialogInterface.OnClickListener toClickListener(Runnable listener) {
		// A null listener is passed on as null, so that button gets no click listener from here.
		return (listener == null) ? null : new RunnableClickListener(listener);
	}

	/**
	 * Uses cancel, so a cancel listener on the dialog also runs; this does nothing before the
	 * dialog is built.
	 */
	public void dismiss() {
		if (dialog != null) {
			dialog.cancel();
		}
	}
	
	public AlertDialog create() {
		if (dialog == null) {
			dialog = builder.create();
		}
		// The back-key listener is set again on each call, which replaces any key listener set on
		// the returned dialog in between.
		dialog.setOnKeyListener(new CancelOnBackKeyListener());
		return dialog;
	}
	
	public Button getPositiveButton() {
		if (dialog == null) {
			dialog = create();
		}
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}
	
	public void show() {
		if (dialog == null) {
			dialog = create();
		}
		dialog.show();
		// The message view is looked up only after show, once the dialog's content exists.
		TextView message = dialog.findViewById(android.R.id.message);
		if (selectable) {
			message.setTextIsSelectable(true);
		}
		if (linkified) {
			message.setMovementMethod(new TextMovementMethod());
		}
	}
	
	class RunnableClickListener implements DialogInterface.OnClickListener {
		
		private final Runnable runnable;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed either way.
			if (runnable != null) {
				runnable.run();
			}
			dialog.dismiss();
		}
		
		RunnableClickListener(Runnable inRunnable) {
			runnable = inRunnable;
		}
	}
	
	class CancelOnBackKeyListener implements DialogInterface.OnKeyListener {
		
		@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
			// Acts only on the release of a back press that was not canceled, and returns true so
			// the dialog's own back handling does not run as well.
			boolean result = false;
			if (cancelable &&
				keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
				!event.isCanceled()) {
				dialog.cancel();
				result = true;
			}
			return result;
		}
	}
}
