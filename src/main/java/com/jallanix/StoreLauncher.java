package com.jallanix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Tells which app store the device has and opens store links.
 */
final class StoreLauncher {
    private static final String DETAILS_PREFIX = "details?id=";

    private StoreLauncher() {
    }

    static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package id of a "details?id=" store path, else "".
     */
    static String getAmazonId(String url) {
        return url.startsWith(DETAILS_PREFIX) ? url.substring(DETAILS_PREFIX.length()) : "";
    }

    static String getSamsungLink(Context context, String url) {
        String id = getAmazonId(url);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Views uri; where no app takes it, httpUri; where none takes that either, a toast.
     */
    static void openLink(Context context, String uri, String httpUri) {
        try {
            view(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, httpUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
