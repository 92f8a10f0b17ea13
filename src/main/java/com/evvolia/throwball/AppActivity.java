package com.evvolia.throwball;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.evvolia.utils.FacebookPage;
import com.evvolia.utils.JNIManager;
import com.evvolia.utils.Reward;
import com.evvolia.utils.Share;
import com.evvolia.utils.YoutubePage;
import com.evvolia.utils.Zendesk;
import com.evvolia.utils.callShop;
import com.platinmods.Injection;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;

public class AppActivity extends UnityPlayerActivity 
{
	static public boolean DEBUG = false;
	static public AppActivity Instance;
	public final String GAMEID = "1308";
	
	// JNI
	final public String KEY_INT_0 = "int0";
	final public String KEY_STRING_0 = "str0";
	final public String KEY_STRING_1 = "str1";
	final public String KEY_STRING_2 = "str2";
	final public String KEY_BYTE_ARRAY_0 = "bytearray0";
	
	public enum MESSAGE 
	{
		SYNCHRO,
		PING,
		READY_FOR_START,
		DATA,
		
		// control
		GIVEUP,
		REMATCH,
		GAMECLEAR,
		GAMEOVER,
		
		// match
		MATCHING,
		WAITING,
		CONNECT_CHECK,
		CONNECT_SUCCESS,
		AI_MATCHING,
		MULTIPLAY,
		
		TOUCH_RESTORE,
		
		REQUEST_MATCHINFO,
		
		LEFT_ROOM,
		MATCH_CANCEL,
		ENEMY_JOIN,
		ENEMY_LEFT, 
		
		RECEIVED_INVITE,
		
		SIGNIN,
		SIGNIN_ACHI,
		SIGNIN_LEADER,
		SIGNIN_MULTI, 
		SIGNIN_INVITE,
		SIGNIN_INVITATION,
		SIGNOUT,
		
		SAVE_SAVEDGAME,
		LOAD_SAVEDGAME,
		
		NONE, 
		
		SHOW_ACHIEVEMENTS,
		SHOW_LEADERBOARDS, 
		SHOW_INVITE,
		SHOW_INVITATION,
		MOREGAMES_DEV,
		MOREGAMES_MORE, 
		MOREGAMES_GAME,
		SHOW_FACEBOOK,
		REWARD,
		ZENDESK,
		SHARE,
		SHOW_YOUTUBE,
		
		// enemy info 
		ENEMY_MISSING,
		SEND_MYINFO,
		
		ACHI_UNLOCK,
		ACHI_STEP,
		LEADER_UPLOAD,
	
		INAPP_INIT,
		INAPP_PURCHASE, 
		INAPP_RESTORE,
		
		ANALYTICS_SCREEN, 
		ANALYTICS_BTN_EVENT, 
		
		ENEMY_NAME, 
		MY_NAME, 
		
		SHOW_ADMOB_BANNER, 
		HIDE_ADMOB_BANNER, 
		SHOW_ADMOB_MIDDLE, 
		HIDE_ADMOB_MIDDLE, 
		SHOW_ADMOB_INTER, 
		SHOW_ADMOB_REWARD, 
		ADMOB_REWARD_RECEIVE, 
		ADMOB_REWARD_READY,
		
		TOAST, 
		PAUSE, 
		
		SHOW_WAIT_DIALOG, 
		HIDE_WAIT_DIALOG,
		
		// sentinel, marks the number of real messages
		END_OF_ENUM,
		
	};
	
	public static class InnerHandler extends Handler 
	{
		private final WeakReference<AppActivity> _activity;
		
		InnerHandler(AppActivity activity)
		{
			_activity = new WeakReference<AppActivity>(activity);
		}
		
