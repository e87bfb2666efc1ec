package com.belrito.android.common.module;

import com.belrito.android.xsilibrary.core.FeatureAccessCode;

import java.util.Map;

/**
 * The feature access codes of the user's services on the server (call return, call park and
 * retrieve, call pull); a service the user lacks has no code.
 */
public class FeatureAccessCodes {

    private static final String CALL_RETURN = "Call Return";
    private static final String CALL_PARK = "Call Park";
    private static final String CALL_PARK_RETRIEVE = "Call Park Retrieve";
    private static final String CALL_PULL = "Call Pull";

    private final Map<String, FeatureAccessCode> codes;

    /**
     * @param codes the codes by service name, as the Xsi server gives them
     */
    public FeatureAccessCodes(Map<String, FeatureAccessCode> codes) {
        this.codes = codes;
    }

    public boolean hasCallReturnFAC() {
        return getCallReturnFAC() != null;
    }

    /** The code that calls back the last caller, or null. */
    public FeatureAccessCode getCallReturnFAC() {
        return codes.get(CALL_RETURN);
    }

    /** The code that parks the current call, or null. */
    public FeatureAccessCode getCallParkFAC() {
        return codes.get(CALL_PARK);
    }

    /** The code that retrieves a parked call, or null. */
    public FeatureAccessCode getCallParkRetrieveFAC() {
        return codes.get(CALL_PARK_RETRIEVE);
    }

    /** The code that pulls the user's call over from another device, or null. */
    public FeatureAccessCode getCallPullFAC() {
        return codes.get(CALL_PULL);
    }

    /**
     * True when both call park and park retrieve have codes, so a parked call can come back.
     */
    public boolean hasCallParkFACs() {
        return getCallParkFAC() != null && getCallParkRetrieveFAC() != null;
    }
}
