/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.base.error;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and fatal errors of a compile step.
 */
public abstract class AbstractErrorHandler {

	private final List<AbstractBuilderError> errors = new ArrayList<AbstractBuilderError>();
	private final List<BuilderFatalError> fatalErrors = new ArrayList<BuilderFatalError>();

	public void addError(AbstractBuilderError error) {
		errors.add(error);
	}

	public void addFatalError(BuilderFatalError error) {
		fatalErrors.add(error);
	}

	public List<AbstractBuilderError> getErrors() {
		return errors;
	}

	public List<BuilderFatalError> getFatalErrors() {
		return fatalErrors;
	}

	public int getErrorCount() {
		return errors.size() + fatalErrors.size();
	}
}
