/*
 * Static helpers over graphics and feature sets. One reads a graphic's package-visible spatial
 * reference, another sets a feature set's geometry type, and convertStringFieldValue turns text
 * into a typed value according to the type of the field it names.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class GraphicsUtil
{
    /**
     * Sharing the package lets this read the field that Graphic.fromJson fills; a null graphic
     * gives null.
     */
    public static final SpatialReference getSpatialReference(Graphic g)
    {
        return g == null ? null : g.spatialReference;
    }

    public static final void updateTextSymbolsText(FeatureSet fs)
    {
    }

    public static final void updateFeatureSetGeometryType(FeatureSet fs,
            Geometry.Type gt)
    {
        if (fs != null)
            fs.setGeoemtryType(gt);
    }

    // finds a matching field and converts the string value according to the
    // field type.
    public static final Object convertStringFieldValue(String v,
            String fieldName, Field[] fields)
    {
        Object toRet = null;
        // Blank or whitespace-only text, or a missing name or field array, returns null before any
        // search.
        if (v == null || v.trim().equals("") || fieldName == null
                || fields == null)
            return null;

        for (Field f : fields)
        {
            // Only the first field whose name matches exactly, case included, is used. The break
            // after the switch ends the search, and no match leaves null.
            if (f.getName().equals(fieldName))
            {
                switch (f.getFieldType())
                {
                    case Field.esriFieldTypeInteger:
                    case Field.esriFieldTypeSmallInteger:
                        try
                        {
                            // Decimal is tried first, so "ff" fails here and then parses as
                            // hexadecimal 255. Text that is neither throws NumberFormatException
                            // to the caller.
                            toRet = Integer.valueOf(v);
                        }
                        catch (NumberFormatException e)
                        {
                            // fall back to a hexadecimal value
                            toRet = new Integer(Integer.parseInt(v, 16));
                        }
                        break;

                    case Field.esriFieldTypeDouble:
                    case Field.esriFieldTypeSingle:
                        // Single fields also yield a Double.
                        toRet = Double.valueOf(v);
                        break;

                    case Field.esriFieldTypeGUID:
                    case Field.esriFieldTypeGlobalID:
                    case Field.esriFieldTypeString:
                        toRet = v;
                        break;

                    case Field.esriFieldTypeDate:
                    case Field.esriFieldTypeOID:
                        try
                        {
                            // For example, "1500" becomes 1500L; text that is not a number comes
                            // back unchanged as a String.
                            toRet = Long.valueOf(v);
                        }
                        catch (NumberFormatException e)
                        {
                            // keep the raw string when it is not a number
                            toRet = v;
                        }
                        break;
                    case Field.esriFieldTypeBlob:
                    case Field.esriFieldTypeRaster:
                    case Field.esriFieldTypeXML:
                    case Field.esriFieldTypeGeometry:
                    // These types, and unknown ones, leave the result null.
                    default:
                }
                break;
            }
        }

        return toRet;
    }
}
