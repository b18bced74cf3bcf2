package kd.hr.impt.common;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述 分布式会话无关缓存
 * @缓存方式 无会话缓存 分布式缓存
 */
public class LocalCacheHelper {
	
	/**
	 * The cache name carries the account id when there is one, so each account gets its own cache
	 * region; it is resolved for the current account on each call.
	 */
	public static DistributeSessionlessCache getLocalCache(){
		String acctId = CacheKeyUtil.getAcctId();
		return CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(StringUtils.isBlank(acctId) ? "kd.hr.impt.common.LocalCacheHelper" 
            		: "kd.hr.impt.common.LocalCacheHelper"+"_"+acctId);
	}
}
