package org.veldavio.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Properties;

/**
 * 
 * a practical way to get access to the different server urls.
 */
public enum ConfigurationUrls {

	identityServerUrl, identityServerRegistrationUrl, atmServer, dmServer;

	public static EnumMap<ConfigurationUrls, String> properties;

	public static String env = null;
	private final static String defaultEnv = "prod";

	/**
	 * With null, the environment comes from the system property org.veldavio.env, or "prod" if
	 * unset. Example: "dev" loads "/env.dev.properties" from the classpath.
	 */
	public static boolean init(String env) {

		if (env == null) {
			env = System.getProperty("org.veldavio.env", defaultEnv);
		}
		Properties p = new Properties();
		try (InputStream in = ConfigurationUrls.class.getResourceAsStream("/env." + env + ".properties")) {
			if (in == null) {
				// no settings for this environment on the classpath
				return false;
			}
			p.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		properties = new EnumMap<ConfigurationUrls, String>(ConfigurationUrls.class);
		for (ConfigurationUrls k : values()) {
			// Keys are the constant names; a key missing from the file is stored as null.
			String val = p.getProperty(k.toString());
			properties.put(k, val);
		}
		return true;
	}

	public URL getUrl() throws MalformedURLException {
		// The first lookup loads the default environment if init was never called.
		if (properties == null) {
			init(null);
		}
		String url = properties.get(this);
		return new URL(url);
	}

	public String getUrlString() {
		if (properties == null) {
			init(null);
		}
		return properties.get(this);
	}

}
