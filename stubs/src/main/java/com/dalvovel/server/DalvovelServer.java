// Stands in for the host server's class.
package com.dalvovel.server;

import org.springframework.stereotype.Component;

@Component
public class DalvovelServer {

	public String getUiPath() {
		return "/app/ui";
	}
}
