/*
 * Builds, without starting them, ACTION_VIEW intents for three Play Store web pages: the fixed
 * developer page, a search and one app's details page; the caller starts them.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class callShop
{

    private static final String URL_DEVELOPER = "https://play.google.com/store/apps/developer?id=examplestudio";
    private static final String URL_SEARCH = "https://play.google.com/store/search?c=apps&q=";
    private static final String URL_PRODUCT = "https://play.google.com/store/apps/details?id=";

    public static Intent shopDeveloperSiteGoogle(Activity activity)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL_DEVELOPER));
    }

    public static Intent shopSearchGoogle(String text)
    {
        // Uri.encode escapes the query, so a space or an ampersand in text stays inside the q
        // value instead of breaking the address.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL_SEARCH + Uri.encode(text)));
    }

    public static Intent shopProductGoogle(String packageName)
    {
        // The package name is appended as it is, without encoding.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PRODUCT + packageName));
    }

}
