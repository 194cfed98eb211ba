/*
 * Sends POST requests for the app's API, each to a base URL picked at random from a fixed list of
 * packed IPv4 addresses, unless the api.server system property overrides it. A single shared
 * client is built once when the class loads, and both post and addAppInfo go through it. Values
 * handed to it by addAppInfo therefore stay on it for later calls. When asked, post adds a random
 * nonce to the caller's parameters before joining the base URL with the relative path.
 */
package com.VelsaTo.FREEProxy.api;

import android.content.pm.PackageInfo;

import com.a.a.a.l;

import java.util.ArrayList;
import java.util.Random;

public class ApiClient {
    /**
     * Each entry holds one address in its low 32 bits, most significant octet first. Many values
     * exceed the int range, which is why they are stored as long.
     */
    private static final ArrayList<Long> serverIps = new ArrayList<Long>();

    /**
     * Created at the end of the static block and shared by every randomServerUrl call.
     */
    private static Random random;

    static {
        // server IPv4 addresses packed into 32-bit values
        serverIps.add(2745976273l);
        serverIps.add(2745976272l);
        serverIps.add(760033387l);
        serverIps.add(2745975759l);
        serverIps.add(2475107649l);
        serverIps.add(1054004162l);
        serverIps.add(2475107391l);
        serverIps.add(2745975555l);
        serverIps.add(908357429l);
        serverIps.add(2475107390l);
        serverIps.add(2745976116l);
        serverIps.add(2745976370l);
        serverIps.add(2745976008l);
        serverIps.add(2745975140l);
        serverIps.add(2745975835l);
        serverIps.add(2475100728l);
        serverIps.add(908357442l);
        serverIps.add(908357441l);
        serverIps.add(856626241l);
        serverIps.add(856667958l);
        serverIps.add(2745975726l);
        serverIps.add(3652634335l);
        serverIps.add(856667957l);
        serverIps.add(2745975871l);
        serverIps.add(2745975724l);
        serverIps.add(1053985914l);
        serverIps.add(2745976807l);
        serverIps.add(856626287l);
        serverIps.add(2745975572l);
        serverIps.add(2673454526l);
        serverIps.add(856626286l);
        serverIps.add(856626215l);
        serverIps.add(856625959l);
        serverIps.add(2745976233l);
        serverIps.add(856626285l);
        serverIps.add(856625957l);
        serverIps.add(2745976545l);
        serverIps.add(3281677060l);
        serverIps.add(2745976098l);
        serverIps.add(2745976544l);
        serverIps.add(3281677059l);
        serverIps.add(856626209l);
        serverIps.add(3281677058l);
        serverIps.add(1790522696l);
        serverIps.add(2746022767l);
        serverIps.add(2746022766l);
        serverIps.add(908371390l);
        serverIps.add(1790517534l);
        serverIps.add(856626020l);
        serverIps.add(2892539858l);
        serverIps.add(2745976369l);
        serverIps.add(2745977029l);
        serverIps.add(2745977205l);
        serverIps.add(856626057l);
        serverIps.add(3652634317l);
        serverIps.add(908357461l);
        serverIps.add(2745976021l);
        serverIps.add(2385303083l);
        serverIps.add(1054004939l);
        serverIps.add(3652634609l);
        random = new Random();
    }

    /**
     * One instance shared by every caller of this class, so settings made through addAppInfo carry
     * over to all later posts.
     */
    private static com.a.a.a.a_2 client = createClient();

    private static com.a.a.a.a_2 createClient() {
        com.a.a.a.a_2 ac = new com.a.a.a.a_2(true, 443, 443);
        ac.a(15000);
        ac.a(0, 0);
        return ac;
    }

    /**
     * Only changes the shared client, so it has to run before any request that needs these values.
     * The version code is turned into text by concatenating it with an empty string.
     */
    public static void addAppInfo(PackageInfo pack) {
        client.a("ver", pack.versionName);
        client.a("vercode", pack.versionCode + "");
        client.a("pkgname", pack.packageName);
        client.a("sharedsecrets", "SHARED_SECRET_PLACEHOLDER");
    }

    public static void post(String urlString, l params, Boolean plainServer,
                            com.a.a.a.c handler) {
        if (plainServer) {
            params.a("nonce", randomNonce());
        }
        client.a(randomServerUrl() + urlString, params, handler);

    }

    /**
     * Yields 0 to 10239 inclusive, using a new Random each time rather than the shared one.
     */
    private static int randomNonce() {
        return new Random().nextInt(10240);
    }

    private static String randomServerUrl() {
        // A set property is returned unchanged, so it must end with "/" for the relative path to
        // join correctly.
        String server = System.getProperty("api.server");
        if (server != null) {
            return server;
        }
        // Uniform choice across the list; the static block fills it, so nextInt never sees a zero
        // bound.
        int nextI = random.nextInt(serverIps.size());
        Long ip = serverIps.get(nextI);
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append(ip >> 24 & 0xFF);
        url.append(".");
        url.append(ip >> 16 & 0xFF);
        url.append(".");
        url.append(ip >> 8 & 0xFF);
        url.append(".");
        url.append(ip & 0xFF);
        url.append("/");
        return url.toString();
    }

}
