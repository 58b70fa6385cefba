package com.quatatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.TextOptions;
import com.quatatra.activities.HomeActivity;
import com.quatatra.activities.HomeActivity_;
import com.quatatra.activities.LoginActivity_;
import com.quatatra.activities.MemberActivity_;
import com.quatatra.activities.MyCouponActivity_;
import com.quatatra.activities.PositionActivity_;
import com.quatatra.activities.TutorReserveActivity_;
import com.quatatra.activities.TutorReserveSuccessActivity_;
import com.quatatra.model.Coffee;
import com.quatatra.threepart.ditu.MapController;
import com.quatatra.utils.ACache;
import com.quatatra.yirongguan.AppDescriptionActivity;
import com.quatatra.yirongguan.CoffeeDescritionActivity;
import com.quatatra.yirongguan.CoffeeListActivity;
import com.quatatra.yirongguan.CoffeeListAdapter;
import com.quatatra.yirongguan.CoffeePositionActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;
import server.Store;

public class CoffeeJobsTest extends AppTest {

	static HomeActivity_ login(String account) throws Exception {
		return (HomeActivity_) login(account, "123456");
	}

	/** The coffee tab as the home screen starts it. */
	static CoffeeListActivity coffeeTab(Context home) {
		return start(CoffeeListActivity.class, new Intent(home, CoffeeListActivity.class));
	}

	static String row(ListView list, int i) {
		return screen(list.getAdapter().getView(i, null, list));
	}

