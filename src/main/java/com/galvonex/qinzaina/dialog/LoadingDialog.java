/*
 * Shows a progress dialog with a single message line, using the shared dialog style unless a theme
 * is passed. The constructors or setMessage store the message, and onCreate copies it into the
 * layout once, on the first show. A setMessage call after that point does not change a dialog that
 * is already showing. The static show helpers build and display the dialog in one step, and
 * dismiss is guarded against an activity that is finishing.
 */
package com.galvonex.qinzaina.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.galvonex.qinzaina.R;

import java.util.Random;

public class LoadingDialog extends Dialog
{
	private static int mStyle = R.style.dialog;
	/**
	 * Type codes for the constructor and the show overloads that take a type; the chosen code is
	 * kept in dialogType.
	 */
	public static final int TYPE_NORMAL = 1000;
	public static final int TYPE_HOTEL = 1001;
	public static final int TYPE_TICKET = 1002;
	public static final int TYPE_FLIGHT_STATE = 1003;
	public static final int TYPE_FLIGHT_CHECKIN = 1004;
	public static final int TYPE_TRAIN = 1005;
	public static final int TYPE_ENTERPRISE = 1006;
	private int dialogType = TYPE_NORMAL;
	/**
	 * Shown when a constructor gets no message.
	 */
	private String mMessage = "Loading...";
	private Context mContext;
	private Random r;

	public LoadingDialog(Context context)
	{
		super(context, mStyle);
		mContext = context;
	}

	/**
	 * The only constructor that takes an explicit theme instead of the shared style.
	 */
	public LoadingDialog(Context context, int theme, String strMessage)
	{
		super(context, theme);
		setMessage(strMessage);
		mContext = context;
	}

	public LoadingDialog(Context context, String strMessage)
	{
		super(context, mStyle);
		setMessage(strMessage);
		mContext = context;
	}

	public LoadingDialog(Context context, String strMessage, int type)
	{
		super(context, mStyle);
		setMessage(strMessage);
		dialogType = type;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Taps outside never close it, while back-button cancel keeps the Dialog default.
		this.setContentView(R.layout.dialog_loading);

		TextView msg = (TextView) findViewById(R.id.message);
		// The message is read here once, so it must be set before the first show to be visible.
		msg.setText(mMessage);
		this.setCanceledOnTouchOutside(false);
	}

	/**
	 * Takes effect only when called before the dialog is first shown.
	 */
	public void setMessage(String message)
	{
		mMessage = message;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void cancel()
	{
		super.cancel();
	}

	@Override
	public void dismiss()
	{
		// Skip dismissing while the owning activity is finishing; fall back to a plain dismiss if the context is not an activity
		try
		{
			Activity act = (Activity) mContext;
			if (!act.isFinishing())
			{
				super.dismiss();
			}
		}
		catch (Exception e)
		{
			// Non-Activity contexts reach this branch through the failed cast, and any exception
			// from this dismiss is swallowed as well.
			try
			{
				super.dismiss();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Returns the dialog already showing, so the caller can dismiss it later.
	 */
	public static LoadingDialog show(Context context, String strTitle, String msg)
	{
		LoadingDialog dlg = new LoadingDialog(context, msg);
		dlg.show();
		return dlg;
	}

	/**
	 * Same as the message-only helper, but also records the given type code.
	 */
	public static LoadingDialog show(Context context, String strTitle, String msg, boolean b, int type)
	{
		LoadingDialog dlg = new LoadingDialog(context, msg, type);
		dlg.show();
		return dlg;
	}

	public static LoadingDialog show(Context context, String strTitle, String msg, boolean b)
	{
		LoadingDialog dlg = new LoadingDialog(context, msg);
		dlg.show();
		return dlg;
	}

	public static LoadingDialog show(Context context, String strTitle, String msg, int type)
	{
		LoadingDialog dlg = new LoadingDialog(context, msg, type);
		dlg.show();
		return dlg;
	}
}
