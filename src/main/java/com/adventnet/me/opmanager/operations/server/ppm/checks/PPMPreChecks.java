/*
 * Shared driver of every pre-check: execute runs the subclass's preInvoke, invoke and preExit
 * hooks and turns what they reported into a pass or fail. Reports accumulate in per-instance state
 * (errors, skipped checks, the exit flag and invoke's exception) that is never cleared, so each
 * instance serves one execute run. initialize must come before execute so the hooks see the
 * handlers and health-check flags.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the patch pre-checks. The host creates a check by its class name, hands it the
 * installation's context with {@link #initialize}, and calls {@link #execute}. A check reports
 * each failed condition with {@link #setExitInfo}; it goes on with its other conditions, and
 * the check fails when any report asked to stop the patch.
 */
public abstract class PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(PPMPreChecks.class.getName());

    protected PreCheckHandler preCheckHandler;
    protected PreCheckErrorHandler preCheckErrorHandler;
    /** Run as a health check: the patch's inf.xml is read from the patch folder. */
    protected boolean isHealthCheck;
    /** Run as a live health check on a serving setup: some conditions are skipped, not tested. */
    protected boolean isLiveHealthCheck;

    private final List<PreCheckErrorObject> errors = new ArrayList<>();
    private final List<String> skippedChecks = new ArrayList<>();
    /**
     * Sticky: once any report asks to stop, it stays true.
     */
    private boolean exit;
    private Exception failure;

    protected PPMPreChecks() {
    }

    public void initialize(PreCheckHandler handler, PreCheckErrorHandler errorHandler, boolean healthCheck, boolean liveHealthCheck) {
        this.preCheckHandler = handler;
        this.preCheckErrorHandler = errorHandler;
        this.isHealthCheck = healthCheck;
        this.isLiveHealthCheck = liveHealthCheck;
    }

    /** Runs preInvoke, invoke and preExit; true when the patch may go on. */
    public boolean execute() {
        LOGGER.log(Level.INFO, "{0} :: {1}", new Object[]{getClass().getSimpleName(), getProgressMsg()});
        // preInvoke is outside the try, so its exception leaves execute directly and preExit does
        // not run.
        preInvoke();
        try {
            invoke();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, getClass().getSimpleName() + " failed", e);
            failure = e;
        } finally {
            // preExit runs even when invoke threw.
            preExit();
        }
        // Errors reported with exit false do not fail the check; for example, reports with false
        // and then true return false.
        return !exit && failure == null;
    }

    protected abstract String getProgressMsg();

    protected abstract void preInvoke();

    protected abstract void invoke() throws Exception;

    protected abstract void preExit();

    /** Records a failed condition; exit true makes the whole check fail. */
    protected void setExitInfo(PreCheckErrorObject error, boolean exit) {
        // A null error may set the exit flag on its own without recording anything.
        if (error != null) {
            errors.add(error);
            // Health-check runs log the code, health-check message and solution; patch runs log
            // the error's toString.
            LOGGER.log(Level.SEVERE, "{0} :: {1}", new Object[]{getClass().getSimpleName(), isHealthCheck || isLiveHealthCheck
                    ? error.getCode() + " " + error.getHealthCheckErrorMessage() + " :: " + error.getHealthCheckSolution()
                    : error.toString()});
        }
        // The OR keeps a later exit false from clearing an earlier true.
        this.exit = this.exit || exit;
    }

    /** Records a condition that a health check did not test. */
    protected void setHealthCheckSkip(String checkName) {
        skippedChecks.add(checkName);
        LOGGER.log(Level.INFO, "{0} :: skipped in health check :: {1}", new Object[]{getClass().getSimpleName(), checkName});
    }

    public List<PreCheckErrorObject> getErrors() {
        // Read-only views of the live lists, so they show errors reported later too.
        return Collections.unmodifiableList(errors);
    }

    public List<String> getSkippedChecks() {
        return Collections.unmodifiableList(skippedChecks);
    }

    public boolean isExit() {
        return exit;
    }

    /** The exception invoke threw, or null. */
    public Exception getFailure() {
        return failure;
    }
}
