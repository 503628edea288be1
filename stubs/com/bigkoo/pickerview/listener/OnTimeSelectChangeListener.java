// Stands in for Android-PickerView's listener of a time changed while picking (the picker library is not available).
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {

    void onTimeSelectChanged(Date date);
}
