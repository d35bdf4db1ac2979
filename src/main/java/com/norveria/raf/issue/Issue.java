/*
 * Holds one rule finding as eight string fields, filled either by the eight-argument constructor
 * or by the no-argument constructor followed by setters. Rules create these through
 * RuleInitializer and the review writes them out; equals and hashCode are built from the same
 * eight fields, so equal issues always share a hash code.
 */
package com.norveria.raf.issue;

import java.util.Objects;

/**
 * One finding of a rule. Two issues are equal when all their fields are equal, so rules can drop
 * repeats with distinct() and Utilities.removeDuplicates with a HashSet.
 */
public class Issue {

	private String fileName;
	private String location;
	private String moduleName;
	private String observation;
	private String recommendation;
	/**
	 * type has no getter or setter, so only the eight-argument constructor can set it, yet it
	 * still takes part in equals and hashCode.
	 */
	private String type;
	private String severity;
	private String status;

	/**
	 * Leaves every field null; Objects.equals and Objects.hash accept nulls, so such an issue can
	 * still be compared and hashed.
	 */
	public Issue() {
	}

	public Issue(String fileName, String location, String moduleName, String observation, String recommendation,
			String type, String severity, String status) {
		this.fileName = fileName;
		this.location = location;
		this.moduleName = moduleName;
		this.observation = observation;
		this.recommendation = recommendation;
		this.type = type;
		this.severity = severity;
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getObservation() {
		return observation;
	}

	public void setObservation(String observation) {
		this.observation = observation;
	}

	public String getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(String recommendation) {
		this.recommendation = recommendation;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// A null argument fails this instanceof test and gives false, while a subclass instance
		// with the same field values counts as equal.
		if (!(other instanceof Issue)) {
			return false;
		}
		Issue issue = (Issue) other;
		return Objects.equals(fileName, issue.fileName) && Objects.equals(location, issue.location)
				&& Objects.equals(moduleName, issue.moduleName) && Objects.equals(observation, issue.observation)
				&& Objects.equals(recommendation, issue.recommendation) && Objects.equals(type, issue.type)
				&& Objects.equals(severity, issue.severity) && Objects.equals(status, issue.status);
	}

	@Override
	public int hashCode() {
		// The fields are mutable, so calling a setter on an issue already held in a HashSet
		// changes its hash and can leave it unfindable there.
		return Objects.hash(fileName, location, moduleName, observation, recommendation, type, severity, status);
	}
}
