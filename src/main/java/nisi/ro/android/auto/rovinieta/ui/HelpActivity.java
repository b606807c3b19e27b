/*
 * Shows the help pages bundled in the app's assets in a WebView. Local links keep navigating
 * inside the WebView. URLs containing either of two listed host strings are handed to an external
 * app when the device is online, and produce an alert when it is not.
 */
package nisi.ro.android.auto.rovinieta.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.R;

public class HelpActivity extends AppCompatActivity {

    private WebView helpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle("");
        }

        helpView = findViewById(R.id.helpWebView);

        helpView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        helpView.getSettings().setDefaultTextEncodingName("UTF-8");
        helpView.setWebViewClient(new WebViewClient() {

            // Returning true for every URL stops the WebView from loading on its own, so internal
            // pages load only through the explicit loadUrl below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // external links open in another app, local help pages stay in the WebView
                if (url.contains("plus.google.com") || url.contains("cnadnr.ro")) {
                    // App.isOnline chooses between an alert whose OK button only closes it and an
                    // ACTION_VIEW intent for the link.
                    if (!App.isOnline()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
                        builder.setMessage("Nu esti conectat la internet !").setPositiveButton(getResources().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        builder.create().show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

        });
        // Starting page of the help; every link on it passes through the client set above.
        helpView.loadUrl("file:///android_asset/help/index.html");
    }

    /**
     * Steps back through the WebView history and returns true, or returns false when there is no
     * history or no view, so a caller can fall back to closing the screen.
     */
    public boolean goBack() {
        if (helpView != null && helpView.canGoBack()) {
            helpView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
