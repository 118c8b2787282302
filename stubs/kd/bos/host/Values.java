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

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number || value instanceof DynamicObject) {
            return true;
        }
        return value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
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
    public static String show(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(Values::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof DynamicObject) {
            DynamicObject dataEntity = (DynamicObject) value;
            if (dataEntity.values().containsKey("fbasedataid")) {
                return show(dataEntity.get("fbasedataid"));
            }
            Object name = dataEntity.containsProperty("name") ? dataEntity.get("name") : null;
            return "#" + dataEntity.getPkValue() + (name == null ? "" : "(" + toText(name) + ")");
        }
        if (value instanceof Object[]) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (Object[]) value) {
                sb.append(sb.length() > 1 ? ", " : "").append(show(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Values::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
        }
        return toText(value);
    }
}
