/*
 * A grouping aggregate for risk warnings that joins the names of the notified users of a group,
 * without repeats and in order of appearance. The execution log form uses it.
 */
package kd.macc.iba.rsa.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 风险预警分组聚合：把一组行的通知用户名去重后按出现顺序以 "、" 连接，空值跳过。
 */
public class EventCustomAggFunction extends CustomAggFunction<Set<String>> {

    private static final long serialVersionUID = 1L;

    public EventCustomAggFunction() {
        super("eventUserAgg", DataType.StringType);
    }

    @Override
    public Set<String> newAggregator() {
        return new LinkedHashSet<>(4);
    }

    @Override
    public Set<String> addValue(Set<String> aggregator, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            aggregator.add(value.toString());
        }
        return aggregator;
    }

    @Override
    public Set<String> combineAggregator(Set<String> aggregator1, Set<String> aggregator2) {
        aggregator1.addAll(aggregator2);
        return aggregator1;
    }

    @Override
    public Object getResult(Set<String> aggregator) {
        return String.join("、", aggregator);
    }
}
