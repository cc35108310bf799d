/*
 * Posts the standard body plus device details to the device info endpoint and stores the auth
 * token the server returns. Errors go to StandardErrorListener, which may resend once through
 * makeRequest with no refresh layout.
 */
package ru.caltaria.stosps.Network;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import ru.caltaria.stosps.Core.API;
import ru.caltaria.stosps.Core.VolleySingleton;
import ru.caltaria.stosps.MainActivity;

public class UpdateDeviceInfoRequester extends Request {

    public UpdateDeviceInfoRequester() {
        super();
    }

    @Override
    protected void makeRequestInner() {

        //Create queue and request
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        // A new body is built on every call, so a retry picks up the current auth values and
        // token.
        JSONObject request = getStandardRequest();
        addDeviceInfo(request);
        String url = MainActivity.BASE_URL + API.UPDATE_DEVICE_INFO;
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, url,
                request, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                updateAuth(response);
            }
        }, new StandardErrorListener(url, request, this));

        setStandardRetryPolicy(jsonObjReq);
        requestQueue.add(jsonObjReq);
    }
}
