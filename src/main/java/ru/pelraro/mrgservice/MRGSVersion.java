/*
 * Constants giving the framework version, build number and protocol version.
 */
package ru.pelraro.mrgservice;

public class MRGSVersion {
	public static final String FRAMEWORK_VERSION = "3.8.122";
	public static final String FRAMEWORK_BUILD = "11159";
	public static final String PROTOCOL_VERSION = "1.0";
}
