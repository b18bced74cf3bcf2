/*
 * Stand-in for the host platform: facts about history-model entities. An entity inherits from the template
 * entity named by the "inherit" key of its metadata file metadata/<number>.json (e.g. "linetimeseqtpl");
 * an entity without the key, or without a metadata file, inherits from none ("").
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import org.apache.commons.io.IOUtils;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    private final Map<String, String> inherits = new ConcurrentHashMap<>();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** The number of the template entity the entity inherits from, or "". */
    public String entityInhRelation(String entityNumber) {
        return inherits.computeIfAbsent(entityNumber, number -> {
            String path = "metadata/" + number + ".json";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = HisCommonService.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) {
                    return "";
                }
                String inherit = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getString("inherit");
                return inherit == null ? "" : inherit;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        });
    }
}
