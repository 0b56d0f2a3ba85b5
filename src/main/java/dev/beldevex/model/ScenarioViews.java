/*
 * Empty marker classes that Jackson uses as view keys to choose which properties a schema version
 * writes.
 */
package dev.beldevex.model;

public class ScenarioViews {
    public static class V1 {}
    public static class V2 {}
}
