// Test-time stand-in for MapLibre's Expression: a plain tree of an operator and its arguments, shown
// by toString() in the style spec's JSON array form, e.g. ["interpolate", ["linear"], ["zoom"], 5, 5.0].
// It is not evaluated.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private final String operator;
    private final Expression[] arguments;

    Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number value) { return new Literal(value); }

    public static Expression literal(String value) { return new Literal(value); }

    public static Expression get(String key) { return new Expression("get", literal(key)); }

    public static Expression zoom() { return new Expression("zoom"); }

    public static Expression eq(Expression left, String right) { return new Expression("==", left, literal(right)); }

    public static Expression switchCase(Expression... input) { return new Expression("case", input); }

    public static Interpolator linear() { return new Interpolator("linear"); }

    public static Stop stop(Object input, Object output) { return new Stop(input, output); }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> args = new ArrayList<>(Arrays.asList(interpolation, number));
        for (Stop s : stops) {
            args.add(s.input instanceof Expression ? (Expression) s.input : new Literal(s.input));
            args.add(s.output instanceof Expression ? (Expression) s.output : new Literal(s.output));
        }
        return new Expression("interpolate", args.toArray(new Expression[0]));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[\"").append(operator).append('"');
        for (Expression a : arguments) b.append(", ").append(a);
        return b.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expression && o.toString().equals(toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    private static final class Literal extends Expression {
        private final Object value;

        Literal(Object value) {
            super("literal");
            this.value = value;
        }

        @Override
        public String toString() {
            return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        }
    }

    public static class Stop {
        final Object input;
        final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String type, Expression... arguments) {
            super(type, arguments);
        }
    }
}
