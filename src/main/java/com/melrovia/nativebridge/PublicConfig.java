/*
 * Constants shared across the bridge: CDN locations, the update envelope and its on/off switch, a
 * Base64 public key, and the WeChat identifiers shown on the diagnostics screen. Every field is
 * static final and set at declaration, so nothing here can change at runtime.
 */
package com.melrovia.nativebridge;

public final class PublicConfig {
    public static final String RESOURCE_ROOT = "https://game-cdn.example/nxgame/";
    public static final String DEBUG_LAN_HOST = "";

    public static final String UPDATE_ENVELOPE_URL = "https://game-cdn.example/nxgame/runtime-release.json";
    /**
     * While this is false, UPDATE_ENVELOPE_URL is a configured value only.
     */
    public static final boolean REMOTE_UPDATES_ENABLED = false;

    /**
     * The concatenated literals form a single constant string.
     */
    public static final String PUBLIC_KEY_SPKI =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6mGIV0VTfw5rrC1ogSne" +
            "22lhTl3MmnoCuf00tglB5G9oTK189W5va4VNSvN+azbKESRrRjr7HF92K3Si7C6p" +
            "S8Muw3zQ0w+XH4jG/u/W9NGCgepNBwnVt76g0DSn1rcRpcRmeoYiGxj6SkRHKce7" +
            "9mXq5xBUdqslo1zBwGxkViXHsKxGnpKDcPQXwB3NkqDlB+pVT25IzqcmoKzkOqMl" +
            "X8bQS5Vt1yXUMnZB9W+07AQMmaVqlOnWZ9OVf1L3viE0Bh1pezl0lSZqMIiaMJc5" +
            "mPlxq2TLkTtPd0SSUyH4bGiTczKikKGLrCnx7ik6QLaYBbqSTZYW4E92kAz5ZsHB" +
            "Kx+1JOEA1wQM/7xS5/W1PNT2pkafDYM0l/4YYcWEofABZ7ArPSuCHjrlEU3Uz2Ne" +
            "seCoXsW4zZbmKVELGeX5oDJNc32wKLd3/7qh80JKsWEwMeHImqR4OBhtwHoPtEoi" +
            "J1AtqlSV3KBSq1ztRGNPkq0fQX1CUdJBnNY2SBDd8VoXAgMBAAE=";

    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Shown on the diagnostics screen as 32 lowercase hex characters.
     */
    public static final String EXPECTED_CERT_MD5 = "2c5f61bf91cff66739a63419fc5aa00d";
}
