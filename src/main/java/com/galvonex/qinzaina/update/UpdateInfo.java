package com.galvonex.qinzaina.update;

/**
 * 更新信息
 */
public class UpdateInfo {

	/**
	 * Filled from the check response's data object; missing keys give empty strings, or 0 for
	 * mustbe.
	 */
	public String version;
	//版本描述
	public String description;
	//是否为必须更新
	public int mustbe;
	//文件的下载路径
	public String downloadUrl;
	
}
