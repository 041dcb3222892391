package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonNode;

/**
 * Utility class mainly for JSON to Symbol conversion
 */
public class SymbolHelper {

    /**
     * Reads the symbol's JSON object and its "type" field; parse errors are printed, not thrown.
     */
    public static Symbol createSymbol(JsonParser jsonParser) {
        Symbol symbol = null;
        JsonNode jsonObj = null;
        String type = null;
        try {
            // Input must be positioned at the start of a JSON object; otherwise the exception
            // below is caught here, so callers never see it.
            if (!JsonUtil.isObjectStart(jsonParser)) {
                throw new EsriServiceException("This symbol cannot be parsed.");
            }

            jsonObj = JsonUtil.parseUnknownObject(jsonParser);
            JsonNode object = jsonObj.get("type");
            // A missing "type" field leaves type null; a non-text value also yields null from
            // getTextValue.
            if (object != null) {
                type = object.getTextValue();
            }

        } catch (Exception ex) {
            // Every parse failure ends here.
            ex.printStackTrace();
        }

        return symbol;
    }
}
