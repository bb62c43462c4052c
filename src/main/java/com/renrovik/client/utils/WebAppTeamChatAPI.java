/*
 * Returns the API that TeamchatContextListener stored as the "teamchatapi" context attribute, or
 * null when none was set.
 */
package com.renrovik.client.utils;

import com.renrovik.client.sdk.TeamchatAPI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class WebAppTeamChatAPI {
	
	public static TeamchatAPI getTeamchatAPIInstance(ServletConfig sConfig) {
		ServletContext sCtx = sConfig.getServletContext();
		
		if(sCtx.getAttribute("teamchatapi")!=null)
			return (TeamchatAPI) sCtx.getAttribute("teamchatapi");
		else
			return null;
	}

}
