/*
 * Runs a four-digit entry pad that either sets up an app entry password or checks one, with the
 * password kept as an MD5 hash through SPUserUtil. onCreate picks the mode: an empty stored hash
 * means set-up, anything else means check. Each digit button raises the shared counter iTime and
 * then calls setPwd, which writes the digit into the slot that counter points at. On the fourth
 * digit, set-up mode stores the hash only after two matching entries, while check mode hashes one
 * entry and compares it with the stored hash. cleanPwd resets every slot and the counter,
 * cleanPwdKey steps back one slot, and the KG_State extra changes what happens after success.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.MD5Encoder;
import com.garlerel.zjjk.util.SPUserUtil;
import com.garlerel.zjjk.util.ToastUtil;

public class Act_EasyPwd extends Act_Base{
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private Button btn5;
    private Button btn6;
    private Button btn7;
    private Button btn8;
    private Button btn9;
    private Button btn0;
    private ImageButton btnClean;
    private Button btnClose;
    private TextView tvPwd1;
    private TextView tvPwd2;
    private TextView tvPwd3;
    private TextView tvPwd4;
    private TextView tvMessage1,tvMessage2;
    //已输入的位数
    private int iTime = 0;
    //已保存的密码（MD5）
    private String strPwd ;
    //输入的密码
    private String strPwd1 = "";
    /**
     * In set-up mode this holds the second entry, which must equal strPwd1. In check mode it holds
     * the MD5 of the entry.
     */
    private String strPwd2 = "";
    //开关
    private boolean kg_State;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_activity_navi);
        
        // Read once here. When true, a matching set-up closes the screen, and a correct check
        // clears the stored hash instead of opening Act_MeetCar.
        kg_State = this.getIntent().getBooleanExtra("KG_State", false);
        
        tvPwd1 = (TextView) findViewById(com.antong.truckmarket.R.id.tvPwd1);
        tvPwd2 = (TextView) findViewById(com.antong.truckmarket.R.id.tvPwd2);
        tvPwd3 = (TextView) findViewById(com.antong.truckmarket.R.id.tvPwd3);
        tvPwd4 = (TextView) findViewById(com.antong.truckmarket.R.id.tvPwd4);
        tvMessage1 = (TextView) findViewById(com.antong.truckmarket.R.id.tvMessage1);
        
        //设置返回
        Button leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        //隐藏右面按钮
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        
        // setPwd tests this same value on every fourth digit, so it decides both the texts set
        // below and what a completed entry does.
        strPwd = SPUserUtil.getEasyPwdPreferences();
        tvMessage2 = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        
        
        // Set-up mode shows the prompt line and the set-up title. Check mode uses the check title
        // and hides both prompt lines.
        if("".equals(strPwd))
        {
            tvMessage1 = (TextView) findViewById(com.antong.truckmarket.R.id.tvMessage1);
            tvMessage1.setText("请输入新密码");
            tvMessage2.setText("设置应用入口密码");
        }
        else
        {
            tvMessage2.setText("输入应用入口密码");
            ((TextView) findViewById(com.antong.truckmarket.R.id.tvMessage)).setVisibility(View.INVISIBLE);
            
            tvMessage1.setVisibility(View.GONE);
        }
        
        
        //1
        btn1 = (Button) findViewById(com.antong.truckmarket.R.id.btnOne);
        // Every digit button follows this pattern. iTime is raised first, so setPwd sees the
        // 1-based slot the new digit belongs in.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(1);
            }
        });
        
        //2
        btn2 = (Button) findViewById(com.antong.truckmarket.R.id.btnTwo);
        btn2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(2);
            }
        });
        
      //3
        btn3 = (Button) findViewById(com.antong.truckmarket.R.id.btnThree);
        btn3.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(3);
            }
        });
      //4
        btn4 = (Button) findViewById(com.antong.truckmarket.R.id.btnFour);
        btn4.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(4);
            }
        });
        //5
        btn5 = (Button) findViewById(com.antong.truckmarket.R.id.btnFive);
        btn5.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(5);
            }
        });
        //6
        btn6 = (Button) findViewById(com.antong.truckmarket.R.id.btnSix);
        btn6.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(6);
            }
        });
        //7
        btn7 = (Button) findViewById(com.antong.truckmarket.R.id.btnSeven);
        btn7.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(7);
            }
        });
        //8
        btn8 = (Button) findViewById(com.antong.truckmarket.R.id.btnEight);
        btn8.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(8);
            }
        });
        //9
        btn9 = (Button) findViewById(com.antong.truckmarket.R.id.btnNine);
        btn9.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(9);
            }
        });
        //0
        btn0 = (Button) findViewById(com.antong.truckmarket.R.id.btnZero);
        btn0.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                iTime += 1;
                setPwd(0);
            }
        });
        //Close
        btnClose = (Button) findViewById(com.antong.truckmarket.R.id.btnClose);
        // Closes without saving anything, so a half-entered code is dropped.
        btnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //清除
        btnClean = (ImageButton) findViewById(com.antong.truckmarket.R.id.btnClean);
        // Removes only the last entered digit, through cleanPwdKey.
        btnClean.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                cleanPwdKey();
            }
        });
        
    }

    /**
     * Writes digit i into slot iTime, from 1 to 4. Counts above 4 match no case and change
     * nothing. For example, pressing 1, 2, 3 and 4 fills the slots in order, and the fourth press
     * builds "1234" from their texts.
     */
    private void setPwd(int i) {
        switch(iTime)
        {
        case 1:
            tvPwd1.setText(String.valueOf(i));
            break;
        case 2:
            tvPwd2.setText(String.valueOf(i));
            break;
        case 3:
            tvPwd3.setText(String.valueOf(i));
            break;
        case 4:
            tvPwd4.setText(String.valueOf(i));
            
            // Set-up mode. The first full entry is only remembered and the pad cleared for a
            // repeat. The second entry must equal the first before its hash is saved.
            if("".equals(strPwd))
            {
                if("".equals(strPwd1))
                {
                    strPwd1 = tvPwd1.getText().toString()+tvPwd2.getText().toString()+tvPwd3.getText().toString()+tvPwd4.getText().toString();
                    // cleanPwd also sets iTime back to 0, so the repeat entry starts again at slot
                    // 1.
                    cleanPwd();
                    tvMessage1.setText("请重新输入新密码");
                }
                else
                {
                    strPwd2 = tvPwd1.getText().toString()+tvPwd2.getText().toString()+tvPwd3.getText().toString()+tvPwd4.getText().toString();
                    
                    // Equal entries are hashed with MD5Encoder and saved, and strPwd takes the
                    // hash. With kg_State set the screen closes; otherwise it stays open.
                    if(strPwd1.equals(strPwd2))
                    {
                        if(kg_State)
                        {
                            strPwd = MD5Encoder.encode(strPwd1);
                            SPUserUtil.setEasyPwdPerferences(strPwd);
                            finish();
                        }
                        else
                        {
                            strPwd = MD5Encoder.encode(strPwd1);
                            SPUserUtil.setEasyPwdPerferences(strPwd);
                        }
                        
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "两次输入的密码不同，请重新输入！", Toast.LENGTH_SHORT).show();
                        // Both entries are discarded on a mismatch, so set-up starts over from the
                        // first entry.
                        strPwd1 = "";
                        strPwd2 = "";
                        tvMessage1.setText("请输入新密码");
                        
                        cleanPwd();
                    }
                }
            }
            else
            {
                // Check mode. The four slot texts are joined and hashed the same way as in set-up,
                // then compared with the stored hash string.
                strPwd1 = tvPwd1.getText().toString()+tvPwd2.getText().toString()+tvPwd3.getText().toString()+tvPwd4.getText().toString();
                strPwd2 = MD5Encoder.encode(strPwd1);
                if(strPwd.equals(strPwd2))
                {
                    if(kg_State)
                    {
                        // Saving an empty hash puts the next visit to this screen into set-up
                        // mode.
                        SPUserUtil.setEasyPwdPerferences("");
                        finish();
                        // This break and the one after a wrong entry skip the log line below. The
                        // log is reached on every set-up path and after opening Act_MeetCar.
                        break;
                    }
                    else
                    {
                        Intent intent = new Intent(Act_EasyPwd.this,
                                Act_MeetCar.class);
                        startActivity(intent);
                        
                        finish();
                    }
                    
                }
                else
                {
                    // A wrong entry clears all four slots and resets the counter for another try.
                    ToastUtil.showToast("密码不正确", Toast.LENGTH_SHORT);
                    
                    cleanPwd();
                    break;
                }
            }
            
            Logger.i("easypwd", "password input finished");
            break;
        }
    }
    
    /**
     * 清除密码
     */
    private void cleanPwd() {
        tvPwd1.setText("");
        tvPwd2.setText("");
        tvPwd3.setText("");
        tvPwd4.setText("");
        iTime = 0;
        
    }
    
    /**
     * 删除最后一位密码
     */
    private void cleanPwdKey() {
        // Blanks the slot iTime points at, then lowers the counter so the next digit refills that
        // slot. At 0 nothing happens, and a count above 4 is only lowered.
        if(iTime > 0)
        {
            switch(iTime)
            {
            case 1:
                tvPwd1.setText("");
                break;
            case 2:
                tvPwd2.setText("");
                break;
            case 3:
                tvPwd3.setText("");
                break;
            case 4:
                tvPwd4.setText("");
                break;
            }
            iTime -= 1;
        }
    }
}
