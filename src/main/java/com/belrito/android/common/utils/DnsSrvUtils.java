package com.belrito.android.common.utils;

import com.belrito.android.utils.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import java.util.Arrays;
import java.util.Comparator;

/**
 * DNS SRV look-ups for the native SIP stack, which asks for the SIP servers of a domain.
 */
public final class DnsSrvUtils {

    private static final String TAG = Log.getTagClient(DnsSrvUtils.class);

    private DnsSrvUtils() {
    }

    /**
     * Looks up the SRV records of srvName.service.domain, e.g. _sip._udp.example.org, and returns
     * them as a String[] of "host:port", lowest priority first and, within a priority, highest
     * weight first; null when the name has none or can't be resolved.
     */
    public static Object resolveSRV(String srvName, String service, String domain) {
        String name = srvName + "." + service + "." + domain;
        Record[] records;
        try {
            records = new Lookup(name, Type.SRV).run();
        } catch (TextParseException e) {
            Log.e(TAG, "bad SRV name " + name, e);
            return null;
        }
        if (records == null) {
            Log.d(TAG, "no SRV records for " + name);
            return null;
        }
        SRVRecord[] srv = Arrays.copyOf(records, records.length, SRVRecord[].class);
        Arrays.sort(srv, new Comparator<SRVRecord>() {
            @Override
            public int compare(SRVRecord a, SRVRecord b) {
                return a.getPriority() != b.getPriority() ? a.getPriority() - b.getPriority() : b.getWeight() - a.getWeight();
            }
        });
        String[] targets = new String[srv.length];
        for (int i = 0; i < srv.length; i++) {
            String host = srv[i].getTarget().toString(true);
            targets[i] = host + ":" + srv[i].getPort();
        }
        return targets;
    }
}
