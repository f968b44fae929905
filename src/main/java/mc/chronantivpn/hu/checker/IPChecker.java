/*
 * Turns socket addresses into host-address strings with a per-instance cache. It also validates
 * address strings typed by users and notices when a name or UUID arrives from an address other
 * than its first. isUnresolved applies its checks in a fixed order and, when enabled is true,
 * reports the first failure through PlatformUtils. The asynchronous lookups run on a PlatformUtils
 * task and deliver the string through its callback.
 */
package mc.chronantivpn.hu.checker;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class IPChecker {
	
	private final PlatformUtils PlatformUtils;
	private final CustomMap<InetAddress, String> cacheAddress;
	
	public enum IPValidator {
		VALID, INVALID, BLOCKED
	}
	
	public enum IPVersion {
		IP_V4, IP_V6, INVALID
	}
	
	/**
	 * PlatformUtils is stored before the null check; a null value shuts the plugin down and
	 * throws.
	 */
	public IPChecker(final PlatformUtils PlatformUtils) {
	    this.PlatformUtils = PlatformUtils;
	    
	    if (PlatformUtils == null) {
	    	ShutdownUtils.shutdown();
	    	throw new NullPointerException("IPChecker class failed to load!");
	    }
	    
	    this.cacheAddress = new CustomMap<>();
	}
	
	public boolean getHostAddress(final InetSocketAddress address, 
				final Consumer<String> consumer, final boolean checkSynchronously) {
	    return getHostAddress(address.getAddress(), consumer, checkSynchronously);
	}
	
	public String getHostAddress(final InetSocketAddress address) {
	    return getHostAddress(address.getAddress());
	}
	
	/**
	 * Returns false without scheduling anything for a null address. Otherwise it returns what
	 * runTaskAsynchronously reports, and the consumer later receives the cached or newly read
	 * string.
	 */
	public boolean getHostAddress(final InetAddress address, 
				final Consumer<String> consumer, final boolean checkSynchronously) {
	    boolean check = false;
	    
	    if (address != null) {
	    	check = PlatformUtils.runTaskAsynchronously(() -> 
	    		PlatformUtils.callback(consumer, getHostAddress(address), checkSynchronously));
	    }
	    
	    return check;
	}
	
	/**
	 * A null address yields the UNKNOWN marker. The first lookup stores getHostAddress() in the
	 * cache and returns the result of store; later calls with an equal InetAddress reuse the
	 * cached value.
	 */
	public String getHostAddress(final InetAddress address) {
	    if (address == null) {
	    	return CacheConf.UNKNOWN;
	    }
	    
	    String cachedValue = cacheAddress.get(address);
	    
	    if (cachedValue == null) {
	    	return cacheAddress.store(address, address.getHostAddress());
	    }
	    
	    return cachedValue;
	}
	
	/**
	 * The order matters. Blank input, the UNKNOWN marker and bad format give INVALID. The
	 * repeated-part rule and the prefix lists then give BLOCKED. Only input that passes all of
	 * them is VALID.
	 */
	public IPValidator isUnresolved(final Object user, final String address, 
			final boolean command, final boolean enabled) {
	    if (address == null || address.trim().isEmpty()) {
		    sendError(user, CacheConf.YOU_DIDN_T_ENTER_AN_IP_ADDRESS, enabled);
		    
			return IPValidator.INVALID;
	    }
	    
	    if (address.equals(CacheConf.UNKNOWN)) {
		    sendError(user, CacheConf.A_NULL_IP_ADDRESS_WAS_DETECTED, enabled);
		    
			return IPValidator.INVALID;
	    }
	    
	    IPFormatted formatted = checkAddressFormatted(address);
	    
	    if (!formatted.getFormatted()) {
	    	sendError(user, CacheConf.IP_ADDRESS_FORMAT_IS_INCORRECT, enabled);
	    	
	    	return IPValidator.INVALID;
	    }
	    
	    if (formatted.getVersion() == IPVersion.IP_V4) {
	    	String section = address.split("\\.")[0];
	    	
	    	if (address.equals(section + "." + section + "." + section + "." + section)) {
	    		sendError(user, CacheConf.THE_IP_ADDRESS_IS_BANNED, enabled);
	    		
		    	return IPValidator.BLOCKED;
	    	}
	    }
	    
		if (checkBlockedAddress(user, address, command, enabled)) {
	    	return IPValidator.BLOCKED;
		}
		
		return IPValidator.VALID;
	}
	
	private IPFormatted checkAddressFormatted(final String address) {
	    try {
	    	// getByName accepts literals and also resolves host names; a failed resolution falls
	    	// through to INVALID.
	    	InetAddress inetAddress = InetAddress.getByName(address);
	    	
	    	// An IPv6 literal may be written compressed, and a host name holds no colon
	    	boolean formatted = address.equals(inetAddress.getHostAddress()) || (inetAddress instanceof Inet6Address && address.contains(":"));
	    	
	    	if (inetAddress instanceof Inet4Address) {
	    		return new IPFormatted(IPVersion.IP_V4, formatted);
	    	} else if (inetAddress instanceof Inet6Address) {
	    		return new IPFormatted(IPVersion.IP_V6, formatted);
	    	}
	    } catch (UnknownHostException unknownHost) {}
	    
		return new IPFormatted(IPVersion.INVALID, false);
	}
	
	private boolean checkBlockedAddress(final Object user, final String address, 
			final boolean command, final boolean enabled) {
		// With the switch on, a non-command check in localhost mode requires a local prefix.
		// Commands and normal mode instead reject local and test prefixes.
		if (CacheConf.ADDRESS_CHECK_BLOCKED && ((!command && CacheConf.LOCALHOST) ? 
				checkLocalhost(user, address, enabled) : checkServerhost(user, address, enabled))) {
			return true;
		}
		
		return false;
	}
	
	private boolean checkLocalhost(final Object user, final String address, final boolean enabled) {
		// Matching is by string prefix, so each list entry covers every address that starts with
		// it.
		if (!CacheConf.LOCAL_IP_ADDRESS.stream().anyMatch(address::startsWith)) {
			sendError(user, CacheConf.NOT_LOCALHOST_IP_ADDRESS, enabled);
			
			return true;
		}
		
		return false;
	}
	
	private boolean checkServerhost(final Object user, final String address, final boolean enabled) {
		if (CacheConf.LOCAL_IP_ADDRESS.stream().anyMatch(address::startsWith)) {
			sendError(user, CacheConf.THE_LOCAL_IP_ADDRESS_IS_BANNED, enabled);
			
			return true;
		}
		
		if (CacheConf.TEST_IP_ADDRESS.stream().anyMatch(address::startsWith)) {
			sendError(user, CacheConf.THE_TEST_IP_ADDRESS_IS_BANNED, enabled);
			
			return true;
		}
		
		return false;
	}
	
	public class IPFormatted {
		
		private final IPVersion version;
		private final boolean formatted;
		
		public IPFormatted(final IPVersion version, final boolean formatted) {
			this.version = version;
			this.formatted = formatted;
		}
		
		public IPVersion getVersion() {
			return this.version;
		}
		
		public boolean getFormatted() {
			return this.formatted;
		}
	}
	
	private void sendError(final Object user, final String error, final boolean enabled) {
		if (enabled) {
	    	PlatformUtils.sendError(user, error);
		}
	}
	
	/**
	 * Returns true when the name or UUID was first seen from a different address; see
	 * CheckAddress.
	 */
	public boolean checkCHANGE(final String address, final String username, final String uuid) {
		return CheckAddress.checkAddress(address, username, uuid);
	}
	
    /**
     * Keeps the first address seen for each name and each UUID in static maps shared by every
     * IPChecker; nothing here replaces a stored address.
     */
    static class CheckAddress {
		
		private static final CustomMap<String, String> 
			addresses_username = new CustomMap<>(), addresses_uuid = new CustomMap<>();
		
		private static boolean checkAddress(final String address, 
		final String value, final boolean checkAddressesMap) {
			if (!CacheConf.SWITCH_ADDRESS) {
				return false;
			}
			
			CustomMap<String, String> addresses = getAddressesMap(checkAddressesMap);
			
			if (!addresses.containsKey(value)) {
				addresses.store(value, address);
				
				return false;
			}
			
			return !addresses.get(value).equals(address);
		}
		
		private static CustomMap<String, String> getAddressesMap(final boolean checkAddressesMap) {
			return checkAddressesMap ? addresses_username : addresses_uuid;
		}
		
		/**
		 * Short-circuits: when the name check returns true, the UUID is neither checked nor
		 * recorded.
		 */
		static boolean checkAddress(final String address, final String name, final String uuid) {
			return checkAddress(address, name, true) || checkAddress(address, uuid, false);
		}
	}
}
