// Stand-in for the vipshop union SDK (not served by any registry): the link types.
package com.union.sdk.api.params;

public class GenCpsUrlReqConfig {
    public enum JumpType { VIP }
}
