// Stands in for the host server's class.
package com.dalvovel.properties;

import java.util.ArrayList;
import java.util.List;

public class PropertyCategory {

	final List<AbstractPropertyTemplate> templates = new ArrayList<>();

	public List<AbstractPropertyTemplate> getTemplates() {
		return templates;
	}
}
