/*
 * Shows a web page passed in through the intent inside an embedded web view, with a progress bar
 * that stays visible until a page finishes loading. The title falls back to "Resource" when the
 * extra is absent. With no "url" extra nothing is loaded and the bar is hidden at once, leaving an
 * empty view under the header.
 */
package in.pelverix.ui.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.pelverix.R;

/**
 * Shows the "title" extra and loads the "url" extra in a web view.
 */
public class ResourceViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_viewer);

        TextView tvTitle = findViewById(R.id.title);
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        WebView webView = findViewById(R.id.webview);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        String title = getIntent().getStringExtra("title");
        tvTitle.setText(title != null ? title : "Resource");

        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this view. onPageFinished hides the
        // bar, and it fires again for later pages, where hiding it again changes nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        } else {
            // Without a URL no page ever finishes, so the bar has to be hidden here or it would
            // keep spinning.
            progressBar.setVisibility(View.GONE);
        }
    }
}
