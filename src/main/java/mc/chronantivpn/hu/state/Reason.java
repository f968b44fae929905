/*
 * Immutable pairing of a Tristate outcome with its reason text, both fixed by the constructor and
 * only read afterwards.
 */
package mc.chronantivpn.hu.state;

public class Reason {

    private final Tristate state;
    private final String reason;

    public Reason(Tristate state, String reason) {
        this.state = state;
        this.reason = reason;
    }

    public Tristate getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }
}
