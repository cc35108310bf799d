/*
 * Loads the user profile by posting the standard body to the profile endpoint. On success it
 * stores the new auth token and user info, then sends device info; a response with success false
 * clears stored data. The caller's callback runs after either outcome, but not when the response
 * cannot be read or the request fails.
 */
package ru.caltaria.stosps.Network;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import ru.caltaria.stosps.Core.API;
import ru.caltaria.stosps.Core.AppController;
import ru.caltaria.stosps.Core.CallbackCaller;
import ru.caltaria.stosps.Core.VolleySingleton;
import ru.caltaria.stosps.MainActivity;

public class UserDataRequester extends Request {

    protected CallbackCaller onResponseCallbackCaller;

    public UserDataRequester(CallbackCaller responseListener) {
        super();

        onResponseCallbackCaller = responseListener;
    }

    @Override
    protected void makeRequestInner() {

        //Create queue and request
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        // Final so the error listener below can pass the same body into the debug message.
        final JSONObject request = getStandardRequest();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, MainActivity.BASE_URL + API.PROFILE,
                request, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing success key throws before the callback, so the caller is not
                    // notified.
                    if (response.getBoolean("success")) {

                        updateAuth(response);
                        AppController.setUserInfo(response);
                        new UpdateDeviceInfoRequester().makeRequest(null);

                    } else {
                        AppController.clearStoredData();
                    }
                    onResponseCallbackCaller.callback();

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A new listener per error still works because failsCount lives on this requester;
                // no refresh layout is passed, so no spinner is stopped.
                new StandardErrorListener(MainActivity.BASE_URL + API.PROFILE,
                        request, UserDataRequester.this).standardErrorProcess(error);
            }
        });

        setStandardRetryPolicy(jsonObjReq);
        requestQueue.add(jsonObjReq);
    }
}
