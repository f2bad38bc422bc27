/*
 * Shows an in-app picker of the activities that can handle a wrapped intent, and launches the one
 * the user taps. Callers build the launching intent with createChooser, which stores the target
 * intent and a title as extras. onCreate reads them back, asks the package manager for matching
 * activities, sorts them by display name, filters them through isActivityAccept and passes the
 * rows to CreateChooserAdapter. The tapped row's package and class are set on that same wrapped
 * intent before it is started, and then the picker closes.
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
import com.galvonex.qinzaina.adapter.CreateChooserAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChooserActivity extends BaseActivity {
  /**
   * Package-name fragments: when this list is non-empty, only packages containing one of them are
   * listed and IGNORE_LIST is not consulted. Both lists are empty here, so every package passes.
   */
  private final String[] ACCEPT_LIST = {};

  /**
   * Exact package names to drop, consulted only when ACCEPT_LIST is empty.
   */
  private final String[] IGNORE_LIST = {};

  private Intent mPassIntent;

  /**
   * One map per listed activity with the keys AppIcon, AppLabel, AppPackageName and
   * AppActivityName. The click handler reads the last two by position, so this list's order must
   * match the rows shown.
   */
  private List<HashMap<String, Object>> mChooserList;

  private ListView mLvChooser;

  private TextView mTvTitle;

  private TextView mTvNoContent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.comm_module_chooser);
      Intent intent = getIntent();
      String title = intent.getStringExtra(Intent.EXTRA_TITLE);
      mPassIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      mLvChooser = (ListView) findViewById(R.id.lvChooser);
      mTvTitle = (TextView) findViewById(R.id.tvTitle);
      mTvNoContent = (TextView) findViewById(R.id.tvNoContent);
      if (title != null) {
          mTvTitle.setText(title);
      } else {
          mTvTitle.setText("");
      }
      PackageManager pm = getPackageManager();
      // 构造intent rList
      List<ResolveInfo> resList = pm.queryIntentActivities(mPassIntent, PackageManager.MATCH_DEFAULT_ONLY);
      ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
      Collections.sort(resList, rComparator);
      mChooserList = new ArrayList<HashMap<String, Object>>();
      for (ResolveInfo res : resList) {
          String activityName = res.activityInfo.name;
          // 过滤掉不支持的activity
          if (isActivityAccept(res.activityInfo.packageName)) {
              HashMap<String, Object> activityInfoMap = new HashMap<String, Object>();
              activityInfoMap.put("AppIcon", res.loadIcon(pm));
              activityInfoMap.put("AppLabel", res.loadLabel(pm));
              activityInfoMap.put("AppPackageName", res.activityInfo.applicationInfo.packageName);
              activityInfoMap.put("AppActivityName", activityName);
              // 标准com.android.mms.ui.ComposeMessageActivity提到第一个选项
              if (activityName.equals("com.android.mms.ui.ComposeMessageActivity")) {
                  mChooserList.add(0, activityInfoMap);
              } else {
                  mChooserList.add(activityInfoMap);
              }
          }
      }
      // 如果没有找到，提示没有可用的分享的内容
      if ((mChooserList == null) || (mChooserList.size() == 0)) {
          mTvNoContent.setVisibility(View.VISIBLE);
          mLvChooser.setVisibility(View.GONE);
      } else {
          mTvNoContent.setVisibility(View.GONE);
          mLvChooser.setVisibility(View.VISIBLE);
      }
      // 显示列表
      CreateChooserAdapter adapter = new CreateChooserAdapter(this, mChooserList);
      mLvChooser.setAdapter(adapter);
      mLvChooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
              HashMap<String, Object> chooserMap = mChooserList.get(position);
              // Setting the class name makes the wrapped intent explicit, so it goes straight to
              // the chosen component instead of being resolved again.
              mPassIntent.setClassName((String) chooserMap.get("AppPackageName"),
                      (String) chooserMap.get("AppActivityName"));

              startActivity(mPassIntent);
              // Finishing after the launch removes the picker from the back stack.
              finish();
          }
      });
  }

  /**
   * Returns true when the name passes the lists. With ACCEPT_LIST non-empty, a substring match
   * accepts; otherwise, with IGNORE_LIST non-empty, an exact match rejects; with both empty,
   * everything is accepted. For example, an accept entry of "mms" would accept "com.android.mms",
   * while an ignore entry would have to equal that whole name.
   */
  private boolean isActivityAccept(String actName) {
      boolean result = false;
      if ((ACCEPT_LIST != null) && (ACCEPT_LIST.length > 0)) {
          result = false;
          // 遍历白名单，包含此activity的就同意
          for (String str : ACCEPT_LIST) {
              if (actName.indexOf(str) >= 0) {
                  result = true;
                  return result;
              }
          }
      } else if ((IGNORE_LIST != null) && (IGNORE_LIST.length > 0)) {
          result = true;
          for (String str : IGNORE_LIST) {
              // 如果相等就不接受
              if (str.equals(actName)) {
                  result = false;
              }
          }
      } else {
          result = true;
      }
      return result;
  }

  /**
   * <strong>Create a ChooserIntent</strong><br/>
   * Create a ChooserIntent which has the same args as {@link android.content.Intent Intent}
   */
  public static Intent createChooser(Context context, Intent intent, String title) {
      // The target intent travels as EXTRA_INTENT, and onCreate reads it back with
      // getParcelableExtra. A null or empty title is replaced by a fixed default, so an intent
      // built here always carries a title extra.
      Intent newIntent = new Intent(context, ChooserActivity.class);
      newIntent.putExtra(Intent.EXTRA_INTENT, intent);
      if (title != null && !title.equals("")) {
          newIntent.putExtra(Intent.EXTRA_TITLE, title);
      } else {
          newIntent.putExtra(Intent.EXTRA_TITLE, "好友分享");
      }
      return newIntent;
  }
}
