/*
 * Activity base that shows modal input dialogs and hands their results back through hook methods
 * that subclasses override. getNumberValue builds a single-line text dialog, and its confirm
 * button passes the entered text with the caller's sts code to onNumberValue. getSingleValue shows
 * a radio list that reports each tap to onSingleSelect and the confirm press to onSingleValue. The
 * hooks do nothing here, so a subclass overrides them and uses the sts code to tell which request
 * answered.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class OurActSts extends OurActBase {
    /**
     * inputType goes straight to EditText.setInputType, and a maxlength of zero or less leaves the
     * field unlimited. Any exception while building or showing the dialog is printed and
     * swallowed, so the caller then gets neither a dialog nor a hook call.
     */
    void getNumberValue(String title, final int inputType, final int maxlength,final String def,final int sts) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);

            final View view = LayoutInflater.from(OurActSts.this).inflate(R.layout.alertdlg_edit, null);
            final EditText edtVal= view.findViewById(R.id.edtVal);
            edtVal.setInputType(inputType);
            edtVal.setSingleLine();
            if (maxlength > 0) {
                // setFilters replaces the whole filter array, so this length filter is the field's
                // only filter.
                InputFilter[] fa = new InputFilter[1];
                fa[0] = new InputFilter.LengthFilter(maxlength);
                edtVal.setFilters(fa);
            }
            if (!TextUtils.isEmpty(def)) {
                edtVal.setText(def);
                // The selection range comes from the text read back rather than from def, because
                // the length filter can cut def short. For example, def "12345" with maxlength 3
                // leaves "123", and selecting 0..5 would then fail.
                String s = edtVal.getText().toString();
                if (!TextUtils.isEmpty(s)) {
                    edtVal.setSelection(0, s.length());
                }
            }

            builder.setView(view);
            // A null listener means Cancel only closes the dialog and onNumberValue is not called.
            builder.setNegativeButton("取消",null);
            builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The raw, unparsed text is passed on and may be empty, so the override must
                    // validate it.
                    onNumberValue(edtVal.getText().toString(),sts);
                }
            });
            final AlertDialog dialog = builder.create();

            // show the soft keyboard together with the dialog
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook; requestCode is the sts value given to getNumberValue.
     */
    void onNumberValue(String str, int requestCode) {

    }

    /**
     * cur is the initially checked index. Tapping an item does not close the dialog, and
     * onSingleValue receives only sts, so an override must remember the last index from
     * onSingleSelect.
     */
    void getSingleValue(String title, String[] opts,final int cur,final int sts) {
        new AlertDialog.Builder(OurActSts.this)
                .setTitle(title)
                .setSingleChoiceItems(opts, cur, new DialogInterface.OnClickListener() {
                    //action for select
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSingleSelect(which,sts);
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    //action for yes
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSingleValue(sts);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    void onSingleSelect(int which,int sts) {

    }

    void onSingleValue(int sts) {

    }
}
