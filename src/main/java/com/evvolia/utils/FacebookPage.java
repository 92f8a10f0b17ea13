package com.evvolia.utils;

import android.content.Intent;
import android.net.Uri;

public class FacebookPage
{

    private static final String URL = "https://www.facebook.com/examplestudioen"; // 영문 페이지
    private static final String URL_kr = "https://www.facebook.com/examplestudio"; // 한글 페이지
	
    public static Intent openFacebookPage(boolean en) 
    {
		Uri uri = en ? Uri.parse(URL) : Uri.parse(URL_kr);
		
	    return new Intent(Intent.ACTION_VIEW, uri);
    }
    
}
