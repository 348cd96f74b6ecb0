/*
 * Holds one pre-check error and renders its texts only when asked. The code and the two patterns
 * are fixed at construction, and the four parameter arrays are set afterwards through chained
 * setters. The health-check getters reuse the same patterns but fall back to the normal
 * parameters, so a check that sets only those gets the same text in both reports.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * One pre-check error from the catalogue: its code, the message and solution texts with
 * {0}-style placeholders, and the parameters the check fills in for the normal and the
 * health-check report. The setters return this so calls can be chained.
 */
public class PreCheckErrorObject {

    private final String code;
    private final String message;
    private final String solution;
    /**
     * Empty by default, so a pattern rendered before any setter runs shows its placeholders as
     * written. The health-check arrays stay null until set, and that null is what triggers the
     * fallback.
     */
    private Object[] errorParams = new Object[0];
    private Object[] solutionParams = new Object[0];
    private Object[] healthCheckErrorParams;
    private Object[] healthCheckSolutionParams;

    public PreCheckErrorObject(String code, String message, String solution) {
        this.code = code;
        this.message = message;
        this.solution = solution;
    }

    public PreCheckErrorObject setErrorParams(Object... params) {
        // The array is stored as passed; an explicit null is later rendered by format as no
        // parameters.
        this.errorParams = params;
        return this;
    }

    public PreCheckErrorObject setSolutionParams(Object... params) {
        this.solutionParams = params;
        return this;
    }

    public PreCheckErrorObject setHealthCheckErrorParams(Object... params) {
        this.healthCheckErrorParams = params;
        return this;
    }

    public PreCheckErrorObject setHealthCheckSolutionParams(Object... params) {
        this.healthCheckSolutionParams = params;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return format(message, errorParams);
    }

    public String getSolution() {
        return format(solution, solutionParams);
    }

    /** Health-check text: the health-check parameters, or the normal ones when none were set. */
    public String getHealthCheckErrorMessage() {
        return format(message, healthCheckErrorParams != null ? healthCheckErrorParams : errorParams);
    }

    public String getHealthCheckSolution() {
        return format(solution, healthCheckSolutionParams != null ? healthCheckSolutionParams : solutionParams);
    }

    public Object[] getErrorParams() {
        return errorParams;
    }

    public Object[] getSolutionParams() {
        return solutionParams;
    }

    public Object[] getHealthCheckErrorParams() {
        return healthCheckErrorParams;
    }

    public Object[] getHealthCheckSolutionParams() {
        return healthCheckSolutionParams;
    }

    // Parameters are turned into plain strings first, so numbers keep their digits as passed.
    private static String format(String pattern, Object[] params) {
        if (pattern == null) {
            return null;
        }
        // Example: "{0} of {1} free" with 1500 and "C:" becomes "1500 of C: free". Left as a
        // number, 1500 would be formatted by MessageFormat with locale grouping, such as 1,500.
        Object[] args = params == null ? new Object[0] : Arrays.stream(params).map(String::valueOf).toArray();
        return new MessageFormat(pattern).format(args);
    }

    @Override
    public String toString() {
        return "[" + code + "] " + getErrorMessage() + " :: " + getSolution();
    }
}
