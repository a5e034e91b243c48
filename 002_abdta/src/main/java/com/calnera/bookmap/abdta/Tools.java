package com.calnera.bookmap.abdta;

/**
 * Pure state machines behind the drawing toolbar. No Android or Compose
 * imports, so every transition here is unit-testable.
 *
 * <p>Contract, in short: one drawing tool at a time ({@link ToolState#setTool}
 * replaces the tool and clears any half-drawn anchor); {@link Tool#SELECT} is
 * the neutral tool every consumed click returns to unless the tool is latched;
 * single-click primitives complete on the click itself; range tools
 * (RECT / MEASURE) need a first click (anchor latched) then a second click
 * (completes the pair).</p>
 */
public final class Tools {

    /** Click was not consumed: neutral ({@link Tool#SELECT}) tool. */
    public static final int RESULT_IDLE = 0;
    /** Single-click primitive completed by this click. */
    public static final int RESULT_CLICK = 1;
    /** Range tool: first click latched, anchor available, keep listening. */
    public static final int RESULT_START = 2;
    /** Range tool: second click completed the pair. */
    public static final int RESULT_FINISH = 3;

    private Tools() {}

    /** The drawing-tool set. */
    public enum Tool {
        SELECT, HLINE, VLINE, RAY, RECT, ARROWUP, ARROWDOWN,
        MEASURE, LONGPOS, SHORTPOS, NOTE, BUYERS, SELLERS, DELETE
    }

    /**
     * Interaction state for the active tool. The host feeds canvas clicks via
     * {@link #handleClick}; the {@code RESULT_*} codes tell it what the click
     * meant.
     */
    public static final class ToolState {

        private Tool tool = Tool.SELECT;
        private boolean started = false;
        /**
         * NaN means no anchor has been taken since the last tool change.
         */
        private double anchorPrice = Double.NaN;
        private long anchorTime = 0L;
        private boolean latched = false;

        public Tool getTool() {
            return tool;
        }

        /** True while a drawing tool is selected (anything but {@link Tool#SELECT}). */
        public boolean isActive() {
            return tool != Tool.SELECT;
        }

        /** True between a range tool's first and second click. */
        public boolean isStarted() {
            return started;
        }

        public double getAnchorPrice() {
            return anchorPrice;
        }

        public long getAnchorTime() {
            return anchorTime;
        }

        /**
         * True only for a tool latched by {@link #lockTool} (neutral tool is
         * never latched).
         */
        public boolean isLatched() {
            // The tool check means the neutral tool never reports a latch, whatever the field
            // holds.
            return latched && tool != Tool.SELECT;
        }

        /**
         * Selects {@code newTool} for a single-shot place. Picking null, or
         * re-picking the already-active tool, deselects to
         * {@link Tool#SELECT}. Always clears a half-drawn range anchor and
         * drops any latch.
         *
         * @return the tool now active
         */
        public Tool setTool(Tool newTool) {
            // State is cleared before the branch, so even a deselect drops a pending range anchor.
            started = false;
            anchorPrice = Double.NaN;
            anchorTime = 0L;
            latched = false;
            // Re-picking the current tool toggles it off. This also applies when that tool is
            // latched, since setTool drops the latch first.
            if (newTool == null || newTool == tool) {
                tool = Tool.SELECT;
            } else {
                tool = newTool;
            }
            return tool;
        }

        /**
         * Selects {@code newTool} and <b>latches</b> it: the tool stays armed
         * across completed clicks until re-selected or the neutral tool is
         * picked. Re-locking the already-latched tool returns to
         * {@link Tool#SELECT}. Always clears a half-drawn range anchor.
         *
         * @return the tool now active
         */
        public Tool lockTool(Tool newTool) {
            started = false;
            anchorPrice = Double.NaN;
            anchorTime = 0L;
            // Locking the tool already picked single-shot latches it instead of clearing it. Only
            // a second lock of an already-latched tool toggles back to SELECT.
            if (newTool == null || newTool == Tool.SELECT || (newTool == tool && latched)) {
                tool = Tool.SELECT;
                latched = false;
            } else {
                tool = newTool;
                latched = true;
            }
            return tool;
        }

        /** Back to the neutral tool, clearing the latch and any half-drawn anchor. */
        public void reset() {
            // Either branch of setTool lands on SELECT here, including when the tool is already
            // SELECT.
            setTool(Tool.SELECT);
        }

        /**
         * Feeds one canvas click. Single-click tools return {@link Tools#RESULT_CLICK};
         * a click on the neutral tool is not consumed and returns
         * {@link Tools#RESULT_IDLE}. Range tools return {@link Tools#RESULT_START}
         * on the first click (anchor latched) and {@link Tools#RESULT_FINISH} on
         * the second (pair done). A completed single-shot clears the tool back
         * to {@link Tool#SELECT}; a {@link #lockTool latched} tool stays armed.
         */
        public int handleClick(double price, long timeMillis) {
            // Neutral clicks leave the anchor and latch untouched.
            if (tool == Tool.SELECT) {
                return RESULT_IDLE;
            }
            if (isRangeTool(tool)) {
                if (!started) {
                    // A latched range tool starts a fresh pair on the click after a finish.
                    started = true;
                    anchorPrice = price;
                    anchorTime = timeMillis;
                    return RESULT_START;
                }
                // Second click completes the pair and releases the tool,
                // unless the tool is latched for repeat-placing.
                started = false;
                // The anchor fields are left as they are, so when RESULT_FINISH comes back the
                // host can still read the first click's price and time. The next first click
                // overwrites them.
                if (!latched) {
                    tool = Tool.SELECT;
                }
                return RESULT_FINISH;
            }
            // Single-click primitive: the click completes it; the tool releases
            // (back to neutral) unless it is latched.
            if (!latched) {
                tool = Tool.SELECT;
            }
            return RESULT_CLICK;
        }
    }

    /** Tools that take a two-click (anchor, click) gesture. */
    public static boolean isRangeTool(Tool tool) {
        // Only these two are range tools. Every other tool, NOTE and DELETE included, completes on
        // one click.
        return tool == Tool.RECT || tool == Tool.MEASURE;
    }

    /**
     * Outcome machine for a popup editor: once closed it never changes
     * again, whatever sequence of events follows.
     */
    public static final class EditorState {

        public enum Outcome { OPEN, PLACED, CANCELLED }

        private Outcome outcome = Outcome.OPEN;

        public Outcome getOutcome() {
            return outcome;
        }

        public boolean isOpen() {
            return outcome == Outcome.OPEN;
        }

        /** @return true if the editor was open and is now placed (exactly once) */
        public boolean place() {
            return transition(Outcome.PLACED);
        }

        /** @return true if the editor was open and is now cancelled (exactly once) */
        public boolean cancel() {
            return transition(Outcome.CANCELLED);
        }

        private boolean transition(Outcome next) {
            // Whichever of place or cancel runs first wins, and every later call returns false.
            if (outcome != Outcome.OPEN) {
                return false;
            }
            outcome = next;
            return true;
        }
    }
}
