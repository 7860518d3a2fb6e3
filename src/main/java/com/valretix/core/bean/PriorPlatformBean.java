package com.valretix.core.bean;

import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;

/**
 * One of our blocks together with its prior platform configs that still need a request.
 */
public class PriorPlatformBean {

    private String ourBlockId;

    private List<ThirdPartyBlockInfo.PriorBlockConfig> list;

    public void setOurBlockId(String ourBlockId) {
        this.ourBlockId = ourBlockId;
    }

    public void setList(List<ThirdPartyBlockInfo.PriorBlockConfig> list) {
        this.list = list;
    }
}
