/*
 * Stand-in for the host platform: runs an operation ("save", "delete", or any "donothing..." key) on data
 * objects of one entity against the in-memory store.
 *
 * The entity's operation plug-ins are the class names under "operations" -> <opKey> -> "plugins" in its
 * metadata file metadata/<number>.json. The service creates them, calls onPreparePropertys and onAddValidators
 * (a save starts with the must-input check of the entity's fields, which a plug-in may remove), runs every
 * validator, calls beginOperationTransaction with the objects that passed, and then acts on the store: save
 * (which first gives new objects and new entry rows their ids, so errors name them) stores the objects (new or
 * loaded alike), delete removes
 * them, donothing changes nothing. Objects that failed validation are left alone; the result lists the pks of
 * the others, their bill numbers and the errors. Writes join the unit of work open on the thread (kd.bos.db.tx.TX).
 * Each run logs the plug-ins and validators it ran.
 */
package kd.bos.service.operation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.MemoryStore;

public class OperationServiceImpl {

    private static final Map<String, JSONObject> OPERATIONS = new ConcurrentHashMap<>();

    private static final Log LOG = LogFactory.getLog(OperationServiceImpl.class);

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objects == null || objects.length == 0) {
            return result;
        }
        boolean save = "save".equals(opKey);
        boolean delete = "delete".equals(opKey);
        if (!save && !delete && (opKey == null || !opKey.startsWith("donothing"))) {
            throw new IllegalArgumentException("unknown operation: " + opKey);
        }
        String entityNumber = objects[0].getDynamicObjectType().getName();
        List<AbstractOperationServicePlugIn> plugins = createPlugins(entityNumber, opKey);

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs(new ArrayList<>());
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        if (save) {
            validators.add(new MustInputValidator());
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }
        LOG.info("operation {} of {}: plug-ins {}, validators {}", opKey, entityNumber, simpleNames(plugins),
                simpleNames(validators));

        if (save) {
            for (DynamicObject obj : objects) {
                assignIds(obj);
            }
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<Object> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            for (ValidationErrorInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                failed.add(MemoryStore.key(error.getPkValue()));
            }
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if (!failed.contains(MemoryStore.key(obj.getPkValue()))) {
                passed.add(obj);
            }
        }
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(passed.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(beginArgs);
        }

        for (DynamicObject obj : passed) {
            if (save) {
                MemoryStore.save(obj);
            } else if (delete) {
                MemoryStore.remove(entityNumber, obj.getPkValue());
            }
            result.getSuccessPkIds().add(obj.getPkValue());
            String billNo = billNo(obj);
            if (billNo != null) {
                result.getBillNos().put(obj.getPkValue(), billNo);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static List<String> simpleNames(List<?> objects) {
        List<String> names = new ArrayList<>();
        for (Object object : objects) {
            names.add(object.getClass().getSimpleName());
        }
        return names;
    }

    /** The plug-ins of the operation, created by class name from the entity's metadata. */
    private static List<AbstractOperationServicePlugIn> createPlugins(String entityNumber, String opKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject operation = operations(entityNumber).getJSONObject(opKey);
        JSONArray names = operation == null ? null : operation.getJSONArray("plugins");
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                plugins.add(TypesContainer.<AbstractOperationServicePlugIn>createInstance(names.getString(i)));
            }
        }
        return plugins;
    }

    /** The "operations" object of the entity's metadata file (empty when there is no file or no key). */
    private static JSONObject operations(String entityNumber) {
        return OPERATIONS.computeIfAbsent(entityNumber, number -> {
            String path = "metadata/" + number + ".json";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = OperationServiceImpl.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) {
                    return new JSONObject();
                }
                JSONObject operations = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8))
                        .getJSONObject("operations");
                return operations == null ? new JSONObject() : operations;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        });
    }

    /** Gives the object, and every entry row in it, a new id where its primary key is empty. */
    private static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        ISimpleProperty pk = type.getPrimaryKey();
        Object key = MemoryStore.key(obj.getPkValue());
        if (pk != null && (key == null || Long.valueOf(0L).equals(key))) {
            long id = ID.genLongId();
            obj.set(pk.getName(), pk instanceof VarcharProp ? (Object) String.valueOf(id) : (Object) id);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** The bill number (bill) or number (base data) of the object, or null for other entities. */
    private static String billNo(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String field = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo()
                : type instanceof RefEntityType ? ((RefEntityType) type).getNumberProperty() : null;
        return field != null && obj.containsProperty(field) ? obj.getString(field) : null;
    }
}
