/*
 * Opens one fixed Zendesk address with ACTION_VIEW from the given activity, in whichever app views
 * web links.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Zendesk
{

    private static final String URL = "https://examplestudio.zendesk.com/hc";

    public static void openZendesk(Activity activity)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
    }

}
