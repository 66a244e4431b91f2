/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.descriptor;

/**
 * A deployment of a UML document: a component with a name.
 */
public class Deployment {

	private final String name;

	public Deployment(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public CompilableObject getCompilableObject() {
		return new CompilableObject(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
