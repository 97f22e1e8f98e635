// Stand-in for the platform's "lorvadex" system service (ServiceManager.getService("lorvadex"),
// hidden interface android.os.ILorvaDexService), which SpacesServiceHelper asks for the restrictions that the
// platform enforces and the user restrictions it offers. It returns the lists the device gives it.
package com.lorvadex.android.ssm.service;

import android.os.ILorvaDexService;

import java.util.ArrayList;
import java.util.List;

public class RestrictionsService extends ILorvaDexService.Stub {
    private final List<String> enforcedRestrictions;
    private final List<String> userRestrictions;

    public RestrictionsService(List<String> enforcedRestrictions, List<String> userRestrictions) {
        this.enforcedRestrictions = new ArrayList<>(enforcedRestrictions);
        this.userRestrictions = new ArrayList<>(userRestrictions);
    }

    @Override
    public List<String> getEnforcedRestrictions() {
        return new ArrayList<>(enforcedRestrictions);
    }

    @Override
    public List<String> getUserRestrictions() {
        return new ArrayList<>(userRestrictions);
    }
}
