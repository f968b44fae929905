/*
 * Records which player names have joined from each address and caps how many distinct names one
 * address may use, with the switch and limit read from CacheConf.
 */
package mc.chronantivpn.hu.checker;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;

public class AddressLimiterChecker {
	
	private final CustomMap<String, List<String>> addresses = new CustomMap<>();
	
	/**
	 * An unknown address gets a fresh list that is not stored, so lookups never add keys.
	 */
	private List<String> getNameList(final String address) {
		return this.addresses.getOrDefault(address, new ArrayList<>());
	}
	
	public int getAddressCount(final String address) {
		return getNameList(address).size();
	}
	
	/**
	 * Returns true only when the limiter is on, the address already has MAX_COUNT names and this
	 * name is new. With MAX_COUNT 2 and A, B recorded, C gives true and A gives false. Below the
	 * limit the name is recorded and false is returned.
	 */
	public boolean checkAddressCount(final String address, final String name) {
		if (CacheConf.ADDRESS_LIMITER_CHECK) {
			if (getAddressCount(address) >= CacheConf.MAX_COUNT) {
				return !getNameList(address).contains(name);
			}
			
			setAddressCount(address, name);
		}
		
		return false;
	}
	
	public boolean checkContainsAddress(final String address) {
		return !getNameList(address).isEmpty();
	}
	
	/**
	 * Empties the list but keeps the key; an empty list counts as no names everywhere else.
	 */
	public void clearAddressCount(final String address) {
		if (checkContainsAddress(address)) {
			this.addresses.get(address).clear();
		}
	}
	
	public void setAddressCount(final String address, final String name) {
		List<String> listAddress = getNameList(address);
		
		if (!listAddress.contains(name)) {
			listAddress.add(name);
			this.addresses.store(address, listAddress);
		}
	}
	
	public String getName(final String address) {
		List<String> usernames = getNameList(address);
		
		return usernames.isEmpty() ? CacheConf.UNKNOWN : 
			"§3" + String.join("§f, §3", usernames) + "§f.";
	}
}
