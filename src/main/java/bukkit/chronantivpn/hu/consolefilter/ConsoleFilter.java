/*
 * A Log4j filter on the root logger that drops every console line containing an IP address while
 * CacheConf.HIDE_ADDRESS is true, and lets all other lines through unchanged.
 */
package bukkit.chronantivpn.hu.consolefilter;

import java.util.regex.Pattern;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

public class ConsoleFilter extends AbstractFilter {

    // An IPv4 address, a full IPv6 address or a compressed (::) IPv6 address
    private static final Pattern ADDRESS = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"
        + "|(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}"
        + "|(?<![\\w:])(?:[0-9a-fA-F]{1,4}:)*[0-9a-fA-F]{0,4}::(?:[0-9a-fA-F]{1,4}:)*[0-9a-fA-F]{1,4}(?!\\w)");
    private static boolean installed;

    public ConsoleFilter() {
        // The flag is static, so creating a second filter does not attach another copy to the root
        // logger.
        if (installed) return;
        installed = true;
        ((Logger) LogManager.getRootLogger()).addFilter(this);
    }

    @Override
    public Result filter(LogEvent event) {
        Boolean hideAddress = CacheConf.HIDE_ADDRESS;
        // Colour codes such as §a or &a are stripped first, so an address split by them still
        // matches; a null setting counts as off, and NEUTRAL leaves the decision to other filters.
        if (hideAddress != null && hideAddress && ADDRESS.matcher(event.getMessage().getFormattedMessage().replaceAll("[\u00a7&][0-9a-fk-orA-FK-OR]", "")).find()) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }
}
