/*
 * Stand-in for the host platform: reads design metadata. The metadata of an entity is the same
 * file EntityMetadataCache reads (metadata/<number>.json); its id is the entity number.
 */
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.perm.PermissionDimension;

public class MetadataDao {

    /** The metadata id of the entity: its number, when its metadata exists; else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return resource(number) != null ? number : null;
    }

    /** The entity metadata with the given id, with the permission dimension it declares. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        String text = resource(id);
        if (text == null) {
            throw new IllegalArgumentException("No metadata for entity " + id);
        }
        JSONObject json = JSON.parseObject(text);
        PermissionDimension dimension = null;
        JSONObject dimJson = json.getJSONObject("permissionDimension");
        if (dimJson != null) {
            dimension = new PermissionDimension(dimJson.getString("dataDimensionField"),
                    dimJson.getString("publishApps"));
        }
        return new EntityMetadata(new Entity(dimension));
    }

    private static String resource(String number) {
        if (number == null) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MetadataDao.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + number, e);
        }
    }
}
