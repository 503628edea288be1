/*
 * Records a short video through the landscape capture library and shows the outcome on this
 * screen. The capture button makes an empty .mp4 in the video folder and starts
 * VideoCaptureActivity with a fixed 480p low-quality configuration and that path. onActivityResult
 * keeps the returned path in filename and a status text in statusMessage, and
 * updateStatusAndThumbnail draws both. Tapping the thumbnail hands filename to an external player,
 * and the title bar's save button only closes the screen. filename and statusMessage carry the
 * state from one result to the next redraw.
 */
package com.garlerel.zjjk.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.jmolsmobile.landscapevideocapture.VideoCaptureActivity;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Module: 视频录制 <br>
 * Description: <br>
 * </p>
 */
public class Act_Video extends Act_Base implements View.OnClickListener{

    /**
     * Passed to CaptureConfiguration with MaxSize and isShowTime, in this order, each time a
     * capture starts, so a change here affects only captures started afterward.
     */
    private static final int MaxTime = 60;
    private static final int MaxSize = 10;
    private static final boolean isShowTime = true;

    private ImageView btn_capturevideo;
    private ImageView thumbnailIv;
    private TextView tv_status;

    private File videoFile;

    /**
     * Null until the first capture result, then keeps the last message; updateStatusAndThumbnail
     * fills in a default only while it is null.
     */
    private String statusMessage = null;
    /**
     * Path of the last successful recording. It is null before any recording and after a cancelled
     * or failed capture, and it decides both whether a thumbnail is shown and whether playVideo
     * does anything.
     */
    private String filename = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video);
        initHttpCallbackHandler();

        initView();

    }

    private void initView() {
        // 右边的保存按钮
        Button bt_right = (Button) findViewById(R.id.right_btn);
        bt_right.setVisibility(View.VISIBLE);
        bt_right.setText("保存");
        bt_right.setTextColor(getResources().getColor(R.color.white));
        bt_right.setBackground(null);

        bt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVideo();
            }
        });


        TextView tv_title = (TextView) findViewById(R.id.title_tv);
        tv_title.setText("视频录制");

        tv_status = (TextView) findViewById(R.id.tv_status);
        thumbnailIv = (ImageView) findViewById(R.id.iv_thumbnail);
        btn_capturevideo = (ImageView) findViewById(R.id.btn_capturevideo);

        thumbnailIv.setOnClickListener(this);
        btn_capturevideo.setOnClickListener(this);

        // Runs once with no result yet, so the default status text and the placeholder image are
        // shown.
        updateStatusAndThumbnail();
    }

    /**
     * 保存视频
     *
     */
    private void saveVideo(){
        // Sets no result and touches no file; it only closes the screen.
        finish();
    }


    /**
     * View的点击事件 ， 两个 View：
     * 1。 视频录制。 2，视频播放。
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (v.getId()){
            case R.id.iv_thumbnail:
                playVideo();
                break;
            case R.id.btn_capturevideo:
                startVideoCaptureActivity();
                break;
        }
    }
    /**
     * 视频录制
     */
    private void startVideoCaptureActivity() {
        // A new configuration is built on every press, so it always takes the current constants
        // and preset quality.
        CaptureConfiguration config = createCaptureConfiguration();

        //获取文件名及地址。
        videoFile = null;
        try {
            // createTempFile makes a new empty file with a unique name between video_ and .mp4, so
            // repeated captures never reuse a path; it throws if the folder cannot be written.
            videoFile = File.createTempFile("video_", ".mp4",FilePathUtil.getVideoPath());
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
            // Catches anything else thrown while getting the folder or creating the file; either
            // catch leaves videoFile null, which the check below handles.
            e.printStackTrace();
        }

        // Null when file creation failed, so an earlier recording is never written over.
        if (videoFile == null) {
            return;
        }
        // The field filename is set only from the capture result, so the
        // thumbnail and playback keep using the last finished video until a new result arrives.
        String outputPath = videoFile.getAbsolutePath();
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        intent.putExtra(VideoCaptureActivity.EXTRA_CAPTURE_CONFIGURATION, config);
        intent.putExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME, outputPath);
        // onActivityResult below switches on the result code only, so 0x65 (101) is never read
        // back.
        startActivityForResult(intent, 0x65);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result codes other than these three leave filename and statusMessage as they were, and
        // the screen is just redrawn.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Takes the path that the capture activity returns rather than videoFile, so the
                // thumbnail and playback follow what the result names.
                filename = data.getStringExtra(VideoCaptureActivity.EXTRA_OUTPUT_FILENAME);
                // The string resource is used as a format, with the returned path as its one
                // argument.
                statusMessage = String.format(getString(com.amap.api.navi.R.string.amap_navi_guide_child_icon_size), filename);
                break;
            case Activity.RESULT_CANCELED:
                filename = null;
                statusMessage = getString(com.amap.api.navi.R.string.amap_navi_text_size_mid);
                break;
            case VideoCaptureActivity.RESULT_ERROR:
                filename = null;
                statusMessage = getString(com.amap.api.navi.R.string.amap_navi_text_size_normal);
                break;
        }

        // Redraws before handing the result to the superclass.
        updateStatusAndThumbnail();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateStatusAndThumbnail() {
        // Only a redraw before any result uses this default; every handled result sets a message
        // first.
        if (statusMessage == null) {
            statusMessage = getString(com.amap.api.navi.R.string.amap_navi_guide_group_icon_size);
        }
        tv_status.setText(statusMessage);
        Bitmap thumbnailBitmap = getThumbnail();

        if (thumbnailBitmap != null) {
            thumbnailIv.setImageBitmap(thumbnailBitmap);
        } else {
            thumbnailIv.setImageResource(com.amap.api.navi.R.drawable.amap_navi_view_zoomout_normal);
        }
    }

    private Bitmap getThumbnail() {
        // createVideoThumbnail also returns null when the file cannot be decoded, so a missing or
        // broken video gets the same placeholder as no video.
        return filename == null ? null
                : ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
    }

    private CaptureConfiguration createCaptureConfiguration() {

        // Resolution and quality are fixed presets here; only the constants above tune the limits.
        PredefinedCaptureConfigurations.CaptureResolution resolution = PredefinedCaptureConfigurations.CaptureResolution.RES_480P;
        PredefinedCaptureConfigurations.CaptureQuality quality = PredefinedCaptureConfigurations.CaptureQuality.LOW;

        return new CaptureConfiguration(resolution, quality, MaxTime, MaxSize, isShowTime);
    }


    /**
     * 查看视频
     */
    public void playVideo(){
        // Without a finished recording the tap does nothing.
        if(null != filename){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider7.getUriForFile(this, new File(filename)), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // When no app can play video, the exception is swallowed and the tap has no
                // effect.
                startActivity(intent);
            }catch (ActivityNotFoundException e){

            }
        }
    }


}
