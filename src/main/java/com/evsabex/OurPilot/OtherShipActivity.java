/*
 * Settings screen for how other vessels are drawn and alerted on, with toggles for heading line,
 * labels, vector line, past track, dock mode and a sounding alert, plus pickers for vector length,
 * track length, lost-vessel time, sounding depth and sounding range. Every change follows the same
 * path: update the shared config object, save it under its key, push the new values to the native
 * layer through OurJni, then call updateDraw so the rows show config again. Toggles act at once in
 * onClick; list pickers go through getSingleValue, whose choice arrives in onSingleSelect and is
 * applied in onSingleValue; the depth field goes through getNumberValue and onNumberValue. When an
 * other-ship drawing setting ends up different from the own-ship one, a confirm dialog offers to
 * copy it to the own ship.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Each clickable row is registered with this activity as its listener, so one onClick switch
 * handles every row by its view id.
 */
public class OtherShipActivity extends OurActSts implements View.OnClickListener {
    ImageView imgHeadLine;
    ImageView imgShowLabel;
    ImageView imgVecLine;
    TextView txtVECPER;
    ImageView imgPastTrack;
    TextView txtRecordTime;
    TextView txtLostTime;
    ImageView imgAisDockMode;
    ImageView imgSoundingAlert;
    TextView txtSoundingDepth;
    TextView txtSoundingRange;

    /**
     * Index into TIME_items chosen in the vector-length picker; -1 means nothing is selected, and
     * onSingleValue then ignores the pick.
     */
    int VECPER_selected = -1;
    /**
     * Labels for the picker, in the same order as TIME_items_val, so one index selects both the
     * text shown and the value stored.
     */
    String[] TIME_items = { "1分钟", "2分钟", "3分钟", "6分钟", "10分钟", "15分钟", "20分钟" };
    /**
     * Values in minutes; they are multiplied by 60 before being stored, because config keeps these
     * lengths in seconds.
     */
    int[] TIME_items_val = {1, 2, 3, 6, 10, 15, 20};

    /**
     * Picker index for track length; it uses the same TIME_items arrays as the vector length.
     */
    int RecordTime_selected = -1;

    int LostTime_selected = -1;
    String[] LostTime_items = { "10分钟", "20分钟", "30分钟", "60分钟" };
    /**
     * Unlike TIME_items_val, these values are already seconds (600 to 3600), so they are stored
     * without scaling.
     */
    int[] LostTime_items_val = {10*60, 20*60, 30*60, 60*60};

