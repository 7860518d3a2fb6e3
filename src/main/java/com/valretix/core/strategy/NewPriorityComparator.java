/*
 * Orders block configs by ascending index, so indexes 2 and 5 give -1 and 5 and 2 give 1, while a
 * null on either side, an equal object or an equal index all give 0.
 */
package com.valretix.core.strategy;

import com.valretix.core.bean.AggregationConfigBean;

import java.util.Comparator;

public class NewPriorityComparator implements Comparator<AggregationConfigBean.BlockConfig> {
    
    @Override
    public int compare(AggregationConfigBean.BlockConfig blockConfig, AggregationConfigBean.BlockConfig blockConfig1) {
        if (blockConfig == null || blockConfig1 == null || blockConfig.equals(blockConfig1)) {
            return 0;
        }
        if (blockConfig.index == blockConfig1.index) {
            return 0;
        }
        if (blockConfig.index > blockConfig1.index) {
            return 1;
        } else {
            return -1;
        }
    }
}
