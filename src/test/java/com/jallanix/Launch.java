package com.jallanix;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: launches the manifest's launcher activity, lets the services
 * it starts run and prints what the screen shows. Run it with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
                launcher.getComponent().getClassName()), launcher).setup().get();
        Host.settle();
        ViewGroup list = activity.findViewById(R.id.playlist);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
