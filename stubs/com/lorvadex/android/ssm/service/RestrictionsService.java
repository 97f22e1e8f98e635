// Stand-in for the platform's "lorvadex" system service (ServiceManager.getService("lorvadex"),
// hidden interface android.os.a.a_2), which SpacesServiceHelper asks for the restrictions that the
// platform enforces and the user restrictions it offers. It returns the lists the device gives it.
package com.lorvadex.android.ssm.service;

import android.os.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class RestrictionsService extends a_2.a_3 {
    private final List<String> enforcedRestrictions;
    private final List<String> userRestrictions;

    public RestrictionsService(List<String> enforcedRestrictions, List<String> userRestrictions) {
        this.enforcedRestrictions = new ArrayList<>(enforcedRestrictions);
        this.userRestrictions = new ArrayList<>(userRestrictions);
    }

    /** getEnforcedRestrictions */
    @Override
    public List<String> c() {
        return new ArrayList<>(enforcedRestrictions);
    }

    /** getUserRestrictions */
    @Override
    public List<String> d() {
        return new ArrayList<>(userRestrictions);
    }
}
