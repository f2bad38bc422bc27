/*
 * Builds and shows a modal dialog with one text field, and passes its content to a callback once
 * it is not empty. Callers set the title, hint, preset text and listeners on the Builder, then
 * call show(). show() inflates the layout, fills the field, wires the two buttons and displays the
 * dialog that the Builder created in its constructor. A preset value takes the place of the hint
 * and also opens the soft keyboard. The confirm and cancel buttons are hidden unless a text or a
 * listener was given, and each one dismisses the dialog after its listener runs.
 */
package com.galvonex.qinzaina.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.tools.StringUtils;

public class InputDialog extends Dialog
{
	private static int mStyle = R.style.dialog;
	private boolean bTouchClose = false;

	public InputDialog(Context context)
	{
		super(context);
	}

	public InputDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * Called with the field's text only when it is not empty; the dialog closes as soon as this
	 * returns.
	 */
	public static interface OnCheckComfirm
	{
		public void onComfirm(DialogInterface dialog, String data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes the dialog only when bTouchClose is set; returning false leaves the touch unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (bTouchClose)
			dismiss();
		return false;
	}

	/**
	 * Only collects settings; show() applies them to a dialog that exists from construction
	 * onward.
	 */
	public static class Builder
	{
		Context context;
		private int imageID = -1;
		private String title;
		private String hint;
		private String initData;
		private String positiveButtonText = null;
		private String negativeButtonText = null;
		DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean bCancelable = true;
		private DialogInterface.OnKeyListener keyListener;
		OnCheckComfirm positiveButtonClickListener;
		/**
		 * The one dialog this Builder shows, captured by both button handlers.
		 */
		final InputDialog dialog;
		EditText mEditInput;

		public Builder(Context context)
		{
			this.context = context;
			dialog = new InputDialog(context, mStyle);
		}

		public Builder setImage(int imageID)
		{
			this.imageID = imageID;
			return this;
		}

		public Builder setTitle(int title)
		{
			// Works only with unstyled string resources, because the CharSequence from getText is
			// cast to String.
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setHint(String hint)
		{
			this.hint = hint;
			return this;
		}

		/**
		 * When this text is non-empty it replaces the hint completely, since show() applies the
		 * hint only in its else branch.
		 */
		public Builder setInitData(String data)
		{
			this.initData = data;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, OnCheckComfirm listener)
		{
			this.positiveButtonText = (String) context.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, OnCheckComfirm listener)
		{
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener)
		{
			this.negativeButtonText = (String) context.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener)
		{
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			this.cancelListener = listener;
			return this;
		}

		public Builder setCancelable(boolean bFlag)
		{
			this.bCancelable = bFlag;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener)
		{
			this.keyListener = listener;
			return this;
		}

		/**
		 * Returns null without showing anything when the context is a finishing Activity. For a
		 * non-Activity context the cast exception is swallowed and the dialog is shown.
		 */
		public InputDialog show()
		{
			try
			{
				Activity act = (Activity) context;
				if (act.isFinishing())
				{
					return null;
				}
			}
			catch (Exception e)
			{
			}
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_input, null);
			dialog.setContentView(layout);
			mEditInput = (EditText) layout.findViewById(R.id.input);
			// Preset text and hint never appear together. For example, a hint plus a preset of
			// "abc" shows "abc" with the cursor at 3 and no hint.
			if (!StringUtils.isEmpty(initData))
			{
				mEditInput.requestFocus();
				mEditInput.setText(initData);
				mEditInput.setSelection(initData.length());
				// The field is not attached yet when this runs, so the dialog's window is asked to
				// open the keyboard when it shows.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			else if (!StringUtils.isEmpty(hint))
			{
				mEditInput.setHint(hint);
			}
			if (title != null)
			{
				((TextView) layout.findViewById(R.id.remind_title)).setText(title);
			}
			// The label is not taken from positiveButtonText; the text and the listener only
			// decide whether the button is wired or hidden.
			if (positiveButtonClickListener != null || positiveButtonText != null)
				layout.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// With no listener, the button closes the dialog without checking the
						// input.
						if (positiveButtonClickListener != null)
						{
							String input = mEditInput.getText().toString();
							// An empty field shows a toast and returns early, so the dialog stays
							// open for another try.
							if (StringUtils.isEmpty(input))
							{
								Toast.makeText(context, "输入不能为空", Toast.LENGTH_LONG).show();
								return;
							}
							positiveButtonClickListener.onComfirm(dialog, input);
						}
						dialog.dismiss();
					}
				});
			else
				layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);

			if (negativeButtonClickListener != null || negativeButtonText != null)
				layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reports BUTTON_NEGATIVE, as a standard dialog cancel button would.
						if (negativeButtonClickListener != null)
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			else
				layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			// The cancel listener is dropped when the dialog is not cancelable.
			if (cancelListener != null && bCancelable)
				dialog.setOnCancelListener(cancelListener);
			if (keyListener != null)
			{
				dialog.setOnKeyListener(keyListener);
			}
			dialog.setCancelable(bCancelable);
			dialog.show();
			return dialog;
		}
	}
}
