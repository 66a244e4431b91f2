/*
 * Runs a group of request tests in parallel, as laid out in an XML threads definition file. The
 * options name one host and two endpoint kinds, "soap" and "control". Each kind has a protocol, a
 * port, an optional path and an optional header file. Further options give the directories for
 * requests, control files and logs. run builds a JUnit ActiveTestSuite from the definition the
 * first time it is needed: each <thread> becomes a sequential TestSuite, each nested <threads>
 * becomes another ActiveTestSuite, and each <test> becomes a ParallelRequestTest. countTestCases
 * parses the definition again, located through the owner's "source.folder" property, so it can
 * report a count before the run.
 */
package ch.e2e.builder.compiler.net;

import ch.e2e.dom.DomUtilities;
import ch.e2e.dom.XPathFactory;
import ch.e2e.test.E2ETest;
import ch.e2e.test.options.FileOption;
import ch.e2e.test.options.IntegerOption;
import ch.e2e.test.options.Option;
import ch.e2e.test.options.StringOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import junit.extensions.ActiveTestSuite;
import junit.framework.AssertionFailedError;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as a container: doTest is empty and all real work happens in the suite that run delegates
 * to, so every nested test reports into the same TestResult.
 */
public class ParallelRequestsTest extends E2ETest {

    /**
     * Each key is both the registry key passed to addOption and the name attribute that
     * readSources matches against.
     */
    public static final String KEY_OPTION_HOST = "service.parallel.url.host";
    private static final String KEY_OPTION_LOG_DIR = "service.parallel.log.dir";
    private static final String KEY_OPTION_CONTROL_URL_PROTOCOL = "service.parallel.url.control.protocol";
    private static final String KEY_OPTION_SOAP_URL_PROTOCOL = "service.parallel.url.soap.protocol";
    private static final String KEY_OPTION_CONTROL_PORT = "service.parallel.url.control.port";
    private static final String KEY_OPTION_SOAP_PORT = "service.parallel.url.soap.port";
    private static final String KEY_OPTION_CONTROL_URL_PATH = "service.parallel.url.control.path";
    private static final String KEY_OPTION_SOAP_URL_PATH = "service.parallel.url.soap.path";
    private static final String KEY_OPTION_CONTROL_HEADER_FILE = "service.parallel.url.control.header";
    private static final String KEY_OPTION_SOAP_HEADER_FILE = "service.parallel.url.soap.header";
    private static final String KEY_OPTION_DEFINITION_FILE = "service.parallel.definition";
    private static final String KEY_OPTION_REQUESTS_DIR = "service.parallel.request.dir";
    private static final String KEY_OPTION_CONTROL_DIR = "service.parallel.control.dir";

    /**
     * Built once per instance and then reused, so option values that change after the first call
     * to getTestSuite do not reach the existing tests.
     */
    private TestSuite suite = null;
    /**
     * Zero means the count has not been computed yet. A definition that yields zero tests
     * therefore gets parsed again on every call.
     */
    private int testCount = 0;

    @Override
    public void doTest() {
        // Do nothing. The tests get executed via run.
    }

    // implementation of the TestCase Interface
    public void run(final TestResult result) {
        // The instance is registered as a listener only while the suite runs and is removed
        // afterwards.
        result.addListener(this);
        try {
            getTestSuite().run(result);
        } catch (final Exception e) {
            // Any failure while building the suite, such as a missing definition file, is recorded
            // as an error of this test instead of being thrown to the caller.
            result.addError(this, e);
        }
        result.removeListener(this);
    }

    private TestSuite getTestSuite() throws Exception {
        if (suite == null) {
            // The definition file comes from the option value, unlike countTestCases, which
            // rebuilds the path from a folder property.
            suite = readDefinition((File) getOptionValue(KEY_OPTION_DEFINITION_FILE));
        }
        return suite;
    }

    @Override
    public String getRecommendedCompareType() {
        return null;
    }

