package com.dallator.cnArcher.features.onboard;

/**
 * One template variable: its label and the value entered for it. A variable is editable until
 * setEnabled(false).
 */
public class VariableData {

    private String label;
    private String value;
    private boolean isEnabled = true;

    public VariableData() {
    }

    public VariableData(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
