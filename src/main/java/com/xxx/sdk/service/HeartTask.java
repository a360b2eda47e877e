/*
 * Sends a heartbeat each time the task runs: it posts the app id, the current hid, an os flag and
 * a timestamp, signed with the app key, to the heartbeat endpoint, and updates SdkManager's hid
 * when the server returns a new one.
 */
package com.xxx.sdk.service;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.constants.ServerStateCode;
import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.GUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 心跳
 *
 */
public class HeartTask extends TimerTask {

	@Override
	public void run() {
  		Map<String, String> params = new HashMap<String, String>();
  		params.put("appId", SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId());
  		params.put("hid", SdkManager.getInstance().getHid());
  		params.put("os", "1");
  		// Timestamp in whole seconds: 1234567 ms becomes "1234".
  		params.put("ts", "" + (System.currentTimeMillis() / 1000));

  		String sign = GUtils.md5SignForJing(params, SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey());
  		sign = sign.toLowerCase();
  		// The sign is computed over the other four params and added afterwards, so it is not part
  		// of what it signs.
  		params.put("sign", sign);

  		HttpClient.getInstance().post(Constants.getURL(Constants.FUC_HEART), params, new IHttpClientListener() {
  			public void onSuccess(String content) {
  				Log.d("XSDK", "Heart result:" + content);
  				try {
  					JSONObject json = new JSONObject(content);
  					int code = json.getInt("code");
  					if (code == ServerStateCode.SUCCESS) {
  						Log.d("XSDK", json.optString("msg"));
  					} else if (code == 2) {
  						JSONObject data = json.getJSONObject("data");
  						SdkManager.getInstance().setHid(data.getString("hid"));
  					} else if (code == 1) {
  						Log.e("XSDK", json.optString("msg"));
  					}
  				} catch (Exception e) {
  					Log.e("XSDK", "Heart json error");
  				}
  			}

  			public void onFail() {
  				Log.e("XSDK", "Heart server error");
  			}
  		});

	}

}
