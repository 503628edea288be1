/*
 * Robolectric tests of the car hand-over, accepting and returning a car, and of the fuel records,
 * each started from the home screen's entry and driven through list picks, camera and submit
 * clicks. Results are checked in toasts, in what SPTransitionUtil and SPRequestUtil keep, in the
 * local CarTable, OilTable and RequestCacheTable, and in the Backend's state. signIn grants the
 * camera, mounts external storage, sets a location whose address is PLACE, then starts the backend
 * and logs in zhangsan. A screen started for a result has that result passed back to the list with
 * receiveResult, and returnResult waits for the list's reload. holdCar and acceptOnBackend set up
 * a held car without going through the screens.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.activity.Act_Gasoline;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.activity.Act_SubmitCar;
import com.garlerel.zjjk.activity.Act_SubmitOil;
import com.garlerel.zjjk.activity.Act_Transitions;
import com.garlerel.zjjk.bean.Oil;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.CarTable;
import com.garlerel.zjjk.db.OilTable;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.SPRequestUtil;
import com.garlerel.zjjk.util.SPTransitionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import backend.Backend;

import static com.garlerel.zjjk.TestSupport.awaitDialogWith;
import static com.garlerel.zjjk.TestSupport.fixAt;
import static com.garlerel.zjjk.TestSupport.pickFromList;
import static com.garlerel.zjjk.TestSupport.picture;
import static com.garlerel.zjjk.TestSupport.takePhoto;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The car hand-over and oil jobs, each from its start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.NearbyGeocoder.class, TestSupport.StreamImageDecoder.class})
public class CarOilTest {

    /** The address the device's geocoder finds near the fix. */
    private static final String PLACE = "上海市浦东新区港城路88号";

    // A new Backend for each test, started in signIn and stopped in stopBackend.
    private Backend backend;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The camera permission is granted before any screen asks for it, so photos can be taken
        // without a prompt.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        TestSupport.mountExternalStorage();
        // No city is given, so PLACE is the only address the geocoder answers near 31.35, 121.6.
        fixAt(31.35, 121.6, null, PLACE);

        // Started after the location is set and before login, which goes to this backend.
        backend = TestSupport.startBackend();
        TestSupport.logIn(backend, "zhangsan");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // ---- car list ----

    @Test
    public void carListShowsTheCompanysCarsAndOpensTheHandOver() throws Exception {
        Act_Transitions list = openCarList();

        ListView cars = (ListView) list.findViewById(R.id.car_lv);
        assertEquals(3, cars.getAdapter().getCount()); // the other enterprise's car is not listed
        // The loaded cars are also kept in CarTable, three rows like the list.
        assertEquals(3, CarTable.getCars().size());
        // Before any accept the current car label reads 未接车.
        assertEquals("当前车辆：未接车", text(list, R.id.cur_car_tv));
        View row = cars.getAdapter().getView(1, null, cars);
        assertEquals("沪B67890", text(row, R.id.car_plate_tv));
        assertEquals("空闲", text(row, R.id.car_status_tv));
        assertEquals("里程数：12800.5km", text(row, R.id.car_mileage_tv));

        // Row 1 is T002; the intent is expected to carry its truck id, plate and mileage 12800.5.
        Intent opened = clickCar(list, 1);
        assertEquals(Act_SubmitCar.class.getName(), opened.getComponent().getClassName());
        assertEquals("T002", opened.getStringExtra("truckId"));
        assertEquals("沪B67890", opened.getStringExtra("plateNum"));
        assertEquals(12800.5, opened.getDoubleExtra("meetMileage", 0), 0);
    }

    // ---- accept a car ----

    @Test
    public void acceptACarKeepsItAsTheCurrentCar() throws Exception {
        Act_Transitions list = openCarList();
        Intent opened = clickCar(list, 0);
        Act_SubmitCar screen = Robolectric.buildActivity(Act_SubmitCar.class, opened).setup().get();
        assertEquals("请完成接车操作", text(screen, R.id.title_tv));
        // The mileage field is prefilled with the car's mileage as a double, 5230.0.
        assertEquals("5230.0", text(screen, R.id.trans_mileage_et));
        // The first address offered is PLACE, which fills the place field.
        pickFromList(0);
        assertEquals(PLACE, text(screen, R.id.trans_place_et));

        // Clicking submit without a photo opens the camera; once a photo is held the button label
        // changes to 提  交.
        takePhoto(screen, R.id.trans_submit_ll);
        assertEquals("提  交", text(screen, R.id.trans_submit_Txt));
        ((EditText) screen.findViewById(R.id.trans_mileage_et)).setText("5301");
        screen.findViewById(R.id.trans_submit_ll).performClick();

        TestSupport.await(screen::isFinishing);
        assertEquals("接车成功", ShadowToast.getTextOfLatestToast());
        // T1 is the first transition id of a new backend; the plate, truck id and mileage are
        // expected in SPTransitionUtil as well.
        assertEquals("T1", SPTransitionUtil.getTransitionId());
        assertEquals("沪A12345", SPTransitionUtil.getCurPlateNum());
        assertEquals("T001", SPTransitionUtil.getCurTruckId());
        assertEquals("5301", SPTransitionUtil.getMeetMileage());
        JSONObject transition = backend.find("transitions", "transitionId", "T1");
        assertEquals(PLACE, transition.getString("acceptPlace"));
        // The test expects the backend to set T001's status to 3 after the accept.
        assertEquals(3, backend.find("cars", "truckId", "T001").getInt("status"));

        // The result goes back to the list, which is expected to reload and show the car as held
        // with 5301km.
        returnResult(list, opened, screen);
        assertEquals("当前车辆：沪A12345", text(list, R.id.cur_car_tv));
        ListView cars = (ListView) list.findViewById(R.id.car_lv);
        View row = cars.getAdapter().getView(0, null, cars);
        assertEquals("我已接车", text(row, R.id.car_status_tv));
        assertEquals("里程数：5301km", text(row, R.id.car_mileage_tv));
    }

    @Test
    public void acceptNeedsAPhotoThenAMileage() throws Exception {
        Act_SubmitCar screen = Robolectric.buildActivity(Act_SubmitCar.class, clickCar(openCarList(), 0)).setup().get();
        ((EditText) screen.findViewById(R.id.trans_mileage_et)).setText("");

        // Without a photo the button opens the camera and sends nothing (so the screen never reaches
        // its own 请先对仪表盘公里数进行拍照 branch).
        takePhoto(screen, R.id.trans_submit_ll);
        // No transitions key in the backend state means no accept request arrived.
        assertFalse(backend.state.has("transitions"));
        screen.findViewById(R.id.trans_submit_ll).performClick();
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        // The empty mileage is refused by toast, the transition id stays empty and the screen
        // stays open.
        assertEquals("", SPTransitionUtil.getTransitionId());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aCarTakenMeanwhileIsRefusedAndTheListRenewed() throws Exception {
        Act_Transitions list = openCarList();
        // lisi takes T001 after zhangsan's list loaded, so the list still offers the car and only
        // the submit is refused.
        acceptOnBackend("lisi", "T001"); // after zhangsan's list was loaded
        Intent opened = clickCar(list, 0);
        Act_SubmitCar screen = Robolectric.buildActivity(Act_SubmitCar.class, opened).setup().get();
        takePhoto(screen, R.id.trans_submit_ll);
        screen.findViewById(R.id.trans_submit_ll).performClick();

        TestSupport.await(screen::isFinishing);
        assertEquals("请求失败，该车辆已被李四接走", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPTransitionUtil.getTransitionId());
        // The refusal finishes the screen, keeps no transition id and resets the last car query
        // time to 0.
        assertEquals(0, SPRequestUtil.getCarLastQueryTime());

        returnResult(list, opened, screen);
        ListView cars = (ListView) list.findViewById(R.id.car_lv);
        assertEquals("李四已接车", text(cars.getAdapter().getView(0, null, cars), R.id.car_status_tv));
        // After the reload the row shows lisi holding the car, and clicking it opens nothing but a
        // toast.
        assertEquals("该车辆已被李四接走", clickOtherCar(list, 0));
    }

    // ---- return the car ----

    @Test
    public void returnTheCarClearsTheCurrentCar() throws Exception {
        // The car is accepted on the backend and kept locally, as the accept screen would leave
        // it.
        holdCar("T001", "沪A12345", acceptOnBackend("zhangsan", "T001"));
        Act_Transitions list = openCarList();
        // While a car is held, clicking a different row opens nothing and asks to return the held
        // car first.
        assertEquals("您已接车辆沪A12345，请先交车", clickOtherCar(list, 1));
        Intent opened = clickCar(list, 0);
        Act_SubmitCar screen = Robolectric.buildActivity(Act_SubmitCar.class, opened).setup().get();
        assertEquals("请完成交车操作", text(screen, R.id.title_tv));
        pickFromList(0);
        takePhoto(screen, R.id.trans_submit_ll);
        ((EditText) screen.findViewById(R.id.trans_mileage_et)).setText("5400");
        screen.findViewById(R.id.trans_submit_ll).performClick();

        TestSupport.await(screen::isFinishing);
        assertEquals("交车成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", SPTransitionUtil.getTransitionId());
        assertEquals("未接车", SPTransitionUtil.getCurPlateNum());
        assertEquals("", SPTransitionUtil.getCurTruckId());
        // A completed return sets returnTime on the transition and stores the mileage typed, 5400,
        // on the car.
        assertTrue(backend.find("transitions", "transitionId", "T1").getLong("returnTime") > 0);
        JSONObject car = backend.find("cars", "truckId", "T001");
        assertEquals(4, car.getInt("status"));
        assertEquals(5400, car.getDouble("mileage"), 0);

        returnResult(list, opened, screen);
        assertEquals("当前车辆：未接车", text(list, R.id.cur_car_tv));
        ListView cars = (ListView) list.findViewById(R.id.car_lv);
        assertEquals("空闲", text(cars.getAdapter().getView(0, null, cars), R.id.car_status_tv));
    }

    @Test
    public void aReturnWithoutTheAcceptsTransitionIsRefused() throws Exception {
        // The backend then has no transition T9, so the return is refused, the screen stays open
        // and T9 remains kept.
        holdCar("T001", "沪A12345", "T9"); // the backend never gave this transition
        Act_SubmitCar screen = Robolectric.buildActivity(Act_SubmitCar.class, clickCar(openCarList(), 0)).setup().get();
        takePhoto(screen, R.id.trans_submit_ll);
        screen.findViewById(R.id.trans_submit_ll).performClick();

        TestSupport.await(() -> "请求失败，未找到该车辆的接车记录，无法交车".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals("T9", SPTransitionUtil.getTransitionId());
        // T001's status stays 4 because the backend changed nothing.
        assertEquals(4, backend.find("cars", "truckId", "T001").getInt("status"));
    }

    // ---- oil records ----

    @Test
    public void oilRecordsListTheCurrentCarsAndUploadTheKeptOnes() throws Exception {
        // Two records belong to T001 and one to T002; the list is expected to show only T001's
        // two.
        holdCar("T001", "沪A12345", acceptOnBackend("zhangsan", "T001"));
        OilTable.addOil(oil("T001", "中石化港城路站"));
        OilTable.addOil(oil("T002", "中石油外高桥站"));
        Oil kept = oil("T001", "中石化杨高路站");
        OilTable.addOil(kept);
        // A photo file named kept.jpeg is written under FilePathUtil's upload path for the cached
        // request.
        File photo = picture(new File(FilePathUtil.getUploadPath() + "kept.jpeg"));
        // A cached request, built with 6 and the same fields as kept plus the photo path, is what
        // getAddOilRequestCachesCount is expected to count.
        RequestCacheTable.add(new RequestCache(6, RequestHttp.params("truckId", kept.truckId, "addDate", kept.addDate,
                "gasStation", kept.gasStation, "distance", kept.distance, "gasType", kept.gasType,
                "gasLitre", kept.gasLitre, "price", kept.price).toString(), photo.getPath(), null));

        Act_Gasoline screen = Robolectric.buildActivity(Act_Gasoline.class, openFromHome(R.id.meetCarGasolineBtn))
                .setup().get();
        assertEquals("当前司机 : 张三·沪A12345", text(screen, R.id.oilTxt));
        ListView oils = (ListView) screen.findViewById(R.id.list_oil_record);
        assertEquals(2, oils.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_btn).getVisibility());
        // The right button shows because a car is held, and the warning counts the one cached
        // request.
        assertEquals("您有1条加油记录未提交，点击提交", text(screen, R.id.warningTV));

        screen.findViewById(R.id.warningLL).performClick();
        TestSupport.await(() -> "缓存加油操作提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.warningLL).getVisibility());
        assertEquals(0, RequestCacheTable.getAddOilRequestCachesCount());
        // Only the cached request is sent, so the backend holds one record, the 杨高路 one; rows only
        // in OilTable are not uploaded.
        JSONArray sent = backend.state.getJSONArray("oilRecords");
        assertEquals(1, sent.length());
        assertEquals("中石化杨高路站", sent.getJSONObject(0).getString("gasStation"));
    }

    // ---- add an oil record ----

    @Test
    public void addOilSavesAndListsTheRecord() throws Exception {
        holdCar("T001", "沪A12345", acceptOnBackend("zhangsan", "T001"));
        Act_Gasoline records = Robolectric.buildActivity(Act_Gasoline.class, openFromHome(R.id.meetCarGasolineBtn))
                .setup().get();
        records.findViewById(R.id.right_btn).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(records).getNextStartedActivityForResult();
        Act_SubmitOil screen = Robolectric.buildActivity(Act_SubmitOil.class, opened.intent).setup().get();
        // The distance is prefilled from the kept meet mileage, 5230, and the fuel type starts at
        // 90#汽油.
        assertEquals("5230", text(screen, R.id.distance_et));
        assertEquals("90#汽油", text(screen, R.id.gastypeBtn));
        pickFromList(0);
        screen.findViewById(R.id.gastypeBtn).performClick();
        // The station is picked first, then item 4 of the fuel type list, expected to be 0#柴油.
        pickFromList(4);
        ((EditText) screen.findViewById(R.id.lcount_et)).setText("120.5");
        ((EditText) screen.findViewById(R.id.price_et)).setText("7.2");
        // The total is litres times price: 120.5 × 7.2 = 867.6, shown with two decimals.
        assertEquals("867.60", text(screen, R.id.totalAmount_et));
        takePhoto(screen, R.id.cameraIV);
        ((EditText) screen.findViewById(R.id.distance_et)).setText("5260");
        screen.findViewById(R.id.submit_btn).performClick();

        TestSupport.await(screen::isFinishing);
        assertEquals("新增加油记录成功！", ShadowToast.getTextOfLatestToast());
        JSONObject sent = backend.state.getJSONArray("oilRecords").getJSONObject(0);
        assertEquals(PLACE, sent.getString("gasStation"));
        assertEquals("0#柴油", sent.getString("gasType"));
        assertEquals(120.5, sent.getDouble("gasLitre"), 0);
        assertEquals(5260, sent.getDouble("distance"), 0);

        // Passing the form's result back makes the records screen reload, now with one row for
        // T001.
        shadowOf(records).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ListView oils = (ListView) records.findViewById(R.id.list_oil_record);
        assertEquals(1, oils.getAdapter().getCount());
        assertEquals("0#柴油  120.5L × 7.20元/L = 867.60元",
                text(oils.getAdapter().getView(0, null, oils), R.id.oil_amount_tv));
    }

    @Test
    public void addOilRefusesAnIncompleteFormAPhotoLessOneAndANegativeMileage() throws Exception {
        holdCar("T001", "沪A12345", acceptOnBackend("zhangsan", "T001"));
        // Built without an intent; a held car is set above with holdCar.
        Act_SubmitOil screen = Robolectric.buildActivity(Act_SubmitOil.class).setup().get();
        // The checks run in this order: empty fields first, then the missing photo, then a
        // negative mileage; each click shows only the first failure.
        pickFromList(0);
        ((EditText) screen.findViewById(R.id.lcount_et)).setText("100");
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals("信息未填完整", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.price_et)).setText("7");
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals("请对仪表盘公里数进行拍照", ShadowToast.getTextOfLatestToast());

        takePhoto(screen, R.id.cameraIV);
        ((EditText) screen.findViewById(R.id.distance_et)).setText("-5");
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals("里程数不能小于0km", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The short sleep gives any stray upload time to reach the backend before checking that
        // none arrived.
        Thread.sleep(200);
        assertFalse(backend.state.has("oilRecords"));
    }

    @Test
    public void anOilRecordKeptOfflineIsSentBeforeTheNextOne() throws Exception {
        holdCar("T001", "沪A12345", acceptOnBackend("zhangsan", "T001"));
        // The original port is saved so it can be restored below.
        String port = System.getProperty("webPort");
        // Binding port 0 gets a free port; closing the socket leaves a port nobody listens on, so
        // requests sent there fail.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("webPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        // The server config is reloaded after each webPort change so RequestHttp uses the new
        // value.
        RequestHttp.loadServerConfigFromAssets(app, true);

        Act_SubmitOil offline = fillOil("150");
        offline.findViewById(R.id.submit_btn).performClick();
        // When the send fails, a dialog offers to keep the record; dialog_btn1 keeps it in
        // RequestCacheTable and OilTable and finishes the form.
        Dialog keep = awaitDialogWith(R.id.dialog_btn1);
        keep.findViewById(R.id.dialog_btn1).performClick();
        assertEquals("暂存加油记录成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
        assertEquals(1, RequestCacheTable.getAddOilRequestCachesCount());
        assertEquals(1, OilTable.getOils("T001").size());

        // The real port is restored, and the next submit first sends the cached record, announced
        // by a toast, then the new one.
        System.setProperty("webPort", port);
        RequestHttp.loadServerConfigFromAssets(app, true);
        Act_SubmitOil online = fillOil("200");
        online.findViewById(R.id.submit_btn).performClick();
        assertEquals("检测到您有未提交的缓存加油操作，为您提交！", ShadowToast.getTextOfLatestToast());

        TestSupport.await(online::isFinishing);
        assertEquals("新增加油记录成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RequestCacheTable.getAddOilRequestCachesCount());
        JSONArray sent = backend.state.getJSONArray("oilRecords");
        // Order matters: 150 litres, the cached one, must reach the backend before 200, and its
        // photo must be stored there.
        assertEquals(2, sent.length());
        assertEquals(150, sent.getJSONObject(0).getDouble("gasLitre"), 0);
        assertEquals(200, sent.getJSONObject(1).getDouble("gasLitre"), 0);
        assertNotNull(backend.upload(sent.getJSONObject(0).getString("photoId")));
        assertEquals(2, OilTable.getOils("T001").size());
    }

    // ---- helpers ----

    /** The car list as the home screen's 车辆交接 opens it, once the backend's cars have come. */
    private Act_Transitions openCarList() throws Exception {
        final Act_Transitions list = Robolectric.buildActivity(Act_Transitions.class,
                openFromHome(R.id.meetCarTransitionsBtn)).setup().get();
        // The list counts as loaded once SPRequestUtil records a car query time above 0.
        TestSupport.await(() -> SPRequestUtil.getCarLastQueryTime() > 0);
        return list;
    }

    private Intent openFromHome(int entry) {
        // Each call builds a new home screen and returns the intent its entry started.
        Act_MeetCar home = Robolectric.buildActivity(Act_MeetCar.class).setup().get();
        home.findViewById(entry).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Clicks the list's row and answers the screen it opened for a result. */
    private Intent clickCar(Act_Transitions list, int position) {
        ((ListView) list.findViewById(R.id.car_lv)).performItemClick(null, position, 0);
        // Rows are opened for a result with request code 1, which receiveResult passes back to the
        // list.
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        return opened.intent;
    }

    /** Clicks a row that opens nothing and answers the toast. */
    private String clickOtherCar(Act_Transitions list, int position) {
        // Earlier intents are cleared so the null check sees only what this click started.
        shadowOf(list).clearNextStartedActivities();
        ((ListView) list.findViewById(R.id.car_lv)).performItemClick(null, position, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    private void returnResult(Act_Transitions list, Intent opened, Activity screen) throws Exception {
        // The car query time before the result is recorded; a later time shows the list reloaded
        // after getting the result.
        final long before = SPRequestUtil.getCarLastQueryTime();
        shadowOf(list).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.await(() -> SPRequestUtil.getCarLastQueryTime() > before);
    }

    /** An oil form with station, litres, price and photo, the mileage prefilled. */
    private Act_SubmitOil fillOil(String litres) throws Exception {
        // The mileage is left prefilled, and station, litres, price and photo are set in the order
        // used by the other tests.
        Act_SubmitOil screen = Robolectric.buildActivity(Act_SubmitOil.class).setup().get();
        pickFromList(0);
        ((EditText) screen.findViewById(R.id.lcount_et)).setText(litres);
        ((EditText) screen.findViewById(R.id.price_et)).setText("7");
        takePhoto(screen, R.id.cameraIV);
        return screen;
    }

    /** The driver accepts the car on the backend; answers the transition id. */
    private String acceptOnBackend(String userName, String truckId) throws Exception {
        // Posts acceptCar straight to the backend with a session for the named account, mileage
        // 5230 and a one-byte photo; the reply text is the failure message if code is not 1.
        Backend.Request request = new Backend.Request();
        request.fields.put("sessionId", backend.openSession(backend.find("accounts", "userName", userName)));
        request.fields.put("truckId", truckId);
        request.fields.put("meetMileage", "5230");
        request.files.put("photo", new byte[]{1});
        JSONObject reply = backend.answer("acceptCar", request);
        assertEquals(reply.toString(), 1, reply.getInt("code"));
        return reply.getJSONObject("data").getString("transitionId");
    }

    /** What Act_SubmitCar keeps after zhangsan's accept. */
    private static void holdCar(String truckId, String plateNum, String transitionId) {
        // Writes the four values an accept keeps; the meet mileage 5230 matches what
        // acceptOnBackend sends.
        SPTransitionUtil.setTransitionId(transitionId);
        SPTransitionUtil.setCurTruckId(truckId);
        SPTransitionUtil.setCurPlateNum(plateNum);
        SPTransitionUtil.setMeetMileage("5230");
    }

    private static Oil oil(String truckId, String station) {
        // Each record has mileage 5240 and 100 litres at 7 and belongs to driver D001, 张三, added
        // at the current time.
        Oil oil = new Oil();
        oil.truckId = truckId;
        oil.addDate = System.currentTimeMillis();
        oil.gasStation = station;
        oil.distance = 5240;
        oil.gasType = "0#柴油";
        oil.gasLitre = 100;
        oil.price = 7;
        oil.driverId = "D001";
        oil.driverName = "张三";
        return oil;
    }
}
