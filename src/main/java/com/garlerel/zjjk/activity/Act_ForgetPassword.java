/*
 * Shows a fixed support phone number on a forgot-password screen. Tapping its row hands the number
 * to the system dialer, and the back button closes the screen.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.zjjk.util.ToastUtil;

public class Act_ForgetPassword extends Act_Base implements View.OnClickListener{

    private LinearLayout telBtn;
    private TextView telNum;
    /**
     * This value is shown in telNum and is also appended as-is after "tel:" to build the dial URI.
     */
    private String telephone = "4000000000";
    private Button leftBtn;
    private Button rightBtn;
    private TextView titleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_forbidden_tip);

        initView();
    }

    private void initView() {
        telBtn = (LinearLayout) findViewById(com.antong.truckmarket.R.id.telBtn);
        // The activity itself handles clicks for both telBtn and left_btn, dispatched by view id
        // in onClick.
        telBtn.setOnClickListener(this);
        
        telNum = (TextView) findViewById(com.antong.truckmarket.R.id.telNum);
        telNum.setText(telephone);
         
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        leftBtn.setOnClickListener(this);
        
        rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
        rightBtn.setVisibility(View.GONE);
        
        titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        titleTV.setText("忘记密码");
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case com.antong.truckmarket.R.id.telBtn:   //拨打客户电话
            telephone = telephone.trim();
            if(telephone!=null && !telephone.isEmpty()) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user still
                    // places the call, so this needs no call permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showToast("未找到拨号应用！", Toast.LENGTH_SHORT);
                }
            }
            break;
        case com.antong.truckmarket.R.id.left_btn:
            finish();
            break;
        }
    }

}
