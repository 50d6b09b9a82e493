// Stand-in for the platform's database: an in-memory store of entity rows, filled from JSON data files,
// for running this module outside the platform.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * One store per process: entity name -> rows (plain maps; an entry is a list of row maps under its key).
 * Reference fields (declared by a data file's "$refs") hold the referenced id. Ids are Longs; new ones
 * come from a counter above every id seen.
 */
public final class Store {

    private static final Map<String, List<Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> REFS = new HashMap<>();
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    /** Per thread, the open transactions (innermost first), each with how to undo its writes. */
    private static final ThreadLocal<Deque<List<Runnable>>> UNDO = ThreadLocal.withInitial(ArrayDeque::new);
    private static JSONObject context = new JSONObject();
    private static long lastId;

    private Store() {
    }

    /**
     * Loads a data file {"entity":[{row},...], "$refs":{entity:{field:refEntity}}, "$context":{...}}.
     * A row whose id is already stored updates that row; rows without id get one.
     */
    public static synchronized void load(JSONObject dataFile) {
        JSONObject refs = dataFile.getJSONObject("$refs");
        if (refs != null) {
            for (String entity : refs.keySet()) {
                JSONObject fields = refs.getJSONObject(entity);
                for (String field : fields.keySet()) {
                    REFS.computeIfAbsent(entity, k -> new HashMap<>()).put(field, fields.getString(field));
                }
            }
        }
        if (dataFile.getJSONObject("$context") != null) {
            context = dataFile.getJSONObject("$context");
        }
        Map<String, List<Map<String, Object>>> loaded = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : dataFile.entrySet()) {
            if (e.getKey().startsWith("$") || !(e.getValue() instanceof List)) {
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (List<?>) e.getValue()) {
                rows.add(normalize(e.getKey(), asMap(row), true));
            }
            loaded.put(e.getKey(), rows);
        }
        // ids are given only after the whole file is read, so they lie above every id in it
        for (Map.Entry<String, List<Map<String, Object>>> e : loaded.entrySet()) {
            for (Map<String, Object> row : e.getValue()) {
                upsert(e.getKey(), giveIds(row));
            }
        }
    }

    /** The data files' "$context" (tenantId, accountId, userId, orgId, traceId), empty if none. */
    public static synchronized JSONObject context() {
        return new JSONObject(new LinkedHashMap<>(context));
    }

    public static synchronized void clear() {
        TABLES.clear();
        REFS.clear();
        context = new JSONObject();
        lastId = 0;
    }

    /** The entity a reference field points at, or null when the field is no reference. */
    public static synchronized String refEntity(String entity, String field) {
        Map<String, String> refs = REFS.get(entity);
        return refs == null ? null : refs.get(field);
    }

    /** Copies of the matching rows, ordered ("a desc, b") and cut to top (top <= 0: all). */
    public static synchronized List<Map<String, Object>> select(String entity, QFilter[] filters, String orderBy,
            int top) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (matches(entity, row, filters)) {
                result.add(copy(row));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.trim().split("\\s*,\\s*")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> c = (a, b) -> compareNullsFirst(first(entity, a, words[0]),
                        first(entity, b, words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** The /data/query view: copies of the matching rows. */
    public static List<Map<String, Object>> query(String entity, QFilter[] filters) {
        return select(entity, filters, null, -1);
    }

    /** A copy of the row with this id, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        List<Map<String, Object>> rows = select(entity, new QFilter("id", "=", id).toArray(), null, 1);
        return rows.isEmpty() ? null : new DynamicObject(entity, rows.get(0));
    }

    /** Inserts or updates (by id, field by field) the object with its entries; gives ids where missing. */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        upsert(entity, normalize(entity, obj.toRow(), false));
    }

    /** Deletes the matching rows; answers how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        List<Map<String, Object>> table = TABLES.getOrDefault(entity, new ArrayList<>());
        Iterator<Map<String, Object>> it = table.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            if (matches(entity, row, filters)) {
                it.remove();
                journal(() -> table.add(row));
                count++;
            }
        }
        return count;
    }

    /** Copies a plain row: ids and reference values become Longs, entries (lists of objects) lists of rows. */
    public static synchronized Map<String, Object> normalize(String entity, Map<String, Object> src, boolean parseDates) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : src.entrySet()) {
            String field = e.getKey();
            Object value = e.getValue();
            if (value instanceof List && ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
                List<Map<String, Object>> entry = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    entry.add(normalize(field, asMap(item), parseDates));
                }
                value = entry;
            } else if ("id".equals(field) || refEntity(entity, field) != null) {
                Long id = toLong(value instanceof Map ? ((Map<?, ?>) value).get("id") : value);
                value = id == null ? value : id;
                if ("id".equals(field) && id != null) {
                    lastId = Math.max(lastId, id);
                }
            } else if (parseDates && value instanceof String && DATE.matcher((String) value).matches()) {
                value = toDate(value);
            }
            row.put(field, value);
        }
        return row;
    }

    /** The values a path reaches from a row: "a.b" follows a reference or every row of an entry. */
    public static synchronized List<Object> values(String entity, Map<String, Object> row, String path) {
        List<Object> out = new ArrayList<>();
        if (row.containsKey(path) || path.indexOf('.') < 0) {
            out.add(row.get(path));
            return out;
        }
        String head = path.substring(0, path.indexOf('.'));
        String rest = path.substring(head.length() + 1);
        Object value = row.get(head);
        String ref = refEntity(entity, head);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                out.addAll(values(head, asMap(item), rest));
            }
        } else if (value instanceof Map) {
            out.addAll(values(ref == null ? head : ref, asMap(value), rest));
        } else if (ref != null && value != null) {
            Map<String, Object> target = find(ref, value);
            if (target != null) {
                out.addAll(values(ref, target, rest));
            } else {
                out.add("id".equals(rest) ? value : null);
            }
        } else {
            out.add(null);
        }
        return out;
    }

    /** Opens a transaction on this thread: end(true) undoes the writes that follow. */
    public static void begin() {
        UNDO.get().push(new ArrayList<>());
    }

    /** Closes the thread's innermost transaction: a rollback undoes its writes, a commit hands them to the outer one. */
    public static synchronized void end(boolean rollback) {
        List<Runnable> undo = UNDO.get().pop();
        for (int i = undo.size() - 1; rollback && i >= 0; i--) {
            undo.get(i).run();
        }
        if (!rollback && !UNDO.get().isEmpty()) {
            UNDO.get().peek().addAll(undo);
        }
    }

    private static void journal(Runnable undo) {
        List<Runnable> current = UNDO.get().peek();
        if (current != null) {
            current.add(undo);
        }
    }

    private static synchronized long nextId() {
        return ++lastId;
    }

    public static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    /** Date from a Date, epoch millis or "yyyy-MM-dd[ HH:mm[:ss]]"; null when none. */
    public static Date toDate(Object v) {
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            if (s.length() >= pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(s.substring(0, pattern.length()));
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal d = toDecimal(v);
        return d != null ? d.signum() != 0 : v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    /** Compares two non-null values as dates, booleans or numbers where either side is one, else as text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if ((a instanceof Date || b instanceof Date) && toDate(a) != null && toDate(b) != null) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if ((a instanceof Number || b instanceof Number) && toDecimal(a) != null && toDecimal(b) != null) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Every element of a Collection or array, or the value itself. */
    public static List<Object> elements(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static boolean matches(String entity, Map<String, Object> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(entity, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object first(String entity, Map<String, Object> row, String path) {
        return values(entity, row, path).get(0);
    }

    private static int compareNullsFirst(Object a, Object b) {
        return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : compare(a, b);
    }

    private static Map<String, Object> find(String entity, Object id) {
        for (Map<String, Object> row : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (row.get("id") != null && compare(row.get("id"), id) == 0) {
                return row;
            }
        }
        return null;
    }

    private static void upsert(String entity, Map<String, Object> row) {
        Map<String, Object> old = find(entity, row.get("id"));
        List<Map<String, Object>> table = TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
        if (old != null) {
            Map<String, Object> before = new LinkedHashMap<>(old);
            journal(() -> {
                old.clear();
                old.putAll(before);
            });
            old.putAll(row);
        } else {
            journal(() -> table.removeIf(r -> r == row));
            table.add(row);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> giveIds(Map<String, Object> row) {
        if (noId(row.get("id"))) {
            row.put("id", nextId());
        }
        for (Object value : row.values()) {
            if (value instanceof List) {
                ((List<Object>) value).forEach(item -> giveIds((Map<String, Object>) item));
            }
        }
        return row;
    }

    /** A given id is kept as the platform keeps a given primary key; none, blank or 0 gets a new one. */
    private static boolean noId(Object id) {
        Long n = toLong(id);
        return n == null ? id == null || id.toString().trim().isEmpty() : n == 0L;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        Long id = toLong(pk);
        obj.set("id", noId(pk) ? nextId() : id == null ? pk : id);
        for (Map.Entry<String, Object> e : obj.toRow().entrySet()) {
            if (e.getValue() instanceof List) {
                obj.getDynamicObjectCollection(e.getKey()).forEach(Store::giveIds);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        for (Map.Entry<String, Object> e : out.entrySet()) {
            if (e.getValue() instanceof List) {
                List<Map<String, Object>> entry = new ArrayList<>();
                ((List<Object>) e.getValue()).forEach(item -> entry.add(copy((Map<String, Object>) item)));
                e.setValue(entry);
            } else if (e.getValue() instanceof Date) {
                e.setValue(new Date(((Date) e.getValue()).getTime()));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof DynamicObject ? ((DynamicObject) o).toRow() : (Map<String, Object>) o;
    }
}
