package com.valrorio.meridian.internal.util;

/**
 * The state of one stage of work: not started, running, then done as finished, canceled or
 * failed. Created finished-ready with true, it starts running (as the map stage, which only
 * onMapReady finishes).
 */
public class RunningStatus {

    private enum State { IDLE, RUNNING, FINISHED, CANCELED, ERROR }

    private State state;

    public RunningStatus() {
        this(false);
    }

    public RunningStatus(boolean started) {
        // Passing true starts the status in RUNNING without a call to start().
        state = started ? State.RUNNING : State.IDLE;
    }

    /**
     * This may be called from any state, including after the stage is done.
     */
    public void start() {
        state = State.RUNNING;
    }

    public void finish() {
        state = State.FINISHED;
    }

    public void cancel() {
        state = State.CANCELED;
    }

    /**
     * The throwable is not kept; only the ERROR state is.
     */
    public void error(Throwable throwable) {
        state = State.ERROR;
    }

    public boolean isStarted() {
        return state != State.IDLE;
    }

    public boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * All three end states count as done, and none of them counts as running.
     */
    public boolean isDone() {
        return state == State.FINISHED || state == State.CANCELED || state == State.ERROR;
    }
}
