/*
 * Holds three serializable flags, read and written through plain getters and setters with no logic
 * tying them together.
 */
package com.zenveza.scale4j.persistent.hibernate;

import java.io.Serializable;

public class StoreUpdateScriptsConfiguration implements Serializable {
    /**
     * Only the update flag starts true; the create and drop flags default to false, so a new
     * instance selects the update script alone until a setter changes it.
     */
    private boolean generateSchemaUpdateScript = true;
    private boolean generateSchemaCreateScript;
    private boolean generateSchemaDropScript;

    public boolean isGenerateSchemaUpdateScript() {
        return generateSchemaUpdateScript;
    }

    public boolean isGenerateSchemaCreateScript() {
        return generateSchemaCreateScript;
    }

    public boolean isGenerateSchemaDropScript() {
        return generateSchemaDropScript;
    }

    public void setGenerateSchemaUpdateScript(boolean generateSchemaUpdateScript) {
        this.generateSchemaUpdateScript = generateSchemaUpdateScript;
    }

    public void setGenerateSchemaCreateScript(boolean generateSchemaCreateScript) {
        this.generateSchemaCreateScript = generateSchemaCreateScript;
    }

    public void setGenerateSchemaDropScript(boolean generateSchemaDropScript) {
        this.generateSchemaDropScript = generateSchemaDropScript;
    }
}
