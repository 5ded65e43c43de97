// Stand-in for the umeng share SDK (a sign-in service, not rebuilt): the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only WEIXIN is declared in this stub, while the umeng SHARE_MEDIA enum also lists other
     * platforms such as QQ and SINA.
     */
    WEIXIN("com.tencent.mm");

    public final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }
}
