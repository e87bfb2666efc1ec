package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Hands the native stack the access network info for the P-Access-Network-Info header, when the
 * configuration asks for it: the serving cell and the latest known position.
 */
public class PaniHeaderInfoProvider {

    private static final String TAG = Log.getTagClient(PaniHeaderInfoProvider.class);

    /**
     * Reads the cell and position now and passes them to the stack, or clears the stack's info
     * when neither is known. Does nothing unless PANI is enabled.
     */
    public void updatePaniHeaderInfo() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration configuration = app.getUCConfiguration();
        if (configuration == null || !configuration.isPaniEnabled()) {
            return;
        }
        int cellId = -1;
        Location position = null;
        try {
            CellLocation cell = ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getCellLocation();
            if (cell instanceof GsmCellLocation) {
                cellId = ((GsmCellLocation) cell).getCid();
            }
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (position == null || location.getTime() > position.getTime())) {
                    position = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "[pani] no permission for cell or location", e);
        }
        TPJniManager jniManager = app.getTPJniManager();
        if (cellId == -1 && position == null) {
            jniManager.clearPaniHeaderInfo();
        } else {
            jniManager.setPaniHeaderInfo(new PaniHeaderInfo(cellId,
                    position != null ? position.getLatitude() : 0, position != null ? position.getLongitude() : 0));
        }
    }
}
