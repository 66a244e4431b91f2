/*
 * Sends a repository file as the body of an HTTP POST to a Bridge's /deploy endpoint, with Basic
 * authentication when a user is set, and saves the response body as the result file. The result
 * file name is a pattern in the test folder with a ${...} placeholder for the repository option.
 * doTest resolves that placeholder against the run properties before writing. prepareCompareType
 * hands the unresolved pattern to a DeployResultCompare as the default of its test file.
 */
package ch.e2e.builder.compiler.build;

import ch.e2e.builder.compiler.build.test.DeployResultCompare;
import ch.e2e.test.E2ETest;
import ch.e2e.test.ResultCompare;
import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.IntegerOption;
import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;
import ch.e2e.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

/**
 * Deploys a repository to an E2E Bridge and keeps the Bridge's answer (an error list) in a result file, which the
 * {@link DeployResultCompare} checks.
 */
public class DeployTest extends E2ETest
{
	public final static String KEY_TEST_TYPE_NAME = "DeployRepository";
	public final static String KEY_OPTION_FILE = "repository.deploy.file";
	public final static String KEY_OPTION_HOST = "repository.deploy.url.host";
	public final static String KEY_OPTION_PORT = "repository.deploy.url.port";
	public final static String KEY_OPTION_USER = "repository.deploy.auth.user";
	public final static String KEY_OPTION_PASSWORD = "repository.deploy.auth.password";

	public void doTest() throws Exception
	{
		File repository = (File) getOptionValue(KEY_OPTION_FILE);
		assertTrue("Repository " + repository.getAbsolutePath() + " does not exist.", repository.isFile());

		String url = "http://" + getOptionValue(KEY_OPTION_HOST) + ":" + getOptionValue(KEY_OPTION_PORT) + "/deploy?file="
				+ URLEncoder.encode(repository.getName(), StandardCharsets.UTF_8);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		String user = (String) getOptionValue(KEY_OPTION_USER);
		// Credentials are sent only when a user is set, and a missing password becomes empty; user
		// admin with password secret gives the header Basic YWRtaW46c2VjcmV0.
		if (user != null)
		{
			String password = (String) getOptionValue(KEY_OPTION_PASSWORD);
			String credentials = user + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}

		// The path from getResultFile still holds the ${...} placeholder, so it is resolved here;
		// the parent folder is created so the copy below does not fail on a missing folder.
		File resultFile = new File(StringTools.replaceProperties(getResultFile().getPath(), getRunProperties()));
		resultFile.getParentFile().mkdirs();
		try
		{
			// The body must be written and its stream closed before getInputStream, which
			// completes the request and reads the answer; REPLACE_EXISTING lets a rerun overwrite
			// an earlier answer.
			try (OutputStream out = connection.getOutputStream())
			{
				Files.copy(repository.toPath(), out);
			}
			try (InputStream in = connection.getInputStream())
			{
				Files.copy(in, resultFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		catch (IOException e)
		{
			// Any I/O failure, such as a refused connection, becomes a test failure that names the
			// URL and the exception.
			fail("Could not deploy to the E2E Bridge at " + url + ": " + e);
		}
	}

	public String getRecommendedCompareType()
	{
		return "DeployResultCompare";
	}

	/**
	 * The Bridge's answer is kept in the test folder.
	 */
	public void setTestFolder(File testFolder)
	{
		super.setTestFolder(testFolder);

		// Compares are prepared only once a result exists; after a folder change their default
		// test file must point into the new folder.
		if (getResult() != null)
		{
			prepareCompareTypes();
		}
	}

	public void prepareCompareType(ResultCompare compare)
	{
		if (compare instanceof DeployResultCompare)
		{
			Option testFile = (Option) compare.getOptions().get(DeployResultCompare.KEY_OPTION_TEST_FILE);
			testFile.setDefaultValue(getResultFile());
		}
	}

	private File getResultFile()
	{
		return new File(getTestFolder(), "${" + KEY_OPTION_FILE + ".name}.deploy.xml");
	}

	protected void createOptions()
	{
		FileOption repository = new FileOption("Repository", KEY_OPTION_FILE, 0);
		repository.setRequired(true);
		repository.setDirectory(false);
		repository.addFileExtension("rep", "E2E Bridge Repository");
		repository.addFileExtension("jar", "Java repository");
		repository.addFileExtension("zip", "Node.js repository");
		addOption(KEY_OPTION_FILE, repository);

		addOption(KEY_OPTION_HOST, new StringOption("Host", KEY_OPTION_HOST, "localhost", 1));

		// Ports are limited to the TCP range 1 to 65535, with 8080 as the default.
		IntegerOption port = new IntegerOption("Port", KEY_OPTION_PORT, 8080, 2);
		port.setMinValue(1);
		port.setMaxValue(65535);
		addOption(KEY_OPTION_PORT, port);

		addOption(KEY_OPTION_USER, new StringOption("User", KEY_OPTION_USER, 3));
		addOption(KEY_OPTION_PASSWORD, new StringOption("Password", KEY_OPTION_PASSWORD, 4));

		String defaultName = "Deploy ${" + KEY_OPTION_FILE + ".name}";
		getNameOption().addDependency(KEY_OPTION_FILE);
		getNameOption().setDependencyString(defaultName);
		getNameOption().setDefaultValue(defaultName);
	}
}
