/*
 * Fetches a TXT record for "<preference>.<domain>" using dnsjava. getTxtRecord builds the Lookup,
 * and prepareLookup replaces its resolver with the active network's DNS servers on Android O and
 * above. Only the first string of the first answer is returned. Any failure yields null instead of
 * an exception.
 */
package com.brarifen.fort.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DnsUtil {
    private static final String TAG = "DnsUtil";

    public static String getTxtRecord(Context context, String domain, String preference) {
        try {
            Lookup lookup;
            String response;
            // For example, preference "config" with domain "example.com" queries
            // "config.example.com".
            lookup = new Lookup(preference + "." + domain, Type.TXT);
            prepareLookup(context, lookup);
            Record[] records = lookup.run();

            // Any exception in this block, including a missing records array or an answer that is
            // not a TXT record, is caught below and turned into null.
            if (records.length > 0){
                // A TXT record may hold several strings, and several records may answer; only the
                // first string of the first record is used.
                response = ((TXTRecord) records[0]).getStrings().get(0).toString();
                return response;
            }else{
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    // Points the lookup at the DNS servers of the active network (Android O and above only)
    private static void prepareLookup(Context context, Lookup lookup){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties lp = connectivityManager.getLinkProperties(network);
        // With no active network or no link properties, this throws NullPointerException. It
        // propagates to getTxtRecord's catch, which returns null.
        List<InetAddress> dnsServers = Objects.requireNonNull(lp).getDnsServers();
        // One SimpleResolver is built per server, and ExtendedResolver spreads the query across
        // them. If building any resolver throws UnknownHostException, the error is logged and the
        // lookup keeps its default resolver.
        Resolver[] ar = new Resolver[dnsServers.size()];
        try {
            for (int i = 0; i < dnsServers.size(); i++) {
                SimpleResolver resolver = new SimpleResolver();
                resolver.setAddress(dnsServers.get(i));
                ar[i] = resolver;
            }
            ExtendedResolver resolver = new ExtendedResolver(ar);
            lookup.setResolver(resolver);
        } catch (UnknownHostException e) {
            Logger.e(TAG, "Error setting resolver", e);
        }
    }
}
