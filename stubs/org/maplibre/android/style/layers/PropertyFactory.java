// Test-time stand-in for MapLibre's PropertyFactory: each call names its style-spec property and
// wraps the value (a constant or an Expression) in a PropertyValue.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/**
 * Every factory here returns a plain PropertyValue, whereas MapLibre's returns a
 * PaintPropertyValue for paint properties and a LayoutPropertyValue for layout ones such as
 * line-cap and line-join.
 */
public class PropertyFactory {
    public static PropertyValue<String> fillColor(String value) { return new PropertyValue<>("fill-color", value); }
    public static PropertyValue<Expression> fillColor(Expression value) { return new PropertyValue<>("fill-color", value); }
    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }
    public static PropertyValue<Expression> fillOpacity(Expression value) { return new PropertyValue<>("fill-opacity", value); }

    public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<Expression> lineColor(Expression value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<Expression> lineWidth(Expression value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<Expression> lineOpacity(Expression value) { return new PropertyValue<>("line-opacity", value); }
    public static PropertyValue<Float> lineBlur(Float value) { return new PropertyValue<>("line-blur", value); }
    public static PropertyValue<Float[]> lineDasharray(Float[] value) { return new PropertyValue<>("line-dasharray", value); }
    public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }
    public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }

    public static PropertyValue<String> circleColor(String value) { return new PropertyValue<>("circle-color", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<Expression> circleRadius(Expression value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<Float> circleOpacity(Float value) { return new PropertyValue<>("circle-opacity", value); }
    public static PropertyValue<String> circleStrokeColor(String value) { return new PropertyValue<>("circle-stroke-color", value); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>("circle-stroke-width", value); }

    public static PropertyValue<Float> rasterOpacity(Float value) { return new PropertyValue<>("raster-opacity", value); }

    public static PropertyValue<String> backgroundColor(String value) { return new PropertyValue<>("background-color", value); }
}
