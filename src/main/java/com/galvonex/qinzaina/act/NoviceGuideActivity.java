/*
 * Shows a four-page image guide in a ViewPager and leaves it when the user drags past the last
 * page. onPageScrollStateChanged records the scroll state, which onPageScrolled uses to detect
 * that drag. startMain then finishes the guide; if the caller set the App_Start_Guide extra, it
 * first calls SharedConfig.setShowGuide and opens MainActivity.
 */
package com.galvonex.qinzaina.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.adapter.BasePagerAdapter;
import com.galvonex.qinzaina.config.SharedConfig;

import java.util.ArrayList;

public class NoviceGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private int[] IMAGES = { R.drawable.qzn_novice_1, R.drawable.qzn_novice_2, R.drawable.qzn_novice_3,
            R.drawable.qzn_novice_4 };

    private ViewPager viewPager;
    private ArrayList<View> views;
    private PagerAdapter pagerAdapter;

    private int pageState;
    private boolean isAppStartGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novice_guide);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            isAppStartGuide = intent.getExtras().getBoolean("App_Start_Guide");
        }

        initView();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpage);
        views = new ArrayList<View>();
        for (int i = 0; i < IMAGES.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(IMAGES[i]);
            views.add(imageView);
        }
        pagerAdapter = new BasePagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        pageState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Dragging forward beyond the last page reports position 3 with zero offset pixels while
        // the state is dragging. A drag back toward page 2 reports position 2, so it does not
        // match. Resetting pageState stops repeated calls to startMain during the same drag.
        if (position == IMAGES.length - 1 && positionOffsetPixels == 0 && pageState == ViewPager.SCROLL_STATE_DRAGGING) {
            pageState = ViewPager.SCROLL_STATE_IDLE;
            startMain();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    public void startMain() {
        // Without the flag, the guide only finishes and opens nothing else.
        if (isAppStartGuide) {
            SharedConfig.setShowGuide(mContext);
            openActivity(MainActivity.class);
        }
        finish();
    }

}