    @Override
    public void readSources(final NodeList sources, final boolean inherited) {
        Option option;

        // Each source element carries name and value attributes. The name decides which option
        // type parses the raw string value.
        for (int i = 0, l = sources.getLength(); i < l; i++) {
            final Element source = (Element) sources.item(i);

            final String name = source.getAttribute("name");
            final String value = source.getAttribute("value");

            switch (name) {
                case KEY_OPTION_LOG_DIR:
                case KEY_OPTION_REQUESTS_DIR:
                case KEY_OPTION_CONTROL_DIR:
                case KEY_OPTION_DEFINITION_FILE:
                case KEY_OPTION_CONTROL_HEADER_FILE:
                case KEY_OPTION_SOAP_HEADER_FILE:
                    // Directory and file keys are parsed into File values.
                    option = initializeFileOption(name, value);
                    break;
                case KEY_OPTION_SOAP_PORT:
                case KEY_OPTION_CONTROL_PORT:
                    option = initializeIntegerOption(name, value);
                    break;
                default:
                    // Every other name, including the host, protocols and paths, is stored as a
                    // plain string.
                    option = initializeStringOption(name, value);
                    break;
            }
            if (option != null) {
                option.setInherited(inherited);
            }
        }
    }

    /**
     * Each of the three helpers looks up the option registered in createOptions, converts the raw
     * string with that option's createValue and stores the result. The cast holds only when the
     * key was registered with the matching option type.
     */
    private FileOption initializeFileOption(final String optionKey, final String value) {
        final FileOption fileOption = (FileOption) getOption(optionKey);
        fileOption.setValue(fileOption.createValue(value));

        return fileOption;
    }

    private StringOption initializeStringOption(final String optionKey, final String value) {
        final StringOption stringOption = (StringOption) getOption(optionKey);
        stringOption.setValue(stringOption.createValue(value));

        return stringOption;
    }

    private IntegerOption initializeIntegerOption(final String optionKey, final String value) {
        final IntegerOption portOption = (IntegerOption) getOption(optionKey);
        portOption.setValue(portOption.createValue(value));

        return portOption;
    }

