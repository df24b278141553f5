package com.renranex.dbeaver.ent.ui.editors.json;

import org.renranex.dbeaver.ui.editors.text.BaseTextEditor;

/**
 * Text editor for JSON documents
 */
public class JSONTextEditor extends BaseTextEditor {

    /**
     * Adds nothing to BaseTextEditor; all behaviour is inherited.
     */
    public JSONTextEditor() {
    }
}
