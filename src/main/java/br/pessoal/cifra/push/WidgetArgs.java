/*
 * Carries the seven text fields that updateWidget copies, in this order, into the map saved for
 * the home-screen widget. Each field stays null until its setter runs, and updateWidget stores
 * whatever the getter returns, null included, under the matching key.
 */
package br.pessoal.cifra.push;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class WidgetArgs {
    private String day;
    private String label;
    private String value;
    private String tone;
    private String line1;
    private String line2;
    private String updated;

    public final String getDay() { return day; }
    public final void setDay(String v) { this.day = v; }
    public final String getLabel() { return label; }
    public final void setLabel(String v) { this.label = v; }
    public final String getValue() { return value; }
    public final void setValue(String v) { this.value = v; }
    public final String getTone() { return tone; }
    public final void setTone(String v) { this.tone = v; }
    public final String getLine1() { return line1; }
    public final void setLine1(String v) { this.line1 = v; }
    public final String getLine2() { return line2; }
    public final void setLine2(String v) { this.line2 = v; }
    public final String getUpdated() { return updated; }
    public final void setUpdated(String v) { this.updated = v; }
}
