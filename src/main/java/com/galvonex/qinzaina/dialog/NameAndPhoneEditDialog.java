/*
 * Builds and shows a themed dialog for entering a name and a phone number. Builder setters only
 * store values. show() inflates the layout, pre-fills both fields, wires the buttons and listeners
 * onto the NameAndPhoneEditDialog created in the Builder constructor, then shows it. Confirm
 * checks both fields and passes their text to OnCheckComfirm before dismissing; if either field is
 * empty, a toast appears and the dialog stays open.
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

public class NameAndPhoneEditDialog extends Dialog {
	
	private static int mStyle=R.style.dialog;

	/**
	 * While false, onTouchEvent only returns false and leaves the dialog open.
	 */
	private boolean bTouchClose = false;	
	
	public interface OnCheckComfirm
	{
		void onComfirm(DialogInterface dialog,String contact,String phone);
	}
	
	public static class Builder {
		
		private Context context;
		/**
		 * Created in the constructor so the click handlers built in show() can capture it and
		 * dismiss it.
		 */
		final NameAndPhoneEditDialog dialog;	
		
		private String title;

		private int imageID = -1;

		private String positiveButtonText = null;
		private String negativeButtonText = null;
		private boolean bCancelable = true;
		private OnCheckComfirm positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		private OnCancelListener cancelListener;
		private OnKeyListener keyListener;
		
		
		private EditText mEditName;
		private EditText mEditPhone;
		
		private String name;
		private String phone;
		
		public Builder(Context context) {
			this.context = context;
			dialog = new NameAndPhoneEditDialog(context, mStyle);
		}		

		public Builder setImage(int imageID) {
			this.imageID = imageID;
			return this;
		}
		
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setName(String name) {
			this.name = name;
			return this;
		}
		
		public Builder setPhone(String phone) {
			this.phone = phone;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				OnCheckComfirm listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnCheckComfirm listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setOnCancelListener(OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public Builder setCancelable(boolean bFlag) {
			this.bCancelable = bFlag;
			return this;
		}

		public Builder setOnKeyListener(OnKeyListener listener) {
			this.keyListener = listener;
			return this;
		}

		public NameAndPhoneEditDialog show() {

			// If the context is a finishing Activity, nothing is shown and callers get null. If
			// the context is not an Activity, the cast throws, the exception is swallowed, and the
			// dialog is shown anyway.
			try {
				Activity act = (Activity) context;

				if (act.isFinishing())
					return null;

			} catch (Exception e) {		
			}

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_name_and_phone_edit, null);
			dialog.setContentView(layout);
			
			mEditName=(EditText) layout.findViewById(R.id.name);
			// The name field is limited by CustomLengthFilter with a limit of 10. Pre-filled text
			// ends with the cursor placed after its last character.
			mEditName.setFilters(new InputFilter[]{new CustomLengthFilter(10)});
			if(name!=null)
			{
				mEditName.setText(name);
				mEditName.setSelection(mEditName.getText().length());
			}
			
			mEditPhone=(EditText) layout.findViewById(R.id.phone);
			if(phone!=null)
			{
				mEditPhone.setText(phone);
			}			
			
			// The title is also the prefix of the tip text below the fields; without a title, a
			// fixed tip is shown instead.
			if (title != null) {
				((TextView) layout.findViewById(R.id.remind_title))
						.setText(title);
				((TextView) layout.findViewById(R.id.tvTip))
				.setText(title+"完成后请点击页面底部的提交按钮进行提交");
			}
			else
			{
				((TextView) layout.findViewById(R.id.tvTip))
				.setText("添加完成后请点击页面底部的提交按钮进行提交");
			}

			// A listener or a text alone keeps the confirm button visible and clickable; with
			// neither, the button is hidden.
			if (positiveButtonClickListener != null
					|| positiveButtonText != null) {

				layout.findViewById(R.id.btn_confirm).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
																	
								// With no listener, the button only dismisses the dialog and skips
								// validation.
								if (positiveButtonClickListener != null)
								{									
									String name=mEditName.getText().toString();
									String phone=mEditPhone.getText().toString();
									
									// The name is checked first. For example, name "A" with an
									// empty phone reaches the phone toast, and returning here
									// skips both the callback and the dismiss.
									if(StringUtils.isEmpty(name))
									{
										Toast.makeText(context, "名称不能为空", Toast.LENGTH_LONG).show();
										return ;
									}
									
									if(StringUtils.isEmpty(phone))
									{
										Toast.makeText(context, "电话不能为空", Toast.LENGTH_LONG).show();
										return ;
									}
									
									// The callback runs while the dialog is still showing, and
									// dismiss follows it.
									positiveButtonClickListener.onComfirm(
											dialog, name,phone);									
								}
								dialog.dismiss();
							}
						});
			} else {
				layout.findViewById(R.id.btn_confirm)
						.setVisibility(View.GONE);
			}
			if (negativeButtonClickListener != null
					|| negativeButtonText != null) {

				layout.findViewById(R.id.btn_cancel).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if (negativeButtonClickListener != null)
									negativeButtonClickListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								dialog.dismiss();
							}
						});
			} else {
				layout.findViewById(R.id.btn_cancel)
						.setVisibility(View.GONE);
			}

			// The cancel listener is attached only when the dialog is cancelable, because a
			// non-cancelable dialog is never cancelled by back or an outside touch.
			if (cancelListener != null && bCancelable) {
				dialog.setOnCancelListener(cancelListener);
			}

			if (keyListener != null) {
				dialog.setOnKeyListener(keyListener);
			}

			dialog.setCancelable(bCancelable);
			dialog.show();

			return dialog;
		}
	}


	public NameAndPhoneEditDialog(Context context) {
		super(context);
	}

	public NameAndPhoneEditDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the touch unhandled.
		if (bTouchClose)
			this.dismiss();
		return false;
	}


}
