/*
 * Lists the current user's tutor reservations with stat 2, fetched page by page from
 * TUTOR_QUERY_BYUSER into a pull-to-refresh list with load-more. init wires the refresh listener
 * and calls loadData, which opens the progress dialog and then calls loadUIList, which builds the
 * adapter over dataList and sends the first doPost. Each request's callback updates dataList,
 * total and page, redraws the adapter, closes whichever pull indicator the isPullRefresh and
 * isPullLoad flags point to, and closes the dialog. The listeners and callbacks share page, total,
 * dataList and the two flags, so each gesture sets the flags before calling doPost.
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
public class TutorReserveSuccessActivity extends BaseActivity {
    /**
     * Rows shown by the adapter, one map per reservation with createtime already formatted. The
     * adapter is given this same list, and a response clears it only when page 1 was requested.
     */
    private List<Map<String, Object>> dataList = null;
    private TutorReserveListAdapter adapter;
    @ViewById
    TextView titleName, btnLeft, btnRight;
    @ViewById
    PullableListView tutorListView;
    @ViewById
    PullToRefreshLayout refreshLayout;
    protected ProgressDialog proDialog;
    /**
     * Last page requested. It starts at 1, a load-more advances it, and it is stepped back when
     * that load-more fails or returns error 1.
     */
    private int page;
    /**
     * Row count the server reports for the whole query; load-more asks for another page only while
     * dataList holds fewer rows. It stays 0 until a response parses, so a load-more before that
     * only shows the no-more-data toast.
     */
    private int total = 0;
    /**
     * Which gesture started the current request, read in the callbacks to choose between
     * loadmoreFinish and refreshFinish. With both false, as after init, a load closes no
     * indicator.
     */
    boolean isPullRefresh = Boolean.FALSE;
    boolean isPullLoad = Boolean.FALSE;

    @AfterViews
    void init() {
        Log.i("Dev confirm page------------>", "TutorReserveSuccessActivity");
        dataList = new ArrayList<Map<String, Object>>();
        page = 1;
        isPullRefresh = false;
        isPullLoad = false;
        // A pull-down always restarts from page 1, and the page-1 response replaces dataList
        // instead of adding to it.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                isPullRefresh = true;
                isPullLoad = false;
                page = 1;
                doPost(page);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                isPullLoad = true;
                isPullRefresh = false;
                // The page number is advanced only when the next page is requested.
                if (dataList != null && dataList.size() < total) {
                    // Example: with total 25 and 20 rows loaded, page goes from 2 to 3; with 25
                    // rows loaded the else branch runs and no request is sent.
                    page = page + 1;
                    doPost(page);
                } else {
                    ADIWebUtils.showToast(getApplicationContext(), "没有更多数据！");
                    // Closes the load-more indicator with FAIL here. A finished request passes SUCCEED
                    // instead.
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }

            }

        });
        loadData(page);
    }

    /**
     * The page argument is not read here; loadUIList requests the current value of the page field.
     */
    void loadData(int page) {
        // A dialog opens only if none is showing; the request callback closes it.
        openProgerss("", getString(R.string.loaddialog_txt));
        loadUIList();
    }

    /**
     * Passed to every row by the adapter. The clicked view's tag is stored under mapId in aCache
     * before the activity finishes and the home tab group switches to main_tab_1.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("Dev click map--->", v.getTag() + "");
            aCache.put("mapId", ADIWebUtils.nvl(v.getTag()));
            // 把数据带回首页
            finish();
            HomeActivity.main_tab_group.check(R.id.main_tab_1);
        }
    };

    void loadUIList() {
        // Builds the key map the adapter reads from each row: timesplit, dsname, createtime, yuema
        // and logo, with two arguments passed as empty strings.
        HashMap<String, String> map = ADIWebUtils.generateTutorAdapterMap("timesplit", "dsname", "createtime", "",
                "yuema", "", "logo");
        adapter = new TutorReserveListAdapter(this, dataList, R.layout.activity_tutor_reservesuccess_item, map,
                listener, 0);
        tutorListView.setAdapter(adapter);

        tutorListView.setCacheColorHint(Color.TRANSPARENT);
        tutorListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        tutorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // clickItem is only logged; the values passed on are read from dataList at the
                // same position. The details screen opens with the row's id and dsid and source
                // READONLY.
                @SuppressWarnings("unchecked")
                Map<String, Object> clickItem = (Map<String, Object>) parent.getItemAtPosition(position);

                Log.e("onItemClick--->", "2222222222222" + clickItem);
                Bundle params = new Bundle();
                params.putString("id", ADIWebUtils.nvl(dataList.get(position).get("id")));
                params.putString("dsid", ADIWebUtils.nvl(dataList.get(position).get("dsid")));
                params.putString("source", "READONLY");

                Intent intent = new Intent();
                intent.putExtras(params);
                intent.setClass(TutorReserveSuccessActivity.this, TutorReserveActivity_.class);
                startActivity(intent);

            }
        });
        doPost(page);
    }

    /**
     * Posts the user id, token, stat 2 and the page number; if getUser returns null, nothing is
     * sent. currentPage is captured for the callback, which compares it to 1 to decide whether to
     * clear dataList, while the page field itself may change before the response arrives.
     */
    void doPost(final int currentPage) {
        User u = getUser(this);
        if (u != null) {
            String URL = NetworkConst.TUTOR_QUERY_BYUSER;
            Map<String, String> params = new HashMap<String, String>();

            params.put("userid", ADIWebUtils.nvl(u.getBuId()));
            params.put("token", u.getValue());
            params.put("stat", "2");
            params.put("page", ADIWebUtils.nvl(currentPage, "1"));

            NetworkComm.getInsatance(this).requestPost(URL, params, new MyRequestCallBack() {

                @Override
                public void onFailure(HttpException ex, String strMsg) {
                    ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error100) + "");
                    // A failed load-more undoes its increment, so the next load-more asks for the
                    // same page again: if page 3 fails, page returns to 2.
                    if (isPullLoad) {
                        page = page - 1;
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    } else if (isPullRefresh) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    }
                    closeDlg();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        Gson gson = new Gson();
                        Log.d("query  onSuccess-->", responseInfo.result);

                        if (responseInfo.result != null) {

                            String error = JSONUtils.getString(responseInfo.result, "error", "");
                            // Error "3" means no more data; the list is emptied only when the page
                            // requested is 1, so a refresh with no results clears the screen. Error
                            // "4" shows error99 and logs out. Error "1" only shows a toast and
                            // keeps the list; after a load-more the same page is asked for next.
                            if (error.equals("3")) {
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                if (currentPage == 1) {
                                    dataList.clear();
                                }
                            }
                            else if (error.equals("4")) {
                                ADIWebUtils.showToast(getApplicationContext(), getText(R.string.error99).toString());
                                logout(getApplicationContext());
                            }
                            else if (error.equals("1")) {
                                ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                                if (isPullLoad) {
                                    page = page - 1;
                                }
                            }
                            else {
                                TstiList requestResult = gson.fromJson(responseInfo.result, TstiList.class);
                                // total is taken from every parsed response, so the load-more
                                // limit follows the server's current count.
                                total = requestResult.getTotal();
                                // A page-1 response replaces the list; later pages are added after
                                // the rows already held.
                                if (currentPage == 1) {
                                    dataList.clear();
                                }

                                // A missing or empty datas array leaves dataList as it is, apart
                                // from the page-1 clear above.
                                if (requestResult.getDatas() != null) {
                                    if (requestResult.getDatas().size() > 0) {
                                        dataList.addAll(BeanParser.date2List(requestResult.getDatas(),
                                                new String[] { "createtime" }, new SimpleDateFormat[] { new SimpleDateFormat(
                                                        "yyyy-MM-dd HH:mm") }));
                                        adapter.refresh(dataList);
                                    }
                                }
                            }

                        }
                        else {
                            ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ADIWebUtils.showToast(getApplicationContext(), "没有更多的信息了");
                    }
                    finally {
                        // Runs for every response, error codes included: the adapter is redrawn,
                        // the active pull indicator is closed with SUCCEED and the dialog is
                        // closed.
                        if (adapter != null) {
                            adapter.refresh(dataList);
                        }

                        if (isPullLoad) {
                            refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                        }
                        else
                            if (isPullRefresh) {
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            }
                        closeDlg();
                    }

                }
            });
        }
    }

    void testData() {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("oid", "1001");
            map.put("tutorName", "张三");
            map.put("reserveTxt", "2015/05/12 10:00 ~ 12:00");
            map.put("tutorIndustry", "5540");
            map.put("tutorCompany", "2015/05/11 15:00");
            list.add(map);
        }
        dataList = list;
    }

    @UiThread
    void openProgerss(String progTitle, String progMsg) {
        if (proDialog == null) {
            proDialog = ProgressDialog.show(this, progTitle, progMsg, true, false);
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
        Log.i("Dev-------------->", "============onResume===========");
        if (adapter != null) {
            page = 1;
            doPost(page);
        }
        super.onResume();
    }

}
