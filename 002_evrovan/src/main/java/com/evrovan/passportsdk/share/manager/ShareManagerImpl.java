/*
 * Base for the platform share managers: no client detection by default, and nothing to release on
 * destroy.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;

/**
 * 分享管理器基类，给出{@link IShareManager}中可选方法的默认实现，
 * 各平台的分享管理器继承此类并实现{@link IShareManager#share}
 */
public abstract class ShareManagerImpl implements IShareManager {

    /**
     * 默认不检测，返回false；能检测客户端的平台覆盖此方法
     */
    @Override
    public boolean isInstalled(Activity activity) {
        return false;
    }

    /**
     * 默认没有需要释放的资源
     */
    @Override
    public void destroy() {

    }
}
