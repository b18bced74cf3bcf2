/*
 * Stand-in for the host platform: the code rules of an entity, read once per entity from the key
 * "codeRules" of its metadata file (classpath resource metadata/<number>.json):
 *   "codeRules": [{"number": "lc_importtest1_rule", "prefix": "LC", "digits": 5}]
 * number defaults to <entity>_rule<index>, prefix to "", digits to 5. An entity without the key
 * (or without a metadata file) has no code rule.
 */
package kd.bos.coderule.service.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;

public class CodeRuleCache {

    private static final Map<String, List<CodeRuleInfo>> RULES = new ConcurrentHashMap<>();

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        return RULES.computeIfAbsent(entityNumber, CodeRuleCache::read);
    }

    private static List<CodeRuleInfo> read(String entityNumber) {
        String path = "metadata/" + entityNumber + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = CodeRuleCache.class.getClassLoader();
        }
        JSONArray rules;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Collections.emptyList();
            }
            rules = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONArray("codeRules");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<CodeRuleInfo> list = new ArrayList<>();
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String number = rule.containsKey("number") ? rule.getString("number") : entityNumber + "_rule" + i;
            String prefix = rule.containsKey("prefix") ? rule.getString("prefix") : "";
            int digits = rule.containsKey("digits") ? rule.getIntValue("digits") : 5;
            list.add(new CodeRuleInfo(number, prefix, digits));
        }
        return Collections.unmodifiableList(list);
    }
}
