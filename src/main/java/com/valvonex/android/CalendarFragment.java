package com.valvonex.android;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CalendarFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CalendarFragment extends Fragment {
    private static final String TAG = CalendarFragment.class.getName();

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";
    private static final String ARG_WEEKSTART_DAY = "weekstart.day";
    private static final String ARG_WEEKSTART_HOUR = "weekstart.hour";
    private static final String ARG_WEEKSTART_TIMEZONE = "weekstart.timezone";

    /**
     * The selected day starts as the current moment, including its time of day. The later date
     * checks all compare against it.
     */
    private DateTime selectedDay = DateTime.now();
    /**
     * This is the first of the selected month at 00:00 in the default zone. The pager shows this
     * month on its middle page.
     */
    private DateTime currentMonth = new DateTime(selectedDay.getYear(), selectedDay.getMonthOfYear(), 1, 0, 0);

    private int weekStartDay;
    private int weekStartHour;
    private DateTimeZone weekStartTimeZone = null;

    // ViewPager and months currently shown in viewpager (last, current, next)
    private CalendarPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * This list always holds exactly three months: previous, current and next. The pager adapter
     * keeps this same list instance, so every set() here also changes what the adapter returns.
     */
    private ArrayList<DateTime> months = new ArrayList<>();
    private Button mButtonThisWeek;
    private Button mButtonPrevWeek;

    private SelectedDateListener selectedDateListener;

    void setOnSelectedDateChangedListener(SelectedDateListener selectedDateListener) {
        this.selectedDateListener = selectedDateListener;
    }

    public interface SelectedDateListener {
        void OnSelectedDateChanged(DateTime newSelectedDate, DateTime newSelectedWeekDayFrom, DateTime newSelectedWeekDayTo);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * This fills the three-month window around the month in effect when the fragment is built.
     * Restored state can move it later through setMonthToSelectedDate.
     */
    public CalendarFragment() {
        // Required empty public constructor
        months.add(currentMonth.minusMonths(1));
        months.add(currentMonth);
        months.add(currentMonth.plusMonths(1));
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param day day to show and select in calendar
     * @param weekStartDay The day of the week that the users consider the first day of the week
     * @param weekStartHour The hour (0-23) from which users consider the days of the week to start
     * @param weekStartTimeZone TimeZone of users
     * @return A new instance of fragment CalendarFragment.
     */
    private static CalendarFragment newInstance(DateTime day, final int weekStartDay, final int weekStartHour, String weekStartTimeZone) {
        // Only the date parts of the day go into the arguments, so the selected time of day is not
        // carried over.
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, day.getYear());
        args.putInt(ARG_MONTH, day.getMonthOfYear());
        args.putInt(ARG_DAY, day.getDayOfMonth());

        args.putInt(ARG_WEEKSTART_DAY, weekStartDay);
        args.putInt(ARG_WEEKSTART_HOUR, weekStartHour);
        args.putString(ARG_WEEKSTART_TIMEZONE, weekStartTimeZone);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments. Both use the same keys, so either one restores the
        // same fields.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        if (savedInstanceState != null) {
            int year = savedInstanceState.getInt(ARG_YEAR);
            int month = savedInstanceState.getInt(ARG_MONTH);
            int day = savedInstanceState.getInt(ARG_DAY);
            if (this.selectedDay == null) {
                this.selectedDay = DateTime.now();
            }
            // withDate keeps the current time of day and replaces only the year, month and day.
            this.selectedDay = this.selectedDay.withDate(year, month, day);

            // The defaults are the current field values, so a missing key leaves an earlier
            // setWeekStart value in place.
            int weekStartDay = savedInstanceState.getInt(ARG_WEEKSTART_DAY, this.weekStartDay);
            int weekStartHour = savedInstanceState.getInt(ARG_WEEKSTART_HOUR, this.weekStartHour);
            String weekStartTimezone = savedInstanceState.getString(ARG_WEEKSTART_TIMEZONE, this.weekStartTimeZone != null ? this.weekStartTimeZone.getID() : null);

            setWeekStart(weekStartDay, weekStartHour, weekStartTimezone);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        // The adapter is built on this fragment's child fragment manager, so the page fragments
        // live inside this fragment and reach it as their parent.
        mPagerAdapter = new CalendarPagerAdapter(getChildFragmentManager(), months);

        mPager = view.findViewById(R.id.pager_calendar);
        mPager.setAdapter(mPagerAdapter);
        // ViewPager raises limits below 1 to 1, so both neighbour pages are still built.
        mPager.setOffscreenPageLimit(0);
        // Page 1 is always the current month, and pages 0 and 2 are its neighbours.
        mPager.setCurrentItem(1, false);
        // Listener to track page changes and refresh the options menu
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if(getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // if ended showing a new month page, then move either to next or prev month page
                if (state == ViewPager.SCROLL_STATE_IDLE && mPager.getCurrentItem() != 1) {
                    // When a swipe settles on page 0 or 2, the window shifts by one month and then
                    // snaps back to page 1 without animation. This gives endless paging with only
                    // three pages. The new month must be read from months.get(1) before
                    // setMonthsToCurrentMonth overwrites the list.
                    if (mPager.getCurrentItem() == 0) {
                        currentMonth = months.get(1).minusMonths(1);
                    }
                    else if (mPager.getCurrentItem() == 2) {
                        currentMonth = months.get(1).plusMonths(1);
                    }
                    setMonthsToCurrentMonth();
                    // This jump is not animated, so the user sees no second scroll.
                    mPager.setCurrentItem(1, false);
                    if (mPager.getAdapter() != null) {
                        mPager.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        // From page 1 this moves to page 0. The idle handler above then recentres the window.
        ImageButton mButtonPrev = view.findViewById(R.id.button_prev_month);
        mButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // move to prev month page
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        ImageButton mButtonNext = view.findViewById(R.id.button_next_month);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // move to next month page
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
            }
        });

        // Prev/this week buttons
        mButtonPrevWeek = view.findViewById(R.id.button_prev_week);
        // The previous-week and this-week buttons count from today, not from the selected day.
        mButtonPrevWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // move to last week
                setSelectedDay(DateTime.now().minusDays(7));
            }
        });
        mButtonThisWeek = view.findViewById(R.id.button_this_week);
        mButtonThisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // move to this week
                setSelectedDay(DateTime.now());
            }
        });
        // The button texts depend on the week start settings, so onHiddenChanged recomputes them.
        setPrevThisWeekButtonTexts();

        // This needs mPagerAdapter, so it must run after the adapter is created.
        setMonthToSelectedDate();

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the date is saved. On restore, the time of day comes from the clock.
        outState.putInt(ARG_YEAR, selectedDay.getYear());
        outState.putInt(ARG_MONTH, selectedDay.getMonthOfYear());
        outState.putInt(ARG_DAY, selectedDay.getDayOfMonth());

        outState.putInt(ARG_WEEKSTART_DAY, weekStartDay);
        outState.putInt(ARG_WEEKSTART_HOUR, weekStartHour);
        outState.putString(ARG_WEEKSTART_TIMEZONE, weekStartTimeZone != null ? weekStartTimeZone.getID() : null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            setPrevThisWeekButtonTexts();
    }

    // Set managed month set to certain month, used when moved backwards/forwards
    private void setMonthsToCurrentMonth() {
        // These are in-place sets, so the adapter's list stays the same instance.
        months.set(0, currentMonth.minusMonths(1));
        months.set(1, currentMonth);
        months.set(2, currentMonth.plusMonths(1));
    }

    /**
     * If month or year has changed from current shown month, move to different months page of pager
     */
    void setMonthToSelectedDate() {
        // Both month and year are compared, so the same month in another year still counts as a
        // change. This throws if called before onCreateView has created the adapter.
        if (currentMonth.getMonthOfYear() != selectedDay.getMonthOfYear() || currentMonth.getYear() != selectedDay.getYear())
        {
            currentMonth = selectedDay.withTimeAtStartOfDay().dayOfMonth().setCopy(1);
            setMonthsToCurrentMonth();
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    public DateTime getSelectedDay() {
        return selectedDay;
    }

    /*
     * Set selected day, date and time - only considering date!
     */
    void setSelectedDay(DateTime setToDate) {
        setSelectedDay(setToDate, true);
    }

    /**
     * Set selected day, date and time - only considering date!
     * @param setToDate new selected day - time is truncated
     * @param notifyListener should activity be notified about change
     */
    private void setSelectedDay(DateTime setToDate, boolean notifyListener) {
        // The upper limit starts as now truncated to the hour. A target later than the last day of
        // the current week is clamped to that day. For example, with weekStartDay 0 and now being
        // Wednesday 14:35, the limit becomes Sunday 14:00 of the same week.
        DateTime selectedDateMax = DateTime.now();
        selectedDateMax = selectedDateMax.withTime(selectedDateMax.getHourOfDay(), 0, 0, 0);

        if (setToDate == null || setToDate.isEqual(selectedDateMax)) {
            this.selectedDay = selectedDateMax;
        }
        else {
            // Truncate minutes, seconds and millis
            setToDate = setToDate.withTime(setToDate.getHourOfDay(), 0, 0, 0);
            selectedDateMax = getLastWeekDay(selectedDateMax);

            // Can't set selected day to far future, otherwise allow
            if (setToDate.isAfter(selectedDateMax))
                this.selectedDay = selectedDateMax;
            else
                this.selectedDay = setToDate;
        }

        // Calculate first day shown in calendar and check if calendar selection needs to be updated also
        DateTime firstDayToShowInCalendar = currentMonth.dayOfMonth().setCopy(1).getDayOfWeek() - 1 >= 0 ? currentMonth.dayOfMonth().setCopy(1).minusDays(currentMonth.dayOfMonth().setCopy(1).getDayOfWeek() - 1) : currentMonth.dayOfMonth().setCopy(1);

        // The grid starts on the Monday on or before the 1st, because Joda numbers Monday as 1.
        // For example, if the 1st is a Wednesday (3), the grid goes back 2 days.
        DateTime selectedFirstWeekDay = getSelectedFirstWeekDay();

        int monthPosition = 0;   // 0 = prev month, 1 = current month,  2 = next month
        // If selected week starts before the first day shown in the calendar,
        // select the first shown day and move to the previous month
        if (firstDayToShowInCalendar.getYear() == selectedFirstWeekDay.getYear()
                && firstDayToShowInCalendar.getMonthOfYear() == selectedFirstWeekDay.getMonthOfYear()
                && firstDayToShowInCalendar.getDayOfMonth() > selectedFirstWeekDay.getDayOfMonth()) {
            // The selected week begins before the first cell shown, so the first shown day becomes
            // the selection.
            this.selectedDay = firstDayToShowInCalendar;
            monthPosition = 0;
        }
        else if (selectedDay.getYear() < currentMonth.getYear()
            || (selectedDay.getYear() == currentMonth.getYear() && selectedDay.getMonthOfYear() < currentMonth.getMonthOfYear())) {
            // This and the next branch compare the selected day with the old currentMonth. They
            // must run before currentMonth is recomputed below.
            monthPosition = 0;
        }
        else if (selectedDay.getYear() > currentMonth.getYear()
                || (selectedDay.getYear() == currentMonth.getYear() && selectedDay.getMonthOfYear() > currentMonth.getMonthOfYear())) {
            monthPosition = 2;
        }
        else {
            monthPosition = 1;
        }

        Log.d(TAG, String.format("Selected day set to %s", this.selectedDay.toString("yyyy-MM-dd")));

        // The current month is always reset to the 1st of the selected day's month at the start of
        // the day.
        currentMonth = selectedDay.withTimeAtStartOfDay().dayOfMonth().setCopy(1);

        Log.d(TAG, String.format("Current month set to %s", currentMonth.toString("yyyy-MM-dd")));

        // A silent update rebuilds the window directly. Otherwise the pager animates to the
        // neighbour page, and the idle handler recentres it.
        if (monthPosition != 1) {
            if(!notifyListener)
                setMonthsToCurrentMonth();
            else
                mPager.setCurrentItem(monthPosition);
        }

        // Change selection on calendar, so that buttons get updated
        mPagerAdapter.notifyDataSetChanged();

        // notify activity ( that shows dates in framents )
        if (notifyListener && selectedDateListener != null)
            selectedDateListener.OnSelectedDateChanged(selectedDay, getSelectedFirstWeekDay(), getSelectedLastWeekDay());
    }

    /*
     * Set week start day, hour on day and timezone
     * @param dayNr - day on week, 0-6 with 0 being Monday
     * @param hourOnDay - hour on day, 0-23
     * @param zoneIdStr - TimeZone ID string
     */
    void setWeekStart(int dayNr, int hourOnDay, String zoneIdStr) {
        // weekStartDay counts days after Monday (0 = Monday, 6 = Sunday). weekStartHour is only
        // applied to week starts computed from midnight.
        this.weekStartDay = dayNr;
        this.weekStartHour = hourOnDay;

        // A null or empty id clears the zone. DateTimeZone.forID throws IllegalArgumentException
        // for an unknown id.
        if (!TextUtils.isEmpty(zoneIdStr))
            this.weekStartTimeZone = DateTimeZone.forID(zoneIdStr);
        else
            this.weekStartTimeZone = null;

        // The adapter is null until onCreateView runs. A refresh that fails with
        // IllegalStateException is logged, and the new settings are still kept.
        if (this.mPagerAdapter != null) {
            try {
                this.mPagerAdapter.notifyDataSetChanged();
            }
            catch (IllegalStateException ise) {
                Log.e(TAG, "Error refreshing calendar", ise);
            }
        }
    }

    /**
     *
     * @param dayInWeek Day of week,month and year to calculate first day of week from. This could be any day of the week.
     * @return Get first day of week  for passed day of week.
     */
    private DateTime getFirstWeekDay(DateTime dayInWeek) {
        // withMinimumValue moves to Monday of the same week, keeping the time, and then adds
        // weekStartDay days. For example, Wednesday 10:00 with weekStartDay 5 gives Saturday
        // 10:00. That is later than the input, so the result falls back to the previous Saturday.
        DateTime firstDayInWeek = dayInWeek.dayOfWeek().withMinimumValue().plusDays(weekStartDay);
        // if user has set hour on day different from 0 then lets adjust selected day start to use that
        if (dayInWeek.getHourOfDay() == 0) {
            if (this.weekStartHour > 0)
                firstDayInWeek = firstDayInWeek.plusHours(weekStartHour);

            if (this.weekStartTimeZone != null)
                firstDayInWeek = firstDayInWeek.withZone(this.weekStartTimeZone);
        }
        // if calculated first day is latr then given dayInWeek, then week start day has been from different
        // week. So move calculated week start day back 7 days to get the real week start day of that week
        if (firstDayInWeek.isAfter(dayInWeek))
            firstDayInWeek = firstDayInWeek.minusDays(7);

        return firstDayInWeek;
    }

    /**
     * @param dayInWeek Any week day to calculate last week day that follows that week day
     * @return Last week day of the week that time is given
     */
    DateTime getLastWeekDay(DateTime dayInWeek) {
        // This is the first week day plus 6 days at the same time of day, not the end of that day.
        return getFirstWeekDay(dayInWeek).plusDays(6);
    }

    /**
     *
     * @return First week day of week that has currently selected day on it.
     */
    DateTime getSelectedFirstWeekDay() {
        return getFirstWeekDay(selectedDay);
    }

    /**
     *
     * @return Last week day of week that has currently selected day on it.
     */
    DateTime getSelectedLastWeekDay() {
        return getLastWeekDay(selectedDay);
    }

    /**
     * The buttons are bound in onCreateView, so this must not run before it.
     */
    private void setPrevThisWeekButtonTexts() {
        DateTime today = DateTime.now();
        DateTime prevWeek = today.minusDays(7);
        mButtonThisWeek.setText(Html.fromHtml(String.format("<large>%s</large><br/><small>%s</small>", getString(R.string.this_week), getWeekTextForDate(today))));
        mButtonPrevWeek.setText(Html.fromHtml(String.format("<large>%s</large><br/><small>%s</small>", getString(R.string.last_week), getWeekTextForDate(prevWeek))));
    }

    private String getWeekTextForDate(DateTime date) {
        DateTime firstDay = getFirstWeekDay(date);
        DateTime lastDay = firstDay.plusDays(6);
        // The month name comes from the last day. For example, a week from 28 March to 3 April
        // reads "28-3 April".
        return String.format("%s-%s %s", firstDay.getDayOfMonth(), lastDay.getDayOfMonth(), lastDay.monthOfYear().getAsText());
    }

    private class CalendarPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * This is the same list instance as the fragment's months field.
         */
        private ArrayList<DateTime> months;

        private CalendarPagerAdapter(FragmentManager fm, ArrayList<DateTime> months) {
            super(fm);
            this.months = months;
        }

        @Override
        public Fragment getItem(int position) {
            return CalendarPageFragment.create(position, months.get(position));
        }

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages. Page 1 keeps its
            // index while its month changes, so the pages must be rebuilt.
            return POSITION_NONE;
        }
    }
}
