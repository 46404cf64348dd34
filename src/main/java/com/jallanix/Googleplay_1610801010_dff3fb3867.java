package com.jallanix;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1610801010_dff3fb3867 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        String url = res.getString(R.string.Googleplay_1610801010_dff3fb3867_sublink);
        // For Amazon the id is taken from the link, and an empty id shows a toast instead of
        // opening anything.
        if (StoreLauncher.isAmazonStore()) {
            String id = StoreLauncher.getAmazonId(url);
            if (id.length() > 0) {
                StoreLauncher.openLink(context, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast
                        .LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isSamsungStore()) {
            String samsungUrl = StoreLauncher.getSamsungLink(context, url);
            // A null or empty Samsung link opens nothing and shows no message.
            if (samsungUrl != null && !samsungUrl.equals("")) {
                StoreLauncher.openLink(context, samsungUrl, samsungUrl);
            }
        } else {
            String intentPrefix = "market://",
                    httpPrefix = "http://play.google.com/store/";
            if (url.startsWith("details?") || url.startsWith("developer?")) {
                httpPrefix = "http://play.google.com/store/apps/";
            } else if (url.startsWith("dev?")) {
                httpPrefix = "https://play.google.com/store/apps/";
            }
            StoreLauncher.openLink(context, intentPrefix + url, httpPrefix + url);
        }
    }
}
