// Stands in for the host server's class.
package com.dalvovel.password.policy;

import com.dalvovel.realm.Realm;

public class PasswordPolicyResource {

	String name;
	Realm realm;
	boolean system;
	Integer priority;
	String provider;
	boolean defaultPolicy;
	Integer hashValue;
	String dN;
	Boolean containDictionaryWord;
	Boolean containUsername;
	Integer maximumAge;
	Integer minimumAge;
	Integer maximumLength;
	Integer minimumLength;
	Integer minimumCriteriaMatches;
	Integer minimumDigits;
	Integer minimumLower;
	Integer minimumSymbol;
	Integer minimumUpper;
	Integer passwordHistory;
	String validSymbols;
	boolean additionalAnalysis;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public boolean isDefaultPolicy() {
		return defaultPolicy;
	}

	public void setDefaultPolicy(boolean defaultPolicy) {
		this.defaultPolicy = defaultPolicy;
	}

	public Integer getHashValue() {
		return hashValue;
	}

	public void setHashValue(Integer hashValue) {
		this.hashValue = hashValue;
	}

	public String getDN() {
		return dN;
	}

	public Boolean getContainDictionaryWord() {
		return containDictionaryWord;
	}

	public void setContainDictionaryWord(Boolean containDictionaryWord) {
		this.containDictionaryWord = containDictionaryWord;
	}

	public Boolean getContainUsername() {
		return containUsername;
	}

	public void setContainUsername(Boolean containUsername) {
		this.containUsername = containUsername;
	}

	public Integer getMaximumAge() {
		return maximumAge;
	}

	public void setMaximumAge(Integer maximumAge) {
		this.maximumAge = maximumAge;
	}

	public Integer getMinimumAge() {
		return minimumAge;
	}

	public void setMinimumAge(Integer minimumAge) {
		this.minimumAge = minimumAge;
	}

	public Integer getMaximumLength() {
		return maximumLength;
	}

	public void setMaximumLength(Integer maximumLength) {
		this.maximumLength = maximumLength;
	}

	public Integer getMinimumLength() {
		return minimumLength;
	}

	public void setMinimumLength(Integer minimumLength) {
		this.minimumLength = minimumLength;
	}

	public Integer getMinimumCriteriaMatches() {
		return minimumCriteriaMatches;
	}

	public void setMinimumCriteriaMatches(Integer minimumCriteriaMatches) {
		this.minimumCriteriaMatches = minimumCriteriaMatches;
	}

	public Integer getMinimumDigits() {
		return minimumDigits;
	}

	public void setMinimumDigits(Integer minimumDigits) {
		this.minimumDigits = minimumDigits;
	}

	public Integer getMinimumLower() {
		return minimumLower;
	}

	public void setMinimumLower(Integer minimumLower) {
		this.minimumLower = minimumLower;
	}

	public Integer getMinimumSymbol() {
		return minimumSymbol;
	}

	public void setMinimumSymbol(Integer minimumSymbol) {
		this.minimumSymbol = minimumSymbol;
	}

	public Integer getMinimumUpper() {
		return minimumUpper;
	}

	public void setMinimumUpper(Integer minimumUpper) {
		this.minimumUpper = minimumUpper;
	}

	public Integer getPasswordHistory() {
		return passwordHistory;
	}

	public void setPasswordHistory(Integer passwordHistory) {
		this.passwordHistory = passwordHistory;
	}

	public String getValidSymbols() {
		return validSymbols;
	}

	public void setValidSymbols(String validSymbols) {
		this.validSymbols = validSymbols;
	}

	public void setAdditionalAnalysis(boolean additionalAnalysis) {
		this.additionalAnalysis = additionalAnalysis;
	}
}
