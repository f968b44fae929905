/*
 * Sends bStats usage data on a background schedule. startScheduler checks the class name first.
 * When metrics are enabled, it queues one early submission and a repeating one on a single-thread
 * executor. Each run picks the Bukkit or BungeeCord JSON by which platform class is present, gzips
 * it and POSTs it over HTTPS to the matching endpoint. Any failure during a submission is
 * swallowed, so it never reaches the caller's thread.
 */
package mc.chronantivpn.hu.bstats;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import mc.chronantivpn.hu.utils.StartUtils;

public class MetricsBase {
	
	/**
	 * Probed once per instance; when both platform classes are found, sendMetricsData prefers
	 * Bukkit.
	 */
	private final boolean CHECK_BUKKIT = StartUtils.checkPlatform("org.bukkit.Bukkit");
	private final boolean CHECK_BUNGEECORD = StartUtils.checkPlatform("net.md_5.bungee.BungeeCord");
	
    private String getUrl(final String serverPlatform) {
        return String.format("https://bStats.org/api/v2/data/%s", serverPlatform);
    }
	
	public void startScheduler(final boolean enabled, final String serverUuid) {
		checkRelocation();
		
		if (enabled) {
			// One named thread runs every submission, so the one-shot and repeating sends run one
			// after another.
			ScheduledThreadPoolExecutor scheduledExecutor = 
				new ScheduledThreadPoolExecutor(1, task -> new Thread(task, "bStats-Metrics"));
			
			// If the executor is shut down, delayed tasks are dropped rather than run afterwards.
			scheduledExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			
			final Runnable submitTask = () -> sendMetricsData(serverUuid);
			
			// The first send lands 3 to 6 minutes after start; for example, Math.random() of 0.5
			// gives 1000*60*4.5 = 270000 ms.
			final long initialCooldown = (long)(1000 * 60 * (3 + Math.random() * 3));
			// The repeating task begins a further 0 to 30 minutes after the first send, then runs
			// every 30 minutes (1800000 ms).
			final long secondCooldown = (long)(1000 * 60 * (Math.random() * 30));
			
			scheduledExecutor.schedule(submitTask, initialCooldown, TimeUnit.MILLISECONDS);
			scheduledExecutor.scheduleAtFixedRate(submitTask, initialCooldown + secondCooldown, 
					1000 * 60 * 30, TimeUnit.MILLISECONDS);
		}
	}
	
	private void sendMetricsData(final String serverUuid) {
		try {
			if (CHECK_BUKKIT) {
				sendJson(MetricsBukkit.getJson(serverUuid), getUrl("bukkit"));
			} else if (CHECK_BUNGEECORD) {
				sendJson(MetricsCord.getJson(serverUuid), getUrl("bungeecord"));
			}
		} catch (Exception e) {
			// Metrics failures are ignored
		}	
	}
	
	private void sendJson(final String data, final String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        
        byte[] compressedData = compress(data);
        
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Accept", "application/json");
        connection.addRequestProperty("Connection", "close");
        connection.addRequestProperty("Content-Encoding", "gzip");
        // The length is that of the gzipped bytes, matching the Content-Encoding header.
        connection.addRequestProperty("Content-Length", String.valueOf(compressedData.length));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Metrics-Service/1");
        connection.setDoOutput(true);
        
        try (DataOutputStream outputStream = 
        		new DataOutputStream(connection.getOutputStream())) {
        	outputStream.write(compressedData);
		}
        
        // Reading the response completes the request. The parsed JSON is discarded, and an error
        // status surfaces as an IOException caught in sendMetricsData.
        try (BufferedReader bufferedReader =
        		new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            new Gson().fromJson(bufferedReader, JsonObject.class);
        }
	}
	
	/**
	 * The gzip stream is closed before the buffer is read, so its trailer is included in the
	 * returned bytes.
	 */
	private byte[] compress(final String string) throws IOException {
        if (string == null) {
        	return null;
        }
        
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        
        try (GZIPOutputStream gzip = new GZIPOutputStream(arrayOutputStream)) {
            gzip.write(string.getBytes(StandardCharsets.UTF_8));
        }
        
        return arrayOutputStream.toByteArray();
	}
	
	/**
	 * Passes when the bstats.relocatecheck property is exactly "false" or the class has its
	 * expected name. Otherwise startScheduler throws before scheduling anything.
	 */
	private void checkRelocation() {
        if ((System.getProperty("bstats.relocatecheck") != null 
        && System.getProperty("bstats.relocatecheck").equals("false")) 
        || MetricsBase.class.getName().equals("mc.chronantivpn.hu.bstats.MetricsBase")) {
            // Check disabled or class relocated correctly
        } else {
            throw new RuntimeException("bStats Metrics class has not been relocated correctly!");
        }
	}
}
