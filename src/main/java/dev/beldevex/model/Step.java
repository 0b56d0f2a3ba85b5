/*
 * Abstract base that lets StepV1 and ScenarioStep share one list element type.
 */
package dev.beldevex.model;

public abstract class Step {
    public Step() {
    }
}
