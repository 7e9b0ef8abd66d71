/*
 * Shows the intro's sign-up cards in a ViewPager through LoginActivity's IntroSlidePagerAdapter.
 * onCreate attaches the adapter and then starts GetSignUpCardsTask, which fetches the intro
 * through ValvonexAPI in the background. Back on the main thread, the task gives the adapter the
 * tablet or phone card list, chosen by Constants.isTablet.
 */
package com.valvonex.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.valvonex.android.Business.ApiIntroResult;
import com.valvonex.android.Business.ValvonexAPI;

import java.lang.ref.WeakReference;

/**
 * Shows the intro's sign-up cards; its button closes it with RESULT_OK.
 */
public class HelpActivity extends FragmentActivity {

    private static final String TAG = HelpActivity.class.getName();

    private LoginActivity.IntroSlidePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        mPagerAdapter = new LoginActivity.IntroSlidePagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager_help);
        pager.setAdapter(mPagerAdapter);

        findViewById(R.id.button_help_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        new GetSignUpCardsTask(this).execute();
    }

    /**
     * Holds the activity weakly, like LoginActivity.GetIntroTask; a failed request leaves no pages.
     */
    private static class GetSignUpCardsTask extends AsyncTask<Void, Void, ApiIntroResult> {
        /**
         * Held weakly so that the running task does not keep a closed activity reachable.
         */
        private WeakReference<HelpActivity> activityReference;

        private GetSignUpCardsTask(HelpActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected ApiIntroResult doInBackground(Void... params) {
            try {
                return ValvonexAPI.getInstance().intro();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiIntroResult result) {
            HelpActivity activity = activityReference.get();
            // Skips the update when the activity is gone or finishing, or when the request failed,
            // so a dead screen is never touched.
            if (activity == null || activity.isFinishing() || result == null)
                return;

            // Large and extra-large screens get getIpad_signup_cards; every other screen gets
            // getIphone5_signup_cards.
            activity.mPagerAdapter.setIntroCards(Constants.isTablet(activity) ? result.getIpad_signup_cards() : result.getIphone5_signup_cards());
        }
    }
}
