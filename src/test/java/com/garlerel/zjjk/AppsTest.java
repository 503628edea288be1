/*
 * Robolectric tests that open each screen the way a user reaches it, from the home screen or the
 * all-apps screen, by clicking an entry and starting the activity named by the intent that click
 * produced. Screens that load data are waited on with TestSupport.await, then their texts, toasts,
 * started intents and dialogs are compared with the data the Backend serves. Before each test a
 * new Backend starts and zhangsan logs in; after it, every screen started through screens is
 * destroyed and the backend stops. Location screens need fixAt called before they start, and the
 * compass test needs its sensor added first.
 */
package com.garlerel.zjjk;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.activity.Act_AllApply;
import com.garlerel.zjjk.bean.AdvertwareModel;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.activity.Act_OilPriceInquiry;
import com.garlerel.zjjk.activity.Act_Output_Query;
import com.garlerel.zjjk.activity.Act_WeatherScreen;
import com.garlerel.zjjk.activity.CompassActivity;
import com.garlerel.zjjk.activity.NearbyActivity;
import com.garlerel.zjjk.activity.ViolationsListActivity;
import com.garlerel.zjjk.finance.CommitOrderActivity;
import com.garlerel.zjjk.finance.FinanceMainActivity;
import com.garlerel.zjjk.finance.ProductListActivity;
import com.garlerel.zjjk.finance.PurchaseActivity;
import com.garlerel.zjjk.finance.RiskDetailsActivity;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.view.CostumPosterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Collections;

import backend.Backend;

import static com.garlerel.zjjk.TestSupport.fixAt;
import static com.garlerel.zjjk.TestSupport.next;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All apps, oil price, output query, nearby, compass, weather, violations and the finance pages:
 * each job started as the app starts it, then the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.NearbyGeocoder.class)
public class AppsTest {

	/**
	 * The Robolectric application, used for package manager, sensor service and plain intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every activity started through screens.start is destroyed by destroyAll in stop, so none
	 * outlives its test.
	 */
	private final TestSupport.Screens screens = new TestSupport.Screens();
	/**
	 * A new Backend for each test, set in logIn and stopped in stop.
	 */
	private Backend backend;

	@Before
	public void logIn() throws Exception {
		// The backend is started before logIn because the login goes to it.
		backend = TestSupport.startBackend();
		TestSupport.logIn(backend, "zhangsan");
	}

	@After
	public void stop() {
		screens.destroyAll();
		backend.stop();
	}

	// ---- all apps ----

	@Test
	public void eachAllAppsTileOpensItsScreen() {
		// Every tile opens from the same Act_AllApply, so this test checks that clicking one does
		// not finish the screen.
		Act_AllApply apps = allApps();
		assertEquals("全部应用", text(apps, R.id.title_tv));
		// tiles[i] must match screens[i]; inside this method the local array screens hides the
		// field of that name.
		int[] tiles = {R.id.txt_financial_transactions, R.id.txt_oil_price_inquiry, R.id.txt_violation_inquiry,
				R.id.txt_perimeter_search, R.id.txt_compass, R.id.txt_weather};
		Class<?>[] screens = {FinanceMainActivity.class, Act_OilPriceInquiry.class, ViolationsListActivity.class,
				NearbyActivity.class, CompassActivity.class, Act_WeatherScreen.class};
		for (int i = 0; i < tiles.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each pass reads the intent
			// of that click alone.
			apps.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
		}
		// This tile opens no screen; it shows a toast and the all-apps screen stays open.
		apps.findViewById(R.id.txt_financing).performClick();
		assertEquals("系统正在建设中...", ShadowToast.getTextOfLatestToast());
		assertFalse(apps.isFinishing());
	}

