// Stands in for the host server's class.
package com.dalvovel.json.input;

import java.util.ArrayList;
import java.util.List;

public class FormTemplate {

	final String scheme;
	final List<Object> inputFields = new ArrayList<>();
	boolean showLogonButton = true;
	boolean showStartAgain;

	public FormTemplate(String scheme) {
		this.scheme = scheme;
	}

	public List<Object> getInputFields() {
		return inputFields;
	}

	public boolean isShowLogonButton() {
		return showLogonButton;
	}

	public void setShowLogonButton(boolean showLogonButton) {
		this.showLogonButton = showLogonButton;
	}

	public boolean isShowStartAgain() {
		return showStartAgain;
	}

	public void setShowStartAgain(boolean showStartAgain) {
		this.showStartAgain = showStartAgain;
	}
}
