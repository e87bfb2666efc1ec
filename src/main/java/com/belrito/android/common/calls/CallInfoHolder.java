package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calls SipCallManager knows, in the order they were added: the first one becomes current
 * when the current call ends.
 */
public class CallInfoHolder {

    private final ArrayList<Call> calls = new ArrayList<Call>();

    /**
     * The live list of calls, oldest first.
     */
    public synchronized ArrayList<Call> getCallsList() {
        return calls;
    }

    /**
     * The call with this id, or null when there is none (e.g. for -1).
     */
    public synchronized Call getCall(int id) {
        for (Call call : calls) {
            if (call.getId() == id) {
                return call;
            }
        }
        return null;
    }

    /**
     * Adds the call at the end of the list, replacing a call with the same id.
     */
    public synchronized void addCall(Call call) {
        removeCall(call.getId());
        calls.add(call);
    }

    /**
     * Removes the call with this id, if there is one.
     */
    public synchronized void removeCall(int id) {
        Call call = getCall(id);
        if (call != null) {
            calls.remove(call);
        }
    }

    /**
     * A snapshot of the calls keyed by call id.
     */
    public synchronized HashMap<Integer, Call> getCallsMap() {
        HashMap<Integer, Call> map = new HashMap<Integer, Call>();
        for (Call call : calls) {
            map.put(call.getId(), call);
        }
        return map;
    }
}