	@Test
	public void buyAccessoriesOpensTheShopAppWithTheAccount() {
		// The shop activity is registered with the package manager, and checkActivities(true)
		// makes startActivity fail for intents that resolve to nothing; this decides between this
		// test and the next one.
		ComponentName shop = new ComponentName("com.garlerel.fingershop", "com.garlerel.fingershop.LoginActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(shop);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(shop, new IntentFilter(Intent.ACTION_VIEW));
		shadowOf(app).checkActivities(true);
		Act_AllApply apps = allApps();

		// The click is expected to pass the logged-in account's enterprise id and user name as
		// extras.
		apps.findViewById(R.id.txt_buy_accessories).performClick();

		Intent opened = shadowOf(apps).getNextStartedActivity();
		assertEquals(shop, opened.getComponent());
		assertEquals("1001", opened.getStringExtra("enterpriseId"));
		assertEquals("zhangsan", opened.getStringExtra("userName"));
	}

	@Test
	public void buyAccessoriesWithoutTheShopAppSaysItIsNotInstalled() {
		// No shop activity is registered here, so the app is expected to catch the failure, show a
		// toast and start nothing.
		shadowOf(app).checkActivities(true);
		Act_AllApply apps = allApps();

		apps.findViewById(R.id.txt_buy_accessories).performClick();

		assertEquals("您尚未安装指尖商城", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(apps).getNextStartedActivity());
	}

	// ---- oil price ----

	@Test
	public void oilPriceShowsTheFixCityAndItsPricesFromTheBackend() throws Exception {
		// Arguments are latitude, longitude, city and then the addresses the geocoder returns; the
		// screen is expected to show the city and keep the coordinates in Declare.
		fixAt(31.2304, 121.4737, "上海市", "上海市黄浦区人民大道200号");
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_oil_price_inquiry).performClick();
		final Act_OilPriceInquiry oil = screens.start(Act_OilPriceInquiry.class, shadowOf(apps).getNextStartedActivity());

		// The 93 price is the field waited on; the other prices are read once it has shown.
		TestSupport.await(() -> "7.85".equals(text(oil, R.id.txt_gasoline93)));
		assertEquals("今日油价", text(oil, R.id.title_tv));
		assertEquals("上海市", text(oil, R.id.txt_city));
		assertEquals("7.32", text(oil, R.id.txt_gasoline90));
		assertEquals("8.35", text(oil, R.id.txt_gasoline97));
		assertEquals("7.48", text(oil, R.id.txt_diesel0));
		// The screen also writes the location into the Declare singleton, checked within 1e-6.
		assertEquals(31.2304, Declare.getInstance().latitude, 1e-6);
		assertEquals(121.4737, Declare.getInstance().longitude, 1e-6);
	}

	// ---- output query ----

	@Test
	public void outputQueryShowsTheDriversFiguresAndDailyOutputFromTheBackend() throws Exception {
		Act_MeetCar home = screens.start(Act_MeetCar.class, new Intent());
		home.findViewById(R.id.meetCarOutputBtn).performClick();
		final Act_Output_Query output = screens.start(Act_Output_Query.class, next(home, Act_Output_Query.class));
		final RecyclerView days = (RecyclerView) output.findViewById(R.id.recyv_list);

		// Both the driver's details and the four day rows come from the backend, so the wait
		// covers both before anything is read.
		TestSupport.await(() -> "张三".equals(text(output, R.id.txt_person)) && days.getAdapter().getItemCount() == 4);
		assertEquals("产值查询", text(output, R.id.title_tv));
		assertEquals("0001", text(output, R.id.txt_card_id));
		assertEquals("13800000001", text(output, R.id.txt_phone));
		// 2000 + 1500 + 1800 + 1200 over four jobs, of which 05-03 and 05-04 are not fully paid.
		assertEquals("6500", text(output, R.id.txt_output_day));
		assertEquals("4", text(output, R.id.txt_total_distribution_quantity));
		assertEquals("2", text(output, R.id.txt_pending_payment_num));
		// laidOut measures and lays the list out so view holders exist; position 2 is the third
		// day, 05-03, with 1800.00 earned and 800.00 still unpaid.
		View thirdDay = laidOut(days).findViewHolderForAdapterPosition(2).itemView;
		assertEquals("05-03", text(thirdDay, R.id.txt_date));
		assertEquals("1800.00", text(thirdDay, R.id.txt_output));
		assertEquals("800.00", text(thirdDay, R.id.txt_pending_payment));

		// Tapping the phone number is expected to start ACTION_DIAL with a tel: URI, which dials
		// nothing by itself.
		output.findViewById(R.id.txt_phone).performClick();
		Intent dial = shadowOf(output).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
	}

