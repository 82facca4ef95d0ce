/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XML element. Names, xmlns and attribute values are interned, so that the plug-in may compare them with
 * <code>==</code>.
 */
public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	public Element(String name, String cdata) {
		this(name);
		this.cdata = cdata;
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public String getName() {
		return name;
	}

	public String getXMLNS() {
		return getAttributeStaticStr("xmlns");
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	/** Host side: sets an attribute, or leaves it out where the value is null. */
	public void setAttribute(String attName, String value) {
		if (value != null) {
			attributes.put(attName.intern(), value.intern());
		}
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String childName) {
		for (Element child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public String getCData() {
		return cdata;
	}

	/** Host side: the parser sets the text of an element. */
	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((key, value) -> sb.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(escape(cdata));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
