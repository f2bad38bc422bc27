/*
 * Builds a paged list screen that loads rows one page at a time on a background task and appends
 * each page to one shared list. A search starts with startSearch(1), which fills the shared
 * parameter map and runs GetDataTask with a copy of it. The task fetches through the subclass's
 * getDataSet, and on the main thread it merges the rows, shows or removes a loading footer and
 * sets or refreshes the adapter. Scrolling onto that footer and stopping calls startSearch for the
 * next page. Errors are posted to mHandler, which shows a dialog and may finish the activity.
 */
package com.galvonex.qinzaina.base;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.adapter.base.BaseAdapter;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.model.DataSet;
import com.galvonex.qinzaina.tools.StringUtils;
import com.galvonex.qinzaina.tools.UtiNetIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ScrollPageListActivity<T> extends BaseActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    protected ListView mLv;
    private BaseAdapter<T> mDataAdapter;
    private View mFootView;
    protected GetDataTask mGetDataTask;
    /**
     * Last page that returned rows; 0 means nothing is loaded, which makes onPreExecute show the
     * loading dialog and hide the list.
     */
    protected int mCurrentPageIndex = 0;
    /**
     * Page being requested; it is copied into mCurrentPageIndex only when that page comes back
     * with rows.
     */
    private int mSearchingPageIndex = 0;
    private boolean mHasFooterView = false;
    /**
     * False from onPreExecute until the end of onPostExecute, so scrolling cannot start a second
     * load while one is running.
     */
    private boolean mGetDataComplete = true;

    private HashMap<String, String> mSearchParams;
    private List<T> mDataList;
    private LoadingDialog mLd;

    /**
     * Loading stops with a notice once this page is reached and more pages remain.
     */
    private final int MAX_PAGE_INDEX = 99;
    private final int PAGE_SIZE = 10;
    /**
     * Adapter position of the last visible row, footer included, kept current by onScroll.
     */
    private int mShowLastItemIndex;
    private final int NETWORK_UNAVAILABLE = 1000;
    private final int UNKOWN_ERROR = 1001;
    private final int DESC_INFO = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startSearch clears this map, so onCreate must run before any search.
        mSearchParams = new HashMap<String, String>();

    }

    /**
     * Page 1 starts a fresh search; higher pages append. "rows" and "page" are put before
     * updateSearchParams, so a subclass can add keys or overwrite these two.
     */
    protected void startSearch(int pageIndex) {

        mSearchParams.clear();
        mSearchParams.put("rows", String.valueOf(PAGE_SIZE));
        // Falls back to the view with id lv when the subclass has not called setListView.
        if (mLv == null) {
            setListView(R.id.lv);
        }
        mSearchParams.put("page", pageIndex + "");
        updateSearchParams(mSearchParams);
        mSearchingPageIndex = pageIndex;
        // Resetting to 0 makes the task show the loading dialog. The old rows are only cleared
        // when page 1 actually returns rows.
        if (mSearchingPageIndex == 1) {
            mCurrentPageIndex = 0;
            mLv.setSelection(0);
        }
        // An unfinished earlier task is cancelled, and its loading dialog closed, so its result
        // cannot mix into the new search. The task gets its own copy of the parameters, which the
        // next search clears.
        if (mGetDataTask != null && mGetDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            cancelSearchTask();
        }
        mGetDataTask = new GetDataTask();
        mGetDataTask.execute(new HashMap<String, String>(mSearchParams));
    }

    protected abstract void updateSearchParams(HashMap<String, String> params);

    protected ListView getListView() {
        return mLv;
    }

    /**
     * Dropping the adapter and footer flag makes the next successful load build a new adapter and
     * set it on this view.
     */
    protected void setListView(int lvRes) {
        mLv = (ListView) findViewById(lvRes);
        this.mLv.setOnItemClickListener(this);
        this.mLv.setOnScrollListener(this);
        mDataAdapter = null;
        mHasFooterView = false;
    }

    /**
     * The next successful load will call getAdapter again; the footer is removed so it can be
     * re-added from the new counts.
     */
    protected void invalideAdapter() {
        mDataAdapter = null;
        if (mHasFooterView) {
            mLv.removeFooterView(mFootView);
            mHasFooterView = false;
        }
    }

    /**
     * A cancelled task does not reach onPostExecute, so its loading dialog is dismissed here
     * instead.
     */
    protected void cancelSearchTask() {
        if (mGetDataTask != null && mGetDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetDataTask.cancel(true);
        }
        if (mLd != null && mLd.isShowing()) {
            mLd.dismiss();
        }
    }

    protected List<T> getListData() {
        return mDataList;
    }

    protected abstract BaseAdapter<T> getAdapter(List<T> dataSet);

    /**
     * Runs on the background thread; any exception it throws ends as the generic error dialog.
     */
    protected abstract DataSet<T> getDataSet(HashMap<String, String> params) throws Exception;

    protected void updateNoDataUI() {
        mLv.setVisibility(View.GONE);

    }

    protected void updateUI(int totalSize) {
        mLv.setVisibility(View.VISIBLE);
    }

    private class GetDataTask extends AsyncTask<HashMap<String, String>, Void, DataSet<T>> {
        /**
         * Set when doInBackground has already posted an error, so onPostExecute does not post a
         * second one for the same null result.
         */
        private boolean hasShownDialog = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mGetDataComplete = false;
            // Only a search with nothing loaded gets the dialog; cancelling it closes the whole
            // activity.
            if (mCurrentPageIndex == 0) {
                mLd = LoadingDialog.show(mContext, "", "加载中...");
                mLd.setCancelable(true);
                mLd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mLv.setVisibility(View.GONE);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected DataSet<T> doInBackground(HashMap<String, String>... params) {
            DataSet<T> dataSet = null;
            // Errors go through mHandler because this method runs off the main thread and cannot
            // show dialogs itself.
            if (!UtiNetIO.isNetworkAvailable(mContext)) {
                mHandler.sendEmptyMessage(NETWORK_UNAVAILABLE);
                hasShownDialog = true;
            } else {
                HashMap<String, String> hashParams = params[0];
                try {
                    dataSet = getDataSet(hashParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(UNKOWN_ERROR);
                    hasShownDialog = true;
                }
            }
            return dataSet;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void onPostExecute(DataSet<T> dataSet) {
            super.onPostExecute(dataSet);
            if (dataSet != null) {
                List<T> list;
                // Only result code "00" takes the data path; any other code shows the server's
                // description, or the generic error when it is empty.
                if ("00".equals(dataSet.getResultCode())) {
                    if (dataSet.getList() != null && dataSet.getList().size() > 0) {
                        // A first page replaces the old rows instead of appending, and the adapter
                        // is rebuilt for it.
                        if (mSearchingPageIndex == 1) {
                            mDataAdapter = null;
                            if (mDataList != null) {
                                mDataList.clear();
                            } else {
                                mDataList = new ArrayList<T>();
                            }
                        }

                        list = dataSet.getList();
                        mDataList.addAll(list);
                        // The page index advances only when rows arrive, so an empty later page
                        // leaves it unchanged and the next scroll asks for the same page again.
                        mCurrentPageIndex = mSearchingPageIndex;
                        int totalRowCount = dataSet.getRowCount();
                        // Ceiling division: 25 rows give (25 - 1) / 10 + 1 = 3 pages, and 20 rows
                        // give 19 / 10 + 1 = 2.
                        int totalPageCount = (totalRowCount - 1) / PAGE_SIZE + 1;
                        if (mFootView == null) {
                            LayoutInflater inflater = LayoutInflater.from(mContext);
                            // The footer is inflated once and reused across pages and searches.
                            mFootView = inflater.inflate(R.layout.layout_list_loading_more, null);
                        }

                        // Example: with 25 rows reported, holding 20 keeps the footer visible, and
                        // holding 25 after page 3 removes it.
                        if (totalRowCount > mDataList.size() && !mHasFooterView) {
                            mLv.addFooterView(mFootView);
                            mHasFooterView = true;
                        }

                        if (totalRowCount <= mDataList.size()) {
                            mFootView.setVisibility(View.GONE);
                            mLv.removeFooterView(mFootView);
                            mHasFooterView = false;
                        } else {
                            mFootView.setVisibility(View.VISIBLE);
                        }

                        // Without the footer, the last visible position can no longer equal the
                        // adapter count, so onScrollStateChanged stops requesting pages.
                        if (mCurrentPageIndex == MAX_PAGE_INDEX && mCurrentPageIndex < totalPageCount) {
                            mFootView.setVisibility(View.GONE);
                            mLv.removeFooterView(mFootView);
                            mHasFooterView = false;
                            new RemindDialog.Builder(mContext).setTitle("提示").setMessage(R.string.exceed_search_max)
                                    .setImage(R.drawable.qzn_notice_failed)
                                    .setCancelable(true).setPositiveButton("确定", null).show();
                        }

                        updateUI(totalRowCount);
                        // The first result builds the adapter from mDataList; later pages only
                        // notify it that rows changed.
                        if (mDataAdapter == null) {
                            mDataAdapter = getAdapter(mDataList);
                            mLv.setAdapter(mDataAdapter);
                        } else {
                            mDataAdapter.notifyDataSetChanged();
                        }

                    } else {
                        // An empty page after rows are already shown only reports the server
                        // message. An empty first page, or one with nothing loaded, switches to
                        // the no-data UI.
                        if (mSearchingPageIndex != 1 && mDataList != null && mDataList.size() != 0) {
                            if (!StringUtils.isEmpty(dataSet.getDesc())) {
                                Message msg = new Message();
                                msg.what = DESC_INFO;
                                msg.obj = dataSet.getDesc();
                                mHandler.sendMessage(msg);
                            } else {
                                mHandler.sendEmptyMessage(UNKOWN_ERROR);
                            }
                        } else {
                            updateNoDataUI();
                        }
                    }

                } else {
                    if (!StringUtils.isEmpty(dataSet.getDesc())) {
                        Message msg = new Message();
                        msg.what = DESC_INFO;
                        msg.obj = dataSet.getDesc();
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(UNKOWN_ERROR);
                    }
                }
            } else if (!hasShownDialog) {
                mHandler.sendEmptyMessage(UNKOWN_ERROR);
            }
            // The loading dialog is dismissed on every path, whatever the result was.
            if (mLd != null && mLd.isShowing()) {
                mLd.dismiss();
            }
            mGetDataComplete = true;
        }

    }

    /**
     * Each dialog's confirm button finishes the activity when the failure hit page 1 or nothing is
     * loaded. A failure on a later page leaves the already loaded rows on screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NETWORK_UNAVAILABLE:
                new RemindDialog.Builder(mContext).setTitle("提示").setMessage(R.string.warning_no_network)
                        .setImage(R.drawable.qzn_notice_failed)
                        .setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mSearchingPageIndex == 1 || mDataList == null || mDataList.size() == 0) {
                                    finish();
                                }
                            }
                        }).show();
                break;
            case UNKOWN_ERROR:
                new RemindDialog.Builder(mContext).setTitle("提示").setMessage(R.string.unknow_error)
                        .setImage(R.drawable.qzn_notice_failed)
                        .setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mSearchingPageIndex == 1 || mDataList == null || mDataList.size() == 0) {
                                    finish();
                                }
                            }
                        }).show();
                break;
            case DESC_INFO:
                new RemindDialog.Builder(mContext).setTitle("提示").setMessage(String.valueOf(msg.obj))
                        .setCancelable(true).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mSearchingPageIndex == 1 || mDataList == null || mDataList.size() == 0) {
                                    finish();
                                }
                            }
                        }).show();
                break;
            }
        }
    };

    protected abstract void onListItemClick(T selectedValue);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the loading footer are ignored, and positions past the loaded rows are
        // skipped.
        if (view != mFootView) {
            if (mDataList.size() > position) {
                onListItemClick(mDataList.get(position));
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts every visible view, so it reaches the adapter count only when the footer scrolls
        // into view.
        mShowLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // the footer view sits right after the adapter's items, so reaching it loads the next page
        if (mDataAdapter != null && mShowLastItemIndex == mDataAdapter.getCount()) {
            // The next page is requested only after scrolling has stopped and no load is running.
            if (scrollState == SCROLL_STATE_IDLE && mGetDataComplete) {
                startSearch(mCurrentPageIndex + 1);
            }
        }
    }
}