	@Test
	public void outputQueryOfAnotherDriverIsRefusedAndSaysSo() throws Exception {
		// D002 is not the logged-in driver, so the backend refuses; the toast appears and the name
		// field stays empty.
		SPUserUtil.setDriverId("D002");
		final Act_Output_Query output = screens.start(Act_Output_Query.class, new Intent(app, Act_Output_Query.class));

		TestSupport.await(() -> "获取司机产值失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(output, R.id.txt_person));
	}

	// ---- nearby, compass, weather, violations ----

	@Test
	public void nearbyListsTheAddressesAroundTheFix() throws Exception {
		// Two addresses are given, so the list is expected to hold exactly those two in that
		// order.
		fixAt(22.5431, 114.0579, "深圳市", "深圳市福田区福华三路100号", "深圳市福田区益田路6001号");
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_perimeter_search).performClick();
		final NearbyActivity nearby = screens.start(NearbyActivity.class, shadowOf(apps).getNextStartedActivity());
		final ListView list = (ListView) nearby.findViewById(R.id.nearby_lv);

		TestSupport.await(() -> list.getAdapter().getCount() == 2);
		assertEquals("周边搜索", text(nearby, R.id.title_tv));
		assertEquals("深圳市福田区福华三路100号", list.getAdapter().getItem(0));
		assertEquals("深圳市福田区益田路6001号", list.getAdapter().getItem(1));
		// Longitude comes before latitude in the label, each with six decimals.
		assertEquals("经度 114.057900，纬度 22.543100", text(nearby, R.id.nearby_location_tv));
		assertEquals("深圳市", Declare.getInstance().city);
	}

	@Test
	public void compassShowsTheHeadingOfTheOrientationSensor() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the compass screen starts; the event sent
		// afterwards reaches the listeners registered at start.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_compass).performClick();
		CompassActivity compass = screens.start(CompassActivity.class, shadowOf(apps).getNextStartedActivity());

		// values[0] is the azimuth, 92 degrees; the label is expected to read 东 92° and the dial
		// to turn by -92 degrees.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setTimestamp(1).setValues(new float[] {92f, 0f, 0f}).build());

