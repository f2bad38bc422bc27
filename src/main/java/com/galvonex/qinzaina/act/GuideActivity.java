/*
 * A swipeable intro of four full-screen images. Dragging past the last page calls startMain, which
 * closes the guide. When the guide was launched with the App_Start_Guide extra set, startMain also
 * calls SharedConfig.setShowGuide and opens MainActivity.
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

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static final String App_Start_Guide = "App_Start_Guide";
    private int[] IMAGES = new int[]{R.drawable.guide_pic_1, R.drawable.guide_pic_2,
            R.drawable.guide_pic_3, R.drawable.guide_pic_4};
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private ArrayList<View> views;
    private int pageState;
    private boolean isAppStartGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Intent intent = getIntent();
        // Without extras the flag stays false, so leaving the guide just returns to whatever
        // screen opened it.
        if (intent != null && intent.getExtras() != null) {
            isAppStartGuide = intent.getExtras().getBoolean(App_Start_Guide);
        }
        initView();
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpage);
        views = new ArrayList();
        // Builds one ImageView for each entry in IMAGES, in order, so the page count always equals
        // IMAGES.length.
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
        // Stored so that onPageScrolled can tell a user drag apart from settling.
        pageState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Dragging further on the last page leaves the guide
        if (position == IMAGES.length - 1 && positionOffsetPixels == 0
                && pageState == ViewPager.SCROLL_STATE_DRAGGING) {
            // With four images the last index is 3, and an offset of 0 while dragging means the
            // user is pulling beyond that page. Resetting the state to idle stops later scroll
            // callbacks from the same drag from calling startMain again.
            pageState = ViewPager.SCROLL_STATE_IDLE;
            startMain();
        }
    }

    @Override
    public void onPageSelected(int arg0) {

    }

    public void startMain() {
        if (isAppStartGuide) {
            SharedConfig.setShowGuide(mContext);
            openActivity(MainActivity.class);
        }
        finish();
    }
}
