/*
 * Keeps one shared wrapper, built when the class loads, around a JAXP XPath factory that is looked
 * up by class name for the DOM object model; callers call getInstance, then newXPath for each
 * XPath they need.
 */
package ch.e2e.dom;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactoryConfigurationException;

/**
 * Factory to create XPath Instances.
 * Currently uses net.sf.saxon.xpath.XPathFactoryImpl as implementation.
 */
public class XPathFactory {
    private static XPathFactory ourInstance = new XPathFactory();

    public static XPathFactory getInstance() {
        return ourInstance;
    }

    private javax.xml.xpath.XPathFactory factory;

    private XPathFactory() {
        try {
            // The named implementation class is looked up through the system class loader.
            this.factory = javax.xml.xpath.XPathFactory
                    .newInstance(
                            XPathConstants.DOM_OBJECT_MODEL,
                            "net.sf.saxon.xpath.XPathFactoryImpl",
                            ClassLoader.getSystemClassLoader()
                    );
        } catch (XPathFactoryConfigurationException e) {
            // On configuration failure the stack trace is printed and factory stays null.
            e.printStackTrace();
        }
    }

    public XPath newXPath() {
        return factory.newXPath();
    }

}
