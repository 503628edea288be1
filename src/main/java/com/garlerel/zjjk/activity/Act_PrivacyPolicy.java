/*
 * Privacy policy screen that loads a layout, sets the title, hides the title bar's right button
 * and closes when the left button is tapped; it holds no state and sends no requests.
 */
package com.garlerel.zjjk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.navi.R;

public class Act_PrivacyPolicy extends Act_Base {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_search_header_layout);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified this points to the activity, because a plain this here would be
                // the listener.
                Act_PrivacyPolicy.this.finish();
            }
        });
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        ((TextView) findViewById(com.antong.truckmarket.R.id.title_tv)).setText("隐私政策");

    }
}
