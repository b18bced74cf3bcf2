/* Stand-in for the host platform: the field-control rules that apply to a user on an entity. */
package kd.bos.permission.api;

import java.util.List;

public class FieldControlRules {

    private final List<FieldControlRuleDto> fieldControlRuleDtos;

    public FieldControlRules(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
