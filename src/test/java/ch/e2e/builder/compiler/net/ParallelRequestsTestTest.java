/*
 * Runs a ParallelRequestsTest definition against a local Bridge that echoes each request body.
 * Each check compares an echoed response with a control file, ignoring the attributes and elements
 * the definition names. The tests check the pass output, the logs and stored variables, header
 * files, and the messages for failures and configuration problems.
 */
package ch.e2e.builder.compiler.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.e2e.bridge.Bridge;
import ch.e2e.test.Runs;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelRequestsTestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Bridge bridge;
	private File root;

	@Before
	public void writeRequests() throws Exception {
		// Port 0 takes any free port. The user is null, so no authorization is required.
		bridge = new Bridge(0, null, null);
		root = folder.getRoot();
		Runs.write(root, "threads.xml", "<threadsDefinition><options><ignoreAttribute value=\"timestamp\"/><ignoreElement value=\"meta\"/></options>"
				+ "<threads><thread><test name=\"login\" url=\"soap\" variable=\"session\" xpath=\"/login/@session\"/><test name=\"order\" url=\"soap\"/></thread>"
				+ "<thread><test name=\"status\" url=\"control\" method=\"GET\"/><threads><thread><test name=\"ping\" url=\"control\" path=\"/ping\"/></thread></threads></thread>"
				+ "</threads></threadsDefinition>");
		Runs.write(root, "requests/login.xml", "<login session=\"s-42\" timestamp=\"1\"/>");
		Runs.write(root, "requests/order.xml", "<order session=\"${session}\"><meta><sent>1</sent></meta><item>book</item></order>");
		Runs.write(root, "requests/ping.xml", "<ping/>");
		// Each control file differs from the echoed request only in the ignored timestamp
		// attribute and meta element, so the comparison passes.
		Runs.write(root, "control/login.log", "<login timestamp=\"2\" session=\"s-42\"/>");
		Runs.write(root, "control/order.log", "<order session=\"s-42\"><meta><sent>2</sent><late/></meta><item>book</item></order>");
		Runs.write(root, "control/ping.log", "<ping/>");
	}

	@After
	public void stopBridge() {
		// Stops whichever bridge is current, including the one a test puts in place of the first.
		bridge.stop();
	}

	private String run(String definition) throws Exception {
		return run(definition, "");
	}

	private String run(String definition, String sources) throws Exception {
		return Runs.run(root, "", "<test type=\"ParallelRequestsTest\" name=\"parallel\">"
				+ "<source name=\"service.parallel.url.host\" value=\"localhost\"/>"
				+ "<source name=\"service.parallel.url.soap.port\" value=\"" + bridge.getPort() + "\"/>"
				+ "<source name=\"service.parallel.url.control.port\" value=\"" + bridge.getPort() + "\"/>"
				+ "<source name=\"service.parallel.definition\" value=\"${source.folder}\\" + definition + "\"/>"
				+ "<source name=\"service.parallel.request.dir\" value=\"${source.folder}/requests\"/>"
				+ "<source name=\"service.parallel.control.dir\" value=\"${source.folder}/control\"/>"
				+ "<source name=\"service.parallel.log.dir\" value=\"${library.output.folder}/logs\"/>" + sources + "</test>");
	}

	@Test
	public void runsTheThreadsOfRequestsAgainstTheirControlFiles() throws Exception {
		String output = run("threads.xml");

		assertTrue(output, output.endsWith("PASSED t/parallel\n1 passed, 0 failed\n"));
		File logs = new File(root, "output/logs");
		// The log holds the echoed response: the request with ${session} replaced by s-42, and its
		// own meta.
		assertEquals("<order session=\"s-42\"><meta><sent>1</sent></meta><item>book</item></order>",
				new String(Files.readAllBytes(new File(logs, "order.log").toPath()), "UTF-8"));
		// session.store holds the value the login xpath read from the response.
		assertEquals("s-42", new String(Files.readAllBytes(new File(logs, "session.store").toPath()), "UTF-8"));
		assertTrue(new File(logs, "status.log").exists() && new File(logs, "ping.log").exists());
	}

	@Test
	public void sendsTheHeadersOfTheHeaderFilesGivenAsSources() throws Exception {
		// The new bridge answers a request without Basic admin:secret with an Errorlist holding
		// NOT_AUTHORIZED instead of the echo, so the test passes only if both header files are
		// sent.
		bridge.stop();
		bridge = new Bridge(0, "admin", "secret");
		Runs.write(root, "auth.properties", "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes("UTF-8")));

		String output = run("threads.xml", "<source name=\"service.parallel.url.soap.header\" value=\"${source.folder}/auth.properties\"/>"
				+ "<source name=\"service.parallel.url.control.header\" value=\"${source.folder}/auth.properties\"/>");

		assertTrue(output, output.endsWith("PASSED t/parallel\n1 passed, 0 failed\n"));
	}

	@Test
	public void failsNamingTheRequestWhoseResponseDiffersOutsideTheIgnoredParts() throws Exception {
		// The echoed login keeps s-42 while the control now says s-43, a difference outside the
		// ignored parts.
		Runs.write(root, "control/login.log", "<login timestamp=\"2\" session=\"s-43\"/>");

		String output = run("threads.xml");

		assertTrue(output, output.contains("FAILED t/parallel\n  login: login: XML not equal for " + new File(root, "control/login.log")));
		assertTrue(output, output.contains("Expected attribute value 's-43' but was 's-42'"));
	}

	@Test
	public void failsForAnUnknownUrlTypeAndAMissingDefinition() throws Exception {
		// rest is neither of the two url types the test accepts.
		Runs.write(root, "rest.xml", "<threadsDefinition><threads><thread><test name=\"ping\" url=\"rest\"/></thread></threads></threadsDefinition>");

		assertTrue(run("rest.xml").contains("ParallelRequests configuration problem with file " + new File(root, "rest.xml")
				+ ": Attribute url of <thread><test> must be \"soap\" or \"control\" but is \"rest\"."));
		// none.xml is never written.
		assertTrue(run("none.xml").contains("ParallelRequests configuration problem: File is missing: " + new File(root, "none.xml")));
	}
}
