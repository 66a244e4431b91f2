/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): XML diff with messages.
 */
package ch.e2e.test;

import java.util.ArrayList;
import java.util.List;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.Difference;
import org.w3c.dom.Document;

/**
 * An XML diff that keeps a message for each difference found and the name of the file it compares.
 */
public class E2EDiff extends Diff {

	private final String reference;
	private final List<String> messages = new ArrayList<String>();

	public E2EDiff(Document control, Document test, E2EDifferenceEngine engine, String reference) {
		super(control, test, engine);
		this.reference = reference;
	}

	@Override
	public int differenceFound(Difference difference) {
		messages.add(difference.toString());
		return super.differenceFound(difference);
	}

	/**
	 * Appends the name of the compared file and the differences.
	 */
	@Override
	public StringBuffer appendMessage(StringBuffer toAppendTo) {
		return super.appendMessage(toAppendTo.append(reference).append(": "));
	}

	/**
	 * @return the differences, which XMLAssert puts after its message; that message names the file already.
	 */
	@Override
	public String toString() {
		return super.appendMessage(new StringBuffer()).toString();
	}

	public String getReference() {
		return reference;
	}

	/**
	 * @return a message for each difference found.
	 */
	public List<String> getMessages() {
		identical();
		return messages;
	}
}
