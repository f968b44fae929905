/*
 * Immutable record of one blacklist entry: the username, the UUID, the address text and the
 * reason. All four are fixed by the constructor and exposed only through getters.
 */
package mc.chronantivpn.hu.blacklist;

public class Blacklist {

    private final String username;
    private final String uuid;
    private final String addresses;
    private final String reason;

    public Blacklist(String username, String uuid, String addresses, String reason) {
        this.username = username;
        this.uuid = uuid;
        this.addresses = addresses;
        this.reason = reason;
    }

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddresses() {
        return addresses;
    }

    public String getReason() {
        return reason;
    }
}
