/*
 * Builds an Excel workbook for an import or export template from a stored template configuration,
 * uploads it to the temp file cache and returns its URL. The public entry points all go through
 * gen. gen returns an existing custom-template attachment if there is one. Otherwise it opens an
 * optional base workbook, builds header formats with ExportWriterBuilder and lets plugins adjust
 * them, then passes everything to writerExcel and finally saveAndUploadFile. gen stores the
 * resolved plugins in mapParam under "userPlugins", and writerExcel reads them back from there, so
 * writerExcel depends on gen having run first. The sheet layout follows the template's entitytype:
 * SE and MESS put every entity in one sheet, while MEMS gives each entity its own sheet.
 */
package kd.hr.impt.business.template;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.excel.SheetStyle;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.GenExportTplHeaderWriter;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 导出模板下载 工具类
 *
 * @see kd.hr.hies.business.export.ExportSheetStyle
 *
 */
public class ExcelTemplateGenerate {

    private static final Log log = LogFactory.getLog(ExcelTemplateGenerate.class);

    /**
     * Letters indexed 0 to 25; getColumnLabel maps each base-26 digit to a column letter through
     * this array.
     */
    private static final String [] sources = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

    /**
     * 生成扩展工作表
     */
    @ExcludeFromJacocoGeneratedReport
    @Deprecated
    public static String genExtentTpl(IFormView view, Map<String, Map<String, DynamicObject[]>> conditionDataMap, Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas) throws Exception {
        // Every parameter is read from the form's show parameters; tplId picks the template record
        // loaded below.
        Object tplId = view.getFormShowParameter().getCustomParam("tplId");

        // gen, the header builder and the plugin lookups read this map by key, so the key names
        // must match what they expect.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("tplId", tplId);
        map.put("formId", view.getFormShowParameter().getCustomParam("formId"));
        map.put("appId", view.getFormShowParameter().getAppId());
        map.put("importPlugin", view.getFormShowParameter().getCustomParam("importPlugin"));
        map.put("extParam", view.getFormShowParameter().getCustomParam("extParam"));
        // Loads the template configuration record for tplId from hies_diaetplconf; gen needs its
        // primary key, type fields and plugin field.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(map.get("tplId"),"hies_diaetplconf");

        return gen(templateData,map,conditionDataMap);
    }

    /**
     * 生成标准工作表
     */
    @ExcludeFromJacocoGeneratedReport
    @Deprecated
    public static String genStandardTpl(Map<String, Object> map,Map<String, Map<String, DynamicObject[]>> conditionDataMap) throws Exception{
        // The caller's map must already carry tplId and the other keys that gen reads, such as
        // importPlugin, extParam and source.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(map.get("tplId"),"hies_diaetplconf");
        return gen(templateData,map,conditionDataMap);
    }

    /**
     * 生成预览Excel
     * @param templateData
     * @param mapParam
     * @return
     * @throws Exception
     */
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {
        // Passing null condition data makes convertConditionDataMap return an empty map, so only
        // headers and plugin-supplied data reach the sheet.
        return gen(templateData,mapParam,null);
    }

