/*
 * Settings screen for symbol scale, font scale and screen size. Tapping a row opens a number
 * prompt through getNumberValue, tagged with that row's view id. The entered text comes back to
 * onNumberValue with the same id, where it is checked, saved in config, passed to the native side,
 * and shown again through updateDisplay.
 */
package com.evsabex.OurPilot;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * 屏幕设置页，处理输入参数界面显示逻辑
 *
 */
public class DisplaySettingsActivity extends OurActSts implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_settings);

        // The back button only finishes this activity, and edits are already saved as each value
        // is entered.
        OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
        btnBack.setText("＜");
        btnBack.setBorder(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.llSymbolScale).setOnClickListener(this);
        txtSymbolScale = (TextView) findViewById(R.id.txtSymbolScale);

        findViewById(R.id.llFontScale).setOnClickListener(this);
        txtFontScale = (TextView) findViewById(R.id.txtFontScale);

        findViewById(R.id.llScreenSize).setOnClickListener(this);
        txtScreenSize = (TextView) findViewById(R.id.txtScreenSize);

        // Fills the three value labels from the current config before any edit.
        updateDisplay();
    }

    /**
     * 更新手机屏幕尺寸、文字比例、符号比例显示
     *
     */
    void updateDisplay() {
        try {
            // Both scales are shown with two decimals, and the screen size with one decimal and an
            // inch unit. If formatting throws, the earlier label text is kept.
            String sScale = OurUtils.formatDblDot2(config.symbolScale);
            txtSymbolScale.setText(sScale);
            sScale = OurUtils.formatDblDot2(config.fontScale);
            txtFontScale.setText(sScale);
            sScale = OurUtils.formatDblDot1(config.getScreenSize());
            txtScreenSize.setText(sScale + "英寸");
        }
        catch (Exception e) {
        }
    }

    /**
     * 输入参数响应，处理结果并更新显示
     *
     */
    @Override
    void onNumberValue(String value, int rowId) {
        // rowId is the id passed to getNumberValue, and it picks which setting the value
        // belongs to.
        if (rowId == R.id.llSymbolScale) {
            // A value that fails to parse stays at 0, which is below the 0.1 minimum, so it gets
            // the same invalid-input toast as an empty entry. Accepted scales run from 0.1 to 5.0
            // inclusive.
            float floatVal = 0;
            if (TextUtils.isEmpty(value)) {
                app.showToast("输入符号比例非法");
                return;
            }
            try {
                floatVal = Float.parseFloat(value);
            }
            catch (Exception e) {
            }
            if (floatVal < .1 || floatVal > 5.0) {
                app.showToast("输入符号比例非法");
                return;
            }
            config.symbolScale = floatVal;
            config.SaveFloat("SymbolScale", config.symbolScale);
            OurJni.n_setSymbolScale(config.symbolScale);
            updateDisplay();
        } else if (rowId == R.id.llFontScale) {
            float floatVal = 0;
            if (TextUtils.isEmpty(value)) {
                app.showToast("输入文字比例非法");
                return;
            }
            try {
                floatVal = Float.parseFloat(value);
            } catch (Exception e) {
            }
            if (floatVal < .1 || floatVal > 5.0) {
                app.showToast("输入文字比例非法");
                return;
            }
            config.fontScale = floatVal;
            config.SaveFloat("FontScale", config.fontScale);
            OurJni.n_setFontScale(config.fontScale);
            updateDisplay();
        }
        else if (rowId == R.id.llScreenSize) {
            float floatVal = 0;
            if (TextUtils.isEmpty(value)) {
                app.showToast("输入屏幕尺寸非法");
                return;
            }
            try {
                floatVal = Float.parseFloat(value);
            } catch (Exception e) {
            }
            // Screen size must be from 1 to 100 inches inclusive.
            if (floatVal < 1 || floatVal > 100) {
                app.showToast("输入屏幕尺寸非法");
                return;
            }
            // The stored size is whatever setScreenSize returns. The native side then gets
            // config.mmPerPixel rather than the size, which is the same value used for the touch
            // thresholds and ring sizes in ChartView.
            config.screenSize = config.setScreenSize(floatVal);
            config.SaveFloat("ScreenSize", config.screenSize);
            OurJni.n_setMMPerPixel(config.mmPerPixel);
            updateDisplay();
        }
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid == R.id.llSymbolScale) {
            // The prompt is prefilled with the current value in its display format, or left empty
            // if formatting fails. The row id passed last is the id that onNumberValue later
            // switches on.
            String strValue = "";
            try {
                strValue = OurUtils.formatDblDot2(config.symbolScale);
            } catch (Exception e) {
            }
            getNumberValue("符号比例", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 4, strValue, R.id.llSymbolScale);
        }
        else if (vid == R.id.llFontScale) {
            String strValue = "";
            try {
                strValue = OurUtils.formatDblDot2(config.fontScale);
            } catch (Exception e) {
            }
            getNumberValue("文字比例", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 4, strValue, R.id.llFontScale);
        }
        else if (vid == R.id.llScreenSize) {
            String strValue = "";
            try {
                strValue = OurUtils.formatDblDot1(config.getScreenSize());
            } catch (Exception e) {
            }
            getNumberValue("屏幕尺寸(英寸)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 4, strValue, R.id.llScreenSize);
        }
    }

    TextView txtSymbolScale, txtFontScale, txtScreenSize;
}
