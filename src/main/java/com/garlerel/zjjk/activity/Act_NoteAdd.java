/*
 * Form for creating or editing a single ledger note. A Note passed as the serializable extra
 * "note" puts the screen in edit mode with its fields prefilled; without one, a fresh Note is used
 * and the date defaults to today. Money type, category and date are chosen through list dialogs
 * built on first use and a date-only picker. save validates the inputs, copies them into the Note
 * and writes it through NoteTable. A new entry keeps the form open and clears it, an edit returns
 * RESULT_OK and finishes, and in both cases an UPDATE_NOTE event is posted so that Act_Note
 * recomputes its totals.
 */
package com.garlerel.zjjk.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.adapter.SimpleTextAdapter;
import com.garlerel.zjjk.bean.Note;
import com.garlerel.zjjk.db.NoteTable;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.CustomDialogUtil;
import com.garlerel.zjjk.util.DateUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.util.Date;

public class Act_NoteAdd extends Act_Base {

    private Button saveBtn, leftBtn, rightBtn;
    private TextView titleTV, moneyTypeTV, moneyDetailTypeTV, timeTV;
    private EditText moneyET, remarkTV;

    /**
     * Each dialog is built on first use and reused afterwards. Until then it is null, which the
     * dismiss helpers check for.
     */
    private Dialog moneyTypeDialog;
    private Dialog incomeTypeDialog, expendTypeDialog;
    private TimePickerView pvTime;

    /**
     * True when no note extra arrived; save uses it to choose between adding and updating.
     */
    private boolean isToCreateNewNote;

