/*
 * Holds one named parameter of a frame and converts it to and from a XOM data element, whose type
 * attribute says how to read the content back. The constructors pick the type: null becomes null
 * type; strings, booleans and numbers become string type; any other Serializable becomes object
 * type holding Base64 of its serialized bytes; createStringListDataObject makes list type.
 * toElement writes the text or item children, fromElement reverses that, and deserialize rebuilds
 * object type through OBJECT_FILTER.
 */
package network.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

/**
 * One keyed parameter of a protocol frame. Strings, booleans and numbers travel as text, string
 * lists as item elements and other objects as Base64 of their Java serialization.
 */
public class DataObject {

	/**
	 * The values of the type attribute. fromElement treats any other value as text and keeps the
	 * element's content.
	 */
	private static final String TYPE_STRING = "string";
	private static final String TYPE_NULL = "null";
	private static final String TYPE_LIST = "list";
	private static final String TYPE_OBJECT = "object";
	/**
	 * The classes a frame's object may hold: the JDK's, JDOM's and this program's own.
	 */
	private static final ObjectInputFilter OBJECT_FILTER = ObjectInputFilter.Config.createFilter(
			"java.**;org.jdom.**;common.**;crawler.**;data.**;entity.**;execution.**;logging.**;messaging.**;"
			+ "network.**;pipeline.**;plgrid.**;programming.**;security.**;server.**;translation.**;ui.**;"
			+ "util.**;validation.**;web.**;!*");

	/**
	 * type decides which of value and list is in use: list is non-null only for list type, and
	 * value is null for the null and list types.
	 */
	private final String key;
	private final String type;
	private final String value;
	private final List<String> list;

	private DataObject(String key, String type, String value, List<String> list) {
		this.key = key;
		this.type = type;
		this.value = value;
		this.list = list;
	}

	public DataObject(String key, String value) {
		// A null string is sent as null type, so it comes back as null instead of an empty text.
		this(key, value == null ? TYPE_NULL : TYPE_STRING, value, null);
	}

	public DataObject(String key, long value) {
		this(key, TYPE_STRING, String.valueOf(value), null);
	}

	public DataObject(String key, boolean value) {
		this(key, TYPE_STRING, String.valueOf(value), null);
	}

	/**
	 * Strings, Booleans and Numbers become plain text, so deserialize returns them as a String:
	 * Integer 5 comes back as "5".
	 */
	public DataObject(String key, Serializable object) throws IOException {
		this.key = key;
		this.list = null;
		if (object == null) {
			type = TYPE_NULL;
			value = null;
		} else if (object instanceof String || object instanceof Boolean || object instanceof Number) {
			type = TYPE_STRING;
			value = object.toString();
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Throws NotSerializableException when the object or anything it references is not
			// Serializable.
			out.writeObject(object);
			out.close();
			type = TYPE_OBJECT;
			value = Base64.getEncoder().encodeToString(bytes.toByteArray());
		}
	}

	public static DataObject createStringListDataObject(String key, List<String> strings) {
		if (strings == null) {
			return new DataObject(key, TYPE_NULL, null, null);
		}
		// The list is copied, so later changes to the caller's list do not change the frame.
		return new DataObject(key, TYPE_LIST, null, new LinkedList<String>(strings));
	}

	public List<String> unwrapStringListDataObject() {
		// Null for every type except list.
		return list;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the serialized object (a Message, a FileCheck), or the text for plain values
	 */
	public Object deserialize() throws IOException, ClassNotFoundException {
		// Plain values come back as text and lists as the list; only object type is decoded.
		if (!TYPE_OBJECT.equals(type)) {
			return TYPE_LIST.equals(type) ? list : value;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)));
		// Set before readObject; a class that matches none of the filter's patterns makes
		// readObject throw InvalidClassException.
		in.setObjectInputFilter(OBJECT_FILTER);
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public Element toElement() {
		Element element = new Element("data");
		element.addAttribute(new Attribute("key", key));
		element.addAttribute(new Attribute("type", type));
		if (list != null) {
			for (String s : list) {
				Element item = new Element("item");
				// A null item gets a null type attribute, so fromElement can tell it apart from an
				// empty string.
				if (s == null) {
					item.addAttribute(new Attribute("type", TYPE_NULL));
				} else {
					item.appendChild(s);
				}
				element.appendChild(item);
			}
		} else if (value != null) {
			element.appendChild(value);
		}
		return element;
	}

	public static DataObject fromElement(Element element) {
		String key = element.getAttributeValue("key");
		String type = element.getAttributeValue("type");
		if (TYPE_NULL.equals(type)) {
			return new DataObject(key, TYPE_NULL, null, null);
		}
		if (TYPE_LIST.equals(type)) {
			List<String> items = new LinkedList<String>();
			Elements children = element.getChildElements("item");
			for (int i = 0; i < children.size(); i++) {
				Element item = children.get(i);
				items.add(TYPE_NULL.equals(item.getAttributeValue("type")) ? null : item.getValue());
			}
			return new DataObject(key, TYPE_LIST, null, items);
		}
		// An element without text gives an empty string here, not null.
		return new DataObject(key, type, element.getValue(), null);
	}
}
