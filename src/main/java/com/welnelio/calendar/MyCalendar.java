/*
 * A month calendar picker whose views are built in code. onCreate reads the selected date, copies
 * it into the displayed month, and lets the subclass set resources before createView reads them.
 * updateMonth then fills the grid with a fresh adapter. The arrow buttons shift mCalMonth through
 * changeMonth, and tapping an allowed cell returns that cell's date and closes the page.
 * Subclasses supply the title bar and may replace the drawables.
 */
package com.welnelio.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelio.calendar.view.CalendarGridViewAdapter;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.tools.DateUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 月历选择页面：标题栏、月份切换栏、星期栏和当月的日期表格。
 * 读取 "date_selected" 作为选中日期，点选一天后以 "data_result" 返回（DateUtil 格式）。
 * 子类提供标题栏和自定义资源。
 */
public abstract class MyCalendar extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The seven labels make seven equal-width columns that line up with setNumColumns(7) on the
	 * grid.
	 */
	private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

	/**
	 * These defaults apply unless setCustomResource calls the setters; createView reads each value
	 * only once.
	 */
	private int mResLeftBtn = R.drawable.calendar_l;
	private int mResRightBtn = R.drawable.calendar_r;
	private int mResTitleDate = R.drawable.calendar_bk_t;
	private int mResCalendarBackground = R.drawable.calendar_bk_b;

	// 选中的日期
	private Calendar mCalSelected = Calendar.getInstance();
	// 当前显示的月份
	private Calendar mCalMonth = Calendar.getInstance();

	private TextView mTxtMonth;
	private GridView mGridView;

	/**
	 * 设置自定义资源（在界面创建前调用）
	 */
	public abstract void setCustomResource();

	/**
	 * 自定义标题栏，返回 null 时使用默认的 calendar_top
	 */
	public abstract View setTitleBar();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes before everything
		// else.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		String selected = getIntent().getStringExtra("date_selected");
		// A missing or unparsable extra leaves mCalSelected at the current time, so the current
		// month is shown.
		if (selected != null) {
			try {
				mCalSelected.setTime(DateUtil.convertStringToDate(selected));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// The two Calendar objects are separate, so moving between months never changes the
		// selection.
		mCalMonth.setTime(mCalSelected.getTime());

		// This has to run before createView; setters called after the views are built do not
		// change them.
		setCustomResource();
		setContentView(createView());
		updateMonth();
	}

	public void setResourceLeftBtn(int resId) {
		mResLeftBtn = resId;
	}

	public void setResourceRightBtn(int resId) {
		mResRightBtn = resId;
	}

	public void setResourceTitleDate(int resId) {
		mResTitleDate = resId;
	}

	public void setResourceCalendarBackground(int resId) {
		mResCalendarBackground = resId;
	}

	private View createView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		// 标题栏
		View titleBar = setTitleBar();
		// The default back text finishes without setResult, so the caller receives
		// RESULT_CANCELED.
		if (titleBar == null) {
			titleBar = LayoutInflater.from(this).inflate(R.layout.calendar_top, null);
			titleBar.findViewById(R.id.txtBack_calendar_top).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		root.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// 月份切换
		LinearLayout monthBar = new LinearLayout(this);
		monthBar.setGravity(Gravity.CENTER_VERTICAL);
		ImageView btnLeft = new ImageView(this);
		btnLeft.setImageResource(mResLeftBtn);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		mTxtMonth = new TextView(this);
		mTxtMonth.setGravity(Gravity.CENTER);
		mTxtMonth.setTextSize(18f);
		mTxtMonth.setBackgroundResource(mResTitleDate);
		ImageView btnRight = new ImageView(this);
		btnRight.setImageResource(mResRightBtn);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		monthBar.addView(btnLeft);
		// A width of 0 with weight 1 lets the month text take all the space between the two
		// arrows.
		monthBar.addView(mTxtMonth, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		monthBar.addView(btnRight);
		root.addView(monthBar);

		// 星期栏，表格从周日开始
		LinearLayout weekBar = new LinearLayout(this);
		for (String day : WEEK_DAYS) {
			TextView txtWeek = new TextView(this);
			txtWeek.setGravity(Gravity.CENTER);
			txtWeek.setText(day);
			weekBar.addView(txtWeek, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(weekBar);

		mGridView = new GridView(this);
		mGridView.setNumColumns(7);
		mGridView.setBackgroundResource(mResCalendarBackground);
		mGridView.setOnItemClickListener(this);
		root.addView(mGridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	private void changeMonth(int step) {
		// Setting the day to 1 first keeps month steps exact: without it, Jan 31 plus one month
		// becomes Feb 28 and the next step gives Mar 28, whereas now it gives Feb 1 and then Mar
		// 1.
		mCalMonth.set(Calendar.DATE, 1);
		mCalMonth.add(Calendar.MONTH, step);
		updateMonth();
	}

	/**
	 * The adapter moves the calendar it is given to the grid's first cell, so it gets a copy.
	 */
	private void updateMonth() {
		// Calendar.MONTH counts from 0, so January (0) is shown as 1月.
		mTxtMonth.setText(mCalMonth.get(Calendar.YEAR) + "年" + (mCalMonth.get(Calendar.MONTH) + 1) + "月");
		CalendarGridViewAdapter adapter = new CalendarGridViewAdapter(this, (Calendar) mCalMonth.clone());
		adapter.setSelectedDate(mCalSelected);
		// A new adapter is built on every month change rather than updating the old one.
		mGridView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 今天以后的日期不能选
		if ((Integer) view.getTag(CalendarGridViewAdapter.TAG_DAY) == CalendarGridViewAdapter.DAY_NEXT) {
			return;
		}
		Date date = (Date) view.getTag(CalendarGridViewAdapter.TAG_DATE);
		Intent intent = new Intent();
		// The cell's Date is formatted with DateUtil, the same format used to parse
		// "date_selected", so a caller can pass the result back in unchanged.
		intent.putExtra("data_result", DateUtil.convertDateToString(date));
		setResult(RESULT_OK, intent);
		finish();
	}
}
