package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gsf.loginservice.CaptchaActivity;
import com.google.android.gsf.loginservice.GLSUser;

/**
 * Abstract activity that will communicate with the server
 * and update status to a view
 */
public abstract class BackgroundTask extends BaseActivity
	implements View.OnClickListener {

	/** Time this activity was started */
	protected long mStartTime;

	protected CancelableCallbackThread mTaskThread;
	Button mCancelButton;

	/** True if the operation in the task can be canceled by the user */
	boolean mCancelable = true;

	private TextView mVerboseMessage;

	/**
	 * Set the progress message
	 * @param messageId The resource id for the message
	 */
	protected void setMessage(int messageId) {
		mVerboseMessage.setText(messageId);
	}

	protected void setMessage(CharSequence message) {
		mVerboseMessage.setText(message);
	}

	protected void setVerboseMessage(int messageId) {
		setMessage(messageId);
	}

	/**
	 * The primary progress text, shown as the screen's title.
	 */
	protected void setSimpleMessage(int messageId) {
		setTitle(messageId);
	}

    @Override
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // ensureDelay measures its minimum time from this point.
        mStartTime = SystemClock.elapsedRealtime();

        View contentView = getActivityContentView();
        // The default layout and start() are used only when a subclass supplies no content view.
        // Otherwise mCancelButton and mVerboseMessage stay null, and setMessage must not be
        // called.
        if (contentView == null) {
        	setContentView(R.layout.task_progress_view);
            mCancelButton = (Button)findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(this);
            mVerboseMessage = (TextView)findViewById(R.id.verbose_message);

            start();
        }
    }

	/*
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (LOCAL_LOGV) {
			Log.v("GLSActivity", "onPause(), class=" + this.toString());
		}
	}

	/*
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen cancels the running task, so no reply is handled after stop.
		cancelTaskThread();
	}

	/**
	 * Delay until at least minTime has elapsed since mStartTime
	 * @param minTime Minimum
	 */
	protected void ensureDelay(long minTime) {
	    // For example, if started at 1000 with minTime 1500 and the clock now at 2000, this sleeps
	    // 500 ms on the calling thread. An interrupt ends the wait early and restores the
	    // interrupt flag.
	    long endTime = mStartTime + minTime;
	    long now = SystemClock.elapsedRealtime();

		if ((minTime > 0) && now < endTime) {
			try {
				Thread.sleep(endTime - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ----------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 1001 is the captcha request sent by onReply. An OK result retries the task, and any
		// other result cancels.
		if (requestCode == 1009) {
			this.setResult(resultCode);
			finish();
		} else if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				if (LOCAL_LOGV) {
					Log.v("GLSActivity", "Captcha answered, retry with" +
							"thread=" + Thread.currentThread().getId());
				}
				EventLog.writeEvent(205002,
						"with action=" + getClass().getName());
				start();
			} else if (resultCode == 1) {
				onCancel();
			} else {
				if (LOCAL_LOGV) {
					Log.v("GLSActivity", "Captcha failed with resultCode = " + resultCode);
				}
				onCancel();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	// ---------------------------------------------------

	protected void cancelTaskThread() {
		if (mTaskThread != null) {
			mTaskThread.cancel();
			mTaskThread = null;
		}
	}

	public void onCancel() {
		this.setResult(RESULT_CANCELED);
		finish();
	}

	// ---------------------------------------------- Interface implementations

	/**
	 * Respond to end task and skip/cancel buttons
	 */
	public void onClick(View v) {
		if (v == mCancelButton) {
			if (mCancelable) {
				onCancel();
			} else {
				// When the task cannot be cancelled, the button is disabled instead.
				mCancelButton.setEnabled(false);
			}
		}
	}

	protected Handler mHandler = new Handler() {

		/**
		 * Handles the result of sending data to the server
		 */

		@Override
		public void handleMessage(Message msg) {
			onReply(msg);
		}
	};

	/**
	 * Process the reply message.
	 * @param message The reply message.
	 */
	private void onReply(Message message) {
		// The thread is dropped before the reply is acted on, so a later stop does not cancel a
		// finished task.
		cancelTaskThread();

		GLSUser.Status status = GLSUser.Status.fromMessage(message);

		if (LOCAL_LOGV) {
			Log.i("GLSActivity", "onReply() - status = " + status);
		}

		switch (status) {
		case CAPTCHA:
			Intent captcha = new Intent();
            captcha.setClass(this, CaptchaActivity.class);
            startActivityForResult(captcha, 1001);
            break;
		case SUCCESS:
			onReplySuccess(status, message);
			break;
		default:
			onReplyServerMessage(status, message);
			break;
		}
	}

	/**
	 * Finishes with RESULT_OK and the reply's "intent".
	 */
	protected void onReplySuccess(GLSUser.Status status, Message message) {
		setResult(RESULT_OK, (Intent) message.getData().getParcelable("intent"));
		finish();
	}

	/**
	 * A failed reply other than a captcha request; passes it on to onError.
	 */
	public void onReplyServerMessage(GLSUser.Status status, Message message) {
		onError(status, (Intent) message.getData().getParcelable("intent"));
	}

	/**
	 * Finishes with resultCode, first starting next if there is one; with forward set, next
	 * answers this task's caller in its place.
	 */
	protected void requestFinish(int resultCode, Intent next, boolean forward) {
		if (next != null) {
			if (forward) {
				next.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}
			startActivity(next);
		}
		setResult(resultCode);
		finish();
	}

	/**
	 * Shows an error screen, which answers this task's caller, and finishes.
	 */
	protected void showErrorAndFinish(String title, String message) {
		requestFinish(RESULT_CANCELED,
				ShowErrorActivity.createIntent(this, title, message, false, null), true);
	}

	/**
	 * The user-facing text for a failed status.
	 */
	protected String getReplyMessage(GLSUser.Status status) {
		return getString(status.resource != 0 ? status.resource : R.string.server_error);
	}

	/**
	 * Backend requests a task can run through dispatchAction.
	 */
	protected enum Action {
		GET_OAUTH_REQUEST_TOKEN
	}

	/**
	 * Runs the backend request for action on a task thread; its status comes back through
	 * onReply.
	 */
	protected void dispatchAction(final Action action) {
		final Message reply = mHandler.obtainMessage(action.ordinal());
		mTaskThread = new CancelableCallbackThread(reply) {
			@Override
			protected void runInBackground() {
				switch (action) {
				case GET_OAUTH_REQUEST_TOKEN:
					mBackendStub.getOAuthRequestTokenSync(BackgroundTask.this, mUserData, reply);
					break;
				}
			}
		};
		mTaskThread.start();
	}

	/**
	 * Default error handler that stops the activity.
	 * @param status The error code
	 * @param intent An intent with extras
	 */
	protected void onError(GLSUser.Status status, Intent intent) {
		// A reply intent, if present, takes precedence over a generated error intent.
		setResult(4, (intent == null)
				? createErrorIntent(status)
				: intent);
		finish();
	}
}
