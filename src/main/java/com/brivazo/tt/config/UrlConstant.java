/*
 * Holds static string constants that other code reads as URL settings.
 */
package com.brivazo.tt.config;

public class UrlConstant {
	public final static String ACCESS_MSG_ADDRESS = "http://203.0.113.10:8080/msg_server";
	// default avatar url prefix
	public final static String AVATAR_URL_PREFIX = "";
}
