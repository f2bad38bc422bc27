/*
 * Builds a fixed six-week month grid for a GridView: the constructor rewinds the given Calendar to
 * the grid's first cell and collects 42 consecutive dates, and getView builds a fresh cell for
 * each position. Each cell shows the day number, or 今天 for today, above a lunar holiday, falling
 * back to a solar festival. It colors itself by whether the date is in the displayed month, today,
 * selected, or in the future. Cells carry tags under TAG_MONTH, TAG_DAY and TAG_DATE so click
 * handlers can read the date and its category.
 */
package com.welnelio.calendar.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelio.calendar.util.CalendarHelper;
import com.welnelio.calendar.util.ChineseCalendarGB;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.tools.ToolUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarGridViewAdapter extends BaseAdapter{
	/**
	 * Resource attribute ids used only as distinct keys for View.setTag(int, Object).
	 */
	public static final int TAG_DATE = R.attr.aspect;
	public static final int TAG_DAY = R.attr.left_visibility;
	public static final int TAG_MONTH = R.attr.left_src;
	public static final int MONTH_THIS = 2001;
	public static final int MONTH_NEXT = 2002;
	public static final int MONTH_PREVIOUS = 2003;
	public static final int DAY_PREVIOUS = 3001;
	public static final int DAY_NORMAL = 3002;
	public static final int DAY_NEXT = 3003;

	private Context mContext;

	/**
	 * Holds the Calendar passed to the constructor, which getDates changes: afterwards it sits one
	 * day past the last grid cell.
	 */
	private Calendar calStartDate = Calendar.getInstance();
	private Calendar calSelected = null;
	private ChineseCalendarGB chineseCalendarGB = new ChineseCalendarGB();
	private ArrayList<Date> dates; 
	private Calendar calToday = Calendar.getInstance();
	/**
	 * Zero-based Calendar.MONTH of the displayed month, set in UpdateStartDateForMonth and
	 * compared in getView.
	 */
	private int iMonthViewCurrentMonth = 0;

	public CalendarGridViewAdapter(Context c, Calendar cal) {
		calStartDate = cal;
		mContext = c;
		dates = getDates();
	}
	
	public void setSelectedDate(Calendar cal){
		this.calSelected = cal;
	}

	private void UpdateStartDateForMonth() {
		
		this.calStartDate.set(Calendar.DATE, 1);
		iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
		int iDay = 0;
		int iFirstDayOfWeek = Calendar.MONDAY;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
		    iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
		    if (iDay < 0) {
		        iDay = 6;
		    }
	        }
		if (iStartDay == Calendar.SUNDAY) {
		    iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		    if (iDay < 0) {
		        iDay = 6;
		    } 
	        }		
		// Steps back iDay days to the Monday on or before the 1st, then one more day to a Sunday.
		// Example: a 1st on Wednesday has DAY_OF_WEEK 4, so iDay is 2, giving Monday, and the
		// first cell is the Sunday three days before the 1st.
		this.calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
		this.calStartDate.add(Calendar.DATE, -1);
		
	}

	private ArrayList<Date> getDates() {
		UpdateStartDateForMonth();
		
		ArrayList<Date> alArrayList = new ArrayList<Date>();
		// 42 cells fill six rows of seven; the 1st sits at most seven cells in, so even a 31-day
		// month fits.
		for(int i = 1; i <= 42; i++)
		{
		    alArrayList.add(calStartDate.getTime());
		    calStartDate.add(Calendar.DATE, 1);
		}
		
		return alArrayList;
	}

	
	
	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new view is built on every call and convertView is ignored, so nothing carries over
		// between cells.
		LinearLayout itemView = new LinearLayout(this.mContext);
		int padding = ToolUtil.dip2px(mContext, 8);
		itemView.setPadding(0, padding, 0, padding);
		// Cell ids are offset by 5000 and day label ids by 500; with positions 0 to 41 the two
		// ranges never overlap.
		itemView.setId(position + 5000);
		itemView.setGravity(Gravity.CENTER);
		itemView.setOrientation(LinearLayout.VERTICAL);
		itemView.setBackgroundColor(Color.parseColor("#ffffff"));
		Date myDate = (Date)getItem(position);
		Calendar calCalendar = Calendar.getInstance();
		calCalendar.setTime(myDate);
		int iMonth = calCalendar.get(Calendar.MONTH);
		int iDay = calCalendar.get(Calendar.DAY_OF_WEEK);
		String sLunarHoliday = "";
		String sSolarHoliday = "";
		
		TextView txtHoliday = new TextView(mContext);
		txtHoliday.setGravity(Gravity.CENTER_HORIZONTAL);
		txtHoliday.setTextSize(10f);
		sLunarHoliday = chineseCalendarGB.getLunarHoliday(calCalendar);
		txtHoliday.setText(sLunarHoliday);
		// The solar festival is shown only when the lunar lookup gives empty text.
		if(txtHoliday.getText().equals("")){
			sSolarHoliday = chineseCalendarGB.getCalendarFestival(calCalendar);
			txtHoliday.setText(sSolarHoliday);
		}
		
		TextView txtDay = new TextView(mContext);
		txtDay.setGravity(Gravity.CENTER_HORIZONTAL);
		txtDay.setTextSize(17f);
		txtDay.setId(position + 500);
		
		if(iMonth == iMonthViewCurrentMonth)
		{
			itemView.setTag(TAG_MONTH, MONTH_THIS);
			txtHoliday.setTextColor(Color.parseColor("#FF6D00"));
			txtDay.setTextColor(Color.parseColor("#000000"));
			if(iDay == Calendar.SATURDAY){
				txtDay.setTextColor(Color.parseColor("#FF6D00"));
			}else if(iDay == Calendar.SUNDAY){
				txtDay.setTextColor(Color.parseColor("#FF6D00"));
			}
		}else{
			// Spill-over cells get MONTH_PREVIOUS or MONTH_NEXT by wrapping around the year:
			// December before a January view, January after a December view.
			if(iMonthViewCurrentMonth == Calendar.JANUARY && iMonth == Calendar.DECEMBER){
				itemView.setTag(TAG_MONTH, MONTH_PREVIOUS);
			}else if(iMonthViewCurrentMonth != Calendar.JANUARY && iMonth < iMonthViewCurrentMonth){
				itemView.setTag(TAG_MONTH, MONTH_PREVIOUS);
			}else if(iMonthViewCurrentMonth == Calendar.DECEMBER &&  iMonth == Calendar.JANUARY){
				itemView.setTag(TAG_MONTH, MONTH_NEXT);
			}else if(iMonthViewCurrentMonth != Calendar.DECEMBER && iMonth > iMonthViewCurrentMonth){
				itemView.setTag(TAG_MONTH, MONTH_NEXT);
			}
			
			txtDay.setTextColor(Color.parseColor("#c0c0c0"));
			txtHoliday.setTextColor(Color.parseColor("#c0c0c0"));
		}
		
		int day = myDate.getDate();
		// Colors are applied in sequence, so later rules win: selection turns the text white over
		// the today and month colors, and a future date's grey text then overrides even that,
		// while its orange selected background stays.
		if(CalendarHelper.equalsDate(calToday.getTime(), myDate) == CalendarHelper.SAME){
			txtDay.setText("今天");
			txtDay.setTextColor(Color.parseColor("#FF6D00"));
		}else{
			txtDay.setText(String.valueOf(day));
		}
		if(calSelected != null && CalendarHelper.equalsDate(calSelected.getTime(), myDate) == CalendarHelper.SAME){
			itemView.setBackgroundColor(Color.parseColor("#FF6D00"));
			txtDay.setTextColor(Color.parseColor("#ffffff"));
			txtHoliday.setTextColor(Color.parseColor("#ffffff"));
		}
		
		// Dates after today, compared by day only, are tagged DAY_NEXT; today and earlier get
		// DAY_NORMAL.
		if(CalendarHelper.equalsDate(myDate, calToday.getTime()) == CalendarHelper.LATER){
			itemView.setTag(TAG_DAY, DAY_NEXT);
			txtDay.setTextColor(Color.parseColor("#c0c0c0"));
			txtHoliday.setTextColor(Color.parseColor("#c0c0c0"));
		}else{
			itemView.setTag(TAG_DAY, DAY_NORMAL);
		}
		itemView.setTag(TAG_DATE, myDate);
		

		// Day label goes first, holiday line beneath it, both as wide as the cell.
		itemView.addView(txtDay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		itemView.addView(txtHoliday, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		return itemView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	

	
}
