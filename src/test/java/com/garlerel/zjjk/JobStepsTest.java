/*
 * Drives each job-step screen of the app through its views under Robolectric, the way a user
 * would, against a Backend started in-process. It then checks what that backend received: the form
 * fields, the uploaded file ids and their bytes, and the job's status afterwards. signIn runs
 * before every test and grants permissions, mounts storage, starts the backend and logs in as
 * lisi. stopBackend runs after every test and destroys every screen opened through the shared
 * Screens holder, then stops the backend. Failure paths are reached by stopping the backend or
 * registering a refusing handler, which exercises both the requests kept for a later sync and the
 * retries that must send each photo once. Photos are marked with text bytes of their own, so
 * uploads can be compared by content.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.antong.truckmarket.R;
import com.buihha.audiorecorder.Mp3Recorder;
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
import com.garlerel.zjjk.video.Act_Video;
import com.jmolsmobile.landscapevideocapture.VideoCaptureActivity;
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
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.JobStepActions;

import static com.garlerel.zjjk.TestSupport.answerCamera;
import static com.garlerel.zjjk.TestSupport.clickButton;
import static com.garlerel.zjjk.TestSupport.fixAt;
import static com.garlerel.zjjk.TestSupport.next;
import static com.garlerel.zjjk.TestSupport.pickFromList;
import static com.garlerel.zjjk.TestSupport.picture;
import static com.garlerel.zjjk.TestSupport.takePhoto;
import static com.garlerel.zjjk.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The job step screens, each started with the `job` extra, against the backend stand-in (as 李四). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.NearbyGeocoder.class, TestSupport.StreamImageDecoder.class})
public class JobStepsTest {

    /** The address the device's geocoder finds near the fix. */
    private static final String PLACE = "洋山港四期码头";

    // Started fresh for each test; the failed-upload tests stop it mid-test and start it again on
    // the port read from the webPort property.
    private Backend backend;
    private Application app;
    // Holds every activity started through it, so stopBackend can destroy whatever a test left
    // open and no screen carries over into the next test.
    private final TestSupport.Screens screens = new TestSupport.Screens();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the camera, voice-note and photo-file steps run without stopping at
        // a permission request.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Mounted before any screen asks FilePathUtil for its upload, temp-image or recorder
        // folders.
        TestSupport.mountExternalStorage();
        backend = TestSupport.startBackend();
        // Every test acts as this user, so jobs J5001 to J5005 are read and changed through this
        // session.
        TestSupport.logIn(backend, "lisi");
    }

    @After
    public void stopBackend() {
        // Screens are destroyed first, so their teardown runs before the backend goes away.
        screens.destroyAll();
        backend.stop();
    }

    // ---- the jobs ----

    @Test
    public void confirmContainerNoWithFrontAndSidePhotos() throws Exception {
        // start fetches J5001 from the backend and hands it to the screen in the job extra; the
        // container number shown comes from that job.
        Act_ConfirmContainerNo screen = start(Act_ConfirmContainerNo.class, "J5001");
        assertEquals("ABCU1234567", text(screen, R.id.containerNoTv));
        // Submitting with no photo must stop at a toast asking for the front photo; nothing
        // reaches the backend yet, since onlySubmission later finds exactly one submission.
        click(screen, R.id.submitLL);
        assertTrue(ShadowToast.showedToast("请拍摄正面照片"));

        takePhoto(screen, R.id.frontContainerIV);
        takePhoto(screen, R.id.sideContainerIV);
        // Both photos are present now, so this submit goes through.
        click(screen, R.id.submitLL);

        // The submit is asynchronous; awaitFinished polls until the screen finishes, and on
        // timeout it reports the last toast.
        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("确认箱号成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Confirming the container leaves a Tallying row for J5001 in the local table.
        assertNotNull(TallyingTable.query("J5001"));
        JSONObject sent = onlySubmission("J5001", "submitContainerNo");
        assertEquals("qrxh", sent.getJSONObject("fields").getString("businessType"));
        // Two photos were taken, but only one id is in fileIds; the other photo travels as the
        // submission's own file part, which backend.upload returns by the "file" name.
        assertEquals(1, sent.getJSONArray("fileIds").length());
        assertNotNull(backend.upload(sent.getString("file")));
        // The backend moves the job to status 10 once the confirmation lands.
        assertEquals(10, JobStepActions.job(backend, "J5001").getInt("status"));
    }

    @Test
    public void reportContainerNoWithStateSealsLocationAndPhoto() throws Exception {
        // Puts the device at 30.62 N, 122.07 E, with the geocoder answering PLACE there; the lines
        // at the end check that both the coordinates and the place name are sent.
        fixAt(30.62, 122.07, null, PLACE);
        Act_SubmitContainerNo screen = start(Act_SubmitContainerNo.class, "J5002");
        // Answers the list the screen shows as it opens; the state list is opened separately by
        // the click below.
        pickFromList(0);
        click(screen, R.id.containerStateLL);
        pickFromList(0);
        EditText containerNo = screen.findViewById(R.id.containerNoET);
        containerNo.requestFocus();
        // Too short for a container number; moving focus to the damage field triggers the check,
        // which shows a toast and clears the field.
        containerNo.setText("ABCU12");
        screen.findViewById(R.id.damageET).requestFocus();
        assertTrue(ShadowToast.showedToast("箱号输入信息有误"));
        assertEquals("", containerNo.getText().toString());
        // Entered in lower case; the sent fields hold ABCU1234567 and SL01, so the screen
        // upper-cases both numbers.
        containerNo.setText("abcu1234567");
        ((EditText) screen.findViewById(R.id.sealNoET)).setText("sl01");
        // The second seal number comes from the scanner: the screen opens CaptureActivity, and its
        // "result" extra fills sealNo2.
        click(screen, R.id.scanSealNo2LL);
        Intent scan = next(screen, CaptureActivity.class);
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "SEAL-2"));
        takePhoto(screen, R.id.frontContainerIV);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("报箱成功！"));
        JSONObject fields = onlySubmission("J5002", "submitContainerNo").getJSONObject("fields");
        assertEquals("bxh", fields.getString("businessType"));
        // The first entry of the state list is 完好, as picked above.
        assertEquals("完好", fields.getString("containerState"));
        assertEquals("ABCU1234567", fields.getString("containerNo"));
        assertEquals("SL01", fields.getString("sealNo"));
        assertEquals("SEAL-2", fields.getString("sealNo2"));
        assertEquals("洋山港四期码头", fields.getString("containerPlace"));
        assertEquals(122.07, Double.parseDouble(fields.getString("longitude")), 1e-9);
        assertEquals(30.62, Double.parseDouble(fields.getString("latitude")), 1e-9);
    }

    @Test
    public void keptContainerReportOfATallyingJobKeepsItsNumbersAndPlaceInTheDraft() throws Exception {
        fixAt(30.62, 122.07, null, PLACE);
        Act_SubmitContainerNo screen = start(Act_SubmitContainerNo.class, "J5001");
        pickFromList(0);
        click(screen, R.id.containerStateLL);
        pickFromList(0);
        ((EditText) screen.findViewById(R.id.containerNoET)).setText("ABCU1234567");
        ((EditText) screen.findViewById(R.id.sealNoET)).setText("SL01");
        takePhoto(screen, R.id.frontContainerIV);
        takePhoto(screen, R.id.sideContainerIV);
        // With the backend down, the submit cannot connect and the screen shows its error dialog.
        backend.stop();
        click(screen, R.id.submitLL);
        TestSupport.await(() -> ShadowToast.showedToast("请求出错，无法连接到服务器"));
        // The dialog's first button lets the screen finish with the request kept (see
        // failedUploadIsKeptAndSentLaterWithItsFileIds) instead of staying.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn1).performClick();

        assertTrue(screen.isFinishing());
        Tallying draft = TallyingTable.query("J5001");
        assertEquals("ABCU1234567", draft.containerNo);
        assertEquals("SL01", draft.sealNo1);
        // The geocoded place from fixAt ends up as the draft's tally address.
        assertEquals(PLACE, draft.tallyAddress);
    }

    @Test
    public void tallyingKeepsItsDraftAndSendsDetailsThenTheTally() throws Exception {
        Act_SubmitTallying first = start(Act_SubmitTallying.class, "J5003");
        // The before photo and the added detail go into the J5003 draft in TallyingTable; closing
        // the first screen proves they outlive it.
        takePhoto(first, R.id.beforeTallyIV);
        click(first, R.id.addTallyingDetailBtn);
        TallyingDetail added = fillDetail(first, null, "电视机", "10");
        screens.close(first);

        // A new screen for the same job rebuilds its state from the draft, so the detail list
        // already holds one row.
        Act_SubmitTallying screen = start(Act_SubmitTallying.class, "J5003");
        ListView details = screen.findViewById(R.id.tallying_detail_listview);
        assertEquals(1, details.getAdapter().getCount());
        // Tapping the row reopens the detail screen for editing; fillDetail checks the name is
        // prefilled and changes the count from 10 to 12.
        details.performItemClick(null, 0, 0);
        fillDetail(screen, added, "电视机", "12");
        takePhoto(screen, R.id.afterTallyIV);
        AdapterView<?> pics = screen.findViewById(R.id.picGV);
        // Position 0 of the picture grid opens the camera for an extra picture.
        pics.performItemClick(null, 0, 0);
        answerCamera(screen);
        // The before photo's path is read from the draft now, because a successful tally deletes
        // both the draft row and this file.
        File before = new File(TallyingTable.query("J5003").beforeTallyPic);
        click(screen, R.id.submitBtn);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("理货成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(TallyingTable.query("J5003"));
        assertFalse(before.exists());
        JSONObject tally = onlySubmission("J5003", "addTallying");
        // The tally itself carries two file ids, and its one detail carries the id of its own
        // photo.
        assertEquals(2, tally.getJSONArray("fileIds").length());
        JSONArray sentDetails = tally.getJSONArray("tallyingDetails");
        assertEquals(1, sentDetails.length());
        // The edit wins: the count sent is 12, not the 10 first entered.
        assertEquals("12", sentDetails.getJSONObject(0).getString("cargoCount"));
        assertEquals(1, sentDetails.getJSONObject(0).getJSONArray("fileIds").length());
        // The backend moves the job to status 12 once the tally is sent.
        assertEquals(12, JobStepActions.job(backend, "J5003").getInt("status"));
    }

    @Test
    public void gridPictureReplacedInPreviewAfterTheBeforePhotoStaysInTheGrid() throws Exception {
        Act_SubmitTallying screen = start(Act_SubmitTallying.class, "J5003");
        AdapterView<?> pics = screen.findViewById(R.id.picGV);
        pics.performItemClick(null, 0, 0);
        answerCamera(screen);
        takePhoto(screen, R.id.beforeTallyIV);
        String before = TallyingTable.query("J5003").beforeTallyPic;
        // Opens the grid picture again; this time it goes to the preview screen instead of the
        // camera, and retakeInPreview answers it with a new file.
        pics.performItemClick(null, 0, 0);
        File replaced = retakeInPreview(screen, "replaced.jpeg");

        Tallying draft = TallyingTable.query("J5003");
        assertEquals(before, draft.beforeTallyPic);
        // Only the grid entry changes to the replaced file; the before photo path stays as it was.
        assertEquals(replaced.getAbsolutePath(), draft.extraPicPaths.get(0));
    }

    @Test
    public void packingListSentAfterItsFourPhotos() throws Exception {
        Act_SubmitPickingList screen = start(Act_SubmitPickingList.class, "J5004");
        ((EditText) screen.findViewById(R.id.receiptNoET)).setText("ZX-0001");
        ((EditText) screen.findViewById(R.id.sealNoET)).setText("FT-0001");
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        // Fills three grid positions 0 to 2, each through the camera.
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
            answerCamera(screen);
        }
        // Three box photos are not enough; the packing-list photo taken from loadImageView is also
        // required.
        click(screen, R.id.submitLL);
        assertTrue(ShadowToast.showedToast("请拍摄装箱单照片"));
        takePhoto(screen, R.id.loadImageView);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("完成装货！"));
        JSONObject sent = onlySubmission("J5004", "finishLoading");
        // Four ids: the three box photos and the packing-list photo.
        assertEquals(4, sent.getJSONArray("fileIds").length());
        // The number typed in receiptNoET is sent under the lineName key.
        assertEquals("ZX-0001", sent.getJSONObject("fields").getString("lineName"));
        // The time the screen displays is the one sent as receiptTime.
        assertEquals(text(screen, R.id.receipttimeTV), sent.getJSONObject("fields").getString("receiptTime"));
        // The backend moves the job to status 13 once loading is finished.
        assertEquals(13, JobStepActions.job(backend, "J5004").getInt("status"));
    }

    @Test
    public void packingListRetriedAfterAFailedUploadSendsEachPhotoOnce() throws Exception {
        Act_SubmitPickingList screen = start(Act_SubmitPickingList.class, "J5004");
        // Uploads run in the order receipt, box 0, box 1, box 2, so when box 1 is emptied and
        // refused, only the receipt and box 0 have reached the backend.
        List<File> photos = packingListFailingAt(screen, 1); // the receipt and the first box photo went up
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        // Long-pressing the third box photo opens a dialog, and its first button removes that
        // photo; the expected list below no longer contains photos[2].
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn1).performClick();
        // The freed position is refilled from the camera with a new marked photo.
        grid.performItemClick(null, 2, 2);
        File added = shoot(screen);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        // Each photo appears exactly once, with the receipt first. The receipt and box 0 were
        // already sent and are not sent again. Box 1 has content now after its failed try.
        assertEquals(markers(photos.get(3), photos.get(0), photos.get(1), added), sentPhotos("J5004", "finishLoading"));
    }

    @Test
    public void packingListPhotosRetakenAfterAFailedUploadAreSentAnew() throws Exception {
        Act_SubmitPickingList screen = start(Act_SubmitPickingList.class, "J5004");
        // With index 2 emptied, the receipt, box 0 and box 1 were already uploaded before the
        // refusal.
        List<File> photos = packingListFailingAt(screen, 2); // all but the last box photo went up
        click(screen, R.id.loadImageView);
        // Replaces the already uploaded receipt through the preview screen; position 1 below does
        // the same for box 1.
        File receipt = retakeInPreview(screen, "receipt.jpeg");
        ((AdapterView<?>) screen.findViewById(R.id.picGV)).performItemClick(null, 1, 1);
        File box = retakeInPreview(screen, "box.jpeg");
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        // The replaced receipt and box 1 are sent with their new bytes, not under the ids of their
        // first upload; box 0 and box 2 keep their files.
        assertEquals(markers(receipt, photos.get(0), box, photos.get(2)), sentPhotos("J5004", "finishLoading"));
    }

    @Test
    public void receiptWithBarcodeCodeCheckSignatureAndPhotos() throws Exception {
        Act_SubmitReceipt screen = start(Act_SubmitReceipt.class, "J5005");
        // The receipt number is filled in asynchronously from the backend, so the test waits for
        // it before reading it.
        TestSupport.await(() -> text(screen, R.id.receiptNoET).length() > 0);
        assertEquals("HDRW5005", text(screen, R.id.receiptNoET));
        EditText code = screen.findViewById(R.id.verificationCodeET);
        // Picks a code that is sure to be wrong: 111111 if the real code is 000000, otherwise
        // 000000.
        code.setText("000000".equals(signCode("J5005")) ? "111111" : "000000");
        click(screen, R.id.validateSignCodeTV);
        TestSupport.await(() -> ShadowToast.showedToast("请求失败，验证码错误"));
        // The real code comes from the job held by the backend; once it validates, this same code
        // is the one sent with the sign submission.
        code.setText(signCode("J5005"));
        click(screen, R.id.validateSignCodeTV);
        TestSupport.await(() -> ShadowToast.showedToast("校验正确！"));

        click(screen, R.id.signatrueLL);
        Intent toSignature = next(screen, Act_Signature.class);
        Act_Signature signature = screens.start(Act_Signature.class, toSignature);
        // The drawing pad is the first child of the signature frame; a down then move event draws
        // a stroke, so the save has a signature to keep.
        View pad = ((FrameLayout) signature.findViewById(R.id.signatureFL)).getChildAt(0);
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 40));
        click(signature, R.id.saveBtn);
        assertTrue(signature.isFinishing());
        takePhoto(screen, R.id.wuliuIV);
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        // Taps the grid's last entry, which opens the camera for a new picture.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        answerCamera(screen);
        assertEquals(3, grid.getAdapter().getCount());
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("签收成功！"));
        JSONObject sent = onlySubmission("J5005", "submitSign");
        // Three ids are sent for the photos and signature gathered on this screen.
        assertEquals(3, sent.getJSONArray("fileIds").length());
        assertEquals("HDRW5005", sent.getJSONObject("fields").getString("receiptNo"));
        assertEquals(signCode("J5005"), sent.getJSONObject("fields").getString("verificationCode"));
        // The backend moves the job to status 14 once the receipt is signed.
        assertEquals(14, JobStepActions.job(backend, "J5005").getInt("status"));
    }

    @Test
    public void receiptRetriedAfterAFailedUploadSendsTheWaybillPhotoOnce() throws Exception {
        Act_SubmitReceipt screen = start(Act_SubmitReceipt.class, "J5005");
        TestSupport.await(() -> text(screen, R.id.receiptNoET).length() > 0);
        // The waybill photo is taken first, then two grid photos at positions 0 and 1.
        click(screen, R.id.wuliuIV);
        File waybill = shoot(screen);
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        grid.performItemClick(null, 0, 0);
        File first = shoot(screen);
        grid.performItemClick(null, 1, 0);
        File second = shoot(screen);
        // The second grid photo is emptied, so its upload is refused; it is then marked so the
        // retry can send it.
        submitFailingOnce(screen, second);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        // The waybill photo comes first and appears only once, although it was uploaded on the
        // failed try too.
        assertEquals(markers(waybill, first, second), sentPhotos("J5005", "submitSign"));
    }

    @Test
    public void photoStepsOpenedWithoutAJobCloseCleanly() throws Exception {
        for (Class<? extends Activity> step : Arrays.asList(Act_SubmitPickingList.class, Act_SubmitReceipt.class)) {
            // No job extra is given; both screens must finish at once, and by the end at least one
            // has shown the 数据出错 toast.
            Activity screen = screens.start(step, new Intent(app, step));
            assertTrue(screen.isFinishing());
            // Closed in the loop, so the second screen is opened with the first already destroyed.
            screens.close(screen);
        }
        assertTrue(ShadowToast.showedToast("数据出错"));
    }

    @Test
    public void exceptionReportWithPhotoAndVoiceNote() throws Exception {
        Act_ReportException screen = start(Act_ReportException.class, "J5002");
        // The checks run in order, type then reason then delay; each empty field that stops the
        // submit gets an animation on its view.
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.exceptionTypeTV).getAnimation());
        click(screen, R.id.exceptionTypeLL);
        // Entry 2 of the type list is 车辆异常, and entry 3 of the reason list is 车辆故障, as the sent
        // fields show.
        pickFromList(2);
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.exceptionReasonTV).getAnimation());
        click(screen, R.id.exceptionReasonLL);
        pickFromList(3);
        click(screen, R.id.submitLL);
        assertNotNull(screen.findViewById(R.id.delayET).getAnimation());
        ((EditText) screen.findViewById(R.id.delayET)).setText("30");
        ((EditText) screen.findViewById(R.id.inputDescriptionET)).setText("右前轮爆胎");
        // Ticking the working box is sent as isWorking 1.
        screen.findViewById(R.id.workingCB).performClick();
        click(screen, R.id.submitLL);
        // With all fields filled, a submit still needs at least one photo.
        assertTrue(ShadowToast.showedToast("请至少拍摄一张照片"));
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        grid.performItemClick(null, 0, 0);
        answerCamera(screen);

        click(screen, R.id.recordBtn);
        Dialog recording = ShadowDialog.getLatestDialog();
        // The first ok starts recording, which creates exactly one file in the recorder folder.
        recording.findViewById(R.id.ok).performClick();
        File[] notes = FilePathUtil.getRecorderPath().listFiles();
        assertEquals(1, notes.length);
        // The recorder writes no audio under the test, so the file gets four known bytes that the
        // backend must receive unchanged.
        Files.write(notes[0].toPath(), new byte[]{1, 2, 3, 4});
        // The second ok ends the recording and closes the dialog.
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
        // The voice note is sent as the submission's file part; the one photo is the only id in
        // fileIds.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, backend.upload(sent.getString("file")));
    }

    @Test
    public void exceptionReportSendsAPhotoTakenAfterAFailedUpload() throws Exception {
        Act_ReportException screen = reportWithTheSecondUploadRefused();
        ((AdapterView<?>) screen.findViewById(R.id.picGV)).performItemClick(null, 2, 2);
        // Position 2 after two photos opens the camera. Its start is taken from the for-result
        // queue, and the same start is removed from the plain started queue, so later next calls
        // see only later starts.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        // Writes a plain 80 by 48 JPEG where the camera saves its photo, so this photo's bytes
        // differ from the two answerCamera photos.
        ImageIO.write(new BufferedImage(80, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(FilePathUtil.getTempImageFilePath()));
        // The camera returns no intent, so the screen reads the photo from the temp path written
        // above.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        JSONArray ids = onlySubmission("J5002", "reportException").getJSONArray("fileIds");
        Set<String> photos = new HashSet<String>();
        // Collects the distinct upload contents; the two photos of the first try count as one.
        for (int i = 0; i < ids.length(); i++) {
            photos.add(Arrays.toString(backend.upload(ids.getString(i))));
        }
        // the two photos of the first try are alike; the new one differs from them
        assertEquals(2, photos.size());
    }

    @Test
    public void exceptionReportSendsAPhotoReplacedAfterItsUpload() throws Exception {
        Act_ReportException screen = reportWithTheSecondUploadRefused();
        ((AdapterView<?>) screen.findViewById(R.id.picGV)).performItemClick(null, 0, 0);
        Intent preview = next(screen, Act_ImagePreview.class);
        File redrawn = picture(new File(FilePathUtil.getUploadPath() + "redrawn.jpeg"));
        byte[] content = Files.readAllBytes(redrawn.toPath());
        // The preview returns a new file in newPhoto, as Act_ImagePreview does when the user
        // retakes or draws.
        shadowOf(screen).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("newPhoto", redrawn));
        click(screen, R.id.submitLL);

        awaitFinished(screen);
        JSONArray ids = onlySubmission("J5002", "reportException").getJSONArray("fileIds");
        // The first id must point to the new bytes, so the earlier upload of that slot is not
        // reused.
        assertArrayEquals(content, backend.upload(ids.getString(0)));
    }

    @Test
    public void leavingTheExceptionReportStopsARecordingUnderWay() throws Exception {
        Act_ReportException screen = start(Act_ReportException.class, "J5002");
        click(screen, R.id.recordBtn);
        // Reaches the MediaRecorder inside the screen's Mp3Recorder by reflection, since the
        // screen does not expose it.
        Field held = Act_ReportException.class.getDeclaredField("mp3Recorder");
        Field inner = Mp3Recorder.class.getDeclaredField("recorder");
        held.setAccessible(true);
        inner.setAccessible(true);
        MediaRecorder microphone = (MediaRecorder) inner.get(held.get(screen));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());
        // Destroying the screen while recording must release the microphone.
        screens.close(screen);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
    }

    @Test
    public void estimateTimeSendsThePickedStartInMilliseconds() throws Exception {
        Act_SubmitEstimateTime screen = start(Act_SubmitEstimateTime.class, "J5004");
        // Job J5004 is a loading job, and the title reflects it.
        assertEquals("预计装货时间", text(screen, R.id.title_tv));
        click(screen, R.id.estimateStartTimeET);
        // Accepts the date picker as it opens; the chosen start is read back from the field.
        clickButton(ShadowDialog.getLatestDialog(), "确定");
        String start = text(screen, R.id.estimateStartTimeET);
        ((EditText) screen.findViewById(R.id.estimateTimeET)).setText("2.5");
        click(screen, R.id.subEstimateLL);

        awaitFinished(screen);
        assertTrue(ShadowToast.showedToast("提交成功！"));
        JSONObject fields = onlySubmission("J5004", "submitEstimateTime").getJSONObject("fields");
        // startTime is the displayed text converted to milliseconds with PATTERN_3. It must also
        // be positive, so a failed conversion giving 0 or less on both sides fails the test.
        assertEquals(String.valueOf(DateUtil.convertStrTime2Long(start, DateUtil.PATTERN_3)), fields.getString("startTime"));
        assertTrue(Long.parseLong(fields.getString("startTime")) > 0);
        // The estimate is sent as typed, decimal included.
        assertEquals("2.5", fields.getString("estimateTime"));
    }

    @Test
    public void photoPreviewRetakesAndDrawsThenReturnsTheNewPhoto() throws Exception {
        File photo = picture(new File(FilePathUtil.getUploadPath() + "preview.jpeg"));
        Act_ImagePreview screen = screens.start(Act_ImagePreview.class,
                new Intent(app, Act_ImagePreview.class).putExtra("photoFile", photo));
        // right_btn opens a popup menu with a camera entry and a drawing entry.
        click(screen, R.id.right_btn);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.cameraLL).performClick();
        answerCamera(screen);
        // A retaken photo replaces the original, whose file is deleted.
        assertFalse(photo.exists());

        click(screen, R.id.right_btn);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.drawLL).performClick();
        View drawing = screen.findViewById(R.id.drawIV);
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        drawing.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 30));
        // Saving the drawing leaves draw mode, which hides the drawing tool bar.
        click(screen, R.id.saveBtn);
        assertEquals(View.GONE, screen.findViewById(R.id.drawModeLL).getVisibility());
        // left_btn leaves the preview with RESULT_OK, and newPhoto holds the non-empty file.
        click(screen, R.id.left_btn);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        File newPhoto = (File) shadowOf(screen).getResultIntent().getSerializableExtra("newPhoto");
        assertTrue(newPhoto.exists() && newPhoto.length() > 0);
    }

    @Test
    public void photoPreviewDrawsWhereTheFingerIs() throws Exception {
        File photo = picture(new File(FilePathUtil.getUploadPath() + "preview.jpeg"));
        Act_ImagePreview screen = screens.start(Act_ImagePreview.class,
                new Intent(app, Act_ImagePreview.class).putExtra("photoFile", photo));
        click(screen, R.id.right_btn);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.drawLL).performClick();
        // Lets layout run so drawIV has its real place in the window before its location is read.
        TestSupport.idle();
        int[] at = new int[2];
        screen.findViewById(R.id.drawIV).getLocationInWindow(at);
        // The drawing sits below the title bar, so its window offset is not zero and the check
        // below can tell window coordinates from view coordinates.
        assertTrue(at[1] > 0);
        // the window hands the finger's place on to the drawing, below the title bar
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 10));
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, at[0] + 40, at[1] + 10));
        Field canvas = Act_ImagePreview.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        // The first line drawn on the screen's canvas must begin at the finger's place inside
        // drawIV. For example, with drawIV at (0, 120), a touch at (2, 130) gives a start at (2,
        // 10); the move is horizontal, so stopY is 10 as well.
        ShadowCanvas.LinePaintHistoryEvent line = shadowOf((Canvas) canvas.get(screen)).getDrawnLine(0);
        assertEquals(2, line.startX, 0);
        assertEquals(10, line.startY, 0);
        assertEquals(10, line.stopY, 0);
    }

    @Test
    public void videoRecordsThroughTheCaptureAndShowsTheLastRecording() throws Exception {
        Act_ReportException report = start(Act_ReportException.class, "J5002");
        // The video screen is reached from the exception report, through the intent its videoBtn
        // starts.
        click(report, R.id.videoBtn);
        Act_Video screen = screens.start(Act_Video.class, next(report, Act_Video.class));
        assertEquals("尚未录制视频", text(screen, R.id.tv_status));
        click(screen, R.id.btn_capturevideo);
        Intent capture = next(screen, VideoCaptureActivity.class);
        // The file name the capture activity is asked to write; the result hands the same name
        // back.
        String file = capture.getStringExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME, file));
        assertEquals("视频已保存：" + file, text(screen, R.id.tv_status));
        click(screen, R.id.iv_thumbnail);
        Intent play = shadowOf(screen).getNextStartedActivity();
        // Playing opens a view intent on a content URI that ends with the file name and grants
        // read access to the receiving app.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        assertTrue(play.getData().getPath().endsWith(new File(file).getName()));
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ---- the paths they rest on ----

    @Test
    public void refusedSubmissionStaysOnTheScreenAndIsNotKept() throws Exception {
        Act_SubmitReceipt screen = start(Act_SubmitReceipt.class, "J5005");
        TestSupport.await(() -> text(screen, R.id.receiptNoET).length() > 0);
        ((EditText) screen.findViewById(R.id.receiptNoET)).setText("HD0000");
        takePhoto(screen, R.id.wuliuIV);
        click(screen, R.id.submitLL);

        TestSupport.await(() -> ShadowToast.showedToast("请求失败，签收单号与任务不符"));
        assertFalse(screen.isFinishing());
        // A refusal from the backend keeps nothing for a later sync, unlike a failed connection,
        // and the job stays at status 11.
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        assertEquals(11, JobStepActions.job(backend, "J5005").getInt("status"));
    }

    @Test
    public void failedUploadIsKeptAndSentLaterWithItsFileIds() throws Exception {
        Act_ConfirmContainerNo screen = start(Act_ConfirmContainerNo.class, "J5001");
        takePhoto(screen, R.id.frontContainerIV);
        takePhoto(screen, R.id.sideContainerIV);
        // The port is read before stopping, so the backend can restart where the app still points.
        int port = Integer.parseInt(System.getProperty("webPort"));
        backend.stop();
        click(screen, R.id.submitLL);
        TestSupport.await(() -> ShadowToast.showedToast("请求出错，无法连接到服务器"));
        // Choosing the dialog's first button finishes the screen as if the submit had succeeded,
        // with the request kept in RequestCacheTable.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn1).performClick();

        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.showedToast("确认箱号成功！"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<RequestCache> kept = RequestCacheTable.getJobRequestCaches();
        assertEquals(1, kept.size());
        assertEquals(10, kept.get(0).requestId);
        // The kept request names the photo files to upload later; the first one's bytes are
        // compared with the first sent id after the sync.
        byte[] side = Files.readAllBytes(new File(kept.get(0).filePaths[0]).toPath());

        backend.start(port);
        // sync runs SyncRequestCacheManager until it calls back; outcome[1] is true only if every
        // kept request went through.
        final boolean[] outcome = sync();
        assertTrue(outcome[1]);
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        // The kept request's own file is deleted once it has been sent.
        assertFalse(new File(kept.get(0).filePath).exists());
        JSONObject sent = onlySubmission("J5001", "submitContainerNo");
        assertArrayEquals(side, backend.upload(sent.getJSONArray("fileIds").getString(0)));
        assertNotNull(backend.upload(sent.getString("file")));
        assertEquals(10, JobStepActions.job(backend, "J5001").getInt("status"));
    }

    @Test
    public void keptTallyIsSentAfterItsCargoDetailsInTheOrderKept() throws Exception {
        // Builds the draft directly: a before photo, an after photo and one detail with its own
        // photo, stored in TallyingTable before the screen opens.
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
        // The failed submit keeps two requests, one for the detail and one for the tally, listed
        // with these ids in the order the table returns them.
        assertEquals(2, kept.size());
        assertEquals(29, kept.get(0).requestId);
        assertEquals(28, kept.get(1).requestId);
        // The draft stays until the kept requests are actually sent.
        assertNotNull(TallyingTable.query("J5003"));

        backend.start(port);
        assertTrue(sync()[1]);
        assertEquals(0, RequestCacheTable.getJobRequestCachesCount());
        assertNull(TallyingTable.query("J5003"));
        JSONArray sentDetails = onlySubmission("J5003", "addTallying").getJSONArray("tallyingDetails");
        // The associateFlag of the detail in the draft is the one the backend receives.
        assertEquals(detail.associateFlag, sentDetails.getJSONObject(0).getString("associateFlag"));
        assertEquals(12, JobStepActions.job(backend, "J5003").getInt("status"));
    }

    // ---- helpers ----

    /** The screen as the job detail starts it: with the job (as the app holds it) and the order's assign time. */
    private <T extends Activity> T start(Class<T> screen, String jobId) throws Exception {
        // Reads the job from the backend and parses its text into the app's Job bean, as the app
        // holds it.
        Job job = JSONHelper.parseObject(new JSONObject(JobStepActions.job(backend, jobId).toString()), Job.class);
        Intent intent = new Intent(app, screen).putExtra("job", job)
                .putExtra("assignTime", System.currentTimeMillis() - 3600 * 1000);
        T activity = screens.start(screen, intent);
        TestSupport.await(() -> true);
        return activity;
    }

    /** An exception report of two photos whose second upload the backend refuses: the first photo's id is kept. */
    private Act_ReportException reportWithTheSecondUploadRefused() throws Exception {
        Act_ReportException screen = start(Act_ReportException.class, "J5002");
        click(screen, R.id.exceptionTypeLL);
        pickFromList(2);
        click(screen, R.id.exceptionReasonLL);
        pickFromList(3);
        ((EditText) screen.findViewById(R.id.delayET)).setText("30");
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        grid.performItemClick(null, 0, 0);
        answerCamera(screen);
        grid.performItemClick(null, 1, 1);
        answerCamera(screen);
        // A one-element array holds the call count, because the handler lambda cannot assign to a
        // local variable.
        final int[] uploads = {0};
        backend.register("uploadFile", request -> {
            // Only the second call is refused; later calls store their files again, so a retry's
            // uploads go through.
            if (++uploads[0] == 2) {
                throw new Backend.Refusal("上传失败");
            }
            return backend.keepUpload(request.files.get("file"));
        });
        click(screen, R.id.submitLL);
        // The screen shows the refusal message after the 请求失败 prefix and stays open.
        TestSupport.await(() -> ShadowToast.showedToast("请求失败，上传失败"));
        return screen;
    }

    /** Fills the cargo detail screen the tallying screen has just opened, saves it and hands the result back. */
    private TallyingDetail fillDetail(Act_SubmitTallying tallying, TallyingDetail edited, String name, String count)
            throws Exception {
        Intent open = next(tallying, Act_TallyingDetail.class);
        Act_TallyingDetail screen = screens.start(Act_TallyingDetail.class, open);
        // A new detail gets its photo from the camera; an edited one must show its saved cargo
        // name instead.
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
        // Hands the detail screen's result intent back to the tallying screen as if it had just
        // returned.
        shadowOf(tallying).receiveResult(open, Activity.RESULT_OK, result);
        // The saved detail is stored in the result under its class's simple name.
        return (TallyingDetail) result.getSerializableExtra(TallyingDetail.class.getSimpleName());
    }

    /** J5004's three box photos and then its receipt photo; a submit whose upload of the photo at failing is refused. */
    private List<File> packingListFailingAt(Act_SubmitPickingList screen, int failing) throws Exception {
        AdapterView<?> grid = screen.findViewById(R.id.picGV);
        List<File> photos = new ArrayList<>();
        // Positions 0 to 2 get the box photos; the packing-list photo from loadImageView ends up
        // last, at index 3.
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
            photos.add(shoot(screen));
        }
        click(screen, R.id.loadImageView);
        photos.add(shoot(screen));
        submitFailingOnce(screen, photos.get(failing));
        return photos;
    }

    /** Submits while the photo is empty, so that its upload is refused and the screen stays. */
    private void submitFailingOnce(Activity screen, File photo) throws Exception {
        // A zero-byte file makes the backend refuse the upload as empty, so the submit stops with
        // the screen still open.
        Files.write(photo.toPath(), new byte[0]);
        click(screen, R.id.submitLL);
        TestSupport.await(() -> ShadowToast.showedToast("请求失败，上传的文件为空"));
        // Marks the photo afterwards so the retry succeeds and its upload can be recognised.
        mark(photo);
    }

    /** Answers the camera the screen has opened; the photo it saved, marked. */
    private static File shoot(Activity screen) throws Exception {
        answerCamera(screen);
        // answerCamera's new photo is the only unmarked file in the upload folder, so every
        // earlier photo there must already be marked.
        for (File photo : new File(FilePathUtil.getUploadPath()).listFiles()) {
            if (!new String(Files.readAllBytes(photo.toPath()), "UTF-8").startsWith("photo ")) {
                return mark(photo);
            }
        }
        // No unmarked file means the camera answer saved nothing.
        throw new AssertionError("no photo saved");
    }

    /** Answers the preview the screen has opened with a new, marked photo. */
    private File retakeInPreview(Activity screen, String name) throws Exception {
        // Creates the file with marker text in the upload folder and returns it as the preview's
        // newPhoto result.
        File photo = mark(new File(FilePathUtil.getUploadPath() + name));
        shadowOf(screen).receiveResult(next(screen, Act_ImagePreview.class), Activity.RESULT_OK,
                new Intent().putExtra("newPhoto", photo));
        return photo;
    }

    /** Gives the photo bytes of its own, so that its upload can be told apart. */
    private static File mark(File photo) throws Exception {
        // For example, box.jpeg gets the bytes of "photo box.jpeg".
        Files.write(photo.toPath(), ("photo " + photo.getName()).getBytes("UTF-8"));
        return photo;
    }

    private static List<String> markers(File... photos) {
        // Builds the expected upload contents in the same form mark writes them, in the order
        // given.
        List<String> markers = new ArrayList<>();
        for (File photo : photos) {
            markers.add("photo " + photo.getName());
        }
        return markers;
    }

    /** The uploads the job's one submission names, in its order. */
    private List<String> sentPhotos(String jobId, String action) throws Exception {
        JSONArray ids = onlySubmission(jobId, action).getJSONArray("fileIds");
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            // Each id's upload is read back as UTF-8 text, so marked photos compare equal to their
            // markers.
            sent.add(new String(backend.upload(ids.getString(i)), "UTF-8"));
        }
        return sent;
    }

    /** Runs the kept-request sync and returns {finished, all succeeded}. */
    private boolean[] sync() throws Exception {
        // outcome[0] turns true on finish or on a session error; outcome[1] stays false on a
        // session error.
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
        // The manager must report that it started, which needs at least one kept request.
        assertTrue(manager.startUploadJobRequestCachesIfNeed());
        TestSupport.await(() -> outcome[0]);
        return outcome;
    }

    private JSONObject onlySubmission(String jobId, String action) throws Exception {
        List<JSONObject> found = JobStepActions.submissions(backend, jobId, action);
        // Fails if the job has no submission, or more than one, for this action.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private String signCode(String jobId) throws Exception {
        // The valid sign code is taken from the job as the backend holds it.
        return JobStepActions.signCode(JobStepActions.job(backend, jobId));
    }

    private static void awaitFinished(final Activity screen) throws Exception {
        try {
            TestSupport.await(() -> screen.isFinishing());
        } catch (AssertionError e) {
            // A timeout is rethrown with the last toast text, which usually tells why the screen
            // stayed.
            throw new AssertionError("not finished; last toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    private static void click(Activity screen, int id) {
        // performClick returns false when the view has no click listener, so a wrong id or an
        // unwired view fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now; the final 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
