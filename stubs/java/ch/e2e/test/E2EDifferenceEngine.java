/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): XML diff with ignore rules.
 */
package ch.e2e.test;

import java.util.Collection;

import org.custommonkey.xmlunit.ComparisonController;
import org.custommonkey.xmlunit.DifferenceConstants;
import org.custommonkey.xmlunit.DifferenceEngine;
import org.custommonkey.xmlunit.DifferenceListener;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.XpathNodeTracker;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A difference engine that passes over differences in the ignored attributes (by name) and anywhere inside the
 * ignored elements (by name, the element itself included).
 */
public class E2EDifferenceEngine extends DifferenceEngine {

	private final Collection<String> ignoredAttributes;
	private final Collection<String> ignoredElements;

	public E2EDifferenceEngine(ComparisonController controller, Collection<String> ignoredAttributes, Collection<String> ignoredElements) {
		super(controller);
		this.ignoredAttributes = ignoredAttributes;
		this.ignoredElements = ignoredElements;
	}

	@Override
	protected void compare(Object expected, Object actual, Node control, Node test, DifferenceListener listener, Difference difference,
			XpathNodeTracker controlLocation, XpathNodeTracker testLocation) throws DifferenceFoundException {
		if (insideIgnoredElement(control) || insideIgnoredElement(test)) {
			return;
		}
		switch (difference.getId()) {
		case DifferenceConstants.ATTR_VALUE_ID:
			if (ignoredAttributes.contains(control.getNodeName())) {
				return;
			}
			break;
		case DifferenceConstants.ATTR_NAME_NOT_FOUND_ID:
			if (ignoredAttributes.contains(expected) || ignoredAttributes.contains(actual)) {
				return;
			}
			break;
		case DifferenceConstants.ATTR_SEQUENCE_ID:
			// an ignored attribute on one side shifts the positions of the others
			if (!ignoredAttributes.isEmpty()) {
				return;
			}
			break;
		case DifferenceConstants.ELEMENT_NUM_ATTRIBUTES_ID:
			expected = countAttributes(control);
			actual = countAttributes(test);
			break;
		default:
			break;
		}
		super.compare(expected, actual, control, test, listener, difference, controlLocation, testLocation);
	}

	private boolean insideIgnoredElement(Node node) {
		Node current = node instanceof Attr ? ((Attr) node).getOwnerElement() : node;
		while (current != null) {
			if (current instanceof Element && ignoredElements.contains(current.getNodeName())) {
				return true;
			}
			current = current.getParentNode();
		}
		return false;
	}

	private Integer countAttributes(Node element) {
		NamedNodeMap attributes = element.getAttributes();
		int count = 0;
		for (int i = 0; i < attributes.getLength(); i++) {
			if (!ignoredAttributes.contains(attributes.item(i).getNodeName())) {
				count++;
			}
		}
		return count;
	}
}
