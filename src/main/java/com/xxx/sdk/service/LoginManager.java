/*
 * Sends account requests for the game SDK to the server: startup init, payment-type lookup, game
 * data reporting, real-name checks, phone binding, password recovery, login, token login,
 * registration, one-key registration and phone-number checks. Every request follows the same
 * steps: read the app id and app key from SdkManager's game config, fill a string map, add a
 * "sign" computed from that map and the app key, then post it on the thread that
 * GUtils.runInThread uses. The reply's JSON is parsed and the caller's listener gets a success or
 * failure callback. Init also stores switches and server config in SdkManager and starts
 * getPayType, which writes PayPlugin.payTypes.
 */
package com.xxx.sdk.service;

import android.app.Activity;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.constants.ServerStateCode;
import com.xxx.sdk.constants.StateCode.AuthStateCode;
import com.xxx.sdk.constants.StateCode.InitStateCode;
import com.xxx.sdk.constants.StateCode.LoginStateCode;
import com.xxx.sdk.constants.StateCode.RegisterStateCode;
import com.xxx.sdk.core.http.HttpClient;
import com.xxx.sdk.core.http.IHttpClientListener;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.core.utils.GUtils;
import com.xxx.sdk.data.GameUserData;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.listener.IRealAuthListener;
import com.xxx.sdk.listener.ISDKListener;
import com.xxx.sdk.listener.ISDKLoginListener;
import com.xxx.sdk.listener.ISDKRegisterOnekeyListener;
import com.xxx.sdk.pay.PayPlugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 账号相关的服务器请求：初始化、登录、注册、实名认证、绑定手机等
public class LoginManager
{
    /**
     * Lazily created shared instance; it is only ever set inside getInstance.
     */
    private static LoginManager instance;
    /**
     * Creates the manager on first call and then hands back that same object. The null check has
     * no lock, so the single-instance rule holds only when the first calls do not race.
     */
    public static LoginManager getInstance()
    {
        if (instance == null)
        {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Reports device details to the server on app start. On a success code it stores the real-name
     * switch, pay mode and server config in SdkManager and starts the payment-type lookup. Any
     * failure reports INIT_FAILED, except an exception while building the request, which reports
     * code 4.
     */
    public void init(final Activity context, final ISDKListener listener)
    {
        try
        {
            // The app id and key come from SdkManager's game config, so that config must be loaded
            // before init runs. If it is missing, this line throws and the outer catch reports
            // failure.
            String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
            String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
            // The map is final so the Runnable and listener below can capture it; its contents are
            // not changed after the sign is added.
            final Map<String, String> params = new HashMap<String, String>();
            
            params.put("gameAppId", appID);
            params.put("deviceID", GUtils.getDeviceID(context));
            params.put("macAddr", GUtils.getMacAddress(context));
            params.put("deviceType", android.os.Build.MODEL);
            params.put("osType", "1");
            params.put("dpi", GUtils.getScreenDpi(context));
            // The current time in milliseconds, sent as a decimal string, for example
            // "1700000000000".
            params.put("time", System.currentTimeMillis() + "");
            params.put("location", "unknown");    // 暂时没有地点信息

            // The sign is computed before the "sign" key is added, so it covers only the eight
            // fields above. Any field added after this line would not be covered by the sign.
            String sign = GUtils.md5Sign(params, appKey);
            params.put("sign", sign);

            // The post runs inside GUtils.runInThread. That means the listener callbacks below run
            // on that thread, not on the caller's thread, and UI work in them may need to be
            // posted back.
            GUtils.runInThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Constants.getURL maps the FUC_INIT function name to the full endpoint
                    // address that the request is posted to.
                    HttpClient.getInstance().post(Constants.getURL(Constants.FUC_INIT), params, new IHttpClientListener()
                    {
                        @Override
                        public void onSuccess(String content)
                        {
                            try
                            {
                                Log.d("XSDK", "init result:" + content);
                                
                                JSONObject json = new JSONObject(content);
                                // getInt throws when "code" is missing or not a number. The catch
                                // below then turns that into INIT_FAILED.
                                int code = json.getInt("code");
                                if (code == ServerStateCode.SUCCESS)
                                {
                                    // optInt yields 0 when "juvenileSwitch" is absent, so a reply
                                    // without it leaves the switch at 0 instead of failing init.
                                    SdkManager.getInstance().setRealnameSwitch(json.optInt("juvenileSwitch"));
                                    // Pay mode falls back to 0 when the server does not send it.
                                    SdkManager.getInstance().setPayMode(json.optInt("payMode", 0));
                                    
                                    // init config
                                    SdkManager.getInstance().getSdkConfig().fromServerJson(json.optJSONObject("config"));

                                    // get pay type
                                    getPayType();
                                    
                                    // getPayType hands its own request to GUtils.runInThread and
                                    // reports nothing back here. Success is therefore signalled
                                    // without any check on PayPlugin.payTypes, which may still be
                                    // unset when the caller reacts.
                                    listener.onSuccess();
                                }
                                else
                                {
                                    // A non-success code from the server and a transport failure
                                    // both end in the same INIT_FAILED code. The caller cannot
                                    // tell them apart.
                                    listener.onFailed(InitStateCode.INIT_FAILED);
                                }
                            }
                            catch (Exception ex)
                            {
                                // Catches JSON errors and also any exception thrown while storing
                                // the server config, so a bad "config" object also fails init.
                                Log.e("XSDK", "init failed:", ex);
                                listener.onFailed(InitStateCode.INIT_FAILED);
                            }
                        }

                        @Override
                        public void onFail()
                        {
                            // The HTTP client reported failure without a body. This is mapped to
                            // the same code as a server-side rejection.
                            listener.onFailed(InitStateCode.INIT_FAILED);
                        }
                        
                    });
                }
            });
        }
        catch (Exception e)
        {
            // This catch only covers building the request before the thread hand-off. Errors
            // inside the Runnable are handled by the listener branches above.
            Log.e("XSDK", e.getMessage());
            e.printStackTrace();
            // A literal 4 is sent here instead of InitStateCode.INIT_FAILED, so the caller gets a
            // different code for a local error than for a server error.
            listener.onFailed(4);
        }
    }
    
    /**
     * 获取支付方式
     * */
    
    public void getPayType(){
        // Fetches the list of allowed payment types and writes it to the static
        // PayPlugin.payTypes. It has no callback; failures are only logged, and payTypes then
        // keeps whatever value it held before.
        GUtils.runInThread(new Runnable()
        {

            @Override
            public void run()
            {
                String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
                String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
                
                final Map<String, String> params = new HashMap<String, String>();
                
                params.put("gameAppId", appID);

                // Only gameAppId and time are signed here, so the request differs from init's only
                // by its endpoint and field set.
                long time = System.currentTimeMillis();
                params.put("time", time + "");

                String sign = GUtils.md5Sign(params, appKey);
                params.put("sign", sign);

                // PAY_TYPE is mapped through the same Constants.getURL lookup as the FUC_
                // constants.
                String url = Constants.getURL(Constants.PAY_TYPE);
                Log.e("XSDK", url);
                HttpClient.getInstance().post(url, params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        Log.e("XSDK", content);

                        try
                        {
                            
                            JSONObject jobi = new JSONObject(content);

                            // optInt with a default of 1 means a missing or non-numeric code
                            // yields 1. That takes the failure branch unless
                            // ServerStateCode.SUCCESS is itself 1.
                            int code = jobi.optInt("code", 1);
                            if (code == ServerStateCode.SUCCESS)
                            {
                                // getString throws JSONException when "payment" is absent. The
                                // catch below then logs it, and payTypes stays unchanged.
                                PayPlugin.payTypes = jobi.getString("payment");
                                Log.e("XSDK", PayPlugin.payTypes);
                            }
                            else
                            {
                                Log.e("XSDK", "支付方式解析失败");
                                
                            }
                        }
                        catch (JSONException e)
                        {

                            // Both this catch and the non-success branch log the same message, so
                            // the log does not show which case happened.
                            Log.e("XSDK", "支付方式解析失败");

                        }
                    }

                    @Override
                    public void onFail()
                    {
                        // A transport failure leaves PayPlugin.payTypes untouched and is not
                        // reported to any caller.
                        Log.e("XSDK", "获取支付方式失败");
                    }
                });
            }
            
        });
        
    }

    /**
     * Reports a game event, such as entering a server or levelling up, for the logged-in user.
     * Code 2 means no user is logged in. Code 4 covers every other failure, including a server
     * rejection, a parse error, a transport error and an exception while building the request.
     */
    public void submitGameData(final Activity context, final GameUserData data, final ISDKListener listener)
    {
        try
        {
            // DataManager holds the current session. Without it there is no uid or access token to
            // send, so the method stops early.
            final SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
            if (user == null)
            {
                Log.e("XSDK", "user not login. submit game data failed");
                // The early return means no request is sent and the listener gets exactly one
                // callback.
                listener.onFailed(2);
                return;
            }
            
            String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
            String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
            
            final Map<String, String> params = new HashMap<String, String>();
            params.put("gameAppId", appID);
            params.put("uid", user.getId());
            params.put("accessToken", user.getToken());
            // opType is an int on GameUserData and is turned into a decimal string, for example 2
            // becomes "2", because the map only holds strings.
            params.put("opType", data.getOpType() + "");
            params.put("serverID", data.getServerID());
            params.put("serverName", data.getServerName());
            params.put("roleID", data.getRoleID());
            params.put("roleName", data.getRoleName());
            params.put("roleLevel", data.getRoleLevel());
            params.put("vip", data.getVip());
            params.put("deviceID", GUtils.getDeviceID(context));
            params.put("location", "unknown");    // 暂时没有地点信息

            // The sign covers all eleven fields put above, including the user's token and the role
            // details.
            String sign = GUtils.md5Sign(params, appKey);
            params.put("sign", sign);

            GUtils.runInThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // FUC_SUBMIT is resolved to a URL on the worker thread, just before posting.
                    HttpClient.getInstance().post(Constants.getURL(Constants.FUC_SUBMIT), params, new IHttpClientListener()
                    {
                        @Override
                        public void onSuccess(String content)
                        {
                            try
                            {
                                Log.d("XSDK", "init result:" + content);
                                
                                JSONObject json = new JSONObject(content);
                                // A reply with no numeric code throws here and is reported through
                                // the catch as code 4.
                                int code = json.getInt("code");
                                if (code == ServerStateCode.SUCCESS)
                                {
                                    listener.onSuccess();
                                }
                                else
                                {
                                    // A server rejection gives the same code 4 as the other
                                    // failure paths in this method.
                                    listener.onFailed(4);
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.e("XSDK", "submitGameData:", ex);
                                listener.onFailed(4);
                            }
                        }

                        @Override
                        public void onFail()
                        {
                            listener.onFailed(4);
                        }
                        
                    });
                }
            });
        }catch (Exception ex){
            Log.e("XSDK", ex.getMessage());
            ex.printStackTrace();
            listener.onFailed(4);
        }
    }
    
    
    // 实名认证
    public void auth(String realname, String identifyId,String typeName, String name,final IRealAuthListener listener) {
        // Sends the user's real name and ID card number for real-name verification. Only realname
        // and identifyId reach the request. The result comes back through RealSuccess with the
        // user type and hid, or through RealFail with AUTH_FAILED or AUTH_EXCEPTION.
        final SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        if (user == null)
        {
            Log.e("XSDK", "user not login. auth failed");
            // Without a logged-in user there is no uid or token, so this fails at once on the
            // caller's thread, not on the worker thread.
            listener.RealFail(AuthStateCode.AUTH_FAILED);
            return;
        }

        String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
                
        final Map<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getId());
        params.put("gameAppId", appID);
        params.put("accessToken", user.getToken());
        // The name and ID number go into the signed map as given. No checks on format or length
        // are made here.
        params.put("realName", realname);
        params.put("idCardNo", identifyId);
        
        // No time field is added before signing in this method, unlike init and login.
        String sign = GUtils.md5Sign(params, appKey);
        params.put("sign", sign);

        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUC_REALNAME_AUTH), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.i("XSDK", "auth result:" + content);
                            
                            JSONObject json = new JSONObject(content);
                            int code = json.getInt("code");
                            if (code == ServerStateCode.SUCCESS)
                            {
                                // userType falls back to 0 and hid falls back to "" when the
                                // server leaves them out. Only "code" is required for the success
                                // path.
                                listener.RealSuccess(json.optInt("userType", 0), json.optString("hid", ""));
                            }
                            else
                            {
                                listener.RealFail(AuthStateCode.AUTH_FAILED);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("XSDK", "auth:", ex);
                            // AUTH_EXCEPTION is kept for replies that cannot be parsed, so the
                            // caller can tell a bad reply apart from a rejection.
                            listener.RealFail(AuthStateCode.AUTH_EXCEPTION);
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        // A transport failure is reported like a server rejection.
                        listener.RealFail(AuthStateCode.AUTH_FAILED);
                    }
                    
                });
            }
        });
    }
    
    // 绑定手机号
    public void bindPhone(String phoneNum, String code, String typeName, String name, final ISDKListener listener)
    {
        // Binds a phone number to the logged-in user using an SMS code. Only phoneNum and code are
        // sent; typeName and name do not reach the request. Code 1 covers no user, a server
        // rejection and a transport failure; code 2 covers an unparsable reply.
        final SimpleUser user = DataManager.getInstance().getCurrLoginedUser();
        if (user == null)
        {
            Log.e("XSDK", "user not login. bindPhone failed");
            // This shares code 1 with a server rejection, so a not-logged-in state looks the same
            // as a failed bind to the caller.
            listener.onFailed(1);
            return;
        }

        String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
                
        final Map<String, String> params = new HashMap<String, String>();
        params.put("uid", user.getId());
        params.put("gameAppId", appID);
        params.put("phone", phoneNum);
        // The "code" field carries the SMS verification code passed in by the caller.
        params.put("code", code);
        params.put("accessToken", user.getToken());
        
        String sign = GUtils.md5Sign(params, appKey);
        params.put("sign", sign);

        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUN_BINDPHONE), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.d("XSDK", "bind result json:" + content);
                            
                            JSONObject json = new JSONObject(content);
                            // This local int holds the server's result code and hides the SMS code
                            // parameter of the same name inside this callback.
                            int code = json.getInt("code");
                            if (code == ServerStateCode.SUCCESS)
                                listener.onSuccess();
                            else
                            {
                                // The server's "reason" text is only logged. The listener gets
                                // just the numeric code.
                                Log.e("XSDK", "bindPhone failed. reason:" + json.optString("reason"));
                                listener.onFailed(1);
                            }
                        }
                        catch (Exception ex)
                        {
                        	ex.printStackTrace();
                            Log.e("XSDK", "bindPhone:", ex);
                            // The stack trace is printed and then logged again one line below, so
                            // a parse error shows up twice in the output.
                            listener.onFailed(2);
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        listener.onFailed(1);
                    }
                    
                });
            }
        });
    }
    
    /**
     * 找回密码 功能
     * */
    public void forgetPwd(String phone, String password, String smsCode, final ISDKLoginListener listener){
        // Resets an account password through a phone number and SMS code. It does not need a
        // logged-in user, and it reuses the login listener type with empty values on success.
        String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("gameAppId", appID);
        params.put("phone", phone);
        params.put("code", smsCode);
        // The new password is put into the map and covered by the sign, in the same way login
        // sends "passport".
        params.put("password", password);
        
        String sign = GUtils.md5Sign(params, appKey);
        params.put("sign", sign);

        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUN_FORGET_PWD), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.d("XSDK", "find pwd result json:" + content);
                            
                            JSONObject json = new JSONObject(content);
                            int code = json.getInt("code");
                            if (code == ServerStateCode.SUCCESS)
                            {
                                // The login listener's success callback is filled with empty
                                // strings and 0. The caller must not treat these as a real user id
                                // or token.
                                listener.onSuccess("", "", "", 0, "");
                            }
                            else
                            {
                                // The server's reason string is passed on. optString gives "" when
                                // the reply has none.
                                listener.onFailed(1, json.optString("reason"));
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("XSDK", "forgetPwd:", ex);
                            // Code 2 marks a reply that could not be parsed; code 1 is used for
                            // rejections and transport failures.
                            listener.onFailed(2, "操作异常");
                        }
                    }

                    @Override
                    public void onFail()
                    {
                    	// A transport failure carries its own fixed message, so the caller can
                    	// show it directly.
                    	listener.onFailed(1, "找回密码失败");
                    }
                    
                });
            }
        });
    }

    /**
     * 普通登录 功能
     * */
     public void login(String username, String password, final ISDKLoginListener listener)
     {
         // Type "1" tags this request as a name-and-password login; register takes its type from
         // the caller instead.
         String type = "1";
         
         String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
         String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
         String curTime = System.currentTimeMillis() + "";

         final Map<String, String> params = new HashMap<String, String>();
         params.put("type", type);
         params.put("name", username);
         // The password is sent under the key "passport", matching the field name used by
         // register.
         params.put("passport", password);
         params.put("gameAppId", appID);
         params.put("time", curTime);

         // The sign covers type, name, passport, gameAppId and time. It is the last entry added
         // before the map is handed to loginHttp.
         String sign = GUtils.md5Sign(params, appKey);
         params.put("sign", sign);

         // Passes false for autoLogin. loginHttp handles the reply the same way whatever this flag
         // is.
         loginHttp(Constants.FUC_LOGIN, params, listener, false);
     }

     // 向指定接口发送登录请求，并把结果回调给 listener
     public void loginHttp(String method, final Map<String, String> params, final ISDKLoginListener listener, final boolean autoLogin)
     {
         // Shared reply handling for password and token login. The endpoint name is turned into a
         // URL, the signed map is posted, and the JSON reply is turned into the login listener's
         // callbacks. The autoLogin flag is taken but not read in this body.
         GUtils.runInThread(new Runnable()
         {
             @Override
             public void run()
             {
                 // method is an endpoint name such as Constants.FUC_LOGIN or FUC_LOGIN_TOKEN,
                 // resolved through Constants.getURL on the worker thread.
                 HttpClient.getInstance().post(Constants.getURL(method), params, new IHttpClientListener()
                 {
                     @Override
                     public void onSuccess(String content)
                     {
                         try
                         {
                             Log.d("XSDK", "login result received");
                             
                             JSONObject json = new JSONObject(content);
                             // A missing or non-numeric code throws here and ends as
                             // LOGIN_EXCEPTION.
                             int code = json.getInt("code");
                             if (code == ServerStateCode.SUCCESS)
                             {
                                 // The coin balance is stored in DataManager before the listener
                                 // runs, so the listener can read it. It defaults to 0 when
                                 // absent.
                                 DataManager.getInstance().setCoinNum(json.optLong("coinNum", 0));
                                 // id, name and accessToken are required. If any is missing,
                                 // getString throws and the caller gets LOGIN_EXCEPTION even
                                 // though the server reported success. userType and hid fall back
                                 // to 0 and "".
                                 listener.onSuccess(json.getString("id"), json.getString("name"), json.getString("accessToken"), json.optInt("userType", 0), json.optString("hid", ""));
                             }
                             else
                             {
                                 // The server's reason is passed on; optString gives "" if the
                                 // reply has none.
                                 listener.onFailed(LoginStateCode.LOGIN_FAILED, json.optString("reason"));
                             }
                         }
                         catch (Exception ex)
                         {
                             Log.e("XSDK", "loginHttp:", ex);
                             // Any parse problem ends here with a fixed message, separate from the
                             // LOGIN_FAILED code used for rejections.
                             listener.onFailed(LoginStateCode.LOGIN_EXCEPTION, "登录异常");
                         }
                     }

                     @Override
                     public void onFail()
                     {
                         // A transport failure uses LOGIN_FAILED with a fixed message, so it looks
                         // like a rejection except for the text.
                         listener.onFailed(LoginStateCode.LOGIN_FAILED, "登录失败");
                     }
                 });
             }
         });
     }

     /**
      * Logs in again with a saved uid and access token instead of a password. It builds and signs
      * its own map and shares loginHttp's reply handling, so the listener gets the same callbacks
      * as a password login.
      */
     public void loginWithToken(String id, String token, final ISDKLoginListener listener)
     {
         final Map<String, String> params = new HashMap<String, String>();
         
         params.put("uid", id);
         params.put("accessToken", token);
         params.put("gameAppId", SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId());
         params.put("time", System.currentTimeMillis() + "");

         // App id and key are read from SdkManager inline. The sign covers uid, accessToken,
         // gameAppId and time.
         String sign = GUtils.md5Sign(params, SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey());
         params.put("sign", sign);

         Log.d("XSDK", "login loginWithToken:");
         
         // autoLogin is true here, unlike login; the request goes to the token endpoint.
         loginHttp(Constants.FUC_LOGIN_TOKEN, params, listener, true);
     }

     // 注册账号
    public void register(final Activity context, final String type,final String name, final String password, final String extra, final ISDKLoginListener listener)
    {
    	// Creates an account with a caller-chosen type, name, password and extra data, tagged with
    	// the sub-channel read from the Activity. On success the listener gets the new user's id,
    	// name and token in the same shape as login.
    	String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
        String curTime = System.currentTimeMillis() + "";

        final Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("name", name);
        params.put("passport", password);
        params.put("gameAppId", appID);
        params.put("extra", extra);
        params.put("time", curTime);
        // The sub-channel id comes from SdkManager and is turned into a string with + "", so a
        // number such as 12 is sent as "12". This needs the Activity context.
        params.put("subChannelID", SdkManager.getInstance().getSubChannelID(context) + "");

        String sign = GUtils.md5Sign(params, appKey);
        params.put("sign", sign);
        
        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUC_REGISTER), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.d("XSDK", "register result received");
                            
                            JSONObject json = new JSONObject(content);
                            int code = json.getInt("code");
                            if (code == ServerStateCode.SUCCESS)
                            {
                                // The same required fields as login apply. A success reply without
                                // id, name or accessToken is reported as REGISTER_EXCEPTION.
                                // Unlike login, no coin balance is stored.
                                listener.onSuccess(json.getString("id"), json.getString("name"), json.getString("accessToken"), json.optInt("userType", 0), json.optString("hid", ""));
                            }
                            else
                            {
                                // A server rejection passes on its reason, or "" if the reply has
                                // none.
                                listener.onFailed(RegisterStateCode.REGISTER_FAILED, json.optString("reason"));
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("XSDK", "register:", ex);
                            listener.onFailed(RegisterStateCode.REGISTER_EXCEPTION, "注册异常");
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        listener.onFailed(RegisterStateCode.REGISTER_FAILED, "注册失败");
                    }
                    
                });
            }
        });
    }
    
    /**
    * 一键注册
    * */
    public void registerOnekey(final Activity context, final String extra, final ISDKRegisterOnekeyListener listener){
        // Asks the server to create an account with generated credentials. Only extra, time,
        // gameAppId and sub-channel are sent. The login name and password made by the server come
        // back through the listener, and failures carry only a code with no message.
        String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();
        String curTime = System.currentTimeMillis() + "";

        final Map<String, String> params = new HashMap<String, String>();
        params.put("gameAppId", appID);
        params.put("extra", extra);
        params.put("time", curTime);
        // The sub-channel is taken from the Activity the same way as in register.
        params.put("subChannelID", SdkManager.getInstance().getSubChannelID(context) + "");

        String sign = GUtils.md5Sign(params, appKey);
        params.put("sign", sign);
        
        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUC_REGISTERONEKEY), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.d("XSDK", "registerOnekey result received");
                            
                            JSONObject json = new JSONObject(content);
                            int code = json.getInt("code");
                            if (code == ServerStateCode.SUCCESS)
                            {
                                // All five string fields are required. A success reply missing any
                                // of them, including the generated loginName or password, throws
                                // and is reported as REGISTER_EXCEPTION.
                                listener.onSuccess(json.getString("id"),
                                                   json.getString("name"),
                                                   json.getString("accessToken"),
                                                   json.getString("loginName"),
                                                   json.getString("password"),
                                                   json.optInt("userType"));
                            }
                            else
                            {
                                // The one-key listener's onFailed takes only a code, so the
                                // server's reason is dropped here.
                                listener.onFailed(RegisterStateCode.REGISTER_FAILED);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("XSDK", "registerOnekey:", ex);
                            listener.onFailed(RegisterStateCode.REGISTER_EXCEPTION);
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        listener.onFailed(RegisterStateCode.REGISTER_FAILED);
                    }
                    
                });
            }
        });
        
    }
    
    
    /**
    * 检查手机号是否已注册
    * */
    public void registerVerify(final String phone,final ISDKListener listener){
        // Asks the server whether a phone number is already registered. onSuccess means the number
        // exists; onFailed(1) covers an unknown number as well as a server or transport failure,
        // and onFailed(2) covers a reply that cannot be parsed.
        String appID = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppId();
        String appKey = SdkManager.getInstance().getSdkConfig().getGameCfg().getAppKey();

        final Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("gameAppId", appID);

        String sign = GUtils.md5Sign(params, appKey);
        // Only phone and gameAppId are signed; there is no time field and no user token.
        params.put("sign", sign);
        
        GUtils.runInThread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpClient.getInstance().post(Constants.getURL(Constants.FUN_VERIFY), params, new IHttpClientListener()
                {
                    @Override
                    public void onSuccess(String content)
                    {
                        try
                        {
                            Log.d("XSDK", "verify result json:" + content);
                            
                            JSONObject json = new JSONObject(content);
                            int code = json.getInt("code");
                            // Both checks must pass. If the code is successful but "exist" has any
                            // string form other than "true", the call takes the failure branch. If
                            // "exist" is missing, getString throws and the catch reports code 2.
                            if (code == ServerStateCode.SUCCESS&&json.getString("exist").equals("true"))
                            {
                                    listener.onSuccess();
                            }
                            else
                            {
                                // A number that is not registered lands here with code 1, the same
                                // code as a server rejection, so the caller cannot tell "not
                                // registered" from "request refused".
                                listener.onFailed(1);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("XSDK", "registerVerify:", ex);
                            // Code 2 is kept for replies that cannot be parsed, including a reply
                            // without an "exist" field.
                            listener.onFailed(2);
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        // A transport failure is reported as code 1, the same as a number that is
                        // not registered.
                        listener.onFailed(1);
                    }
                    
                });
            }
        });
    }
}
