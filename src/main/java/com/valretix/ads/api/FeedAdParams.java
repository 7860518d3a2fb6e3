package com.valretix.ads.api;

/**
 * What a feed ad request asks for: our block id, how many ads, and the image size the app can
 * accept (in pixels).
 */
public class FeedAdParams {

    private final String blockId;
    private final int adCount;
    private final int imageAcceptedWidth;
    private final int imageAcceptedHeight;

    /**
     * @param blockId             our block id
     * @param adCount             number of ads wanted
     * @param imageAcceptedWidth  accepted image width, px
     * @param imageAcceptedHeight accepted image height, px
     */
    public FeedAdParams(String blockId, int adCount, int imageAcceptedWidth, int imageAcceptedHeight) {
        this.blockId = blockId;
        this.adCount = adCount;
        this.imageAcceptedWidth = imageAcceptedWidth;
        this.imageAcceptedHeight = imageAcceptedHeight;
    }

    public String getBlockId() {
        return blockId;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getImageAcceptedWidth() {
        return imageAcceptedWidth;
    }

    public int getImageAcceptedHeight() {
        return imageAcceptedHeight;
    }
}
