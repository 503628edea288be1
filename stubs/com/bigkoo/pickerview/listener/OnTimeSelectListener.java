// Stands in for Android-PickerView's listener of a confirmed time (the picker library is not available).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
