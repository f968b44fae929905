package mc.chronantivpn.hu.utils;

public class KickUtils {

    private final boolean kick;
    private final String reason;

    public KickUtils(boolean kick, String reason, String isocode) {
        this.kick = kick;
        this.reason = reason;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }
}
