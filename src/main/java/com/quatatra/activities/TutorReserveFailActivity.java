/*
 * Lists the user's reservations queried with stat "3" in a pull-to-refresh list that pages through
 * results. init sets the paging state and the gesture listener, then loadData opens the progress
 * dialog and loadUIList builds the adapter over dataList and fetches the first page. doPost posts
 * the user id, token, stat and page; its success callback replaces dataList on page 1 and appends
 * on later pages, while total bounds load-more. isPullRefresh and isPullLoad tell the callbacks
 * which gesture to finish and whether to step page back. Tapping a row opens TutorReserveActivity_
 * read-only, and onResume reloads page 1 once the adapter exists.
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
import com.quatatra.adapters.PullToRefreshLayout;
import com.quatatra.adapters.PullableListView;
import com.quatatra.adapters.TutorReserveListAdapter;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.TstiList;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.BeanParser;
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

@EActivity(R.layout.activity_tutor_confirm)
public class TutorReserveFailActivity extends BaseActivity {

    @ViewById
    TextView titleName, btnLeft, btnRight;
    @ViewById
    PullableListView tutorListView;
    /**
     * The same list is given to the adapter and mutated by the callbacks, so
     * adapter.refresh(dataList) is how changes reach the screen.
     */
    private List<Map<String, Object>> dataList = null;
    /**
     * Updated from result.getTotal() on each successful parse and compared with dataList.size() to
     * decide whether more pages exist.
     */
    private int total = 0;

    protected ProgressDialog proDialog;
    private TutorReserveListAdapter adapter;
    /**
     * Raised in onLoadMore before requesting, and lowered again when that request fails or returns
     * code "1".
     */
    private int page;
    /**
     * Each gesture sets one flag and clears the other, so at most one is true; both stay false for
     * the first load.
     */
    boolean isPullRefresh = Boolean.FALSE;
    boolean isPullLoad = Boolean.FALSE;
    @ViewById
    PullToRefreshLayout refreshLayout;

    @AfterViews
    void init() {
        Log.i("Todd confirm page------------>", "");
        dataList = new ArrayList<Map<String, Object>>();
        page = 1;
        isPullRefresh = false;
        isPullLoad = false;
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {


                isPullRefresh = true;
                isPullLoad = false;
                // Resetting to page 1 makes the success callback clear dataList before adding
                // rows, so a refresh replaces the list rather than appending.
                page = 1;
                doPost(page);

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

                isPullLoad = true;
                isPullRefresh = false;

                // total comes from the last successful response and is 0 until then, so load-more
                // shows the no-more toast before the first page arrives. The page advances only
                // when the next one is requested.
                if (dataList != null && dataList.size() < total) {
                    page += 1;
                    doPost(page);
                } else {
                    ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
        });
        loadData(page);
    }

    /**
     * 加载列表数据
     */
    void loadData(int page) {
        openProgerss("", getString(R.string.loaddialog_txt));
        loadUIList();
    }

    void loadUIList() {
        // These are the row keys handed to the adapter through datamap, together with the row
        // layout and dataList.
        HashMap<String, String> datamap = ADIWebUtils.generateTutorAdapterMap("timesplit",
                "dsname", "createtime", "", "", "", "logo");
        adapter = new TutorReserveListAdapter(this, dataList, R.layout.activity_tutor_reservefail_item, datamap, 0);
        tutorListView.setAdapter(adapter);
        tutorListView.setCacheColorHint(Color.TRANSPARENT);
        tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> clickItem = (Map<String, Object>) parent.getItemAtPosition(position);
                Log.i("onItemClick--->", "2222222222222" + clickItem);
                Bundle bundle = new Bundle();
                // The id and dsid come from dataList at the tapped position, which is the same
                // list the adapter shows; "READONLY" makes the tutor page hide its bottom bar and
                // skip the reservation check.
                bundle.putString("id", ADIWebUtils.nvl((dataList.get(position)).get("id")));
                bundle.putString("dsid", ADIWebUtils.nvl((dataList.get(position)).get("dsid")));
                bundle.putString("source", "READONLY");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(TutorReserveFailActivity.this, TutorReserveActivity_.class);
                startActivity(intent);
            }
        });
        doPost(page);
    }

    void doPost(int currentPage) {
        User user = getUser(this);
        // Without a user no request is sent, so neither callback runs to end a gesture or close
        // the dialog.
        if (user != null) {
            final String URL = NetworkConst.TUTOR_QUERY_BYUSER;

            Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
            inputMap.put("token", user.getValue());
            inputMap.put("stat", "3");
            inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
            NetworkComm.getInsatance(this).requestPost(URL,
                    inputMap, new MyRequestCallBack() {

                        @Override
                        public void onFailure(HttpException ex, String errorMsg) {
                            ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));

                            // Only a failed load-more steps page back: page 2 rises to 3 on the
                            // pull, the failure returns it to 2, and the next pull asks for 3
                            // again.
                            if (isPullLoad) {
                                page = page - 1;
                                refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                            } else if (isPullRefresh) {
                                refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            }
                            closeDlg();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            // Each early return below still passes through the finally block,
                            // which refreshes the adapter, ends the gesture and closes the dialog.
                            try {
                                Gson gson = new Gson();
                                if (response.result == null) {
                                    ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                    return;
                                }

                                String error = JSONUtils.getString(response.result, "error", "");
                                // Code "3" on page 1 empties the list, so a refresh that finds
                                // nothing shows an empty list; page is left as it is.
                                if (error.equals("3")) {
                                    ADIWebUtils.showToast(
                                            getApplicationContext(),
                                            "没有更多的信息了");
                                    if (page == 1)
                                        dataList.clear();
                                    return;
                                } else if (error.equals("4")) {
                                    ADIWebUtils
                                            .showToast(
                                                    getApplicationContext(),
                                                    getText(R.string.error99)
                                                            .toString());
                                    // Code "4" shows the error99 text and logs out without
                                    // touching the list.
                                    logout(getApplicationContext());
                                    return;
                                } else if (error.equals("1")) {
                                    ADIWebUtils.showToast(
                                            getApplicationContext(),
                                            "没有更多的信息了");
                                    // Code "1" during load-more undoes the page increment from
                                    // onLoadMore.
                                    if (isPullLoad)
                                        page = page - 1;
                                    return;
                                }

                                Log.e("query  onSuccess-->", response.result);
                                TstiList result = gson.fromJson(
                                        response.result, TstiList.class);
                                // total is stored before the page-1 clear, so the next load-more
                                // check compares against the latest server count.
                                total = result.getTotal();
                                if (page == 1)
                                    dataList.clear();

                                if (result.getDatas() != null && result.getDatas().size() > 0) {
                                    // Rows go through BeanParser.date2List with the createtime
                                    // field and a "yyyy-MM-dd HH:mm" format before being appended.
                                    dataList.addAll(BeanParser.date2List(result.getDatas(),
                                            new String[]{"createtime"},
                                            new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm")}));
                                    adapter.refresh(dataList);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                            } finally {
                                // This also runs after the error-code returns, so the layout is
                                // told SUCCEED for a gesture even when the server reported an
                                // error.
                                if (adapter != null)
                                    adapter.refresh(dataList);

                                // 结束刷新
                                if (isPullLoad)
                                    refreshLayout
                                            .loadmoreFinish(PullToRefreshLayout.SUCCEED);
                                else if (isPullRefresh)
                                    refreshLayout
                                            .refreshFinish(PullToRefreshLayout.SUCCEED);
                                closeDlg();
                            }
                        }
                    });
        }
    }

    /*
    * 测试数据
    * */
    void testData() {
        // Builds ten identical sample rows with the keys tutorName, reserveTxt and tutorCompany
        // and points dataList at this new list.
        List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
        Map<String, Object> test = null;
        for (int i = 0; i < 10; i++) {
            test = new HashMap<String, Object>();
            test.put("tutorName", "张三");
            test.put("reserveTxt", "2015/05/12 10:00 ~ 12:00");
            test.put("tutorCompany", "2015/05/11 15:00");
            testList.add(test);
        }
        dataList = testList;
    }

    @UiThread
    void openProgerss(String title, String msg) {
        // The null check keeps a second call from stacking another dialog over an open one.
        if (proDialog == null)
            proDialog = ProgressDialog.show(this, title, msg, true, false);
    }

    @UiThread
    void closeDlg() {
        if (proDialog != null) {
            proDialog.dismiss();
            // Clearing the field lets the next openProgerss create a fresh dialog.
            proDialog = null;
        }
    }

    @Override
    protected void onResume() {
        Log.i("Todd-------------->", "============onResume===========");
        // The adapter check skips the reload until loadUIList has built the list; once it exists,
        // coming back to the screen refetches page 1, which replaces the list.
        if (adapter != null) {
            page = 1;
            doPost(page);
        }
        super.onResume();
    }

}
