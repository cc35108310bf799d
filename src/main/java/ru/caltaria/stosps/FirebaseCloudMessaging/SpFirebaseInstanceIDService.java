/*
 * Whenever Firebase reports a refreshed instance token, sends the device info to the server again,
 * with no refresh layout to stop.
 */
package ru.caltaria.stosps.FirebaseCloudMessaging;

import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.caltaria.stosps.Network.UpdateDeviceInfoRequester;

public class SpFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        new UpdateDeviceInfoRequester().makeRequest(null);
    }
}
