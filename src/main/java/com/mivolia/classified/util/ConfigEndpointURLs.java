/*
 * Holds two fixed remote addresses as public constants, used for configuration and service
 * endpoint lookups.
 */
package com.mivolia.classified.util;

public class ConfigEndpointURLs {
	public static final String SERVICES_CONFIG_URL = "https://dl.dropboxusercontent.com/s/lat3x3asl2xexm3/config.json";
	public static final String SERVICES_ENDPOINT_URL="http://s3.amazonaws.com/store.getchute.com/51eeae5e6e29310c9a000001";
}
