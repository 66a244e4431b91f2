/*
 * Plain stand-in of the E2E Builder compiler (a host program that cannot be had here): see README.md.
 */
package ch.e2e.builder.compiler.build.process;

import ch.e2e.builder.base.error.AbstractBuilderError;
import ch.e2e.builder.base.error.AbstractErrorHandler;
import ch.e2e.builder.base.error.BuilderFatalError;
import ch.e2e.builder.compiler.document.UmlDocument;
import ch.e2e.dom.DomUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a task of the compiler on a UML document. A deployment is each element whose local name is
 * <code>Component</code> and that has a name; its repository holds an entry <code>&lt;name&gt;.xml</code> for each
 * element with a name inside it.
 * <ul>
 * <li><code>Xmi2Descriptor_Task</code> writes the work data: the descriptor, <code>&lt;id&gt;.tabfiles</code>,
 * <code>&lt;id&gt;.bxmi</code> and <code>errorlog/&lt;id&gt;.errors</code>.</li>
 * <li><code>Repository_Task</code> builds the repository of the compilable object.</li>
 * <li><code>Clean_All_Task</code> deletes the work data.</li>
 * </ul>
 */
public class CompileProcess {

	private final UmlDocument document;
	private final String compilableObjectName;
	private final Map<String, File> repositoryOutputFiles = new HashMap<String, File>();

	public CompileProcess(UmlDocument document) {
		this(document, null);
	}

	public CompileProcess(UmlDocument document, String compilableObjectName) {
		this.document = document;
		this.compilableObjectName = compilableObjectName;
	}

	public void setRepositoryOutputFile(String compilableObjectName, File repository) {
		repositoryOutputFiles.put(compilableObjectName, repository);
	}

	public void run(String task) {
		try {
			switch (task) {
			case "Clean_All_Task":
				delete(document.getDocumentWorkingFolder());
				break;
			case "Xmi2Descriptor_Task":
				xmi2Descriptor();
				break;
			case "Repository_Task":
				repository();
				break;
			default:
				throw new IllegalArgumentException("Unknown task " + task);
			}
		} catch (IOException e) {
			document.getErrorHandler().addFatalError(new BuilderFatalError("IO_ERROR", parameters("message", e.toString())));
		}
	}

	private void xmi2Descriptor() throws IOException {
		File folder = document.getDocumentWorkingFolder();
		String id = document.getUniqueId();
		AbstractErrorHandler errors = document.getEXMIErrorHandler();
		if (!document.getFile().isFile()) {
			errors.addFatalError(parseError("no such file"));
			return;
		}
		Document xmi = load(errors);
		if (xmi == null) {
			document.getDescriptorFile().delete();
		} else {
			Document descriptor = newDocument("descriptor");
			Document tabfiles = newDocument("tabfiles");
			tabfiles.getDocumentElement().setAttribute("document", id);
			List<String> names = new ArrayList<String>();
			for (Element component : components(xmi)) {
				String name = component.getAttribute("name");
				if (names.contains(name)) {
					errors.addError(error("DUPLICATE_DEPLOYMENT", parameters("deployment", name, "document", document.getName())));
					continue;
				}
				names.add(name);
				append(descriptor.getDocumentElement(), "deployment", "name", name);
				Element deployment = append(tabfiles.getDocumentElement(), "deployment", "name", name);
				for (String entry : entries(component).keySet()) {
					append(deployment, "entry", "name", entry);
				}
			}
			write(descriptor, document.getDescriptorFile());
			write(tabfiles, new File(folder, id + ".tabfiles"));
			write(xmi, new File(folder, id + ".bxmi"));
		}

		Document errorlog = newDocument("errors");
		for (AbstractBuilderError error : errors.getErrors()) {
			appendError(errorlog, error);
		}
		for (AbstractBuilderError error : errors.getFatalErrors()) {
			appendError(errorlog, error);
		}
		write(errorlog, new File(new File(folder, "errorlog"), id + ".errors"));
	}

	private void repository() throws IOException {
		Document xmi = load(document.getErrorHandler());
		if (xmi == null) {
			return;
		}
		Element component = null;
		for (Element candidate : components(xmi)) {
			if (candidate.getAttribute("name").equals(compilableObjectName) && component == null) {
				component = candidate;
			}
		}
		int errorCount = document.getErrorHandler().getErrorCount();
		Map<String, Element> entries = entries(component);
		if (document.getErrorHandler().getErrorCount() > errorCount) {
			return;
		}
		File repository = repositoryOutputFiles.get(compilableObjectName);
		if (repository == null) {
			repository = new File(document.getSettings().getRepositoryFolder(), compilableObjectName + ".rep");
		}
		repository.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(repository))) {
			for (Map.Entry<String, Element> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(serialize(entry.getValue()).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	/**
	 * @return the parsed document, or null after a fatal error on the handler.
	 */
	private Document load(AbstractErrorHandler errors) {
		try {
			return document.load();
		} catch (Exception e) {
			errors.addFatalError(parseError(String.valueOf(e.getMessage())));
			return null;
		}
	}

	private BuilderFatalError parseError(String message) {
		return new BuilderFatalError("XMI_PARSE_ERROR", parameters("document", document.getName(), "message", message));
	}

	private static List<Element> components(Document xmi) {
		List<Element> components = new ArrayList<Element>();
		NodeList elements = xmi.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String localName = element.getNodeName().substring(element.getNodeName().indexOf(':') + 1);
			if (localName.equals("Component") && element.hasAttribute("name")) {
				components.add(element);
			}
		}
		return components;
	}

	/**
	 * @return the repository entries of the component by name; while a repository is built, an entry twice is
	 *         reported on the document's error handler.
	 */
	private Map<String, Element> entries(Element component) {
		Map<String, Element> entries = new LinkedHashMap<String, Element>();
		NodeList elements = component.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("name")) {
				String entry = element.getAttribute("name") + ".xml";
				if (entries.put(entry, element) != null && compilableObjectName != null) {
					document.getErrorHandler().addError(error("DUPLICATE_ENTRY", parameters("entry", entry, "deployment", component.getAttribute("name"))));
				}
			}
		}
		return entries;
	}

	private static Map<String, String> parameters(String... keysAndValues) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	private static AbstractBuilderError error(String code, Map<String, String> parameters) {
		return new AbstractBuilderError(code, parameters) {
		};
	}

	private static void appendError(Document errorlog, AbstractBuilderError error) {
		Element element = append(errorlog.getDocumentElement(), "error", "code", error.getCode());
		for (Map.Entry<String, String> parameter : error.getParameter().entrySet()) {
			element.setAttribute(parameter.getKey(), parameter.getValue());
		}
	}

	private static Element append(Element parent, String name, String attribute, String value) {
		Element element = parent.getOwnerDocument().createElement(name);
		element.setAttribute(attribute, value);
		parent.appendChild(element);
		return element;
	}

	private static Document newDocument(String root) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(document.createElement(root));
			return document;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String serialize(Element element) throws IOException {
		try {
			StringWriter writer = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void write(Document xml, File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			DomUtilities.serialize(writer, xml, true);
		} catch (javax.xml.transform.TransformerException e) {
			throw new IOException(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
