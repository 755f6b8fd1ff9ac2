/*
 * One common operation parameter as bound from the settings: name, location, description, required
 * flag and schema type name.
 */
package com.calvator.swagger.config;

/**
 * A common parameter put on every operation.
 */
public class ParameterConfig {
	private String name;
	/**
	 * The parameter's location in the document, such as header for the token parameter in the test
	 * settings.
	 */
	private String in;
	private String description;
	/**
	 * A Boolean rather than a boolean, so an unset flag stays null instead of becoming false.
	 */
	private Boolean required;
	/**
	 * The type name of the parameter's schema, as in the function XML; string when not set.
	 */
	private String type = "string";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
