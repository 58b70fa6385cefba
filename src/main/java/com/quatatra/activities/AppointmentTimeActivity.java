/*
 * Lets the user pick one of the next 15 days and a run of consecutive half-hour slots on it. It
 * then either posts the choice or hands it back to the calling screen. init builds the day rows
 * and eighteen fixed slots across three grids, and doSchedulePost fetches the tutor's schedule.
 * scanSchedule sets each slot's TYPE for the date shown in appdates, rebuilding the slots whenever
 * that date changes; day clicks in PaymentListAdapter change appdates and cal_position and rescan.
 * btnsubmit checks that the checked slot IDs are consecutive and encodes them with cal_position,
 * while openProgerss and closeDlg share one progress dialog.
 */
package com.quatatra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.R;
import com.quatatra.adapters.AppTimeListAdapter;
import com.quatatra.adapters.ListRefreshViewAdapter;
import com.quatatra.context.NetworkConst;
import com.quatatra.model.JSONParser;
import com.quatatra.model.TutorSchedule;
import com.quatatra.model.User;
import com.quatatra.network.MyRequestCallBack;
import com.quatatra.network.NetworkComm;
import com.quatatra.utils.ACache;
import com.quatatra.utils.ADIWebUtils;
import com.quatatra.utils.JSONUtils;
import com.quatatra.utils.Log;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 预约时间管理
 */
@EActivity(R.layout.activity_appointment_time)
public class AppointmentTimeActivity extends BaseActivity {

	/**
	 * Adapter over cdataList that draws the day rows; created in initListView as a
	 * PaymentListAdapter.
	 */
	private ListRefreshViewAdapter listAdapter;

	@ViewById
	TextView titleName, btnRight, btnLeft, appdates, timeinfo;

	@ViewById
	LinearLayout timeinfolayout;

	@ViewById
	ListView calListView;

	/**
	 * True until the first schedule scan creates the three grid adapters; later scans only refresh
	 * them.
	 */
	private boolean isFirstLoad;

	@ViewById
	TextView title;

	@ViewById
	GridView gridView1, gridView2, gridView3;

	@ViewById
	ImageView closeinfo;

	/**
	 * Set to the live screen in init and cleared in onDestroy.
	 */
	public static AppointmentTimeActivity instance = null;

	/**
	 * Launch extras, read for "source", "id" and "cuserid".
	 */
	private Bundle bundle;

	/**
	 * One map per day row, holding TITLE (month), NUM (day) and DATE (full date); index 0 is
	 * today.
	 */
	private List<Map<String, Object>> cdataList = null;

	/**
	 * Slots with IDs 1 to 6 (09:00 to 12:00), shown in gridView1.
	 */
	private List<Map<String, Object>> zsList = null;

	/**
	 * Slots with IDs 7 to 12 (13:00 to 16:00), shown in gridView2.
	 */
	private List<Map<String, Object>> xwList = null;

	/**
	 * Slots with IDs 13 to 18 (18:00 to 21:00), shown in gridView3.
	 */
	private List<Map<String, Object>> wsList = null;

	/**
	 * Index of the chosen day row, which is also that day's offset from today; it prefixes the
	 * submitted timesplit.
	 */
	private int cal_position = 0;

	/**
	 * Day-number view currently highlighted, reset to the plain style when another day is clicked.
	 */
	TextView temptv = null;

	/**
	 * Indices of cdataList rows that start or end a month; the scroll listener changes the month
	 * header only at these rows.
	 */
	List<Integer> tlist = new ArrayList<Integer>();

	/**
	 * At most one dialog at a time; null means none is showing.
	 */
	protected ProgressDialog proDialog;

	/**
	 * Last parsed schedule response, reused on every day click; null until a response is parsed.
	 */
	private List<TutorSchedule> schedules;

	/**
	 * Date text the slot lists were last built for; null at first, so the first scan always builds
	 * them.
	 */
	private String currentDate;

