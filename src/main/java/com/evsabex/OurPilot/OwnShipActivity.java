/*
 * Runs the own-ship settings screen, where each row either flips a config flag, opens a numeric
 * prompt or opens a single-choice list. Every change is written to config, saved through a
 * config.Save* call, pushed to OurJni, and then the affected row text or switch image is
 * refreshed. onCreate sends every row's clicks to onClick, which applies flag toggles at once or
 * opens a dialog through getNumberValue or getSingleValue tagged with the row id. onNumberValue
 * and onSingleValue apply the answer later by matching that same id. Lists work in two steps:
 * onSingleSelect records the tapped index in a *_selected field and onSingleValue commits it.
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
 * Implements View.OnClickListener itself so every settings row registered in onCreate shares the
 * single onClick dispatcher, which branches on the clicked view's id.
 */
public class OwnShipActivity extends OurActSts  implements View.OnClickListener  {
    /**
     * Labels for the hull dimension rows; updateSize fills them from values held in tenths.
     */
    TextView txtLength,txtWidth,txtLeft,txtTrail,txtDraught;
    ImageView imgManual;

    /**
     * Switch images and value labels for the own-ship drawing options, all set by updateDraw from
     * config.
     */
    ImageView imgHeadLine,imgBeamLine,imgVecLine;
    TextView txtVECPER;
    TextView txtVECMRK;
    ImageView imgPastTrack;
    TextView txtRecordTime;

    /**
     * FRM row views, refreshed only by updateFRM.
     */
    ImageView imgFRM;
    TextView txtFRMRadius;

    ImageView imgOwnDockMode;

