/*
 * Wraps the JDK's DOM parser, XPath and transformer APIs in static helpers. Each parse overload
 * ends in a newly configured DocumentBuilder, so the flags of one call never affect another.
 */
package ch.e2e.dom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing, XPath evaluation and serialization of DOM documents.
 */
public class DomUtilities {

    public static Document parse(File file, boolean namespaceAware, boolean validating)
            throws IOException, ParserConfigurationException, SAXException {
        // This overload keeps comments in the document.
        return parse(file, namespaceAware, validating, false);
    }

    public static Document parse(File file, boolean namespaceAware, boolean validating, boolean ignoreComments)
            throws IOException, ParserConfigurationException, SAXException {
        // The stream opened here is closed by this try block when parsing ends, also when parsing
        // fails.
        try (InputStream in = new FileInputStream(file)) {
            return parse(in, namespaceAware, validating, ignoreComments);
        }
    }

    public static Document parse(InputStream in, boolean namespaceAware, boolean validating, boolean ignoreComments)
            throws IOException, ParserConfigurationException, SAXException {
        // This overload adds no close of its own, unlike the Reader overload; the File overload
        // closes the stream it opens.
        return newBuilder(namespaceAware, validating, ignoreComments).parse(in);
    }

    public static Document parse(Reader reader, boolean namespaceAware, boolean validating, boolean ignoreComments)
            throws IOException, ParserConfigurationException, SAXException {
        // The reader passed in is owned by this call and closed here after parsing, also on
        // failure.
        try (Reader in = reader) {
            return newBuilder(namespaceAware, validating, ignoreComments).parse(new InputSource(in));
        }
    }

    private static DocumentBuilder newBuilder(boolean namespaceAware, boolean validating, boolean ignoreComments)
            throws ParserConfigurationException {
        // A new factory per call keeps the namespace, validation and comment settings local to
        // this builder.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setIgnoringComments(ignoreComments);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // fails on fatal errors without printing them
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }

    /**
     * Evaluates an XPath expression on a node.
     *
     * @param returnType one of the {@link javax.xml.xpath.XPathConstants}.
     */
    public static Object evaluate(Node node, String xpath, QName returnType) throws XPathExpressionException {
        // A new XPath object is made on each call, so calls share no XPath state;
        // XPathConstants.STRING, for instance, yields the text value of the selection.
        return XPathFactory.getInstance().newXPath().evaluate(xpath, node, returnType);
    }

    public static void serialize(Writer writer, Document document, boolean indent) throws TransformerException {
        // An identity transformer copies the document unchanged; indent only switches the INDENT
        // output property, and the writer is left open.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(document), new StreamResult(writer));
    }
}
