/* Stand-in for the host platform: executes a function expression (formula) against variable values, through the formula engine. */
package kd.hr.hbp.business.function.service;

import java.util.Map;

import kd.bos.formula.FormulaEngine;

public class ReportFunctionExecuteService {

    public Object execute(String expression, Map<String, Object> values) {
        return FormulaEngine.execExcelFormula(expression, values);
    }
}