    int Range_selected = -1;
    String[] Range_items = { "50米", "100米", "200米", "500米" };
    /**
     * Range values in metres; they are stored in config.aisSoundingRange, which is saved as a
     * float.
     */
    int[] Range_items_val = {50, 100, 200, 500};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_othership);

        OurButton btnBack = findViewById(R.id.btnBack);
        btnBack.setText("＜");
        btnBack.setBorder(false);
        // The back button only finishes this screen; settings are already saved as each one
        // changes, so there is nothing left to commit.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.llHeadLine).setOnClickListener(this);
        imgHeadLine = findViewById(R.id.imgHeadLine);
        findViewById(R.id.llShowLabel).setOnClickListener(this);
        imgShowLabel = findViewById(R.id.imgShowLabel);

        findViewById(R.id.llVecLine).setOnClickListener(this);
        imgVecLine = findViewById(R.id.imgVecLine);
        findViewById(R.id.llVECPER).setOnClickListener(this);
        txtVECPER = findViewById(R.id.txtVECPER);

        findViewById(R.id.llPastTrack).setOnClickListener(this);
        imgPastTrack = findViewById(R.id.imgPastTrack);
        findViewById(R.id.llRecordTime).setOnClickListener(this);
        txtRecordTime = findViewById(R.id.txtRecordTime);

        findViewById(R.id.llLostTime).setOnClickListener(this);
        txtLostTime = findViewById(R.id.txtLostTime);

        findViewById(R.id.llAisDockMode).setOnClickListener(this);
        imgAisDockMode = findViewById(R.id.imgAisDockMode);

        findViewById(R.id.llSoundingAlert).setOnClickListener(this);
        imgSoundingAlert = findViewById(R.id.imgSoundingAlert);

        findViewById(R.id.llSoundingDepth).setOnClickListener(this);
        txtSoundingDepth = findViewById(R.id.txtSoundingDepth);
        findViewById(R.id.llSoundingRange).setOnClickListener(this);
        txtSoundingRange = findViewById(R.id.txtSoundingRange);

        // Fills every row from the current config before the user touches anything.
        updateDraw();
    }

    /**
     * Reads config only and rewrites every indicator, so it is safe to call after any single
     * change and never needs to know which setting changed.
     */
    void updateDraw() {
        if(config.otherShipDraw.headLine) {
            imgHeadLine.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgHeadLine.setImageResource(R.drawable.setting_btn_off);
        }
        // Any nonzero labelType counts as on, even though the toggle in onClick only writes 0 or
        // 1.
        if(config.labelType!=0) {
            imgShowLabel.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgShowLabel.setImageResource(R.drawable.setting_btn_off);
        }

        if(config.otherShipDraw.vecLine) {
            imgVecLine.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgVecLine.setImageResource(R.drawable.setting_btn_off);
        }
        // Integer division rounds down: a stored 90 seconds displays as 1 minute.
        int vecmin = config.otherShipDraw.VECPER/60;
        txtVECPER.setText(vecmin+"分钟");

        if(config.otherShipDraw.pastTrack) {
            imgPastTrack.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgPastTrack.setImageResource(R.drawable.setting_btn_off);
        }
        int recordmin = config.otherShipDraw.trackRecordTime/60;
        txtRecordTime.setText(recordmin+"分钟");

        // deleteTime is in seconds, so 1800 displays as 30 minutes.
        int lostmin = config.deleteTime/60;
        txtLostTime.setText(lostmin+"分钟");

        if(config.aisDockMode) {
            imgAisDockMode.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgAisDockMode.setImageResource(R.drawable.setting_btn_off);
        }

        if(config.aisSoundingAlert) {
            imgSoundingAlert.setImageResource(R.drawable.setting_btn_on);
        } else {
            imgSoundingAlert.setImageResource(R.drawable.setting_btn_off);
        }

        // Depth is shown in centimetres and range in metres, both formatted to one decimal place
        // by OurUtils.formatDblDot1.
        txtSoundingDepth.setText(OurUtils.formatDblDot1(config.aisSoundingDepth)+"厘米");
        txtSoundingRange.setText(OurUtils.formatDblDot1(config.aisSoundingRange)+"米");
    }

    @Override
    void onSingleSelect(int selected, int selId) {
        if(selId==R.id.llVECPER) {
            VECPER_selected = selected;
        } else
        if(selId==R.id.llRecordTime) {
            RecordTime_selected = selected;
        } else
        if(selId==R.id.llLostTime) {
            LostTime_selected = selected;
        } else
        if(selId==R.id.llSoundingRange) {
            Range_selected = selected;
        }
    }

    @Override
    void onSingleValue(int selId) {
        if(selId==R.id.llVECPER) {
            // An index of -1, or any index past the array, leaves config untouched.
            if(VECPER_selected<0||VECPER_selected>=TIME_items_val.length) {
                return;
            }
            // Example: picking "6分钟" gives index 3, TIME_items_val[3] is 6, and 6*60 stores 360
            // seconds.
            config.otherShipDraw.VECPER = TIME_items_val[VECPER_selected]*60;
            config.SaveInt("Other.VECPER", config.otherShipDraw.VECPER);
            // The native call takes all five other-ship drawing values at once, so the unchanged
            // ones are passed from config as well.
            OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine, config.otherShipDraw.VECPER,
                    config.otherShipDraw.pastTrack, config.otherShipDraw.trackRecordTime);
            updateDraw();

            // The sync offer appears only when own and other ship now differ; confirming copies
            // the value, saves it under the own-ship key and pushes the own-ship set to native,
            // while cancelling leaves the own ship as it was.
            if(config.otherShipDraw.VECPER!=config.ownShipDraw.VECPER) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher).setTitle("矢量线长度").setMessage("是否同步本船矢量线长度等于他船矢量线长度")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.ownShipDraw.VECPER = config.otherShipDraw.VECPER;
                                config.SaveInt("Own.VECPER", config.ownShipDraw.VECPER);
                                OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine, config.ownShipDraw.VECPER,
                                        config.ownShipDraw.pastTrack, config.ownShipDraw.trackRecordTime);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        } else
        if(selId==R.id.llRecordTime) {
            if(RecordTime_selected<0||RecordTime_selected>=TIME_items_val.length) {
                return;
            }
            // Same minutes-to-seconds scaling as the vector length: "20分钟" stores 1200.
            config.otherShipDraw.trackRecordTime = TIME_items_val[RecordTime_selected]*60;
            config.SaveInt("Other.TrackRecordTime", config.otherShipDraw.trackRecordTime);
            OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine, config.otherShipDraw.VECPER,
                    config.otherShipDraw.pastTrack, config.otherShipDraw.trackRecordTime);
            updateDraw();

            // Same sync offer as for vector length, this time for track recording time.
            if(config.otherShipDraw.trackRecordTime!=config.ownShipDraw.trackRecordTime) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher).setTitle("轨迹线长度").setMessage("是否同步本船轨迹线长度等于他船轨迹线长度")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.ownShipDraw.trackRecordTime = config.otherShipDraw.trackRecordTime;
                                config.SaveInt("Own.TrackRecordTime", config.ownShipDraw.trackRecordTime);
                                OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine, config.ownShipDraw.VECPER,
                                        config.ownShipDraw.pastTrack, config.ownShipDraw.trackRecordTime);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        } else
        if(selId==R.id.llLostTime) {
            if(LostTime_selected<0 || LostTime_selected>=LostTime_items_val.length) {
                return;
            }
            // No scaling here, since LostTime_items_val already holds seconds; index 2 stores
            // 1800.
            config.deleteTime = LostTime_items_val[LostTime_selected];
            config.SaveInt("DeleteTime", config.deleteTime);
            OurJni.n_setDeleteTime(config.deleteTime);
            updateDraw();
        } else
        if(selId==R.id.llSoundingRange) {
            if(Range_selected<0 || Range_selected>=Range_items_val.length) {
                return;
            }
            // The int range in metres widens to the float config field, for example 200 becomes
            // 200.0.
            config.aisSoundingRange = Range_items_val[Range_selected];
            config.SaveFloat("AisSoundingRange", config.aisSoundingRange);
            // The native sounding setter takes flag, depth and range together, so changing only
            // the range still resends the current flag and depth.
            OurJni.n_setAisSoundingAlert(config.aisSoundingAlert, config.aisSoundingDepth, config.aisSoundingRange);
            updateDraw();
        }
    }

    @Override
    void onNumberValue(String value, int selId) {
        if(selId==R.id.llSoundingDepth) {
            // Depth falls back to 0.0 when the text is empty or does not parse, and that zero is
            // saved like any other value.
            float depth = 0.0f;
            if(!TextUtils.isEmpty(value)) {
                try {
                    depth = Float.parseFloat(value);
                } catch (Exception e) {
                }
            }
            config.aisSoundingDepth = depth;
            config.SaveFloat("AisSoundingDepth", config.aisSoundingDepth);
            OurJni.n_setAisSoundingAlert(config.aisSoundingAlert, config.aisSoundingDepth, config.aisSoundingRange);
            updateDraw();
        }
    }

    @Override
    public void onClick(View v) {
        // Dialog message, built from the new toggle state so the question reads show or hide to
        // match.
        String extra;
        switch (v.getId()) {
            case R.id.llHeadLine:
                // Toggle, save, push to native and redraw happen before the sync dialog, so the
                // other-ship change stands whether or not the user syncs.
                config.otherShipDraw.headLine = !config.otherShipDraw.headLine;
                config.SaveBoolean("Other.HeadLine", config.otherShipDraw.headLine);
                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine, config.otherShipDraw.VECPER,
                        config.otherShipDraw.pastTrack, config.otherShipDraw.trackRecordTime);
                updateDraw();

                if(config.otherShipDraw.headLine!=config.ownShipDraw.headLine) {
                    // After switching the heading line on, the message asks whether to show the
                    // own-ship heading line too; after switching off, whether to hide it.
                    extra = (config.otherShipDraw.headLine?"是否同步显示":"是否同步隐藏")+"本船船首线";
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_launcher).setTitle("船首线").setMessage(extra)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    config.ownShipDraw.headLine = config.otherShipDraw.headLine;
                                    config.SaveBoolean("Own.HeadLine", config.ownShipDraw.headLine);
                                    OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine, config.ownShipDraw.VECPER,
                                            config.ownShipDraw.pastTrack, config.ownShipDraw.trackRecordTime);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
            case R.id.llShowLabel:
                // Toggles between 0 and 1; any nonzero value, not only 1, turns into 0.
                if(config.labelType==0) {
                    config.labelType = 1;
                } else {
                    config.labelType = 0;
                }
                config.SaveInt("LabelType", config.labelType);
                OurJni.n_setLabelType(config.labelType);
                updateDraw();
                break;
            case R.id.llVecLine:
                // Same toggle, save and sync-offer pattern as the heading line, for the vector
                // line.
                config.otherShipDraw.vecLine = !config.otherShipDraw.vecLine;
                config.SaveBoolean("Other.VecLine", config.otherShipDraw.vecLine);
                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine, config.otherShipDraw.VECPER,
                        config.otherShipDraw.pastTrack, config.otherShipDraw.trackRecordTime);
                updateDraw();

                if(config.otherShipDraw.vecLine!=config.ownShipDraw.vecLine) {
                    extra = (config.otherShipDraw.vecLine?"是否同步显示":"是否同步隐藏")+"本船矢量线";
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_launcher).setTitle("矢量线").setMessage(extra)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    config.ownShipDraw.vecLine = config.otherShipDraw.vecLine;
                                    config.SaveBoolean("Own.VecLine", config.ownShipDraw.vecLine);
                                    OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine, config.ownShipDraw.VECPER,
                                            config.ownShipDraw.pastTrack, config.ownShipDraw.trackRecordTime);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
            case R.id.llVECPER:
                // Preselects the entry matching the current value: a stored 360 seconds becomes 6
                // minutes, which is index 3 in TIME_items_val.
                VECPER_selected = OurUtils.getIndex(TIME_items_val, config.otherShipDraw.VECPER/60);
                getSingleValue("矢量线长度", TIME_items, VECPER_selected, R.id.llVECPER);
                break;
            case R.id.llPastTrack:
                // Same toggle, save and sync-offer pattern, for the past track.
                config.otherShipDraw.pastTrack = !config.otherShipDraw.pastTrack;
                config.SaveBoolean("Other.PastTrack", config.otherShipDraw.pastTrack);
                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine, config.otherShipDraw.VECPER,
                        config.otherShipDraw.pastTrack, config.otherShipDraw.trackRecordTime);
                updateDraw();

                if(config.otherShipDraw.pastTrack!=config.ownShipDraw.pastTrack) {
                    extra = (config.otherShipDraw.pastTrack?"是否同步显示":"是否同步隐藏")+"本船轨迹线";
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_launcher).setTitle("轨迹线").setMessage(extra)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    config.ownShipDraw.pastTrack = config.otherShipDraw.pastTrack;
                                    config.SaveBoolean("Own.PastTrack", config.ownShipDraw.pastTrack);
                                    OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine, config.ownShipDraw.VECPER,
                                            config.ownShipDraw.pastTrack, config.ownShipDraw.trackRecordTime);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                break;
            case R.id.llRecordTime:
                // Converts stored seconds back to minutes before the lookup, for the same reason
                // as the vector length.
                RecordTime_selected = OurUtils.getIndex(TIME_items_val, config.otherShipDraw.trackRecordTime/60);
                getSingleValue("轨迹线长度", TIME_items, RecordTime_selected, R.id.llRecordTime);
                break;
            case R.id.llLostTime:
                // deleteTime is looked up in seconds directly, since LostTime_items_val is in
                // seconds.
                LostTime_selected = OurUtils.getIndex(LostTime_items_val, config.deleteTime);
                getSingleValue("船舶丢失时间", LostTime_items, LostTime_selected, R.id.llLostTime);
                break;
            case R.id.llAisDockMode:
                // Dock mode has no own-ship counterpart, so it is saved and sent to native without
                // any sync dialog.
                config.aisDockMode = !config.aisDockMode;
                config.SaveBoolean("AisDockMode", config.aisDockMode);
                OurJni.n_setAisDockMode(config.aisDockMode);
                updateDraw();
                break;
            case R.id.llSoundingAlert:
                // The alert flag is sent together with the current depth and range, just as in the
                // range and depth handlers.
                config.aisSoundingAlert = !config.aisSoundingAlert;
                config.SaveBoolean("AisSoundingAlert", config.aisSoundingAlert);
                OurJni.n_setAisSoundingAlert(config.aisSoundingAlert, config.aisSoundingDepth, config.aisSoundingRange);
                updateDraw();
                break;
            case R.id.llSoundingDepth:
                // Accepts decimal input and prefills the field with the current depth formatted to
                // one decimal place; the answer comes back through onNumberValue.
                getNumberValue("水深富余(厘米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 5,
                        OurUtils.formatDblDot1(config.aisSoundingDepth), R.id.llSoundingDepth);
                break;
            case R.id.llSoundingRange:
                // The float range is cast to int before the lookup, so a stored 200.0 matches the
                // 200 entry.
                Range_selected = OurUtils.getIndex(Range_items_val, (int)config.aisSoundingRange);
                getSingleValue("水深报警范围", Range_items, Range_selected, R.id.llSoundingRange);
                break;
            default:
                break;
        }
    }

}
