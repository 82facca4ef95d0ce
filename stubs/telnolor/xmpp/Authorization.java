/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.xmpp;

import telnolor.server.Packet;
import telnolor.xml.Element;

/** Stanza errors: condition, error type and legacy code. */
public enum Authorization {
	BAD_REQUEST("bad-request", "modify", 400),
	NOT_AUTHORIZED("not-authorized", "auth", 401),
	FORBIDDEN("forbidden", "auth", 403),
	NOT_ALLOWED("not-allowed", "cancel", 405),
	PAYMENT_REQUIRED("payment-required", "auth", 402),
	POLICY_VIOLATION("policy-violation", "modify", 400),
	RESOURCE_CONSTRAINT("resource-constraint", "wait", 500),
	SUBSCRIPTION_REQUIRED("subscription-required", "auth", 407),
	INTERNAL_SERVER_ERROR("internal-server-error", "wait", 500),
	FEATURE_NOT_IMPLEMENTED("feature-not-implemented", "cancel", 501),
	ITEM_NOT_FOUND("item-not-found", "cancel", 404);

	private static final String XMLNS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	private final String condition;
	private final String errorType;
	private final int errorCode;

	Authorization(String condition, String errorType, int errorCode) {
		this.condition = condition;
		this.errorType = errorType;
		this.errorCode = errorCode;
	}

	public String getCondition() {
		return condition;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** An error reply to the packet's sender, holding the condition and the text. */
	public Packet getResponseMessage(Packet packet, String text, boolean includeOriginalXML)
			throws PacketErrorTypeException {
		if (packet.getType() == StanzaType.error) {
			throw new PacketErrorTypeException("The packet is an error already: " + packet);
		}
		Element reply = packet.replyElement("error");
		if (includeOriginalXML) {
			packet.getElement().getChildren().forEach(reply::addChild);
		}
		Element error = new Element("error", new String[]{"type", "code"},
									new String[]{errorType, String.valueOf(errorCode)});
		error.addChild(new Element(condition, new String[]{"xmlns"}, new String[]{XMLNS}));
		if (text != null) {
			Element textEl = new Element("text", text);
			textEl.setAttribute("xmlns", XMLNS);
			error.addChild(textEl);
		}
		reply.addChild(error);
		return new Packet(reply);
	}
}
