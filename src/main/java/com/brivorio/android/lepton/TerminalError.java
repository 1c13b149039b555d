/*
 * Shows the app's modal dialogs on Lepton.activity's UI thread: a fatal error, a non-fatal
 * warning, a two-button choice and a download progress box. Callers on worker threads can block
 * until the user answers. All state is static: the dialogs, their texts and the TERMINAL_ERROR,
 * PROGRESS_DIALOG, CHOICE_DIALOG and WARNING_DIALOG flags, which record what should be on screen
 * so rebuild() can recreate it after the activity is recreated. Answers travel through
 * ContentManagerQS.BUTTON_PRESSED, and shutdown through STOP_THREADS. While TERMINAL_ERROR is set,
 * show, show2, showDialogAndWait and showWarningAndWait do nothing.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class TerminalError {
    static private String TAG = "Lepton";

	/**
	 * Set while a fatal dialog is pending; Exit clears it just before the process exits, and
	 * rebuild() clears it briefly so show() will run again.
	 */
	static public boolean TERMINAL_ERROR = false;
	/**
	 * PROGRESS_DIALOG and WARNING_DIALOG are set on the UI thread only once their dialog is shown,
	 * while CHOICE_DIALOG is set by the caller before posting.
	 */
	static private boolean PROGRESS_DIALOG = false;
    static private boolean CHOICE_DIALOG = false;
    static private boolean WARNING_DIALOG = false;


    static private AlertDialog alert;
    static private AlertDialog warningDialog;
    static private AlertDialog choiceDialog;
    static private AlertDialog progressDialog;
    static private String errorMessage;
    /**
     * Texts of the last choice or warning-and-wait dialog, kept so rebuild() can show it again;
     * button1 is null for a warning.
     */
    static private String title, message, button0, button1;
    static private String warningMessage, warningTitle;

	static private String titleMessage;
	static private long lastProgressTime = 0, lastProgressBytesLoaded = 0;
	/**
	 * Thread that called show(); Exit interrupts it, cutting short its current sleep.
	 */
	static private Thread thisThread;

	public static void show(String error) {
		show(error, true);
	}
    /**
     * Closes whichever dialogs exist but keeps the references and flags, so a later rebuild() may
     * show them again.
     */
    public static void dismissAll() {
        if (alert != null) alert.dismiss();
        if (choiceDialog != null) choiceDialog.dismiss();
        if (warningDialog != null) warningDialog.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
    }

    public static void dismissWarning() {
        if (warningDialog != null) warningDialog.dismiss();
    }


    public static void show(String error, boolean wait) {
		show(error, "Error", wait);
	}

	/**
	 * State is written on the calling thread before the dialog is posted, because the UI runnable
	 * reads errorMessage and titleMessage and Exit needs thisThread. With wait true the caller
	 * blocks in 100 ms steps until STOP_THREADS is set.
	 */
	public static void show(final String error, final String title, boolean wait) {
		if (!TERMINAL_ERROR) {
			TERMINAL_ERROR = true;

			// The progress flag is cleared with the dialog so rebuild() will not bring it back on
			// top of the error.
			if( PROGRESS_DIALOG && progressDialog!= null) {
				progressDialog.dismiss(); 
				progressDialog = null; 
				PROGRESS_DIALOG = false;
			}
			errorMessage = error;
			titleMessage = title;
			Log.e(TAG,"***** TerminalError.show() "+error);
			thisThread = Thread.currentThread();	
			Lepton.activity.runOnUiThread( new Runnable() { public void run() {
				Log.e(TAG,"***** TerminalError.run()****");
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle(titleMessage).setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Exit closes the dialogs, wakes the waiting caller, tells
						// ContentManagerQS threads to stop, stops its service, ends the activity,
						// then ends the process with status 1.
						dismiss();
						TERMINAL_ERROR = false;
						thisThread.interrupt();
						ContentManagerQS.STOP_THREADS = true;
						ContentManagerQS.thisContentManager.stopSelf();
                        Lepton.activity.terminate();
                        System.exit(1);
					}
				});
				alert = builder.create();
				alert.show();
			}});
			// The loop ends on the first check after STOP_THREADS is set, at most about 100 ms
			// after Exit.
			while (wait && !ContentManagerQS.STOP_THREADS)
				try {Thread.sleep(100);} catch (InterruptedException e) {} //wait until ready to quit
		}
	}

	/**
	 * Closes the fatal dialog and any flagged progress, choice or warning dialog, nulling those
	 * three; the flags themselves are left unchanged.
	 */
	public static void dismiss() {
		if (alert != null) {
			Log.e("TER","***** TerminalError.dismissed ****");  
			alert.dismiss();
		}    
		if (PROGRESS_DIALOG && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (CHOICE_DIALOG && choiceDialog != null) {
			choiceDialog.dismiss();
			choiceDialog = null;
		}
		if (WARNING_DIALOG && warningDialog != null) {
			warningDialog.dismiss();
			warningDialog = null;
		}
	}
	public static void rebuild() {  //call after an activity destroy and rebuild - to rebuild dialog
		// Redisplays only if the fatal dialog is not already up, without waiting, and with the
		// title "Error".
		if (TERMINAL_ERROR && (alert == null || !alert.isShowing())) {
			Log.e("TER","***** TerminalError.rebuild ****");
			TERMINAL_ERROR = false;
			show(errorMessage, false);  //false means don't wait
		}
		if (PROGRESS_DIALOG) { 
			showProgressDialog();
		}
        // The choice comes back without waiting; a caller still polling BUTTON_PRESSED gets its
        // answer from the rebuilt dialog.
        if (CHOICE_DIALOG) {
            showDialogAndWait(title, message, button0, button1, false);
        }
        if (WARNING_DIALOG) {
            showNonTerminal(warningTitle, warningMessage);
        }

	}


    /**
     * Returns at once after posting, and still works while TERMINAL_ERROR is set; a warning
     * already showing is closed first.
     */
    public static void showNonTerminal(final String title, final  String  message) {
        if (warningDialog!= null && warningDialog.isShowing())
            warningDialog.dismiss();
        warningMessage = message;
        warningTitle = title;
        Log.e("TER","***** TerminalError.showNonTerminal()****");
        Lepton.activity.runOnUiThread( new Runnable() { public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
            builder.setTitle(warningTitle).setMessage(warningMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            WARNING_DIALOG = false;
                            warningDialog.dismiss();
                            warningDialog = null;
                        }
                    });
            warningDialog = builder.create();
            warningDialog.show();
            WARNING_DIALOG = true;
        }});

    }

	/**
	 * "Try Again Later" stops ContentManagerQS and ends the activity without exiting the process.
	 * The caller always blocks, and this method does not record thisThread, so each 1,000,000 ms
	 * sleep (about 16.7 minutes) must end or be interrupted before STOP_THREADS is checked again.
	 */
	public static void show2(final String error) {
		if (!TERMINAL_ERROR) {
			TERMINAL_ERROR = true;
			errorMessage = error;
			Lepton.activity.runOnUiThread( new Runnable() { public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle("Error").setMessage(errorMessage)
				.setCancelable(false)
				.setNegativeButton("Try Again Later",  new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						ContentManagerQS.STOP_THREADS = true;
						ContentManagerQS.thisContentManager.stopSelf();
                        Lepton.activity.terminate();
					}
				})
				.setPositiveButton("Get Help", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Opens an email composer prefilled with ContentManagerQS.ERROR_MAIL_TEXT.
						// It leaves STOP_THREADS unset, so the caller keeps waiting; the click closes
						// the dialog, and rebuild() shows the error again when Lepton resumes.
						String[] to = { "support@company.example" };
						Intent email = new Intent(Intent.ACTION_SEND);
						email.putExtra(Intent.EXTRA_EMAIL, to);
						email.putExtra(Intent.EXTRA_TEXT, ContentManagerQS.ERROR_MAIL_TEXT);
						email.putExtra(Intent.EXTRA_SUBJECT, "Please Fix ASAP");
						email.setType("message/rfc822");
						Lepton.activity.startActivity(email);
					}
				});
				alert = builder.create();
				alert.show();
			}});
			while( !ContentManagerQS.STOP_THREADS)
				try {Thread.sleep(1000000);} catch (InterruptedException e) {} //wait until ready to quit
		}
	}

	/**
	 * Skips posting if a progress dialog is already showing, and resets lastProgressBytesLoaded so
	 * the next rate counts from zero.
	 */
	public static void showProgressDialog() {
		if (progressDialog == null || !progressDialog.isShowing())
			Lepton.activity.runOnUiThread( new Runnable() { public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
				builder.setTitle("").setMessage(ContentManagerQS.DOWNLOAD_MESSAGE)
				.setCancelable(false);
				progressDialog = builder.create();
				progressDialog.show();
				PROGRESS_DIALOG = true;
				lastProgressBytesLoaded = 0;
			}});
	}

	/**
	 * Always posted, so it also hides a dialog that showProgressDialog posted and is not up yet.
	 */
	public static void hideProgressDialog() {
		Lepton.activity.runOnUiThread( new Runnable() { public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				PROGRESS_DIALOG = false;
			}  
		}});
	}

	/**
	 * Posts at most one update per distinct value of Lepton.getTimeSeconds(); synchronized keeps
	 * two threads from both passing the check for the same second. It does nothing if no progress
	 * dialog exists.
	 */
	public static synchronized void showProgress() {
		long t = Lepton.getTimeSeconds();
		if (t != lastProgressTime) {
			lastProgressTime = t;
			Lepton.activity.runOnUiThread( new Runnable() { public void run() {
				if (progressDialog != null){
					// Megabits since the last update: 1,310,720 new bytes is 1.25 MB, times 8 =
					// 10.0; rounding turns 9.96 into (int)(100.1)/10 = 10.0.
					float Mbps = (ContentManagerQS.requiredLoadedBytes - lastProgressBytesLoaded)/1024f/1024f*8;
					float mbpsRounded = (int) (Mbps*10+.5f)/10f;  //mbps in one second, rounded to nearest .1
					progressDialog.setMessage(ContentManagerQS.DOWNLOAD_MESSAGE + ": " + ContentManagerQS.getTotalPercent()+"% up to date.");
					lastProgressBytesLoaded = ContentManagerQS.requiredLoadedBytes;
				}
			}});
		}
	}
	static public boolean showDialogAndWait(String title, String message, String button0, String button1) {
		return showDialogAndWait(title, message, button0, button1, true);
	}
	static public boolean showDialogAndWait(String title, String message, String button0, String button1, boolean wait ) {
		return showDialogAndWait(title, message, button0, button1,wait,true);
	}
	/**
	 * button0 is the negative button and button1 the positive one, so a press stores
	 * BUTTON_NEGATIVE or BUTTON_POSITIVE; Integer.MIN_VALUE means no answer yet. With wait, the
	 * caller polls every 50 ms and gets true only for button1. Without wait, it returns false
	 * unless an answer is already stored. The rebuild argument decides whether rebuild() recreates
	 * the dialog.
	 */
	static public boolean showDialogAndWait(final String title, final String message,
			final String button0, final String button1, final boolean wait, boolean rebuild) {
    boolean result = false;
		if (!TERMINAL_ERROR) {
			Log.d(TAG, "showDialogAndWait " + message);
			ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
			CHOICE_DIALOG = rebuild;
			TerminalError.title = title;
            TerminalError.message = message;
            TerminalError.button0 = button0;
            TerminalError.button1 = button1;
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(title).setMessage(message)
					.setNegativeButton(button0, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							ContentManagerQS.BUTTON_PRESSED = which;
							CHOICE_DIALOG = false;
							choiceDialog.dismiss();
							choiceDialog = null;
						}
					})
					.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							ContentManagerQS.BUTTON_PRESSED = which;
							CHOICE_DIALOG = false;
							choiceDialog.dismiss();
							choiceDialog = null;
						}
					})
					.setCancelable(false);
					if (choiceDialog != null &&choiceDialog.isShowing())
						choiceDialog.dismiss();
					choiceDialog = builder.create();
					choiceDialog.show();
					Log.w(TAG, "choiceDialog shown");
				}
			});

			while ( wait && ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE ) {
				ContentManagerQS.waitms(50);
			}
			if (ContentManagerQS.BUTTON_PRESSED == DialogInterface.BUTTON_POSITIVE)
				result = true;

		}
    return result;
	}
	/**
	 * Always blocks, polling every 100 ms; the press stores 1, not BUTTON_POSITIVE. It uses the
	 * warningDialog field and returns without waiting while TERMINAL_ERROR is set.
	 */
	static public void showWarningAndWait(final String title, final String message,
										   final String button0) {
		if (!TERMINAL_ERROR) {
			if (warningDialog != null && warningDialog.isShowing())
				warningDialog.dismiss();
			CHOICE_DIALOG = true;
			// rebuild() shows it again as a choice dialog with button0 alone.
			TerminalError.title = title;
			TerminalError.message = message;
			TerminalError.button0 = button0;
			TerminalError.button1 = null;
			ContentManagerQS.BUTTON_PRESSED = Integer.MIN_VALUE;
			Lepton.activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
					builder.setTitle(title).setCancelable(false).setMessage(message)
							.setPositiveButton(button0, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int which) {
									ContentManagerQS.BUTTON_PRESSED = 1;
									CHOICE_DIALOG = false;
									warningDialog.dismiss();
									warningDialog = null;
								}
							});
					warningDialog = builder.create();
					warningDialog.show();
				}
			});

			while (ContentManagerQS.BUTTON_PRESSED == Integer.MIN_VALUE) {
				ContentManagerQS.waitms(100);
			}

		}

	}
}
