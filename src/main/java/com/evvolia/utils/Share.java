/*
 * Builds, without starting it, a chooser for sharing plain text, with the subject set to text and
 * the body to text and url joined by one space.
 */
package com.evvolia.utils;

import android.content.Intent;

public class Share
{

    public static Intent showShareList(String text, String url)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, text);
        send.putExtra(Intent.EXTRA_TEXT, text + " " + url);

        return Intent.createChooser(send, text);
    }

}
