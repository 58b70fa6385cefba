/*
 * Shows the signed-in user's entries from a second server query in a pull-to-refresh list, one
 * page per request, and opens the same detail screen for a tapped row. init makes the empty list
 * and attaches the refresh and load-more listeners. loadData then opens a progress dialog, and
 * loadUIList binds the adapter and issues the first doPost. The listeners and the response
 * callbacks share page, total, dataList and the pull flags. A response reads the flags to know
 * which gesture to finish and reads page to know whether to replace or append rows, and total
 * limits load-more.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.MultiViewListAdapter;
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.TstiList;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 申请失败的申请的列表画面
 */
@EActivity(R.layout.activity_my_suggest_confirm)
public class MySuggestFailActivity extends BaseActivity {

    @ViewById
    PullToRefreshLayout refreshLayout;
    @ViewById
    PullableListView suggestistView;
    @ViewById
    TextView titleName;
    @ViewById
    TextView btnRight;
    @ViewById
    TextView btnLeft;
    /**
     * Only one dialog at a time: openProgerss skips creation while this is set, and closeDlg
     * clears it after dismissing.
     */
    protected ProgressDialog proDialog;
    /**
     * Shared by reference with the adapter and read by index in the click handler, so every change
     * is followed by adapter.refresh to keep both in step.
     */
    private List<Map<String, Object>> dataList = null;
    private MultiViewListAdapter adapter;
    /**
     * One-based page sent as the "page" parameter; when a response arrives with page 1 the rows
     * are replaced, otherwise appended.
     */
    private int page;
    /**
     * Last total reported by a parsed response; at 0, load-more before any data compares 0 < 0 and
     * ends with FAIL.
     */
    private int total = 0;
    /**
     * Both start false, so the first response finishes no gesture; onResume does not touch them,
     * so its response finishes whichever gesture flag is still set.
     */
    boolean isPullRefresh = Boolean.FALSE;
    boolean isPullLoad = Boolean.FALSE;

