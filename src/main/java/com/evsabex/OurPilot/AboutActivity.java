/*
 * Shows an about screen whose web view switches between a bundled agreement page and a plain-text
 * debug report from native code, along with the app and native SDK versions and an S-63 user
 * permit. A toggle button flips the debug field and picks which loader runs. Both loaders reuse
 * the same web view and ignore any failure.
 */
package com.evsabex.OurPilot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutActivity extends OurActBase {

    /**
     * True while the web view shows the native debug text. The toggle button reads and flips it,
     * and its label always names the view a tap will switch to.
     */
    boolean debug = false;
    void loadAgreement()
    {
        try
        {
            WebView webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadWithOverviewMode(true);

            String uri = "file:///android_asset/agreement.html";

            webView.loadUrl(uri);
        }
        catch (Exception ignored)
        {
        }
    }
    void loadDebug()
    {
        try
        {
            WebView webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setLoadWithOverviewMode(true);
            String data = OurJni.n_getLuaDebug();
            // Null base and history URLs, with a plain-text MIME type, so the native debug report
            // is shown as text rather than parsed as HTML.
            webView.loadDataWithBaseURL(null,data,"text/plain","utf-8",null);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		{
            OurButton btnOk = findViewById(R.id.btnBack);
            btnOk.setText("＜");
            btnOk.setBorder(false);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

        final OurButton btnDebug = findViewById(R.id.btnDebug);
        btnDebug.setText("调试");
        btnDebug.setOnClickListener(v -> {
            if (debug)
            {
                btnDebug.setText("调试");
                debug = false;
                loadAgreement();
            }
            else
            {
                btnDebug.setText("协议");
                debug = true;
                loadDebug();
            }
        });

		{
			TextView txtVersion = findViewById(R.id.txtVersion);
			// Joins the app version name and the native SDK version with a dot, so "1.2" and "3"
			// show as "1.2.3".
			txtVersion.setText(app.getVersionName() + "." + OurJni.n_getSDKVersion());
		}

        {
            TextView txtS63 = findViewById(R.id.txtS63);
            txtS63.setText("S-63用户许可：\n" + OurJni.n_getS63UserPermit());
            txtS63.setOnClickListener(v -> {
                try
                {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    // Copies only the permit itself, without the label prefix shown in the text
                    // view. The toast then appends the cells info from native code.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", OurJni.n_getS63UserPermit()));
                    app.showToast("S-63用户许可已复制到剪贴板\n" + OurJni.n_getS63CellsInfo());
                }
                catch (Exception ignored)
                {

                }
            });
        }

		// Starts in agreement mode, matching debug being false and the button label set above.
		loadAgreement();
	}

}
