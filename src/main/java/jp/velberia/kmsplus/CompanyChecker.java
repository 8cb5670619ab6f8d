/*
 * Posts a serial number and the device hardware ID as a form to a fixed endpoint and reads a JSON
 * reply. On an "ok" result it stores the serial as valid, starts NewMainActivity, and finishes the
 * current activity one second later. The hardware ID is taken once, in the constructor, from
 * AuthHelper.getHwid. The "islitcity" flag from any parsed reply is saved whether or not the
 * serial is accepted. Android rejects network calls on the main thread, so verifySerial is meant
 * to be called from a worker thread.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CompanyChecker {
    
	Activity activity;
    Context context;
    PreferenceStore prefs;
    AuthHelper authHelper;
    String hardwareId;
    String checkUrl = "http://company-check.example/checkcompany.php";

    public CompanyChecker(Activity _activity)
    {
    	activity = _activity;
    	context = activity.getApplicationContext();
        prefs = PreferenceStore.getInstance(context);
        // getHwid is static, so this call does not depend on the value of the authHelper field.
        hardwareId = authHelper.getHwid(context);
    }
    
    private void launchMain()
    {
    	Intent main_intent = new Intent();
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main_intent.setClass(context, NewMainActivity.class);
        context.startActivity(main_intent);
    }
    
    /**
     * A delay of 0 finishes at once. Otherwise the finish is posted to the main looper, so it runs
     * on the UI thread even when this is called from the network thread.
     */
    private void finishAfter(long msec)
    {
    	if(msec == 0)
    		activity.finish();
    	else {
    		
    		Looper mainLooper = Looper.getMainLooper();
    		Handler handler = new Handler(mainLooper);
    		
    		handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	activity.finish();
                }
            }, msec);
    	}    	
    }
    
    private void storeSerial(String serial)
    {
    	prefs.setAuthCode(serial);
    	prefs.setAuthCodeState(true);
    }
    
    /**
     * Reads to end of stream in 1 KB chunks and then closes the stream; toString decodes with the
     * platform default charset.
     */
    public String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i = 0;
        while ((i = is.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        is.close();
        return bo.toString();
    }

    public boolean verifySerial(String serial) {
        boolean res = false;
        try {
            URL url = new URL(checkUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setDoOutput(true);//允许输出
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //设置发送格式
            connection.connect();

            DataOutputStream dataout=new DataOutputStream(connection.getOutputStream());
            // Both values are URL-encoded as UTF-8, so characters such as & or = in the serial
            // cannot split the form fields.
            String content = "SerialNumber=" + URLEncoder.encode(serial ,"utf-8") + "&HardwareID=" + URLEncoder.encode(hardwareId,"utf-8");
            dataout.writeBytes(content);
            dataout.flush();
            dataout.close();

            // Waits for the reply status; any status other than 200 leaves res false.
            int responsecode = connection.getResponseCode();

            if(responsecode == HttpURLConnection.HTTP_OK) {
            	 String str = "";
                try {
                    str = readStream(connection.getInputStream());
                    JSONObject object = new JSONObject(str);;

                    String valid_str = object.getString("result");
                    // getString and getBoolean throw when a key is missing, and the inner catch
                    // turns that into a false result. islitcity is saved before the result string
                    // is checked.
                    boolean islitcity = object.getBoolean("islitcity");
                    prefs.setLitcity(islitcity);
                    
                    if(valid_str.equals("ok")) {
                    	storeSerial(serial);
                    	launchMain();
                    	finishAfter(1000);
                        res = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } 
        return res;
    }
}
