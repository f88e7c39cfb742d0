/*
 * Wraps a single ProgressDialog and posts every change to it through the given Handler, so callers
 * on any thread have their UI work queued onto the handler's thread in the order they call.
 * showProgress creates an indeterminate, non-cancelable dialog or relabels the one already open.
 * startCounting swaps that dialog for a horizontal bar that incrementProgressBy advances, and
 * stopCounting swaps back to a spinner. hideProgress dismisses the dialog and forgets it. The
 * counting methods act only while a dialog is showing, so showProgress must be posted first, and
 * failures are logged rather than thrown.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class TaskProgressDialog {
	
	/**
	 * Written only by showProgress and updateProgressMessage, never by the counting methods, so it
	 * keeps the label that was shown before counting began.
	 */
	private String lastNonCountingMessage = "";
	private Handler handler;
	private Context context;
	/**
	 * Null until the first showProgress and again after hideProgress, which makes the next
	 * showProgress build a new dialog.
	 */
	private ProgressDialog mProgress; 
	
	public TaskProgressDialog(Handler handler, Context context)
	{
		this.handler = handler;
		this.context = context;
	}

	public void showProgress(final String message)
	{
		this.handler.post(new Runnable() {
			public void run() {
				try {
					// An existing dialog that is no longer showing is left as it is, and no new
					// one is created in its place.
					if (mProgress != null) {
						if (context != null && mProgress.isShowing()) {
							mProgress.setMessage(message);
							lastNonCountingMessage = message;
						}

					} else {
						if (context != null) {
							// No title, indeterminate true, cancelable false.
							mProgress = ProgressDialog.show(context, null, message, true, false);
							lastNonCountingMessage = message;
						}
					}
				} catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError("TaskProgressDialog", "Error in showProgress(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
				}
			}
		});
	}
	
	public void hideProgress()
	{
		this.handler.post(new Runnable() {
			public void run() {
				if (mProgress != null && mProgress.isShowing()) {
					try {
						mProgress.dismiss();
						// Clearing the reference sends the next showProgress down the create
						// branch instead of relabelling a dismissed dialog.
						mProgress = null;

					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError("TaskProgressDialog", "Error in hideProgress(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
					}
				}
			}
		});
	}
	
	public void updateProgressMessage(final String message)
	{
		this.handler.post(new Runnable() {
			public void run() {
				try {
					if (context != null && mProgress != null && mProgress.isShowing()) {
						mProgress.setMessage(message);
						lastNonCountingMessage = message;
					}
				} catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError("TaskProgressDialog",  "Error in updateProgressMessage(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
				}
			}
		});
	}
	
	public void startCounting(final int maxNumber, final String message)
	{
		this.handler.post(new Runnable() {
			public void run() 
			{
				if (context != null && mProgress != null && mProgress.isShowing()) {
					try {
						// The style is set before show(), so the open dialog is replaced by a new
						// one rather than restyled in place.
						mProgress.dismiss();
						mProgress = new ProgressDialog(context);
						mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgress.setIndeterminate(false);
						mProgress.setCancelable(false);
						// The bar runs from 0 to maxNumber; for example, with a max of 10, five
						// incrementProgressBy(2) calls fill it.
						mProgress.setMax(maxNumber);
						mProgress.setProgress(0);
						mProgress.setMessage(message);
						mProgress.show();

					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError("TaskProgressDialog", "Error in startCounting(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
					}
				}
			}
		});
	}
	
	public void stopCounting(final String message)
	{
		this.handler.post(new Runnable() {
			public void run() 
			{
				if (context != null && mProgress != null && mProgress.isShowing()) {
					try {
						mProgress.dismiss();
						mProgress = new ProgressDialog(context);
						mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgress.setCancelable(false);
						mProgress.setMessage(message);
						mProgress.show();

					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError("TaskProgressDialog", "Error in stopCounting(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Read directly rather than posted, so it may not yet reflect a message whose post is still
	 * waiting in the handler's queue.
	 */
	public String getLastNonCountingMessage() {
		return this.lastNonCountingMessage;
	}
	
	public void incrementProgressBy(final int increment)
	{
		this.handler.post(new Runnable() {
			public void run() {
				try {
					// The indeterminate check skips the dialog made by showProgress, so increments
					// only reach a counting bar.
					if (context != null && mProgress != null 
							&& mProgress.isShowing() && mProgress.isIndeterminate() == false) {
						
						mProgress.incrementProgressBy(increment);
					}
				} catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError("TaskProgressDialog", "Error in incrementProgressBy(); OriginContext: " + ((context != null) ? context.getClass().getName() : "Unavailable") + "; Exception : " + e.getMessage());
				}
			}
		});
	}
}
