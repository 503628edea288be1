package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.util.Logger;
import com.garlerel.zjjk.util.SPUserUtil;

/**
 * The home screen after login: the signed-in driver and one entry button to each area. An entry
 * is a Button in act_meet_car's entriesLL whose android:tag is the full class name of the screen it
 * opens.
 */
public class Act_MeetCar extends FragmentAct_Base implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_meet_car);

		findViewById(R.id.left_btn).setVisibility(View.GONE);
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_tv)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.meetCarDriverTV)).setText(SPUserUtil.getPersonName());

		ViewGroup entries = (ViewGroup) findViewById(R.id.entriesLL);
		for (int i = 0; i < entries.getChildCount(); i++) {
			View entry = entries.getChildAt(i);
			if (entry.getTag() instanceof String) {
				entry.setOnClickListener(this);
			}
		}

		// The account tab: Frag_Account in place of the home page while its tab is chosen.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.meetCarAccountFL, new Frag_Account(), "tag_account").commit();
		((RadioGroup) findViewById(R.id.meetCarTabRG)).setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						boolean account = checkedId == R.id.meetCarAccountRB;
						findViewById(R.id.meetCarHomeLL).setVisibility(account ? View.GONE : View.VISIBLE);
						findViewById(R.id.meetCarAccountFL).setVisibility(account ? View.VISIBLE : View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		String screen = (String) v.getTag();
		try {
			startActivity(new Intent(this, Class.forName(screen)));
		} catch (ClassNotFoundException e) {
			Logger.e("no screen " + screen);
		}
	}
}
