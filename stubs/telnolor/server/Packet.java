/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.server;

import java.io.StringReader;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

/** A stanza as it passes through the server: its element and the connection it came through. */
public class Packet {

	private final Element element;
	private JID packetFrom;

	public Packet(Element element) {
		this.element = element;
	}

	/** Host side: parses a stanza that arrived through the connection packetFrom. */
	public static Packet packetInstance(String xml, JID packetFrom) {
		try {
			org.w3c.dom.Element dom = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
			Packet packet = new Packet(toElement(dom));
			packet.packetFrom = packetFrom;
			return packet;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Not a stanza: " + xml, ex);
		}
	}

	private static Element toElement(org.w3c.dom.Element dom) {
		NamedNodeMap atts = dom.getAttributes();
		Element elem = new Element(dom.getTagName());
		for (int i = 0; i < atts.getLength(); i++) {
			elem.setAttribute(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
		}
		StringBuilder cdata = new StringBuilder();
		for (Node node = dom.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof org.w3c.dom.Element) {
				elem.addChild(toElement((org.w3c.dom.Element) node));
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				cdata.append(node.getNodeValue());
			}
		}
		if (cdata.length() > 0) {
			elem.setCData(cdata.toString());
		}
		return elem;
	}

	public Element getElement() {
		return element;
	}

	public String getElemName() {
		return element.getName();
	}

	public StanzaType getType() {
		String type = element.getAttributeStaticStr("type");
		for (StanzaType stanzaType : StanzaType.values()) {
			if (stanzaType.name().equals(type)) {
				return stanzaType;
			}
		}
		return null;
	}

	public JID getStanzaFrom() {
		return JID.jidInstanceNS(element.getAttributeStaticStr("from"));
	}

	public JID getStanzaTo() {
		return JID.jidInstanceNS(element.getAttributeStaticStr("to"));
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public String getAttributeStaticStr(String name) {
		return element.getAttributeStaticStr(name);
	}

	public String getAttributeStaticStr(String[] path, String name) {
		Element child = findChild(path);
		return child == null ? null : child.getAttributeStaticStr(name);
	}

	public String getElemCDataStaticStr(String[] path) {
		Element child = findChild(path);
		return child == null ? null : child.getCData();
	}

	public boolean isXMLNSStaticStr(String[] path, String xmlns) {
		Element child = findChild(path);
		return child != null && Objects.equals(child.getXMLNS(), xmlns);
	}

	/** The element at path, whose first name is this stanza's own. */
	private Element findChild(String[] path) {
		Element elem = path[0].equals(getElemName()) ? element : null;
		for (int i = 1; i < path.length && elem != null; i++) {
			elem = elem.getChild(path[i]);
		}
		return elem;
	}

	public Packet okResult(Element child, int levels) {
		Element reply = replyElement("result");
		if (child != null) {
			reply.addChild(child);
		}
		return new Packet(reply);
	}

	/** Host side: a stanza of the given type back to this one's sender, with its id. */
	public Element replyElement(String type) {
		Element reply = new Element(getElemName(), new String[]{"type"}, new String[]{type});
		reply.setAttribute("id", getAttributeStaticStr("id"));
		reply.setAttribute("from", getAttributeStaticStr("to"));
		reply.setAttribute("to", getAttributeStaticStr("from"));
		return reply;
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
