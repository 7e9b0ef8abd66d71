/*
 * Builds one month page of the calendar pager as a 6-by-7 grid of day buttons, padded with the
 * last days of the previous month and the first days of the next. The year and month come from
 * arguments set by create; the grid reads the selected week bounds and the latest selectable week
 * from the parent CalendarFragment, so the page must be hosted in that fragment's child fragment
 * manager. Each button stores its DateTime as its tag, and a click hands it back to the parent's
 * setSelectedDay, which refreshes the pager so every page is rebuilt with the new selection.
 */
package com.valvonex.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.joda.time.DateTime;

public class CalendarPageFragment extends Fragment {
    private static final String TAG = CalendarPageFragment.class.getName();

    public static final String ARG_PAGE = "page";
    public static final String ARG_YEAR = "year";
    public static final String ARG_MONTH = "month";

    private int mPageNumber;
    private DateTime mMonth;
    private TextView mTextMonth;
    private CalendarFragment mCalendarFragment;

    public static CalendarPageFragment create(int page, DateTime date) {
        CalendarPageFragment fragment = new CalendarPageFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_PAGE, page);
        args.putInt(ARG_YEAR, date.getYear());
        args.putInt(ARG_MONTH, date.getMonthOfYear());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was made through create, which always sets these arguments.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        int year = getArguments().getInt(ARG_YEAR);
        int month = getArguments().getInt(ARG_MONTH);
        // The day is pinned to the 1st but the time of day comes from now; onCreateView strips it
        // with withTimeAtStartOfDay.
        mMonth = DateTime.now().withDate(year, month, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_calendar_page, container, false);
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            // get current month date/time without time of day set for easy date calculations
            DateTime currentDate = mMonth.withTimeAtStartOfDay();
            // The pages live in the calendar fragment's child manager, so it is their parent.
            mCalendarFragment = (CalendarFragment) getParentFragment();
            mTextMonth = viewGroup.findViewById(R.id.text_month);
            mTextMonth.setText(currentDate.monthOfYear().getAsText());

            LinearLayout layoutWeekdays = viewGroup.findViewById(R.id.layout_weekdays);

            DateTime prevMonth = currentDate.minusMonths(1);
            DateTime nextMonth = currentDate.plusMonths(1);
            // Joda's getDayOfWeek runs 1 for Monday to 7 for Sunday, so the grid always starts on
            // Monday: a month beginning on Wednesday (3) gets 2 leading cells from the previous
            // month.
            int firstDayFromPrevMonth = currentDate.dayOfMonth().setCopy(1).getDayOfWeek() - 1;  // should be # of days from prev month
            int daysInCurrentMonth = currentDate.dayOfMonth().getMaximumValue();
            int daysInPrevMonth = prevMonth.dayOfMonth().getMaximumValue();

            // 7 weekdays, 6 weeks
            DateTime layoutSelectedWeekFirst = mCalendarFragment.getSelectedFirstWeekDay();
            DateTime layoutSelectedWeekLast = mCalendarFragment.getSelectedLastWeekDay();
            // Days after the last day of the current week are disabled; the current time is truncated to the hour
            DateTime disableDaysAfter = DateTime.now().withTime(DateTime.now().getHourOfDay(), 0, 0, 0);
            // Any day after the last day of the week containing the current hour is disabled,
            // matching the limit the parent applies in setSelectedDay.
            DateTime disableDaysAfterWeek = mCalendarFragment.getLastWeekDay(disableDaysAfter);
            int todaysDayNumber = -1;
            // Every day button gets the same weight, so the seven buttons share each row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, (float) 1/(float) 6);

            // Grid index of today, set only when this page shows the current month: the 10th with
            // 2 leading cells is cell 11.
            if (disableDaysAfter.getMonthOfYear() == currentDate.getMonthOfYear() && disableDaysAfter.getYear() == currentDate.getYear())
                todaysDayNumber = disableDaysAfter.getDayOfMonth() + firstDayFromPrevMonth - 1;

