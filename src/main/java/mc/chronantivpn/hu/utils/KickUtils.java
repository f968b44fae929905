/*
 * Immutable settings triple, all fixed at construction: a kick flag returned by checkKick, a
 * reason text and a permission string.
 */
package mc.chronantivpn.hu.utils;

public class KickUtils {

    private final boolean kick;
    private final String reason;
    private final String permission;

    public KickUtils(boolean kick, String reason, String permission) {
        this.kick = kick;
        this.reason = reason;
        this.permission = permission;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }

    public String getPermission() {
        return permission;
    }
}
