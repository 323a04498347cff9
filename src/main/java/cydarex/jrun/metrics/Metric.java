/*
 * Names one slot in a MetricsManager's value array and holds no value itself: every read and write
 * goes through the manager using index. The reset flag tells MetricsContainer.getSnapshot whether
 * to subtract the captured value when it resets counters.
 */
package cydarex.jrun.metrics;

import cydarex.jrun.MetricsManager;

class Metric {
    private String  name;
    private int     index;
    private MetricsManager mm;
    private boolean reset;

    Metric(MetricsManager mm, String name, int index, boolean reset) {
        this.name = name;
        this.index = index;
        this.mm    = mm;
        this.reset = reset;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
    public void setValue(int val) { mm.setMetric(index, val); }
    public int getValue() { return mm.getMetric(index); }
    public int updateValue(int delta) {
        return mm.updateMetric(index, delta);
    }
    public boolean isReset() { return reset; }
}
