/*
 * Renders a small calendar-style icon showing a month name and a day range, and can turn the
 * laid-out view into a bitmap for use as a menu item icon. The three strings are built from
 * DateTime values in create or setFirstAndLastDays, carried through arguments and saved state, and
 * pushed into the two text views by setTexts. getCalendarIcon draws the container view onto a
 * bitmap only once it has been measured; before that it returns null and setMenuItemIcon leaves
 * the menu icon as it was.
 */
package com.valvonex.android;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;

public class CalendarIconFragment extends Fragment {
    public static final String ARG_MONTH = "month";
    public static final String ARG_FIRST_DAY = "first_day";
    public static final String ARG_LAST_DAY = "last_day";
    /**
     * Remembered by setMenuItem and setMenuItemIcon.
     */
    private MenuItem mMenuItem;

    // Calendar Icon element, used to generate icon based on name of months and days.
    private String mMonth;
    private String mFirstDay;
    private String mLastDay;
    private TextView mTextViewMonth;
    private TextView mTextViewDay;
    private View mContainerView;
    private static final String TAG = CalendarIconFragment.class.getName();

    /**
     * Calendar icon showing the month of the last day and the first and last day numbers
     */
    public static CalendarIconFragment create(DateTime firstDay, DateTime lastDay) {
        CalendarIconFragment fragment = new CalendarIconFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MONTH, lastDay.monthOfYear().getAsShortText());
        args.putString(ARG_FIRST_DAY, firstDay.dayOfMonth().getAsText());
        args.putString(ARG_LAST_DAY, lastDay.dayOfMonth().getAsText());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation there is no saved state, so the values put in by create are read
        // instead; after recreation the values written in onSaveInstanceState take precedence.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null) {
            // The current field value is the default, so a missing key leaves the field unchanged
            // rather than clearing it.
            mMonth = savedInstanceState.getString(ARG_MONTH, mMonth);
            mFirstDay = savedInstanceState.getString(ARG_FIRST_DAY, mFirstDay);
            mLastDay = savedInstanceState.getString(ARG_LAST_DAY, mLastDay);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_MONTH, mMonth);
        outState.putString(ARG_FIRST_DAY, mFirstDay);
        outState.putString(ARG_LAST_DAY, mLastDay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_calendar_icon, container, false);
        // Views are bound only while attached to a live activity; otherwise the layout is returned
        // without texts and mContainerView stays null, so getCalendarIcon returns null.
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            mTextViewMonth = viewGroup.findViewById(R.id.textViewCalMonth);
            mTextViewDay = viewGroup.findViewById(R.id.textViewCalDay);
            mContainerView = viewGroup.findViewById(R.id.calendar_icon_container);

            setTexts();
        }
        return viewGroup;
    }

    public void setFirstAndLastDays(DateTime firstDay, DateTime lastDay) {
        mMonth = lastDay.monthOfYear().getAsShortText().toUpperCase();
        mFirstDay = firstDay.dayOfMonth().getAsText();
        mLastDay = lastDay.dayOfMonth().getAsText();

        setTexts();
    }

    /**
     * The text views are assigned only in onCreateView, so this relies on that view having been
     * created.
     */
    private void setTexts() {
        mTextViewMonth.setText(mMonth);
        // A first day of 3 and a last day of 9 are shown as "3-9".
        mTextViewDay.setText(String.format("%s-%s", mFirstDay, mLastDay));
    }

    public void setMenuItem(MenuItem menuItem) {
        mMenuItem = menuItem;
    }

    /**
     * @param menuItem - If passed, then menu item icon is updated
     */
    public void setMenuItemIcon(MenuItem menuItem) {
        if (menuItem == null)
            return;

        BitmapDrawable bitmapDrawable = getCalendarIcon();
        if (bitmapDrawable != null) {
            menuItem.setIcon(bitmapDrawable);
        }
        // The item is remembered even when no bitmap could be produced.
        mMenuItem = menuItem;
    }

    /**
     * @return Drawable containing calender icon image
     */
    public BitmapDrawable getCalendarIcon() {
        return mContainerView != null ? getViewDrawable(mContainerView) : null;
    }

    private BitmapDrawable getViewDrawable(View view) {
        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();
        BitmapDrawable projectIcon = null;

        // Before layout the measured size is 0 and Bitmap.createBitmap does not accept a zero
        // width or height, so no icon is made in that case.
        if (viewWidth > 0 && viewHeight > 0) {
            // ARGB_8888 keeps the alpha channel, so transparent parts of the view stay transparent
            // in the icon.
            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.draw(c);
            projectIcon = new BitmapDrawable(getResources(), bitmap);
        }
        else {
            projectIcon = null;
        }
        return projectIcon;
    }
}
