/*
 * Builds and shows a modal form that asks for a name and a phone number, and passes both to a
 * callback once neither is empty. Callers chain the Builder setters to record texts and listeners,
 * then call show(). show() inflates the layout, fills and wires the views, applies the cancel and
 * key settings, and displays the dialog that the Builder created up front. The confirm and cancel
 * buttons are hidden unless a text or a listener was set for them, and each one dismisses the
 * dialog after its listener runs. The name field is length-limited; the phone field is not.
 */
package com.galvonex.qinzaina.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.tools.CustomLengthFilter;
import com.galvonex.qinzaina.tools.StringUtils;

public class AddMemberDialog extends Dialog
{
	/**
	 * Style used for every dialog the Builder creates.
	 */
	private static int mStyle = R.style.dialog;
	/**
	 * When set, any touch the dialog itself receives closes it.
	 */
	private boolean bTouchClose = false;

	public AddMemberDialog(Context context)
	{
		super(context);
	}

	public AddMemberDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * Called by the confirm button with the raw field contents, and only after both passed the
	 * empty check; the dialog is dismissed as soon as this returns.
	 */
	public static interface OnCheckComfirm
	{
		public void onComfirm(DialogInterface dialog, String name, String phone);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returning false leaves the touch unconsumed, so the default handling still runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (bTouchClose)
			dismiss();
		return false;
	}

	/**
	 * Only collects settings; nothing reaches the views until show() reads these fields.
	 */
	public static class Builder
	{
		Context context;
		private int imageID = -1;
		private String title;
		private String name;
		private String phone;
		private String positiveButtonText = null;
		private String negativeButtonText = null;
		DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean bCancelable = true;
		private DialogInterface.OnKeyListener keyListener;
		OnCheckComfirm positiveButtonClickListener;
		/**
		 * Created once per Builder, and the click handlers in show() close over this same
		 * instance.
		 */
		final AddMemberDialog dialog;
		/**
		 * Assigned in show() and read by the confirm handler when it is clicked.
		 */
		EditText mEditName;
		EditText mEditPhone;

		public Builder(Context context)
		{
			this.context = context;
			dialog = new AddMemberDialog(context, mStyle);
		}

		public Builder setImage(int imageID)
		{
			this.imageID = imageID;
			return this;
		}

		public Builder setTitle(int title)
		{
			// Works only with unstyled string resources, because getText returns a CharSequence
			// that is cast to String here.
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder setPhone(String phone)
		{
			this.phone = phone;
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
		 * Returns null and shows nothing when the context is an Activity that is finishing. A
		 * non-Activity context makes the cast throw; that exception is swallowed and the dialog is
		 * shown anyway.
		 */
		public AddMemberDialog show()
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
			View layout = inflater.inflate(R.layout.dialog_add_member, null);
			dialog.setContentView(layout);
			mEditName = (EditText) layout.findViewById(R.id.name);
			// The filter is installed before the preset name is written, so setText passes the
			// preset through the 10 limit as well.
			mEditName.setFilters(new InputFilter[] { new CustomLengthFilter(10) });
			if (name != null)
			{
				mEditName.setText(name);
				// Places the cursor after the preset text, for example at 3 for a three-character
				// name.
				mEditName.setSelection(mEditName.getText().length());
			}
			mEditPhone = (EditText) layout.findViewById(R.id.phone);
			if (phone != null)
			{
				mEditPhone.setText(phone);
			}
			// A title also starts the tip line, which reads as the title followed by a reminder to
			// press the submit button. Without a title, the tip reads as if the title were the
			// word for adding.
			if (title != null)
			{
				((TextView) layout.findViewById(R.id.remind_title)).setText(title);
				((TextView) layout.findViewById(R.id.tvTip)).setText(title + "完成后请点击页面底部的提交按钮进行提交");
			}
			else
			{
				((TextView) layout.findViewById(R.id.tvTip)).setText("添加完成后请点击页面底部的提交按钮进行提交");
			}
			// positiveButtonText is never written to the button; together with the listener, it
			// only decides whether the button is wired or hidden.
			if (positiveButtonClickListener != null || positiveButtonText != null)
				layout.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Without a listener, the button just dismisses and skips validation.
						if (positiveButtonClickListener != null)
						{
							String name = mEditName.getText().toString();
							String phone = mEditPhone.getText().toString();
							// The name is checked before the phone, so when both are empty only
							// the name toast appears. Either failure returns early and leaves the
							// dialog open with its input intact.
							if (StringUtils.isEmpty(name))
							{
								Toast.makeText(context, "名称不能为空", Toast.LENGTH_LONG).show();
								return;
							}
							else if (StringUtils.isEmpty(phone))
							{
								Toast.makeText(context, "电话不能为空", Toast.LENGTH_LONG).show();
								return;
							}
							// The callback runs before the dismiss, so it still sees the dialog
							// showing.
							positiveButtonClickListener.onComfirm(dialog, name, phone);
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
			// The cancel listener is attached only to cancelable dialogs; after
			// setCancelable(false) it is dropped even if one was given.
			if (cancelListener != null && bCancelable)
				dialog.setOnCancelListener(cancelListener);
			if (keyListener != null)
			{
				dialog.setOnKeyListener(keyListener);
			}
			dialog.setCancelable(bCancelable);
			// Calling show() again on the same Builder inflates a fresh layout into this same
			// dialog.
			dialog.show();
			return dialog;
		}
	}
}
