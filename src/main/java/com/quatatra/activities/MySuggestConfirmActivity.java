/*
 * Shows the signed-in user's entries from the server in a pull-to-refresh list, one page per
 * request, and opens a detail screen for a tapped row. init sets up the empty row list and the
 * pull listeners. loadData then shows a progress dialog, and loadUIList binds the adapter and
 * sends the first request; every request goes through doPost. The listeners and the response
 * callbacks share page, total, dataList and the two pull flags. The flags tell a response which
 * gesture to finish, page decides whether rows are replaced or appended, and total caps load-more.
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
 * 申请确认页面已通过的申请的列表画面
 */
@EActivity(R.layout.activity_my_suggest_confirm)
public class MySuggestConfirmActivity extends BaseActivity {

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
     * At most one dialog is held: openProgerss creates one only while this is null, and closeDlg
     * nulls it, so a second open while one is showing does nothing.
     */
    protected ProgressDialog proDialog;
    /**
     * The adapter is built over this same list and the click handler reads it by position, so rows
     * must only change here and be followed by adapter.refresh.
     */
    private List<Map<String, Object>> dataList = null;
    private MultiViewListAdapter adapter;
    /**
     * One-based page number sent as the "page" parameter; a response handled while it is 1
     * replaces the rows, a higher page appends to them.
     */
    private int page;
    /**
     * Row count from the last parsed response; it stays 0 until then, so a load-more before any
     * data sees 0 < 0 as false and finishes with FAIL.
     */
    private int total = 0;
    /**
     * init clears both flags, so the first response finishes no gesture; each listener sets one
     * flag and clears the other, while onResume leaves them as the last gesture set them.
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
        // Both gestures only adjust page and the flags and then call doPost, so the shared
        // response handler does the list work for each of them.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                isPullRefresh = true;
                isPullLoad = false;
                // Going back to page 1 makes the success handler clear the old rows before adding
                // the fresh first page.
                page = 1;
                doPost(page);

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                isPullLoad = true;
                isPullRefresh = false;
                // A further page is requested only while fewer rows are held than the server's
                // last reported total. Otherwise the gesture ends at once with FAIL instead of
                // the SUCCEED used after a request, and the page stays where it is.
                if(dataList!=null&&dataList.size()<total){
                    page++;
                    doPost(page);
                }
                else{
                    ADIWebUtils.showToast(getApplicationContext(), "没有更多申请中信息！");
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
        });

        // The page argument is not read inside loadData; loadUIList and doPost use the field,
        // which is 1 here.
        loadData(page);
    }
    
    void loadData(int page) {
        openProgerss("",getString(R.string.loaddialog_txt));
        loadUIList();
    }

    void loadUIList() {

        // Maps row keys to the item layout's views for the adapter; acttime and givetime are among
        // the keys that date2List reformats in the success handler.
        HashMap<String, String> datamap = ADIWebUtils.generateMaxTutorAdapterMap("minimg", "title", "", "givetime", "", "", "", "acttime", "region", "");
        adapter = new MultiViewListAdapter(this, dataList, R.layout.activity_suggest_doing_item, datamap, 3);
        suggestistView.setAdapter(adapter);
        suggestistView.setCacheColorHint(Color.TRANSPARENT);
        suggestistView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        suggestistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> clickItem = (Map<String,Object>)parent.getItemAtPosition(position);
                Log.e("onItemClick--->","MySuggestConfirmActivity click->"+clickItem);
                Bundle bundle = new Bundle();
                // Reads the row straight from dataList at the tapped position; "projectnum"
                // carries the row's endtime after date2List formatted it as a date only.
                bundle.putString("id",ADIWebUtils.nvl(dataList.get(position).get("activityid")));
                bundle.putString("source", "mysuggest");
                bundle.putString("projectnum", ADIWebUtils.nvl(dataList.get(position).get("endtime")));
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(MySuggestConfirmActivity.this, RongSuggestInfoActivity_.class);
                startActivity(intent);
            }
        });
        // First request; the dialog that loadData opened is closed by whichever callback or
        // no-user branch ends it.
        doPost(page);
    }

    void doPost(int currentPage) {
        User user = getUser(this);
        // Without a stored user no request is sent, so the dialog is closed here; getUser has
        // asked the user to log in.
        if (user != null) {
            String URL = NetworkConst.SUPPLY_QUERY_BYUSER;
            final Map<String, String> inputMap = new HashMap<String, String>();
            inputMap.put("userid", ADIWebUtils.nvl(user.getBuId()));
            inputMap.put("token", user.getValue());
            inputMap.put("page", ADIWebUtils.nvl(currentPage, "1"));
            // The callbacks read page and the pull flags when they run, not the values they had
            // when this request was sent.
            NetworkComm.getInsatance(this).requestPost(URL, inputMap, new MyRequestCallBack() {
                @Override
                public void onFailure(HttpException ex, String text) {
                    ADIWebUtils.showToast(getApplicationContext(), "" + getText(R.string.error100));
                    // A failed load-more steps the page back, so the next pull asks for it again.
                    if (isPullLoad) {
                        // Example: a load-more for page 3 fails, page drops back to 2 while total
                        // is unchanged, and the next pull raises it to 3 again.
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
                        Log.d("query onSuccess-->", response.result);
                        String error = JSONUtils.getString(response.result, "error", "");
                        //没有更多数据
                        if(error.equals("3")){
                            // The return below still runs the finally block, so the adapter is
                            // refreshed, any gesture finishes with SUCCEED and the dialog closes;
                            // on page 1 the list is emptied first.
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                            if (page == 1){
                                dataList.clear();
                            }
                            return;
                        }
                        //usertokenfail 非法登录
                        if (error.equals("4")) {
                            ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
                            // On this code the rows are left as they are and only the logout runs
                            // before the finally block.
                            logout(getApplicationContext());
                        } else if (error.equals("1")) {
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                            // As in onFailure, a load-more that gets this code steps page back,
                            // for example from 3 to 2.
                            if (isPullLoad)
                                page = page - 1;
                        } else {
                            // The clear happens before the Gson parse, so if parsing page 1
                            // throws, the list is left empty.
                            if (page == 1){
                                dataList.clear();
                            }
                            TstiList result = gson.fromJson(response.result, TstiList.class);
                            // Taken from every parsed response, so the load-more limit follows the
                            // latest count the server reports.
                            total = result.getTotal();
                            if (result.getDatas() != null) {
                                if(result.getDatas().size() > 0){
                                    // date2List formats acttime and givetime to minute precision
                                    // and endtime as a date only, using the patterns passed
                                    // alongside the key names.
                                    dataList.addAll(ADIWebUtils.date2List(result.getDatas(),
                                            new String[]{"acttime", "givetime", "endtime"},
                                            new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                                                    new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                                                    new SimpleDateFormat("yyyy年MM月dd日")}));
                                    adapter.refresh(dataList);
                                }
                            }
                            Log.i("query onSuccess-data->","" + dataList + "");
                        }
                    } catch (Exception e) {
                        // Any exception, a parse failure included, gives the same toast, and the
                        // finally block still reports SUCCEED to a pending gesture.
                        e.printStackTrace();
                        ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                    }finally {
                        if (adapter != null)
                            adapter.refresh(dataList);

                        // Load-more is checked first; since each listener clears the other flag,
                        // at most one gesture is finished here.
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
        Log.i("Kim-------------->","============onResume===========");
        // The adapter exists only after loadUIList has run, so page 1 is reloaded only once the
        // list is set up. No progress dialog is opened for this reload.
        if(adapter != null){
            page = 1;
            doPost(page);
        }
        super.onResume();
    }
}
