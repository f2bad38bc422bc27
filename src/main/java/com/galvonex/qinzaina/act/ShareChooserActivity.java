/*
 * Shows a custom share picker. createChooser wraps the intent to share and a title into an intent
 * that starts this activity. onCreate unwraps them, asks PackageManager which activities can
 * handle the wrapped intent, sorts them by label, filters them through isActivityAccept, and lists
 * them with the SMS composer first. Tapping a row aims the wrapped intent at that activity, starts
 * it and closes the picker; an empty result shows a no-content message instead of the list.
 */
package com.galvonex.qinzaina.act;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.adapter.ShareChooserAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 自定义分享器
 */
public class ShareChooserActivity extends BaseActivity {

    // 接收列表数据
    private final String[] ACCEPT_LIST = {};

    // 忽略列表数据
    private final String[] IGNORE_LIST = {};

    private ListView mLvChooser;
    private TextView mTvTitle;
    private TextView mTvNoContent;

    /**
     * Each map holds AppIcon, AppLabel, AppPackageName and AppActivityName; the click handler uses
     * the last two to address the target activity.
     */
    private List<HashMap<String, Object>> mChooserList;

    /**
     * The intent being shared; the click handler retargets and starts this same object.
     */
    private Intent mPassIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title request above has to come before setContentView, because Android refuses
        // window features once content is set.
        setContentView(R.layout.activity_share_chooser);

        // 获取传递过来的自定义标题文本
        Intent extraIntent = getIntent();
        String extraTitle = extraIntent.getStringExtra(Intent.EXTRA_TITLE);
        mPassIntent = extraIntent.getParcelableExtra(Intent.EXTRA_INTENT);

        // 初始化控件
        mLvChooser = (ListView) findViewById(R.id.lvChooser);
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvNoContent = (TextView) findViewById(R.id.tvNoContent);

        if (extraTitle != null) {
            mTvTitle.setText(extraTitle);
        }
        else {
            mTvTitle.setText("");
        }

        // 获取过滤解析列表
        PackageManager pm = getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category, which are
        // the ones an implicit intent can start.
        List<ResolveInfo> resList = pm.queryIntentActivities(mPassIntent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
        // Sorting happens before the loop, so moving SMS to index 0 afterwards leaves the other
        // rows in label order.
        Collections.sort(resList, rComparator); // 根据标签进行排序

        // 解析信息到列表
        mChooserList = new ArrayList<HashMap<String, Object>>();
        for (ResolveInfo res : resList) {
            String activityName = res.activityInfo.name;

            if (isActivityAccept(res.activityInfo.packageName)) {
                // 构建列表信息
                HashMap<String, Object> activityInfoMap = new HashMap<String, Object>();
                activityInfoMap.put("AppIcon", res.loadIcon(pm));
                activityInfoMap.put("AppLabel", res.loadLabel(pm));
                activityInfoMap.put("AppPackageName", res.activityInfo.applicationInfo.packageName);
                activityInfoMap.put("AppActivityName", activityName);

                // Matched by exact activity class name, not by package.
                if (activityName.equals("com.android.mms.ui.ComposeMessageActivity")) {
                    mChooserList.add(0, activityInfoMap); // 将短信移置第一项
                }
                else {
                    mChooserList.add(activityInfoMap); // 将无需排列的结果加入列表
                }
            }
        }

        if (mChooserList == null || mChooserList.size() == 0) {
            mTvNoContent.setVisibility(View.VISIBLE);
            mLvChooser.setVisibility(View.GONE);
        }
        else {
            mTvNoContent.setVisibility(View.GONE);
            mLvChooser.setVisibility(View.VISIBLE);
        }

        // The adapter is attached even when the list is empty, so the list view always has an
        // adapter.
        ShareChooserAdapter adapter = new ShareChooserAdapter(this, mChooserList);
        mLvChooser.setAdapter(adapter);
        mLvChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap<String, Object> chooserMap = mChooserList.get(position);
                // Setting an explicit component sends the intent straight to the chosen activity.
                mPassIntent.setClassName((String) chooserMap.get("AppPackageName"), (String) chooserMap.get("AppActivityName"));
                startActivity(mPassIntent);
                finish(); // 结束
            }
        });
    }

    /**
     * 是否接收该Activity
     * 
     * @param actName Activity所在包名
     * @return 是否接收该Activity
     */
    private boolean isActivityAccept(String actName) {
        // A non-empty accept list takes priority: a package passes if it contains any entry as a
        // substring (with "mms", for example, "com.android.mms" passes). Otherwise, the ignore
        // list rejects exact matches. With both lists empty, as declared, every package passes.
        if (ACCEPT_LIST != null && ACCEPT_LIST.length > 0) {
            for (String name : ACCEPT_LIST) {
                if (actName.indexOf(name) >= 0) {
                    return true;
                }
            }

            return false;
        }
        else if (IGNORE_LIST != null && IGNORE_LIST.length > 0) {
            boolean result = true;
            for (String name : IGNORE_LIST) {
                if (name.equals(actName)) {
                    result = false;
                }
            }

            return result;
        }

        return true;
    }

    /**
     * (替换)创建分享选择器Intent
     * 
     * @param context 上下文
     * @param itt 意图参数
     * @param title 标题
     * @return 跳转到自定义分享选择器意图
     */
    public static Intent createChooser(Context context, Intent itt, String title) {
        Intent intent = new Intent(context, ShareChooserActivity.class);
        intent.putExtra(Intent.EXTRA_INTENT, itt);
        // A null or empty title falls back to "好友分享", so onCreate's empty-title branch is reached
        // only when the activity is started some other way.
        if (title != null && !title.equals("")) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        else {
            intent.putExtra(Intent.EXTRA_TITLE, "好友分享");
        }

        return intent;
    }
}
