/*
 * Registers this device's Firebase instance ID token with the backend for push notifications,
 * keyed by the user's ap value. registerCurrentDevice compares the new token with the one saved in
 * the notifyStorage preferences: with none saved it registers, with a different one it unregisters
 * the old token and registers the new, and with the same one it does nothing. The token is saved
 * only after the backend answers, so a failed registration is retried on the next call.
 * Unregistering runs on its own thread, with no ordering against the Volley registration request.
 */
package com.fentevio.aeropaq;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fentevio.aeropaq.webservice.DataFetcherV3;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class GoogleCS {

    /**
     * The token arrives asynchronously; a failed task is only logged, and an empty ap skips all
     * registration work.
     */
    public void registerCurrentDevice(final Context current, final String ap)
    {
        //get token
        Log.d("ECR","registerCurrentDevice LIN: 21");
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d("ECR", "registerCurrentDevice LIN: 28 NO RETORNO TOKEN");
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        //ap must be longer than zero
                        if(!ap.isEmpty()) {
                            //verify if already registered, if registered get the stored token
                            SharedPreferences notifyStorage = current.getSharedPreferences("notifyStorage", Context.MODE_PRIVATE);
                            // The saved token sits under the key notifyStorage in the preferences
                            // file of the same name.
                            if (!notifyStorage.contains("notifyStorage")) {
                                sendRegistrationIdToBackend(token, ap, current);
                            } else {
                                String storedToken = notifyStorage.getString("notifyStorage", "");
                                if (!storedToken.equals(token)) {
                                    unRegisterUserForGCM(storedToken, ap);
                                    sendRegistrationIdToBackend(token, ap, current);
                                }
                            }
                        }
                    }
                });
    }

    /*
     * Send the token to the backend
     */
    private void sendRegistrationIdToBackend(String token, String ap, Context applicationContext) {
        // Either value empty sends nothing. A new request queue is created per call and stopped on
        // both success and error.
        if (!token.isEmpty() && !ap.isEmpty()) {
            Log.d("ECR Token", "sendRegistrationIdToBackend: AP => " + ap);
            RequestQueue queue = Volley.newRequestQueue(applicationContext);
            String url = "https://www.shipper.example/cdn/m/ws/android/register.php";

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    //response from server; the token is stored once the backend has it
                    Log.d("Respuesta", "ECR ->>>>>" + response);
                    // Saving the token only here means registerCurrentDevice treats it as
                    // registered solely after a successful reply; an error leaves nothing stored.
                    SharedPreferences.Editor notifyEditor = applicationContext.getSharedPreferences("notifyStorage", Context.MODE_PRIVATE).edit();
                    notifyEditor.putString("notifyStorage", token);
                    notifyEditor.apply();
                    queue.stop();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    if (error instanceof NoConnectionError) {

                    } else if (error instanceof TimeoutError) {

                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields userId, regId and ver, matching the urlencoded content
                    // type set in getHeaders.
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", ap);
                    params.put("regId", token);
                    params.put("ver", "2");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };

            request.setTag("request");

            queue.add(request);
        }
    }

    /**
     * Unregister the user from sending notifications
     */
    public void unRegisterUserForGCM(final String token, final String ap) {
        // Exceptions are swallowed, so a null token or ap is ignored instead of reaching the
        // caller.
        try {
            if (!token.isEmpty() && !ap.isEmpty()) {
                getLogOut(token, ap);
            }
        } catch (Exception e) {

        }
    }

    private void getLogOut(final String token, final String ap) {
        // The request runs on a plain background thread, so the caller returns at once; ap and
        // token go both in the query string and as name-value pairs, and any error is dropped.
        Thread t = new Thread() {
            @Override
            public void run() {
                String url = "https://www.shipper.example/cdn/m/ws/android/unregister.php?userId=" + ap + "&regId=" + token;
                try {
                    DataFetcherV3 dataFetcher = new DataFetcherV3();
                    dataFetcher.sendHttpPostRequest(url, new BasicNameValuePair("userId", ap), new BasicNameValuePair("regId", token));
                } catch (Exception ex) {

                }
            }
        };
        t.start();
    }
}
