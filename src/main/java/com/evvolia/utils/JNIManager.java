package com.evvolia.utils;

import com.evvolia.throwball.AppActivity;
import com.unity3d.player.UnityPlayer;

public class JNIManager 
{ 
	public static void callbackAchievement(String id)
	{
		JNIManager.receive(AppActivity.MESSAGE.ACHI_UNLOCK.ordinal(), id);
	}
	
	public static void GameStart(boolean me_is_host,byte[] weapon_me,byte[] weapon_enemy)
	{
		StringBuilder output = new StringBuilder();
		output.append(me_is_host ? 1 : 0);
		output.append("|");
		
		for(int i=0; i<weapon_me.length; i++) {
			if( i > 0 ) {
				output.append(",");
			}
			output.append(weapon_me[i]);
		}
		
		output.append("|");
		
		for(int i=0; i<weapon_enemy.length; i++) {
			if( i > 0 ) {
				output.append(",");
			}
			output.append(weapon_enemy[i]);
		}
		
		UnityPlayer.UnitySendMessage("Adapter","gamestart",output.toString());
	}
		
	public static void receive(int msg)
	{
		UnityPlayer.UnitySendMessage("Adapter","receive","" + msg);
	}
	
	public static void receive(int msg, byte[] buf)
	{
		StringBuilder output = new StringBuilder();
		output.append(msg);
		output.append('|');
		
		for(int i=0; i<buf.length; i++) {
			if( i > 0 ) {
				output.append('|');
			}
			output.append(buf[i] & 0xff);
		}
		
		UnityPlayer.UnitySendMessage("Adapter","receiveByteArray",output.toString());
	}
	
	
	public static void receive(int msg, int id)
	{
		String message = "" + msg + "|" + id;
		
		UnityPlayer.UnitySendMessage("Adapter","receiveInt",message);
	}
	
	public static void receive(int msg, String id)
	{
		String message = "" + msg + "|" + id;
		
		UnityPlayer.UnitySendMessage("Adapter","receiveString",message);
	}
}
