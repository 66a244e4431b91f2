/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

import java.util.Map;

public abstract class AbstractBuilderError implements BuilderError {

	private final String code;
	private final Map<String, String> parameter;

	protected AbstractBuilderError(String code, Map<String, String> parameter) {
		this.code = code;
		this.parameter = parameter;
	}

	public String getCode() {
		return code;
	}

	public Map<String, String> getParameter() {
		return parameter;
	}
}
