package com.galsazo.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The caller owns and must close the returned stream.
 */
public class UrlStreams {
	/**
	 * Returns an input stream from a URL. Always close the input stream when
	 * you are done with it.
	 * 
	 * @return an input stream from the URL
	 */
	public static InputStream openStream(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		return url.openConnection().getInputStream();
	}
}
