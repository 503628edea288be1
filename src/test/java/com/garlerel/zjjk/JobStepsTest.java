package com.garlerel.zjjk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.sortnetwork.util.JSONHelper;
import com.garlerel.zjjk.activity.Act_ConfirmContainerNo;
import com.garlerel.zjjk.activity.Act_ImagePreview;
import com.garlerel.zjjk.activity.Act_ReportException;
import com.garlerel.zjjk.activity.Act_Signature;
import com.garlerel.zjjk.activity.Act_SubmitContainerNo;
import com.garlerel.zjjk.activity.Act_SubmitEstimateTime;
import com.garlerel.zjjk.activity.Act_SubmitPickingList;
import com.garlerel.zjjk.activity.Act_SubmitReceipt;
import com.garlerel.zjjk.activity.Act_SubmitTallying;
import com.garlerel.zjjk.activity.Act_TallyingDetail;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.bean.Tallying;
import com.garlerel.zjjk.bean.TallyingDetail;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TallyingTable;
import com.garlerel.zjjk.network.SyncRequestCacheManager;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.video.Act_Video;
import com.jmolsmobile.landscapevideocapture.VideoCaptureActivity;
import com.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;
import backend.JobStepActions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The job step screens of issue 5, each started with the `job` extra, against the backend stand-in (as 李四). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobStepsTest.NearbyGeocoder.class, JobStepsTest.UndecodedImages.class})
public class JobStepsTest {

    /** The address the device's geocoder finds near the fix. */
    private static final String PLACE = "洋山港四期码头";

