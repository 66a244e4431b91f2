/*
 * Deploys a one-entry repository to a Bridge started inside the test and checks a success, a
 * rejected password and a refused connection.
 */
package ch.e2e.builder.compiler.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.e2e.bridge.Bridge;
import ch.e2e.test.Runs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployTestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Bridge bridge;

	@Before
	public void startBridge() throws Exception {
		// The tests read the Bridge's port with getPort rather than relying on the 0 given here.
		bridge = new Bridge(0, "admin", "secret");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "Orders.rep")))) {
			zip.putNextEntry(new ZipEntry("Order.xml"));
			zip.write("<Order/>".getBytes("UTF-8"));
		}
	}

	@After
	public void stopBridge() {
		bridge.stop();
	}

	/**
	 * The user is always admin; the password and port vary, so this one helper covers success, bad
	 * credentials and an unreachable Bridge.
	 */
	private String deploy(String repository, String password, int port) throws Exception {
		return Runs.run(folder.getRoot(), "", "<test type=\"DeployRepository\"><option name=\"repository.deploy.file\" value=\"${source.folder}/" + repository + "\"/>"
				+ "<option name=\"repository.deploy.url.port\" value=\"" + port + "\"/><option name=\"repository.deploy.auth.user\" value=\"admin\"/>"
				+ "<option name=\"repository.deploy.auth.password\" value=\"" + password + "\"/><compare type=\"DeployResultCompare\"/></test>");
	}

	@Test
	public void deploysTheRepositoryAsAService() throws Exception {
		String output = deploy("Orders.rep", "secret", bridge.getPort());

		assertTrue(output, output.endsWith("1 passed, 0 failed\n"));
		// After a successful deployment the service is expected to exist but be stopped.
		assertEquals("stopped", bridge.getState("E2E xUML Service", "Orders"));
	}

	@Test
	public void failsWithTheBridgesErrorCodesOrTheConnectionError() throws Exception {
		assertTrue(deploy("Orders.rep", "wrong", bridge.getPort()).contains("Deployment unsuccessful\n    - NOT_AUTHORIZED\n"));

		int freePort;
		// Opening and closing a server socket on port 0 yields a port that is most likely unused
		// once the socket is closed, so the deploy meets a refused connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		String output = deploy("Orders.rep", "secret", freePort);
		assertTrue(output, output.contains("Could not deploy to the E2E Bridge at http://localhost:" + freePort + "/deploy?file=Orders.rep: java.net.ConnectException"));
	}
}
