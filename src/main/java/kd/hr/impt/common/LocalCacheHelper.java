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
	 * region; it is fixed when the class loads.
	 */
	private static DistributeSessionlessCache localCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(StringUtils.isBlank(CacheKeyUtil.getAcctId()) ? "kd.hr.impt.common.LocalCacheHelper" 
            		: "kd.hr.impt.common.LocalCacheHelper"+"_"+CacheKeyUtil.getAcctId());

	public static DistributeSessionlessCache getLocalCache(){
		return localCache;
	}
}
