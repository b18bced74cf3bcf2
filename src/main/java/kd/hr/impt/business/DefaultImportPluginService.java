/*
 * Chooses extra import plugin class names for a set of entities. It returns an empty list for null
 * or empty input and the history-model plugin list as soon as one entity needs it; when no entity
 * needs it, it returns null.
 */
package kd.hr.impt.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 默认导入插件处理
 */
public class DefaultImportPluginService {

    private static final String[] hismodelPlugins = new String[]{"kd.hr.hies.formplugin.HisModelComHRImptPlugin"};

    public static List<String> getDefaultPlugins(List<String> entitys){
        if(CollectionUtils.isEmpty(entitys)) {
            return new ArrayList<>(0);
        }
        // 包含需要加载历史库插件的实体就需要返回历史库插件
        for (String entity : entitys) {
            if (ImportServiceHelper.needLoadHisModelPlugin(entity)) {
                // A new list is built on each call, so callers can change it without touching the
                // shared array.
                return Arrays.stream(hismodelPlugins).collect(Collectors.toList());
            }
        }
        return null;
    }
}
