/*
 * Holds one audit record as a flat map of field names to strings. This map is also its XML form:
 * an entry element with one child per field, named by the key and holding the value as text.
 * Builder fills the map, starting with a random UUID id and the current time as when, and it skips
 * null values. The result is wrapped in an Entry or packed into an iq append stanza. fromElement
 * reverses this for received stanzas, and the getters parse the stored strings back into JIDs and
 * dates on each call.
 */
package telnolor.auditlog;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import telnolor.server.Iq;
import telnolor.server.Packet;
import telnolor.util.datetime.TimestampHelper;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

public class Entry {

    private static final TimestampHelper TIMESTAMP_HELPER = new TimestampHelper();

    /**
     * Returns null for null input, for a name other than entry, or for an entry with no children,
     * so callers can skip such elements.
     */
    public static Entry fromElement(Element elem) {
        if (elem == null || !("entry".equals(elem.getName()))) {
            return null;
        }

        Entry entry = new Entry();
        entry.fillFromElement(elem);

        if (entry.values.isEmpty()) {
            return null;
        }

        return entry;
    }

    /**
     * Child order follows HashMap iteration, so field order in the XML is not fixed.
     */
    private static Element toElement(Map<String, String> values) {
        Element elem = new Element("entry");
        for (Map.Entry<String, String> e : values.entrySet()) {
            elem.addChild(new Element(e.getKey(), e.getValue()));
        }
        return elem;
    }

    private final Map<String, String> values;

    private Entry() {
        this(new HashMap<String, String>());
    }

    private Entry(Map<String, String> values) {
        this.values = values;
    }

    public String getId() {
        return values.get("id");
    }

    public String getSessionId() {
        return values.get("sessionId");
    }

    public JID getConnectionId() {
        return JID.jidInstanceNS(values.get("connectionId"));
    }

    /**
     * Splits the resource of the connection id on underscores and returns the third piece; for a
     * resource a_b_c_d that is c. A resource with fewer than three pieces makes parts[2] throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getClientIP() {
        return Optional.ofNullable(getConnectionId())
                .map(JID::getResource)
                .map(r -> r.split("_"))
                .map(parts -> parts[2])
                .orElse(null);
    }

    public String getClusterNode() {
        return values.get("clusterNode");
    }

    /**
     * Returns null when no user field is stored.
     */
    public String getDomain() {
        return Optional.ofNullable(getUserJID()).map(jid -> jid.getDomain())
                .orElse(null);
    }

    public JID getUserJID() {
        return Optional.ofNullable(values.get("user")).map(JID::jidInstanceNS)
                .orElse(null);
    }

    /**
     * A parse failure is rethrown unchecked with the raw stored value in the message.
     */
    public Date getWhen() {
        String strWhen = values.get("when");
        try {
            return TIMESTAMP_HELPER.parseTimestamp(strWhen);
        } catch (ParseException ex) {
            throw new RuntimeException("Could not parse 'when' value = " + strWhen, ex);
        }
    }

    public String getType() {
        return values.get("type");
    }

    public String getSubtype() {
        return values.get("subtype");
    }

    public String getStanzaId() {
        return values.get("stanzaId");
    }

    public String getConversationId() {
        return values.get("conversationId");
    }

    public String getErrorCondition() {
        return values.get("errorCondition");
    }

    public String getErrorMessage() {
        return values.get("errorMessage");
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Element toElement() {
        return toElement(values);
    }

    /**
     * A later child with the same name overwrites an earlier one. A childless element leaves the
     * map empty, which fromElement treats as no entry.
     */
    private void fillFromElement(Element elem) {
        List<Element> children = elem.getChildren();
        if (children != null) {
            for (Element e : children) {
                values.put(e.getName(), e.getCData());
            }
        }
    }

    public static class Builder {

        private final Map<String, String> values;

        /**
         * Every builder starts with a fresh random UUID as id and the creation time, with
         * milliseconds, as when.
         */
        public Builder() {
            this.values = new HashMap<>();
            values.put("id", UUID.randomUUID().toString());
            values.put("when", TIMESTAMP_HELPER.formatWithMs(new Date()));
        }

        public Builder from(JID from) {
            return with("from", from);
        }

        public Builder to(JID to) {
            return with("to", to);
        }

        public Builder withConversationId(String callId) {
            return with("conversationId", callId);
        }

        public Builder withSessionId(final String sessionId) {
            return with("sessionId", sessionId);
        }

        public Builder withConnectionId(final JID connectionId) {
            return with("connectionId", connectionId);
        }

        /**
         * Takes the first text child as the message and the name of the first other child as the
         * condition, plus the code attribute. For example, code 404 with item-not-found and text
         * gone gives condition item-not-found, code 404 and message gone. Fields that stay null
         * are not stored.
         */
        public Builder withError(Element errorEl) {
            if (errorEl == null) {
                return this;
            }

            String condition = null;
            String message = null;
            List<Element> cl = errorEl.getChildren();
            if (cl != null) {
                for (Element el : cl) {
                    if (el.getName().equals("text")) {
                        if (message == null) {
                            message = el.getCData();
                        }
                    } else {
                        if (condition == null) {
                            condition = el.getName();
                        }
                    }
                }
            }
            return with("errorCondition", condition).with("errorCode", errorEl.getAttributeStaticStr("code")).with("errorMessage", message);
        }

        /**
         * The numeric error code is stored as its decimal string.
         */
        public Builder withError(Authorization errorAuth, String message) {
            return with("errorCondition", errorAuth.getCondition())
                    .with("errorCode", String.valueOf(errorAuth.getErrorCode()))
                    .with("errorMessage", message);
        }

        public Builder withStanzaId(String stanzaId) {
            return with("stanzaId", stanzaId);
        }

        public Builder withUserJID(JID userJID) {
            return with("user", userJID);
        }

        public Builder ofType(final String type) {
            return with("type", type);
        }

        public Builder ofSubtype(final String subtype) {
            return with("subtype", subtype);
        }

        public Builder onClusterNode(final String clusterNode) {
            return with("clusterNode", clusterNode);
        }

        /**
         * A null value is ignored rather than stored, so it never erases an earlier value; a JID
         * is stored in its string form.
         */
        public Builder with(final String key, final JID value) {
            if (value != null) {
                values.put(key, value.toString());
            }
            return this;
        }

        public Builder with(final String key, final String value) {
            if (value != null) {
                values.put(key, value);
            }
            return this;
        }

        /**
         * The Entry shares this builder's map instead of copying it, so calls on the builder after
         * build change the built entry too.
         */
        public Entry build() {
            return new Entry(values);
        }

        public Packet buildAppendPacket(JID senderJID) {
            // An iq of type set whose append child, in the audit log namespace, holds a snapshot
            // of the current fields as an entry element.
            Iq packet = new Iq(new Element("iq", new String[]{"type"}, new String[]{"set"}), null, senderJID);
            Element append = new Element("append", new String[]{"xmlns"}, new String[]{AuditLogProcessor.XMLNS});
            append.addChild(toElement(values));
            packet.getElement().addChild(append);
            return packet;
        }
    }

}
