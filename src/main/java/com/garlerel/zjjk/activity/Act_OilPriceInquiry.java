package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.Declare;
import com.garlerel.zjjk.network.RequestHttp;
import com.garlerel.zjjk.util.ArithUtil;
import com.garlerel.zjjk.util.ToastUtil;

import org.json.JSONObject;

/**
 * Screen titled with today's oil prices: the city of the last location fix (located now when
 * there is none) and that city's prices from the backend. The left button closes it, and the
 * right button is hidden.
 */
public class Act_OilPriceInquiry extends Act_Base implements View.OnClickListener{

    private CityFix cityFix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_route_foot_view_suggestpath);
        initHttpCallbackHandler();
        initView();
        TextView titleTV = (TextView)findViewById(com.antong.truckmarket.R.id.title_tv);
        titleTV.setText("今日油价");
        requestOilPrice();
    }

    /** Asks for the prices of the fix's city; without a city, takes a fix first. */
    private void requestOilPrice() {
        cityFix = new CityFix(this) {
            @Override
            void onCity(String city) {
                ((TextView) findViewById(com.antong.truckmarket.R.id.txt_city)).setText(city);
                RequestHttp.getOilPrice(defaultCallbackHandler, city);
            }
        };
        cityFix.start();
    }

    @Override
    protected void onFinishedSucceed(int what, Object obj) {
        super.onFinishedSucceed(what, obj);
        if (what == 40 && obj != null) {
            try {
                JSONObject prices = new JSONObject(obj.toString());
                ((TextView) findViewById(com.antong.truckmarket.R.id.txt_gasoline90)).setText(ArithUtil.formatPrice2(prices.getDouble("gasoline90")));
                ((TextView) findViewById(com.antong.truckmarket.R.id.txt_gasoline93)).setText(ArithUtil.formatPrice2(prices.getDouble("gasoline93")));
                ((TextView) findViewById(com.antong.truckmarket.R.id.txt_gasoline97)).setText(ArithUtil.formatPrice2(prices.getDouble("gasoline97")));
                ((TextView) findViewById(com.antong.truckmarket.R.id.txt_diesel0)).setText(ArithUtil.formatPrice2(prices.getDouble("diesel0")));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast("数据格式异常");
            }
        }
    }

    @Override
    protected void onDestroy() {
        cityFix.destroy();
        super.onDestroy();
    }

    private void initView(){
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        TextView txt_city=(TextView)findViewById(com.antong.truckmarket.R.id.txt_city);
        TextView txt_gasoline90=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline90);
        TextView txt_gasoline93=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline93);
        TextView txt_gasoline97=(TextView)findViewById(com.antong.truckmarket.R.id.txt_gasoline97);
        TextView txt_diesel0=(TextView)findViewById(com.antong.truckmarket.R.id.txt_diesel0);

        // The city text is read from the Declare singleton when the view is set up; a fix taken
        // here (CityFix) sets it again.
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
