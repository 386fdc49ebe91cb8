/*
 * A WebViewClient that lets the WebView load http and https links itself and sends other schemes
 * elsewhere. mailto and tel open the mail or dialer app, and hiapp links open an app-market page
 * or load in the WebView. intent links load their browser fallback URL, and anything else loads in
 * the WebView. The activity is held weakly so the client does not keep it alive; once it is gone,
 * mailto and tel links are reported as not handled.
 */
package com.app.passwordkeeper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/*
 * Intercepts non-http links (mailto:, tel:, hiapp, intent) and opens them in the matching app.
 */
public class ExternalLinkClient extends WebViewClient {
    /**
     * Stays null when the constructor receives a null activity, which handleExternalUrl treats as
     * no activity.
     */
    private WeakReference<Activity> activityRef = null;

    ExternalLinkClient(Activity activity) {
        if (activity != null) {
            this.activityRef = new WeakReference<>(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        // Returning false lets the WebView load the URL normally; a null URI also takes this path.
        if(request.getUrl() == null || request.getUrl().toString().startsWith("http://") ||
                request.getUrl().toString().startsWith("https://"))
            return false;

        try {
            return handleExternalUrl(view, request.getUrl());
        } catch (ActivityNotFoundException e) {
            // no app on the device for a mailto: or tel: link
            Toast.makeText(view.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning true stops the WebView from trying to load the scheme itself.
            return true;
        }
    }

    private boolean handleExternalUrl(WebView view, Uri uri) {

        // Open all clickable link in a specific app
        boolean retValue = false;

        Activity activity = null;
        if(activityRef!=null)
            activity = activityRef.get();

        // Prefixes are tested in this order, and the first match decides.
        if (uri.toString().startsWith("mailto:")) {
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                activity.startActivity(intent);
                retValue = true;
            }

        } else if (uri.toString().startsWith("tel:")) {
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                activity.startActivity(intent);
                retValue = true;
            }
        } else if (uri.toString().startsWith("hiapp")) {
            // A URL containing this exact appId parameter opens the market page for the fixed
            // package id below. Any other hiapp URL is loaded in the WebView.
            if (uri.toString().contains("appId=APP_ID_PLACEHOLDER")) {
                String appId = "com.example.remoteapp";
                retValue = openAppMarket(view, appId);
            } else {
                view.loadUrl(uri.toString());
                retValue = true;
            }
        }else if (uri.toString().startsWith("intent")) {
            try {
                // Parses the intent: URI form, but only its browser_fallback_url extra is used and
                // the parsed intent is never started. Without a fallback the method returns false,
                // so the WebView handles the URL.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if(fallbackUrl != null) {
                    view.loadUrl(fallbackUrl);
                    retValue = true;
                }
            }catch (Exception e){
                view.loadUrl(uri.toString());
                retValue = false;
            }
        } else {
            view.loadUrl(uri.toString());
            retValue = true;
        }

        return retValue;
    }

    public boolean openAppMarket(WebView view, String strPackageId) {

        boolean retValue;
        // Commande sous la forme appmarket://details?id=<packageId>
        String strFullCommand = "appmarket://details?id="+ strPackageId;

        try {
            // Ouverture activité (A FAIRE dans un try-catch, exception si applicatin non existante)
            final Intent in = new Intent("android.intent.action.VIEW", Uri.parse(strFullCommand));
            // Afin de pouvoir lancer une activité depuis un autre contexte d'appli de l'Activité
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(in);
            retValue = true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(view.getContext(),"Huawei AppGallery not found!",Toast.LENGTH_SHORT).show();
            retValue = false;
        }
        return retValue;
    }
}
