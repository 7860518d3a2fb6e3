/*
 * Broadcasts ad lifecycle events to subscribed receivers through one shared instance. Callers pass
 * a block id, a platform id and a life code. Codes 10 to 12 go to each receiver's
 * receiveLoadStatus, and codes 13 to 16 go to receiveShowStatus, with each receiver getting its
 * own new StatusBean. Any other code, including UNDEFINED, is dropped without notifying anyone.
 */
package com.valretix.platform.core;

import java.util.HashSet;
import java.util.Set;

/**
 * 广告平台状态监听者
 * 可以通过该类来实现订阅广告平台的生命周期(广告平台被创建、插屏广告加载成功等)
 */
public class PlatformStatusListener {

    public static final int UNDEFINED = 0;
    public static final int LOAD_START = 10;
    public static final int LOAD_SUCCESSFUL = 11;
    public static final int LOAD_FAILED = 12;
    public static final int DISPLAY_SUCCESSFUL = 13;
    public static final int DISPLAY_FAILED = 14;
    public static final int DISMISS = 16;
    public static final int CLICK = 15;

    /**
     * Holder idiom: the JVM creates the instance the first time get() touches this class, once,
     * under class-initialization locking.
     */
    private static class SingleTon {
        private static PlatformStatusListener instance = new PlatformStatusListener();
    }

    /**
     * A HashSet, so subscribing the same receiver twice keeps one entry, and delivery order is
     * unspecified. Receivers must not subscribe or unsubscribe from inside a callback, because
     * changing the set mid-loop makes its iterator throw ConcurrentModificationException.
     */
    private Set<IReceiver> mObservers = new HashSet<>();

    public static PlatformStatusListener get() {
        return SingleTon.instance;
    }

    public void subscribe(IReceiver iReceiver) {
        // Null is ignored so the notify loops never call a method on null.
        if (iReceiver == null) {
            return;
        }
        mObservers.add(iReceiver);
    }

    public void unSubscribe(IReceiver iReceiver) {
        mObservers.remove(iReceiver);
    }

    public void notifyStatus(String ourBlockId, String platformId, int lifeCode, String msg) {
        switch (lifeCode) {
            case LOAD_START:
            case LOAD_FAILED:
            case LOAD_SUCCESSFUL:
                notifyLoad(ourBlockId, platformId, lifeCode, msg);
                break;
            case DISPLAY_SUCCESSFUL:
            case DISPLAY_FAILED:
            case CLICK:
            case DISMISS:
                notifyShow(ourBlockId, platformId, lifeCode, msg);
                break;
        }
    }

    /**
     * Fills msg with the code's constant name. For example, notifyStatus(b, p, 11) sends
     * "LOAD_SUCCESSFUL" to receiveLoadStatus. An unlisted code leaves msg empty and is then
     * dropped by the four-argument overload.
     */
    public void notifyStatus(String ourBlockId, String platformId, int lifeCode) {
        String msg = "";
        switch (lifeCode) {
            case LOAD_START:
                msg = "LOAD_START";
                break;
            case LOAD_FAILED:
                msg = "LOAD_FAILED";
                break;
            case LOAD_SUCCESSFUL:
                msg = "LOAD_SUCCESSFUL";
                break;
            case DISPLAY_SUCCESSFUL:
                msg = "DISPLAY_SUCCESSFUL";
                break;
            case DISPLAY_FAILED:
                msg = "DISPLAY_FAILED";
                break;
            case CLICK:
                msg = "CLICK";
                break;
            case DISMISS:
                msg = "DISMISS";
                break;
        }
        notifyStatus(ourBlockId, platformId, lifeCode, msg);
    }

    private void notifyLoad(String our, String platform, int code, String msg) {
        // Load events get an empty string in place of a null message.
        if (msg == null) {
            msg = "";
        }
        for (IReceiver o : mObservers) {
            o.receiveLoadStatus(new StatusBean(our, platform, code, msg));
        }
    }

    private void notifyShow(String our, String platform, int code, String msg) {
        for (IReceiver o : mObservers) {
            o.receiveShowStatus(new StatusBean(our, platform, code, msg));
        }
    }

    /**
     * An inner, non-static class, so each bean holds a reference to the listener. Its
     * package-private constructor keeps creation inside this package.
     */
    public class StatusBean {

        private String ourBlockId;

        private String platformId;

        private int lifeCode;

        private String msg;

        private int errorCode = -2;

        StatusBean(String ourBlockId, String platform, int code, String msg) {
            this.ourBlockId = ourBlockId;
            this.platformId = platform;
            this.lifeCode = code;
            this.msg = msg;
        }

        public String getOurBlockId() {
            return ourBlockId;
        }

        public String getPlatformId() {
            return platformId;
        }

        public int getLifeCode() {
            return lifeCode;
        }

        public String getMsg() {
            return msg;
        }
    }

    public interface IReceiver {

        void receiveLoadStatus(StatusBean status);

        void receiveShowStatus(StatusBean status);
    }
}
