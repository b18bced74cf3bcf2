/*
 * Collects the validation handlers a plugin registers before validators are initialized, grouped
 * by ValidatorEnum type in a LinkedMultiValueMap. setValidator appends rather than replaces, so
 * two calls with one type keep both handlers in insertion order, duplicates included.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.annotation.SdkPublic;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 初始化校验器前执行插件
 *
 */
@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -1015477740935081291L;
    /**
     * 校验类型 key为校验类型，value为校验方法
     */
    private
    MultiValueMap<ValidatorEnum,
            AbstractValidateHandler> abstractValidateHandler = new LinkedMultiValueMap();

    public BeforeInitValidatorEventArgs(ImportContext context) {
        super(context);
    }

    public void setValidator(ValidatorEnum validatorEnum,
                      AbstractValidateHandler validateHandler){
         // Appends to the list for this type, creating the list on first use.
         abstractValidateHandler.add(validatorEnum,validateHandler);
    }

    public List<AbstractValidateHandler> getAbstractValidateHandler(ValidatorEnum validatorEnum){
        // Returns null for a type with no registered handler, not an empty list.
        return abstractValidateHandler.get(validatorEnum);
    }

    public MultiValueMap<ValidatorEnum, AbstractValidateHandler> getAbstractValidateHandler() {
        // Returns the live map, so changes made through it are seen by later lookups.
        return abstractValidateHandler;
    }
}
