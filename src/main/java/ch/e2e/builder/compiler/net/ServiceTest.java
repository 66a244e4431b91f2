/*
 * Builds a one-element XML command, start or stop depending on the test type, and posts it with
 * optional Basic authentication to a Bridge's /service path through BridgeServiceCommandAction.
 * The answer is copied into the result file. getCommand decides both the element name and the
 * result file name, so a start test and a stop test of the same service write different files. The
 * file pattern keeps a ${...} placeholder. doTest resolves that placeholder, while
 * prepareCompareType passes the pattern unresolved to a ServiceTestResultCompare.
 */
package ch.e2e.builder.compiler.net;

import ch.e2e.builder.compiler.net.test.ServiceTestResultCompare;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ResultCompare;
import ch.e2e.test.options.IntegerOption;
import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts (type <code>startservice</code>) or stops (type <code>stopservice</code>) a service on an E2E Bridge and
 * keeps the Bridge's answer (an error list) in a result file, which the {@link ServiceTestResultCompare} checks.
 */
public class ServiceTest extends E2ETest {

	public static final String KEY_OPTION_SERVICE = "service.test.service";
	public static final String KEY_OPTION_SERVICE_TYPE = "service.test.type";
	public static final String KEY_OPTION_HOST = "service.test.host";
	public static final String KEY_OPTION_PORT = "service.test.port";
	public static final String KEY_OPTION_USERNAME = "service.test.username";
	public static final String KEY_OPTION_PASSWORD = "service.test.password";
	public static final String KEY_OPTION_STOP_TIMEOUT = "service.test.stop.timeout";

	@Override
	public void doTest() throws Exception {
		String command = getCommand();
		// For a stop of service Orders of the default type with the default timeout this builds
		// <stop service="Orders" type="E2E xUML Service" timeout="-1"/>; a start carries no
		// timeout attribute.
		StringBuilder request = new StringBuilder("<").append(command);
		request.append(" service=\"").append(escape((String) getOptionValue(KEY_OPTION_SERVICE))).append('"');
		request.append(" type=\"").append(escape((String) getOptionValue(KEY_OPTION_SERVICE_TYPE))).append('"');
		if (command.equals("stop")) {
			request.append(" timeout=\"").append(getOptionValue(KEY_OPTION_STOP_TIMEOUT)).append('"');
		}
		request.append("/>");

		Map<String, String> headers = new HashMap<String, String>();
		String user = (String) getOptionValue(KEY_OPTION_USERNAME);
		// The Authorization header is added only when a user is set, and a missing password is
		// sent as empty.
		if (user != null) {
			String password = (String) getOptionValue(KEY_OPTION_PASSWORD);
			String credentials = user + ":" + (password == null ? "" : password);
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}

		File resultFile = new File(StringTools.replaceProperties(getResultFile().getPath(), getRunProperties()));
		resultFile.getParentFile().mkdirs();
		// The parent folder is created first and an earlier answer is overwritten; the answer
		// stream is closed by this try block once it has been copied.
		try (InputStream answer = new BridgeServiceCommandAction().configureService(BridgeServiceCommandAction.HTTP_POST,
				BridgeServiceCommandAction.PROTOCOL, (String) getOptionValue(KEY_OPTION_HOST), (Integer) getOptionValue(KEY_OPTION_PORT),
				"/service", request.toString(), headers)) {
			Files.copy(answer, resultFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * @return "start" for a test of type startservice, else "stop".
	 */
	private String getCommand() {
		return getType() != null && getType().getName().equals("startservice") ? "start" : "stop";
	}

	private static String escape(String value) {
		// Ampersands are replaced first so the & of the entities added afterwards is not escaped
		// again; a"b&c becomes a&quot;b&amp;c. Values only go into double-quoted attributes, so
		// apostrophes and > are left as they are.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * @param serviceType the type of the service: E2E xUML Service, E2E Node.js Service or E2E Java Service.
	 */
	public void setServiceType(String serviceType) {
		setOption(KEY_OPTION_SERVICE_TYPE, serviceType);
	}

	@Override
	public String getRecommendedCompareType() {
		return "ServiceTestResultCompare";
	}

	/**
	 * The Bridge's answer is kept in the test folder.
	 */
	@Override
	public void setTestFolder(File testFolder) {
		super.setTestFolder(testFolder);
		// Compares are prepared only once a result exists, so that their default test file follows
		// the new folder.
		if (getResult() != null) {
			prepareCompareTypes();
		}
	}

	@Override
	public void prepareCompareType(ResultCompare compare) {
		if (compare instanceof ServiceTestResultCompare) {
			Option testFile = (Option) compare.getOptions().get(ServiceTestResultCompare.KEY_OPTION_TEST_FILE);
			testFile.setDefaultValue(getResultFile());
		}
	}

	private File getResultFile() {
		// For a start test the pattern is ${service.test.service}.start.xml in the test folder;
		// doTest resolves the placeholder before writing.
		return new File(getTestFolder(), "${" + KEY_OPTION_SERVICE + "}." + getCommand() + ".xml");
	}

	@Override
	protected void createOptions() {
		StringOption service = new StringOption("Service", KEY_OPTION_SERVICE, 0);
		service.setRequired(true);
		addOption(KEY_OPTION_SERVICE, service);
		addOption(KEY_OPTION_SERVICE_TYPE, new StringOption("Service Type", KEY_OPTION_SERVICE_TYPE, "E2E xUML Service", 1));
		addOption(KEY_OPTION_HOST, new StringOption("Host", KEY_OPTION_HOST, "localhost", 2));
		IntegerOption port = new IntegerOption("Port", KEY_OPTION_PORT, 8080, 3);
		port.setMinValue(1);
		port.setMaxValue(65535);
		addOption(KEY_OPTION_PORT, port);
		addOption(KEY_OPTION_USERNAME, new StringOption("User", KEY_OPTION_USERNAME, 4));
		addOption(KEY_OPTION_PASSWORD, new StringOption("Password", KEY_OPTION_PASSWORD, 5));
		// -1 is both the default and the lowest allowed timeout; the value is only sent with a
		// stop command.
		IntegerOption timeout = new IntegerOption("Stop Timeout (seconds)", KEY_OPTION_STOP_TIMEOUT, -1, 6);
		timeout.setMinValue(-1);
		addOption(KEY_OPTION_STOP_TIMEOUT, timeout);

		String defaultName = "${" + KEY_OPTION_SERVICE + "}";
		getNameOption().addDependency(KEY_OPTION_SERVICE);
		getNameOption().setDependencyString(defaultName);
		getNameOption().setDefaultValue(defaultName);
	}
}
