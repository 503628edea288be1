package com.garlerel.zjjk.util;

import android.text.TextUtils;

/**
 * Whether a failed submission may be kept to be sent later (RequestCacheTable): only for a signed-in
 * user, whose kept requests SyncRequestCacheManager sends under that user's session.
 */
public class CacheUtils {

	public static boolean needCache() {
		return !TextUtils.isEmpty(SPUserUtil.getSessionId());
	}
}
