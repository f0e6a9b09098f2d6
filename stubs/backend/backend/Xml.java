package backend;

import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** A tiny XML writer: every attribute value and text is escaped, so the output is well-formed. */
final class Xml {
    private final StringBuilder sb = new StringBuilder();

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    // drop control characters that XML 1.0 does not allow
                    if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') out.append(c);
            }
        }
        return out.toString();
    }

    /** Attributes are given as name, value pairs; a null value leaves the attribute out. */
    private void start(String tag, Object[] attrs) {
        sb.append('<').append(tag);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) sb.append(' ').append(attrs[i]).append("=\"").append(esc(String.valueOf(attrs[i + 1]))).append('"');
        }
    }

    private void start(String tag, Map<String, String> attrs) {
        sb.append('<').append(tag);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
        }
    }

    Xml open(String tag, Object... attrs) { start(tag, attrs); sb.append('>'); return this; }

    Xml open(String tag, Map<String, String> attrs) { start(tag, attrs); sb.append('>'); return this; }

    Xml empty(String tag, Object... attrs) { start(tag, attrs); sb.append("/>"); return this; }

    Xml empty(String tag, Map<String, String> attrs) { start(tag, attrs); sb.append("/>"); return this; }

    /** {@code <tag attrs>text</tag>} */
    Xml leaf(String tag, String text, Object... attrs) {
        start(tag, attrs);
        sb.append('>').append(esc(text)).append("</").append(tag).append('>');
        return this;
    }

    Xml close(String tag) { sb.append("</").append(tag).append('>'); return this; }

    /** Error answer: {@code <error errorMessage statusCode/>}. */
    static String error(String code, String message) {
        return new Xml().empty("error", "errorMessage", message, "statusCode", code).toString();
    }

    /** Interface for turning template attribute values into output values. */
    interface Values { String apply(String v); }

    /**
     * Copies a DOM element (a template). Elements carrying {@code if="X"} are written only when
     * {@code X} equals {@code cond}; the {@code if} attribute itself is not copied.
     */
    Xml copy(Element e, String cond, Values values) {
        String when = e.getAttribute("if");
        if (!when.isEmpty() && !when.equals(cond)) return this;
        sb.append('<').append(e.getTagName());
        NamedNodeMap as = e.getAttributes();
        for (int i = 0; i < as.getLength(); i++) {
            Node a = as.item(i);
            if (a.getNodeName().equals("if")) continue;
            sb.append(' ').append(a.getNodeName()).append("=\"").append(esc(values.apply(a.getNodeValue()))).append('"');
        }
        Xml inner = new Xml();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) inner.copy((Element) n, cond, values);
            else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) inner.sb.append(esc(values.apply(n.getNodeValue())));
        }
        if (inner.sb.length() == 0) sb.append("/>");
        else sb.append('>').append(inner.sb).append("</").append(e.getTagName()).append('>');
        return this;
    }

    Xml raw(String xml) { sb.append(xml); return this; }

    @Override public String toString() { return sb.toString(); }
}
