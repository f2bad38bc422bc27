/*
 * Public-field holder for an app update's version, description, download URL and mustbe value.
 */
package com.galvonex.qinzaina.model;

public class UpdateInfo {
	public String version;
	public String description;
	public String downloadUrl;
	public int mustbe;
}