    /**
     * The object save writes into: either the received note or a new one. In add mode the same
     * object is filled again on each later save.
     */
    private Note note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ae_simnavi_port_footer);
        // initData must follow initView because it writes into the found views. initTimePicker
        // completes before any click can reach pvTime.show.
        initView();
        initData();
        initMonitor();
        initTimePicker();
    }


    private void initView() {
        saveBtn = (Button) findViewById(com.antong.truckmarket.R.id.add_save_btn);
        leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
        rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
        rightBtn.setVisibility(View.GONE);
        titleTV = (TextView) findViewById(com.antong.truckmarket.R.id.title_tv);
        moneyTypeTV = (TextView) findViewById(com.antong.truckmarket.R.id.add_moneytype);
        moneyDetailTypeTV = (TextView) findViewById(com.antong.truckmarket.R.id.add_type);
        timeTV = (TextView) findViewById(com.antong.truckmarket.R.id.add_time);
        moneyET = (EditText) findViewById(com.antong.truckmarket.R.id.add_money);
        remarkTV = (EditText) findViewById(com.antong.truckmarket.R.id.add_details);
    }

    private void initData() {
        // getSerializableExtra returns null when the extra is absent, which selects the new-note
        // path.
        note = (Note) getIntent().getSerializableExtra("note");
        if (note == null) {
            isToCreateNewNote = true;
            initForNew();
        } else {
            initForUpdate();
            isToCreateNewNote = false;
        }
    }

    private void initForNew() {
        note = new Note();
        timeTV.setText(DateUtil.getTodayTime(DateUtil.PATTERN_1));
        titleTV.setText("记一笔");
    }

    private void initForUpdate() {
        titleTV.setText("记一笔(修改)");
        // moneyType 0 shows the expense label and any other value shows the income label. These
        // are the same labels save maps back to 0 and 1.
        if (note.getMoneyType() == 0) {
            moneyTypeTV.setText("支出");
        } else {
            moneyTypeTV.setText("收入");
        }
        moneyDetailTypeTV.setText(note.getMoneyDetialType());
        String dateTime = DateUtil.convertLongTime2Str(note.getTime(), DateUtil.PATTERN_1);
        timeTV.setText(dateTime);

        // The amount is shown by concatenating the double, so a whole amount such as 5 appears as
        // "5.0".
        moneyET.setText(note.getMoney() + "");

        remarkTV.setText(note.getDetails());
    }

    private void initMonitor() {
        ClickListener clickListener = new ClickListener();

        saveBtn.setOnClickListener(clickListener);
        leftBtn.setOnClickListener(clickListener);
        moneyTypeTV.setOnClickListener(clickListener);
        moneyDetailTypeTV.setOnClickListener(clickListener);
        timeTV.setOnClickListener(clickListener);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case com.antong.truckmarket.R.id.add_moneytype:
                    showMoneyTypeDialog();
                    break;
                case com.antong.truckmarket.R.id.add_type:
                    // The category list follows the money-type label. The income label opens the
                    // income categories; any other text, including an empty label, opens the
                    // expense ones.
                    if (moneyTypeTV.getText().toString().trim().equals("收入")) {
                        showIncomeTypeDialog();
                    } else {
                        showExpendTypeDialog();
                    }
                    break;
                case com.antong.truckmarket.R.id.add_time:
                    pvTime.show();
                    break;
                case com.antong.truckmarket.R.id.add_save_btn:
                    save();
                    break;
                case com.antong.truckmarket.R.id.left_btn:
                    finish();
                    break;

            }
        }
    }

    /**
     * The dialog and its list are built once on the first call. Later calls only show the existing
     * dialog.
     */
    private void showMoneyTypeDialog() {
        if (moneyTypeDialog == null) {
            final String[] moneyTypesArr = {"支出", "收入"};
            moneyTypeDialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择收支类型");
            ListView lv = (ListView) moneyTypeDialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
            lv.setAdapter(new SimpleTextAdapter(this, moneyTypesArr));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    moneyTypeTV.setText(moneyTypesArr[position]);
                    // Switching the money type clears the category, because the chosen category
                    // belongs to the other type's list.
                    moneyDetailTypeTV.setText("");
                    dismissMoneyTypeDialog();
                }
            });
        }

        // show is skipped while the dialog is already visible. Any exception from show is printed
        // instead of escaping the click handler.
        if (!moneyTypeDialog.isShowing()) {
            try {
                moneyTypeDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissMoneyTypeDialog() {
        if (moneyTypeDialog != null) {
            moneyTypeDialog.dismiss();
        }
    }

    private void showIncomeTypeDialog() {
        // Built on the first call; picking an item fills the category field and closes the dialog.
        if (incomeTypeDialog == null) {
            final String[] incomeType = {"工资", "奖金", "补贴"};
            incomeTypeDialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择收支类型");
            ListView lv = (ListView) incomeTypeDialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
            lv.setAdapter(new SimpleTextAdapter(this, incomeType));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    moneyDetailTypeTV.setText(incomeType[position]);
                    dismissIncomeTypeDialog();
                }
            });
        }

        if (!incomeTypeDialog.isShowing()) {
            try {
                incomeTypeDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissIncomeTypeDialog() {
        if (incomeTypeDialog != null) {
            incomeTypeDialog.dismiss();
        }
    }

    private void showExpendTypeDialog() {
        // Built on the first call; picking an item fills the category field and closes the dialog.
        if (expendTypeDialog == null) {
            final String[] expendType = {"出行", "餐费", "住宿", "烟钱"};
            expendTypeDialog = CustomDialogUtil.getSimpleTextLVDialog(this, "选择收支类型");
            ListView lv = (ListView) expendTypeDialog.findViewById(com.antong.truckmarket.R.id.simpleTextLV);
            lv.setAdapter(new SimpleTextAdapter(this, expendType));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    moneyDetailTypeTV.setText(expendType[position]);
                    dismissExpendTypeDialog();
                }
            });
        }

        if (!expendTypeDialog.isShowing()) {
            try {
                expendTypeDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissExpendTypeDialog() {
        if (expendTypeDialog != null) {
            expendTypeDialog.dismiss();
        }
    }

    private void initTimePicker() {
        TimePickerBuilder builder = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                timeTV.setText(DateUtil.convertDate2Str(date, DateUtil.PATTERN_1));
            }
        });
        // setType selects the wheels in the order year, month, day, hour, minute, second, so only
        // a date is picked. The selection is written to timeTV in PATTERN_1.
        pvTime = builder
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Log.i("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, true, false, false, false})
                .isDialog(true)
                .build();
        // The dialog exists in dialog mode. When present, the picker container spans the full
        // width with no side margins and the window is anchored to the bottom.
        Dialog mDialog = pvTime.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.amap_navi_broadcast_model_mute);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }

    /**
     * Checks run in order: amount, money type, category, date. The first failure shakes its field
     * and nothing is saved; an amount that is no number (such as ".") is shaken like a missing one.
     * Float.parseFloat is only used for the positivity check, and the stored amount is parsed
     * separately as a double.
     */
    private void save() {
        String money = moneyET.getText().toString().trim();
        if (TextUtils.isEmpty(money) || !isNumber(money)) {
            AnimShakeUtil.shake(moneyET);
        } else if (Float.parseFloat(money) <= 0) {
            ToastUtil.showToast("金额不能小于0", Toast.LENGTH_SHORT);
            AnimShakeUtil.shake(moneyET);
        } else if (TextUtils.isEmpty(moneyTypeTV.getText().toString().trim())) {
            AnimShakeUtil.shake(moneyTypeTV);
        } else if (TextUtils.isEmpty(moneyDetailTypeTV.getText().toString().trim())) {
            AnimShakeUtil.shake(moneyDetailTypeTV);
        } else if (TextUtils.isEmpty(timeTV.getText().toString().trim())) {
            AnimShakeUtil.shake(timeTV);
        } else {
            // The date text is parsed back with the same PATTERN_1 used to write it, which gives
            // the stored long time.
            note.time = DateUtil.convertStrTime2Long(timeTV.getText().toString(), DateUtil.PATTERN_1);

            note.moneyDetialType = moneyDetailTypeTV.getText().toString().trim();

            note.money = Double.parseDouble(moneyET.getText().toString().trim());

            // Only the two exact labels set moneyType; any other text leaves the note's previous
            // value in place.
            if (moneyTypeTV.getText().toString().trim().equals("支出")) {
                note.moneyType = 0;
            } else if (moneyTypeTV.getText().toString().trim().equals("收入")) {
                note.moneyType = 1;
            }
            note.details = remarkTV.getText().toString().trim();

            // New notes are added and the form is reset for another entry. Existing notes are
            // updated and the screen closes with RESULT_OK.
            if (isToCreateNewNote) {
                NoteTable.addNote(note);
                ToastUtil.showToast("保存成功！", Toast.LENGTH_SHORT);
                clearContent();
            } else {
                ToastUtil.showToast("修改成功！", Toast.LENGTH_SHORT);
                NoteTable.updateNote(note);
                finishAndNotifyUpdate();
            }

            // Posted on both paths; Act_Note's receiveUpdate listens on this tag and reloads its
            // sums.
            notifyNoteActUpdate();
        }
    }

    /**
     * Returns true when Double.parseDouble accepts the text, so a form such as "1e3" passes. Only
     * NumberFormatException is caught.
     */
    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void finishAndNotifyUpdate() {
        // The result is set before finish so that it is delivered to the caller.
        setResult(RESULT_OK);
        finish();
    }

    private void notifyNoteActUpdate() {
        EventBus.getDefault().post(true, "UPDATE_NOTE");
    }

    /**
     * Resets the money type to the label saved as type 0, clears the category, amount and remark,
     * and puts today's date back.
     */
    private void clearContent() {
        moneyET.setText("");
        moneyTypeTV.setText("支出");
        moneyDetailTypeTV.setText("");
        timeTV.setText(DateUtil.getTodayTime(DateUtil.PATTERN_1));
        remarkTV.setText("");
    }

    @Override
    protected void onDestroy() {
        // Each dialog is dismissed before the activity goes; the helpers skip any dialog that was
        // never built.
        dismissMoneyTypeDialog();
        dismissIncomeTypeDialog();
        dismissExpendTypeDialog();
        super.onDestroy();
    }
}