            // Draw 6 weeks of days
            for (int i=0; i<6; i++) {
                // Create a row for 7 days of week
                LinearLayout week = new LinearLayout(getActivity());
                week.setTag(String.format("week_%d", i));
                week.setOrientation(LinearLayout.HORIZONTAL);
                // Rows reuse the weekday header's layout params so they size the same way.
                viewGroup.addView(week, layoutWeekdays.getLayoutParams());
                DateTime dateOnCal;

                for (int j=0; j<7; j++) {
                    int dayNumberOnCal = 0;
                    // Flat index from 0 to 41 across the six rows.
                    int dayNumberCalendarAll = i*7+j;

                    Button day = new Button(getActivity());
                    day.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
                    day.setGravity(Gravity.CENTER);

                    if (dayNumberCalendarAll < firstDayFromPrevMonth)
                    {
                        // Get prev month last x days
                        dayNumberOnCal = daysInPrevMonth - firstDayFromPrevMonth + (dayNumberCalendarAll + 1);

                        dateOnCal = prevMonth.dayOfMonth().setCopy(dayNumberOnCal);
                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day_other));
                    }
                    else if (dayNumberCalendarAll >= firstDayFromPrevMonth + daysInCurrentMonth)
                    {
                        // days of next month
                        dayNumberOnCal = dayNumberCalendarAll + 1 - (firstDayFromPrevMonth + daysInCurrentMonth);

                        dateOnCal = nextMonth.dayOfMonth().setCopy(dayNumberOnCal);
                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day_other));
                    }
                    else
                    {
                        // days of current month
                        dayNumberOnCal = dayNumberCalendarAll - firstDayFromPrevMonth + 1;

                        dateOnCal = currentDate.dayOfMonth().setCopy(dayNumberOnCal);
                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day));
                    }

                    // The first row covers seven consecutive days, so filling the header from it
                    // labels each weekday once.
                    if (i == 0)
                        ((TextView) layoutWeekdays.getChildAt(j)).setText(dateOnCal.dayOfWeek().getAsShortText());

                    String buttonText = String.format("%d", dayNumberOnCal);

                    // Store date for button, read back in the click listener
                    day.setTag(dateOnCal);
                    day.setText(buttonText);
                    day.setContentDescription(dateOnCal.monthOfYear().getAsText() + " " + buttonText);
                    day.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            DateTime selectedDay = (DateTime) v.getTag();

                            // The single-argument overload notifies the parent's listener, and the
                            // parent clamps dates later than its latest allowed week.
                            mCalendarFragment.setSelectedDay(selectedDay);
                        }
                    });

                    boolean dayIsDisabled = dateOnCal.isAfter(disableDaysAfterWeek);
                    // Inclusive test on the selected week; the start is truncated to midnight so
                    // the first day is still highlighted when the week starts at a later hour.
                    boolean highlightCurrent = !(dateOnCal.isBefore(layoutSelectedWeekFirst.withTimeAtStartOfDay())
                            || dateOnCal.isAfter(layoutSelectedWeekLast));

                    day.setEnabled(!dayIsDisabled);

                    day.setBackgroundResource(R.drawable.button_cal_day);

                    // The styling steps run in order and later ones override earlier ones:
                    // selected colours first, then the disabled text colour, then the today style.
                    if (highlightCurrent) {
                        if (dayIsDisabled)
                            day.setBackgroundResource(R.drawable.button_cal_day_selected_readonly);
                        else
                            day.setBackgroundResource(R.drawable.button_cal_day_selected);

                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day_selected));
                    }

                    if (dayIsDisabled)
                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day_other));

                    // Applied last, so today's look wins over both selection and the disabled
                    // colour.
                    if (dayNumberCalendarAll == todaysDayNumber) {
                        day.setBackgroundResource(R.drawable.button_cal_day_today);
                        day.setTextColor(getResources().getColorStateList(R.color.text_cal_day_selected));
                    }

                    week.addView(day, params);
                }
            }
        }

        return viewGroup;
    }
}
