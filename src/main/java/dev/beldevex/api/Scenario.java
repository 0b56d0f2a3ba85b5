package dev.beldevex.api;

import dev.beldevex.model.TestDescription;

/**
 * A scenario for the tester, described by its test description.
 */
public class Scenario {
    private final TestDescription testDescription;

    public Scenario(TestDescription testDescription) {
        this.testDescription = testDescription;
    }

    public TestDescription getTestDescription() {
        return testDescription;
    }
}
