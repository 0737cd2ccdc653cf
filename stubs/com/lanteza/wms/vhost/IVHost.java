// Stand-in for the media server's virtual host: it finds an application instance by name.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;

public interface IVHost
{
	// Gives null when the host has no such application or instance
	IApplicationInstance getAppInstance(String appName,String appInstanceName);
}
