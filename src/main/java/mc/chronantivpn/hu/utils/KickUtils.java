package mc.chronantivpn.hu.utils;

public class KickUtils {

    private final boolean kick;
    private final String reason;
    private final String isocode;

    public KickUtils(boolean kick, String reason, String isocode) {
        this.kick = kick;
        this.reason = reason;
        this.isocode = isocode;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }
}
