package com.evvolia.utils;

import android.app.Activity;

import com.evvolia.throwball.AppActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Reward {

	static protected final String PREFS_FILE = "device_id.xml";
	static protected final String PREFS_DEVICE_ID = "device_id";

	public static void checkReward(final Activity activity, final String idx) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				String param = null;
				try{
					param = "idx=" + URLEncoder.encode(idx, "UTF-8") + "&gameid=" + URLEncoder.encode(AppActivity.Instance.GAMEID, "UTF-8");
				
					URL url = new URL("http://reward.example:33364/ExampleGameData/GameReward.aspx");
					conn = (HttpURLConnection) url.openConnection();

					conn.setConnectTimeout(1000 * 5);
					conn.setReadTimeout(1000 * 5);
					conn.setRequestMethod("POST");
					
					conn.setDoOutput(true);
					conn.setDoInput(true);
					
					conn.setUseCaches(false);
					conn.setDefaultUseCaches(false);
					
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.write(param.getBytes("UTF-8"));
					wr.flush();

					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					
					String response = in.readLine();
					
					// 메모리 제거
					wr.close();
					in.close();
					
					int step = Integer.parseInt(response);
					
					JNIManager.receive(AppActivity.MESSAGE.REWARD.ordinal(), step);
					
					
				}catch(Exception e){
					JNIManager.receive(AppActivity.MESSAGE.REWARD.ordinal(), -1);
				}finally{
					if(conn != null){					
						conn.disconnect();
					}				
				}
			}
		}).start();
		
	}
}
