/*
 * Robolectric tests that drive the sign-in screens through their real click paths: password login,
 * face login, a kept session on restart, the four-digit entry password, the help pages, a push
 * notification and an expired session. Each test gets its own Backend from
 * TestSupport.startBackend in @Before and stops it in @After, and session data is read back
 * through SPUserUtil. A request runs apart from the click that starts it, so outcomes are polled
 * with TestSupport.await. A request that must not happen is checked with a counting handler
 * registered on the backend plus a short sleep. The last two tests feed BaseNetListener and a
 * screen's UiHandler directly, pinning how reply codes and phase messages become results, toasts
 * and dialog changes.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.activity.Act_EasyPwd;
import com.garlerel.zjjk.activity.Act_ForgetPassword;
import com.garlerel.zjjk.activity.Act_H5;
import com.garlerel.zjjk.activity.Act_Output_Query;
import com.garlerel.zjjk.activity.Act_Login;
import com.garlerel.zjjk.activity.Act_MeetCar;
import com.garlerel.zjjk.activity.Act_PrivacyPolicy;
import com.garlerel.zjjk.face.Act_FaceLogin;
import com.garlerel.zjjk.netlistener.BaseNetListener;
import com.garlerel.zjjk.service.UmengPushIntentService;
import com.garlerel.zjjk.util.CrashHandler;
import com.garlerel.zjjk.util.MD5Encoder;
import com.garlerel.zjjk.util.SPUserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

import static com.garlerel.zjjk.TestSupport.idle;
import static com.garlerel.zjjk.TestSupport.next;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs, each from its start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Started fresh for every test in startBackend, so backend data changed by one test does not
     * carry into the next.
     */
    private Backend backend;
    private Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The user has granted what the login screen asks for.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Started after the permissions are granted and before any screen is built, so the first
        // request from a screen can already reach it.
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // ---- log in ----

    @Test
    public void rightLoginOpensHomeAndKeepsTheSession() throws Exception {
        // setup() runs the activity through create, start and resume, so its views are laid out
        // and clickable.
        final Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        fillLogin(login, "1001", "zhangsan", "123456");
        login.findViewById(R.id.login_btn).performClick();

        // The login request completes after the click returns, so the test polls for the screen to
        // finish instead of asserting at once.
        TestSupport.await(() -> login.isFinishing());
        // next takes the next intent the login screen started, here expected to open the home
        // screen.
        next(login, Act_MeetCar.class);
        // Every session field below comes from the backend's login reply and is read back from
        // SPUserUtil, showing the reply was stored and not only displayed.
        assertTrue(SPUserUtil.getSessionId().length() > 0);
        assertEquals("张三", SPUserUtil.getPersonName());
        assertEquals("D001", SPUserUtil.getDriverId());
        assertEquals("U001", SPUserUtil.getUserId());
        assertEquals("1001", SPUserUtil.getEnterpriseId());
        assertEquals("zhangsan", SPUserUtil.getUserName());
        // The loading dialog shown while the request ran must be dismissed once the reply arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A new home screen is built to show that it reads the stored person name rather than
        // anything passed from the login screen.
        Act_MeetCar home = Robolectric.buildActivity(Act_MeetCar.class).setup().get();
        assertEquals("张三", ((TextView) home.findViewById(R.id.meetCarDriverTV)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() throws Exception {
        final Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        fillLogin(login, "1001", "zhangsan", "wrong");
        login.findViewById(R.id.login_btn).performClick();

        final TextView error = (TextView) login.findViewById(R.id.login_error_tv);
        // The error text starts empty, so any text at all means the refusal has arrived; the exact
        // message is checked next.
        TestSupport.await(() -> error.getText().length() > 0);
        assertEquals("密码错误", error.getText().toString());
        assertFalse(login.isFinishing());
        // An empty session id means the failed login stored no session.
        assertEquals("", SPUserUtil.getSessionId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyFieldShakesAndSendsNothing() throws Exception {
        final AtomicInteger sent = new AtomicInteger();
        // Counts every login request that reaches the backend; the empty reply it returns does not
        // matter, because no call should arrive.
        backend.register("login", false, request -> {
            sent.incrementAndGet();
            return new JSONObject();
        });
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        fillLogin(login, "1001", "", "123456");
        login.findViewById(R.id.login_btn).performClick();

        // Only the empty name field gets the shake animation; the filled password field is left
        // without one.
        assertNotNull(login.findViewById(R.id.nameET).getAnimation());
        assertNull(login.findViewById(R.id.pwdET).getAnimation());
        // No dialog was created at all, so validation stopped the login before any loading dialog
        // was shown.
        assertNull(ShadowDialog.getLatestDialog());
        // A request that never comes cannot be awaited, so the test waits a fixed 200 ms to give a
        // wrongly sent request time to arrive before checking that the count is still zero.
        Thread.sleep(200);
        assertEquals(0, sent.get());
    }

    @Test
    public void unreachableBackendSaysSo() throws Exception {
        // Stopped before the screen is built, so the login request cannot connect and takes the
        // connection-error path.
        backend.stop();
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        fillLogin(login, "1001", "zhangsan", "123456");
        login.findViewById(R.id.login_btn).performClick();

        // This toast is the same connection-error text that phase 700 produces in
        // screenHandlerShowsEachPhase.
        TestSupport.await(() -> "请求出错，无法连接到服务器".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aPushedMessageShowsItsTitleAndATapOpensLogin() {
        // handleIntent runs the service's work on the test thread, so the notification exists as
        // soon as the call returns.
        Robolectric.buildIntentService(UmengPushIntentService.class, new Intent().putExtra(
                UmengPushIntentService.EXTRA_BODY, "{\"title\":\"新任务\",\"text\":\"请查看\"}")).create().handleIntent();

        // The notification is looked up under id 1 in the shadow NotificationManager.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("新任务", shown.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent is unwrapped from its PendingIntent to check that it targets the login
        // screen.
        assertEquals(Act_Login.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- start again with a kept session ----

    @Test
    public void keptSessionOpensHome() throws Exception {
        // The session is stored before the login screen is built, so the screen decides during
        // setup; that is why no await is needed below.
        TestSupport.logIn(backend, "zhangsan");
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();

        assertTrue(login.isFinishing());
        next(login, Act_MeetCar.class);
    }

    @Test
    public void keptSessionWithEntryPasswordOpensTheEntryPasswordScreen() throws Exception {
        TestSupport.logIn(backend, "zhangsan");
        // The entry password is stored as the MD5 of its digits, the same encoding the
        // set-password test expects to find.
        SPUserUtil.setEasyPwdPerferences(MD5Encoder.encode("1234"));
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();

        assertTrue(login.isFinishing());
        next(login, Act_EasyPwd.class);
    }

    @Test
    public void afterAnAbnormalExitItAsksToLogInAgain() throws Exception {
        TestSupport.logIn(backend, "zhangsan");
        // The current default handler is saved, then cleared while CrashHandler is set up and fed
        // an exception, and restored in finally so later tests run with the original one.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            CrashHandler.getInstance().init(app);
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash path recorded an abnormal exit, which the login screen reads next.
        assertFalse(SPUserUtil.isNormalExit());

        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();

        // Despite the kept session, the screen stays open and starts nothing; instead it shows a
        // toast, fills in the kept enterprise id and user name, and marks the exit normal again so
        // the next start follows the usual path.
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));
        assertEquals("您上一次发生异常退出，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", text(login, R.id.enterpriseIdET));
        assertEquals("zhangsan", text(login, R.id.nameET));
        assertTrue(SPUserUtil.isNormalExit());
    }

    // ---- entry password ----

    @Test
    public void setTheEntryPasswordTypedTwice() {
        // KG_State true opens the screen in set mode, which asks for the new password twice.
        Act_EasyPwd screen = Robolectric.buildActivity(Act_EasyPwd.class,
                new Intent(app, Act_EasyPwd.class).putExtra("KG_State", true)).setup().get();
        assertEquals("设置应用入口密码", text(screen, R.id.title_tv));
        // After four digits the screen takes the entry and asks for it again.
        type(screen, "1234");
        assertEquals("请重新输入新密码", text(screen, R.id.tvMessage1));
        type(screen, "1234");

        assertTrue(screen.isFinishing());
        // Matching entries finish the screen and store the MD5 of the digits, not the digits.
        assertEquals(MD5Encoder.encode("1234"), SPUserUtil.getEasyPwdPreferences());
    }

    @Test
    public void aMismatchedSecondEntrySaysSo() {
        Act_EasyPwd screen = Robolectric.buildActivity(Act_EasyPwd.class,
                new Intent(app, Act_EasyPwd.class).putExtra("KG_State", true)).setup().get();
        type(screen, "1234");
        // The second entry differs from the first, so nothing may be stored.
        type(screen, "4321");

        assertEquals("两次输入的密码不同，请重新输入！", ShadowToast.getTextOfLatestToast());
        // The mismatch resets to the first prompt with an empty first digit box, and the stored
        // value stays empty.
        assertEquals("请输入新密码", text(screen, R.id.tvMessage1));
        assertEquals("", text(screen, R.id.tvPwd1));
        assertEquals("", SPUserUtil.getEasyPwdPreferences());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theEntryPasswordUnlocksTheApp() throws Exception {
        TestSupport.logIn(backend, "zhangsan");
        SPUserUtil.setEasyPwdPerferences(MD5Encoder.encode("2580"));
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        // The intent the login screen started is reused, so the entry password screen opens in the
        // mode the login chose; it carries no KG_State, and the screen shows the enter-password
        // title.
        Act_EasyPwd screen = Robolectric.buildActivity(Act_EasyPwd.class, nextStarted(login)).setup().get();
        assertEquals("输入应用入口密码", text(screen, R.id.title_tv));
        type(screen, "2580");

        assertTrue(screen.isFinishing());
        next(screen, Act_MeetCar.class);
    }

    @Test
    public void aWrongEntryPasswordSaysSoAndClears() {
        SPUserUtil.setEasyPwdPerferences(MD5Encoder.encode("2580"));
        // Built with no KG_State extra, the screen only checks the stored password.
        Act_EasyPwd screen = Robolectric.buildActivity(Act_EasyPwd.class).setup().get();
        type(screen, "1111");

        assertEquals("密码不正确", ShadowToast.getTextOfLatestToast());
        // A wrong entry clears the digit boxes, shown here by the fourth one, so a fresh four
        // digits can be typed.
        assertEquals("", text(screen, R.id.tvPwd4));
        assertFalse(screen.isFinishing());
        assertNull(nextStarted(screen));
        // The right password still works after a failed try, so a wrong entry does not lock the
        // screen.
        type(screen, "2580");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theEntryPasswordIsTurnedOffWithIt() {
        // A password is stored before the screen opens in KG_State mode.
        SPUserUtil.setEasyPwdPerferences(MD5Encoder.encode("2580"));
        Act_EasyPwd screen = Robolectric.buildActivity(Act_EasyPwd.class,
                new Intent(app, Act_EasyPwd.class).putExtra("KG_State", true)).setup().get();
        // In this mode, typing the stored password turns it off: the stored value is cleared, the
        // screen finishes, and nothing else is started.
        type(screen, "2580");

        assertTrue(screen.isFinishing());
        assertEquals("", SPUserUtil.getEasyPwdPreferences());
        assertNull(nextStarted(screen));
    }

    // ---- forgot password, agreement, privacy policy ----

    @Test
    public void forgotPasswordOpensTheDialerWithTheSupportNumber() {
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        login.findViewById(R.id.forgetPassword).performClick();
        // The intent from the login screen is returned, so the next screen is built with whatever
        // extras the login put in it.
        Intent opened = next(login, Act_ForgetPassword.class);

        Act_ForgetPassword screen = Robolectric.buildActivity(Act_ForgetPassword.class, opened).setup().get();
        assertEquals("4000000000", text(screen, R.id.telNum));
        screen.findViewById(R.id.telBtn).performClick();
        // The call button starts a dial intent, not a direct call; its tel: URI holds the number
        // shown in the telNum view.
        Intent dial = nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getData().toString());
    }

    @Test
    public void theUserAgreementOpensInTheWebView() {
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        login.findViewById(R.id.txt_yhxy).performClick();
        Intent opened = next(login, Act_H5.class);

        Act_H5 screen = Robolectric.buildActivity(Act_H5.class, opened).setup().get();
        assertEquals("用户服务协议", text(screen, R.id.title_tv));
        // The agreement page is checked through the shadow WebView's last loaded URL, since no
        // page is really fetched.
        WebView web = (WebView) screen.findViewById(R.id.web_view);
        assertEquals("http://www.truckapp.example/agreement.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePrivacyPolicyOpens() {
        Act_Login login = Robolectric.buildActivity(Act_Login.class).setup().get();
        login.findViewById(R.id.txt_yszc).performClick();
        Intent opened = next(login, Act_PrivacyPolicy.class);

        Act_PrivacyPolicy screen = Robolectric.buildActivity(Act_PrivacyPolicy.class, opened).setup().get();
        assertEquals("隐私政策", text(screen, R.id.title_tv));
        // The title bar's left button closes the policy screen.
        screen.findViewById(R.id.left_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- face login ----

    @Test
    public void faceLoginVerifiesThePhotoAndOpensHome() throws Exception {
        final Act_FaceLogin screen = Robolectric.buildActivity(Act_FaceLogin.class).setup().get();
        ((EditText) screen.findViewById(R.id.log_et_enterpriseId)).setText("1001");
        ((EditText) screen.findViewById(R.id.log_et_admin)).setText("lisi");
        // Face login opens the camera and then the crop screen before it sends anything;
        // takeAndCropPhoto answers both.
        takeAndCropPhoto(screen);

        // Polled because the verification request completes after the crop result is delivered.
        TestSupport.await(() -> screen.isFinishing());
        assertEquals("通过验证，欢迎回来！", ShadowToast.getTextOfLatestToast());
        next(screen, Act_MeetCar.class);
        // The stored user id and person name belong to the second seeded account, so the session
        // was built from the face-login reply.
        assertEquals("U002", SPUserUtil.getUserId());
        assertEquals("李四", SPUserUtil.getPersonName());
        assertEquals("1001", SPUserUtil.getEnterpriseId());
        assertEquals("lisi", SPUserUtil.getUserName());
        assertTrue(SPUserUtil.getSessionId().length() > 0);
    }

    @Test
    public void faceLoginRefusesAnEmptyEnterpriseId() throws Exception {
        final AtomicInteger sent = new AtomicInteger();
        // Counts user-id lookups; with an empty enterprise id none may be sent, even after the
        // photo is taken.
        backend.register("getUserId", false, request -> {
            sent.incrementAndGet();
            return new JSONObject();
        });
        Act_FaceLogin screen = Robolectric.buildActivity(Act_FaceLogin.class).setup().get();
        ((EditText) screen.findViewById(R.id.log_et_admin)).setText("lisi");
        takeAndCropPhoto(screen);

        // Validation runs after the photo is returned, so the toast and the shake of the
        // enterprise id field appear once the crop result arrives.
        assertEquals("企业编号不能为空!", ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.log_et_enterpriseId).getAnimation());
        assertFalse(screen.isFinishing());
        // A fixed wait, as in emptyFieldShakesAndSendsNothing, gives a wrongly sent request time
        // to reach the counter.
        Thread.sleep(200);
        assertEquals(0, sent.get());
    }

    // ---- unknown session ----

    @Test
    public void anUnknownSessionClosesEveryScreenAndOpensLogin() throws Exception {
        // A session id the backend does not know, so the next request is answered with the
        // expired-session code.
        SPUserUtil.setSessionId("closed-session");
        // Home is opened first only so the test can check that the expired session closes it as
        // well as the screen that made the request.
        final Act_MeetCar home = Robolectric.buildActivity(Act_MeetCar.class).setup().get();
        // the output query asks the backend for the driver's figures as it opens
        final Act_Output_Query screen = Robolectric.buildActivity(Act_Output_Query.class).setup().get();

        // Both screens must close: the expired session finishes the screens that are open, not
        // just the one whose request failed.
        TestSupport.await(() -> screen.isFinishing() && home.isFinishing());
        assertEquals("登录验证信息已过期", ShadowToast.getTextOfLatestToast());
        next(screen, Act_Login.class);
        // The unknown session id is cleared, so the next start will not try it again.
        assertEquals("", SPUserUtil.getSessionId());
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void baseNetListenerTurnsEachCodeIntoItsResult() throws Exception {
        // Set so the closing assertion shows that handling these replies clears the stored
        // session.
        SPUserUtil.setSessionId("abc");
        final List<Message> messages = new ArrayList<>();
        UiHandler handler = new UiHandler() {
            @Override
            public void receiverMessage(Message msg) {
                // The message is copied because the looper recycles a message once it has been
                // dispatched, which would reset its fields before the assertions run.
                messages.add(Message.obtain(msg));
            }
        };
        // Each reply body is paired by index with an expected arg2 in results and an expected obj
        // text in texts.
        String[] bodies = {
                "{\"code\":1,\"errMsg\":\"\",\"data\":{\"a\":1}}",
                "{\"code\":1,\"errMsg\":\"\",\"data\":\"text\"}",
                "{\"code\":-1,\"errMsg\":\"拒绝\"}",
                "{\"code\":-4,\"errMsg\":\"格式\"}",
                "{\"code\":-3,\"errMsg\":\"过期\"}",
                "{\"code\":-5,\"errMsg\":\"异常\"}",
                "{\"code\":7,\"errMsg\":\"\"}",
                "{\"code\":-1}",
                "not json",
                null,
                "{\"code\":-2,\"errMsg\":\"\"}",
        };
        // Worked cases: code 1 with object data gives 1 with the data as JSON text; code 1 with
        // string data gives -100 and no text; -1 and -4 both give -1 with errMsg; an unknown code
        // 7 gives -5 with a fixed text; a missing errMsg, non-JSON and null bodies give -100, -100
        // and -101; and -2 passes through with no text.
        int[] results = {1, -100, -1, -1, -3, -5, -5, -100, -100, -101, -2};
        String[] texts = {"{\"a\":1}", null, "拒绝", "格式", "过期", "异常", "未知code", null, null, null, null};
        for (String body : bodies) {
            // Every listener is given what 7; onFinished is called with 1 as its first argument
            // for each body.
            new BaseNetListener(7, handler).onFinished(1, body);
        }
        // The same kind of success reply is sent with 2 instead of 1; since the message count
        // below equals the 11 bodies, this call must post no message.
        new BaseNetListener(7, handler).onFinished(2, "{\"code\":1,\"data\":{}}");
        // Runs the main looper so the posted messages are delivered before they are counted.
        idle();

        assertEquals(results.length, messages.size());
        for (int i = 0; i < results.length; i++) {
            Message msg = messages.get(i);
            assertEquals(7, msg.what);
            // arg1 500 is the finished phase, the same value screenHandlerShowsEachPhase sends to
            // show a reply's outcome.
            assertEquals(500, msg.arg1);
            assertEquals("body " + i, results[i], msg.arg2);
            assertEquals("body " + i, texts[i], msg.obj == null ? null : msg.obj.toString());
        }
        assertEquals("", SPUserUtil.getSessionId());
    }

    @Test
    public void screenHandlerShowsEachPhase() throws Exception {
        Act_Login screen = Robolectric.buildActivity(Act_Login.class).setup().get();
        // The screen's callback handler is read by reflection, so phases can be sent to it
        // directly without any network.
        UiHandler handler = handlerOf(screen);

        // Phase 100 shows the loading dialog with this screen's loading text; later steps only
        // check that this same dialog was dismissed.
        send(handler, 100, 0, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在登录", loadingText());

        // Phase 600 shows the timeout toast and dismisses the loading dialog.
        send(handler, 600, 0, null);
        assertEquals("请求超时", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());

        // Each outcome below is preceded by a fresh phase 100, so every check of dismissal starts
        // from a showing dialog.
        send(handler, 100, 0, null);
        send(handler, 700, 0, "refused");
        assertEquals("请求出错，无法连接到服务器", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());

        send(handler, 100, 0, null);
        // On the login screen a -1 result puts its text in the error view instead of a toast.
        send(handler, 500, -1, "拒绝");
        assertEquals("拒绝", text(screen, R.id.login_error_tv));
        assertFalse(loading.isShowing());

        String[][] finished = {{"-3", "请求失败，过期"}, {"-5", "请求失败，异常"}, {"-100", "数据解析出错"}};
        for (String[] row : finished) {
            send(handler, 100, 0, null);
            // The obj sent is the expected toast cut after the full-width comma; for example the
            // -3 row sends only its second half. The -100 row has no such comma, so indexOf gives
            // -1, substring(0) sends the whole text, and the toast equals it unchanged.
            send(handler, 500, Integer.parseInt(row[0]), row[1].substring(row[1].indexOf('，') + 1));
            assertEquals(row[1], ShadowToast.getTextOfLatestToast());
            assertFalse(loading.isShowing());
        }

        send(handler, 100, 0, null);
        // A -101 result only dismisses the dialog; it shows nothing checked here and leaves the
        // screen open.
        send(handler, 500, -101, null);
        assertFalse(loading.isShowing());
        assertFalse(screen.isFinishing());
    }

    // ---- helpers ----

    private static void fillLogin(Activity login, String enterpriseId, String name, String password) {
        ((EditText) login.findViewById(R.id.enterpriseIdET)).setText(enterpriseId);
        ((EditText) login.findViewById(R.id.nameET)).setText(name);
        ((EditText) login.findViewById(R.id.pwdET)).setText(password);
    }

    /**
     * Indexed by digit value, so index 0 is the zero key and index 9 the nine key.
     */
    private static final int[] KEYS = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour,
            R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};

    private static void type(Activity screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' maps '0'..'9' to 0..9; callers pass digits only, since any other
            // character gives an index outside the array.
            screen.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** Takes the photo with the camera app and crops it, as the face login asks. */
    private static void takeAndCropPhoto(Act_FaceLogin screen) {
        // The login button opens the camera for a result instead of sending a request.
        screen.findViewById(R.id.log_btn_login).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given an output location, so its OK result carries no image and an empty
        // Intent is enough.
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Delivers the result to the screen's onActivityResult, which then starts the crop step
        // checked next.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries a 200 by 200 bitmap in the "data" extra, filled with one solid
        // colour, as the face image to send.
        Bitmap face = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFFCC9966);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", face));
    }

    private static Intent nextStarted(Activity activity) {
        // Takes and removes the next started intent, returning null when nothing was started;
        // tests rely on the null to prove no screen was opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String loadingText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before its text is read, so the text checked belongs to the
        // live dialog.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.loading_dialog_tv)).getText().toString();
    }

    private static UiHandler handlerOf(Activity screen) throws Exception {
        // getDeclaredField sees only fields declared on one class, so the search walks up the
        // superclasses until a class declares the handler field.
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("defaultCallbackHandler");
                field.setAccessible(true);
                return (UiHandler) field.get(screen);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the field, so the test fails plainly instead
        // of with a null handler.
        throw new AssertionError("no handler");
    }

    private static void send(UiHandler handler, int phase, int result, Object obj) {
        // obtainMessage puts what 3, the phase in arg1 and the result code in arg2; idle then
        // delivers it, so the caller's assertions see its effect.
        handler.sendMessage(handler.obtainMessage(3, phase, result, obj));
        idle();
    }
}