    @Implements(Geocoder.class)
    public static class NearbyGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, PLACE);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * An image view shown a photo by its content Uri stays blank, as when the photo cannot be
     * read (Robolectric's plain graphics have no decoder for a file descriptor).
     */
    @Implements(ImageDecoder.class)
    public static class UndecodedImages extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                              ImageDecoder.Source source) throws IOException {
            throw new IOException("not decoded in tests");
        }
    }

    private Backend backend;
    private Application app;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the app's external files folder lies under the external storage (the camera's FileProvider root).
        File storage = app.getExternalFilesDir(null);
        while (!"Android".equals(storage.getName())) {
            storage = storage.getParentFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.getParentFile().toPath());
        backend = TestSupport.startBackend();
        SPUserUtil.setSessionId(backend.openSession(backend.find("accounts", "userName", "lisi")));
        SPUserUtil.setEnterpriseId("1001");
        SPUserUtil.setUserName("lisi");
        SPUserUtil.setDriverId("D002");
    }

    @After
    public void stopBackend() {
        // every screen goes, so none is left listening on the event bus
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        backend.stop();
    }

    // ---- the jobs ----

    @Test
    public void confirmContainerNoWithFrontAndSidePhotos() throws Exception {
        Act_ConfirmContainerNo screen = start(Act_ConfirmContainerNo.class, "J5001");
        assertEquals("ABCU1234567", text(screen, R.id.containerNoTv));
        click(screen, R.id.submitLL);
        assertTrue(ShadowToast.showedToast("请拍摄正面照片"));

        click(screen, R.id.frontContainerIV);
        answerCamera(screen);
        click(screen, R.id.sideContainerIV);
        answerCamera(screen);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("确认箱号成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(TallyingTable.query("J5001"));
        JSONObject sent = onlySubmission("J5001", "submitContainerNo");
        assertEquals("qrxh", sent.getJSONObject("fields").getString("businessType"));
        assertEquals(1, sent.getJSONArray("fileIds").length());
        assertNotNull(backend.upload(sent.getString("file")));
        assertEquals(10, JobStepActions.job(backend, "J5001").getInt("status"));
    }

    @Test
    public void reportContainerNoWithStateSealsLocationAndPhoto() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.62);
        fix.setLongitude(122.07);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Act_SubmitContainerNo screen = start(Act_SubmitContainerNo.class, "J5002");
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.simpleTextLV) != null);
        pickFromList(0);
        click(screen, R.id.containerStateLL);
        pickFromList(0);
        EditText containerNo = screen.findViewById(R.id.containerNoET);
        containerNo.requestFocus();
        containerNo.setText("ABCU12");
        screen.findViewById(R.id.damageET).requestFocus();
        assertTrue(ShadowToast.showedToast("箱号输入信息有误"));
        assertEquals("", containerNo.getText().toString());
        containerNo.setText("abcu1234567");
        ((EditText) screen.findViewById(R.id.sealNoET)).setText("sl01");
        click(screen, R.id.scanSealNo2LL);
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "SEAL-2"));
        click(screen, R.id.frontContainerIV);
        answerCamera(screen);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("报箱成功！"));
        JSONObject fields = onlySubmission("J5002", "submitContainerNo").getJSONObject("fields");
        assertEquals("bxh", fields.getString("businessType"));
        assertEquals("完好", fields.getString("containerState"));
        assertEquals("ABCU1234567", fields.getString("containerNo"));
        assertEquals("SL01", fields.getString("sealNo"));
        assertEquals("SEAL-2", fields.getString("sealNo2"));
        assertEquals("洋山港四期码头", fields.getString("containerPlace"));
        assertEquals(122.07, Double.parseDouble(fields.getString("longitude")), 1e-9);
        assertEquals(30.62, Double.parseDouble(fields.getString("latitude")), 1e-9);
    }

    @Test
    public void tallyingKeepsItsDraftAndSendsDetailsThenTheTally() throws Exception {
        Act_SubmitTallying first = start(Act_SubmitTallying.class, "J5003");
        click(first, R.id.beforeTallyIV);
        answerCamera(first);
        click(first, R.id.addTallyingDetailBtn);
        TallyingDetail added = fillDetail(first, null, "电视机", "10");
        close(first);

        Act_SubmitTallying screen = start(Act_SubmitTallying.class, "J5003");
        ListView details = screen.findViewById(R.id.tallying_detail_listview);
        assertEquals(1, details.getAdapter().getCount());
        details.performItemClick(null, 0, 0);
        fillDetail(screen, added, "电视机", "12");
        click(screen, R.id.afterTallyIV);
        answerCamera(screen);
        AdapterView<?> pics = screen.findViewById(R.id.picGV);
        pics.performItemClick(null, 0, 0);
        answerCamera(screen);
        File before = new File(TallyingTable.query("J5003").beforeTallyPic);
        click(screen, R.id.submitBtn);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("理货成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(TallyingTable.query("J5003"));
        assertFalse(before.exists());
        JSONObject tally = onlySubmission("J5003", "addTallying");
        assertEquals(2, tally.getJSONArray("fileIds").length());
        JSONArray sentDetails = tally.getJSONArray("tallyingDetails");
        assertEquals(1, sentDetails.length());
        assertEquals("12", sentDetails.getJSONObject(0).getString("cargoCount"));
        assertEquals(1, sentDetails.getJSONObject(0).getJSONArray("fileIds").length());
        assertEquals(12, JobStepActions.job(backend, "J5003").getInt("status"));
    }

    @Test
    public void packingListSentAfterItsFourPhotos() throws Exception {
        Act_SubmitPickingList screen = start(Act_SubmitPickingList.class, "J5004");
        ((EditText) screen.findViewById(R.id.receiptNoET)).setText("ZX-0001");
        ((EditText) screen.findViewById(R.id.sealNoET)).setText("FT-0001");
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
            answerCamera(screen);
        }
        click(screen, R.id.submitLL);
        assertTrue(ShadowToast.showedToast("请拍摄装箱单照片"));
        click(screen, R.id.loadImageView);
        answerCamera(screen);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("完成装货！"));
        JSONObject sent = onlySubmission("J5004", "finishLoading");
        assertEquals(4, sent.getJSONArray("fileIds").length());
        assertEquals("ZX-0001", sent.getJSONObject("fields").getString("lineName"));
        assertEquals(text(screen, R.id.receipttimeTV), sent.getJSONObject("fields").getString("receiptTime"));
        assertEquals(13, JobStepActions.job(backend, "J5004").getInt("status"));
    }

    @Test
    public void receiptWithBarcodeCodeCheckSignatureAndPhotos() throws Exception {
        Act_SubmitReceipt screen = start(Act_SubmitReceipt.class, "J5005");
        TestSupport.await(() -> text(screen, R.id.receiptNoET).length() > 0);
        assertEquals("HDRW5005", text(screen, R.id.receiptNoET));
        EditText code = screen.findViewById(R.id.verificationCodeET);
        code.setText("000000".equals(signCode("J5005")) ? "111111" : "000000");
        click(screen, R.id.validateSignCodeTV);
        TestSupport.await(() -> ShadowToast.showedToast("请求失败，验证码错误"));
        code.setText(signCode("J5005"));
        click(screen, R.id.validateSignCodeTV);
        TestSupport.await(() -> ShadowToast.showedToast("校验正确！"));

        click(screen, R.id.signatrueLL);
        Intent toSignature = shadowOf(screen).getNextStartedActivity();
        Act_Signature signature = build(Act_Signature.class, toSignature);
        View pad = ((FrameLayout) signature.findViewById(R.id.signatureFL)).getChildAt(0);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 40));
        click(signature, R.id.saveBtn);
        assertTrue(signature.isFinishing());
        click(screen, R.id.wuliuIV);
        answerCamera(screen);
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        answerCamera(screen);
        assertEquals(3, grid.getAdapter().getCount());
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("签收成功！"));
        JSONObject sent = onlySubmission("J5005", "submitSign");
        assertEquals(3, sent.getJSONArray("fileIds").length());
        assertEquals("HDRW5005", sent.getJSONObject("fields").getString("receiptNo"));
        assertEquals(signCode("J5005"), sent.getJSONObject("fields").getString("verificationCode"));
        assertEquals(14, JobStepActions.job(backend, "J5005").getInt("status"));
    }

    @Test
    public void exceptionReportWithPhotoAndVoiceNote() throws Exception {
        Act_ReportException screen = start(Act_ReportException.class, "J5002");
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.exceptionTypeTV).getAnimation());
        click(screen, R.id.exceptionTypeLL);
        pickFromList(2);
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.exceptionReasonTV).getAnimation());
        click(screen, R.id.exceptionReasonLL);
        pickFromList(3);
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.delayET).getAnimation());
        ((EditText) screen.findViewById(R.id.delayET)).setText("30");
        ((EditText) screen.findViewById(R.id.inputDescriptionET)).setText("右前轮爆胎");
        screen.findViewById(R.id.workingCB).performClick();
        click(screen, R.id.submitLL);
        assertTrue(ShadowToast.showedToast("请至少拍摄一张照片"));
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        grid.performItemClick(null, 0, 0);
        answerCamera(screen);

        click(screen, R.id.recordBtn);
        Dialog recording = ShadowDialog.getLatestDialog();
        recording.findViewById(R.id.ok).performClick();
        File[] notes = FilePathUtil.getRecorderPath().listFiles();
        assertEquals(1, notes.length);
        Files.write(notes[0].toPath(), new byte[]{1, 2, 3, 4});
        recording.findViewById(R.id.ok).performClick();
        assertFalse(recording.isShowing());
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("异常上报成功！"));
        JSONObject sent = onlySubmission("J5002", "reportException");
        JSONObject fields = sent.getJSONObject("fields");
        assertEquals("车辆异常", fields.getString("exceptionType"));
        assertEquals("车辆故障", fields.getString("exceptionReason"));
        assertEquals("30", fields.getString("delayTime"));
        assertEquals("1", fields.getString("isWorking"));
        assertEquals(1, sent.getJSONArray("fileIds").length());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, backend.upload(sent.getString("file")));
    }

    @Test
    public void estimateTimeSendsThePickedStartInMilliseconds() throws Exception {
        Act_SubmitEstimateTime screen = start(Act_SubmitEstimateTime.class, "J5004");
        assertEquals("预计装货时间", text(screen, R.id.title_tv));
        click(screen, R.id.estimateStartTimeET);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        String start = text(screen, R.id.estimateStartTimeET);
        ((EditText) screen.findViewById(R.id.estimateTimeET)).setText("2.5");
        click(screen, R.id.subEstimateLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("提交成功！"));
        JSONObject fields = onlySubmission("J5004", "submitEstimateTime").getJSONObject("fields");
        assertEquals(String.valueOf(DateUtil.convertStrTime2Long(start, DateUtil.PATTERN_3)), fields.getString("startTime"));
        assertTrue(Long.parseLong(fields.getString("startTime")) > 0);
        assertEquals("2.5", fields.getString("estimateTime"));
    }

    @Test
    public void photoPreviewRetakesAndDrawsThenReturnsTheNewPhoto() throws Exception {
        File photo = picture(new File(FilePathUtil.getUploadPath() + "preview.jpeg"));
        Act_ImagePreview screen = build(Act_ImagePreview.class,
                new Intent(app, Act_ImagePreview.class).putExtra("photoFile", photo));
        click(screen, R.id.right_btn);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.cameraLL).performClick();
        answerCamera(screen);
        assertFalse(photo.exists());

        click(screen, R.id.right_btn);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.drawLL).performClick();
        View drawing = screen.findViewById(R.id.drawIV);
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 30));
        click(screen, R.id.saveBtn);
        assertEquals(View.GONE, screen.findViewById(R.id.drawModeLL).getVisibility());
        click(screen, R.id.left_btn);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File newPhoto = (File) shadowOf(screen).getResultIntent().getSerializableExtra("newPhoto");
        assertTrue(newPhoto.exists() && newPhoto.length() > 0);
    }

    @Test
    public void videoRecordsThroughTheCaptureAndShowsTheLastRecording() throws Exception {
        Act_ReportException report = start(Act_ReportException.class, "J5002");
        click(report, R.id.videoBtn);
        Act_Video screen = build(Act_Video.class, shadowOf(report).getNextStartedActivity());
        assertEquals("尚未录制视频", text(screen, R.id.tv_status));
        click(screen, R.id.btn_capturevideo);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoCaptureActivity.class.getName(), capture.getComponent().getClassName());
        String file = capture.getStringExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME, file));
        assertEquals("视频已保存：" + file, text(screen, R.id.tv_status));
        click(screen, R.id.iv_thumbnail);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(file, play.getData().toString());
    }

    // ---- the paths they rest on ----

    @Test
    public void refusedSubmissionStaysOnTheScreenAndIsNotKept() throws Exception {
        Act_SubmitReceipt screen = start(Act_SubmitReceipt.class, "J5005");
        TestSupport.await(() -> text(screen, R.id.receiptNoET).length() > 0);
        ((EditText) screen.findViewById(R.id.receiptNoET)).setText("HD0000");
        click(screen, R.id.wuliuIV);
        answerCamera(screen);
        click(screen, R.id.submitLL);

        TestSupport.await(() -> ShadowToast.showedToast("请求失败，签收单号与任务不符"));
        assertFalse(screen.isFinishing());
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        assertEquals(11, JobStepActions.job(backend, "J5005").getInt("status"));
    }

    @Test
    public void failedUploadIsKeptAndSentLaterWithItsFileIds() throws Exception {
        Act_ConfirmContainerNo screen = start(Act_ConfirmContainerNo.class, "J5001");
        click(screen, R.id.frontContainerIV);
        answerCamera(screen);
        click(screen, R.id.sideContainerIV);
        answerCamera(screen);
        int port = Integer.parseInt(System.getProperty("webPort"));
        backend.stop();
        click(screen, R.id.submitLL);
        TestSupport.await(() -> ShadowToast.showedToast("请求出错，无法连接到服务器"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn1).performClick();

        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.showedToast("确认箱号成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<RequestCache> kept = RequestCacheTable.getJobRequestCaches();
        assertEquals(1, kept.size());
        assertEquals(10, kept.get(0).requestId);
        byte[] side = Files.readAllBytes(new File(kept.get(0).filePaths[0]).toPath());

        backend.start(port);
        final boolean[] outcome = sync();
        assertTrue(outcome[1]);
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        assertFalse(new File(kept.get(0).filePath).exists());
        JSONObject sent = onlySubmission("J5001", "submitContainerNo");
        assertArrayEquals(side, backend.upload(sent.getJSONArray("fileIds").getString(0)));
        assertNotNull(backend.upload(sent.getString("file")));
        assertEquals(10, JobStepActions.job(backend, "J5001").getInt("status"));
    }

    @Test
    public void keptTallyIsSentAfterItsCargoDetailsInTheOrderKept() throws Exception {
        Tallying draft = new Tallying("J5003");
        draft.beforeTallyPic = picture(new File(FilePathUtil.getUploadPath() + "before.jpeg")).getAbsolutePath();
        draft.afterTallyPic = picture(new File(FilePathUtil.getUploadPath() + "after.jpeg")).getAbsolutePath();
        TallyingDetail detail = new TallyingDetail();
        detail.cargoName = "冰箱";
        detail.cargoCount = "5";
        detail.cargoPics.add(picture(new File(FilePathUtil.getUploadPath() + "cargo.jpeg")).getAbsolutePath());
        draft.tallyingDetails = new ArrayList<>(Arrays.asList(detail));
        TallyingTable.insert(draft);
        Act_SubmitTallying screen = start(Act_SubmitTallying.class, "J5003");
        int port = Integer.parseInt(System.getProperty("webPort"));
        backend.stop();
        click(screen, R.id.submitBtn);
        TestSupport.await(() -> ShadowToast.showedToast("请求出错，无法连接到服务器"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn1).performClick();

        assertTrue(screen.isFinishing());
        List<RequestCache> kept = RequestCacheTable.getJobRequestCaches();
        assertEquals(2, kept.size());
        assertEquals(29, kept.get(0).requestId);
        assertEquals(28, kept.get(1).requestId);
        assertNotNull(TallyingTable.query("J5003"));

        backend.start(port);
        assertTrue(sync()[1]);
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        assertNull(TallyingTable.query("J5003"));
        JSONArray sentDetails = onlySubmission("J5003", "addTallying").getJSONArray("tallyingDetails");
        assertEquals(detail.associateFlag, sentDetails.getJSONObject(0).getString("associateFlag"));
        assertEquals(12, JobStepActions.job(backend, "J5003").getInt("status"));
    }

    // ---- helpers ----

    /** The screen as the job detail starts it: with the job (as the app holds it) and the order's assign time. */
    private <T extends Activity> T start(Class<T> screen, String jobId) throws Exception {
        Job job = JSONHelper.parseObject(new JSONObject(JobStepActions.job(backend, jobId).toString()), Job.class);
        Intent intent = new Intent(app, screen).putExtra("job", job)
                .putExtra("assignTime", System.currentTimeMillis() - 3600 * 1000);
        T activity = build(screen, intent);
        TestSupport.await(() -> true);
        return activity;
    }

    private <T extends Activity> T build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Leaves the screen: it finishes and is destroyed. */
    private void close(Activity screen) {
        screen.finish();
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Answers the camera the screen has just opened: a picture where the screens keep the camera's photo. */
    private void answerCamera(Activity screen) throws Exception {
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(FilePathUtil.getTempImageFilePath()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Fills the cargo detail screen the tallying screen has just opened, saves it and hands the result back. */
    private TallyingDetail fillDetail(Act_SubmitTallying tallying, TallyingDetail edited, String name, String count)
            throws Exception {
        Intent open = shadowOf(tallying).getNextStartedActivity();
        assertEquals(Act_TallyingDetail.class.getName(), open.getComponent().getClassName());
        Act_TallyingDetail screen = build(Act_TallyingDetail.class, open);
        if (edited == null) {
            AdapterView<?> grid = screen.findViewById(R.id.picGV);
            grid.performItemClick(null, 0, 0);
            answerCamera(screen);
        } else {
            assertEquals(edited.cargoName, text(screen, R.id.cargoNameET));
        }
        ((EditText) screen.findViewById(R.id.cargoNameET)).setText(name);
        ((EditText) screen.findViewById(R.id.cargoCountET)).setText(count);
        click(screen, R.id.saveBtn);
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(tallying).receiveResult(open, Activity.RESULT_OK, result);
        return (TallyingDetail) result.getSerializableExtra(TallyingDetail.class.getSimpleName());
    }

    /** Runs the kept-request sync and returns {finished, all succeeded}. */
    private boolean[] sync() throws Exception {
        final boolean[] outcome = new boolean[2];
        SyncRequestCacheManager manager = new SyncRequestCacheManager(app);
        manager.setSyncCallback(new SyncRequestCacheManager.SyncRequestCallback() {
            @Override
            public void onStart(String info) {
            }

            @Override
            public void onFinish(boolean allSucceeded, String info) {
                outcome[0] = true;
                outcome[1] = allSucceeded;
            }

            @Override
            public void onSessionError() {
                outcome[0] = true;
            }
        });
        assertTrue(manager.startUploadJobRequestCachesIfNeed());
        TestSupport.await(() -> outcome[0]);
        return outcome;
    }

    private JSONObject onlySubmission(String jobId, String action) throws Exception {
        List<JSONObject> found = JobStepActions.submissions(backend, jobId, action);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private String signCode(String jobId) throws Exception {
        return JobStepActions.signCode(JobStepActions.job(backend, jobId));
    }

    private static File picture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.write(new byte[]{0});
        out.close();
        return file;
    }

    private static void awaitFinished(final Activity screen) throws Exception {
        try {
            TestSupport.await(() -> screen.isFinishing());
        } catch (AssertionError e) {
            throw new AssertionError("not finished; last toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    private static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pickFromList(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.simpleTextLV);
        list.performItemClick(null, position, position);
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
