/*
 * Opens one fixed YouTube channel address with ACTION_VIEW, started from the given activity, in
 * whichever app takes that link.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YoutubePage
{

    private static final String URL = "https://www.youtube.com/@examplestudio";

    public static void openYoutubePage(Activity activity)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
    }

}
