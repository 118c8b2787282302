/*
 * Stand-in for the host platform: a query condition. The stand-in's store evaluates it in memory
 * (test), with SQL precedence for the and/or chain and dotted paths through references and entries.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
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

    /** Whether a data entity meets this condition (stand-in evaluation). */
    public boolean test(DynamicObject dataEntity) {
        boolean result = false;
        boolean chain = testSelf(dataEntity);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(dataEntity);
            if ("and".equals(nest[0])) {
                chain = chain && next;
            } else {
                result = result || chain;
                chain = next;
            }
        }
        return result || chain;
    }

    private boolean testSelf(DynamicObject dataEntity) {
        List<Object> found = Store.values(dataEntity, property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        String op = cp.trim().toLowerCase();
        for (Object propertyValue : found) {
            if (match(op, propertyValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(String op, Object propertyValue) {
        switch (op) {
            case "=":
                return Values.compare(propertyValue, value) == 0;
            case "!=":
            case "<>":
                return Values.compare(propertyValue, value) != 0;
            case ">":
                return propertyValue != null && Values.compare(propertyValue, value) > 0;
            case ">=":
                return propertyValue != null && Values.compare(propertyValue, value) >= 0;
            case "<":
                return propertyValue != null && Values.compare(propertyValue, value) < 0;
            case "<=":
                return propertyValue != null && Values.compare(propertyValue, value) <= 0;
            case "in":
                return in(propertyValue);
            case "not in":
                return !in(propertyValue);
            case "like":
            // Here ftlike is matched like a plain like pattern against the value's text, where the
            // platform's ftlike is a full-text search done by the database.
            case "ftlike":
                return like(propertyValue);
            case "not like":
                return !like(propertyValue);
            case "is null":
                return propertyValue == null || Values.toText(propertyValue).trim().isEmpty();
            case "is not null":
                return propertyValue != null && !Values.toText(propertyValue).trim().isEmpty();
            default:
                throw new IllegalArgumentException("QFilter compare type not supported: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean in(Object propertyValue) {
        for (Object item : items()) {
            if (Values.compare(propertyValue, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object propertyValue) {
        if (propertyValue == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toText(propertyValue)).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + Values.show(value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