    @Override
    protected void createOptions() {
        // The position counter fixes the display order of the options: host is 1, the control
        // options are 2 to 5, the SOAP options are 6 to 9, and the definition, request, control
        // and log entries are 10 to 13.
        int pos = 0;
        final StringOption controlHost = new StringOption("Host",
            KEY_OPTION_HOST, ++pos);
        controlHost.setRequired(true);
        addOption(KEY_OPTION_HOST, controlHost);

        // The protocol falls back to "http" when no source sets it.
        final StringOption controlUrlProtocol = new StringOption("Control URL Protocol",
            KEY_OPTION_CONTROL_URL_PROTOCOL, "http",
            ++pos);
        addOption(KEY_OPTION_CONTROL_URL_PROTOCOL, controlUrlProtocol);

        final IntegerOption controlPortOption = new IntegerOption("Control Port",
            KEY_OPTION_CONTROL_PORT, ++pos);
        // The allowed range is 1 to 65535, the valid TCP port numbers.
        controlPortOption.setMaxValue(65535);
        controlPortOption.setMinValue(1);
        controlPortOption.setRequired(true);
        addOption(KEY_OPTION_CONTROL_PORT, controlPortOption);

        final StringOption controlUrlPath = new StringOption("Control URL Path",
            KEY_OPTION_CONTROL_URL_PATH, ++pos);
        // The path may be left unset, and each <test> can override it through its path attribute.
        controlUrlPath.setRequired(false);
        addOption(KEY_OPTION_CONTROL_URL_PATH, controlUrlPath);

        // Header files are optional. A null value is passed to each test when none is configured.
        final FileOption controlHeaderFile = new FileOption("Control HTTP Header File", KEY_OPTION_CONTROL_HEADER_FILE, ++pos);
        addOption(KEY_OPTION_CONTROL_HEADER_FILE, controlHeaderFile);

        final StringOption soapUrlProtocol = new StringOption("SOAP URL Protocol",
            KEY_OPTION_SOAP_URL_PROTOCOL, "http",
            ++pos);
        addOption(KEY_OPTION_SOAP_URL_PROTOCOL, soapUrlProtocol);

        final IntegerOption soapPortOption = new IntegerOption("SOAP Port", KEY_OPTION_SOAP_PORT, ++pos);
        soapPortOption.setMaxValue(65535);
        soapPortOption.setMinValue(1);
        soapPortOption.setRequired(true);
        addOption(KEY_OPTION_SOAP_PORT, soapPortOption);

        final StringOption soapUrlPath = new StringOption("SOAP URL Path",
            KEY_OPTION_SOAP_URL_PATH, ++pos);
        soapUrlPath.setRequired(false);
        addOption(KEY_OPTION_SOAP_URL_PATH, soapUrlPath);

        final FileOption soapHeaderFile = new FileOption("SOAP HTTP Header File",
            KEY_OPTION_SOAP_HEADER_FILE, ++pos);
        addOption(KEY_OPTION_SOAP_HEADER_FILE, soapHeaderFile);

        // The default uses the ${source.folder} placeholder followed by a backslash and the file
        // name. fileName later keeps only the last path segment of this value.
        final FileOption requestFile = new FileOption("Threads Definition File",
            KEY_OPTION_DEFINITION_FILE,
            new File("${source.folder}\\ThreadDefinition.xml"),
            ++pos);
        requestFile.setRequired(true);
        requestFile.addFileExtension("xml", "Threads Definition (*.xml)");
        addOption(KEY_OPTION_DEFINITION_FILE, requestFile);

        final FileOption requestsDirectory = new FileOption("Request files",
            KEY_OPTION_REQUESTS_DIR, new File("${source.folder}"),
            ++pos);
        requestsDirectory.setRequired(true);
        // Marks the value as a directory rather than a file.
        requestsDirectory.setDirectory(true);
        addOption(KEY_OPTION_REQUESTS_DIR, requestsDirectory);

        final FileOption controlDirectory = new FileOption("Control files",
            KEY_OPTION_CONTROL_DIR, new File("${reference.folder}"),
            ++pos);
        controlDirectory.setRequired(true);
        controlDirectory.setDirectory(true);
        addOption(KEY_OPTION_CONTROL_DIR, controlDirectory);

        final FileOption logDir = new FileOption("Log Directory", KEY_OPTION_LOG_DIR,
            new File("${library.output.folder}"), ++pos);
        logDir.setRequired(true);
        logDir.setDirectory(true);
        addOption(KEY_OPTION_LOG_DIR, logDir);

    }

