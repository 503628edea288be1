/*
 * Robolectric tests that drive the task screens, the job detail pages and the account tab through
 * their own clicks, logged in before each test as the driver whose orders the backend seeds. Tests
 * change backend records in place through backend.find and JobStepActions.job, then open screens
 * that load those records, and they check both the backend records and the local tables
 * TruckOrderTable, HistoryTruckOrderTable and RequestCacheTable. Screens started through
 * TestSupport.Screens are destroyed in @After before the backend stops. Helpers at the end build
 * orders from backend JSON, open job details as the order screen would, and reach pages and lists
 * inside fragments. The closing tests pin which step each job status offers and when a job is in
 * turn.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.activity.Act_ConfirmContainerNo;
import com.garlerel.zjjk.activity.Act_DotList;
import com.garlerel.zjjk.activity.Act_EasyPwd;
import com.garlerel.zjjk.activity.Act_GenerateBarcode;
import com.garlerel.zjjk.activity.Act_H5;
import com.garlerel.zjjk.activity.Act_JobList;
import com.garlerel.zjjk.activity.Act_JobListOld;
import com.garlerel.zjjk.activity.Act_Login;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.activity.Act_PrivacyPolicy;
import com.garlerel.zjjk.activity.Act_SubmitReceipt;
import com.garlerel.zjjk.activity.Act_SubmitTallying;
import com.garlerel.zjjk.activity.Act_Transitions;
import com.garlerel.zjjk.activity.Act_UpdatePassword;
import com.garlerel.zjjk.activity.FragmentAct_MyTask;
import com.garlerel.zjjk.activity.FragmentAct_TaskDetail;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobStatus;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.TruckOrder;
import com.garlerel.zjjk.db.HistoryTruckOrderTable;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TruckOrderTable;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.SPTransitionUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.JobStepActions;

import static com.garlerel.zjjk.TestSupport.awaitDialogWith;
import static com.garlerel.zjjk.TestSupport.fixAt;
import static com.garlerel.zjjk.TestSupport.idle;
import static com.garlerel.zjjk.TestSupport.next;
import static com.garlerel.zjjk.TestSupport.pickFromList;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasks, job detail and the account tab: each job started as the app starts it, against
 * the backend stand-in and its seeded orders of zhangsan (O1001 assigned, O1002 loaded then an
 * add-trailer job, O1003 a double job, O1004 a person, O1005 signed with a trailer to throw then
 * one to add, O1006 finished, O1007 nobody's yet); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.NearbyGeocoder.class)
public class TasksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps every screen the test starts, so stop can destroy them and later() and last() lookups
     * work on the most recent one.
     */
    private final TestSupport.Screens screens = new TestSupport.Screens();
    private Backend backend;

    @Before
    public void logIn() throws Exception {
        // Each test starts with a fresh backend and a stored session, so screens open as they
        // would after a real login.
        backend = TestSupport.startBackend();
        TestSupport.logIn(backend, "zhangsan");
    }

    @After
    public void stop() {
        // Screens are destroyed before the backend stops, so no screen is left running once the
        // backend is gone.
        screens.destroyAll();
        backend.stop();
    }

    // ---- account tab ----

    @Test
    public void accountTabShowsTheDriverAndVersionAndOpensItsPages() throws Exception {
        // accountTab opens home and clicks the account radio button; the account frame is shown
        // and the home frame hidden.
        Act_MeetCar home = accountTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.meetCarAccountFL).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.meetCarHomeLL).getVisibility());
        assertEquals("张三", text(home, R.id.nameTV));
        assertEquals("1.0", text(home, R.id.tv_banben_number));

        // Each click records one started intent, and next takes them in the same order as the
        // clicks.
        home.findViewById(R.id.myTaskRL).performClick();
        next(home, FragmentAct_MyTask.class);
        home.findViewById(R.id.set_mima).performClick();
        // The entry password item opens that screen with KG_State true, the set or turn-off mode
        // checked in SignInTest.
        assertTrue(next(home, Act_EasyPwd.class).getBooleanExtra("KG_State", false));
        home.findViewById(R.id.rl_yhfwxy).performClick();
        next(home, Act_H5.class);
        home.findViewById(R.id.rl_yszc).performClick();
        next(home, Act_PrivacyPolicy.class);
        home.findViewById(R.id.update_password).performClick();
        next(home, Act_UpdatePassword.class);
    }

    @Test
    public void updateCheckOffersANewerVersionAndSaysWhenUpToDate() throws Exception {
        Act_MeetCar home = accountTab();
        home.findViewById(R.id.system_edition).performClick();
        // The version check reply arrives later, so the test waits for its dialog to appear.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        // The positive button starts a view intent for the backend's download link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals("http://127.0.0.1/truckmarket-1.1.apk", download.getDataString());

        // Lowering the backend's versionCode to 1 makes the same check report that the app is up
        // to date instead of offering an update.
        backend.state.getJSONObject("version").put("versionCode", 1);
        home.findViewById(R.id.system_edition).performClick();
        TestSupport.await(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changePasswordShowsTheBackendsRefusalAndKeepsTheNewOne() throws Exception {
        Act_MeetCar home = accountTab();
        home.findViewById(R.id.update_password).performClick();
        Act_UpdatePassword screen = screens.start(Act_UpdatePassword.class, next(home, Act_UpdatePassword.class));

        fill(screen, R.id.oldPwdET, "000000");
        fill(screen, R.id.newPwdET, "abcdef");
        fill(screen, R.id.confirmPwdET, "abcdef");
        screen.findViewById(R.id.updatePwdBtn).performClick();
        // A refused change shows the backend's errMsg after the request-failed prefix, and the
        // screen stays open.
        TestSupport.await(() -> "请求失败，原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        // Only the old password field is corrected; the new and confirm fields keep their earlier
        // text.
        fill(screen, R.id.oldPwdET, "123456");
        screen.findViewById(R.id.updatePwdBtn).performClick();
        TestSupport.await(screen::isFinishing);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        // The change is kept in both places: the backend account record and the locally stored
        // password.
        assertEquals("abcdef", backend.find("accounts", "userName", "zhangsan").getString("password"));
        assertEquals("abcdef", SPUserUtil.getPassword());
    }

    @Test
    public void logoutIsRefusedWhileACarIsHeldWithTheWayToReturnIt() throws Exception {
        // A car must be held before the account tab opens, so logout sees it.
        holdCar();
        Act_MeetCar home = accountTab();
        home.findViewById(R.id.logoutBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请先交车才能注销登录！", ((TextView) dialog.findViewById(R.id.filetext)).getText().toString());
        // The dialog's first button leads to the return-car screen, and the session is left as it
        // was.
        dialog.findViewById(R.id.dialog_btn1).performClick();
        next(home, Act_Transitions.class);
        assertTrue(SPUserUtil.getSessionId().length() > 0);
    }

    @Test
    public void logoutWithoutACarEndsTheSession() throws Exception {
        Act_MeetCar home = accountTab();
        home.findViewById(R.id.logoutBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定注销登陆？", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Confirming logout clears the stored session before the login screen is opened.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("", SPUserUtil.getSessionId());
        next(home, Act_Login.class);
    }

    // ---- my tasks and history ----

    @Test
    public void myTasksAndHistoryComeFromTheBackendAndAreKept() throws Exception {
        // The stored plate appears in the title after the driver's name.
        SPTransitionUtil.setCurPlateNum("沪A12345");
        FragmentAct_MyTask tasks = screens.start(FragmentAct_MyTask.class, new Intent());
        assertEquals("张三·沪A12345", text(tasks, R.id.title_tv));
        // Five of the driver's seeded orders are current; the finished one goes to history, and
        // the unassigned one is in neither table.
        TestSupport.await(() -> TruckOrderTable.getAll().size() == 5);
        assertEquals("O1006", HistoryTruckOrderTable.getAll().get(0).mainJobId);
        // Page 0 of the pager holds the current tasks and page 1 the history, in the order
        // taskList finds their ListViews.
        ListView myTasks = taskList(tasks, 0);
        assertEquals(5, myTasks.getAdapter().getCount());
        assertEquals(1, taskList(tasks, 1).getAdapter().getCount());

        // A change at the backend comes with the next refresh: the cancelled order leaves my tasks.
        JSONObject cancelled = backend.find("orders", "mainJobId", "O1004");
        // Both the status and a later updateTime are set on the backend record before the refresh.
        cancelled.put("status", 6).put("updateTime", System.currentTimeMillis() + 60000);
        // Returning the pager to its first page triggers a refresh that fetches the change.
        taskPager(tasks).setCurrentItemZeroAndRefresh();
        // After the refresh, history grows to two and current tasks drop to four, in both the
        // table and the list shown.
        TestSupport.await(() -> HistoryTruckOrderTable.getAll().size() == 2);
        assertEquals(4, TruckOrderTable.getAll().size());
        assertEquals(4, myTasks.getAdapter().getCount());

        // The first row opens the order screen with the order put under its simple class name; it
        // matches the first row of the table.
        myTasks.performItemClick(null, 0, 0);
        Intent jobList = next(tasks, Act_JobList.class);
        TruckOrder order = (TruckOrder) jobList.getSerializableExtra(TruckOrder.class.getSimpleName());
        assertEquals(TruckOrderTable.getAll().get(0).mainJobId, order.mainJobId);
    }

    @Test
    public void anotherAccountsLoginLeavesItsTasksAndHistoryOnlyItsOwnOrders() throws Exception {
        // The first account's orders are loaded into the local tables before it logs out.
        FragmentAct_MyTask hisTasks = screens.start(FragmentAct_MyTask.class, new Intent());
        TestSupport.await(() -> TruckOrderTable.getAll().size() == 5);
        screens.close(hisTasks);
        Act_MeetCar home = accountTab();
        home.findViewById(R.id.logoutBtn).performClick();
        // The logout dialog's confirm button is clicked directly, as in
        // logoutWithoutACarEndsTheSession.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        Act_Login login = screens.start(Act_Login.class, next(home, Act_Login.class));
        fill(login, R.id.enterpriseIdET, "1001");
        fill(login, R.id.nameET, "lisi");
        fill(login, R.id.pwdET, "654321");
        login.findViewById(R.id.login_btn).performClick();
        TestSupport.await(login::isFinishing);

        FragmentAct_MyTask tasks = screens.start(FragmentAct_MyTask.class, new Intent());
        // Waits until the first current row comes from the second account, whose order ids start
        // with O5, then checks that every row does.
        TestSupport.await(() -> TruckOrderTable.getAll().get(0).mainJobId.startsWith("O5"));
        for (TruckOrder order : TruckOrderTable.getAll()) {
            assertTrue(order.mainJobId, order.mainJobId.startsWith("O5"));
        }
        // The second account has five current orders and no history; the first account's history
        // rows are gone, not merely hidden.
        assertEquals(5, TruckOrderTable.getAll().size());
        assertEquals(0, HistoryTruckOrderTable.getAll().size());
        assertEquals(0, taskList(tasks, 1).getAdapter().getCount());
    }

    @Test
    public void keptTaskOperationsAreCountedAndSentFromTheBar() throws Exception {
        // One kept request for job J1002 is put in the cache before the task screen opens, so the
        // warning bar shows a count of one.
        RequestCacheTable.add(new RequestCache(13, "{\"jobId\":\"J1002\"}", null, null));
        FragmentAct_MyTask tasks = screens.start(FragmentAct_MyTask.class, new Intent());
        View bar = tasks.findViewById(R.id.warningLL);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("您有1条任务操作未提交，点击提交", text(tasks, R.id.warningTV));

        // Without a held car the bar refuses to send the kept request.
        bar.performClick();
        assertEquals("请先接车", ShadowToast.getTextOfLatestToast());
        holdCar();
        bar.performClick();
        // With a car held the kept request is sent; the bar hides, and the backend job becomes
        // finished.
        TestSupport.await(() -> "缓存任务操作提交成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(JobStatus.FINISHED.getValue(), backendJob("J1002").getInt("status"));
    }

    // ---- take an order ----

    @Test
    public void takeAnOrderByNumberOrScannedBarcode() throws Exception {
        FragmentAct_MyTask tasks = screens.start(FragmentAct_MyTask.class, new Intent());
        // The take-order button refuses until a car is held.
        tasks.findViewById(R.id.right_btn).performClick();
        assertEquals("请先接车", ShadowToast.getTextOfLatestToast());

        holdCar();
        tasks.findViewById(R.id.right_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("接单", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // An empty order number shows a toast and keeps the dialog open for another try.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("请输入单号", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dialog_input_et)).setText("X999");
        // A number the backend does not know is refused with its message.
        dialog.findViewById(R.id.ok).performClick();
        TestSupport.await(() -> "单号不存在".equals(ShadowToast.getTextOfLatestToast()));

        tasks.findViewById(R.id.right_btn).performClick();
        // The earlier dialog reference is used again, so this relies on the screen showing the
        // same dialog instance when the button is clicked a second time.
        dialog.findViewById(R.id.img_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tasks).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's "result" extra carries a job code, which the app uses to take the order
        // that holds that job.
        shadowOf(tasks).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "RW1007"));
        TestSupport.await(() -> "接单成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject taken = backend.find("orders", "mainJobId", "O1007");
        // The backend records the held car's driver and plate on the taken order.
        assertEquals("D001", taken.getString("driverId"));
        assertEquals("沪A12345", taken.getString("plateNum"));
        TestSupport.await(() -> tableOrder("O1007") != null);
        // The taken order's job reaches the local table already at the accept-confirm status.
        assertEquals(JobStatus.ACCEPT_CONFIRM.getValue(), tableOrder("O1007").jobList.get(0).status);
    }

    // ---- an order's jobs ----

    @Test
    public void acceptAnAssignedOrder() throws Exception {
        Act_JobList jobList = jobList("O1001");
        // An assigned order offers accept and reject on its order screen.
        assertEquals("接单", text(jobList, R.id.submitBtn));
        assertEquals(View.VISIBLE, jobList.findViewById(R.id.rejectBtn).getVisibility());
        jobList.findViewById(R.id.submitBtn).performClick();
        TestSupport.await(() -> "接受成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting sets the order to status 2 at the backend and moves its job to accept-confirm
        // at the backend and in the local table.
        assertEquals(2, backend.find("orders", "mainJobId", "O1001").getInt("status"));
        assertEquals(JobStatus.ACCEPT_CONFIRM.getValue(), backendJob("J1001").getInt("status"));
        assertEquals(JobStatus.ACCEPT_CONFIRM.getValue(), tableOrder("O1001").jobList.get(0).status);
        // its one job's first step is now on the order screen
        assertEquals("确认箱号", text(jobList, R.id.submitBtn));
        assertEquals(View.GONE, jobList.findViewById(R.id.rejectBtn).getVisibility());
    }

    @Test
    public void rejectAnOrderWithAReason() throws Exception {
        // The order is put in the local table first, so the later null lookup shows rejecting
        // removed it.
        TruckOrderTable.update(order("O1001"));
        Act_JobList jobList = jobList("O1001");
        jobList.findViewById(R.id.rejectBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText reason = (EditText) dialog.findViewById(R.id.dialog_input_et);
        // An empty reason shakes the input and leaves the dialog open.
        dialog.findViewById(R.id.ok).performClick();
        assertNotNull(reason.getAnimation());
        assertTrue(dialog.isShowing());

        reason.setText("车辆故障");
        dialog.findViewById(R.id.ok).performClick();
        TestSupport.await(() -> "拒绝成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject rejected = backend.find("orders", "mainJobId", "O1001");
        // The backend records status 5 and keeps the typed reason.
        assertEquals(5, rejected.getInt("status"));
        assertEquals("车辆故障", rejected.getString("returnReason"));
        assertNull(tableOrder("O1001"));
        // After rejecting, the order screen hides all its buttons.
        assertEquals(View.GONE, jobList.findViewById(R.id.btnContainerLL).getVisibility());
    }

    @Test
    public void dispatchFromTheOldOrderScreenAlsoSendsTheDeliveryMessage() throws Exception {
        // acceptAtBackend runs before the screen reads the order, so the screen opens on an
        // accepted order.
        acceptAtBackend("O1001");
        Act_JobListOld jobList = screens.start(Act_JobListOld.class, new Intent(app, Act_JobListOld.class)
                .putExtra(TruckOrder.class.getSimpleName(), order("O1001")));
        assertEquals("发车", text(jobList, R.id.submitBtn));
        jobList.findViewById(R.id.submitBtn).performClick();
        JSONObject order = backend.find("orders", "mainJobId", "O1001");
        // showedToast matches any toast shown so far, not only the latest, since the delivery
        // message's reply can come after the dispatch toast.
        TestSupport.await(() -> ShadowToast.showedToast("发车成功！") && order.optBoolean("deliveryMessageSent"));
        Thread.sleep(200); // the delivery message's answer reaches the screen too
        // Delivers the delivery message's reply to the screen before the statuses are checked.
        idle();
        // Dispatch sets status 3 both at the backend and in the local table, then opens the job
        // detail.
        assertEquals(3, order.getInt("status"));
        assertEquals(3, tableOrder("O1001").status);
        next(jobList, FragmentAct_TaskDetail.class);
    }

    @Test
    public void singleJobStepsRunFromTheOrderScreen() throws Exception {
        acceptAtBackend("O1001");
        Act_JobList jobList = jobList("O1001");
        jobList.findViewById(R.id.submitBtn).performClick();
        // The confirm-container step opens its screen for a result and passes the job under the
        // "job" extra.
        ShadowActivity.IntentForResult confirm = shadowOf(jobList).getNextStartedActivityForResult();
        assertEquals(Act_ConfirmContainerNo.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals("J1001", ((Job) confirm.intent.getSerializableExtra("job")).jobId);
        // An OK result with no data is enough to move the job on locally: the button becomes
        // arrive and the table holds the new status.
        shadowOf(jobList).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals("到达", text(jobList, R.id.submitBtn));
        assertEquals(JobStatus.SUBMIT_CONTAINER_NO.getValue(), tableOrder("O1001").jobList.get(0).status);

        // the last step, 返场, is sent from here too
        backendJob("J1001").put("status", JobStatus.SIGNED.getValue());
        Act_JobList signed = jobList("O1001");
        assertEquals("返场", text(signed, R.id.submitBtn));
        signed.findViewById(R.id.submitBtn).performClick();
        TestSupport.await(() -> "任务已成功完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(JobStatus.FINISHED.getValue(), backendJob("J1001").getInt("status"));
        // Finishing the order's one job also sets the order itself to status 4 at the backend.
        assertEquals(4, backend.find("orders", "mainJobId", "O1001").getInt("status"));
    }

    @Test
    public void theBackendRefusesAStepOutOfItsStatusAndTheJobStays() throws Exception {
        acceptAtBackend("O1001");
        TruckOrder stale = order("O1001");
        // the app believes the container was confirmed; the backend has not seen it
        stale.jobList.get(0).status = JobStatus.SUBMIT_CONTAINER_NO.getValue();
        // The screen is given the stale order, not the backend's, so it offers a step the backend
        // will refuse.
        Act_JobList jobList = screens.start(Act_JobList.class, new Intent(app, Act_JobList.class)
                .putExtra(TruckOrder.class.getSimpleName(), stale));
        assertEquals("到达", text(jobList, R.id.submitBtn));
        jobList.findViewById(R.id.submitBtn).performClick();
        TestSupport.await(() -> "请求失败，任务当前状态不能执行该操作".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the backend job at its old status.
        assertEquals(JobStatus.ACCEPT_CONFIRM.getValue(), backendJob("J1001").getInt("status"));
    }

    @Test
    public void anOrderRowOpensTheJobsDetail() throws Exception {
        Act_JobList jobList = jobList("O1002");
        // This order's screen hides its buttons; its jobs are reached through their rows.
        assertEquals(View.GONE, jobList.findViewById(R.id.btnContainerLL).getVisibility());
        ListView jobs = (ListView) jobList.findViewById(R.id.job_lv);
        assertEquals(2, jobs.getAdapter().getCount());
        // Clicking the second row opens the detail for the second job, with the order and job
        // under the keys "TruckOrder" and "Job".
        jobs.performItemClick(null, 1, 1);
        Intent detail = next(jobList, FragmentAct_TaskDetail.class);
        assertEquals("O1002", ((TruckOrder) detail.getSerializableExtra("TruckOrder")).mainJobId);
        assertEquals("J1012", ((Job) detail.getSerializableExtra("Job")).jobId);
    }

    // ---- job detail ----

    @Test
    public void jobDetailShowsTheJobWithCallNavigationAndCodes() throws Exception {
        FragmentAct_TaskDetail detail = detail("O1002", "J1002");
        assertEquals("任务详情", text(detail, R.id.title_tv));
        // A single job hides the two-half navigation strip, which a double job shows.
        assertEquals(View.GONE, detail.findViewById(R.id.navigationLL).getVisibility());
        View page = page(detail, 0);
        assertEquals("任务单号：RW1002", text(page, R.id.jobCode));
        assertEquals("装货", text(page, R.id.jobType));
        assertEquals("执行车辆：沪A12345", text(page, R.id.plateNum));
        assertEquals("联系人员：孙主管", text(page, R.id.contactMan));
        assertEquals("提单号码：BL1002", text(page, R.id.billNo));
        assertTrue(text(page, R.id.containerDescription).contains("准时"));
        // The container description ends with the pickup place and its action; the delivery
        // description holds the delivery address and its action.
        assertTrue(text(page, R.id.containerDescription).endsWith("外高桥港区 提箱"));
        assertTrue(text(page, R.id.deliveryDescription).contains("嘉定区叶城路1288号 装货"));
        assertEquals("返场", text(page, R.id.submitBtn));

        // The contact phone starts a dial intent with the contact's number.
        page.findViewById(R.id.contactPhone).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13900001002", call.getDataString());

        // loaded: the navigation goes to the destination
        detail.findViewById(R.id.right_btn).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // For a loaded job the map intent uses the destination coordinates, both as the geo point
        // and as the query.
        assertTrue(map.getDataString().startsWith("geo:31.36,121.59?q=31.36,121.59("));

        page.findViewById(R.id.generateBarcodeRL).performClick();
        // The barcode item passes the job code, which the barcode screen shows with a 220 pixel
        // wide QR image and a 1500 pixel wide bar code.
        Intent codes = next(detail, Act_GenerateBarcode.class);
        assertEquals("RW1002", codes.getStringExtra("jobCode"));
        Act_GenerateBarcode barcode = screens.start(Act_GenerateBarcode.class, codes);
        assertEquals("任务单号", text(barcode, R.id.title_tv));
        assertEquals("RW1002", text(barcode, R.id.jobCodeTv));
        ImageView qr = (ImageView) barcode.findViewById(R.id.eachBarcodeIV);
        assertEquals(220, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        ImageView bars = (ImageView) barcode.findViewById(R.id.barcodeIV);
        assertEquals(1500, ((BitmapDrawable) bars.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickUpAndDeliverAPersonWhereTheDriverIs() throws Exception {
        FragmentAct_TaskDetail detail = detail("O1004", "J1004");
        View page = page(detail, 0);
        assertEquals("接人", text(page, R.id.submitBtn));
        assertEquals("人员数量：3 (人)", text(page, R.id.goodsCount));
        // fixAt gives a location and the address offered for it; pickFromList then chooses one of
        // the offered addresses by index.
        fixAt(31.19, 121.32, null, "上海市闵行区申虹路虹桥火车站");
        page.findViewById(R.id.submitBtn).performClick();
        pickFromList(0);
        TestSupport.await(() -> "接人成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject job = backendJob("J1004");
        assertEquals(JobStatus.PICK_PERSON.getValue(), job.getInt("status"));
        assertEquals("上海市闵行区申虹路虹桥火车站", job.getString("pickAddress"));
        // The backend keeps the latitude as a string, so it is parsed and compared within 0.001.
        assertEquals(31.19, Double.parseDouble(job.getString("pickLatitude")), 0.001);
        // The same page moves on to the deliver step without being reopened.
        assertEquals("送达", text(page, R.id.submitBtn));

        page.findViewById(R.id.submitBtn).performClick();
        pickFromList(0);
        TestSupport.await(() -> "送达成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(JobStatus.DELIVERY_PERSON.getValue(), backendJob("J1004").getInt("status"));
        // Once delivered, the job offers no step and the navigation button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.btnContainerLL).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.right_btn).getVisibility());
    }

    @Test
    public void navigationTakesAPickedUpPersonAndAnAddedTrailerToTheDestination() throws Exception {
        backendJob("J1004").put("status", JobStatus.PICK_PERSON.getValue());
        FragmentAct_TaskDetail person = detail("O1004", "J1004");
        person.findViewById(R.id.right_btn).performClick();
        // A picked-up person navigates to the destination coordinates.
        assertTrue(shadowOf(person).getNextStartedActivity().getDataString().startsWith("geo:31.23,121.47?"));

        backendJob("J1015").put("status", JobStatus.ADD_TRAILER.getValue());
        FragmentAct_TaskDetail trailer = detail("O1005", "J1015");
        trailer.findViewById(R.id.right_btn).performClick();
        // A trailer job at the add-trailer status also navigates to its destination.
        assertTrue(shadowOf(trailer).getNextStartedActivity().getDataString().startsWith("geo:30.62,122.07?"));
    }

    @Test
    public void stepScreensOpenInTurnAndTheirResultMovesTheJobOn() throws Exception {
        acceptAtBackend("O1001");
        FragmentAct_TaskDetail detail = detail("O1001", "J1001");
        View page = page(detail, 0);
        assertEquals("确认箱号", text(page, R.id.submitBtn));
        // The confirm step opens its screen for a result; an OK result moves the page to the
        // arrive step and updates the table.
        page.findViewById(R.id.submitBtn).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Act_ConfirmContainerNo.class.getName(), confirm.intent.getComponent().getClassName());
        shadowOf(detail).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertEquals("到达", text(page, R.id.submitBtn));
        assertEquals(JobStatus.SUBMIT_CONTAINER_NO.getValue(), tableOrder("O1001").jobList.get(0).status);

        // arrived, a job to tally opens tallying; tallied, a delivery is signed for
        backendJob("J1001").put("status", JobStatus.ARRIVED.getValue());
        View arrived = page(detail("O1001", "J1001"), 0);
        arrived.findViewById(R.id.submitBtn).performClick();
        // An arrived job that needs tallying opens the tallying screen for a result.
        assertEquals(Act_SubmitTallying.class.getName(), nextForResult().getComponent().getClassName());
        backendJob("J1001").put("status", JobStatus.TALLING.getValue());
        View tallied = page(detail("O1001", "J1001"), 0);
        tallied.findViewById(R.id.submitBtn).performClick();
        // A tallied delivery opens the receipt screen, which is given the order's assign time as a
        // long extra.
        Intent sign = nextForResult();
        assertEquals(Act_SubmitReceipt.class.getName(), sign.getComponent().getClassName());
        assertEquals(1714608000000L, sign.getLongExtra("assignTime", 0));
    }

    @Test
    public void doubleJobShowsBothHalvesAndArrivingMovesBoth() throws Exception {
        FragmentAct_TaskDetail detail = detail("O1003", "J1003");
        // A double job shows the navigation strip, and the detail holds one page for each half.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.navigationLL).getVisibility());
        View first = page(detail, 0);
        View second = page(detail, 1);
        assertEquals("任务单号：RW1003", text(first, R.id.jobCode));
        assertEquals("任务单号：RW1013", text(second, R.id.jobCode));
        assertEquals("到达", text(second, R.id.submitBtn));

        // Two addresses are offered for the location; pickFromList chooses the second, which the
        // backend then records as the arrival address.
        fixAt(31.14, 121.58, null, "上海市浦东新区康桥路100号", "上海市浦东新区康桥路102号");
        first.findViewById(R.id.submitBtn).performClick();
        pickFromList(1);
        TestSupport.await(() -> "到达成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Arriving on one half moves both halves to arrived at the backend.
        assertEquals(JobStatus.ARRIVED.getValue(), backendJob("J1003").getInt("status"));
        assertEquals(JobStatus.ARRIVED.getValue(), backendJob("J1013").getInt("status"));
        assertEquals("上海市浦东新区康桥路102号", backendJob("J1003").getString("arriveAddress"));
        // the other half moved on in the app too: not tallied, a delivery offers tallying or signing
        assertEquals("理货", text(second, R.id.submitBtn));
        assertEquals("签收", text(second, R.id.estimateTimeBtn));
        for (Job job : tableOrder("O1003").jobList) {
            assertEquals(JobStatus.ARRIVED.getValue(), job.status);
        }
    }

    @Test
    public void throwTheTrailerThenAddOneFromTheTrailerList() throws Exception {
        // The order screen is opened first so the test can check that a successful throw closes it
        // along with the detail.
        Act_JobList jobList = jobList("O1005");
        FragmentAct_TaskDetail detail = detail("O1005", "J1005");
        View page = page(detail, 0);
        assertEquals("甩挂", text(page, R.id.submitBtn));
        fixAt(30.65, 122.05, null, "上海市浦东新区洋山港挂车场");
        page.findViewById(R.id.submitBtn).performClick();
        pickFromList(0);
        TestSupport.await(() -> "甩挂成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(detail.isFinishing());
        assertTrue(jobList.isFinishing());
        assertEquals(JobStatus.THROW_TRAILER.getValue(), backendJob("J1005").getInt("status"));
        JSONObject thrown = backend.find("trailers", "id", "TR02");
        // The thrown trailer is released from the driver and placed at the picked address.
        assertEquals("", thrown.getString("driverId"));
        assertEquals("上海市浦东新区洋山港挂车场", thrown.getString("address"));

        // After the throw, the detail opened the trailer list.
        Act_DotList trailers = screens.start(Act_DotList.class, next(detail, Act_DotList.class));
        assertEquals("加挂列表", text(trailers, R.id.title_tv));
        ListView list = (ListView) trailers.findViewById(R.id.listview);
        // The list loads from the backend, so the test waits for its one trailer row.
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        // The row is built straight from the adapter, so its own button can be clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("沪F1003挂", text(row, R.id.txt_trailer_no));
        assertEquals("洋山港挂车场", text(row, R.id.txt_address));
        row.findViewById(R.id.submitBtn).performClick();
        TestSupport.await(trailers::isFinishing);
        assertEquals("加挂成功", ShadowToast.getTextOfLatestToast());
        assertEquals(JobStatus.ADD_TRAILER.getValue(), backendJob("J1015").getInt("status"));
        // Adding the trailer assigns it to the driver and moves the add-trailer job on at the
        // backend.
        assertEquals("D001", backend.find("trailers", "id", "TR03").getString("driverId"));
    }

    @Test
    public void finishingTheLastJobMovesTheOrderToHistory() throws Exception {
        // Both jobs are set so that the add-trailer job's last step is the only one left.
        backendJob("J1005").put("status", JobStatus.THROW_TRAILER.getValue());
        backendJob("J1015").put("status", JobStatus.ADD_TRAILER.getValue());
        // The task screen is open while the step runs, so its two lists must update to four
        // current and two history.
        FragmentAct_MyTask tasks = screens.start(FragmentAct_MyTask.class, new Intent());
        TestSupport.await(() -> tableOrder("O1005") != null);

        View page = page(detail("O1005", "J1015"), 0);
        assertEquals("返场", text(page, R.id.submitBtn));
        page.findViewById(R.id.submitBtn).performClick();
        TestSupport.await(() -> "任务已成功完成！".equals(ShadowToast.getTextOfLatestToast()));
        // Finishing the last job removes the order from the current table, and the backend order
        // becomes status 4.
        assertNull(tableOrder("O1005"));
        assertEquals(4, backend.find("orders", "mainJobId", "O1005").getInt("status"));
        TestSupport.await(() -> HistoryTruckOrderTable.getAll().size() == 2);
        assertEquals(2, taskList(tasks, 1).getAdapter().getCount());
        assertEquals(4, taskList(tasks, 0).getAdapter().getCount());
    }

    @Test
    public void aFailedStepIsKeptMovesTheJobOnAndIsSentBeforeTheNextStep() throws Exception {
        // The order is put in the local table first, so a failed step has a stored order to
        // update.
        TruckOrderTable.update(order("O1002"));
        View page = page(detail("O1002", "J1002"), 0);
        // With the backend stopped, the submit fails and the keep-for-later dialog appears.
        backend.stop();
        page.findViewById(R.id.submitBtn).performClick();
        Dialog keep = awaitDialogWith(R.id.dialog_btn1);
        assertEquals("提交失败！是否要继续完成该操作，稍候再提交？", ((TextView) keep.findViewById(R.id.filetext)).getText().toString());
        // Choosing to keep the step reports success, stores one kept job request, and marks the
        // job finished in the local table.
        keep.findViewById(R.id.dialog_btn1).performClick();
        assertEquals("任务已成功完成！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RequestCacheTable.getJobRequestCachesCount());
        TruckOrder kept = tableOrder("O1002");
        assertEquals(JobStatus.FINISHED.getValue(), kept.jobList.get(0).status);

        // back online: the next job's step first sends the kept one
        System.setProperty("webPort", String.valueOf(backend.start(0)));
        RequestHttp.loadServerConfigFromAssets(app, true);
        // The kept order, whose first job is already finished locally, is used to open the next
        // job.
        FragmentAct_TaskDetail next = detail(kept, "J1012");
        View nextPage = page(next, 0);
        assertEquals("确认箱号", text(nextPage, R.id.submitBtn));
        nextPage.findViewById(R.id.submitBtn).performClick();
        // Clicking the next step first sends the kept request, so the cache empties and the
        // backend job is finished before the confirm screen opens.
        TestSupport.await(() -> RequestCacheTable.getJobRequestCachesCount() == 0);
        assertEquals(JobStatus.FINISHED.getValue(), backendJob("J1002").getInt("status"));
        TestSupport.await(() -> shadowOf(next).peekNextStartedActivityForResult() != null);
        assertEquals(Act_ConfirmContainerNo.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // ---- the rules ----

    @Test
    public void eachStatusOffersItsStep() throws Exception {
        // {jobType, status, isTallying, trailerAllowed, step, third button or "" when hidden}
        Object[][] steps = {
                {2, JobStatus.ACCEPT_CONFIRM, 0, 0, "确认箱号", ""},
                {3, JobStatus.DISPATCH_CAR, 0, 0, "接人", ""},
                {1, JobStatus.SUBMIT_CONTAINER_NO, 0, 0, "到达", ""},
                {1, JobStatus.ARRIVED, 0, 0, "报装箱单", ""},
                {1, JobStatus.ARRIVED, 1, 0, "理货", ""},
                {4, JobStatus.ARRIVED, 0, 0, "理货", "加挂"},
                {2, JobStatus.TALLING, 1, 0, "签收", ""},
                {4, JobStatus.TALLING, 0, 0, "加挂", ""},
                {1, JobStatus.TALLING, 1, 0, "报装箱单", ""},
                {2, JobStatus.SIGNED, 0, 1, "甩挂", ""},
                {1, JobStatus.LOADED, 0, 0, "返场", ""},
                {4, JobStatus.ADD_TRAILER, 0, 0, "返场", ""},
                {3, JobStatus.PICK_PERSON, 0, 0, "送达", ""},
        };
        // Each row starts from a new order read from the backend and sets type, status, tallying
        // and trailer flags on its first job; for example jobType 4 at arrived, not tallying,
        // offers tallying with a third button for adding a trailer.
        for (Object[] step : steps) {
            TruckOrder order = order("O1002");
            Job job = order.jobList.get(0);
            job.jobType = (Integer) step[0];
            job.status = ((JobStatus) step[1]).getValue();
            job.isTallying = (Integer) step[2];
            job.trailerAllowed = (Integer) step[3];
            View page = page(detail(order, job.jobId), 0);
            // Labels each failing assertion with the row's job type and status.
            String what = step[0] + "/" + step[1];
            assertEquals(what, View.VISIBLE, page.findViewById(R.id.btnContainerLL).getVisibility());
            assertEquals(what, step[4], text(page, R.id.submitBtn));
            View third = page.findViewById(R.id.estimateTimeBtn);
            // A hidden third button is compared as "", so the rows can hold both its text and its
            // hidden state.
            assertEquals(what, step[5], third.getVisibility() == View.VISIBLE ? text(page, R.id.estimateTimeBtn) : "");
        }
        // an order not yet accepted, or over, offers no step
        View assigned = page(detail("O1001", "J1001"), 0);
        // The assigned order and the finished order show no buttons at all.
        assertEquals(View.GONE, assigned.findViewById(R.id.btnContainerLL).getVisibility());
        View history = page(detail("O1006", "J1006"), 0);
        assertEquals(View.GONE, history.findViewById(R.id.btnContainerLL).getVisibility());
    }

    @Test
    public void aJobWaitsForTheJobsBeforeItButNotForItsDoubleHalf() throws Exception {
        TruckOrder order = order("O1002");
        Job loaded = order.jobList.get(0);
        Job addTrailer = order.jobList.get(1);
        // In this order the first job is in turn while the second waits for it; the waiting job's
        // page hides its steps and disables the barcode item.
        assertTrue(order.isCurJobInTurn(loaded));
        assertFalse(order.isCurJobInTurn(addTrailer));
        View waiting = page(detail("O1002", "J1012"), 0);
        assertEquals(View.GONE, waiting.findViewById(R.id.btnContainerLL).getVisibility());
        assertFalse(waiting.findViewById(R.id.generateBarcodeRL).isEnabled());

        // Changed only on the in-memory order; once the first job is finished the second is in
        // turn.
        loaded.status = JobStatus.FINISHED.getValue();
        assertTrue(order.isCurJobInTurn(addTrailer));

        TruckOrder doubleOrder = order("O1003");
        Job first = doubleOrder.jobList.get(0);
        Job second = doubleOrder.jobList.get(1);
        // The two halves of the double order point at each other, and the second half is in turn
        // without waiting for the first.
        assertEquals("J1013", doubleOrder.getRelativeJob(first).jobId);
        assertEquals("J1003", doubleOrder.getRelativeJob(second).jobId);
        assertTrue(doubleOrder.isCurJobInTurn(second));
        // Jobs in an order that is not a double have no partner, so null is returned.
        assertNull(order.getRelativeJob(addTrailer));
    }

    // ---- helpers ----

    /** Home, then its account tab. */
    private Act_MeetCar accountTab() {
        Act_MeetCar home = screens.start(Act_MeetCar.class, new Intent());
        // The account tab is opened by clicking its radio button, as a user would.
        home.findViewById(R.id.meetCarAccountRB).performClick();
        return home;
    }

    /** The driver holds car T001 (in the app and at the backend). */
    private void holdCar() throws Exception {
        // The held car is recorded in the app's stored transition and at the backend as status 3
        // with this driver and transition.
        SPTransitionUtil.setTransitionId("T1");
        SPTransitionUtil.setCurTruckId("T001");
        SPTransitionUtil.setCurPlateNum("沪A12345");
        backend.find("cars", "truckId", "T001").put("status", 3).put("driverId", "D001").put("transitionId", "T1");
    }

    /** The order as the backend has it now. */
    private TruckOrder order(String mainJobId) throws Exception {
        // Read at call time, so changes put into the backend records earlier in a test appear in
        // the order.
        return TruckOrder.fromJson(backend.find("orders", "mainJobId", mainJobId));
    }

    private void acceptAtBackend(String mainJobId) throws Exception {
        JSONObject order = backend.find("orders", "mainJobId", mainJobId);
        // Sets status 2 on the order and accept-confirm on each of its jobs.
        order.put("status", 2);
        JSONArray jobs = order.getJSONArray("jobList");
        for (int i = 0; i < jobs.length(); i++) {
            jobs.getJSONObject(i).put("status", JobStatus.ACCEPT_CONFIRM.getValue());
        }
    }

    private JSONObject backendJob(String jobId) throws Exception {
        JSONObject job = JobStepActions.job(backend, jobId);
        // Fails with the job id when the backend has no such job, instead of a null pointer later.
        assertNotNull("no job " + jobId, job);
        return job;
    }

    private static TruckOrder tableOrder(String mainJobId) {
        // Linear search of the current table; the first match is returned, or null when the order
        // is not there.
        for (TruckOrder order : TruckOrderTable.getAll()) {
            if (order.mainJobId.equals(mainJobId)) {
                return order;
            }
        }
        return null;
    }

    private Act_JobList jobList(String mainJobId) throws Exception {
        // The order is read from the backend at call time and passed under its simple class name.
        return screens.start(Act_JobList.class, new Intent(app, Act_JobList.class)
                .putExtra(TruckOrder.class.getSimpleName(), order(mainJobId)));
    }

    private FragmentAct_TaskDetail detail(String mainJobId, String jobId) throws Exception {
        return detail(order(mainJobId), jobId);
    }

    /** The job detail as the order screen opens it: the order and (a copy of) the job. */
    private FragmentAct_TaskDetail detail(TruckOrder order, String jobId) {
        // When several jobs share the id the last one wins; when none matches, the detail is
        // opened with a null Job extra.
        Job job = null;
        for (Job item : order.jobList) {
            if (item.jobId.equals(jobId)) {
                job = item;
            }
        }
        FragmentAct_TaskDetail detail = screens.start(FragmentAct_TaskDetail.class,
                new Intent(app, FragmentAct_TaskDetail.class).putExtra(TruckOrder.class.getSimpleName(), order)
                        .putExtra(Job.class.getSimpleName(), job));
        // Runs pending main-thread work, so the detail's fragments have their views before pages
        // are read.
        idle();
        return detail;
    }

    /** The view of the detail's page. */
    private static View page(FragmentActivity detail, int index) {
        List<View> pages = new ArrayList<View>();
        // Pages are the fragments whose view contains a jobCode view, kept in the fragment
        // manager's order; an index past their count throws.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().findViewById(R.id.jobCode) != null) {
                pages.add(fragment.getView());
            }
        }
        return pages.get(index);
    }

    private static ListView taskList(FragmentAct_MyTask tasks, int page) {
        List<View> lists = new ArrayList<View>();
        // ListViews are collected depth first under the pager, so page 0 is the first one found.
        collect(tasks.findViewById(R.id.task_vp), lists);
        return (ListView) lists.get(page);
    }

    private static void collect(View view, List<View> lists) {
        // Collection stops at a ListView and does not look inside its rows.
        if (view instanceof ListView) {
            lists.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lists);
            }
        }
    }

    private static com.garlerel.zjjk.activity.Frag_MyTaskVP taskPager(FragmentAct_MyTask tasks) {
        // The pager fragment is found by its tag in the task screen's fragment manager.
        return (com.garlerel.zjjk.activity.Frag_MyTaskVP) tasks.getSupportFragmentManager()
                .findFragmentByTag("tag_my_task_vp");
    }

    /** The step screen the last detail page opened for its result. */
    private Intent nextForResult() {
        // Uses the most recently started screen, which is the last detail opened.
        return shadowOf(screens.last()).getNextStartedActivityForResult().intent;
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }
}
