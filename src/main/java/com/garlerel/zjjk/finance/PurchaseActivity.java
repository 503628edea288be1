/*
 * Shows a subscription screen and wires its title, back, share, details and purchase views to one
 * click handler. It also builds a recommendation-code input dialog once during setup. onCreate
 * sets the layout, publishes the static instance and calls initView, which registers the listeners
 * and creates the dialog; onClick only shows that stored dialog, so initView must run before any
 * click is handled. The details and purchase views open RiskDetailsActivity and
 * CommitOrderActivity, the share view shows a toast, and the back view finishes the activity.
 */
package com.garlerel.zjjk.finance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.navi.R;
import com.garlerel.zjjk.activity.Act_Base;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.ToastUtil;

public class PurchaseActivity extends Act_Base implements View.OnClickListener {

    public static PurchaseActivity instance;
    /**
     * Built once in initView and reused for every tap on the recommendation-code view; both dialog
     * buttons empty its input field, so each showing starts blank.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_navi_lbs_widget_poi_input_res_item);
        // Holds the most recently created instance; each onCreate replaces it and its onDestroy
        // clears it.
        instance = this;
        initView();
    }

    private void initView() {
        TextView titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        // The right button is hidden and is given no listener.
        findViewById(com.antong.truckmarket.R.id.right_btn).setVisibility(View.GONE);
        findViewById(com.antong.truckmarket.R.id.left_btn).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_i_havw_recommended_code).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_service_terms).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_product_details).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_share).setOnClickListener(this);
        findViewById(com.antong.truckmarket.R.id.txt_purchase).setOnClickListener(this);

        titleTV.setText("申购");

        // Built here rather than on first click so onClick can call show directly; this activity
        // is both the dialog's context and the owner captured by its button handlers.
        dialog = getInputTwoBtnDialog(this);

    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this activity, so a newer
        // instance created before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        // Dispatches on the clicked view's id; each case matches one of the ids registered in
        // initView.
        switch (view.getId()) {
            case com.antong.truckmarket.R.id.txt_i_havw_recommended_code:
                dialog.show();

                break;
            case com.antong.truckmarket.R.id.txt_product_details:
                intent = new Intent(this, RiskDetailsActivity.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.txt_share:
                ToastUtil.showToast("分享");
                break;
            case com.antong.truckmarket.R.id.txt_purchase:
                intent = new Intent(this, CommitOrderActivity.class);
                startActivity(intent);
                break;
            case com.antong.truckmarket.R.id.left_btn:
                finish();
                break;
        }
    }


    /**
     * 关闭软键盘
     */
    public static void closeSoftKeyboard(Context context, EditText editText) {
        // Uses the edit text's window token, so the field must be attached to a shown window for
        // the keyboard to actually be hidden.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** 输入框 */
    public Dialog getInputTwoBtnDialog(Context activity) {

        final Dialog dialog = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题

        View dialogView = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_input_two_btn, null);
        // Width is 12/13 of the display's x size, multiplied before the integer division to keep
        // precision: a 1080-pixel-wide display gives 12960 / 13 = 996 pixels, while the height
        // wraps the content.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dialogView, lp);

        TextView txt_title = (TextView) dialog.findViewById(com.antong.truckmarket.R.id.dialog_title);
        txt_title.setText("填写朋友的推荐码");

        // Declared final so both anonymous button listeners can read and clear it.
        final EditText dialog_input_et = (EditText) dialog.findViewById(com.antong.truckmarket.R.id.dialog_input_et);

        dialog_input_et.setHint("请输入推荐码");
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Restricts typed characters to ASCII digits and letters, so any other character,
        // including a space, is rejected as it is entered.
        dialog_input_et.setKeyListener(DigitsKeyListener.getInstance(digits));

        dialog.findViewById(com.antong.truckmarket.R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read and trimmed before the field is cleared, so the field ends up
                // empty whether or not the code is accepted.
                String editTextStr = dialog_input_et.getText().toString().trim();
                dialog_input_et.setText("");
                // A non-empty code hides the keyboard and dismisses the dialog; an empty one keeps
                // the dialog open and shows a prompt toast instead.
                if (!TextUtils.isEmpty(editTextStr)) {
                    closeSoftKeyboard(PurchaseActivity.this, dialog_input_et);
                    dialog.dismiss();
                } else {
                    ToastUtil.showToast("请输入推荐码");
                }
            }
        });
        dialog.findViewById(com.antong.truckmarket.R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSoftKeyboard(PurchaseActivity.this, dialog_input_et);
                dialog.dismiss();
                dialog_input_et.setText("");
            }
        });
        // Outside touches do not close the dialog, so the user leaves it through the ok or cancel
        // button, or the back key, which this call leaves enabled.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