    @AfterViews
    void init() {
        Log.i("Kim confirm page------------>", "");
        dataList = new ArrayList<Map<String, Object>>();
        page = 1;
        isPullRefresh = false;
        isPullLoad = false;
        // Each gesture only sets page and the flags and calls doPost; the shared callbacks then
        // update the list and finish the gesture.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                isPullRefresh = true;
                isPullLoad = false;
                // Resetting to 1 makes the success handler drop old rows before adding the
                // refreshed first page.
                page = 1;
                doPost(page);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                isPullLoad = true;
                isPullRefresh = false;
                // The next page is fetched only while fewer rows are held than the server's last
                // reported total. Otherwise load-more finishes at once with FAIL rather than
                // the SUCCEED used after a request, and the page stays where it is.
                if (dataList != null && dataList.size() < total) {
                    page++;
                    doPost(page);
                }
                else{
                    ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
        });
        // The argument is ignored by loadData; requests use the page field, 1 at this point.
        loadData(page);
    }

    void loadData(int page) {
        openProgerss("", getString(R.string.loaddialog_txt));
        loadUIList();
    }

    void loadUIList() {

        // Key map the adapter uses to bind each row's values to the item layout; acttime and
        // givetime here are reformatted by date2List before display.
        HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap("minimg", "title", "", "givetime", "", "", "", "acttime", "region", "");
        adapter = new MultiViewListAdapter(this, dataList, R.layout.activity_suggest_fail_item, datamap, 3);
        suggestistView.setAdapter(adapter);
        suggestistView.setCacheColorHint(Color.TRANSPARENT);
        suggestistView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        suggestistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> clickItem = (Map<String, Object>) parent.getItemAtPosition(position);
                Log.d("onItemClick--->", "MySuggestConfirmActivity click->" + clickItem);
                Bundle bundle = new Bundle();
                // Values come from dataList at the tapped index; "projectnum" receives the endtime
                // string already formatted as a date by date2List.
                bundle.putString("id", ADIWebUtils.nvl(dataList.get(position).get("activityid")));
                bundle.putString("source", "mysuggest");
                bundle.putString("projectnum", ADIWebUtils.nvl(dataList.get(position).get("endtime")));
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The screen shown is the same one, with the same "source" value, that the confirm
                // list uses.
                intent.setClass(MySuggestFailActivity.this, RongSuggestInfoActivity_.class);
                startActivity(intent);
            }
        });
        // Sends page 1; closing the dialog is left to the callback or the no-user branch in
        // doPost.
        doPost(page);
    }

    void doPost(int currentPage) {
        User user = getUser(this);
        // No stored user means no request, so the dialog is closed here; getUser has asked the
        // user to log in.
        if (user != null) {
            String URL = NetworkConst.SUPPLY_FAIL_QUERY_BYUSER;
            final Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
            inputMap.put("token", user.getValue());
            inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
            // The callbacks read page and the flags when they run, so they see any change a later
            // gesture has made.
            NetworkComm.getInsatance(this).requestPost(URL, inputMap, new MyRequestCallBack() {
                @Override
                public void onFailure(HttpException ex, String text) {
                    ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
                    // A failed load-more steps the page back, so the next pull asks for it again.
                    if (isPullLoad) {
                        // Example: a failed load-more for page 4 returns page to 3, so the next
                        // pull requests 4 again.
                        page = page - 1;
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    } else if (isPullRefresh) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    }
                    closeDlg();
                }

                @Override
                public void onSuccess(ResponseInfo<String> response) {
                    try {
                        Gson gson = new Gson();
                        String error = JSONUtils.getString(response.result, "error", "");
                        //没有更多数据
                        if (error.equals("3")) {
                            // Even with the return, the finally block runs: it refreshes the
                            // adapter, finishes any gesture with SUCCEED and closes the dialog.
                            if (page == 1) {
                                dataList.clear();
                            }
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                            return;
                        }
                        //usertokenfail 非法登录
                        if (error.equals("4")) {
                            ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
                            // Rows are not changed here; the finally block still refreshes and
                            // closes the dialog.
                            logout(getApplicationContext());
                        } else if (error.equals("1")) {
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                            // Steps back a load-more the same way a failed request does, for
                            // example 2 back to 1.
                            if (isPullLoad)
                                page = page - 1;
                        } else {
                            // The parse runs before the page-1 clear, so if it throws, the rows
                            // already shown stay in the list.
                            TstiList result = gson.fromJson(response.result, TstiList.class);
                            // Updated on each parsed response, so later load-more checks compare
                            // against the newest server total.
                            total = result.getTotal();
                            if (page == 1) {
                                dataList.clear();
                            }
                            if (result.getDatas() != null) {
                                if(result.getDatas().size() > 0){
                                    // date2List turns each row into a map and formats acttime and
                                    // givetime to the minute and endtime as a date, matching keys
                                    // to patterns by position.
                                    dataList.addAll(ADIWebUtils.date2List(result.getDatas(),
                                            new String[]{"acttime", "givetime", "endtime"},
                                            new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                                                    new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                                                    new SimpleDateFormat("yyyy年MM月dd日")}));
                                    adapter.refresh(dataList);
                                }
                            }
                            Log.d("query fail onSuccess-data->","" + dataList + "");
                        }
                    } catch (Exception e) {
                        // Covers any exception, including a failed parse; the gesture is still
                        // finished with SUCCEED in the finally block.
                        e.printStackTrace();
                        ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                    } finally {
                        if (adapter != null)
                            adapter.refresh(dataList);

                        // Load-more takes priority; the listeners keep the flags exclusive, so
                        // only one finish call happens.
                        if (isPullLoad) {
                            refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                        } else if (isPullRefresh) {
                            refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        }
                        closeDlg();
                    }
                }
            });
        } else {
            closeDlg();
        }
    }

    void testData() {
        List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> test = new HashMap<String, Object>();
            test.put("reserveTxt", "4月金山、嘉定政府科技金融平台上线");
            test.put("reserve1", "2015-06-01");
            test.put("reserve2", "上海");
            test.put("reserve3", "申请失败");
            test.put("tutorCompany", "2015/05/11 15:00");
            testList.add(test);
        }
        dataList = testList;
    }

    @UiThread
    void openProgerss(String title, String msg) {
        if (proDialog == null) {
            proDialog = ProgressDialog.show(this, title, msg, true, false);
        }
    }

    @UiThread
    void closeDlg() {
        if (proDialog != null) {
            proDialog.dismiss();
            proDialog = null;
        }
    }

    @Override
    protected void onResume() {
        Log.i("Kim-------------->", "============onResume===========");
        // adapter is set only in loadUIList, so this reloads page 1 only after the list has been
        // built, and it opens no progress dialog.
        if (adapter != null) {
            page = 1;
            doPost(page);
        }
        super.onResume();
    }
}
