/*
 * Selects the backend hosts the SDK calls from build-flavor flags. Each flag compares the fixed
 * string "srvProd" with one flavor name, so of those comparisons only isProd is true. The three
 * private selectors run once during static initialization to fill kabukiServer, Server and
 * TMSServer. getServer also sends old Android versions to an ipv4 host.
 */
package ru.elsatra.PMCore.Helpers;

import android.os.Build;

public class BuildHelper {
    public static final boolean allowCardReverse = false;
    public static final boolean isStage = "srvProd".equals("srvStage");
    private static final boolean isBeta = "srvProd".equals("srvBeta");
    private static final boolean isMob0 = "srvProd".equals("srvMob0");
    private static final boolean isTestApiMobile =
            "srvProd".equals("srvTestApiMobile");
    private static final boolean isBo0 = "srvProd".equals("srvBo0");
    private static final boolean isKz0 = "srvProd".equals("srvKz0");
    private static final boolean isBo1 = "srvProd".equals("srvBo1");
    private static final boolean isKz1 = "srvProd".equals("srvKz1");
    private static final boolean isProd = "srvProd".equals("srvProd");
    public static final boolean isSrvDev = "srvProd".equals("srvDev");

    /**
     * Negates isProd, not isSrvDev, so stage, beta and every other non-production flavor count as
     * dev. checkUpdates reads this flag to allow a TMS host override.
     */
    public static final boolean isDev = !isProd;
    /**
     * VERSION_CODES.N is API level 24, so Android 6.0 (API 23) and below count as old.
     */
    public static final boolean isOldSDK = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;

    private static String testApiMobileServer = "https://test-api-mobile.vendor.example/";
    private static String betaServer = "https://beta-api-mobile-v6.vendor.example/";
    private static String betaServer_ipv4 = "https://beta-api-mobile.vendor.example/";
    private static String stageServer = "https://stage-api-mobile.vendor.example/";
    private static String mob0Server = "https://mob-0-api-mobile.vendor.example/";
    private static String bo0Server = "https://bo-0-api-mobile.vendor.example/";
    private static String kz0Server = "https://kz-0-api-mobile.vendor.example/";
    private static String bo1Server = "https://bo-1-api-mobile.vendor.example/";
    private static String kz1Server = "https://kz-1-api-mobile.vendor.example/";
    private static String prodServer = "https://api-mobile-v6.vendor.example/";
    public static String prodServer_ipv4 = "https://api-mobile.vendor.example/";

    /**
     * Holds the same URL as TMSKz1Server and is returned when no flavor branch in getTMSServer
     * matches.
     */
    private static String TMSDefaultServer = "https://kz-1-tms.vendor.example";
    private static String TMSMob0Server = "https://mob-0-tms.vendor.example";
    private static String TMSBetaServer = "https://beta-tms.vendor.example";
    private static String TMSProdServer = "https://prod-tms.vendor.example";
    private static String TMSBo0Server = "https://bo-0-tms.vendor.example";
    private static String TMSBo1Server = "https://bo-1-tms.vendor.example";
    private static String TMSKz0Server = "https://kz-0-tms.vendor.example";
    private static String TMSKz1Server = "https://kz-1-tms.vendor.example";
    private static String TMSStageServer = "https://stage-tms.vendor.example";
    private static String TMSTestApiServer = "https://arc-0-tms.vendor.example";
    private static String kabukiStageServer = "https://stage-kabuki.vendor.example/";
    private static String kabukiBo0Server = "https://bo-0-kabuki.vendor.example/";
    private static String kabukiProdServer = "https://kabuki.vendor.example/";
    private static String kabukiBetaServer = "https://beta-kabuki.vendor.example/";

    /**
     * These initializers must stay below the host fields. Static initializers run in textual
     * order, so moving them up would make the selectors return null.
     */
    public static String kabukiServer = getKabuki();

    public static String Server = getServer();

    public static String TMSServer = getTMSServer();

    /**
     * Only beta, prod and bo-0 have a kabuki host of their own, and every other flavor gets the
     * stage host. With the flags as written this returns kabukiProdServer.
     */
    private static String getKabuki() {
        if (isBeta) {
            return kabukiBetaServer;
        } else if (isProd) {
            return kabukiProdServer;
        } else if (isBo0) {
            return kabukiBo0Server;
        } else {
            return kabukiStageServer;
        }
    }

    /**
     * Each ipv4-capable flavor is tested with isOldSDK first so the plain branch cannot catch it.
     * Example: prod on API 23 gets prodServer_ipv4, and on API 24 it gets prodServer. Unmatched
     * flavors get stageServer.
     */
    private static String getServer() {
        if (isProd && isOldSDK)
            return prodServer_ipv4;
        else if (isProd)
            return prodServer;
        else if (isBeta && isOldSDK)
            return betaServer_ipv4;
        else if (isBeta)
            return betaServer;
        else if (isBo0)
            return bo0Server;
        else if (isBo1)
            return bo1Server;
        else if (isMob0)
            return mob0Server;
        else if (isKz0)
            return kz0Server;
        else if (isKz1)
            return kz1Server;
        else if (isTestApiMobile)
            return testApiMobileServer;
        else
            return stageServer;
    }

    /**
     * There is no ipv4 split here. The flavor literals all differ, so at most one flag is true and
     * the branch order does not change the result.
     */
    private static String getTMSServer() {
        if (isMob0) {
            return TMSMob0Server;
        } else if (isBeta) {
            return TMSBetaServer;
        } else if (isProd) {
            return TMSProdServer;
        } else if (isBo0) {
            return TMSBo0Server;
        } else if (isBo1) {
            return TMSBo1Server;
        } else if (isKz0) {
            return TMSKz0Server;
        } else if (isKz1) {
            return TMSKz1Server;
        } else if (isStage) {
            return TMSStageServer;
        } else if (isTestApiMobile) {
            return TMSTestApiServer;
        } else
            return TMSDefaultServer;
    }
}
