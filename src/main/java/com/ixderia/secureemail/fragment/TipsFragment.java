/*
 * Shows a set of tip pages in a ViewPager, with one radio button per page as a position indicator,
 * and moves to the next page every SWIPE_TIME milliseconds while resumed, wrapping from the last
 * page to the first. getTips creates pages and buttons together, so page index and button index
 * match and each button's tag holds its page index. A page change checks the matching button,
 * checking a button moves the pager, and a finished user swipe restarts the timer.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.adapter.TipsPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Delay between automatic page changes, in milliseconds.
     */
    public static final int SWIPE_TIME = 7000;
    /**
     * Page layouts in display order; the array length sets the number of pages and indicator
     * buttons.
     */
    private static final int[] TIPS = new int[]{
            R.layout.se_tip_1,
            R.layout.se_tip_2,
            R.layout.se_tip_3,
            R.layout.se_tip_4,
            R.layout.se_tip_5,
            R.layout.se_tip_6,
            R.layout.se_tip_7,
            R.layout.se_tip_8,
    };

    ViewPager mPager;
    RadioGroup mRadioGroup;
    /**
     * Main-thread handler created in onCreateView, which runs before onResume posts the swipe
     * runnable to it.
     */
    Handler mHandler;
    Runnable mSwipeRunnable;

    @Override
    public void onResume() {
        super.onResume();

        // The runnable reposts itself after each swipe, so it keeps running until onPause removes
        // it.
        mSwipeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPager != null) {
                    mPager.setCurrentItem(getNextPosition(mPager), true);
                }
                mHandler.postDelayed(this, SWIPE_TIME);
            }
        };
        mHandler.postDelayed(mSwipeRunnable, SWIPE_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacks(mSwipeRunnable);
    }

    /**
     * Wraps around: with 8 tips, page 7 goes to 0 and page 3 goes to 4.
     */
    final int getNextPosition(ViewPager viewPager) {
        return viewPager.getCurrentItem() >= viewPager.getAdapter().getCount() - 1 ? 0 : viewPager.getCurrentItem() + 1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mHandler = new Handler(Looper.getMainLooper());
        return inflater.inflate(R.layout.se_tips_new, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.tips_radio_group);
        // mRadioGroup must be found before getTips runs, because getTips adds the indicator
        // buttons to it.
        mPager.setAdapter(new TipsPagerAdapter(getTips()));

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            int previousState = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Checking the button calls onCheckedChanged, which sets the same page again.
                final RadioButton radioButton = (RadioButton) mRadioGroup.getChildAt(position);
                radioButton.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag followed by settling means the user swiped. The pending auto-swipe is
                // reset so the next one comes a full SWIPE_TIME later.
                if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                    mHandler.removeCallbacks(mSwipeRunnable);
                    mHandler.postDelayed(mSwipeRunnable, SWIPE_TIME);
                }
                previousState = state;
            }
        });

        ((RadioButton) mRadioGroup.getChildAt(0)).setChecked(true);
    }

    private List<View> getTips() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<View> tips = new ArrayList<View>();
        for (int i = 0; i < TIPS.length; i++) {
            // Each tip is inflated without a parent. Its indicator button is inflated against the
            // radio group for layout params, then added by hand.
            final ViewGroup inflatedView = (ViewGroup) inflater.inflate(TIPS[i], null);
            updateStringRes(inflatedView);
            final RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.tips_radio_button, mRadioGroup, false);
            radioButton.setTag(i);
            radioButton.setOnCheckedChangeListener(this);
            mRadioGroup.addView(radioButton);
            tips.add(inflatedView);
        }
        return tips;
    }

    private void updateStringRes(final ViewGroup tipView) {
        final View textView = tipView.findViewById(R.id.tip_text);
        if (textView != null) {
            final String tipText = ((TextView) textView).getText().toString();
            final SpannableStringBuilder ssb = new SpannableStringBuilder(tipText);
            if (tipText.contains("@3")) {
                final int index = tipText.indexOf("@3");
                ssb.setSpan(new ImageSpan(getActivity(), R.drawable.p5_tips_wifi), index, index + 2, 1);
            }
            if (tipText.contains("@2")) {
                final int index = tipText.indexOf("@2");
                ssb.setSpan(new ImageSpan(getActivity(), R.drawable.se_message_ic_key_red), index, index + 2, 1);
            }
            if (tipText.contains("@1")) {
                final int index = tipText.indexOf("@1");
                ssb.setSpan(new ImageSpan(getActivity(), R.drawable.se_message_ic_key_green), index, index + 2, 1);
            }
            ((TextView) textView).setText(ssb);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Only the newly checked button moves the pager; the callback for the button being
        // unchecked is ignored.
        if (isChecked) {
            mPager.setCurrentItem((Integer) buttonView.getTag());
        }
    }
}
