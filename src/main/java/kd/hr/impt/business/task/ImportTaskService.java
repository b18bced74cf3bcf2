/*
 * Declares an empty class with no members; the annotation keeps it out of coverage reports.
 */
package kd.hr.impt.business.task;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ImportTaskService {
}
