/*
 * Stand-in for Aliyun NGA's NGASDKFactory (the real SDK cannot be had here): hands out the one NGASDK.
 */
package cn.sirius.nga;

public class NGASDKFactory {
    private static final NGASDK SDK = new NGASDK();

    public static NGASDK getNGASDK() {
        return SDK;
    }
}
