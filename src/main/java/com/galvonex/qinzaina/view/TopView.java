/*
 * A title bar that inflates a fixed layout into itself and configures it from XML attributes. The
 * constructor looks up the child views. Outside the layout editor, init wires the left button and
 * applies the top_view attributes for title text, date text, button images and the visibility of
 * each part. Parts without an attribute keep the layout's own content. Each visibility attribute
 * defaults to GONE, except the left button's, which defaults to VISIBLE.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.tools.StringUtils;

public class TopView extends RelativeLayout {

	private Context mContext;

	private ImageButton imgLeft, imgRight;
	private TextView tvTitle;
	private ImageView imgLogo;

	private LinearLayout layoutDate;
	private ImageButton imgDateLeft, imgDateRight;
	private TextView tvDate;

	public TopView(Context context) {
		this(context, null);
	}

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_top_title, this,
				true);

		mContext = context;

		imgLeft = (ImageButton) findViewById(R.id.imgLeft);
		imgRight = (ImageButton) findViewById(R.id.imgRight);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);

		layoutDate = (LinearLayout) findViewById(R.id.layoutDate);
		imgDateLeft = (ImageButton) findViewById(R.id.imgDateLeft);
		imgDateRight = (ImageButton) findViewById(R.id.imgDateRight);
		tvDate = (TextView) findViewById(R.id.tvDate);

		// In the layout editor init is skipped, so the preview shows the inflated layout without
		// the attribute settings or the click handler.
		if (!isInEditMode())
			init(attrs);
	}

	private void init(AttributeSet attrs) {

		// The cast requires the view's context to be a BaseActivity. With any other context,
		// pressing the button throws a ClassCastException.
		imgLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((BaseActivity) mContext).finishWithAnim();
			}
		});

		TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
				R.styleable.top_view);
		// 标题
		int titleRes = typedArray.getResourceId(R.styleable.top_view_title_text,
				0);
		// A resource reference takes priority. Otherwise the attribute is read as literal text,
		// and an empty or absent value leaves the layout's own title in place.
		if (titleRes != 0) {
			tvTitle.setText(titleRes);
		} else {
			String titleStr = typedArray
					.getString(R.styleable.top_view_title_text);
			if (!StringUtils.isEmpty(titleStr)) {
				tvTitle.setText(titleStr);
			}
		}
		
		// Visibility attributes are read as integers matching View's constants (VISIBLE 0,
		// INVISIBLE 4, GONE 8). The title defaults to GONE, so setting the text alone does not
		// show it.
		int titleVisibility = typedArray.getInt(
				R.styleable.top_view_title_visibility, View.GONE);
		tvTitle.setVisibility(titleVisibility);
		
		// 左边按钮图片
		int leftSrcRes = typedArray.getResourceId(
				R.styleable.top_view_left_src, 0);
		if (leftSrcRes != 0) {
			imgLeft.setImageResource(leftSrcRes);
		}
		// 左边按钮是否可见
		int leftVisibility = typedArray
				.getInt(R.styleable.top_view_left_visibility,
						View.VISIBLE);
		imgLeft.setVisibility(leftVisibility);
		
		// 右边按钮图片
		int rightSrcRes = typedArray.getResourceId(
				R.styleable.top_view_right_src, 0);
		if (rightSrcRes != 0) {
			imgRight.setImageResource(rightSrcRes);
		}
		
		// 右边按钮是否可见
		int rightVisibility = typedArray
				.getInt(R.styleable.top_view_right_visibility,
						View.GONE);
		imgRight.setVisibility(rightVisibility);
		
		// Logo是否可见
		int imgLogoVisibility = typedArray
				.getInt(R.styleable.top_view_logo_visibility,
						View.GONE);
		imgLogo.setVisibility(imgLogoVisibility);
		
		// 是否显示日历
		int layoutDateVisibility = typedArray
				.getInt(R.styleable.top_view_layout_date_visibility,
						View.GONE);
		layoutDate.setVisibility(layoutDateVisibility);
		
		// 左边日期按钮是否可见
		int leftDateVisibility = typedArray
				.getInt(R.styleable.top_view_left_date_visibility,
						View.GONE);
		imgDateLeft.setVisibility(leftDateVisibility);
		// 日期text
		int dateRes = typedArray.getResourceId(R.styleable.top_view_date_text,
				0);
		if (dateRes != 0) {
			tvDate.setText(dateRes);
		} else {
			String dateStr = typedArray
					.getString(R.styleable.top_view_date_text);
			if (!StringUtils.isEmpty(dateStr)) {
				tvDate.setText(dateStr);
			}
		}
		
		// 右边日期按钮是否可见
		int rightDateVisibility = typedArray
				.getInt(R.styleable.top_view_right_date_visibility,
						View.GONE);
		imgDateRight.setVisibility(rightDateVisibility);
		
		// Recycling returns the array for reuse, so it must come after the last read, and no read
		// may follow this call.
		typedArray.recycle();
	}

}
