/*
 * Holds the app's fixed endpoints, page addresses, query suffixes and push credentials as static
 * constants.
 */
package com.norvario.tcm.config;

public class AppConfig {

	/**
	 * Resolved once, when the class loads, from the tcm.services system property, falling back to
	 * the built-in default. The 360 and update hosts read the same property, so setting it
	 * redirects all three.
	 */
	public static final String LOGIN_HOST = System.getProperty("tcm.services", "https://api.vendor.example/services");//正式外网(https)
	public static final String LOGIN_HOST_360 = System.getProperty("tcm.services", "https://api.vendor.example/services");
	public static final String DATABASE_PAGE = "https://data.vendor.example/";//正式外网数据库网页

	/**
	 * Query-string suffixes meant to be appended to a host or page address.
	 */
	public static final String FIND_PASSWORD = "?op=findpassword";
	public static final String TOKEN = "?token=";

	public static final String FORUM_PAGE = "https://portal.client.example/forum/ui/phone/index.html";

	public static final String HOME_PAGE = "https://portal.client.example/rcp/ui/phone/index.html";

	public static final String BOOK_SHEET_PAGE = "https://portal.client.example/book/ui/phone/index.html";
	
	public static final String HOME_PAGE_360 = "https://panorama.vendor.example/phone/360.html";

	// 推送的AppID与AppKey
	public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
	public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

	public static final String UPDATE_HOST = System.getProperty("tcm.services", "https://api.vendor.example/services");

}