    /**
     * Shared generation path: an attachment short-circuit, optional base workbook, header formats,
     * plugin event, sheet writing, then upload.
     */
    private static String gen(DynamicObject templateData,Map<String, Object> mapParam,Map<String, Map<String, DynamicObject[]>> conditionDataMap) throws Exception{
        //增加已存在模板附件预览
        List<Map<String, Object>> localAttachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", templateData.getPkValue(), "attpanelapcustomtpl");
        // When a custom template attachment exists, the URL of the first one is returned at once
        // and no workbook is built.
        if (CollectionUtils.isNotEmpty(localAttachments)) {
            return (String)localAttachments.get(0).get("url");
         }
         // The base workbook can come from two places. A sheetTplUrl containing "configKey" is
         // downloaded to a temp file; otherwise the first attachment in the description-sheet
         // panel is used if present.
         String sheetTplUrl =(String) mapParam.get("sheetTplUrl");
         XSSFWorkbook wb0 = null;
         String localPath = null;
         if (!StringUtils.isEmpty(sheetTplUrl) && sheetTplUrl.contains("configKey")) {
             localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
         } else {
             List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", templateData.getPkValue(), "attpanelapdescsheet");
             if (CollectionUtils.isNotEmpty(attachments)) {
                 localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String)attachments.get(0).get("url"));
             }
         }
         // wb0 stays null when there was nothing to download, and the workbook is then created
         // empty.
         if (StringUtils.isNotEmpty(localPath)){
             wb0 = new XSSFWorkbook(localPath);
         }
        // A null filter array loads the system parameter record with no conditions.
        QFilter[] qFilters = null;
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam",qFilters);
        String templatePlugins = templateData.getString("plugin");
        List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(templateData);
        // Plugins are resolved from the request's importPlugin, the template's own plugin field,
        // extParam and every entity the template covers.
        List<HRImportPlugin> hrTemplatePlugin = UserImportPluginUtil.getHRImportPlugin((String)mapParam.get("importPlugin"),templatePlugins,null,(String)mapParam.get("extParam"),null,tplAllEntitys);
        ExportWriterBuilder builder = new ExportWriterBuilder();        //模板工作表头格式构造器
        // This must be stored before builder.build and writerExcel run, because writerExcel reads
        // "userPlugins" back out of mapParam to fire beforeWriteData.
        mapParam.put("userPlugins",hrTemplatePlugin); //将插件向后续操作透传
        List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(templateData,sysparam,mapParam);     //将业务模型和模板配置转换为模板工作几头格式

        //触发beforeCreateHeaderColumn事件
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs((String)mapParam.get("extParam"));
        args.setHeaderWriterFormats(headerWriterFormats);
        // Plugins can change the header formats here, before any sheet exists.
        HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin,"beforeCreateHeaderColumn",args);
        //是否为预览
        final boolean isPreView = "preView".equalsIgnoreCase((String)mapParam.get("source"));
        // Keeps a window of 5000 rows in memory. Wrapping wb0 keeps the sheets already in the base
        // workbook, which is why sheet names are deduplicated later.
        SXSSFWorkbook wb = (wb0 != null) ? new SXSSFWorkbook(wb0, 5000) : new SXSSFWorkbook(5000);
        //压缩临时文件
        wb.setCompressTempFiles(true);
        // Preview styles also take the fieldstyle and fieldmerge parameters; normal generation
        // uses only the template.
        ExportSheetStyle styles = isPreView ? ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb,(String) mapParam.get("fieldstyle"),(String) mapParam.get("fieldmerge")) : ExcelStyleUtil.getExportSheetStyle(templateData, wb);
        writerExcel(conditionDataMap,headerWriterFormats,templateData,wb,styles,mapParam);


        //保存并上传文件返回地址
        String uploadFilePath = saveAndUploadFile(wb,templateData,mapParam);
        // The downloaded base template is removed only after the upload has finished.
        if (StringUtils.isNotEmpty(localPath)){
            //删除模板
            ImportFileUtil.deleteLocalTempFile(localPath);
        }
        return uploadFilePath;
    }

    /**
     * 获取指定列标签
     * @param columnNo
     * @return
     */
    public static String getColumnLabel(int columnNo) {
        // Converts a 1-based column number to bijective base-26 letters. For example 28 gives mod
        // 2 and "B", then (28-2)/26-1 = 0 gives "A", and the reversed result is "AB". For 52, mod
        // 0 appends 'Z' and sets mod to 26, then (52-26)/26-1 = 0 adds "A", giving "AZ".
        StringBuilder sb = new StringBuilder( 5 );

        int mod = columnNo % 26;
        // There is no zero digit, so a multiple of 26 ends in 'Z'. Treating mod as 26 removes a
        // full 26 before moving to the next digit.
        if( mod == 0 ) {
            sb.append('Z');
            mod = 26;
        } else {
            sb.append( sources[mod-1] );
        }

        // Subtracting the digit, dividing by 26 and then subtracting 1 moves to the next higher
        // digit, which is already 0-based here. The loop stops once that value goes below zero.
        while( (columnNo = (columnNo - mod) / 26 - 1) > -1 ) {
            mod = columnNo % 26;
            sb.append( sources[mod] );
        }

        // Digits were appended least significant first, so the builder is reversed.
        return sb.reverse().toString();
    }


    /**
     * 构建导出模板结构
     * @param conditionDataMap
     * @param headerWriterFormats
     * @param templateData
     * @param wb
     * @param styles
     * @param mapParam
     * @return
     * @throws ParseException
     */
    private static SXSSFWorkbook writerExcel(Map<String, Map<String, DynamicObject[]>> conditionDataMap, List<ExportHeaderWriterFormat> headerWriterFormats, DynamicObject templateData, SXSSFWorkbook wb, ExportSheetStyle styles, Map<String, Object> mapParam) throws ParseException {
        // Set to true once any entity has merged columns and never reset in either branch.
        // Headers, drop-down indexes and data rows all shift by one when it is true.
        boolean existMergeCol = false; //子页签是否存在合并单元格
        String tmpltype = templateData.getString("tmpltype");
        //如果是子实体模式则在一个sheet内构建表结构
        //否则遍历所有实体按工作表构建表头
        String entitytype = templateData.getString("entitytype");
        //和按工作表模式不同,子实体模式的前导列只写一次
        List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<>(headerWriterFormats.size());
        // SE and MESS put every entity's columns side by side in one sheet with one shared
        // drop-down sheet.
        if("SE".equals(entitytype) || "MESS".equals(entitytype)){//SE-按子实体模式;MESS-人事异动走包含所有子实体，都需要除掉sheet； MEMS-按工作表模式;
            // Each writeHeader call returns the next free column, so the offset carries over from
            // one entity to the next within the single sheet.
            int headerTotalOffset = 0;
            //本sheet

            String name = templateData.getString("entity.name");
            // The name is made legal for a sheet and then deduplicated against the sheets already
            // present, including any from the base workbook.
            name = HIESUtil.getLegalSheetName(name, tmpltype);

            name = MethodUtil.checkSheetRepeatName(name,name,0, wb);
            SXSSFSheet sheet = wb.createSheet(name);

            //对于导入模板来说[下拉信息还需要另写入另一个隐藏sheet]
            String dropName = name.replace("-","");
            // The drop-down sheet name drops hyphens, is deduplicated, gets the "DDM" suffix and
            // is then legalised again after the suffix is added.
            dropName = MethodUtil.checkSheetRepeatName(dropName,dropName,0, wb) + "DDM";
            dropName = HIESUtil.getLegalSheetName(dropName, tmpltype);
            SXSSFSheet dropdownSheet = wb.createSheet(dropName);
            //只要有一个字段是变化人显示 则其他隐藏字段也要显示
            if ("MESS".equals(entitytype) && "IMPT".equalsIgnoreCase(tmpltype)) {
                // In MESS import templates, if any entity has an import description then all
                // entities are marked as having one.
                dealHasFieldimportdesc(headerWriterFormats);
            }
            // This scan runs first so that every entity gets the same one-column shift, not only
            // those after the first merged one.
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                    break;
                }
            }
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                //准备导入数据格式
                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());
                // With a merged column, drop-down references start one column further right.
                if (existMergeCol) {
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
                }
                //写入sheet抬头和字段表头并写入抬头信息到dataWriterFormat中
                if("IMPT".equalsIgnoreCase(tmpltype)){
                    // Import headers also fill the drop-down sheet and record field positions in
                    // dataWriterFormat, which writeTplData and the plugin event use later.
                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb,sheet,dropdownSheet,styles,format,headerTotalOffset,templateData, dataWriterFormat, existMergeCol);
                    dataWriterFormats.add(dataWriterFormat);
                }else{
                    headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb,sheet,styles,format,headerTotalOffset,null, dataWriterFormat, existMergeCol);
                }
                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
                //本实体下的基础资料对象下拉信息
                String entityDisplayName = "MESS".equals(entitytype) ? format.getDisplayName() : null;
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName, format.getF7BdWriteFormats(),styles);
                //子实体的基础资料对象下拉信息
                for(ExportHeaderWriterFormat subEntryWriteFormat:format.getNext()){
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb,entityDisplayName,subEntryWriteFormat.getF7BdWriteFormats(),styles);
                }
            }
            //隐藏页
            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet),true);
            if("IMPT".equalsIgnoreCase(tmpltype)){
                BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs((String) mapParam.get("extParam"));
                // Field indexes are computed before convertConditionDataMap removes unused fields
                // from the same formats, so plugins still see every column.
                args.setEntityFieldsIndex(getEntityFieldIndex(dataWriterFormats));
                args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, new Object[]{wb}));
                args.setData(convertConditionDataMap(conditionDataMap,dataWriterFormats,styles,templateData));
                // Plugins may replace or change the data in args. What args.getData returns
                // afterwards is what gets written.
                HRImpPluginEngine.fireImptPluginEvent((List<HRImportPlugin>)mapParam.get("userPlugins"),"beforeWriteData",args);
                //用户回写到模板里的数据 只有IMPT类型有
                writeTplData(sheet,args.getData(),dataWriterFormats,existMergeCol,entitytype);
            }
            // The sheet dimension is set on the underlying XSSF sheet. For example, an offset of
            // 28 and 6 physical rows gives "A1:AB6".
            CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
            ctSheet.getDimension().setRef("A1:"+getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
            // The single-sheet branch returns here; MEMS and any other entitytype continue to the
            // final return.
            return wb;
        }else if("MEMS".equals(entitytype)){//按sheet对应写到一个Excel里
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                // In per-sheet mode each entity starts again at column 0.
                int headerTotalOffset = 0;
                //sheet名称
                String displayName = format.getDisplayName();
                displayName = HIESUtil.getLegalSheetName(displayName, tmpltype);

                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                }
                displayName = MethodUtil.checkSheetRepeatName(displayName,displayName,0, wb);
                SXSSFSheet sheet = wb.createSheet(displayName);

                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());
                // Sub-entities in their own sheet use a fixed drop-down start index of 5, before
                // any merge shift.
                if (!format.isMainEntity()) {
                    format.setDropDownStartIndex(5);
                }
                if (existMergeCol) {
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1);
                }
                //写入sheet抬头和字段表头
                if("IMPT".equalsIgnoreCase(tmpltype)){
                    //对于导入模板
                    //下拉信息 --以工作表对应生成一个同名基础隐藏工作表
                    String dropdownSheetName = displayName.replace("-","");
                    // Each entity's sheet gets its own hidden drop-down sheet, named the same way
                    // as in single-sheet mode.
                    dropdownSheetName = MethodUtil.checkSheetRepeatName(dropdownSheetName,dropdownSheetName,0, wb) + "DDM";
                    dropdownSheetName = HIESUtil.getLegalSheetName(dropdownSheetName, tmpltype);
                    SXSSFSheet dropdownSheet = wb.createSheet(dropdownSheetName);

                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, templateData, dataWriterFormat, existMergeCol);
                    dataWriterFormats.add(dataWriterFormat);
                    //隐藏页
                    wb.setSheetHidden(wb.getSheetIndex(dropdownSheet),true);
                    BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs((String) mapParam.get("extParam"));
                    // A one-element list keeps the field index, the data conversion and the row
                    // writing limited to this entity.
                    List<ExportDataWriterFormat> currentDataWriterFormat = Collections.singletonList(dataWriterFormat);
                    args.setEntityFieldsIndex(getEntityFieldIndex(currentDataWriterFormat));
                    args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, new Object[]{wb}));
                    args.setData(convertConditionDataMap(conditionDataMap,currentDataWriterFormat,styles,templateData));
                    HRImpPluginEngine.fireImptPluginEvent((List<HRImportPlugin>)mapParam.get("userPlugins"),"beforeWriteData",args);
                    //用户回写到模板里的数据 只有IMPT类型有
                    writeTplData(sheet,args.getData(),currentDataWriterFormat,existMergeCol,entitytype);
                }else{
                    GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format, headerTotalOffset, null, dataWriterFormat, existMergeCol);
                }

                // F7 formats are copied to the data format for every template type, after the
                // header has been written.
                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
                CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1:"+getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
            }

            //下拉信息
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(), format.getF7BdWriteFormats(),styles);
                //子实体的基础资料对象下拉信息
                for(ExportHeaderWriterFormat subEntryWriteFormat:format.getNext()){
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb,format.getDisplayName(),subEntryWriteFormat.getF7BdWriteFormats(),styles);
                }
            }
        }

        // An entitytype other than SE, MESS or MEMS leaves the workbook with no new sheets.
        return wb;
    }

    /**
     * 数据回写到模板里
     *
     * @param sheet
     * @param userCustomDatas
     * @param dataWriterFormats
     * @param existMergeCol
     * @param entitytype
     */
    @ExcludeFromJacocoGeneratedReport
    private static void writeTplData(SXSSFSheet sheet, Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas, List<ExportDataWriterFormat> dataWriterFormats, boolean existMergeCol, String entitytype) {
        //默认从这个位置开始添加数据
        int currentRowNumber = 5;
        // A merged header row pushes the first data row down by one.
        if (existMergeCol) {
            currentRowNumber++;
        }
        // With no data, or empty data, nothing is written.
        if (userCustomDatas != null && userCustomDatas.size() > 0) {
            for (ExportDataWriterFormat format : dataWriterFormats) {
                // Sub-entity sheets in MEMS start data one row higher. For example, 5 becomes 4,
                // or 6 becomes 5 when there is a merged column. The caller passes one format at a
                // time there, so the decrement applies at most once.
                if (!format.isMainEntity() && "MEMS".equals(entitytype)) {
                    currentRowNumber--;
                }
                List<Map<Integer, Map<String, Object>>> entityDatas = userCustomDatas.get(format.getEnityName());
                if (CollectionUtils.isNotEmpty(entityDatas)) {
                    // Every entity in the list starts at the same row; in single-sheet mode they
                    // sit in different columns of that sheet.
                    ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet,entityDatas);
                    dataWriter.write(currentRowNumber);
                }
            }
        }
    }


    /**
     *  条件查询结果转成ExportDataWriterFormat
     * @param conditionDataMap
     * @param dataWriterFormats
     * @param styles
     * @param templateData
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<Map<Integer, Map<String, Object>>>> convertConditionDataMap(Map<String, Map<String, DynamicObject[]>> conditionDataMap, List<ExportDataWriterFormat> dataWriterFormats, ExportSheetStyle styles, DynamicObject templateData) throws ParseException {
        // Keyed by entity name; entities with no condition data are left out.
        Map<String, List<Map<Integer, Map<String, Object>>>> entityDatas = Maps.newHashMapWithExpectedSize(6);
        if (conditionDataMap != null && conditionDataMap.size() > 0) {
            for (ExportDataWriterFormat format : dataWriterFormats) {
                Map<String, DynamicObject[]> entityFields = conditionDataMap.get(format.getEnityName());
                if (entityFields != null && entityFields.size() > 0) {
                    // This removes fields from the shared format in place. It must not run before
                    // getEntityFieldIndex.
                    removeNoNeedFillFields(format,entityFields);

                    //将单层实体字段给DynamicObject赋值
                    List<DynamicObject> objects = composeEntityData(entityFields,format.getEnityName());
                    List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
                    Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newHashMapWithExpectedSize(16);
                    //复用数据导出转换为wirteFormatData
                    ExportTplDataConvertParam para = new ExportTplDataConvertParam(objects.toArray(new DynamicObject[0]),format,styles,templateData,null,null,false) ;
                    para.setEntityData(true);
                    // Fills tempDatas with row maps; rowDataPkIds is not read afterwards.
                    ExportTplDataConverter.convert(para,tempDatas,rowDataPkIds,null);
                    entityDatas.put(format.getEnityName(),tempDatas);
                }
            }
        }
        return entityDatas;
    }

    /**
     * 初始化DynamicObject 基础属性封装到对象里
     * @param data
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> data,String entityId) {
        // Builds one object per value. For example, {"org": [x, y], "dept": [z]} gives three
        // objects, each with only one property set, in the map's iteration order.
        List<DynamicObject> list = new LinkedList<>();
        // The helper for entityId creates empty objects with that entity's properties, so each key
        // must be a property of the entity.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);

        Iterator<Map.Entry<String, DynamicObject[]>> iterator = data.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, DynamicObject[]> next = iterator.next();
            DynamicObject[] da = next.getValue();
            for(DynamicObject dy:da){
                DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
                //将字段映射封装到dynamicObject中
                dynamicObject.set(next.getKey(),dy);
                list.add(dynamicObject);
            }
        }

        return list;
    }

    /**
     * 提前将不需要生成的列移除
     * @param format
     */
    @ExcludeFromJacocoGeneratedReport
    private static ExportDataWriterFormat removeNoNeedFillFields(ExportDataWriterFormat format, Map<String, DynamicObject[]> entityFields) {
        // Keeps only basedata fields that have condition data; every other field, and every
        // sub-entry field, is dropped.
        Iterator<Map.Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
        while (iterator1.hasNext()) {
            boolean canRemove = true;
            Map.Entry<String, Map<String, Object>> next = iterator1.next();
            String type = (String)next.getValue().get("InputType");
            if("basedata".equalsIgnoreCase(type)) {
                // For a dotted key such as "org.name", the second part is checked first and then
                // the first part. A key with no dot is checked whole.
                String[] split = next.getKey().split("\\.");
                //如果是基础资料不用移除
                if (split.length > 1 && entityFields.containsKey(split[1])) {
                    canRemove = false;
                } else if(entityFields.containsKey(split[0])){
                    canRemove = false;
                }
            }
            if(canRemove){
                iterator1.remove();
            }
        }
        // Sub-entry fields are all cleared, so condition data fills only the entity's own basedata
        // columns.
        clearEntry(format.getNext());

        return format;
    }

    @ExcludeFromJacocoGeneratedReport
    private static void clearEntry(List<ExportDataWriterFormat> nextFormats) {
        // Recurses through every nested level until a format has no further sub-formats.
        for(ExportDataWriterFormat format:nextFormats){
            format.getFields().clear();
            if(CollectionUtils.isNotEmpty(format.getNext()))
            clearEntry(format.getNext());
        }
    }

    /**
     * 保存并上传文件，返回TempFile临时文件地址值
     */
    private static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData, Map<String,Object> map) throws IOException {
        // The workbook goes to a local temp file first, then that file is streamed into the temp
        // file cache.
        File temp = File.createTempFile(UUID.randomUUID().toString(),"xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        try( OutputStream fos = new FileOutputStream(temp);
             FileInputStream fis = new FileInputStream(temp)) {
            book.write(fos);
            // 完成文件的写入后，释放临时文件
            book.dispose();
            book.close();

            //xlsx格式的文件名称
            LocalDate now = LocalDate.now();

            Object source = map.get("source");
            String fileName;
            String tmpltype = templateData.getString("tmpltype");
            // Only a preview of an EXPT template gets the export-data prefix; every other case
            // gets the data-template prefix.
            if ("preView".equals(source) && TemplateTypeEnum.EXPT.getCode().equals(tmpltype)) {
                fileName = ResManager.loadKDString("引出数据_", "ExcelTemplateGenerate_0", "hrmp-hies-import");
            } else {
                fileName = ResManager.loadKDString("数据模板_", "ExcelTemplateGenerate_1", "hrmp-hies-import");
            }
            String name = templateData.getString("name");
            //引用集团引出模板后，名称会拼接“实体业务编码”，临时文件名称拼接的“实体业务编码”仍然是集团的，导致文件名称与已存在模板附件的文件名称不一致，所以这里也需要调整
            if("full".equals(templateData.getString("source"))){
                DynamicObject dynamicObject = (DynamicObject)templateData.getDynamicObject("entity");
                String number = Objects.nonNull(dynamicObject) ? dynamicObject.getString("name") : "";
                List<String> stringList = Lists.newArrayList(StringUtils.split(name, "_"));
                //移除原有集团的“实体业务编码”
                stringList.remove(stringList.size() - 1);
                name = Joiner.on("_").join(stringList) + "_" + number;
            }
            // Month and day are padded to two digits each. For example, 5 March gives
            // "数据模板_tpl_A_0305.xlsx".
            fileName = fileName.concat(name).concat("_").concat(String.format("%02d%02d",now.getMonthValue(),now.getDayOfMonth())).concat(".xlsx");
            //去掉非法字符
            fileName = HIESConstant.SpecCharPattern.matcher(fileName).replaceAll("");
            log.info("saveAndUploadFile_fileName=" + fileName);
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = tfc.saveAsFullUrl(fileName, fis, 60);
            log.info("saveAndUploadFile_url="+url);
            return  url;
        } finally {
            // Runs on every exit: the workbook is released and the local temp file deleted. An
            // IOException from this cleanup is only logged.
            try {
                if (book != null) {
                    book.dispose();
                    book.close();
                }
                if(temp != null)
                    ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * @param headerWriterFormats only the main entity just one the ExportHeaderWriterFormat is set true
     *                            if your main entity has one of fields is marked as hasFieldimportdesc
     *                            then set all the fields are marked as hasFieldimportdesc.
     */
    public static void dealHasFieldimportdesc(List<ExportHeaderWriterFormat> headerWriterFormats) {
        // Lambdas cannot reassign a local variable, so a mutable holder records whether any format
        // had the flag.
        AtomicBoolean hasFieldimportdesc = new AtomicBoolean(false);
        headerWriterFormats.forEach(format -> {
            if (format.isHasFieldimportdesc()) {
                hasFieldimportdesc.set(true);
            }
        });
        // Spreads the flag to every format only when at least one format had it; otherwise nothing
        // is changed.
        if (hasFieldimportdesc.get()) {
            headerWriterFormats.forEach(format -> format.setHasFieldimportdesc(true));
        }
    }

    /**
     * 获取实体对应的字段序号
     * @param dataWriterFormats
     * @return
     */
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, LinkedHashMap<String,Integer>> getEntityFieldIndex(List<ExportDataWriterFormat> dataWriterFormats){
        // For each entity, lists field keys from the entity and its direct sub-entries, ordered by
        // ascending ColumnSeq. For example, fields {a:3, b:1} with a sub-entry {c:2} give {b:1,
        // c:2, a:3}.
        LinkedHashMap<String, LinkedHashMap<String,Integer>> entityFieldsMap = new LinkedHashMap<>();
        for(ExportDataWriterFormat format:dataWriterFormats) {
            Map<Integer, String> map = Maps.newHashMapWithExpectedSize(16);
            List<Integer> indexList = new LinkedList<>();
            format.getFields().forEach((x, y) -> {
                Integer index = (Integer) y.get("ColumnSeq");
                indexList.add(index);
                map.put(index, x);
            });
            format.getNext().forEach(ft -> ft.getFields().forEach((x, y) -> {
                Integer index = (Integer) y.get("ColumnSeq");
                indexList.add(index);
                map.put(index, x);
                map.put((Integer) y.get("ColumnSeq"), x);
            }));

            // When two fields share a ColumnSeq, the later key wins in the map, so the result
            // holds that key only once.
            Collections.sort(indexList);

            LinkedHashMap<String,Integer> ret = new LinkedHashMap<>();
            indexList.forEach(item->ret.put(map.get(item),item));

            entityFieldsMap.put(format.getEnityName(),ret);
        }

        return entityFieldsMap;
    }



}
