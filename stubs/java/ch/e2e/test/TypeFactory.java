/*
 * Stand-in of the E2E regression test tool (the host program that loads this plug-in): the registered types.
 */
package ch.e2e.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The test and compare types that the plug-ins register in their resource {@value #REGISTRATION}:
 * <code>type.&lt;name&gt;=&lt;class&gt;</code> for each type, and <code>createActions</code>, a comma separated
 * list of their {@link TestCreateAction} classes.
 */
public class TypeFactory {

	public static final String REGISTRATION = "META-INF/e2e-test-types.properties";

	/**
	 * A registered type.
	 */
	public static class Type {

		private final String name;
		private final String className;

		Type(String name, String className) {
			this.name = name;
			this.className = className;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return a new test or compare of this type, which knows its type.
		 */
		public Object newInstance() throws ReflectiveOperationException {
			Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
			if (instance instanceof E2ETest) {
				((E2ETest) instance).setType(this);
			} else if (instance instanceof ResultCompare) {
				((ResultCompare) instance).setType(this);
			}
			return instance;
		}
	}

	private static TypeFactory instance;

	private final Map<String, Type> types = new LinkedHashMap<String, Type>();
	private final List<String> createActions = new ArrayList<String>();

	public static synchronized TypeFactory getInstance() {
		if (instance == null) {
			instance = new TypeFactory();
		}
		return instance;
	}

	private TypeFactory() {
		try {
			Enumeration<URL> registrations = TypeFactory.class.getClassLoader().getResources(REGISTRATION);
			while (registrations.hasMoreElements()) {
				Properties registration = new Properties();
				try (InputStream in = registrations.nextElement().openStream()) {
					registration.load(in);
				}
				for (String key : registration.stringPropertyNames()) {
					if (key.startsWith("type.")) {
						String name = key.substring("type.".length());
						types.put(name, new Type(name, registration.getProperty(key).trim()));
					}
				}
				for (String action : registration.getProperty("createActions", "").split(",")) {
					if (!action.trim().isEmpty()) {
						createActions.add(action.trim());
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read " + REGISTRATION, e);
		}
	}

	/**
	 * @throws IllegalArgumentException if no plug-in registers the type.
	 */
	public Type getType(String name) {
		Type type = types.get(name);
		if (type == null) {
			throw new IllegalArgumentException("Unknown test type '" + name + "'");
		}
		return type;
	}

	/**
	 * @return the class names of the registered {@link TestCreateAction}s.
	 */
	public List<String> getCreateActions() {
		return createActions;
	}
}
