// Stand-in for Honor's advertising-id client (not served by any registry): this device has no
// advertising-id service, so the id is never available.
package com.hihonor.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * Never gives an id, unlike Honor's client on a device with the service.
 */
public class AdvertisingIdClient {
    public static boolean isAdvertisingIdAvailable(Context context) {
        return false;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("no advertising-id service on this device");
    }

    public static final class Info {
        public String id;
        public boolean isLimit = true;
    }
}