	@Test
	public void coffeeTabListsShanghaiShopsWhenNoAreaIsSaved() throws Exception {
		final CoffeeListActivity coffee = coffeeTab(RuntimeEnvironment.getApplication());
		final ListView list = (ListView) coffee.findViewById(R.id.coffee_list_view);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("上海", text(coffee, R.id.select_name_tv).getText().toString());
		assertEquals("2", text(coffee, R.id.coffee_num_tv).getText().toString());
		assertEquals("[一融咖啡（人民广场店）] [上海市黄浦区南京东路100号] [021-63000001] [地图] ", row(list, 0));
		final ImageView pic = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.coffee_title_img);
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void areaPickerShowsServerAreas_choosingACitySavesItAndListsItsShops() throws Exception {
		final CoffeeListActivity coffee = coffeeTab(RuntimeEnvironment.getApplication());
		final ListView shops = (ListView) coffee.findViewById(R.id.coffee_list_view);
		waitFor(() -> shops.getAdapter().getCount() == 2);
		coffee.findViewById(R.id.coffee_area_name_layout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final ListView provinces = (ListView) popup.getContentView().findViewById(R.id.main_list_view);
		final GridView cities = (GridView) popup.getContentView().findViewById(R.id.second_grid_view);
		waitFor(() -> provinces.getChildCount() == 3 && cities.getChildCount() == 4);
		assertEquals("[上海] [北京] [浙江] ", screen(provinces));
		assertEquals("[上海] [浦东新区] [徐汇区] [静安区] ", screen(cities));

		provinces.performItemClick(provinces.getChildAt(1), 1, 1);
		waitFor(() -> "[北京] [朝阳区] [海淀区] ".equals(screen(cities)));
		cities.performItemClick(cities.getChildAt(1), 1, 1);
		assertFalse(popup.isShowing());
		waitFor(() -> shops.getAdapter().getCount() == 1);
		assertEquals("朝阳区", text(coffee, R.id.select_name_tv).getText().toString());
		assertEquals("1", text(coffee, R.id.coffee_num_tv).getText().toString());
		assertEquals("[一融咖啡（国贸店）] [北京市朝阳区建国门外大街1号] [010-65000011] [地图] ", row(shops, 0));

		final CoffeeListActivity later = coffeeTab(RuntimeEnvironment.getApplication());
		final ListView laterShops = (ListView) later.findViewById(R.id.coffee_list_view);
		waitFor(() -> laterShops.getAdapter().getCount() == 1);
		assertEquals("朝阳区", text(later, R.id.select_name_tv).getText().toString());
		assertEquals("[一融咖啡（国贸店）] [北京市朝阳区建国门外大街1号] [010-65000011] [地图] ", row(laterShops, 0));
	}

	@Test
	public void tappedShopShowsOnTheMapWithItsName() throws Exception {
		final CoffeeListActivity coffee = coffeeTab(RuntimeEnvironment.getApplication());
		final ListView shops = (ListView) coffee.findViewById(R.id.coffee_list_view);
		waitFor(() -> shops.getAdapter().getCount() == 2);
		shops.performItemClick(shops.getAdapter().getView(1, null, shops), 1, 1);
		CoffeePositionActivity map = (CoffeePositionActivity) next(coffee);
		assertEquals("地图", text(map, R.id.titleName).getText().toString());
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		assertEquals(1, baidu.getMarkers().size());
		assertEquals("31.229,121.459", baidu.getMarkers().get(0).getPosition().toString());
		TextOptions label = (TextOptions) baidu.getOverlays().get(0);
		assertEquals("一融咖啡（南京西路店）", label.getText());
		assertEquals("31.229,121.459", label.getPosition().toString());
		assertEquals(map.getResources().getColor(R.color.maptext), label.getFontColor());
		assertEquals("31.229,121.459", baidu.getMapStatus().target.toString());
	}

	@Test
	public void helpScreensShowTheirPage() throws Exception {
		HomeActivity_ home = login("demo");
		Activity member = start(MemberActivity_.class, new Intent(home, MemberActivity_.class));
		member.findViewById(R.id.btn_description).performClick();
		Activity help = next(member);
		assertTrue(help instanceof AppDescriptionActivity);
		assertEquals("使用说明", text(help, R.id.titleName).getText().toString());
		assertEquals(R.drawable.quatatra_description,
				shadowOf(((ImageView) help.findViewById(R.id.description_img)).getDrawable()).getCreatedFromResId());

		Activity coupons = start(MyCouponActivity_.class, new Intent(member, MyCouponActivity_.class));
		coupons.findViewById(R.id.btnRight).performClick();
		Activity couponHelp = next(coupons);
		assertTrue(couponHelp instanceof CoffeeDescritionActivity);
		assertEquals("使用说明", text(couponHelp, R.id.titleName).getText().toString());
		assertEquals(R.drawable.quatatra_description,
				shadowOf(((ImageView) couponHelp.findViewById(R.id.description_img)).getDrawable()).getCreatedFromResId());
	}

	/** Shop markers (those carrying shop data) by position, with their icons. */
	static Map<String, Integer> shopMarkers(BaiduMap map) {
		Map<String, Integer> icons = new TreeMap<String, Integer>();
		for (Marker m : map.getMarkers())
			if (m.getExtraInfo() != null)
				icons.put(m.getPosition().toString(), m.getIconResource());
		return icons;
	}

	static Marker markerAt(BaiduMap map, String position) {
		for (Marker m : map.getMarkers())
			if (m.getExtraInfo() != null && m.getPosition().toString().equals(position))
				return m;
		throw new AssertionError("no marker at " + position);
	}

	static Map<String, String> tutor(String id) {
		for (Map<String, String> t : BackendServer.state().tutors)
			if (t.get("id").equals(id))
				return t;
		throw new AssertionError("no tutor " + id);
	}

	/** The page at url as the app's WebView would get it. */
	static String page(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	@Test
	public void successRowPositionOpensTutorsMap_markerListsTutors_tutorOpensProfile() throws Exception {
		Store store = BackendServer.state();
		Map<String, String> demoAsTutor = new HashMap<String, String>();
		demoAsTutor.put("id", "90");
		demoAsTutor.put("dsid", "190");
		demoAsTutor.put("cuserid", "1");
		demoAsTutor.put("dsname", "张三");
		demoAsTutor.put("institution", "801");
		demoAsTutor.put("shopid", "205");
		synchronized (store) {
			store.tutors.add(demoAsTutor); // the user's own shop: 南京西路店
			tutor("35").put("shopid", "221"); // a third tutor at 西湖店: full
		}
		try {
			HomeActivity_ home = login("demo");
			Activity sent = start(TutorReserveSuccessActivity_.class, new Intent(home, TutorReserveSuccessActivity_.class));
			final ListView rows = (ListView) sent.findViewById(R.id.tutorListView);
			waitFor(() -> rows.getAdapter().getCount() > 0);
			rows.getAdapter().getView(0, null, rows).findViewById(R.id.position).performClick();
			assertTrue(sent.isFinishing());
			assertEquals(R.id.main_tab_1, HomeActivity.main_tab_group.getCheckedRadioButtonId());

			CoffeeListActivity coffee = coffeeTab(home);
			Activity position = next(coffee);
			assertTrue(position instanceof PositionActivity_);
			assertNull(ACache.get(coffee).getAsString("mapId"));
			final BaiduMap map = ((MapView) position.findViewById(R.id.bmapView)).getMap();
			waitFor(() -> shopMarkers(map).size() == 8);
			Map<String, Integer> icons = shopMarkers(map);
			assertEquals(R.drawable.icon_flag_mark, (int) icons.get("31.229,121.459"));
			assertEquals(R.drawable.icon_full_mark, (int) icons.get("30.259,120.163"));
			assertEquals(R.drawable.icon_openmap_mark, (int) icons.get("31.2304,121.4737"));
			assertEquals(R.drawable.icon_openmap_mark, (int) icons.get("39.9087,116.4605"));
			TextOptions label = (TextOptions) map.getOverlays().get(0);
			assertEquals(position.getResources().getColor(R.color.maptext), label.getFontColor());

			assertTrue(map.performMarkerClick(markerAt(map, "31.2304,121.4737")));
			ListView tutors = (ListView) map.getInfoWindow().getView().findViewById(R.id.mapListView);
			assertEquals(1, tutors.getAdapter().getCount());
			View tutor = tutors.getAdapter().getView(0, null, tutors);
			assertEquals("[王明] [一融资本] ", screen(tutor));
			tutors.performItemClick(tutor, 0, 0);
			Activity profile = next(position);
			awaitRequests(); // the profile's check answers and closes its dialog
			assertTrue(profile instanceof TutorReserveActivity_);
			assertEquals("导师简介", text(profile, R.id.titleName).getText().toString());
			String url = shadowOf((WebView) profile.findViewById(R.id.tutorReserveWeb)).getLastLoadedUrl();
			assertTrue(url, url.contains("&institutionid=31&dsid=101"));
			assertTrue(page(url).contains("<h2>王明</h2>"));

			// back closes the map over the coffee tab, with no exit dialog and nothing else started
			position.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(position.isFinishing());
			assertNull(shadowOf(position).getNextStartedActivity());
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(exit == null || !exit.isShowing());
		} finally {
			synchronized (store) {
				store.tutors.remove(demoAsTutor);
				tutor("35").put("shopid", "");
			}
		}
	}

	@Test
	public void areaPickerClosedWithoutACitySavesNothing_aCityWithoutShopsListsNone() throws Exception {
		final CoffeeListActivity coffee = coffeeTab(RuntimeEnvironment.getApplication());
		assertNull(shadowOf(coffee).getNextStartedActivity()); // no "mapId": the tab stays
		final ListView shops = (ListView) coffee.findViewById(R.id.coffee_list_view);
		waitFor(() -> shops.getAdapter().getCount() == 2);
		coffee.findViewById(R.id.coffee_area_name_layout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView provinces = (ListView) popup.getContentView().findViewById(R.id.main_list_view);
		final GridView cities = (GridView) popup.getContentView().findViewById(R.id.second_grid_view);
		waitFor(() -> provinces.getChildCount() == 3);
		provinces.performItemClick(provinces.getChildAt(2), 2, 2);
		waitFor(() -> "[杭州] [宁波] ".equals(screen(cities)));
		popup.getContentView().findViewById(R.id.divider_view).performClick();
		assertFalse(popup.isShowing());
		assertFalse(coffee.getSharedPreferences("area_select", Context.MODE_PRIVATE).contains("city_key"));
		assertEquals("上海", text(coffee, R.id.select_name_tv).getText().toString());
		assertEquals(2, shops.getAdapter().getCount());

		coffee.findViewById(R.id.coffee_area_name_layout).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView provinces2 = (ListView) popup.getContentView().findViewById(R.id.main_list_view);
		final GridView cities2 = (GridView) popup.getContentView().findViewById(R.id.second_grid_view);
		waitFor(() -> provinces2.getChildCount() == 3);
		provinces2.performItemClick(provinces2.getChildAt(2), 2, 2);
		waitFor(() -> "[杭州] [宁波] ".equals(screen(cities2)));
		cities2.performItemClick(cities2.getChildAt(1), 1, 1);
		waitFor(() -> shops.getAdapter().getCount() == 0);
		assertEquals("宁波", text(coffee, R.id.select_name_tv).getText().toString());
		assertEquals("0", text(coffee, R.id.coffee_num_tv).getText().toString());
	}

	@Test
	public void tutorsMapWithoutLoginAsksToLogIn_shopWithoutTutorsSaysSo() throws Exception {
		Activity guest = start(PositionActivity_.class, new Intent(RuntimeEnvironment.getApplication(), PositionActivity_.class));
		AlertDialog ask = waitDialog("是否重新登录？");
		assertTrue(((MapView) guest.findViewById(R.id.bmapView)).getMap().getMarkers().isEmpty());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitStarted(guest);
		assertTrue(next(guest) instanceof LoginActivity_);
		assertTrue(guest.isFinishing());

		Store store = BackendServer.state();
		synchronized (store) {
			tutor("31").put("shopid", ""); // 人民广场店 loses its only tutor
		}
		try {
			HomeActivity_ home = login("demo");
			CoffeeListActivity coffee = coffeeTab(home);
			Activity position = start(PositionActivity_.class, new Intent(coffee, PositionActivity_.class));
			final BaiduMap map = ((MapView) position.findViewById(R.id.bmapView)).getMap();
			waitFor(() -> shopMarkers(map).size() == 8);
			assertTrue(map.performMarkerClick(markerAt(map, "31.2304,121.4737")));
			assertNull(map.getInfoWindow().getView());
			assertEquals("[暂无数据] [还没有导师哦] ", screen(map.getInfoWindow().getBitmapView()));
			map.getInfoWindow().getListener().onInfoWindowClick();
			assertNull(map.getInfoWindow());
		} finally {
			synchronized (store) {
				tutor("31").put("shopid", "201");
			}
		}
	}

	@Test
	public void reusedShopRowWithoutPictureShowsThePlaceholder() throws Exception {
		final CoffeeListActivity coffee = coffeeTab(RuntimeEnvironment.getApplication());
		final ListView list = (ListView) coffee.findViewById(R.id.coffee_list_view);
		waitFor(() -> list.getAdapter().getCount() == 2);
		CoffeeListAdapter shops = (CoffeeListAdapter) list.getAdapter();
		View row = shops.getView(1, null, list);
		final ImageView pic = (ImageView) row.findViewById(R.id.coffee_title_img);
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 64);
		shops.getItem(0).coffeeIconUrl = null;
		shops.getView(0, row, list);
		assertEquals(R.drawable.pic, shadowOf(pic.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void mapWithoutACachedUserStillTakesShopsClearsThemAndStopsLocation() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		BaiduMap map = new MapView(app, null).getMap();
		MapController.setMap(map, app, false, false);
		Coffee shop = new Coffee();
		shop.setShopname("一融咖啡（人民广场店）");
		shop.setLatitude("31.2304");
		shop.setLongitude("121.4737");
		MapController.setMarkers(Collections.singletonList(shop));
		assertEquals(1, map.getMarkers().size());
		assertEquals(app.getResources().getColor(R.color.maptext), ((TextOptions) map.getOverlays().get(0)).getFontColor());
		MapController.removeMarkers();
		assertTrue(map.getMarkers().isEmpty());
		MapController.stopLocation();
	}
}
