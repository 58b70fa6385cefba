/*
 * Lists the current user's tutor records, requested with stat "1", and lets a button in each row
 * start payment for that record. Loading follows a paged pull-to-refresh flow: init wires refresh
 * and load-more, loadUIList builds a MultiViewListAdapter over the shared dataList with a click
 * listener, and doPost merges each page into dataList and stores the server total. The row
 * listener reads the row map from the view's tag and calls doCheck, which posts the delivery id.
 * When the response has error "0", doCheck opens MyPaymentActivity_ with that row's order fields.
 * onResume reloads page 1; when the PAYMENT_KEY cache entry reads "TRUE", it also removes that
 * entry and switches the parent screen's tab.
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
public class TutorPaymentActivity extends BaseActivity {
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

    private MultiViewListAdapter adapter;

    /**
     * The one list the adapter shows; the request callback clears it or appends to it in place.
     */
    private List<Map<String, Object>> dataList = null;
    /**
     * Server row count from the last successful response; load-more fetches another page only
     * while dataList holds fewer rows than this.
     */
    private int total = 0;
    /**
     * 1-based page of the latest request: incremented by load-more, reset to 1 by refresh and
     * onResume, stepped back on a failed load-more.
     */
    private int page;
    /**
     * Tells the callback which pull animation to finish; both stay false for the first load, so
     * only the dialog is closed then.
     */
    boolean isPullRefresh = Boolean.FALSE;
    boolean isPullLoad = Boolean.FALSE;
    protected ProgressDialog proDialog;
    /**
     * Read once in init and used by doCheck; doPost looks the user up again on every call.
     */
    User user;
    @AfterViews
    void init() {
        Log.i("Dev confirm page------------>","");
        dataList = new ArrayList<Map<String, Object>>();
        page = 1;
        user=getUser(getApplicationContext());
        isPullRefresh=false;
        isPullLoad=false;
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                isPullRefresh=true;
                isPullLoad=false;
                // Page 1 makes the callback clear dataList first, so a refresh replaces the rows
                // instead of appending to them.
                page=1;
                doPost(page);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                isPullLoad=true;
                isPullRefresh=false;
                // The next page is fetched only while fewer rows are loaded than the total; with
                // 20 of 25 loaded it is requested, with 25 of 25 load-more ends immediately and
                // the page stays.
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
        openProgerss("", getString(R.string.loaddialog_txt));
        loadUIList();
    }

    void loadUIList() {
        // Positional field names for the payment row layout; the empty strings fill slots with no
        // field.
        HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap(
                "logo", "", "dsname", "", "", "price", "", "timesplit","","createtime");
        adapter = new MultiViewListAdapter(this, dataList,
                new int[]{R.layout.activity_tutor_paymenting_item}, datamap, listener,0);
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
                // The row is read by position from dataList, the list the adapter was given, and
                // opened read-only in TutorReserveActivity_.
                bundle.putString("id", ADIWebUtils.nvl(dataList.get(i).get("id")));
                bundle.putString("dsid", ADIWebUtils.nvl(dataList.get(i).get("dsid")));
                bundle.putString("source", "READONLY");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(TutorPaymentActivity.this, TutorReserveActivity_.class);
                startActivity(intent);

            }
        });
        doPost(page);
    }

    /**
     * Sends one page request for the stored user; when none is stored it returns before building
     * the request.
     */
    void doPost(int currentPage) {
        User user = getUser(this);
        if (user == null) {
            return;
        }
        String URL = NetworkConst.TUTOR_PAYING_QUERY_BYUSER;
        Map<String, String> inputMap = new HashMap<String, String>();
        inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
        inputMap.put("token", user.getValue());
        // This screen always sends stat 1 to TUTOR_PAYING_QUERY_BYUSER; page falls back to "1"
        // through ADIWebUtils.nvl.
        inputMap.put("stat", "1");
        inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));

        NetworkComm.getInsatance(this).requestPost(URL, inputMap,
                new MyRequestCallBack() {
                    @Override
                    public void onFailure(HttpException ex, String text) {
                        ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
                        if(isPullLoad){
                            // Undoes onLoadMore's increment so the same page is asked for again: a
                            // failed page 4 leaves page at 3, and the next load-more requests 4.
                            page = page - 1;
                            refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                        }else if(isPullRefresh){
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                        closeDlg();

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        Log.i("----------------",response.result );
                        try {
                            Gson gson = new Gson();

                            // A result that ADIWebUtils.nvl turns into an empty string counts as
                            // no data; returning here still runs the finally block.
                            if(ADIWebUtils.nvl(response.result).equals("")){
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                return;
                            }
                            String error =JSONUtils.getString(response.result,"error", "");

                            // Error "3" keeps the rows of earlier pages, but when page is 1 it
                            // empties the list before the toast, so an empty refresh shows no
                            // rows.
                            if (error.equals("3")) {
                                if(page==1){
                                    dataList.clear();
                                }
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                return;
                            } else if(error.equals("4")) {
                                ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
                                // Error "4" shows the error99 text and calls logout.
                                logout(getApplicationContext());
                                return;
                            }else if(error.equals("1")){
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                return;
                            }

                            TstiList result = gson.fromJson(response.result,  TstiList.class);

                            // Stored before rows are added, so the next load-more compares against
                            // the newest server count.
                            total = result.getTotal();
                            if (page == 1) {
                                dataList.clear();
                            }
                            if (result.getDatas() != null
                                    && result.getDatas().size() > 0) {
                                // Response rows pass through BeanParser.date2List with createtime
                                // and a yyyy-MM-dd HH:mm pattern and are appended after the
                                // existing rows.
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
                            // Reached on success, on exceptions and on every early return inside
                            // try, so the adapter, the pull animation and the dialog are settled
                            // once per response.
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

    /**
     * Builds ten sample rows with type "1", changes the first to type "0", and replaces the
     * dataList reference with them.
     */
    void testData() {
        List<Map<String, Object>> testList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> test = new HashMap<String, Object>();
            test.put("oid", "2001");
            test.put("tutorName", "王明");
            test.put("tutorCompany", "TCL创投");
            test.put("tutorCity", "上海");
            test.put("tutorIndustry", "450.00");
            test.put("reserve1", "2015/05/12");
            test.put("reserve2", "10:00 ~ 12:00");
            test.put("reserve3", "2015/05/11 15:00");
            test.put("type", "1");
            testList.add(test);
        }

        testList.get(0).put("type", "0");
        dataList = testList;

    }

    @UiThread
    void openProgerss(String title, String msg) {
        // Only one dialog exists at a time; a call while one is open keeps the existing dialog and
        // ignores the new message.
        if (proDialog == null) {
            proDialog = ProgressDialog.show(this, title, msg, true, false);
        }

    }

    @UiThread
    void closeDlg() {
        if (proDialog != null) {
            proDialog.dismiss();
            // Nulling the field lets the next openProgerss show a new dialog.
            proDialog = null;
        }
    }
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i("Dev click map--->", "" + view.getTag());
            // The adapter is expected to put the row's map into the clicked view's tag; the cast
            // assumes that shape.
            final Map<String, Object> map=(Map<String, Object>) view.getTag();
            // A row with no deliveryid, or one that nvl turns into an empty string, gets a toast
            // and no request.
            if(ADIWebUtils.nvl(map.get("deliveryid")).equals("")){
                ADIWebUtils.showToast(getApplicationContext(),"操作失败，请稍后重试");
            }else{
                // The dialog opened here is closed by whichever callback doCheck receives.
                openProgerss("","验证支付信息中...");
                doCheck(map);
            }
        }
    };
    /**
     * Posts the user id, token and the row's deliveryid to DELI_ISLOST and acts on the error field
     * of the response; map is final so the callback can read the row's order fields.
     */
    void doCheck(final Map<String, Object> map) {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("userid", user.getBuId());
        inputMap.put("token", user.getValue());
        inputMap.put("deliveryid", ADIWebUtils.nvl(map.get("deliveryid")));
        NetworkComm.getInsatance(this).requestPost(NetworkConst.DELI_ISLOST,
                inputMap,
                new MyRequestCallBack() {
                    @Override
                    public void onFailure(HttpException e, String msg) {
                        ADIWebUtils.showToast(getApplicationContext(), "操作失败，请稍后重试");
                        closeDlg();
                    }


                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.d("----responseInfo-------", responseInfo.result);
                        Gson gson = new Gson();
                        try {
                            String error = JSONUtils.getString(responseInfo.result, "error", "");
                            // Only error "0" leads to payment; the bundle carries the row's
                            // oedernum, timesplit, price and dsname to MyPaymentActivity_.
                            if (error.equals("0")) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("oedernum", ADIWebUtils.nvl(map.get("oedernum")));
                                bundle.putString("timesplit", ADIWebUtils.nvl(map.get("timesplit")));
                                bundle.putString("price", ADIWebUtils.nvl(map.get("price")));
                                bundle.putString("dsname", ADIWebUtils.nvl(map.get("dsname")));
                                intent.putExtras(bundle);
                                intent.setClass(TutorPaymentActivity.this, MyPaymentActivity_.class);
                                startActivity(intent);
                            }else if(error.equals("5")){
                                // Error "5" shows the server's own text from the infomation field.
                                ADIWebUtils.showToast(getApplicationContext(), JSONUtils.getString(responseInfo.result, "infomation", ""));
                            } else if (error.equals("4")) {
                                ADIWebUtils.showToast(getApplicationContext(), "账号在其他设备登录，请退出");
                            }else{
                                ADIWebUtils.showToast(getApplicationContext(), "操作失败 暂时不能进行支付");
                            }
                        } catch (Exception e) {
                            ADIWebUtils.showToast(getApplicationContext(), "操作失败 暂时不能进行支付");
                        } finally {
                            // Closes the dialog on every path after a response, including the
                            // exception path.
                            closeDlg();
                        }
                    }
                });
    }
    @Override
    public void onResume(){
        // The PAYMENT_KEY entry is checked for the exact string "TRUE" after ADIWebUtils.nvl.
        if(aCache!=null){
            if(ADIWebUtils.nvl(aCache.getAsString("PAYMENT_KEY")).equals("TRUE")){
                if(dataList==null){
                    return;
                }
                // Reloads from page 1, so the list replaces its rows with fresh server data.
                page=1;
                doPost(page);
                // Removing the entry makes this branch run once per time the entry is set.
                aCache.remove("PAYMENT_KEY");
                // Runs one second later on the UI thread, after the reload request has been sent.
                jumpNext();
            }else {
                // When no payment entry is set, the list reloads page 1 on each resume once the
                // adapter exists.
                if(adapter!=null){
                    page=1;
                    doPost(page);
                }
            }

            super.onResume();}

    }

    /**
     * Selects tab03 in MySendReserveActivity's static tab_title_group, 1000 ms after the call, on
     * the UI thread.
     */
    @UiThread(delay=1000)
    void jumpNext(){
        MySendReserveActivity.tab_title_group.check(R.id.tab03);
    }
}
