/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.descriptor;

import ch.e2e.dom.DomUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The deployments of a UML document, kept in its work data as
 * <code>&lt;descriptor&gt;&lt;deployment name="..."/&gt;...&lt;/descriptor&gt;</code>.
 */
public class Descriptor {

	private final ArrayList<Deployment> deployments;

	public Descriptor(List<Deployment> deployments) {
		this.deployments = new ArrayList<Deployment>(deployments);
	}

	public Iterator<Deployment> getDeploymentIterator() {
		return deployments.iterator();
	}

	public ArrayList<Deployment> getAllDeployments() {
		return deployments;
	}

	public static Descriptor read(File file) {
		try {
			NodeList elements = DomUtilities.parse(file, false, false).getElementsByTagName("deployment");
			List<Deployment> deployments = new ArrayList<Deployment>();
			for (int i = 0; i < elements.getLength(); i++) {
				deployments.add(new Deployment(((Element) elements.item(i)).getAttribute("name")));
			}
			return new Descriptor(deployments);
		} catch (Exception e) {
			throw new IllegalStateException("Could not read the descriptor " + file, e);
		}
	}
}
