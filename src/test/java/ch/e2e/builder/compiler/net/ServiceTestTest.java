/*
 * Deploys a one-entry repository Orders.rep to a local Bridge that requires admin/secret, then
 * runs startservice and stopservice tests against it. The state the bridge keeps for each service
 * is checked after each run.
 */
package ch.e2e.builder.compiler.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.e2e.bridge.Bridge;
import ch.e2e.test.Runs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceTestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Bridge bridge;

	@Before
	public void deploy() throws Exception {
		bridge = new Bridge(0, "admin", "secret");
		// The Bridge rejects a body whose zip has no entry as INVALID_REPOSITORY. The .rep
		// extension deploys Orders as an "E2E xUML Service".
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "Orders.rep")))) {
			zip.putNextEntry(new ZipEntry("Order.xml"));
		}
		String output = Runs.run(folder.getRoot(), "", "<test type=\"DeployRepository\"><option name=\"repository.deploy.file\" value=\"${source.folder}/Orders.rep\"/>"
				+ "<option name=\"repository.deploy.url.port\" value=\"" + bridge.getPort() + "\"/><option name=\"repository.deploy.auth.user\" value=\"admin\"/>"
				+ "<option name=\"repository.deploy.auth.password\" value=\"secret\"/><compare type=\"DeployResultCompare\"/></test>");
		// Fails the setup at once if the deployment did not pass.
		assertTrue(output, output.endsWith("1 passed, 0 failed\n"));
	}

	@After
	public void stopBridge() {
		bridge.stop();
	}

	/**
	 * The username is fixed, and the password comes with options, so each test passes its own.
	 */
	private String service(String type, String service, String options) {
		return "<test type=\"" + type + "\"><option name=\"service.test.service\" value=\"" + service + "\"/>"
				+ "<option name=\"service.test.port\" value=\"" + bridge.getPort() + "\"/><option name=\"service.test.username\" value=\"admin\"/>"
				+ options + "<compare type=\"ServiceTestResultCompare\"/></test>";
	}

	@Test
	public void startsAndStopsTheService() throws Exception {
		String password = "<option name=\"service.test.password\" value=\"secret\"/>";

		String output = Runs.run(folder.getRoot(), "", service("startservice", "Orders", password));
		assertEquals("started", bridge.getState("E2E xUML Service", "Orders"));
		output += Runs.run(folder.getRoot(), "", service("stopservice", "Orders", password + "<option name=\"service.test.stop.timeout\" value=\"5\"/>"));

		// With limit -1, split keeps trailing empty strings, so two summaries give three pieces,
		// and 3 - 1 = 2 passed runs.
		assertEquals(output, 2, output.split("1 passed, 0 failed\n", -1).length - 1);
		assertEquals("stopped", bridge.getState("E2E xUML Service", "Orders"));
	}

	@Test
	public void failsForAServiceNotDeployedWithThatType() throws Exception {
		// Orders is deployed only as an "E2E xUML Service", so the key "E2E Java Service/Orders"
		// is unknown and gives UNKNOWN_SERVICE.
		String output = Runs.run(folder.getRoot(), "", service("startservice", "Orders", "<option name=\"service.test.password\" value=\"secret\"/>"
				+ "<option name=\"service.test.type\" value=\"E2E Java Service\"/>"));

		assertTrue(output, output.endsWith("    - UNKNOWN_SERVICE\n0 passed, 1 failed\n"));
	}
}
