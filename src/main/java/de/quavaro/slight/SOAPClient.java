/*
 * Builds a SOAP 1.1 RPC envelope from parallel name and value arrays, posts it over HTTP or HTTPS
 * and maps the answer back to Java objects by reflection. doRequest drives the exchange. write
 * turns each parameter into XML recursively: arrays become soapenc:Array elements with item
 * children, classes in TYPES become xsd text, and any other class becomes a struct of its
 * non-static, non-transient fields. read walks the first element of the answer and picks each Java
 * type from xsi:type or from the declared field type. TYPES and CLASSES are one mapping kept in
 * both directions, and a socket factory only affects connections opened after it is set.
 */
package de.quavaro.slight;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 client, RPC style with SOAP encoding. Parameters go out in the order given, each with
 * its xsi:type; a struct answer is filled into the class of the same name in the types package.
 */
public class SOAPClient {
	/**
	 * Envelope namespace; doRequest also uses it to find the Body and to recognise a Fault in the
	 * answer.
	 */
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * Encoding namespace; it carries both encodingStyle and the arrayType attribute that read uses
	 * for arrays.
	 */
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Namespace of the operation element (tns prefix), and the front part of the SOAPAction header
	 * value.
	 */
	private static final String NS = "urn:QUAVARO";
	/**
	 * Only these classes are written as plain text. The map is reversed into CLASSES, so each xsd
	 * name must stay unique or one class would replace another there.
	 */
	private static final Map<Class<?>, String> TYPES = Map.of(String.class, "string", Integer.class, "int",
			Long.class, "long", Boolean.class, "boolean", BigInteger.class, "integer", byte[].class, "base64Binary",
			Date.class, "dateTime");
	private static final Map<String, Class<?>> CLASSES = new HashMap<>();
	static {
		// Filled once at class load, so an xsd name in an answer resolves to the same class write
		// uses, e.g. int to Integer.
		TYPES.forEach((type, name) -> CLASSES.put(name, type));
	}

	private URL endpoint;
	private String typesPackage;
	/**
	 * Stays null unless set, and then connections keep their default factory, which the
	 * javax.net.ssl system properties configure.
	 */
	private SSLSocketFactory socketFactory;

	/**
	 * new URL throws MalformedURLException for a bad endpoint string. typesPackage is where struct
	 * classes in answers are looked up by their simple name.
	 */
	public SOAPClient(String endpoint, String typesPackage) throws MalformedURLException {
		this.endpoint = new URL(endpoint);
		this.typesPackage = typesPackage;
	}

	public void setEndpoint(URL endpoint) {
		this.endpoint = endpoint;
	}

	public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Sends the operation with the parameters names[i] = values[i] and returns the answer's value.
	 * A SOAP Fault throws an Exception with its faultstring, any other answer but 200 one with the
	 * HTTP status.
	 */
	public Object doRequest(String operation, String[] names, Object[] values) throws Exception {
		// The envelope declares the soapenv, xsi, xsd, soapenc and tns prefixes that write uses
		// inside xsi:type values. The operation name is inserted without escaping, so it must be a
		// valid XML name.
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:xsi=\"" + XSI
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"" + ENC
				+ "\" xmlns:tns=\"" + NS + "\" soapenv:encodingStyle=\"" + ENC + "\">"
				+ "<soapenv:Body><tns:" + operation + ">");
		// names and values are parallel arrays: values needs at least names.length entries, and
		// any values beyond that are not sent.
		for (int i = 0; i < names.length; i++)
			write(body, names[i], values[i]);
		body.append("</tns:").append(operation).append("></soapenv:Body></soapenv:Envelope>");

		HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
		// Only HTTPS connections receive the custom factory, and only when one was set.
		if (con instanceof HttpsURLConnection https && socketFactory != null)
			https.setSSLSocketFactory(socketFactory);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The header is quoted and joins namespace and operation, e.g. "urn:QUAVARO#getCAStatus"
		// for the operation getCAStatus.
		con.setRequestProperty("SOAPAction", "\"" + NS + "#" + operation + "\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and reads the status, which then selects the stream to
		// parse.
		int status = con.getResponseCode();
		Document answer = null;
		// For error statuses getInputStream throws, so the body is read from the error stream
		// instead.
		try (InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			answer = factory.newDocumentBuilder().parse(in);
		} catch (Exception ex) {
			// A parse error only propagates on 200. Otherwise it is dropped, for example for an
			// HTML 404 page or a null error stream, so the status exception below is thrown
			// instead.
			if (status == 200)
				throw ex;
		}
		// The reply is the first element inside the first soapenv:Body. A missing Body leaves
		// reply null, because firstChild accepts null.
		Element reply = answer == null ? null : firstChild(answer.getElementsByTagNameNS(ENV, "Body").item(0));
		// Fault is checked before the status, so a 500 answer that carries a Fault yields its
		// faultstring as the message rather than "HTTP status 500".
		if (reply != null && ENV.equals(reply.getNamespaceURI()) && "Fault".equals(reply.getLocalName()))
			throw new Exception(reply.getElementsByTagName("faultstring").item(0).getTextContent());
		// Reached for any other answer but 200 that has no Fault, including an empty or unparsable
		// body.
		if (status != 200)
			throw new Exception("HTTP status " + status + " from " + endpoint);
		// In RPC style the reply element wraps the return value. Only its first element child is
		// read, and an empty reply returns null.
		Element result = firstChild(reply);
		return result == null ? null : read(result, null);
	}

