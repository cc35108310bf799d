package ru.caltaria.stosps.Network;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import ru.caltaria.stosps.Core.VolleySingleton;

/**
 * Registers the device and push token with the server; the response only refreshes stored auth.
 */
public class UpdateDeviceInfoRequester extends Request {

    public UpdateDeviceInfoRequester() {
        super();
    }

    @Override
    protected void makeRequestInner() {

        //Create queue and request
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        JSONObject request = getStandardRequest();
        addDeviceInfo(request);
        // No error listener is passed, so failures here are neither retried nor reported.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.POST, "https://www.jointpurchase.example/api/mobile/updateDeviceInfo",
                request, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                updateAuth(response);
            }
        }, null);

        setStandardRetryPolicy(jsonObjReq);
        requestQueue.add(jsonObjReq);
    }
}
