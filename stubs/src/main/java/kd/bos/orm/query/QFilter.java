package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's query filter: a property, an operator (see {@link QCP}) and a value,
 * with and/or filters chained in order, so {@code A.and(B.or(C))} is A AND (B OR C).
 * The store evaluates it in {@code kd.bos.stub.Queries}.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }
    public List<QFilterNest> getNests() { return nests; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One chained filter with its "and"/"or". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() { return op; }
        public QFilter getFilter() { return filter; }
    }
}
