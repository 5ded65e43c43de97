// Stand-in for the vipshop union SDK (not served by any registry): what to hand over.
package com.union.sdk.api.params;

public class JumpCustomUrlConfig {
    public GenCpsUrlReqConfig.JumpType jumpType;
    public String deeplinkUrl;
}
