/*
 * Stand-in for the host platform: value conversion and comparison shared by the data objects,
 * the filters and the transcript.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number || v instanceof DynamicObject) {
            return true;
        }
        return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Compares two values as the database would: numbers, dates, booleans and texts. */
    public static int compare(Object a, Object b) {
        if (a instanceof ILocaleString || b instanceof ILocaleString) {
            return compare(toText(a), toText(b));
        }
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            Object empty = other instanceof Number || other instanceof DynamicObject ? (Object) 0L
                : other instanceof Boolean ? (Object) Boolean.FALSE : other instanceof String ? "" : null;
            if (empty == null) {
                return a == null ? -1 : 1;
            }
            return a == null ? compare(empty, b) : compare(a, empty);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (isNumeric(a) && isNumeric(b) && (a instanceof Number || b instanceof Number
            || a instanceof DynamicObject || b instanceof DynamicObject)) {
            return toDecimal(a instanceof DynamicObject ? toLong(a) : a)
                .compareTo(toDecimal(b instanceof DynamicObject ? toLong(b) : b));
        }
        return toText(a).trim().compareTo(toText(b).trim());
    }

    /** One value as the transcript shows it. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(Values::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (obj.values().containsKey("fbasedataid")) {
                return show(obj.get("fbasedataid"));
            }
            Object name = obj.containsProperty("name") ? obj.get("name") : null;
            return "#" + obj.getPkValue() + (name == null ? "" : "(" + toText(name) + ")");
        }
        if (v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Object[]) v) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Values::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
        }
        return toText(v);
    }
}