    /**
     * Sounding alert views; updateDraw refreshes them along with the drawing options.
     */
    ImageView imgSoundingAlert;
    TextView txtSoundingDepth;
    TextView txtSoundingRange;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ownship);

        // The back button only closes the activity; each setting was already saved when it was
        // applied.
        OurButton btn=(OurButton)findViewById(R.id.btnBack);
        btn.setText("＜");
        btn.setBorder(false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OwnShipActivity.this.finish();
            }
        });

        // Each row pairs a clickable container, routed to onClick by id, with the view that shows
        // its current value; the same pattern repeats for every row below.
        findViewById(R.id.llLength).setOnClickListener(this);
        txtLength=findViewById(R.id.txtLength);

        findViewById(R.id.llWidth).setOnClickListener(this);
        txtWidth=findViewById(R.id.txtWidth);

        findViewById(R.id.llLeft).setOnClickListener(this);
        txtLeft=findViewById(R.id.txtLeft);

        findViewById(R.id.llTrail).setOnClickListener(this);
        txtTrail=findViewById(R.id.txtTrail);

        findViewById(R.id.llDraught).setOnClickListener(this);
        txtDraught=findViewById(R.id.txtDraught);

        findViewById(R.id.llManual).setOnClickListener(this);
        imgManual=findViewById(R.id.imgManual);

        findViewById(R.id.llHeadLine).setOnClickListener(this);
        imgHeadLine=findViewById(R.id.imgHeadLine);

        findViewById(R.id.llBeamLine).setOnClickListener(this);
        imgBeamLine=findViewById(R.id.imgBeamLine);

        findViewById(R.id.llVecLine).setOnClickListener(this);
        imgVecLine=findViewById(R.id.imgVecLine);

        findViewById(R.id.llVECPER).setOnClickListener(this);
        txtVECPER=findViewById(R.id.txtVECPER);

        findViewById(R.id.llVECMRK).setOnClickListener(this);
        txtVECMRK=findViewById(R.id.txtVECMRK);

        findViewById(R.id.llPastTrack).setOnClickListener(this);
        imgPastTrack=findViewById(R.id.imgPastTrack);

        findViewById(R.id.llRecordTime).setOnClickListener(this);
        txtRecordTime=findViewById(R.id.txtRecordTime);

        findViewById(R.id.llFRM).setOnClickListener(this);
        imgFRM=findViewById(R.id.imgFRM);

        findViewById(R.id.llFRMRadius).setOnClickListener(this);
        txtFRMRadius=findViewById(R.id.txtFRMRadius);

        findViewById(R.id.llOwnDockMode).setOnClickListener(this);
        imgOwnDockMode=findViewById(R.id.imgOwnDockMode);

        findViewById(R.id.llSoundingAlert).setOnClickListener(this);
        imgSoundingAlert=findViewById(R.id.imgSoundingAlert);

        findViewById(R.id.llSoundingDepth).setOnClickListener(this);
        txtSoundingDepth=findViewById(R.id.txtSoundingDepth);

        findViewById(R.id.llSoundingRange).setOnClickListener(this);
        txtSoundingRange=findViewById(R.id.txtSoundingRange);

        // The three refresh calls must run after all the lookups above because they write into
        // those fields; calling them earlier would reach null views.
        updateSize();

        updateDraw();

        updateFRM();

    }

    /**
     * Reads the hull dimensions back from OurJni.n_getOwnDim rather than from config, so the
     * labels show what n_getOwnDim returns after a set call. Values are tenths: a returned 1235
     * shows as 123.5 through formatDblDot1. The manual switch image is also set here, which is why
     * the manual toggle refreshes through this method.
     */
    void updateSize()
    {
        int[]dim=OurJni.n_getOwnDim();
        int length=0,width=0,left=0,trail=0;
        // Any result other than a four-element array, including null, leaves all four dimensions
        // at 0, so the labels show 0.0 instead of failing.
        if(dim!=null&&dim.length==4){
            length=dim[0];
            width=dim[1];
            left=dim[2];
            trail=dim[3];
        }
        // Draught also comes from OurJni rather than config and is in tenths, divided by ten
        // below.
        int draught=OurJni.n_getOwnDraught();

        txtLength.setText(OurUtils.formatDblDot1(length/10.0)+"米");
        txtWidth.setText(OurUtils.formatDblDot1(width/10.0)+"米");
        txtLeft.setText(OurUtils.formatDblDot1(left/10.0)+"米");
        txtTrail.setText(OurUtils.formatDblDot1(trail/10.0)+"米");

        txtDraught.setText(OurUtils.formatDblDot1(draught/10.0)+"厘米");

        if(config.manual)
            imgManual.setImageResource(R.drawable.setting_btn_on);
        else
            imgManual.setImageResource(R.drawable.setting_btn_off);

    }

    /**
     * Refreshes every drawing row and also the dock mode and sounding rows from config. It is the
     * refresh target for all of those settings, including the sounding depth and range edits.
     */
    void updateDraw()
    {
        if(config.ownShipDraw.headLine)
            imgHeadLine.setImageResource(R.drawable.setting_btn_on);
        else
            imgHeadLine.setImageResource(R.drawable.setting_btn_off);

        if(config.beamLine)
            imgBeamLine.setImageResource(R.drawable.setting_btn_on);
        else
            imgBeamLine.setImageResource(R.drawable.setting_btn_off);

        if(config.ownShipDraw.vecLine)
            imgVecLine.setImageResource(R.drawable.setting_btn_on);
        else
            imgVecLine.setImageResource(R.drawable.setting_btn_off);

        // Integer division: a VECPER of 360 seconds shows as 6, and any seconds beyond a whole
        // minute are dropped.
        int time=config.ownShipDraw.VECPER/60;//时间单位，秒转为分钟
        txtVECPER.setText(time+"分钟");

        // config.VECMRK is used directly as an index into VECMRK_items; an out-of-range value
        // shows the fallback label instead of throwing.
        if(config.VECMRK>=0&&config.VECMRK<VECMRK_items.length)
            txtVECMRK.setText(VECMRK_items[config.VECMRK]);
        else
            txtVECMRK.setText("未知");

        if(config.ownShipDraw.pastTrack)
            imgPastTrack.setImageResource(R.drawable.setting_btn_on);
        else
            imgPastTrack.setImageResource(R.drawable.setting_btn_off);

        // Once the time reaches 60 minutes it is shown in hours, again by integer division: 10800
        // seconds gives 180 minutes and shows 3, while 90 minutes would show 1.
        time=config.ownShipDraw.trackRecordTime/60;//记录时间，秒转为分钟
        if(time>=60){
            int hour=time/60;
            txtRecordTime.setText(hour+"小时");
        }else {
            txtRecordTime.setText(time+"分钟");
        }

        if(config.ownDockMode)
            imgOwnDockMode.setImageResource(R.drawable.setting_btn_on);
        else
            imgOwnDockMode.setImageResource(R.drawable.setting_btn_off);

        if(config.ownSoundingAlert)
            imgSoundingAlert.setImageResource(R.drawable.setting_btn_on);
        else
            imgSoundingAlert.setImageResource(R.drawable.setting_btn_off);

        // Sounding depth and range are floats shown as stored, without the divide by ten used for
        // the hull values.
        txtSoundingDepth.setText(OurUtils.formatDblDot1(config.ownSoundingDepth)+"厘米");
        txtSoundingRange.setText(OurUtils.formatDblDot1(config.ownSoundingRange)+"米");
    }

    void updateFRM()
    {
        if(config.showFRM)
            imgFRM.setImageResource(R.drawable.setting_btn_on);
        else
            imgFRM.setImageResource(R.drawable.setting_btn_off);
        // frmRadius is in tenths: a stored 15 shows as 1.5, the same units as FRMRadius_items_val.
        txtFRMRadius.setText(OurUtils.formatDblDot1(config.frmRadius/10.0)+"海里");

    }

    /**
     * Applies text returned from a numeric prompt and picks the setting by the row id given to
     * getNumberValue in onClick. The five hull rows share one parse: empty text becomes 0,
     * parsable text is multiplied by 10 and rounded to tenths, and unparsable text keeps -1 so it
     * is rejected. Example: '12.34' becomes 123.4 and rounds to 123, while 'abc' stays -1 and
     * shows the error toast with nothing saved.
     */
    @Override
    void onNumberValue(String content,int llId)
    {
        if(llId==R.id.llLength){
            int val = 0;
            if(!TextUtils.isEmpty(content)){
                // -1 is a sentinel that remains only if parsing throws, which sends the input to
                // the rejection branch below.
                val = -1;
                try {
                    // Math.round on a float yields an int. A value too large for int is clamped to
                    // Integer.MAX_VALUE, which the upper bound below rejects, and a negative entry
                    // such as '-1' gives -10 and fails the lower bound.
                    val = Math.round(Float.parseFloat(content) * 10);
                } catch (Exception e){ }
            }
            if(val<0) {
                app.showToast("输入船长非法");
                return;
            }
            // The upper bound is exclusive and in tenths: '1021.9' gives 10219 and passes, while
            // '1022' gives 10220 and is rejected.
            if(val>=10220) {
                app.showToast("输入船长非法");
                return;
            }
            // config is updated before the OurJni call because n_setOwnshipParams receives all
            // four dimensions from config, so the other three are sent unchanged. updateSize then
            // reads them back for display.
            config.length=val;
            config.SaveInt("Length", config.length);
            OurJni.n_setOwnshipParams(config.length, config.width, config.left, config.trail);

            updateSize();

        }else if(llId==R.id.llWidth){
            int val = 0;
            if(!TextUtils.isEmpty(content)){
                val = -1;
                try {
                    val = Math.round(Float.parseFloat(content) * 10);
                } catch (Exception e){ }
            }
            if(val<0) {
                app.showToast("输入船宽非法");
                return;
            }
            // Exclusive limit of 1260 tenths: '125.9' passes and '126' is rejected.
            if(val>=1260) {
                app.showToast("输入船宽非法");
                return;
            }
            config.width=val;
            config.SaveInt("Width", config.width);
            OurJni.n_setOwnshipParams(config.length, config.width, config.left, config.trail);

            updateSize();

        }else if(llId==R.id.llLeft){
            int val = 0;
            if(!TextUtils.isEmpty(content)){
                val = -1;
                try {
                    val = Math.round(Float.parseFloat(content) * 10);
                } catch (Exception e){ }
            }
            if(val<0) {
                app.showToast("输入左舷距非法");
                return;
            }
            // Exclusive limit of 630 tenths: '62.9' passes and '63' is rejected.
            if(val>=630) {
                app.showToast("输入左舷距非法");
                return;
            }
            config.left=val;
            config.SaveInt("Left", config.left);
            OurJni.n_setOwnshipParams(config.length, config.width, config.left, config.trail);

            updateSize();

        }else if(llId==R.id.llTrail){
            int val = 0;
            if(!TextUtils.isEmpty(content)){
                val = -1;
                try {
                    val = Math.round(Float.parseFloat(content) * 10);
                } catch (Exception e){ }
            }
            if(val<0) {
                app.showToast("输入船尾距非法");
                return;
            }
            // Exclusive limit of 5110 tenths: '510.9' passes and '511' is rejected.
            if(val>=5110) {
                app.showToast("输入船尾距非法");
                return;
            }
            config.trail=val;
            config.SaveInt("Trail", config.trail);
            OurJni.n_setOwnshipParams(config.length, config.width, config.left, config.trail);

            updateSize();

        }else if(llId==R.id.llDraught){
            int val = 0;
            if(!TextUtils.isEmpty(content)){
                val = -1;
                try {
                    val = Math.round(Float.parseFloat(content) * 10);
                } catch (Exception e){ }
            }
            if(val<0) {
                app.showToast("输入吃水非法");
                return;
            }
            // Draught must be below 25500 tenths, so "2549.9" is accepted and "2550" is rejected.
            if(val>=255*100) {
                app.showToast("输入吃水非法");
                return;
            }
            config.draught=val;
            config.SaveInt("Draught", config.draught);
            // Draught uses its own setter rather than n_setOwnshipParams, and updateSize reads it
            // back through n_getOwnDraught.
            OurJni.n_setOwnDraught(config.draught);

            updateSize();

        }else if(llId==R.id.llSoundingDepth){
            // Sounding depth keeps the parsed float with no scaling and no range check; empty or
            // unparsable text stores 0 instead of being rejected.
            float val=0;
            if(!TextUtils.isEmpty(content)){
                try {
                    val = Float.parseFloat(content);
                } catch (Exception e){ }
            }
            config.ownSoundingDepth=val;
            config.SaveFloat("OwnSoundingDepth", config.ownSoundingDepth);
            // The alert call always carries the enabled flag, depth and range together, so
            // changing one sends the other two unchanged.
            OurJni.n_setOwnSoundingAlert(config.ownSoundingAlert,config.ownSoundingDepth,config.ownSoundingRange);
            updateDraw();
        }
    }

    /**
     * Pending index for the vector-length list. onClick seeds it from the current value,
     * onSingleSelect overwrites it, and onSingleValue commits it. -1 makes onSingleValue skip the
     * change.
     */
    int VECPER_selected=-1;
    /**
     * Labels and values are parallel arrays: TIME_items[i] names TIME_items_val[i] minutes, so
     * index 7 is 60 minutes. The vector-length and record-time lists both use them, so a change to
     * one array needs the matching change in the other.
     */
    String[] TIME_items={"1分钟","2分钟","3分钟","6分钟","10分钟","15分钟","20分钟","1小时","3小时","6小时"};
    int[]TIME_items_val={1,2,3,6,10,15,20,60,60*3,60*6};

    /**
     * The chosen index is stored directly as config.VECMRK, so the order of VECMRK_items defines
     * the stored codes listed below.
     */
    int VECMRK_selected=-1;
    String[] VECMRK_items={"不显示","1分钟和6分钟","仅显示6分钟"};
    //0:OFF,  1:==1 and 6 minutes,  2:==6 minutes

    int RecordTime_selected=-1;

    /**
     * FRM radius values are tenths, matching updateFRM: index 4 stores 15, which shows as 1.5.
     */
    int FRMRadius_selected=-1;
    String[] FRMRadius_items={"0.1海里","0.5海里","0.8海里","1海里","1.5海里","2海里"};
    int[]FRMRadius_items_val={1,5,8,10,15,20};

    /**
     * Range options are whole numbers stored into the float config.ownSoundingRange; onClick casts
     * that float back to int to find the current index.
     */
    int Range_selected=-1;
    String[] Range_items={"50米","100米","200米","500米"};
    int[]Range_items_val={50,100,200,500};

    /**
     * Only records the tapped index for the list matching llId; nothing is applied until
     * onSingleValue runs for the same id. Unmatched ids are ignored.
     */
    @Override
    void onSingleSelect(int index,int llId)
    {
        if(llId==R.id.llVECPER){
            VECPER_selected=index;
        }else if(llId==R.id.llVECMRK){
            VECMRK_selected=index;
        }else if(llId==R.id.llRecordTime){
            RecordTime_selected=index;
        }else if(llId==R.id.llFRMRadius){
            FRMRadius_selected=index;
        }else if(llId==R.id.llSoundingRange){
            Range_selected=index;
        }
    }

    /**
     * Commits the pending index for the list given by llId. Each branch checks the index against
     * its array bounds, so -1 or an out-of-range index leaves config untouched and gives no
     * feedback.
     */
    @Override
    void onSingleValue(int llId)
    {
        if(llId==R.id.llVECPER){
            if(VECPER_selected>=0&&VECPER_selected<TIME_items_val.length) {
                // Minutes are converted to seconds for storage: index 3 is 6 minutes and stores
                // 360, which updateDraw divides back to 6.
                config.ownShipDraw.VECPER=TIME_items_val[VECPER_selected]*60;//秒单位
                config.SaveInt("Own.VECPER", config.ownShipDraw.VECPER);
                // n_setOwnShipDraw takes the whole own-ship drawing tuple, so every field is sent
                // from config even though only one changed.
                OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine,
                        config.ownShipDraw.VECPER,config.ownShipDraw.pastTrack,config.ownShipDraw.trackRecordTime);

                updateDraw();

                // The sync prompt appears only when the other-ship value differs after the change.
                // Confirming copies the own value, saves it and sends the full other-ship tuple;
                // cancelling leaves the other ship as it was.
                if(config.otherShipDraw.VECPER!=config.ownShipDraw.VECPER){
                    new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("矢量线长度").setMessage("是否同步他船矢量线长度等于本船矢量线长度")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    config.otherShipDraw.VECPER=config.ownShipDraw.VECPER;
                                    config.SaveInt("Other.VECPER", config.otherShipDraw.VECPER);
                                    OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine,
                                            config.otherShipDraw.VECPER,config.otherShipDraw.pastTrack,config.otherShipDraw.trackRecordTime);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
                }
            }
        }else if(llId==R.id.llVECMRK){
            if(VECMRK_selected>=0&&VECMRK_selected<VECMRK_items.length) {
                // The bounds check uses the label array because VECMRK has no separate value
                // array; the index itself is the stored value.
                config.VECMRK=VECMRK_selected;
                config.SaveInt("VECMRK", config.VECMRK);
                OurJni.n_setVECMRK(config.VECMRK);

                updateDraw();
            }
        }else if(llId==R.id.llRecordTime){
            if(RecordTime_selected>=0&&RecordTime_selected<TIME_items_val.length) {
                // Stored in seconds like VECPER: index 8 is 180 minutes, stored as 10800 and shown
                // by updateDraw as 3 hours.
                config.ownShipDraw.trackRecordTime=TIME_items_val[RecordTime_selected]*60;
                config.SaveInt("Own.TrackRecordTime", config.ownShipDraw.trackRecordTime);
                OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine,
                        config.ownShipDraw.VECPER,config.ownShipDraw.pastTrack,config.ownShipDraw.trackRecordTime);

                updateDraw();

                if(config.otherShipDraw.trackRecordTime!=config.ownShipDraw.trackRecordTime){
                    new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("轨迹线长度").setMessage("是否同步他船轨迹线长度等于本船轨迹线长度")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    config.otherShipDraw.trackRecordTime=config.ownShipDraw.trackRecordTime;
                                    config.SaveInt("Other.TrackRecordTime", config.otherShipDraw.trackRecordTime);
                                    OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine,
                                            config.otherShipDraw.VECPER,config.otherShipDraw.pastTrack,config.otherShipDraw.trackRecordTime);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
                }
            }
        }else if(llId==R.id.llFRMRadius){
            if(FRMRadius_selected>=0&&FRMRadius_selected<FRMRadius_items_val.length) {
                // The stored value is the tenths figure from the array, not the index.
                config.frmRadius=FRMRadius_items_val[FRMRadius_selected];
                config.SaveInt("FRMRadius", config.frmRadius);
                // Radius and show flag are sent together, so this also sends the current show
                // state again.
                OurJni.n_setFRM(config.showFRM,config.frmRadius);

                updateFRM();
            }
        }else if(llId==R.id.llSoundingRange){
            if(Range_selected>=0&&Range_selected<Range_items_val.length) {
                // The int option is widened to float and saved with SaveFloat, unlike the int
                // settings.
                config.ownSoundingRange=Range_items_val[Range_selected];
                config.SaveFloat("OwnSoundingRange", config.ownSoundingRange);
                OurJni.n_setOwnSoundingAlert(config.ownSoundingAlert,config.ownSoundingDepth,config.ownSoundingRange);

                updateDraw();
            }
        }
    }

    /**
     * Single dispatcher for every row. Switch rows flip a config flag, save it, push it to OurJni
     * and refresh at once. Value rows open a prompt or list, and the answer arrives later in
     * onNumberValue or onSingleValue.
     */
    @Override
    public void onClick(View view) {

        if(view.getId()==R.id.llManual){
            // Manual mode cannot be toggled while n_isOnBoard returns true; the toast is the only
            // effect and config stays unchanged.
            if(OurJni.n_isOnBoard()){
                app.showToast("请先退出虚拟登船");
                return;
            }
            config.manual=!config.manual;
            config.SaveBoolean("Manual", config.manual);
            OurJni.n_setOwnManual(config.manual);

            // updateSize is the refresh target because it sets the manual switch image.
            updateSize();

        } else  if(view.getId()==R.id.llDraught){
            // Hull dimension prompts open only in manual mode; otherwise a toast is shown and
            // nothing else happens. The same guard repeats for each dimension row below.
            if(!config.manual)
            {
                app.showToast("请先启用手动设置");
                return;
            }
            // The prefill shows the current tenths value with one decimal, or empty text when it
            // is 0 or less. Submitting that empty text is parsed as 0 and accepted.
            getNumberValue("吃水(厘米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 5,
                    config.draught>0?OurUtils.formatDblDot1(config.draught/10.0):"", R.id.llDraught);
        } else  if(view.getId()==R.id.llLeft){
            if(!config.manual)
            {
                app.showToast("请先启用手动设置");
                return;
            }
            getNumberValue("左舷距(米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 4,
                    config.left>0?OurUtils.formatDblDot1(config.left/10.0):"", R.id.llLeft);
        } else  if(view.getId()==R.id.llLength){
            if(!config.manual)
            {
                app.showToast("请先启用手动设置");
                return;
            }
            getNumberValue("船长(米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 6,
                    config.length>0?OurUtils.formatDblDot1(config.length/10.0):"", R.id.llLength);
        } else if(view.getId()==R.id.llTrail){
            if(!config.manual)
            {
                app.showToast("请先启用手动设置");
                return;
            }
            getNumberValue("船尾距(米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 5,
                    config.trail>0?OurUtils.formatDblDot1(config.trail/10.0):"", R.id.llTrail);
        } else if(view.getId()==R.id.llWidth){
            if(!config.manual)
            {
                app.showToast("请先启用手动设置");
                return;
            }
            getNumberValue("船宽(米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 5,
                    config.width>0?OurUtils.formatDblDot1(config.width/10.0):"", R.id.llWidth);

        }else if(view.getId()==R.id.llHeadLine){
            // The flag is flipped before the comparison below, so the sync prompt asks about the
            // new state.
            config.ownShipDraw.headLine=!config.ownShipDraw.headLine;
            config.SaveBoolean("Own.HeadLine", config.ownShipDraw.headLine);
            OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine,
                    config.ownShipDraw.VECPER,config.ownShipDraw.pastTrack,config.ownShipDraw.trackRecordTime);

            updateDraw();

            if(config.otherShipDraw.headLine!=config.ownShipDraw.headLine){
                // The message text depends on the new own-ship state, so the prompt asks either to
                // show or to hide the other ship's line.
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("船首线").setMessage((config.ownShipDraw.headLine?"是否同步显示":"是否同步隐藏")+"他船船首线")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.otherShipDraw.headLine=config.ownShipDraw.headLine;
                                config.SaveBoolean("Other.HeadLine", config.otherShipDraw.headLine);
                                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine,
                                        config.otherShipDraw.VECPER,config.otherShipDraw.pastTrack,config.otherShipDraw.trackRecordTime);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }

        } else if(view.getId()==R.id.llBeamLine){
            // The beam line is a single config flag with its own setter and no other-ship
            // counterpart, so no sync prompt follows.
            config.beamLine=!config.beamLine;
            config.SaveBoolean("BeamLine", config.beamLine);
            OurJni.n_setBeamLine(config.beamLine);

            updateDraw();

        } else if(view.getId()==R.id.llVecLine){
            config.ownShipDraw.vecLine=!config.ownShipDraw.vecLine;
            config.SaveBoolean("Own.VecLine", config.ownShipDraw.vecLine);
            OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine,
                    config.ownShipDraw.VECPER,config.ownShipDraw.pastTrack,config.ownShipDraw.trackRecordTime);

            updateDraw();

            if(config.otherShipDraw.vecLine!=config.ownShipDraw.vecLine){
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("矢量线").setMessage((config.ownShipDraw.vecLine?"是否同步显示":"是否同步隐藏")+"他船矢量线")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.otherShipDraw.vecLine=config.ownShipDraw.vecLine;
                                config.SaveBoolean("Other.VecLine", config.otherShipDraw.vecLine);
                                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine,
                                        config.otherShipDraw.VECPER,config.otherShipDraw.pastTrack,config.otherShipDraw.trackRecordTime);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }

        }else if(view.getId()==R.id.llVECPER){
            // The current value is converted back to minutes to find its index in TIME_items_val,
            // so the list opens with the current choice marked.
            int time=config.ownShipDraw.VECPER/60;//时间单位，秒转为分钟
            VECPER_selected=OurUtils.getIndex(TIME_items_val,time);

            getSingleValue("矢量线长度", TIME_items,VECPER_selected,R.id.llVECPER);

        }else if(view.getId()==R.id.llVECMRK){
            // config.VECMRK is already an index, so it seeds the selection directly.
            VECMRK_selected=config.VECMRK;

            getSingleValue("时间标记类型", VECMRK_items,VECMRK_selected,R.id.llVECMRK);

        }else if(view.getId()==R.id.llPastTrack){
            config.ownShipDraw.pastTrack=!config.ownShipDraw.pastTrack;
            config.SaveBoolean("Own.PastTrack", config.ownShipDraw.pastTrack);
            OurJni.n_setOwnShipDraw(config.ownShipDraw.headLine, config.ownShipDraw.vecLine,
                    config.ownShipDraw.VECPER,config.ownShipDraw.pastTrack,config.ownShipDraw.trackRecordTime);

            updateDraw();

            // Same sync prompt pattern as the head line, applied to the past-track flag.
            if(config.otherShipDraw.pastTrack!=config.ownShipDraw.pastTrack){
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("轨迹线").setMessage((config.ownShipDraw.pastTrack?"是否同步显示":"是否同步隐藏")+"他船轨迹线")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                config.otherShipDraw.pastTrack=config.ownShipDraw.pastTrack;
                                config.SaveBoolean("Other.PastTrack", config.otherShipDraw.pastTrack);
                                OurJni.n_setOtherShipDraw(config.otherShipDraw.headLine, config.otherShipDraw.vecLine,
                                        config.otherShipDraw.VECPER,config.otherShipDraw.pastTrack,config.otherShipDraw.trackRecordTime);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }

        }else if(view.getId()==R.id.llRecordTime){
            // Seconds are turned back into minutes so getIndex can match values such as 180 for
            // three hours.
            int time=config.ownShipDraw.trackRecordTime/60;//时间单位，秒转为分钟
            RecordTime_selected=OurUtils.getIndex(TIME_items_val,time);

            getSingleValue("轨迹线长度", TIME_items,RecordTime_selected,R.id.llRecordTime);

        }else if(view.getId()==R.id.llFRM){
            // Toggling the flag also sends the unchanged radius along with it.
            config.showFRM=!config.showFRM;
            config.SaveBoolean("ShowFRM", config.showFRM);
            OurJni.n_setFRM(config.showFRM,config.frmRadius);

            updateFRM();

        }else if(view.getId()==R.id.llFRMRadius){
            // frmRadius is already in tenths, the same units as FRMRadius_items_val, so it is
            // matched without conversion.
            FRMRadius_selected=OurUtils.getIndex(FRMRadius_items_val,config.frmRadius);

            getSingleValue("固定距标圈半径", FRMRadius_items,FRMRadius_selected,R.id.llFRMRadius);

        }else if(view.getId()==R.id.llOwnDockMode){
            // Dock mode refreshes through updateDraw, which sets its switch image.
            config.ownDockMode=!config.ownDockMode;
            config.SaveBoolean("OwnDockMode", config.ownDockMode);
            OurJni.n_setOwnDockMode(config.ownDockMode);

            updateDraw();

        }else if(view.getId()==R.id.llSoundingAlert){
            // Enabling or disabling the alert also sends the current depth and range with the new
            // flag.
            config.ownSoundingAlert=!config.ownSoundingAlert;
            config.SaveBoolean("OwnSoundingAlert", config.ownSoundingAlert);
            OurJni.n_setOwnSoundingAlert(config.ownSoundingAlert,config.ownSoundingDepth,config.ownSoundingRange);

            updateDraw();

        } else  if(view.getId()==R.id.llSoundingDepth){
            // Unlike the hull rows, this prompt does not require manual mode, and it always
            // prefills the current depth, even 0.0.
            getNumberValue("水深富余(厘米)", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 5,
                    OurUtils.formatDblDot1(config.ownSoundingDepth), R.id.llSoundingDepth);
        }else  if(view.getId()==R.id.llSoundingRange){
            // The float range is cast to int because getIndex is called here with the int array
            // Range_items_val.
            Range_selected=OurUtils.getIndex(Range_items_val,(int)config.ownSoundingRange);

            getSingleValue("水深报警范围", Range_items,Range_selected,R.id.llSoundingRange);
        }

    }
}
