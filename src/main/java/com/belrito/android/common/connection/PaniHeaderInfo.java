package com.belrito.android.common.connection;

/**
 * The access network info that SIP requests carry in their P-Access-Network-Info header: the
 * mobile cell and the device's position.
 */
public class PaniHeaderInfo {

    private final int cellId;
    private final double latitude;
    private final double longitude;

    public PaniHeaderInfo(int cellId, double latitude, double longitude) {
        this.cellId = cellId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The serving cell's id, or -1 when unknown. */
    public int getCellId() {
        return cellId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
