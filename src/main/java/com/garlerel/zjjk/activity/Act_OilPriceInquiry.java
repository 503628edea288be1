package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.Declare;

/**
 * Screen titled with today's oil prices. The left button closes it, and the right button is
 * hidden.
 */
public class Act_OilPriceInquiry extends Act_Base implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_route_foot_view_suggestpath);
        initView();
        TextView titleTV = (TextView)findViewById(com.antong.truckmarket.R.id.title_tv);
        titleTV.setText("今日油价");
    }

    private void initView(){
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        TextView txt_city=(TextView)findViewById(com.antong.truckmarket.R.id.txt_city);
        TextView txt_gasoline90=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline90);
        TextView txt_gasoline93=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline93);
        TextView txt_gasoline97=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline97);
        TextView txt_diesel0=(TextView)findViewById(com.antong.truckmarket.R.id.txt_diesel0);

        // The city text is read from the Declare singleton once, when the view is set up.
        txt_city.setText(Declare.getInstance().city);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
