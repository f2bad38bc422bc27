package com.galvonex.qinzaina.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;

/**
 * Message dialog with an optional image, a title and up to two buttons, built through Builder.
 * A button whose listener is null just closes the dialog.
 */
public class RemindDialog extends Dialog
{
	/**
	 * Theme shared by every dialog that Builder creates.
	 */
	private static int mStyle = R.style.dialog;

	public RemindDialog(Context context)
	{
		super(context);
	}

	public RemindDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public static class Builder
	{
		Context context;
		/**
		 * -1 means no image, and create() then hides the ImageView.
		 */
		private int imageID = -1;
		private String title;
		private String message;
		private String positiveButtonText = null;
		private String negativeButtonText = null;
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean bCancelable = true;
		final RemindDialog dialog;

		public Builder(Context context)
		{
			this.context = context;
			// The dialog is made here so the button handlers can pass it to the listeners.
			dialog = new RemindDialog(context, mStyle);
		}

		public Builder setImage(int imageID)
		{
			this.imageID = imageID;
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		/**
		 * Takes a string resource id and resolves it now with the builder's context.
		 */
		public Builder setMessage(int message)
		{
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message)
		{
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener)
		{
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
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

		/**
		 * Lays out the dialog without showing it (onCreateDialog returns it).
		 */
		public RemindDialog create()
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_remind, null);
			// create() inflates and binds a new layout on each call and sets it on the same
			// dialog.
			dialog.setContentView(layout);
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			if (imageID != -1)
				image.setImageResource(imageID);
			else
				image.setVisibility(View.GONE);
			TextView tvTitle = (TextView) layout.findViewById(R.id.remind_title);
			if (title != null)
				tvTitle.setText(title);
			else
				tvTitle.setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.remind_msg_text)).setText(message);

			// A button is shown when it has text or a listener; it calls the listener, then closes.
			TextView btnConfirm = (TextView) layout.findViewById(R.id.btn_confirm);
			if (positiveButtonClickListener != null || positiveButtonText != null)
			{
				btnConfirm.setText(positiveButtonText);
				btnConfirm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The listener runs before the dialog closes, so it still gets the live
						// dialog.
						if (positiveButtonClickListener != null)
							positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});
			}
			else
				btnConfirm.setVisibility(View.GONE);

			TextView btnCancel = (TextView) layout.findViewById(R.id.btn_cancel);
			if (negativeButtonClickListener != null || negativeButtonText != null)
			{
				btnCancel.setText(negativeButtonText);
				btnCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (negativeButtonClickListener != null)
							negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			}
			else
				btnCancel.setVisibility(View.GONE);

			// With neither button shown, the whole button row is hidden, leaving a message-only
			// dialog.
			if (btnConfirm.getVisibility() == View.GONE && btnCancel.getVisibility() == View.GONE)
				layout.findViewById(R.id.remind_btns).setVisibility(View.GONE);

			// As in the other dialogs, a cancel listener only matters when the dialog is cancelable.
			if (cancelListener != null && bCancelable)
				dialog.setOnCancelListener(cancelListener);
			// When bCancelable is false, the cancel listener is never attached.
			dialog.setCancelable(bCancelable);
			return dialog;
		}

		/**
		 * Creates and shows the dialog; returns null when the context is a finishing Activity.
		 */
		public RemindDialog show()
		{
			// Showing a dialog on a finishing Activity can fail, so callers must handle a null
			// return here.
			if (context instanceof Activity && ((Activity) context).isFinishing())
			{
				return null;
			}
			create();
			dialog.show();
			return dialog;
		}
	}
}
