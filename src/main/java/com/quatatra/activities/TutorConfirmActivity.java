/*
 * Shows a paged, pull-to-refresh list of the current user's tutor records, requested with stat
 * "0", where tapping a row opens TutorReserveActivity_ read-only. After the views are bound, init
 * wires the refresh listener and calls loadData, which opens a progress dialog, builds the adapter
 * over the shared dataList and requests page 1. Every request goes through doPost. Its callback
 * merges the response into dataList and stores the server total that load-more checks. In finally
 * it refreshes the adapter, ends whichever pull gesture started the request and closes the dialog.
 * The fields page, total and the two pull flags are shared by the listener, the callback and
 * onResume.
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
public class TutorConfirmActivity extends BaseActivity {
    @ViewById
    TextView titleName;
    @ViewById
    TextView btnLeft;
    @ViewById
    TextView btnRight;
    @ViewById
    PullableListView tutorListView;
    @ViewById
    PullToRefreshLayout refreshLayout;

    /**
     * Built in loadUIList and null before that; onResume reloads only once it is set.
     */
    private TutorReserveListAdapter adapter;

    /**
     * The one list the adapter shows; the request callback clears it or appends to it in place, so
     * it is never reassigned there.
     */
    private List<Map<String, Object>> dataList = null;
    /**
     * Row count from the last successful response; while it is still 0, any load-more shows the
     * no-more toast without sending a request.
     */
    private int total = 0;
    /**
     * 1-based page of the latest request: load-more increments it, refresh and onResume reset it
     * to 1, and a failed load-more steps it back.
     */
    private int page;
    /**
     * These flags tell the callback which animation to finish; both are false for the first load,
     * so only the dialog is closed then.
     */
    boolean isPullRefresh = Boolean.FALSE;
    boolean isPullLoad = Boolean.FALSE;
    protected ProgressDialog proDialog;

    @AfterViews
    void init() {
        Log.i("Dev confirm page------------>","");
        dataList = new ArrayList<Map<String, Object>>();
        page = 1;
        isPullRefresh=false;
        isPullLoad=false;
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                isPullRefresh=true;
                isPullLoad=false;
                // With page 1 the callback clears dataList before adding rows, so a refresh
                // replaces the rows instead of appending to them.
                page=1;
                doPost(page);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                isPullLoad=true;
                isPullRefresh=false;
                // Requests more only while fewer rows are loaded than the server total; with 20 of
                // 25 loaded the next page is fetched, with 25 of 25 a toast is shown and load-more
                // ends at once, the page unchanged.
                if(dataList!=null&&dataList.size()<total){
                    page++;
                    doPost(page);
                }else{
                    ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }

            }

        });
        loadData(page);
    }

    void loadData(int page) {
        // Closed again by doPost's callbacks, or directly by doPost when no user is stored.
        openProgerss("", getString(R.string.loaddialog_txt));
        loadUIList();
    }

    void loadUIList() {
        // Positional field names for the row layout; the empty strings fill slots with no field.
        HashMap<String, String> datamap = ADIWebUtils.generateTutorAdapterMap(
                "timesplit", "dsname", "createtime", "", "", "", "logo");
        adapter = new TutorReserveListAdapter(this, dataList,
                R.layout.activity_tutor_confirm_item, datamap, 0);
        tutorListView.setAdapter(adapter);
        // 消除ListView滑动时的背影
        tutorListView.setCacheColorHint(Color.TRANSPARENT);

        // 使用软件绘制层
        tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, Object> clickItem = (Map<String, Object>) adapterView.getItemAtPosition(i);
                Log.i("onItemClick--->", "2222222222222"+clickItem);
                Bundle bundle = new Bundle();
                // The row is read by position from dataList, the same list the adapter was given;
                // source READONLY goes to the detail screen with the row's id and dsid.
                bundle.putString("id", ADIWebUtils.nvl(dataList.get(i).get("id")));
                bundle.putString("dsid", ADIWebUtils.nvl(dataList.get(i).get("dsid")));
                bundle.putString("source", "READONLY");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(TutorConfirmActivity.this, TutorReserveActivity_.class);
                startActivity(intent);

            }
        });
        doPost(page);
    }

    /**
     * Sends one page request for the stored user; with no user it closes the dialog and sends
     * nothing.
     */
    void doPost(int currentPage) {
        User user = getUser(this);
        if (user == null) {
            closeDlg();
            return;
        }
        String URL = NetworkConst.TUTOR_QUERY_BYUSER;
        Map<String, String> inputMap = new HashMap<String, String>();
        inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
        inputMap.put("token", user.getValue());
        // This screen always sends stat 0 to TUTOR_QUERY_BYUSER; page falls back to "1" through
        // ADIWebUtils.nvl.
        inputMap.put("stat", "0");
        inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));

        NetworkComm.getInsatance(this).requestPost(URL, inputMap,
                new MyRequestCallBack() {
                    @Override
                    public void onFailure(HttpException ex, String text) {
                        ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
                        if(isPullLoad){
                            // Undoes the increment from onLoadMore so the same page is retried: a
                            // failed request for page 3 leaves page at 2, and the next load-more
                            // asks for 3 again.
                            page = page - 1;
                            refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                        }else if(isPullRefresh){
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                        closeDlg();

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            Gson gson = new Gson();
                            Log.i("[TutorConfirmActivity] onSuccess-->",response.result);
                            // Returns inside try still run the finally block, so the adapter
                            // refresh, gesture finish and dialog close happen on each of these
                            // early exits.
                            if(response.result==null){
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                return;
                            }
                            String error =JSONUtils.getString(response.result,"error", "");

                            if (error.equals("3")) {
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");

                                // Error "3" keeps the rows of earlier pages, but when page is 1 it
                                // empties the list, so a refresh that finds nothing shows no rows.
                                if(page==1){
                                    dataList.clear();
                                }
                                return;
                            } else if(error.equals("4")) {
                                ADIWebUtils.showToast(getApplicationContext(),getText(R.string.error99).toString());
                                // Error "4" shows the error99 text and then calls logout.
                                logout(getApplicationContext());
                                return;
                            }else if(error.equals("1")){
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                return;
                            }

                            TstiList result = gson.fromJson(response.result,  TstiList.class);

                            // Stored before any rows are added, so the next onLoadMore compares
                            // dataList against the new total: 20 of 25 loaded fetches another
                            // page.
                            total = result.getTotal();
                            if (page == 1) {
                                dataList.clear();
                            }
                            if (result.getDatas() != null
                                    && result.getDatas().size() > 0) {
                                // Response rows go through BeanParser.date2List with createtime
                                // and a yyyy-MM-dd HH:mm pattern before being appended.
                                dataList.addAll(BeanParser
                                        .date2List(result.getDatas(),
                                                new String[]{"createtime"},
                                                new SimpleDateFormat[]{new SimpleDateFormat(
                                                        "yyyy-MM-dd HH:mm")}));
                                adapter.refresh(dataList);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                        } finally {
                            // Runs on success, on parse errors and on the early returns, so the
                            // dialog and any pull animation always end here once a response
                            // arrives.
                            if(adapter!=null){
                                adapter.refresh(dataList);
                            }
                            if(isPullLoad){
                                refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            }else if(isPullRefresh){
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            }
                            closeDlg();
                        }

                    }
                });

    }

    void testData() {
        List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> test = new HashMap<String, Object>();
            test.put("tutorName", "王明");
            test.put("reserveTxt", "2015/05/12 10:00 ~ 12:00");
            test.put("tutorCompany", "2015/05/11 15:00");
            testList.add(test);
        }
        dataList = testList;

    }

    @UiThread
    void openProgerss(String title, String msg) {
        // Only one dialog is shown at a time; repeated calls while it is open do nothing.
        if (proDialog == null) {
            proDialog = ProgressDialog.show(this, title, msg, true, false);
        }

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
        Log.i("Dev-------------->","============onResume===========");
        // The adapter is set only after init has run, so this reload of page 1 starts only once
        // the list exists.
        if(adapter!=null){
            page=1;
            if(adapter!=null){
                doPost(page);
            }
        }
        super.onResume();
    }



}
