package com.evvolia.utils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class Plugins{

    private static Plugins _instance = null;
    public static Plugins Instance(){
            if(_instance == null)
                    _instance = new Plugins();

            return _instance;
    }
    
    public String GetLanguageCode()
    {
    	String code = Locale.getDefault().getLanguage();
    	
    	if(code.equals("zh")){
    		if(Locale.getDefault().getScript().equals("Hans") || Locale.getDefault().toString().equals("zh_CN") || Locale.getDefault().toString().equals("zh_SG")){
    			code = "zhs";
    		}else{
    			code = "zht";
    		}
    		
    	}
    	
    	return code;
    }

    public String GetNationalCode(){
        TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        
        return telephonyManager.getNetworkCountryIso();
    }

    
    public void ToastMessage(final String message){
            final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable(){
                     @Override
                     public void run(){
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
            });
    }

    public String getVersionName(){
		String version = "";
		try {
			version = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
					UnityPlayer.currentActivity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (version.equals(""))
			version = "1.0.0";

        	return version;
        }
}
