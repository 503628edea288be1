/*
 * Collects a job's packing details (receipt number, seal number, packing time), one receipt photo
 * and three box photos, then uploads the photos one at a time and submits the loading as finished.
 * preSubmit validates the form and uploads the receipt photo first. Each upload success comes back
 * to onFinishedSucceed, which stores the id and calls uploadOrSubmit; that uploads the next box
 * photo until every photo has an id, then submitFinishLoading sends all ids. picFileList and
 * fileIds are kept aligned by index, and retakes or deletions trim fileIds so the affected photos
 * upload again. When a request fails, the user may cache the submission in RequestCacheTable;
 * isRequestCached then stops onDestroy from deleting the photo files.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlerel.eventbus.EventBus;
import com.garlerel.eventbus.Subscriber;
import com.garlerel.zjjk.adapter.PicGridViewAdapter;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.network.ActionConfig;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CacheUtils;
import com.garlerel.zjjk.util.DataUtil;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.EditTextInputLowerToUpper;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.QueRenDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Act_SubmitPickingList extends Act_Base {

    /**
     * Sent as the line name in finishLoading; filled by typing, by a scan result, or by a response
     * with id 32.
     */
    private EditText receiptNoET;
    /**
     * Sent as the physics code in finishLoading.
     */
    private EditText sealNoET;
    /**
     * Submit button whose enabled state also marks whether a request is in flight:
     * onRequestStarted disables it, onRequestAbsolutelyCompleted enables it again, and the photo
     * grid refuses taps while it is disabled.
     */
    private LinearLayout submitLL;

    /**
     * Holds the packing time as text in DateUtil.PATTERN_3, submitted exactly as shown.
     */
    private TextView receipttimeTV;
    private TimePickerView pvTime;

    private GridView picGV;
    private PicGridViewAdapter picGVAdapter;
    /**
     * Shows the receipt photo; a tap takes or previews it, a long press clears it.
     */
    private ImageView loadImageView;

    private Job curJob;
    private QueRenDialog deleteDialog;// 删除提示

    /**
     * The last entry is always a null placeholder for the add button, so real photos sit at
     * indices 0 to size-2 and new photos are inserted just before it.
     */
    private List<File> picFileList;// 包含添加按钮的文件列表
    /**
     * Grid index of the item last tapped or long-pressed; the delete dialog and the IMG_PREVIEW
     * result read it later, so it must not change between the tap and that callback.
     */
    private int currPicPosition;
    /**
     * Both camera flows (box photos and receipt photo) write here and then compress a copy out of
     * it, so it is reused and is deleted in onDestroy.
     */
    private File tempFile;// 暂存新拍摄的照片

    /**
     * Server ids of the box photos in grid order: entry i belongs to picFileList.get(i), so its
     * size is also the index of the next photo to upload.
     */
    private ArrayList<String> fileIds;
    private File currPhotoFile;// 当前可以重拍或查看放大的照片
    /**
     * Source image from the SIGNATURE_PIC_PATH event; only its compressed copy goes into the grid.
     */
    private File signatrueFile;
    /**
     * Compressed receipt photo; null until one is taken, and preSubmit refuses to submit without
     * it.
     */
    private File loadFile;
    /**
     * Server id of loadFile; while empty, the receipt photo must be uploaded first, and
     * onFinishedSucceed uses this to tell which photo an upload response belongs to.
     */
    private String loadFileId;

    /**
     * Set once addFailedRequest has stored the file paths for a later retry.
     */
    private boolean isRequestCached;
    private QueRenDialog saveDialog;// 保存数据的提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_pickinglist);
        // initView must run before initMonitor and initData, which use its views; the time picker
        // is built last and is only opened by a later click.
        initHttpCallbackHandler();
        initView();
        initMonitor();
        initData();
        initTimePicker();
    }

    private void initView() {
        findViewById(R.id.right_btn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_tv)).setText("报装箱单号");
        loadImageView = (ImageView) findViewById(R.id.loadImageView);
        receiptNoET = (EditText) findViewById(R.id.receiptNoET);

        sealNoET = (EditText) findViewById(R.id.sealNoET);
        EditTextInputLowerToUpper lowerToUpper = new EditTextInputLowerToUpper();
        receiptNoET.setTransformationMethod(lowerToUpper);
        sealNoET.setTransformationMethod(lowerToUpper);
        submitLL = (LinearLayout) findViewById(R.id.submitLL);

        receipttimeTV = (TextView) findViewById(R.id.receipttimeTV);
        // Defaults to the current time, so the empty-time check in preSubmit passes unless the
        // text is cleared.
        receipttimeTV.setText(DateUtil.convertDate2Str(new Date(), DateUtil.PATTERN_3));

        picGV = (GridView) findViewById(R.id.picGV);

        findViewById(R.id.receipttimeLL).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pvTime.show();
            }
        });
    }

    private void initTimePicker() {
        Calendar startDate = Calendar.getInstance();
        // The earliest selectable time is the job's assignTime extra, falling back to now; the
        // latest is the moment the picker is built. For example, a job assigned at 08:00 and a
        // picker built at 10:30 allow any minute from 08:00 to 10:30.
        long time = getIntent().getLongExtra("assignTime", System.currentTimeMillis());
        startDate.setTimeInMillis(time);

        Calendar endDate = Calendar.getInstance();
        //时间选择器
        pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                receipttimeTV.setText(DateUtil.convertDate2Str(date, DateUtil.PATTERN_3));
            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, true, true, true, false})// 不显示秒
                .isDialog(true)
                .setRangDate(startDate, endDate)
                .setDate(endDate)
                .build();
        //dialog模式下设置相关属性
        Dialog mDialog = pvTime.getDialog();
        // The picker is built in dialog mode, so its container is laid out full width and the
        // window is anchored to the bottom of the screen.
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(com.amap.api.navi.R.style.amap_navi_broadcast_model_mute);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }

    private void initData() {
        // A job is required; without one the screen shows a toast and closes.
        curJob = (Job) getIntent().getSerializableExtra("job");
        if (curJob == null) {
            ToastUtil.showToast("数据出错", Toast.LENGTH_LONG);
            finish();
        } else {
            try {
                // If the temp path cannot be obtained, noSDCardExist closes the screen and
                // initPicGV is skipped, so picFileList stays null; onDestroy checks for that.
                tempFile = new File(FilePathUtil.getTempImageFilePath());
            } catch (Exception e) {
                e.printStackTrace();
                noSDCardExist();
                return;
            }
            initPicGV();
        }
    }

    private void initPicGV() {
        picFileList = new ArrayList<File>();
        fileIds = new ArrayList<String>();
        // Starts with only the add-button entry, so the real photo count begins at 0.
        picFileList.add(null);
        picGVAdapter = new PicGridViewAdapter(this, picFileList);
        picGV.setAdapter(picGVAdapter);
    }

    private void noSDCardExist() {
        // Shows a string resource as a long toast, then closes the screen.
        ToastUtil.showToast(getResources().getString(com.amap.api.navi.R.string.amap_navi_search_input_text_size),
                Toast.LENGTH_LONG);
        finish();
    }

    private void initMonitor() {
        ClickListener clickListener = new ClickListener();
        findViewById(R.id.left_btn).setOnClickListener(clickListener);
        submitLL.setOnClickListener(clickListener);
        picGV.setOnItemClickListener(new PicItemClickListener());
        picGV.setOnItemLongClickListener(new PicItemLongClickListener());
        loadImageView.setOnClickListener(clickListener);
        loadImageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Acts only when a receipt photo exists; confirming clears both the file and its
                // id, so the next tap opens the camera again and the next submit uploads a new
                // receipt photo.
                if (loadFile != null) {
                    final QueRenDialog dialog = new QueRenDialog(Act_SubmitPickingList.this);
                    dialog.setTitleText("删除提示");
                    dialog.setContentText("确定删除该照片？");
                    dialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

                        @Override
                        public void button2function() {
                            dialog.dismiss();
                        }

                        @Override
                        public void button1function() {
                            dialog.dismiss();
                            loadFile = null;
                            loadFileId = null;
                            loadImageView.setImageResource(com.amap.api.navi.R.drawable.amap_navi_prefer_setting_btn_on);
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
    }

    /**
     * Built once and reused; the confirm button reads currPicPosition when pressed, so it deletes
     * whichever photo was long-pressed last.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new QueRenDialog(this);
            deleteDialog.setTitleText("删除提示");
            deleteDialog.setContentText("确定删除该照片？");
            deleteDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

                @Override
                public void button2function() {
                    deleteDialog.dismiss();
                }

                @Override
                public void button1function() {
                    deleteDialog.dismiss();
                    // The long-click listener opens this dialog only for indices below the real
                    // count, so the placeholder at the end is never removed here; the photo is
                    // removed from the list and its file deleted.
                    File file = picFileList.remove(currPicPosition);
                    file.delete();
                    // An id exists only for photos already uploaded; removing the id at the same
                    // index keeps the later ids aligned with their photos after the list shifts.
                    if (currPicPosition < fileIds.size()) {
                        fileIds.remove(currPicPosition);
                    }
                    picGVAdapter.notifyDataSetChanged();
                }
            });
        }
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Subtracts the placeholder: three photos give a list size of 4 and a count of 3.
     */
    private int getPicsRealCount() {
        return picFileList.size() - 1;
    }

    /**
     * Checks run in order (time, at least three box photos, receipt photo), and only the first
     * failure is shown and shaken; a valid form either uploads the receipt photo or goes straight
     * on to the box photos.
     */
    private void preSubmit() {
        String lineName = receiptNoET.getText().toString().trim();
        String physicsCode = sealNoET.getText().toString().trim();
        String receiptTime = receipttimeTV.getText().toString().trim();
        if (TextUtils.isEmpty(receiptTime)) {
            ToastUtil.showToast("请选择装箱时间", Toast.LENGTH_SHORT);
            AnimShakeUtil.shake(receipttimeTV);
        } else if (getPicsRealCount() < 3) {
            ToastUtil.showToast("必须拍摄3张装箱照片", Toast.LENGTH_SHORT);
            AnimShakeUtil.shake(picGV);
        } else if (loadFile == null) {
            ToastUtil.showToast("请拍摄装箱单照片", Toast.LENGTH_SHORT);
            AnimShakeUtil.shake(loadImageView);
        } else if (TextUtils.isEmpty(loadFileId)) {
            RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.ADD_TALLYING.getName(), loadFile);
        } else {
            // The receipt photo kept its id from an earlier attempt, so the box photos go on.
            uploadOrSubmit();
        }
    }

    /**
     * Called after each upload success and from preSubmit; submits once the id count equals the
     * photo count. For example, with three photos and one id, it uploads picFileList.get(1); with
     * three ids, it submits.
     */
    private void uploadOrSubmit() {
        if (getPicsRealCount() == 0) {
            submitFinishLoading();
        } else {
            if (fileIds.size() == getPicsRealCount()) {
                submitFinishLoading();
            } else {
                uploadFile();
            }
        }
    }

    // 完成装货
    private void submitFinishLoading() {
        // The receipt photo id comes first, then the box photo ids in grid order.
        ArrayList<String> uploadFileIds = new ArrayList<String>();
        uploadFileIds.add(loadFileId);
        uploadFileIds.addAll(fileIds);
        for (int i = 0; i < uploadFileIds.size(); i++) {
            Logger.i("确认" + i + "：" + uploadFileIds.get(i));
        }
        String lineName = receiptNoET.getText().toString().trim();
        String physicsCode = sealNoET.getText().toString().trim();
        String receiptTime = receipttimeTV.getText().toString().trim();
        RequestHttp.finishLoading(defaultCallbackHandler, curJob.jobId, receiptTime, lineName, physicsCode, "1", "",
                uploadFileIds);
    }

    // 上传文件
    private void uploadFile() {
        // Photos upload in grid order, so the number of ids already received is the index of the
        // next photo.
        int position = fileIds.size();
        RequestHttp.uploadFile(defaultCallbackHandler, ActionConfig.Action.ADD_TALLYING.getName(),
                picFileList.get(position));
    }

    @Override
    public void onRequestStarted(int functionId) {
        submitLL.setEnabled(false);
        if (functionId == 32) {
            showLoadingDialog("正在请求回单条码");
        } else if (functionId == 33) {
            showLoadingDialog("正在校验验证码");
        } else if (functionId == 18) {
            int uploadingNum = fileIds.size() + 1;
            Logger.i("正在上传文件：" + uploadingNum + "/" + getPicsRealCount());
            showLoadingDialog("照片上传中[" + uploadingNum + "/" + getPicsRealCount() + "]");
        } else {
            super.onRequestStarted(functionId);
        }
    }

    @Override
    public void onRequestAbsolutelyCompleted(int functionId) {
        // Runs at the end of each request, whatever the outcome, and reopens the submit button and
        // the photo grid.
        submitLL.setEnabled(true);
    }

    @Override
    public void onFinishedSucceed(int what, Object msgObj) {
        switch (what) {
            case 18:
                // While loadFileId is empty, a response with id 18 is taken as the receipt photo's
                // id; after that, it is taken as the next box photo's id, and either way the
                // upload chain continues.
                String fileId = (String) msgObj;
                // The receipt photo is uploaded first (preSubmit) while it has no id, so that
                // response fills loadFileId and later responses are photo ids.
                if (TextUtils.isEmpty(loadFileId)) {
                    loadFileId = fileId;
                    uploadOrSubmit();
                } else {
                    fileIds.add(fileId);
                    uploadOrSubmit();
                }
                Logger.i("返回：" + fileId);
                break;

            case 26:
                // Response 26 completes the flow: toast, RESULT_OK and close.
                showToastAndDismissLoadingDialog("完成装货！");
                notifyUpdateJob();
                break;

            case 32:
                // Only a non-empty code fills the receipt number and closes the loading dialog.
                if (msgObj != null) {
                    String code = (String) msgObj;
                    if (!DataUtil.isEmpty(code)) {
                        dismissLoadingDialog();
                        receiptNoET.setText(code);
                    }
                }
                break;

            case 33:
                showToastAndDismissLoadingDialog("校验正确！");
                break;

            default:
                break;
        }
    }

    private void notifyUpdateJob() {
        // RESULT_OK tells the calling screen that the job changed.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onRequestErrored(int functionId) {
        super.onRequestErrored(functionId);
        // Failures of ids 32 and 33 only get the base handling; any other failure offers to save
        // the submission for later.
        if (functionId != 32 && functionId != 33) {
            showSaveDialog();
        }
    }

    @Override
    protected void onRequestTimeOuted(int functionId) {
        super.onRequestTimeOuted(functionId);
        if (functionId != 32 && functionId != 33) {
            showSaveDialog();
        }
    }

    @Override
    protected void onFinishedServerErrored(int functionId, String reason) {
        super.onFinishedErrored(functionId, reason);
        if (functionId != 32 && functionId != 33) {
            showSaveDialog();
        }
    }

    /**
     * Offered only when CacheUtils.needCache() is true; the dialog is built once and reused.
     */
    private void showSaveDialog() {
        if (CacheUtils.needCache()) {
            if (saveDialog == null) {
                saveDialog = new QueRenDialog(this);
                saveDialog.setTitleText("失败提示");
                saveDialog.setContentText("提交失败！是否要继续完成该操作，稍候再提交？");
                saveDialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {

                    @Override
                    public void button2function() {
                        saveDialog.dismiss();
                    }

                    @Override
                    public void button1function() {
                        saveDialog.dismiss();
                        addFailedRequest();
                    }
                });
            }
            if (!saveDialog.isShowing()) {
                try {
                    saveDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a finish-loading request with id 26 whose params carry no file ids, plus the file
     * paths in submit order: receipt photo first, then box photos. With three box photos the array
     * has four entries, and index i+1 takes picFileList.get(i).
     */
    private void addFailedRequest() {
        String lineName = receiptNoET.getText().toString().trim();
        String physicsCode = sealNoET.getText().toString().trim();
        String receiptTime = receipttimeTV.getText().toString().trim();
        final String requestParams = RequestHttp.getFinishLoadingParams(curJob.jobId, lineName, physicsCode, receiptTime,
                "1", "", null);
        String[] files = new String[getPicsRealCount() + 1];
        files[0] = loadFile.getAbsolutePath();
        for (int i = 0; i < files.length - 1; i++) {
            files[i + 1] = picFileList.get(i).getAbsolutePath();
        }
        RequestCache requestCache = new RequestCache(26, requestParams, null,
                files);
        RequestCacheTable.add(requestCache);
        // Keeps the stored files from being deleted by onDestroy, since the cached request points
        // at their paths.
        isRequestCached = true;
        // Runs the normal success path, so the calling screen sees the job as finished and this
        // screen closes.
        onFinishedSucceed(26, null);
        notifyUpdateJobRequestCaches();
    }

    private void notifyUpdateJobRequestCaches() {
        // Posts true under the UPDATE_JOB_REQUEST_CACHE tag on the default EventBus.
        EventBus.getDefault().post(true, "UPDATE_JOB_REQUEST_CACHE");
    }

    @Subscriber(tag = "SIGNATURE_PIC_PATH")
    private void getSignaturePicPath(String signaturePicPath) {
        try {
            signatrueFile = new File(signaturePicPath);
            saveSigntrueToUploadPath();
            // The compressed copy goes in after the other photos, ahead of the placeholder.
            picFileList.add(getPicsRealCount(), currPhotoFile);
            picGVAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            noSDCardExist();
        }
    }

    // 拍照
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Removes the previous capture so the camera writes a fresh file into tempFile.
        if (tempFile.exists() && tempFile.isFile()) {
            tempFile.delete();
        }
        // The capture target is passed as a FileProvider7 URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
        startActivityForResult(intent, ActRequestCode.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ActRequestCode.CAMERA:
                if (resultCode == RESULT_OK) {
                    saveImageToUploadPath();
                    // Inserts before the placeholder: with [a, b, null] the new photo goes in at
                    // index 2, giving [a, b, c, null].
                    picFileList.add(getPicsRealCount(), currPhotoFile);
                    picGVAdapter.notifyDataSetChanged();
                }
                break;

            case ActRequestCode.IMG_PREVIEW:
                // The preview screen returns "newPhoto" when the photo was retaken. It replaces
                // the entry at the tapped position; the ids from that index on are dropped, so it
                // and the photos after it are uploaded again.
                if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("newPhoto") != null) {
                    currPhotoFile = (File) data.getSerializableExtra("newPhoto");
                    picFileList.set(currPicPosition, currPhotoFile);
                    if (currPicPosition < fileIds.size()) {
                        // Example: with ids for photos 0, 1 and 2, retaking photo 1 keeps only the
                        // id of photo 0.
                        fileIds.subList(currPicPosition, fileIds.size()).clear();
                    }
                    picGVAdapter.notifyDataSetChanged();
                }
                break;

            case ActRequestCode.SCAN_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    String receiptNo = data.getStringExtra("result");
                    // The scanned value replaces the receipt number text.
                    receiptNoET.setText(receiptNo);
                }
                break;

            case ActRequestCode.CAMERA2:
                if (resultCode == RESULT_OK) {
                    String toPath = null;
                    try {
                        // Each compressed copy gets a new name from the current milliseconds in
                        // the upload directory.
                        toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
                    } catch (Exception e) {
                        noSDCardExist();
                        break;
                    }

                    // Compressed at quality 80 into the upload path; the thumbnail is decoded with
                    // a sample size of 4.
                    loadFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath,
                            80);
                    loadImageView.setImageBitmap(ImageCompressUtil.getCompressBitmapBySampleSize(
                            loadFile.getAbsolutePath(), 4));
                }
                break;
            case ActRequestCode.IMG_PREVIEW2:
                if (resultCode == RESULT_OK && data != null && data.getSerializableExtra("newPhoto") != null) {
                    loadFile = (File) data.getSerializableExtra("newPhoto");
                    // A retaken receipt photo loses its id, so the next submit uploads it again.
                    loadFileId = null;
                    loadImageView.setImageBitmap(ImageCompressUtil.getCompressBitmapBySampleSize(
                            loadFile.getAbsolutePath(), 4));
                }
                break;
            default:
                break;
        }
    }

    private void saveSigntrueToUploadPath() {
        String toPath;
        try {
            // If the upload path cannot be obtained, the screen closes and currPhotoFile is not
            // updated.
            toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
        } catch (Exception e) {
            noSDCardExist();
            return;
        }
        currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(signatrueFile.getAbsolutePath(), toPath,
                80);
    }

    private void saveImageToUploadPath() {
        String toPath;
        try {
            toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
        } catch (Exception e) {
            noSDCardExist();
            return;
        }
        // Compresses the camera capture in tempFile at quality 80 into currPhotoFile, which the
        // CAMERA result then inserts into the grid.
        currPhotoFile = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(), toPath,
                80);
    }

    @Override
    protected void onDestroy() {
        // The temp capture is always removed; box and receipt photos are deleted only when no
        // cached request still refers to them.
        FilePathUtil.deleteFile(tempFile);
        if (!isRequestCached && picFileList != null) {
            for (int i = 0; i < getPicsRealCount(); i++) {
                FilePathUtil.deleteFile(picFileList.get(i));
            }
            picFileList.clear();
            FilePathUtil.deleteFile(loadFile);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private class PicItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid taps are refused while a request is in flight, because the uploads index into
            // picFileList.
            if (!submitLL.isEnabled()) {
                ToastUtil.showToast("数据提交中，请等待响应后再操作", Toast.LENGTH_LONG);
            } else {
                currPicPosition = position;
                int lastPosition = picFileList.size() - 1;
                if (position == lastPosition) {
                    // The placeholder sits at index 3 only when three photos already exist.
                    if (lastPosition >= 3) {
                        ToastUtil.showToast("装箱照片最多只能拍摄3张", Toast.LENGTH_SHORT);
                    } else {
                        takePhoto();
                    }
                } else {
                    Intent intent = new Intent(Act_SubmitPickingList.this, Act_ImagePreview.class);
                    // Opens the tapped photo in preview; a retake comes back through IMG_PREVIEW.
                    intent.putExtra("photoFile", picFileList.get(position));
                    startActivityForResult(intent, ActRequestCode.IMG_PREVIEW);
                }
            }
        }

    }

    private class PicItemLongClickListener implements OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            currPicPosition = position;
            // Long presses on the placeholder are ignored.
            if (position < getPicsRealCount()) {
                showDeleteDialog();
            }
            return true;
        }

    }

    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_btn:
                    finish();
                    break;

                case R.id.submitLL:
                    preSubmit();
                    break;

                case R.id.loadImageView:
                    // With no receipt photo, a tap opens the camera into tempFile under CAMERA2;
                    // otherwise it opens the preview under IMG_PREVIEW2.
                    if (loadFile == null) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (tempFile.exists() && tempFile.isFile()) {
                            tempFile.delete();
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(
                                Act_SubmitPickingList.this, tempFile));
                        startActivityForResult(intent, ActRequestCode.CAMERA2);
                    } else {
                        Intent intent = new Intent(Act_SubmitPickingList.this, Act_ImagePreview.class);
                        intent.putExtra("photoFile", loadFile);
                        startActivityForResult(intent, ActRequestCode.IMG_PREVIEW2);
                    }
                    break;

                default:
                    break;
            }
        }

    }

}
