/*
 * Decides whether a connecting player should be flagged, using static CacheConf lists and fields
 * read from a JsonObject through the injected JsonFetcher. Exemptions are plain list lookups, the
 * country check applies a blacklist or whitelist mode, and the VPN and proxy checks test one JSON
 * field against allowed values. CheckIsoCode keeps static per-username and per-UUID maps of the
 * first country seen, shared by all instances, to report later changes.
 */
package mc.chronantivpn.hu.checker;

import com.google.gson.JsonObject;

import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class VPNChecker {

    private final JsonFetcher JsonFetcher;

    /**
     * The field is assigned before the null test, and a null fetcher runs ShutdownUtils.shutdown
     * before the constructor throws.
     */
    public VPNChecker(final JsonFetcher JsonFetcher) {
        this.JsonFetcher = JsonFetcher;
        if (JsonFetcher == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("VPNChecker class failed to load!");
        }
    }

    public List<String> getUsernamesException() {
        return CacheConf.USERNAME_EXCEPTION;
    }

    public boolean checkUsernamesException(String username) {
        return getUsernamesException().contains(username);
    }

    public List<String> getAddressesException() {
        return CacheConf.EXCEPTION;
    }

    public boolean checkAddressesException(String address) {
        return getAddressesException().contains(address);
    }

    public List<String> getIsoCodes() {
        return CacheConf.ISOCODE;
    }

    /**
     * Under BLACKLIST a listed code is flagged, under WHITELIST an unlisted one, e.g. list ["RU"]
     * flags "RU" only under BLACKLIST; any other mode flags nothing.
     */
    public boolean checkCOUNTRY(final String ISO3166Alpha2Code) {
        return switch (CacheConf.ISOCODE_CHECK) {
            case "BLACKLIST" -> getIsoCodes().contains(ISO3166Alpha2Code);
            case "WHITELIST" -> !getIsoCodes().contains(ISO3166Alpha2Code);
            default -> false;
        };
    }

    /**
     * Flags unless checkResult matches the "type" text to a whitelist entry, so an empty whitelist
     * flags every result.
     */
    public boolean checkUseVPN(final JsonObject jsonObject, final String name) {
        final String text = JsonFetcher.getTextResult(jsonObject, "type");
        for (final String type : CacheConf.ANTIVPN_WHITELIST) {
            if (JsonFetcher.checkResult(text, type, true)) {
                return false;
            }
        }
        return true;
    }

    public boolean checkUsePROXY(final JsonObject jsonObject, final String name) {
        final String text = JsonFetcher.getTextResult(jsonObject, "proxy");
        for (final String status : CacheConf.ANTIPROXY_WHITELIST) {
            if (JsonFetcher.checkResult(text, status, true)) {
                return false;
            }
        }
        return true;
    }

    public String getIsoCode(final JsonObject jsonObject) {
        return JsonFetcher.getTextResult(jsonObject, "isocode");
    }

    public boolean checkCHANGE(final String ISO3166Alpha2Code, final String username, final String uuid) {
        return CheckIsoCode.checkIsoCode(ISO3166Alpha2Code, username, uuid);
    }

    static class CheckIsoCode {

        private static final CustomMap<String, String> isocodes_username = new CustomMap<>();
        private static final CustomMap<String, String> isocodes_uuid = new CustomMap<>();

        /**
         * The first code stored for a key is never overwritten, so a key first seen with "HU"
         * reports true for "DE" but false again for "HU".
         */
        private static boolean checkIsoCode(String ISO3166Alpha2Code, String uuid_username, boolean checkIsocodeMap) {
            if (!CacheConf.SWITCH_ISOCODE) {
                return false;
            }
            final CustomMap<String, String> isocodes_map = getIsoCodesMap(checkIsocodeMap);
            if (!isocodes_map.containsKey(uuid_username)) {
                isocodes_map.store(uuid_username, ISO3166Alpha2Code);
                return false;
            }
            return !isocodes_map.get(uuid_username).equals(ISO3166Alpha2Code);
        }

        private static CustomMap<String, String> getIsoCodesMap(boolean checkIsocodeMap) {
            return checkIsocodeMap ? isocodes_username : isocodes_uuid;
        }

        /**
         * Because || short-circuits, a change found by username skips the UUID lookup, so that
         * UUID is not stored on this call.
         */
        static boolean checkIsoCode(String ISO3166Alpha2Code, String username, String uuid) {
            return checkIsoCode(ISO3166Alpha2Code, username, true) || checkIsoCode(ISO3166Alpha2Code, uuid, false);
        }
    }
}
