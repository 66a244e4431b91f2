/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.descriptor;

/**
 * What the compiler builds a repository of: the component of a deployment.
 */
public class CompilableObject {

	private final String name;

	public CompilableObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