	@AfterViews
	void init() {
		isFirstLoad = true;
		instance = this;
		bundle = getIntent().getExtras();
		aCache = ACache.get(this);
		timeinfo.setText(Html
				.fromHtml("状态提示:白色区域可选(表示导师空闲中),<font color=#64bf34>绿色</font>区域为您已选中的时段,<font color=#ea7901>黄色</font>与<font color=#fb5255>红色</font>区域为不可选择(表示导师已被预约)."));
		cdataList = new ArrayList<Map<String, Object>>();
		zsList = new ArrayList<Map<String, Object>>();
		xwList = new ArrayList<Map<String, Object>>();
		wsList = new ArrayList<Map<String, Object>>();
		// Fills the three slot lists before any grid adapter exists, so initGridList later binds
		// filled lists.
		this.getTimeList();
		titleName.setText("预约时间管理");
		btnRight.setVisibility(View.GONE);
		// 日历表
		getDateList(15);
		// Also sends the schedule request, whose handler compares appdates with currentDate.
		initListView();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// Uses the same helpers and format as the DATE values, so appdates matches row 0, the row
		// highlighted first.
		appdates.setText(c.get(Calendar.YEAR) + "-"
				+ ADIWebUtils.getMonth(c.get(Calendar.MONTH)) + "-"
				+ ADIWebUtils.getDay(c.get(Calendar.DATE)));
	}

