/*
 * Asks the SpigotMC update endpoint for a resource's latest version and tells a user or the
 * console whether it differs from the running one. getVersionChecker builds the URL. getNewVersion
 * fetches it on a PlatformUtils async task and hands the first token of the reply to a callback,
 * which compares it with "v" plus the current version. Every failure is reported through
 * PlatformUtils and becomes the CacheConf.UNKNOWN marker, which the callback treats as no update.
 */
package mc.chronantivpn.hu.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class UpdateChecker {
	
	private final PlatformUtils PlatformUtils;
	private final JsonFetcher JsonFetcher;
	
	/**
	 * Each dependency is checked right after it is assigned; a null one shuts the plugin down and
	 * throws.
	 */
	public UpdateChecker(final PlatformUtils PlatformUtils, final JsonFetcher JsonFetcher) {
	    this.PlatformUtils = PlatformUtils;
	    
	    if (PlatformUtils == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("UpdateChecker class failed to load!");
	    }
	    
	    this.JsonFetcher = JsonFetcher;
	    
	    if (JsonFetcher == null) {
			ShutdownUtils.shutdown();
			throw new NullPointerException("UpdateChecker class failed to load!");
	    }
	}
	
	public String getWebsiteUrl(final int id) {
		return "https://api.spigotmc.org/legacy/update.php?resource=" + id;
	}
	
	/**
	 * Returns false for a null URL without scheduling; otherwise the result is passed to the
	 * callback with its flag set to true.
	 */
	public boolean getNewVersion(final String website, final Consumer<String> consumer) {
	    return website == null ? false : PlatformUtils.runTaskAsynchronously(() -> 
	    	PlatformUtils.callback(consumer, getNewVersion(website), true));
	}
	
	/**
	 * Blocks the caller. A null URL or connection returns UNKNOWN before any request is made, and
	 * the finally block closes an opened connection on every path.
	 */
	public String getNewVersion(final String websiteUrl) {
		URL url = JsonFetcher.getUrl(websiteUrl);
	    
	    if (url == null) {
	    	return CacheConf.UNKNOWN;
	    }
	    
	    HttpURLConnection connection = JsonFetcher.openConnection(url);
	    
	    if (connection == null) {
	    	return CacheConf.UNKNOWN;
	    }
	    
	    try {
	    	final int responseCode = connection.getResponseCode();
	    	
	    	// getResponseCode gives -1 when the reply is not valid HTTP. Only status 200 has its
	    	// body read; any other code is logged.
	    	if (responseCode > -1) {
	    		if (responseCode == 200) {
	    	    	return handleResponse(connection);
	    	    } else {
	    		    PlatformUtils.sendError("&cError! &cThe website is in an unstable state: &5" + responseCode);
	    		    
	    	    	return CacheConf.UNKNOWN;
	    	    }
	    	} else {
			    PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!");
				
				return CacheConf.UNKNOWN;
	    	}
	    } catch (IOException ex) {
		    PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!", ex);
			
			return CacheConf.UNKNOWN;
	    } finally {
	    	JsonFetcher.closeConnection(connection);
	    }    	
	}
	
	private String handleResponse(final HttpURLConnection connection) {
	    try (final InputStream inputStream = connection.getInputStream()) {
	    	final Scanner scanner = new Scanner(inputStream);
	    	final String version;
	    	
	    	try {
		    	// The version is the first whitespace-separated token of the body, so any later
		    	// text is ignored.
		    	if (scanner.hasNext()) {
		    		version = scanner.next();
		    		
			    	if (version == null) {
						PlatformUtils.sendError("&cError! &cThe retrieved version number is null!");
						
			            return CacheConf.UNKNOWN;
			        }
	    		} else {
					PlatformUtils.sendError("&cError! &cNext text not found!");
					
		            return CacheConf.UNKNOWN;
				}
	    	} finally {
	    		scanner.close();
	    	}
	    	
	        return version;
	    } catch (Exception ex) {
		    PlatformUtils.sendError("&cError! &cFailed to read the response!", ex);
			
			return CacheConf.UNKNOWN;
	    }
	}
	
	public void getVersionChecker(final Object user, final String name, final int id) {
		getNewVersion(getWebsiteUrl(id), newVersion -> {
			// The comparison is exact text. A reply of v1.2 against a running 1.2 counts as
			// current, while any other text, even an older version, is announced as new.
			String currentVersion = "v" + PlatformUtils.getCurrentVersion();
			
    	    if (!newVersion.equals(CacheConf.UNKNOWN) && !newVersion.equals(currentVersion)) {
        		send(user, "§f");
        		send(user, "§2§lInfo! §a" + name + " new version found!");
        		send(user, "§f §8» §fNew version: §e" + newVersion);
        		send(user, "§f §8» §fCurrent version: §e" + currentVersion);
        		send(user, "§f");
        	} else if (user == null) {
    	        ConsoleUtils.sendInfo("§f");
        		ConsoleUtils.sendInfo("&2Info! &a" + name + " new version not found!");
    	        ConsoleUtils.sendInfo("§f");
    	    }
		});
	}
	
	/**
	 * Info lines go through PlatformUtils.sendError, which takes the target user.
	 */
	private void send(final Object user, final String message) {
		PlatformUtils.sendError(user, message);
	}
}