		public void handleMessage(Message msg) 
		{
			try {
				AppActivity activity = AppActivity.Instance;
				
				MESSAGE[] arr = MESSAGE.values();
				
				MESSAGE m = null;
				
				for( int i=0; i<MESSAGE.END_OF_ENUM.ordinal(); i++ ) {
					if( msg.what == arr[i].ordinal() ) {
						m = arr[i];
						break;
					}
				}
				
				Bundle bundle = msg.getData();
				int int0 = bundle.getInt(activity.KEY_INT_0);
				String str0 = bundle.getString(activity.KEY_STRING_0);
				String str1 = bundle.getString(activity.KEY_STRING_1);
				String str2 = bundle.getString(activity.KEY_STRING_2);
				byte[] bytearray = bundle.getByteArray(activity.KEY_BYTE_ARRAY_0);
				
				switch(m)
				{
				case ZENDESK:
					Zendesk.openZendesk(AppActivity.Instance);
					break;
				case MOREGAMES_DEV:
					activity.startActivity(callShop.shopDeveloperSiteGoogle(activity));	
					break;
				case REWARD:
					Reward.checkReward(AppActivity.Instance, str0);
					break;
				case MOREGAMES_MORE:
					activity.startActivity(callShop.shopSearchGoogle("examplestudio"));	
					break;
				case MOREGAMES_GAME:
					activity.startActivity(callShop.shopProductGoogle(str0));	
					break;
				case SHOW_FACEBOOK:
					activity.startActivity(FacebookPage.openFacebookPage(true));
					break;
				case SHARE:
	                String share_url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
	        		String share_text = activity.getResources().getString(com.evvolia.throwball.plugin.R.string.app_name);
	        		
	                Intent intent = Share.showShareList(share_text, share_url);
	                
	                activity.startActivity(intent);
					break;
				case SHOW_YOUTUBE:
					YoutubePage.openYoutubePage(activity);
					break;
				case TOAST:
					ShowToast(str0);
					break;
				
					
				case SHOW_WAIT_DIALOG:
					activity.showWaitDialog();
					break;
				
				case HIDE_WAIT_DIALOG:
					activity.dismissWaitDialog();
					break;

					
				default:
					break;
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public InnerHandler sendHandler;
	
	public void  send(int msg)
	{
		Message message = new Message();
		message.what = msg;
		
		sendHandler.sendMessage(message);
	}
	
	public void  send(int what, int int0)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_INT_0, int0);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	public void  send(int what, String str0)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putString(KEY_STRING_0, str0);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	public void  send(int what, String str0, int int0)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putString(KEY_STRING_0, str0);
		bundle.putInt(KEY_INT_0, int0);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	public void  send(int what, String str0, String str1, String str2)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putString(KEY_STRING_0, str0);
		bundle.putString(KEY_STRING_1, str1);
		bundle.putString(KEY_STRING_2, str2);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	public void  send(int what, byte[] buf)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putByteArray(KEY_BYTE_ARRAY_0, buf);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	public void  send(int what, int int0, byte[] buf)
	{
		Message msg = new Message();
		msg.what = what;
		
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_INT_0, int0);
		bundle.putByteArray(KEY_BYTE_ARRAY_0, buf);
		msg.setData(bundle);
		
		sendHandler.sendMessage(msg);
	}
	
	// game info out 
	public void NativeCrossSet(String title, String iconPath, String packagename, int no, String htext, String mtext, int bool)
	{
		String packmsg  = title + "|" + iconPath + "|" + packagename + "|" + no + "|" + htext + "|" + mtext + "|" + bool;
		UnityPlayer.UnitySendMessage("CrossManager","NativeCrossSet", packmsg );
	}
	
	
	public void NativeMoreSet(String idx, String txt1, String txt2, String txt3, String url, int bool, int popup)
	{
		String packmsg  = idx + "|" + txt1 + "|" + txt2 + "|" + txt3 + "|" + url + "|" + bool + "|" + popup;
		
		UnityPlayer.UnitySendMessage("MoreManager","NativeMoreSet", packmsg );		
	}
	
	public void NativeInstallPackage(String packageName)
	{
		UnityPlayer.UnitySendMessage("MoreManager","NativeInstallPackage", packageName );		
	}
	
	private void Log(String message)
	{
		if(DEBUG)Log.d("AppActivity", message);
	}
	
	static public void ShowToast(String msg)
	{
		Toast.makeText(AppActivity.Instance, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		Injection.Start(this);
		byte[] bytes = android.util.Base64.decode("TW9kIEJ5IExpdGVhcGtzLkNvbSAmIDlNb2QuQ29t", Base64.DEFAULT);
		Toast.makeText(this, new String(bytes), Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        
        AppActivity.Instance = this;
        
        sendHandler = new InnerHandler(this);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();        
    	
    	JNIManager.receive(AppActivity.MESSAGE.PAUSE.ordinal());
        
        JNIManager.receive(AppActivity.MESSAGE.GAMECLEAR.ordinal());
        JNIManager.receive(AppActivity.MESSAGE.ENEMY_LEFT.ordinal());
        
        dismissWaitDialog();
        
    }

    @Override
    protected void onResume()
    {
        super.onResume();      
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart(); 
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    

	
	// show dialog 
	ProgressDialog _waitDialog = null;
	
	private void showWaitDialog()
	{
		if (_waitDialog != null) return;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_waitDialog = ProgressDialog.show(AppActivity.Instance, "", "please wait", true);
			}
		});
	}
	
	public void dismissWaitDialog()
	{
		if (_waitDialog == null) return;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_waitDialog != null && _waitDialog.isShowing())
				{
					_waitDialog.dismiss();
					
					JNIManager.receive(MESSAGE.TOUCH_RESTORE.ordinal());
				}
				
				_waitDialog = null;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
