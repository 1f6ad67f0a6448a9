/*
 * Shows the page named by the "url" intent extra in a WebView, with a loading dialog,
 * pull-to-refresh and back navigation through page history. Links to a fixed set of hosts are
 * handed to other apps through ACTION_VIEW instead of being loaded. The field pd is shared by
 * onCreate, the refresh listener and the WebViewClient callbacks: a page start shows a dialog if
 * none is showing, and a page finish dismisses it and sets pd to null, so null means no dialog is
 * up.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class Webview extends AppCompatActivity {
    /**
     * Set to this activity in onCreate so the anonymous client can start activities through it.
     */
    Context context;
    /**
     * The one progress dialog in use. It is null after a finished page dismissed it, which the
     * refresh listener and shouldOverrideUrlLoading test before making a new one.
     */
    ProgressDialog pd = null;
    private WebView webview;
    private String url;
    private Menu mainMenu;
    SwipeRefreshLayout refreshLayout;
    /**
     * Becomes true only after shouldOverrideUrlLoading loads a link inside the WebView.
     */
    private  boolean main=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // getSupportActionBar returns null when the theme has no action bar; the catch lets
        // onCreate carry on in that case.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true); // sets a logo in action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);// sets the back button
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        }
        catch (Exception e){
            Log.w("DS Nav:", e);
        }
        context=this;
        refreshLayout = findViewById(R.id.swipeContainer);
        webview = findViewById(R.id.webviewClassActivity);
        pd = new ProgressDialog(this);
        pd.setMessage("Loading Please wait...");
        pd.show();
        // The extra must be present, since contains is called on it below without a null check.
        url = getIntent().getStringExtra("url");
        // contains matches these prefixes anywhere in the string, not only at its start. No check
        // is made that an app can take the intent before starting it.
        if(
                url.contains("https://assistant.google.com")||
                url.contains("https://m.youtube.com") ||
                url.contains("https://youtube.com") ||
                url.contains("https://youtu.be")||
                url.contains("https://m.youtu.be")||
                url.contains("https://play.google.com")||
                url.contains("https://www.assistant.google.com")||
                url.contains("https://www.m.youtube.com") ||
                url.contains("https://www.youtube.com") ||
                url.contains("https://www.youtu.be") ||
                url.contains("https://www.m.youtu.be") ||
                url.contains("https://www.play.google.com")||
                url.contains("https://wa.me/")||
                url.contains("https://www.wa.me/")
        ){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
           // finish() does not return from onCreate, so onCreate returns here and the WebView is
           // not set up for this URL.
           finish();
           return;
        }

        StratWeb(url);

        // A new dialog is made only when pd is null, that is after the previous page finished.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                webview.reload();
                if(pd == null) {
                    pd = new ProgressDialog(Webview.this);
                    pd.setMessage("Loading Please wait...");
                    pd.show();
                }

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Installs the client that routes each link, sets up settings and loads the URL. The client is
     * set before loadUrl so the first page's start and finish callbacks reach it.
     */
    private void StratWeb(String url) {
        webview.setWebViewClient(new WebViewClient() {
            String getFileName(String url) {
                return String.valueOf(System.currentTimeMillis() +".png");
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // indexOf == 0 means the link must begin with this scheme.
                if(url.indexOf("intent://maps.app") == 0){
                    // Replace the intent scheme with http
                    String newUrl = url.replace("intent://", "http://");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(newUrl ));
                    context.startActivity(intent);
                    return true;

                }else{
                    // If no installed app can take one of these links, resolveActivityInfo returns
                    // null and the link falls through to load inside the WebView.
                    if(
                            url.contains("https://assistant.google.com") ||
                            url.contains("https://play.google.com")||
                            url.contains("https://m.youtube.com") ||
                            url.contains("https://youtube.com") ||
                            url.contains("https://youtu.be")||
                            url.contains("https://m.youtu.be")
                    ){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null){
                            context.startActivity(intent);
                            return  true;
                        }

                    }
                }
                if(pd == null) {
                    pd = new ProgressDialog(Webview.this);
                    pd.setMessage("Loading Please wait...");
                    pd.show();
                }
                Log.w("DS_WEBVIEW", "URL: "+url);
                // Loading here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                setMain(true);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Also replaces a dialog that exists but was closed, so each page start ends with
                // one visible dialog.
                if(pd == null || !pd.isShowing()) {
                    pd = new ProgressDialog(Webview.this);
                    pd.setMessage("Loading Please wait...");
                    pd.show();
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Nulling pd after dismissing lets the next refresh or link create a fresh
                    // dialog.
                    if(pd != null && pd.isShowing()) {
                        pd.dismiss();
                        pd = null;
                    }
                    if (view.hasFocus()){
                        if(pd != null && pd.isShowing()) {
                            pd.dismiss();
                            pd = null;
                        }
                    }
                    // Stops the pull-to-refresh spinner once the reloaded page is done.
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                    }
                }catch (Exception e){Log.w("DS_WEBVIEW", e);}
                super.onPageFinished(view, url);
            }
        });
        if(pd == null) {
            pd = new ProgressDialog(this);
            pd.setMessage("Loading Please wait...");
            pd.show();
        }
        // Scripts and DOM storage are on so script-driven pages work; zoom is by gesture only
        // because the on-screen controls are hidden.
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


        // Hardware layers from API 19 up, software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
        try {
            webview.destroy();
        }
        catch (Exception e){
            Log.w("DS_WEBVIEW",e);
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through WebView history first; only with no history left does the activity
        // close and free the WebView.
        if(webview.canGoBack()){
            webview.goBack();
        }else{
            super.onBackPressed();
            try{
                webview.destroy();
            }catch (Exception e){Log.w("DS_WEBVIEW", e);}
            finish();
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to menuFunctions with its id, and the event is always reported as
        // handled.
        menuFunctions menuFunctions = new menuFunctions(this,item.getItemId());
        menuFunctions.onClick();
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflator = new MenuInflater(this);
        menuinflator.inflate(R.menu.main_menu, menu);
        mainMenu=menu;
        return true;
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            // Relies on onCreateOptionsMenu having already stored mainMenu.
            case KeyEvent.KEYCODE_MENU:if(e.getAction() == KeyEvent.ACTION_DOWN){mainMenu.performIdentifierAction(R.id.main_menu,0);return true;}
        }return super.onKeyDown(keycode, e);
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {return super.onPrepareOptionsMenu(menu);}

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
}
