/*
 * The three outcomes a Reason can carry: SUCCESS, UNSUCCESS or ERROR.
 */
package mc.chronantivpn.hu.state;

public enum Tristate {
    SUCCESS, UNSUCCESS, ERROR
}