    /**
     * Builds the top-level parallel suite. First it collects the ignore lists from
     * threadsDefinition/options, then it walks threadsDefinition/threads. A null or nonexistent
     * file, or any parse or content error, ends in an Exception whose message names the file.
     */
    private ActiveTestSuite readDefinition(final File definitionFile) throws Exception {
        final ActiveTestSuite suite = new ActiveTestSuite("ParallelRequests");
        if (definitionFile != null && definitionFile.exists()) {
            try {
                final Document definitionXML = DomUtilities.parse(definitionFile, false, false, false);

                // These lists are filled once and then handed to every ParallelRequestTest, so all
                // tests share the same ignore rules.
                final List<String> ignoredElements = new ArrayList<>();
                final List<String> ignoredAttributes = new ArrayList<>();

                // Read options, e.g. ignoredAttributes
                final XPathFactory xpathFactory = XPathFactory.getInstance();
                final XPath xpath = xpathFactory.newXPath();
                final NodeList optionNodeList = (NodeList) xpath.evaluate("threadsDefinition/options", definitionXML, XPathConstants.NODESET);
                // The options are read only when exactly one options element exists; otherwise
                // both lists stay empty. Child nodes include whitespace text nodes, which the name
                // checks below skip. Names match ignoring case.
                if (optionNodeList.getLength() == 1) {
                    final NodeList optionNodes = optionNodeList.item(0).getChildNodes();
                    for (int i = 0; i < optionNodes.getLength(); i++) {
                        final Node optionNode = optionNodes.item(i);
                        if ("ignoreElement".equalsIgnoreCase(optionNode.getNodeName())) {
                            // An ignore entry without a value attribute raises a
                            // NullPointerException, which the catch below turns into a
                            // configuration error.
                            ignoredElements.add(optionNode.getAttributes().getNamedItem("value").getNodeValue());
                        } else if ("ignoreAttribute".equalsIgnoreCase(optionNode.getNodeName())) {
                            ignoredAttributes.add(optionNode.getAttributes().getNamedItem("value").getNodeValue());
                        }
                    }
                }

                final NodeList threadsNodeList = (NodeList) xpath.evaluate("threadsDefinition/threads", definitionXML, XPathConstants.NODESET);
                // When there is not exactly one threads element, the suite stays empty and
                // countTestCases counts zero tests.
                if (threadsNodeList.getLength() == 1) {
                    readThreads(suite, threadsNodeList.item(0), ignoredAttributes, ignoredElements);
                }
            } catch (final Exception | AssertionFailedError ex) {
                throw new Exception("ParallelRequests configuration problem with file " + definitionFile + ": " + ex.getMessage()); //$NON-NLS-1$
            }
        } else {
            // Covers both a null option value and a path that does not exist.
            throw new Exception("ParallelRequests configuration problem: File is missing: " + definitionFile); //$NON-NLS-1$
        }
        return suite;
    }

    /**
     * Each <thread> child becomes its own sequential suite inside the parallel parent. Threads
     * therefore run at the same time, while the tests within one thread run in order. Element
     * names here match case-sensitively.
     */
    private void readThreads(final ActiveTestSuite currentSuite, final Node node, final Collection<String> ignoredAttributes, final Collection<String> ignoredElements) {
        final NodeList threadNodes = node.getChildNodes();

        for (int i = 0; i < threadNodes.getLength(); i++) {
            final Node threadNode = threadNodes.item(i);
            if ("thread".equals(threadNode.getNodeName())) {
                final TestSuite testSuite = new TestSuite();
                currentSuite.addTest(testSuite);
                readThread(testSuite, threadNode, ignoredAttributes, ignoredElements);
            }
        }
    }

    /**
     * Children are handled in document order. For example, a thread holding test A, then a threads
     * block with threads B and C, then test D runs A first, then B and C in parallel, and D only
     * after both finish.
     */
    private void readThread(final TestSuite threadSuite, final Node threadNode,
                            final Collection<String> ignoredAttributes, final Collection<String> ignoredElements) {

        final NodeList testNodes = threadNode.getChildNodes();
        for (int i = 0; i < testNodes.getLength(); i++) {
            final Node node = testNodes.item(i);
            if (node.getNodeName().equals("threads")) {
                final ActiveTestSuite activeTestSuite = new ActiveTestSuite();
                threadSuite.addTest(activeTestSuite);
                readThreads(activeTestSuite, node, ignoredAttributes, ignoredElements);
            } else if (node.getNodeName().equals("test")) {
                readTest(threadSuite, node, ignoredAttributes, ignoredElements);
            }
        }

    }