	/***
	 * 日历listView初始化方法,并设置样式
	 */
	void initListView() {
		listAdapter = new PaymentListAdapter(getApplicationContext(), cdataList,
				R.layout.activity_appointment_time_item, new String[] { "TITLE",
						"NUM" }, new int[] { R.id.tit, R.id.item1 });
		listAdapter.setStyleFlag(true);
		calListView.setAdapter(listAdapter);
		// 滚动监听
		calListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only boundary rows update the header; for example, when the row holding the 1st
				// becomes the first visible row, the header shows that row's month.
				if (tlist.size() > 0) {
					if (tlist.contains(firstVisibleItem)) {
						title.setText(""
								+ cdataList.get(firstVisibleItem).get("TITLE"));
					}
				}
			}
		});
		// 请求服务器,初始化日期时间表
		doSchedulePost();
	}

	/**
	 * @param count
	 * 日历数据加载方法,从今天起生成count天的日期数据
	 */
	void getDateList(int count) {
		cdataList.clear();
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		this.title.setText(ADIWebUtils.getMonth(c.get(Calendar.MONTH)) + "月");
		// Steps back one day because each loop pass advances before reading, so row 0 is today.
		c.add(Calendar.DATE, -1);
		for (; count > 0; count--) {
			Map<String, Object> map = new HashMap<String, Object>();
			c.add(Calendar.DATE, 1);
			String month = ADIWebUtils.getMonth(c.get(Calendar.MONTH));
			String day = ADIWebUtils.getDay(c.get(Calendar.DATE));
			map.put("TITLE", month);
			map.put("NUM", day);
			// 完整日期
			map.put("DATE", c.get(Calendar.YEAR) + "-" + month + "-" + day);
			// 标记月初/月末所在的索引
			if (cdataList.size() > 0) {
				if (day.equals("01")) {
					tlist.add(cdataList.size());
				}
				if (day.equals(ADIWebUtils.nvl(c
						.getActualMaximum((Calendar.DATE))))) {
					tlist.add(cdataList.size());
				}
			}
			cdataList.add(map);
		}
	}

	@Click
	void btnLeft() {
		AppointmentTimeActivity.this.finish();
	}

	/***
	 * 生成上午、下午、晚上三组时间段,每段30分钟
	 */
	void getTimeList() {
		// IDs run 1 to 18 across the three lists in time order. btnsubmit relies on this order to
		// test that the checked slots are consecutive, and the server's time_fragment values are
		// matched against these IDs. DISABLE is stored, but the grid logic reads only TYPE and
		// CHECK.
		Map<String, Object> map = new TreeMap<String, Object>();
		int id = 1;
		map.put("ID", id++);
		map.put("TIME", "09:00\n~\n09:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "09:30\n~\n10:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "10:00\n~\n10:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "10:30\n~\n11:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "11:00\n~\n11:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "11:30\n~\n12:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		zsList.add(map);

		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "13:00\n~\n13:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "13:30\n~\n14:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "14:00\n~\n14:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "14:30\n~\n15:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "15:00\n~\n15:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "15:30\n~\n16:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		xwList.add(map);

		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "18:00\n~\n18:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "18:30\n~\n19:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "19:00\n~\n19:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "19:30\n~\n20:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "20:00\n~\n20:30");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
		map = new HashMap<String, Object>();
		map.put("ID", id++);
		map.put("TIME", "20:30\n~\n21:00");
		map.put("DISABLE", "false");
		map.put("CHECK", "false");
		wsList.add(map);
	}

	/*****
	 * 初始化时间段列表(只加载一次)
	 */
	private void initGridList() {
		// Called once from scanSchedule; each grid gets its own adapter bound to the list passed
		// in.
		initTimeGridView(zsList, gridView1);
		initTimeGridView(xwList, gridView2);
		initTimeGridView(wsList, gridView3);
	}

	/**
	 * 初始化时间段gridView
	 * 
	 * @param list
	 * @param gridView
	 */
	void initTimeGridView(List<Map<String, Object>> list, GridView gridView) {
		// Passes the TYPE and CHECK keys that the click handler below reads from the same maps.
		final AppTimeListAdapter mAdapter = new AppTimeListAdapter(this, list,
				R.layout.activity_spiner_txt_item, new String[] { "TIME" },
				new int[] { R.id.grid_item_name }, "TYPE", "CHECK");
		gridView.setAdapter(mAdapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean flag = true;
				Map<String, Object> clickItem = (Map<String, Object>) parent
						.getItemAtPosition(position);
				String check = ADIWebUtils.nvl(clickItem.get("CHECK"));
				// Only TYPE "0" slots can be toggled. TYPE "1" and "2" show booking messages, and
				// any other value is refused, including a slot the schedule never mentioned.
				if (ADIWebUtils.nvl(clickItem.get("TYPE")).equals("0")) {
					if ("true".equals(check)) {
						// Removing the key instead of writing "false" also clears flag, so the put
						// below is skipped and the slot ends unchecked.
						clickItem.remove("CHECK");
						flag = false;
					}
					// 切换状态
					if (flag) {
						clickItem.put("CHECK", "true");
					}
					// 刷新视图
					mAdapter.notifyDataSetChanged();
				} else if (ADIWebUtils.nvl(clickItem.get("TYPE")).equals("1")) {
					ADIWebUtils.showToast(AppointmentTimeActivity.this,
							"该时间段正在预约中!");
				} else if (ADIWebUtils.nvl(clickItem.get("TYPE")).equals("2")) {
					ADIWebUtils.showToast(AppointmentTimeActivity.this,
							"该时间段已被预约!");
				} else {
					ADIWebUtils.showToast(AppointmentTimeActivity.this,
							"该时间段不可预约!");
				}
			}
		});
	}

	/*******
	 * 提交选择
	 */
	@Click
	void btnsubmit() {
		// 验证是否连续的时间段
		int tmp = 0;
		// Joining the lists in this order visits the slots by ascending ID.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String str = ":";
		list.addAll(zsList);
		list.addAll(xwList);
		list.addAll(wsList);
		for (Map<String, Object> map : list) {
			if (ADIWebUtils.nvl(map.get("CHECK")).equals("true")) {
				int i = ADIWebUtils.toInt(map.get("ID"));
				// tmp is 0 only before the first checked slot, since IDs start at 1; after that it
				// holds the ID the next checked slot must have.
				if (tmp == 0) {
					tmp = i;
				} else {
					if (i != tmp) {
						ADIWebUtils.showToast(getApplicationContext(),
								"请选择连续的时间段！");
						return;
					}
				}
				// After the increment tmp is i + 1, so each ID is appended after the leading
				// colon. Example: with slots 3, 4 and 5 checked, str becomes ":3,4,5,"; with 3 and
				// 5 checked, the loop stops at 5 because tmp is 4.
				tmp++;
				if (tmp < i) {
					str = ADIWebUtils.nvl(map.get("ID")) + "," + str;
				} else {
					str = str + ADIWebUtils.nvl(map.get("ID")) + ",";
				}
			}
		}
		// With nothing checked str is still ":", which is empty once its last character is
		// dropped.
		if (str.substring(0, str.length() - 1).length() == 0) {
			ADIWebUtils.showToast(getApplicationContext(), "请选择预约时间！");
		} else {
			// Example: cal_position 2 and str ":3,4,5," give "2:3,4,5".
			String timesplit = cal_position
					+ str.substring(0, str.length() - 1);
			// Opened from confirmaccept, the screen returns the selection to its caller as the
			// "timesplit" extra and posts nothing.
			if (ADIWebUtils.nvl(bundle.get("source")).equals("confirmaccept")) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("timesplit", timesplit);
				intent.putExtras(bundle);
				this.setResult(RESULT_OK, intent);
				finish();
			} else {
				doPost(timesplit);
			}
		}
	}

	/***********
	 * 提交服务器
	 * 
	 * @param timesplit
	 */
	void doPost(String timesplit) {
		// Both callbacks close this dialog.
		this.openProgerss("", getString(R.string.loaddialog_txt));
		User user = getUser(this);
		Map<String, String> inputMap = new HashMap<String, String>();
		inputMap.put("timesplit", timesplit);
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		inputMap.put("id", ADIWebUtils.nvl(bundle.getString("id")));
		NetworkComm.getInsatance(this).requestPost(NetworkConst.DELIVERY_ADD, inputMap,
				new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						closeDlg();
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						closeDlg();
						Gson gson = new Gson();
						Log.d("添加投递--->", response.result);
						String error = ADIWebUtils.nvl(JSONUtils.getString(
								response.result, "error", ""));
						// Error "4" logs the user out. "0" opens the reservation list, finishes
						// TutorReserveActivity if one is registered, and always finishes this
						// screen through finally. Any other code shows a failure dialog.
						if (error.equals("4")) {
							ADIWebUtils.showToast(getApplicationContext(),
									getText(R.string.error99).toString());
							logout(getApplicationContext());
						} else if (error.equals("0")) {
							ADIWebUtils.showToast(AppointmentTimeActivity.this,
									JSONUtils.getString(response.result,
											"infomation", ""));
							Intent intent = new Intent();
							intent.setClass(AppointmentTimeActivity.this,
									MySendReserveActivity_.class);
							startActivity(intent);
							try {
								if (TutorReserveActivity.instance != null) {
									TutorReserveActivity.instance.finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								AppointmentTimeActivity.this.finish();
							}
						} else {
							showError("预约失败");
						}
					}
				});

	}

	/**
	 * AndroidAnnotations runs this on the UI thread, so network callbacks can call it.
	 */
	@UiThread
	void showError(String msg) {
		ADIWebUtils.showDialog(this, msg);
	}

	/*************************
	 * 加载导师上课时间表
	 */
	void doSchedulePost() {
		this.openProgerss("", getString(R.string.loaddialog_txt));
		User user = getUser(this);
		Map<String, String> inputMap = new HashMap<String, String>();
		// The tutor's id comes in as the "cuserid" extra.
		inputMap.put("masterid", ADIWebUtils.nvl(bundle.getString("cuserid")));
		inputMap.put("userid", user.getBuId());
		inputMap.put("token", user.getValue());
		NetworkComm.getInsatance(AppointmentTimeActivity.this).requestPost(
				NetworkConst.TUTOR_SCHEDULE_QUERY, inputMap, new MyRequestCallBack() {
					@Override
					public void onFailure(HttpException ex, String text) {
						ADIWebUtils.showToast(getApplicationContext(), ""
								+ getText(R.string.error100));
						closeDlg();
					}
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						Log.e("--------result-------------",response.result);
						Log.d("导师时刻表--->", response.result);
						String error = JSONUtils
								.getString(response.result, "error", "");
						// Codes "1" to "4" each close the dialog and the screen with a message. Any
						// other value is parsed as the schedule list.
						if (error.equals("2") || error.equals("3")) {
							ADIWebUtils.showToast(getApplicationContext(),
									"导师时刻信息获取失败");
							closeDlg();
							finish();
						} else if (error.equals("4")) {
							ADIWebUtils.showToast(getApplicationContext(),
									"当前账号在其地方登录");
							closeDlg();
							finish();
						} else if (error.equals("1")) {
							ADIWebUtils.showToast(getApplicationContext(),
									"信息获取失败，请重试");
							closeDlg();
							finish();
						} else {
							// The dialog stays open on this path; scanSchedule closes it after
							// updating the grids.
							schedules = JSONParser
									.parseScheJSONArray(response.result);
							Log.d("解析后导师时刻表--->", "" + schedules);
							Log.d("当前日期--->", "" + appdates.getText());
							scanSchedule(schedules);
                        }
					}
				});
	}

	/**
	 * 按当前日期给各时间段设置预约状态并刷新列表
	 * 
	 * @param schedules
	 */
	@UiThread
	void scanSchedule(List<TutorSchedule> schedules) {
		// A null schedule only closes the dialog and leaves the slots unchanged.
		if (schedules == null) {
			closeDlg();
		} else {
			// A day click reaches here with no dialog showing, so one is opened for the rebuild.
			if (proDialog == null) {
				this.openProgerss("", getString(R.string.loaddialog_txt));
			}
			// Slots are rebuilt only when the selected date changes. Rebuilding from getTimeList
			// drops the TYPE and CHECK values left over from the previous date. The dialog is
			// closed either way.
			if (!appdates.getText().toString().equals(currentDate)) {
				currentDate = appdates.getText().toString();
				zsList.clear();
				xwList.clear();
				wsList.clear();
				this.getTimeList();
				// Stays empty when no schedule entry has the current date, so no slot gets a TYPE
				// and none can be picked. getTimedetil of a matching entry may replace it with
				// null, which the check below handles.
				List<TutorSchedule.TimeDetail> timeDtl = new ArrayList<TutorSchedule.TimeDetail>();
				for (TutorSchedule sched : schedules) {
					if (currentDate.equals(sched.getViable_time())) {
						timeDtl = sched.getTimedetil();
						break;
					}
				}
				if (timeDtl != null) {
					for (TutorSchedule.TimeDetail time : timeDtl) {
						for (Map<String, Object> zs : zsList) {
							// IDs and time_fragment are compared as strings; each detail sets TYPE
							// on the first slot with that ID.
							if (ADIWebUtils.nvl(zs.get("ID")).equals(
									ADIWebUtils.nvl(time.getTime_fragment()))) {
								zs.put("TYPE", time.getType());
								break;
							}
						}
						for (Map<String, Object> xw : xwList) {
							if (ADIWebUtils.nvl(xw.get("ID")).equals(
									ADIWebUtils.nvl(time.getTime_fragment()))) {
								xw.put("TYPE", time.getType());
								break;
							}
						}
						for (Map<String, Object> ws : wsList) {
							if (ADIWebUtils.nvl(ws.get("ID")).equals(
									ADIWebUtils.nvl(time.getTime_fragment()))) {
								ws.put("TYPE", time.getType());
								break;
							}
						}
					}
				}
				// Adapters and their click listeners are created once; later dates hand the
				// rebuilt lists to the existing adapters.
				if (isFirstLoad) {
					isFirstLoad = false;
					initGridList();
				} else {
					((AppTimeListAdapter) gridView1.getAdapter())
							.refresh(zsList);
					((AppTimeListAdapter) gridView2.getAdapter())
							.refresh(xwList);
					((AppTimeListAdapter) gridView3.getAdapter())
							.refresh(wsList);
				}
			}
			closeDlg();
		}
	}

	@UiThread
	void openProgerss(String title, String msg) {
		if (proDialog == null) {
			this.proDialog = ProgressDialog.show(AppointmentTimeActivity.this,
					title, msg, true, false);
		}
	}

	@UiThread
	void closeDlg() {
		if (proDialog != null) {
			this.proDialog.dismiss();
			// Nulling the field lets the next openProgerss create a new dialog.
			proDialog = null;
		}
	}

	/******
	 * 日历列表适配器
	 */
	protected class PaymentListAdapter extends ListRefreshViewAdapter {
		public PaymentListAdapter(Context context,
				List<Map<String, Object>> list, int layoutID, String[] flag,
				int[] ItemIDs) {
			super(context, list, layoutID, flag, ItemIDs, R.id.tit);
		}

		@Override
		public void refreshPriceText(View convertView, final int position) {
			super.refreshPriceText(convertView, position);

			if (convertView != null) {
				TextView incomeView = (TextView) convertView
						.findViewById(R.id.item1);
				// The chosen row (row 0, today, at first) is highlighted whenever it is drawn. temptv
				// tracks the highlighted view so the next click can reset it.
				if (position == cal_position) {
					incomeView.setTextColor(getResources().getColor(
							R.color.white));
					incomeView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.red_icon));
					temptv = incomeView;
				}
				incomeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking the highlighted day does nothing. Another day moves the
						// highlight and updates appdates and cal_position, then rescans; because
						// the date text changed, the slots are rebuilt. If schedules is still
						// null, the rescan only closes the dialog.
						if (temptv != v) {
							if (temptv != null) {
								temptv.setTextColor(getResources().getColor(
										R.color.txt_gray));
								temptv.setBackgroundColor(getResources()
										.getColor(R.color.jyellow));
							}
							((TextView) v).setTextColor(getResources()
									.getColor(R.color.white));
							((TextView) v).setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.red_icon));
							Map<String, Object> clickItem = cdataList
									.get(position);
							appdates.setText(ADIWebUtils.nvl(clickItem
									.get("DATE")));
							temptv = (TextView) v;
							// 记录所选日期的索引
							cal_position = position;
							Log.d("当前日期--->", "" + appdates.getText());
							scanSchedule(schedules);
						}
					}
				});
			}
		}
	}

	@Click
	void closeinfo() {
		// Hides the colour legend that init fills in.
		timeinfolayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// The static reference goes with the screen, so a finished screen is not kept alive.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
