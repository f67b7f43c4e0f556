package com.valrorio.meridian.location;

/**
 * A Bluetooth LE beacon in sight, with the strength it was heard at.
 */
public class Beacon {

    /**
     * The address is kept as given; the location service passes it upper-cased.
     */
    private final String address;
    private final int rssi;

    public Beacon(String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