		assertEquals("指南针", text(compass, R.id.title_tv));
		assertEquals("东 92°", text(compass, R.id.compass_heading_tv));
		assertEquals(-92f, compass.findViewById(R.id.compass_dial_iv).getRotation(), 0.01f);
	}

	@Test
	public void weatherShowsTheWeatherOfTheFixCityFromTheBackend() throws Exception {
		// The weather screen takes its city from Declare, so it is set directly instead of through
		// fixAt.
		Declare.getInstance().city = "上海市";
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_weather).performClick();
		final Act_WeatherScreen weather = screens.start(Act_WeatherScreen.class, shadowOf(apps).getNextStartedActivity());

		TestSupport.await(() -> "多云".equals(text(weather, R.id.weather_desc_tv)));
		assertEquals("天气预报", text(weather, R.id.title_tv));
		assertEquals("上海市", text(weather, R.id.weather_city_tv));
		assertEquals("22~28℃", text(weather, R.id.weather_temperature_tv));
		assertEquals("东南风3级", text(weather, R.id.weather_wind_tv));
	}

	@Test
	public void violationsListTheHeldCarsViolationsFromTheBackend() throws Exception {
		// The violations screen queries the plate kept in SPTransitionUtil, here 沪A12345.
		SPTransitionUtil.setCurPlateNum("沪A12345");
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_violation_inquiry).performClick();
		final ViolationsListActivity violations = screens.start(ViolationsListActivity.class,
				shadowOf(apps).getNextStartedActivity());
		final ListView list = (ListView) violations.findViewById(R.id.violation_lv);

		TestSupport.await(() -> list.getAdapter().getCount() == 2);
		assertEquals("违章查询", text(violations, R.id.title_tv));
		assertEquals("沪A12345", text(violations, R.id.violation_plate_tv));
		// getView with a null convertView builds a new row, so it can be read without laying out
		// the ListView.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("超速行驶（未超过20%）", text(first, R.id.violation_reason_tv));
		assertEquals("S20外环高速浦东段  罚款200元  扣3分", text(first, R.id.violation_detail_tv));
		assertEquals("未处理", text(first, R.id.violation_state_tv));
	}

	// ---- finance ----

	@Test
	public void financeHomeShowsHeadlinesPostersAndProductCards() {
		Act_AllApply apps = allApps();
		apps.findViewById(R.id.txt_financial_transactions).performClick();
		FinanceMainActivity finance = screens.start(FinanceMainActivity.class, shadowOf(apps).getNextStartedActivity());

		assertEquals("理财", text(finance, R.id.title_tv));
		ViewGroup headlines = (ViewGroup) finance.findViewById(R.id.bannerView);
		assertEquals("江苏首批25个江苏特色小镇创建名单发布", text(headlines.getChildAt(0), R.id.txt_banner_title));
		// The poster pager is expected to hold three pages and the product grid four cards, only
		// the first marked as new.
		assertEquals(3, ((ViewPager) finance.findViewById(R.id.posterview)).getAdapter().getCount());
		RecyclerView cards = laidOut((RecyclerView) finance.findViewById(R.id.recyv_grid));
		assertEquals(4, cards.getAdapter().getItemCount());
		View card = cards.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("变现通1907523", text(card, R.id.txt_title));
		assertEquals(View.VISIBLE, card.findViewById(R.id.txt_new).getVisibility());
		assertEquals(View.INVISIBLE, cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_new).getVisibility());

		// Both the card and the more link only start activities; the intents are read in the order
		// they were started.
		card.performClick();
		assertEquals(PurchaseActivity.class.getName(), shadowOf(finance).getNextStartedActivity().getComponent().getClassName());
		finance.findViewById(R.id.txt_more).performClick();
		assertEquals(ProductListActivity.class.getName(), shadowOf(finance).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void financePostersRollOnOneThreadUntilTheScreenCloses() throws Exception {
		FinanceMainActivity finance = screens.start(FinanceMainActivity.class, new Intent(app, FinanceMainActivity.class));
		CostumPosterView posters = (CostumPosterView) finance.findViewById(R.id.task_posterView);
		// One poster with both flags true is expected to start a rolling thread, which rollThreads
		// counts by its stack frames.
		posters.setData(Collections.singletonList(new AdvertwareModel("1", "基金", "精品基金", "")), true, true, null);

		// Exactly one roll thread while the screen is open; a second thread would make the count
		// 2. After close it must reach 0.
		TestSupport.await(() -> rollThreads() == 1);
		screens.close(finance);
		TestSupport.await(() -> rollThreads() == 0);
	}

	@Test
	public void productListChoosesTypeAndSortTabsAndOpensThePurchase() {
		ProductListActivity products = screens.start(ProductListActivity.class, new Intent(app, ProductListActivity.class));
		RecyclerView types = laidOut((RecyclerView) products.findViewById(R.id.recyv_top));

		// After the tab click the list is laid out again so the holders rebind and show the line
		// under the chosen tab only.
		types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_name).performClick();
		laidOut(types);
		assertEquals(View.VISIBLE, types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_line).getVisibility());
		assertEquals(View.INVISIBLE, types.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_line).getVisibility());

		products.findViewById(R.id.txt_expected_annual).performClick();
		// The chosen sort tab turns blue while the default tab no longer has that colour.
		int blue = products.getResources().getColor(R.color.blue_409fff);
		assertEquals(blue, ((TextView) products.findViewById(R.id.txt_expected_annual)).getCurrentTextColor());
		assertTrue(blue != ((TextView) products.findViewById(R.id.txt_default)).getCurrentTextColor());

		RecyclerView rows = laidOut((RecyclerView) products.findViewById(R.id.recyv_content));
		View row = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("财富安享-理财计划7525", text(row, R.id.txt_name));
		assertEquals("730", text(row, R.id.txt_date));
		// Amounts are shown with thousands separators and two decimals, e.g. 199,000.00.
		assertEquals("199,000.00", text(row, R.id.txt_price));
		row.findViewById(R.id.txt_submit).performClick();
		assertEquals(PurchaseActivity.class.getName(), shadowOf(products).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void purchaseReferralCodeDialogRefusesAnEmptyCode() {
		PurchaseActivity purchase = screens.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
		assertEquals("申购", text(purchase, R.id.title_tv));

		purchase.findViewById(R.id.txt_i_havw_recommended_code).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("填写朋友的推荐码", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// With an empty code the dialog stays open and a toast asks for a code; after AB12 the
		// same button closes it.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("请输入推荐码", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.dialog_input_et)).setText("AB12");
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void productDetailsSwitchTabsAndTheOrderConfirmationClosesThePurchasePages() {
		PurchaseActivity purchase = screens.start(PurchaseActivity.class, new Intent(app, PurchaseActivity.class));
		purchase.findViewById(R.id.txt_product_details).performClick();
		RiskDetailsActivity details = screens.start(RiskDetailsActivity.class, next(purchase, RiskDetailsActivity.class));
		assertEquals("产品详情", text(details, R.id.title_tv));
		// The investment record tab starts hidden; each tab click shows its own layout and hides
		// the other.
		assertEquals(View.GONE, details.findViewById(R.id.layout_investment_record).getVisibility());

		details.findViewById(R.id.ll_investment_record).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.layout_investment_record).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.layout_product_description).getVisibility());
		RecyclerView records = laidOut((RecyclerView) details.findViewById(R.id.recyv_content));
		assertEquals(4, records.getAdapter().getItemCount());
		View record = records.findViewHolderForAdapterPosition(1).itemView;
		// The record's name is expected masked, with only its last character shown.
		assertEquals("**明", text(record, R.id.txt_name));
		assertEquals("5,000.00", text(record, R.id.txt_price));
		details.findViewById(R.id.ll_product_description).performClick();
		assertEquals(View.VISIBLE, details.findViewById(R.id.layout_product_description).getVisibility());

		details.findViewById(R.id.txt_purchase).performClick();
		CommitOrderActivity order = screens.start(CommitOrderActivity.class, next(details, CommitOrderActivity.class));
		assertEquals("确认订单", text(order, R.id.title_tv));
		// Submitting the order is expected to finish the order screen and also the details and
		// purchase screens under it.
		order.findViewById(R.id.txt_submit).performClick();

		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(order.isFinishing());
		assertTrue(details.isFinishing());
		assertTrue(purchase.isFinishing());
	}

	// ---- helpers ----

	/** Live threads that run a poster view's roll. */
	private static int rollThreads() {
		// Walks every live thread's stack and counts a thread once, at its first frame whose class
		// is nested in CostumPosterView (name prefix plus $); break stops counting the same thread
		// twice.
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(CostumPosterView.class.getName() + "$")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	/** The all-apps screen, opened from the home screen's entry. */
	private Act_AllApply allApps() {
		// Each call starts a new home screen and returns the all-apps screen its entry opened.
		Act_MeetCar home = screens.start(Act_MeetCar.class, new Intent());
		home.findViewById(R.id.meetCarAllApplyBtn).performClick();
		return screens.start(Act_AllApply.class, next(home, Act_AllApply.class));
	}

	/**
	 * Measures exactly 1080 by 1920 and lays the view out at that size, so a RecyclerView creates
	 * holders for its visible rows; returns the same view for chaining.
	 */
	private static <V extends View> V laidOut(V view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
		return view;
	}
}
