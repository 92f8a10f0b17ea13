// Stand-in for an outside library that no registry serves and whose work its caller doesn't show:
// Start does nothing.
package com.platinmods;

import android.app.Activity;

public class Injection
{
    public static void Start(Activity activity)
    {
    }
}
