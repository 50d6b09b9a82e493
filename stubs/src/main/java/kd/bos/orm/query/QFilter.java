// Stand-in for the platform's QFilter: a filter condition evaluated against the in-memory Store's rows,
// for running this module outside the platform.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.host.Store;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined later, each {"and"|"or", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row of the entity passes; a path through an entry passes when any entry row does. */
    public boolean matches(String entity, Map<String, Object> row) {
        boolean result = false;
        for (Object v : Store.values(entity, row, property)) {
            result = result || test(v);
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(entity, row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return v != null && value != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Store.compare(v, value) <= 0;
            case "in":
                return Store.elements(value).stream().anyMatch(x -> eq(v, x));
            case "not in":
                return Store.elements(value).stream().noneMatch(x -> eq(v, x));
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter: unsupported operator " + cp);
        }
    }

    /** A missing value equals the field's empty value ("" or 0), as the platform stores those. */
    private static boolean eq(Object v, Object x) {
        if (v == null && (x instanceof String || x instanceof Number)) {
            v = x instanceof String ? "" : 0;
        }
        return v == null || x == null ? v == x : Store.compare(v, x) == 0;
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v == null ? "" : v.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(n -> s.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return s.toString();
    }
}
