package com.valretix.core.bean;

import com.valretix.adutil.parser.ThirdPartyBlockInfo;

import java.util.List;

/**
 * One of our blocks together with its general platform configs that still need a request.
 */
public class NormalPlatformBean {

    private String ourBlockId;

    private List<ThirdPartyBlockInfo.BlockConfig> list;

    public void setOurBlockId(String ourBlockId) {
        this.ourBlockId = ourBlockId;
    }

    public void setList(List<ThirdPartyBlockInfo.BlockConfig> list) {
        this.list = list;
    }
}
