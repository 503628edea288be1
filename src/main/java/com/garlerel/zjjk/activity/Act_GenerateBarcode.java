/*
 * Displays one code, passed in through the jobCode extra, in three ways: as text, as a QR image
 * and as a wide one-dimensional barcode image. The type extra only switches the title between two
 * labels, and onDestroy recycles both generated bitmaps.
 */
package com.garlerel.zjjk.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.google.zxing.WriterException;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.QRCodeUtil;
import com.zxing.ecoding.EncodingHandler;

public class Act_GenerateBarcode extends Act_Base{
    
    private Button leftBtn;
    private ImageView qrCodeIV;
    private String jobCode;
    private TextView jobCodeTv;
    private ImageView barcodeIV;
    
    private Bitmap qrCodeBitmap;
    private Bitmap barcodeBitmap;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_loading);
        
        // Read once and reused for the text view, the QR image and the barcode image.
        jobCode = getIntent().getStringExtra("jobCode");
        
        initView();
        initData();
        initMonitor();
    }
    
    private void initView() {
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        int type = getIntent().getIntExtra("type",0);
        // Type 0, which is also the default when the extra is missing, gets the task-number title.
        // Any other value gets the appointment-code title.
        if(type == 0) {
            titleTV.setText("任务单号");
        } else {
            titleTV.setText("预约码");
        }
        
        qrCodeIV = (ImageView) findViewById(com.antong.truckmarket.R.id.eachBarcodeIV);
        barcodeIV = (ImageView) findViewById(com.antong.truckmarket.R.id.barcodeIV);
        jobCodeTv = (TextView) findViewById(com.antong.truckmarket.R.id.jobCodeTv);
    }

    
    private void initData() {
        jobCodeTv.setText(jobCode);
        
        try {
            // 220 is passed as the QR image size. If a WriterException is thrown, only the stack
            // trace is printed, and qrCodeIV is left without an image.
            qrCodeBitmap = EncodingHandler.createQRCode(jobCode, 220);
            qrCodeIV.setImageBitmap(qrCodeBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        
        // A 1500 by 100 barcode is requested. With drawTextFlag false no digits are drawn under
        // the bars, and jobCodeTv shows the code as text instead.
        int BARCODE_WIDTH      =           1500;    //条码宽度 
        int BARCODE_HEIGTH     =            100;    //条码高度 
        boolean drawTextFlag   =          false;    //是否在条码下方绘制数字 
        barcodeBitmap = QRCodeUtil.creatBarcode(getApplicationContext(), jobCode, BARCODE_WIDTH, BARCODE_HEIGTH, drawTextFlag);
        
        // A null result leaves barcodeIV as the layout defined it.
        if(barcodeBitmap != null) {
            barcodeIV.setImageBitmap(barcodeBitmap);
        }
    }
    
    private void initMonitor() {
        leftBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bitmaps are released when the screen is destroyed. qrCodeBitmap is still null
        // if QR encoding threw.
        ImageCompressUtil.recyleBitmap(qrCodeBitmap);
        ImageCompressUtil.recyleBitmap(barcodeBitmap);
    }
}
