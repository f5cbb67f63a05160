package se.pelrabex.mt.ui.animation;

import java.util.function.DoubleUnaryOperator;

import javax.swing.Timer;

/**
 * Runs a value from a start to an end over a given time on the event thread, and reports every
 * step to a listener. An easing function shapes the course of the value.
 */
public class UIAnimation {

    /**
     * Starts fast and slows down towards the end.
     */
    public static final DoubleUnaryOperator CUBIC_OUT = t -> 1 - Math.pow(1 - t, 3);

    /**
     * Moves at a constant speed.
     */
    private static final DoubleUnaryOperator LINEAR = t -> t;

    private static final int DEFAULT_DELAY = 15;

    /**
     * Receives the steps of an animation.
     */
    @FunctionalInterface
    public interface Listener {

        /**
         * @param value the current value
         * @param done true for the last step, whose value is the end value
         */
        void update(int value, boolean done);
    }

    /**
     * The state of an animation when it was cancelled.
     */
    public static class CancelInfo {

        /**
         * True if the animation had already ended (or never ran).
         */
        public final boolean wasDone;

        /**
         * The milliseconds that were left to run, 0 if it had ended.
         */
        public final int timeLeft;

        CancelInfo(boolean wasDone, int timeLeft) {
            this.wasDone = wasDone;
            this.timeLeft = timeLeft;
        }
    }

    private final Listener listener;
    private final Timer timer;

    private int from;
    private int to;
    private int duration;
    private long startTime;
    private DoubleUnaryOperator easing = LINEAR;

    public UIAnimation(Listener listener) {
        this(listener, DEFAULT_DELAY);
    }

    /**
     * @param listener receives the steps
     * @param delay milliseconds between two steps
     */
    public UIAnimation(Listener listener, int delay) {
        this.listener = listener;
        this.timer = new Timer(delay, e -> step());
    }

    /**
     * Runs linearly from one value to another. A running animation is restarted.
     *
     * @param from the start value
     * @param to the end value
     * @param duration the run time in milliseconds
     */
    public void start(int from, int to, int duration) {
        start(from, to, duration, LINEAR);
    }

    /**
     * Runs from one value to another, shaped by an easing function that maps the elapsed share of
     * the time (0 to 1) to the covered share of the distance.
     */
    public void start(int from, int to, int duration, DoubleUnaryOperator easing) {
        timer.stop();
        this.from = from;
        this.to = to;
        this.duration = Math.max(0, duration);
        this.easing = easing;
        this.startTime = System.currentTimeMillis();
        if (this.duration == 0) {
            listener.update(to, true);
        } else {
            timer.start();
        }
    }

    /**
     * Stops the animation where it is. The listener is not told.
     */
    public CancelInfo cancel() {
        if (!timer.isRunning()) {
            return new CancelInfo(true, 0);
        }
        timer.stop();
        long elapsed = System.currentTimeMillis() - startTime;
        return new CancelInfo(false, (int) Math.max(0, duration - elapsed));
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    private void step() {
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= duration) {
            timer.stop();
            listener.update(to, true);
        } else {
            double share = easing.applyAsDouble((double) elapsed / duration);
            listener.update((int) Math.round(from + (to - from) * share), false);
        }
    }
}
