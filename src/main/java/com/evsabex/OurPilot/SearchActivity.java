/*
 * Searches ships by text as the user types, showing the saved search history when the box is empty
 * and native search matches otherwise. Picking a row selects that ship natively and then opens or
 * returns to the ship detail screen. One static handler, shared by every instance, brings fresh
 * results and connection checks back to whichever SearchActivity is the app's current activity.
 * onResume and cleanUp work as a pair that resume and pause either replay or the live-mode
 * updates.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

// 搜索界面
public class SearchActivity extends OurActBase {

    static final private int GET_SEARCH_RESULT = 0;
    static final private int GET_SEARCH_STATE = 1;

    /**
     * Looks up the current activity when each message arrives instead of holding one, so results
     * that reach it while another screen is in front are dropped.
     */
    static private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_SEARCH_RESULT:
                    OurApp app = OurApp.app();
                    if (app != null) {
                        Activity a = app.getAct();
                        if (a != null) {
                            if (a instanceof SearchActivity) {
                                SearchActivity act = (SearchActivity) a;
                                act.searchAdapter.setResult(OurJni.n_getSearchResult());
                                act.searchAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GET_SEARCH_STATE:
                    // Expects exactly two ints. A null or other-sized array gets the error toast,
                    // state[0] of 2 shows nothing, and -1, 3 and any other value each get their
                    // own toast.
                    int[] state = OurJni.n_getClientState(1);
                    if (state == null || state.length != 2)
                        OurApp.postShowToast("获取船位服务状态出错");
                    else if (state[0] == 2) {  // 状态为已连接，则不提示未连接

                    } else if (state[0] == -1)
                        OurApp.postShowToast("船位服务未开启");
                    else if (state[0] == 3)
                        OurApp.postShowToast("船位服务已暂停");
                    else
                        OurApp.postShowToast("船位服务未连接");
                    break;
            }
        }
    };
    private String fromActivity;  // "ShipActivity"表示从船详细界面打开，此时选中后不再打开船详细界面
    SearchAdapter searchAdapter;
    EditText edtName;
    ListView lstResult;

    OurButton btnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        OurButton btnBack = findViewById(R.id.btnBack);
        btnBack.setText("＜");
        btnBack.setBorder(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OurUtils.hideSoftInput(SearchActivity.this);
                finish();
            }
        });

        Intent intent = getIntent();
        fromActivity = intent.getStringExtra("fromActivity");

        edtName = findViewById(R.id.edtName);
        lstResult = findViewById(R.id.lstResult);
        TextView txtEmpty = findViewById(R.id.txtEmpty);
        lstResult.setEmptyView(txtEmpty);
        searchAdapter = new SearchAdapter(this);
        // Pixels per dp, so the padding is 6 dp on each side.
        int dp = DensityUtil.dip2px(this, 1);
        searchAdapter.setPadding(6 * dp, 6 * dp, 6 * dp, 6 * dp);
        searchAdapter.setHistory(); // 初始化为显示历史列表
        lstResult.setAdapter(searchAdapter);

        btnClear = findViewById(R.id.btnClear);
        btnClear.setText("×");
        btnClear.setTextScale(1);
        btnClear.setNormal(Color.BLACK);
        btnClear.setBorder(false);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空编辑框，编辑框清空后会相应更新列表
                edtName.setText("");
            }
        });

        edtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                // Runs on every edit. A non-empty box runs the native search synchronously on the
                // whole current text, not just the changed part.
                String key = edtName.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    btnClear.setVisibility(View.GONE);
                    searchAdapter.setHistory();
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                    searchAdapter.setResult(OurJni.n_searchAIS(key));

                    OurConfig config = OurApp.config();
                    // Each such edit outside replay mode queues its own check two seconds later,
                    // so fast typing can queue several.
                    if (config != null && !config.replayMode)
                        handler.sendEmptyMessageDelayed(GET_SEARCH_STATE, 2000);
                }
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        lstResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = searchAdapter.getItem(position);
                if (item instanceof SearchItem) {
                    onSearch((SearchItem) item);
                }
            }
        });

        View llInput = findViewById(R.id.llInput);
        if (OurJni.n_getColorScheme() > 0) {
            lstResult.setBackgroundColor(Color.GRAY);
            llInput.setBackgroundResource(R.drawable.corners_pressed);
            txtEmpty.setBackgroundColor(Color.GRAY);
        }

        // The static handler outlives activities, so messages left by an earlier search screen are
        // discarded here.
        handler.removeCallbacksAndMessages(null);
    }

    public void onSearch(SearchItem rItem) {
        // SearchItem does not override equals, so only the adapter's own clearHis instance
        // matches.
        if (rItem.equals(searchAdapter.clearHis)) {
            OurConfig config = OurApp.config();
            if (config != null) {
                // 清空列表数据
                config.searchHistory.items.clear();
                // 保存清空后的历史
                config.SaveString("SearchHistory", config.searchHistory.toString());
                // The adapter in history mode holds this same Vector, so clearing it has already
                // emptied the list. getCount drops to 0 and the clear row disappears.
                searchAdapter.notifyDataSetChanged();
            }
            return;
        }
        // 选中的数据不是清空历史
        OurUtils.hideSoftInput(this);
        OurJni.n_selectAISByMMSI(rItem.mmsi);

        // 只保存从列表查询到的数据，不保存从历史查询的数据
        if (!searchAdapter.history) {
            OurConfig config = OurApp.config();
            if (config != null) {
                config.searchHistory.add(rItem);
                config.SaveString("SearchHistory", config.searchHistory.toString());
            }
        }

        // When opened from the ship detail screen, finishing alone returns there with the new
        // selection. Otherwise a detail screen is started first.
        if (!TextUtils.equals("ShipActivity", fromActivity))
            startActivity(new Intent(this, ShipActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // config and app come from the base class. In replay mode playback resumes unless the user
        // paused it by hand; otherwise the queue starts, any pending pause is cancelled and the
        // AIS and device views refresh.
        if (config.replayMode) {
            if (!config.replayManualPause)
                OurJni.n_replayResume();
        } else {
            OurJni.n_hisQueueStart();
            app.removePauseMsg();
            app.onUpdateAIS();
            app.onUpdateDevice();
        }
    }

    @Override
    protected void cleanUp() {
        // Undoes onResume: it pauses replay or posts a pause message before the base cleanup runs.
        if (config.replayMode)
            app.replayPause(this);
        else
            app.postPauseMsg(this);
        super.cleanUp();
    }

    /**
     * Asks for the list to reload from n_getSearchResult. Nothing changes unless a SearchActivity
     * is current when the message is handled.
     */
    static public void postSearch() {
        handler.sendEmptyMessage(GET_SEARCH_RESULT);
    }
}