    /**
     * Builds one request test. The url attribute chooses which option set supplies the protocol,
     * port, path and header. The name attribute also gives the request file, name plus ".xml".
     */
    private void readTest(final TestSuite threadSuite, final Node testNode,
                          final Collection<String> ignoredAttributes, final Collection<String> ignoredElements) {
        // defaults
        String protocol = "http";
        // These defaults survive only on the unknown-url branch, and that branch fails before any
        // test is created.
        Integer port = 0;
        String path = "";
        File header = null;

        final NamedNodeMap attributes = testNode.getAttributes();

        final Node methodNode = attributes.getNamedItem("method");
        String method = "POST";
        if (methodNode != null) {
            method = methodNode.getNodeValue();
        }

        // A missing name or url attribute raises a NullPointerException, which readDefinition
        // reports as a configuration problem.
        final String requestName = attributes.getNamedItem("name").getNodeValue();

        final String urlType = attributes.getNamedItem("url").getNodeValue();
        // defaults are overwritten via current E2ETest instance
        switch (urlType) {
            case "soap":
                protocol = (String) getOptionValue(KEY_OPTION_SOAP_URL_PROTOCOL);
                port = (Integer) getOptionValue(KEY_OPTION_SOAP_PORT);
                path = (String) getOptionValue(KEY_OPTION_SOAP_URL_PATH);
                header = (File) getOptionValue(KEY_OPTION_SOAP_HEADER_FILE);
                break;
            case "control":
                protocol = (String) getOptionValue(KEY_OPTION_CONTROL_URL_PROTOCOL);
                port = (Integer) getOptionValue(KEY_OPTION_CONTROL_PORT);
                path = (String) getOptionValue(KEY_OPTION_CONTROL_URL_PATH);
                header = (File) getOptionValue(KEY_OPTION_CONTROL_HEADER_FILE);
                break;
            default:
                // fail throws AssertionFailedError, so no test is added for this node and the
                // whole definition is rejected.
                fail("Attribute url of <thread><test> must be \"soap\" or \"control\" but is \"" + urlType + "\".");
                break;
        }
        // optional path overwrite
        final Node pathNode = attributes.getNamedItem("path");
        // A path attribute always replaces the configured path, even when its value is empty.
        if (pathNode != null) {
            path = pathNode.getNodeValue();
        }

        // Create new test
        final ParallelRequestTest test = new ParallelRequestTest(requestName, method, protocol,
            (String) getOptionValue(KEY_OPTION_HOST), port, path, requestName + ".xml",
            (File) getOptionValue(KEY_OPTION_REQUESTS_DIR),
            (File) getOptionValue(KEY_OPTION_CONTROL_DIR),
            (File) getOptionValue(KEY_OPTION_LOG_DIR),
            ignoredAttributes, ignoredElements, header);

        // The xpath attribute is read only when variable is present; otherwise it is ignored.
        final Node variableNode = attributes.getNamedItem("variable");
        if (variableNode != null) {
            test.setVariable(variableNode.getNodeValue());
            // init optional xpath if variable is set
            final Node xpathNode = attributes.getNamedItem("xpath");
            if (xpathNode != null) {
                test.setVariableXPath(xpathNode.getNodeValue());
            }
        }
        threadSuite.addTest(test);
    }

    @Override
    public int countTestCases() {
        // Runs only while no nonzero count is cached.
        if (testCount == 0) {
            // With a definition option of C:\work\defs\Threads.xml, fileName returns Threads.xml,
            // which is then resolved against the source.folder property. If that property is
            // absent, the parent is null and only the bare file name is used.
            final File definitionFile = new File(dirPath(), fileName());
            try {
                // Builds a complete, separate suite just to count its leaf tests. That suite is
                // not kept for the run.
                testCount = readDefinition(definitionFile).countTestCases();
            } catch (final Exception e) {
                // On any failure the count is 1, which matches the single error that run records
                // in that case.
                testCount = 1;
            }
        }
        return testCount;
    }

    private String dirPath() {
        final Map<String, String> properties = getOwner().getParent().getProperties();
        return properties.get("source.folder");
    }

    private String fileName() {
        final FileOption fileOption = (FileOption) getOptions().get(KEY_OPTION_DEFINITION_FILE);
        final String absolutePath = ((File) fileOption.getValue()).getAbsolutePath();
        // The separator is quoted because on Windows it is a backslash, which String.split would
        // otherwise read as a regex escape.
        final String pattern = Pattern.quote(File.separator);
        final String[] split = absolutePath.split(pattern);
        return split[split.length - 1];
    }
}
