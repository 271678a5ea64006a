// Stand-in for Samsung's firmware location service (in no registry; the "sec_location" system service, which
// only Samsung firmware has): the members the sensor extension calls. Nothing here provides the service.
package com.samsung.location;

public abstract class SLocationManager
{
    /** Asks for the current location; the answer goes to the listener. Returns the request id, negative on failure. */
    public abstract int requestCurrentLocation(SCurrentLocListener listener);

    public abstract void removeCurrentLocation(int requestId, SCurrentLocListener listener);

    public abstract boolean checkPassiveLocation();
}