	/**
	 * Branch order matters: arrays are tested before TYPES, and byte[] is excluded from the array
	 * branch, so byte[] goes out as base64 text rather than as item elements.
	 */
	private void write(StringBuilder out, String name, Object value) throws IllegalAccessException {
		out.append('<').append(name);
		if (value == null) {
			// A null value becomes an empty element marked xsi:nil, which read turns back into
			// null.
			out.append(" xsi:nil=\"true\"/>");
			return;
		}
		if (value.getClass().isArray() && !(value instanceof byte[])) {
			int length = Array.getLength(value);
			// The type and length go in arrayType, e.g. a String[2] gives
			// soapenc:arrayType="xsd:string[2]", and every element is then written as an item.
			out.append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"")
					.append(typeName(value.getClass().getComponentType())).append('[').append(length).append("]\">");
			// Array.get boxes primitive elements, so the items of an int[] go out as Integer with
			// xsd:int.
			for (int i = 0; i < length; i++)
				write(out, "item", Array.get(value, i));
		} else if (TYPES.containsKey(value.getClass())) {
			out.append(" xsi:type=\"").append(typeName(value.getClass())).append("\">");
			// byte[] is sent as base64 and Date as Instant.toString, an ISO-8601 UTC instant;
			// every other simple value uses toString.
			String text = value instanceof byte[] bytes ? Base64.getEncoder().encodeToString(bytes)
					: value instanceof Date date ? date.toInstant().toString() : value.toString();
			// & must be replaced first, or the entities added for < and > would be escaped again;
			// e.g. a<b becomes a&lt;b.
			out.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		} else {
			// A struct takes tns plus its simple class name as its type. Each field becomes a
			// child element named after the Java field, so field names must match the server's
			// part names exactly.
			out.append(" xsi:type=\"").append(typeName(value.getClass())).append("\">");
			for (Field field : fields(value.getClass()).values())
				write(out, field.getName(), field.get(value));
		}
		out.append("</").append(name).append('>');
	}

	private static String typeName(Class<?> type) {
		// Simple classes map to xsd names. Any other class, including an array component such as
		// QUAVAROTypesValidDomain, maps to tns plus its simple name.
		return TYPES.containsKey(type) ? "xsd:" + TYPES.get(type) : "tns:" + type.getSimpleName();
	}

	/**
	 * The fields of a struct by name, looked up from the most derived class upward, so that a
	 * subclass field hides the superclass field of the same name.
	 */
	private static Map<String, Field> fields(Class<?> type) {
		// The LinkedHashMap keeps declaration order with the most derived class first, so write
		// sends a subclass's own fields before the inherited ones.
		Map<String, Field> fields = new LinkedHashMap<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Static and transient fields are skipped, so they are neither sent nor filled
				// from an answer.
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					// Lets the private fields of the type classes be read and written.
					field.setAccessible(true);
					// Subclasses are visited first, so putIfAbsent keeps the most derived field
					// when a name repeats.
					fields.putIfAbsent(field.getName(), field);
				}
			}
		}
		return fields;
	}

	/**
	 * expected is the declared field or component type, or null for the top-level answer, where
	 * xsi:type alone decides the type.
	 */
	private Object read(Element element, Class<?> expected) throws Exception {
		if ("true".equals(element.getAttributeNS(XSI, "nil")))
			return null;
		// localName strips the prefix, e.g. xsd:int gives int. A missing attribute gives an empty
		// string.
		String type = localName(element.getAttributeNS(XSI, "type"));
		if (expected == null)
			expected = javaType(type.equals("Array") ? localName(element.getAttributeNS(ENC, "arrayType")) : type);
		if (expected.isArray() && expected != byte[].class) {
			List<Element> items = new ArrayList<>();
			// Every element child counts as an item whatever its name. The length given in
			// arrayType is not compared with the number of items.
			for (Element item = firstChild(element); item != null; item = nextSibling(item))
				items.add(item);
			Object array = Array.newInstance(expected.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, read(items.get(i), expected.getComponentType()));
			return array;
		}
		// Text is taken and trimmed only for simple types; for structs it stays null and is not
		// used.
		String text = expected.isPrimitive() || TYPES.containsKey(expected) ? element.getTextContent().trim() : null;
		if (expected == String.class) {
			// Strings keep their untrimmed text, so whitespace around a value survives.
			return element.getTextContent();
		} else if (expected == Integer.class || expected == int.class) {
			// Boxed and primitive types share each branch because struct fields may be primitives,
			// as in QUAVAROTypesCAStatus.
			return Integer.valueOf(text);
		} else if (expected == Long.class || expected == long.class) {
			return Long.valueOf(text);
		} else if (expected == Boolean.class || expected == boolean.class) {
			// Only "true" or "1" give true; anything else, including "TRUE", gives false.
			return text.equals("true") || text.equals("1");
		} else if (expected == BigInteger.class) {
			return new BigInteger(text);
		} else if (expected == byte[].class) {
			// The MIME decoder ignores line breaks inside the base64 text, which the basic decoder
			// rejects.
			return Base64.getMimeDecoder().decode(text);
		} else if (expected == Date.class) {
			// OffsetDateTime.parse needs an offset such as Z or +01:00 in the text; without one it
			// throws DateTimeParseException.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		}
		// If xsi:type names a class in typesPackage that is assignable to the declared type, that
		// subclass is built instead. For example, a field declared as QUAVAROTypesValidDomain can
		// be filled as QUAVAROTypesExtendedDomain.
		Class<?> struct = expected;
		try {
			Class<?> named = Class.forName(typesPackage + "." + type);
			if (expected.isAssignableFrom(named))
				struct = named;
		} catch (ClassNotFoundException ex) {
			// the declared type stands
		}
		// A struct needs a no-argument constructor, which may be private; the type classes shown
		// declare none and get the implicit one.
		Constructor<?> constructor = struct.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object value = constructor.newInstance();
		Map<String, Field> fields = fields(struct);
		// Children are matched to fields by local name. Elements without a matching field are
		// skipped, so extra parts in an answer do not fail the call.
		for (Element child = firstChild(element); child != null; child = nextSibling(child)) {
			Field field = fields.get(child.getLocalName());
			if (field == null)
				continue;
			Object fieldValue = read(child, field.getType());
			// A nil child leaves a primitive field at its default, because setting null on a
			// primitive would throw. Object fields receive the null.
			if (fieldValue != null || !field.getType().isPrimitive())
				field.set(value, fieldValue);
		}
		try {
			// getMethod only finds a public init, which may be inherited, and it is called after
			// every field is set, e.g. QUAVAROTypesRequestParameters.init.
			Method init = struct.getMethod("init");
			init.invoke(value);
		} catch (NoSuchMethodException ex) {
			// no hook to run
		}
		return value;
	}

	/**
	 * The Java type of an xsi:type or soapenc:arrayType name: an array's component type comes
	 * first, as in xsd:base64Binary[2] for byte[][].
	 */
	private Class<?> javaType(String name) throws ClassNotFoundException {
		// Array suffixes are peeled from the right and wrapped back on, e.g. base64Binary[2] gives
		// byte[] and then byte[][].
		if (name.endsWith("]"))
			return javaType(name.substring(0, name.lastIndexOf('['))).arrayType();
		Class<?> simple = CLASSES.get(name);
		// Names not in CLASSES are loaded from typesPackage, so a struct's xsi:type must equal its
		// Java simple name.
		return simple != null ? simple : Class.forName(typesPackage + "." + name);
	}

	private static String localName(String qname) {
		// Without a colon, indexOf gives -1 and the whole string is kept, e.g. int stays int.
		return qname.substring(qname.indexOf(':') + 1);
	}

	private static Element firstChild(Node node) {
		// Skips text, comment and other non-element nodes. A null node, as for a missing Body,
		// gives null.
		Node child = node == null ? null : node.getFirstChild();
		while (child != null && !(child instanceof Element))
			child = child.getNextSibling();
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		// Like firstChild, but it starts after node, which must not be null.
		Node sibling = node.getNextSibling();
		while (sibling != null && !(sibling instanceof Element))
			sibling = sibling.getNextSibling();
		return (Element) sibling;
	}
}
