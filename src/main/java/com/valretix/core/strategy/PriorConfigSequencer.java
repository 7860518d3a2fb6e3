/*
 * Orders block configs by ascending index, returning 0 for a null on either side, an equal object
 * or an equal index.
 */
package com.valretix.core.strategy;

import com.valretix.core.bean.AggregationConfigBean;

import java.util.Comparator;

public class PriorConfigSequencer implements Comparator<AggregationConfigBean.BlockConfig> {

    @Override
    public int compare(AggregationConfigBean.BlockConfig lBlock, AggregationConfigBean.BlockConfig rBlock) {
        if (lBlock == null || rBlock == null || lBlock.equals(rBlock)) {
            return 0;
        }
        if (lBlock.index == rBlock.index) {
            return 0;
        }
        if (lBlock.index > rBlock.index) {
            return 1;
        } else {
            return -1;
        }
    }
}
