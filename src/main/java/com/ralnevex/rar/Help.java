/*
 * Shows HTML help pages from the app's assets in a WebView and picks the help folder that matches
 * the current locale. onCreate loads the topic named by the "helptopic" extra, or restores the
 * WebView state after recreation; onSaveInstanceState stores that state. Links into the help tree
 * are sent back through topicToUrl so the locale choice is made again on each page. Back steps
 * through WebView history before leaving, and the Up button finishes the activity.
 */
package com.ralnevex.rar;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Help extends android.support.v7.app.AppCompatActivity {
    /**
     * Base URL under which the WebView reads files packaged in the app's assets.
     */
    private static final String ASSET_PREFIX="file:///android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView=(WebView) findViewById(R.id.help_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // A link into a help language folder is redirected to the same topic
                // in the help folder chosen for the current locale.
                final String helpPrefix="help/";
                if (url.startsWith(ASSET_PREFIX+helpPrefix)) {
                    String relName=url.substring(ASSET_PREFIX.length()+helpPrefix.length());
                    int sepPosDash=relName.indexOf('/');
                    if (sepPosDash!=-1)
                        relName=relName.substring(sepPosDash+1);
                    url=topicToUrl(relName);
                    view.loadUrl(url);
                } else
                    view.loadUrl(url);
                // Always true, so the WebView never loads the URL itself; both branches load it
                // into this same view, so no link leaves the activity.
                return true;
            }
        });
        // After recreation the saved history and page are restored instead of reloading the start
        // topic.
        if (savedInstanceState!=null)
            webView.restoreState(savedInstanceState);
        else {
            String url=topicToUrl(getIntent().getStringExtra("helptopic"));
            webView.loadUrl(url);
        }
    }

    String topicToUrl(String topic) {
        String url=ASSET_PREFIX+"help/";
        String locLang=Locale.getDefault().getLanguage();
        String locCountry=Locale.getDefault().getCountry();
        if (locLang.equals("iw")) // Hebrew as new ISO 639 code.
            locLang="he";
        String lang=locLang+"-r"+locCountry;
        // The topic can be missing in the language and country folder,
        // so fall back to the language folder and then to English.
        try {
            // An IOException while listing keeps the folder chosen so far instead of falling back
            // further.
            List<String> locAssetFiles=Arrays.asList(getResources().getAssets().list("help/"+lang));
            if (!locAssetFiles.contains(topic)) {
                lang=locLang;
                try {
                    locAssetFiles=Arrays.asList(getResources().getAssets().list("help/"+lang));
                    if (!locAssetFiles.contains(topic))
                        lang="en";
                } catch (IOException e) {
                    // Keeping the language folder.
                }
            }
        } catch (IOException e) {
            // Keeping the language and country folder.
        }
        url+=lang+"/"+topic;
        return url;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        WebView webView=(WebView) findViewById(R.id.help_webview);
        webView.saveState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        WebView webView=(WebView) findViewById(R.id.help_webview);
        // Back moves through pages visited inside the help first; only with no history does the
        // activity close.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
