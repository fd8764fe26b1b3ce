// Part of the replacement of the app's servers for local runs and tests (stubs/server/).
// A small JSON reader and writer so the replacement needs nothing beyond the JDK.
// Objects are LinkedHashMap<String,Object>, arrays ArrayList<Object>, numbers Long or Double.
package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses in one pass over the text with a moving index, so each instance serves a single parse()
 * call; write, pub and copy are static and keep no state.
 */
public final class Json {
    private final String s;
    /**
     * Index of the next unread character; ws, value and string each leave it just past what they
     * consumed.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /**
     * Errors surface as IllegalArgumentException, from err or from number parsing; text that ends
     * inside an object, array or string throws StringIndexOutOfBoundsException instead, so callers
     * such as StubServer.body catch RuntimeException to cover both.
     */
    public static Object parse(String text) {
        Json p = new Json(text);
        p.ws();
        Object v = p.value();
        p.ws();
        // The whole text must be one value with only whitespace around it: for "1 2" the value
        // stops after 1 with i at 2, not at the length 3, and fails here.
        if (p.i != p.s.length()) throw p.err("trailing text");
        return v;
    }

    /**
     * The message carries the index, e.g. "JSON: key expected at 1" for {1:2}.
     */
    private IllegalArgumentException err(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /**
     * Chooses the kind of value from its first character; objects and arrays call value again for
     * each member.
     */
    private Object value() {
        if (i >= s.length()) throw err("end of text");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                if (s.charAt(i) != '"') throw err("key expected");
                String k = string();
                ws();
                if (s.charAt(i++) != ':') throw err("':' expected");
                ws();
                // A repeated key keeps its first position in the LinkedHashMap but takes the later
                // value, so {"a":1,"a":2} gives a=2.
                m.put(k, value());
                ws();
                // The character after a member is consumed here, so the loop leaves i past the
                // closing brace or, after a comma, in front of the next key.
                char d = s.charAt(i++);
                if (d == '}') return m;
                if (d != ',') throw err("',' or '}' expected");
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                ws();
                l.add(value());
                ws();
                char d = s.charAt(i++);
                if (d == ']') return l;
                if (d != ',') throw err("',' or ']' expected");
            }
        }
        if (c == '"') return string();
        // The literals are tried before numbers and only their prefix is compared; what follows
        // them is left for the caller to check.
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw err("value expected");
        // Plain integers become Long and everything else Double: "42" gives 42L, "4.0" and "1e3"
        // give doubles; an integer too big for a long throws NumberFormatException, itself an
        // IllegalArgumentException.
        if (n.matches("-?\\d+")) return Long.parseLong(n);
        return Double.parseDouble(n);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++;
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                // Covers \" and \\ and \/ by appending the escaped character itself; any other
                // escaped character is kept the same way.
                default: b.append(e);
            }
        }
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Whole doubles below 1e15 are written as integers, so 3.0 becomes 3 and reads back as
            // a Long, while 2.5 stays 2.5 and 1e16 is written by Double.toString as 1.0E16.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
            else b.append(d);
        } else if (v instanceof Number || v instanceof Boolean) {
            // Long, Integer, other Number types and Boolean are written through toString.
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            // Keys are cast to String; a comma is written only while more entries follow, so no
            // trailing comma appears.
            Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) v).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                quote(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
                if (it.hasNext()) b.append(',');
            }
            b.append('}');
        } else if (v instanceof Iterable) {
            b.append('[');
            Iterator<Object> it = ((Iterable<Object>) v).iterator();
            while (it.hasNext()) {
                write(b, it.next());
                if (it.hasNext()) b.append(',');
            }
            b.append(']');
        } else {
            // Other objects, e.g. a Date, are written as the quoted text of their toString.
            quote(b, v.toString());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    /** A deep copy without the keys that start with '_' (the replacement's own bookkeeping). */
    @SuppressWarnings("unchecked")
    public static Object pub(Object v) {
        // Only Map and List are rebuilt, at every depth, so dropping '_' keys never touches the
        // source; strings, numbers and booleans are shared, and any other collection is returned
        // as it is.
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                if (!e.getKey().startsWith("_")) m.put(e.getKey(), pub(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) l.add(pub(o));
            return l;
        }
        return v;
    }

    /**
     * The same deep copy as pub but keeping every key, so a caller can change the result without
     * changing the source; any Map, a HashMap included, comes back as a LinkedHashMap.
     */
    @SuppressWarnings("unchecked")
    public static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet())
                m.put(e.getKey(), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) l.add(copy(o));
            return l;
        }
        return v;
    }
}
