/*
 * Holds the names of the fields that record who created or last edited a feature and when, plus a
 * realm, all read from JSON. The private constructor leaves fromJson as the only way to build one.
 * fromJson reads a single object and sets each name it recognises.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EditFieldsInfo {
    private String mCreatorField;
    private String mCreationDateField;
    private String mEditorField;
    private String mEditDateField;
    private String mRealm;

    private EditFieldsInfo() {
    }

    public String getCreatorField() {
        return this.mCreatorField;
    }

    public String getCreationDateField() {
        return this.mCreationDateField;
    }

    public String getEditorField() {
        return this.mEditorField;
    }

    public String getEditDateField() {
        return this.mEditDateField;
    }

    public String getRealm() {
        return this.mRealm;
    }

    public static EditFieldsInfo fromJson(JsonParser parser) throws Exception {
        // Returns null when JsonUtil.isObjectStart reports that the parser is not at an object
        // start.
        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }
        EditFieldsInfo editFieldsInfo = new EditFieldsInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (fieldName.equals("creationDateField")) {
                editFieldsInfo.mCreationDateField = parser.getText();
            } else if (fieldName.equals("creatorField")) {
                editFieldsInfo.mCreatorField = parser.getText();
            } else if (fieldName.equals("editDateField")) {
                editFieldsInfo.mEditDateField = parser.getText();
            } else if (fieldName.equals("editorField")) {
                editFieldsInfo.mEditorField = parser.getText();
            } else if (fieldName.equals("realm")) {
                editFieldsInfo.mRealm = parser.getText();
            } else {
                // Unrecognised fields are skipped with their nested content, and recognised fields
                // that are missing from the JSON stay null.
                parser.skipChildren();
            }
        }
        return editFieldsInfo;
    }
}
