/*
 * Builds and shows a themed dialog with one text input. Builder setters only record values. show()
 * inflates the layout, fills the input with initData or shows the hint, wires confirm and cancel
 * onto the NameEditDialog made in the Builder constructor, applies cancel and key settings, and
 * shows it. Confirm refuses empty input with a toast; otherwise it hands the text to
 * OnCheckComfirm and dismisses.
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

public class NameEditDialog extends Dialog {
	
	private static int mStyle=R.style.dialog;

	private boolean bTouchClose = false;	
	
	public interface OnCheckComfirm
	{
		void onComfirm(DialogInterface dialog,String input);
	}
	
	public static class Builder {
		
		private Context context;
		/**
		 * Made up front so the button handlers created later in show() close over this same
		 * instance.
		 */
		final NameEditDialog dialog;	
		
		private String title;

		private int imageID = -1;

		private String positiveButtonText = null;
		private String negativeButtonText = null;
		private boolean bCancelable = true;
		private OnCheckComfirm positiveButtonClickListener;
		private OnClickListener negativeButtonClickListener;
		private OnCancelListener cancelListener;
		private OnKeyListener keyListener;
		
		
		private EditText mEditInput;		
		private String hint;
		/**
		 * When non-empty, this takes priority over hint; the hint is applied only when no initial
		 * data is given.
		 */
		private String initData;
		
		
		public Builder(Context context) {
			this.context = context;
			dialog = new NameEditDialog(context, mStyle);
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
		
		public Builder setHint(String hint) {
			this.hint = hint;
			return this;
		}
		
		public Builder setInitData(String data) {
			this.initData = data;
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

		public NameEditDialog show() {

			// show() returns null for a finishing Activity. A non-Activity context makes the cast
			// throw, the exception is ignored, and the dialog is still shown.
			try {
				Activity act = (Activity) context;

				if (act.isFinishing())
					return null;

			} catch (Exception e) {		
			}

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_name_edit, null);
			dialog.setContentView(layout);
			
			mEditInput=(EditText) layout.findViewById(R.id.input);		
			
			if(!StringUtils.isEmpty(initData))
			{
				// Focus is requested before the text is set, and the selection then puts the
				// cursor after the last character. For example, "abc" leaves the cursor at index
				// 3.
				mEditInput.requestFocus();
				mEditInput.setText(initData);
				mEditInput.setSelection(initData.length());	
				
				// This runs before the dialog is shown, so the dialog's window is asked to open the
				// keyboard when it shows.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			else
			{
				if(!StringUtils.isEmpty(hint))
				{
					mEditInput.setHint(hint);
				}
			}			
			
			if (title != null) {
				((TextView) layout.findViewById(R.id.remind_title))
						.setText(title);				
			}		

			// The confirm button stays visible if either the listener or the text was set, and is
			// hidden otherwise.
			if (positiveButtonClickListener != null
					|| positiveButtonText != null) {

				layout.findViewById(R.id.btn_confirm).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
																	
								if (positiveButtonClickListener != null)
								{									
									String input=mEditInput.getText().toString();								
									
									// Empty input shows a toast and returns before dismiss, so the
									// dialog stays open for correction.
									if(StringUtils.isEmpty(input))
									{
										Toast.makeText(context, "输入不能为空", Toast.LENGTH_LONG).show();
										return ;
									}								
									
									// The listener receives the dialog before it is dismissed.
									positiveButtonClickListener.onComfirm(
											dialog, input);									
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
								// Cancel calls the listener with BUTTON_NEGATIVE if there is one,
								// then dismisses in either case.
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

			// The cancel listener is skipped for a non-cancelable dialog, since back and outside
			// touches cannot cancel it.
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


	public NameEditDialog(Context context) {
		super(context);
	}

	public NameEditDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With bTouchClose false, touches neither dismiss the dialog nor count as handled.
		if (bTouchClose)
			this.dismiss();
		return false;
	}


}
