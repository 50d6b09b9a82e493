/*
 * Turns invoice sheets in the tax bureau's Excel layout into JSON invoice objects and validates
 * them. getInvoiceObjectArray reads one sheet column by column, maps each header through
 * invoiceCell2Name and records each object's source row under "row". checkInvoice takes arrays of
 * such objects keyed by sheet index and uses that "row" key to find each source row. It rejects or
 * normalises each invoice and writes a result message into an extra column of the same workbook.
 * It then uploads the annotated workbook as a temporary file and tracks progress in a cache entry
 * keyed by a new file id.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelAuthResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelDeductResolverConstant;
import kd.imc.rim.common.invoice.collector.TaxExcelResolverConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * excel解析辅助类
 */
public abstract class ExcelInvoiceImportUtil {
    private static Log logger = LogFactory.getLog(ExcelInvoiceImportUtil.class);

    /**
     * Maps display header text to a field code for the current thread. It starts empty, and in
     * that case getFieldChineseName returns the field code unchanged.
     */
    private static ThreadLocal<Map<String, String>> codeNameMap = ThreadLocal.withInitial(HashMap::new);

    /**
     * 校验，组装集合发票数据
     * @param fileParam 文件信息
     * @param checkFieldMap 必传字段校验集表
     * @param checkDataParam 待校验数据
     * @return 合法数据集合
     */
    public static JSONObject[] checkInvoice(Workbook workbook, JSONObject fileParam, Map<Integer, Set<String>> checkFieldMap, int startRow, Map<Integer, JSONObject[]> checkDataParam) {
        // Only invoices that pass every check are returned. A rejected row gets its reason in the
        // result column and is left out. The workbook is closed in the finally block, so callers
        // must not use it afterwards. Any exception, including a missing header row at startRow,
        // sets resolve_status to "3" and is rethrown as a MsgException.
        long startTime = System.currentTimeMillis();
        logger.info("统计确认、抵扣和不抵扣导入，字段校验，开始，{}", startTime);

        // An empty map returns null, not an empty array, before any cache entry is written. The
        // workbook is not closed on this path, because the try block has not been entered yet.
        if (MapUtils.isEmpty(checkDataParam)) {
            return null;
        }

        String excelType = fileParam.getString("excelType");
        // codeNameMap is kept per thread and is replaced only for the deduct, not-deduct and
        // authenticate types. For any other excelType, getFieldChineseName uses whatever map the
        // previous import on this thread left behind.
        boolean deductImportFlag = "import_deduct_excel".equals(excelType) || "import_not_deduct_excel".equals(excelType);
        if (deductImportFlag) {
            codeNameMap.set(TaxExcelDeductResolverConstant.getInvoiceResolver());
        }
        if ("import_authenticate_excel".equals(excelType)) {
            codeNameMap.set(TaxExcelAuthResolverConstant.getInvoiceResolver());
        }
        List<JSONObject> invoiceList = new ArrayList<>();

        String fileName = fileParam.getString("fileName");
        // resolve_status moves from "1" to "2" once a result file is uploaded, or to "3" on
        // failure. The JSON cached under fileId is rewritten at each change.
        JSONObject excelImportResult = new JSONObject();
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", "1");
        excelImportResult.put("excel_name", fileName);
        excelImportResult.put("upload_time", new Date());
        excelImportResult.put("operate_user", RequestContext.get().getUserId());
        // 记录当前用户的导入文件id，缓存时长取临时文件最长时效
        String fileKey = "excel_file_id" + RequestContext.get().getUserId();
        String cache = CacheHelper.get(fileKey);
        int timeout = CommonUtils.getTempFileMaxTimeout();
        // The user's id list is stored as a JSON array string. The new id is appended and the
        // whole list is saved again with the same timeout.
        JSONArray fileIds = cache == null ? new JSONArray() : JSONArray.parseArray(cache);
        if (!fileIds.contains(fileId)) {
            fileIds.add(fileId);
            CacheHelper.put(fileKey, fileIds.toJSONString(), timeout);
        }
        CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);
        // 将读取的excel输入流写入到输出流中
        ByteArrayOutputStream os = null;
        InputStream fin = null;
        try {
            for (Map.Entry<Integer, JSONObject[]> entry : checkDataParam.entrySet()) {
                int sheetNumber = entry.getKey();
                // A sheet with no entry in checkFieldMap, or with an empty set, skips the
                // required-field check.
                Set<String> checkFiledSet = checkFieldMap.get(sheetNumber);
                JSONObject[] invoiceArray = entry.getValue();
                // 设置哪个分区
                Sheet sheet = workbook.getSheetAt(sheetNumber);
                Row paramRow = sheet.getRow(startRow);
                // The result column goes just after the last cell of the header row at startRow.
                // Every data row of this sheet writes its message into that same column index.
                int writeCellNum = paramRow.getLastCellNum();
                paramRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入结果", "TaxInvoiceExcelImportTask_0",
                        "imc-rim-common", new Object[]{}));
                for (JSONObject invoice : invoiceArray) {
                    // 空行没有发票对象
                    if (invoice == null) {
                        continue;
                    }
                    // The "row" value is the sheet row index of the invoice, and the row's result
                    // message is written back to that row.
                    Row resultRow = sheet.getRow(invoice.getInteger("row"));

                    // 必录字段校验
                    ApiResult apiResult;
                    // Checks run in this order: required fields, then presence of a number, then
                    // the check flag (for deduct imports only), then DeductionUtils. The first
                    // failure writes its message and skips the row.
                    if (!CollectionUtils.isEmpty(checkFiledSet) && (apiResult = checkHaveNull(checkFiledSet, invoice, invoice.getString("invoiceType"))) != null) {
                        resultRow.createCell(writeCellNum).setCellValue(apiResult.getMessage());
                        continue;
                    }
                    String invoiceCode = invoice.getString("invoiceCode");
                    String invoiceNo = invoice.getString("invoiceNo");
                    String eleInvoiceNo = invoice.getString("eleInvoiceNo");
                    if (StringUtils.isBlank(eleInvoiceNo) && StringUtils.isBlank(invoiceNo)) {
                        resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("数电票号码、发票号码都不存在", "ExcelInvoiceImportUtil_6",
                                "imc-rim-common", new Object[]{}));
                        continue;
                    }

                    if (deductImportFlag) {
                        // 是否勾选：否(0)，是(1)
                        String checkFlag = invoice.getString("checkFlag");
                        // Only the two recognised labels pass, and they become "0" or "1". A blank
                        // or any other value rejects the row. authenticateFlag then copies the
                        // converted value.
                        if (RimConstellationUntrans.ExcelInvoiceImportUtil_100.equals(checkFlag)) {
                            invoice.put("checkFlag", "0");
                        } else if (RimConstellationUntrans.ExcelInvoiceImportUtil_101.equals(checkFlag)) {
                            invoice.put("checkFlag", "1");
                        } else {
                            resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("是否勾选只有：'是'、'否'两个选项", "ExcelInvoiceImportUtil_7",
                                    "imc-rim-common", new Object[]{}));
                            continue;
                        }
                        invoice.put("authenticateFlag", invoice.getString("checkFlag"));
                        // Free-text reasons are replaced by the single-digit code returned by
                        // getUndeductReasonCode.
                        if (StringUtils.isNotBlank(invoice.getString("notDeductibleType"))) {
                            invoice.put("notDeductibleType", getUndeductReasonCode(invoice.getString("notDeductibleType")));
                        }
                    }
                    // 抵扣相关字段校验
                    String deductCheckResult = DeductionUtils.checkDeductionFiled(invoice);
                    if (deductCheckResult != null) {
                        resultRow.createCell(writeCellNum).setCellValue(deductCheckResult);
                        continue;
                    }
                    // 发票代码取不到时是null
                    invoiceCode = Optional.ofNullable(invoiceCode).orElse("");
                    // 发票号码取不到时为null
                    invoiceNo = Optional.ofNullable(invoiceNo).orElse("");
                    // 电子发票号取不到时为null
                    eleInvoiceNo = Optional.ofNullable(eleInvoiceNo).orElse("");

                    // Hyphens are stripped, so "1100-1234" becomes "11001234" before the type is
                    // derived. These cleaned values only feed getInvoiceType and the branches
                    // below. The invoice keeps its own invoiceCode and invoiceNo unless a branch
                    // overwrites them.
                    invoiceCode = invoiceCode.replace("-", "");
                    invoiceNo = invoiceNo.replace("-", "");
                    eleInvoiceNo = eleInvoiceNo.replace("-", "");
                    String invoiceType = TaxExcelImportConstant.getInvoiceType(invoice.getString("invoiceType"), invoiceCode, invoiceNo);
                    //发票类型是数电发票时，发票代码置空，发票号码取数电票号码
                    if ("26".equals(invoiceType) || "27".equals(invoiceType)) {
                        invoice.put("invoiceCode", "");
                        invoiceNo = eleInvoiceNo;
                        invoice.put("invoiceNo", eleInvoiceNo);
                    }
                    //发票类型是全电特殊票种时，给特殊票电子发票号码赋值
                    String qdzpLx = TaxExcelImportConstant.isQdzp(invoice.getString("invoiceType"));
                    if (StringUtils.isNotEmpty(qdzpLx)) {
                        invoice.put("etaxInvoiceNo", eleInvoiceNo);
                    }
                    //认证导入的第二个sheet使用固定的发票类型
                    if ("import_authenticate_excel".equals(excelType) && sheetNumber == 1) {
                        // This replaces whatever getInvoiceType returned, for every row of sheet
                        // index 1.
                        invoiceType = "21";
                    }
                    invoice.put("invoiceType", invoiceType);
                    // The raw status text is converted first, so that the red-lock rule below can
                    // override it.
                    invoice.put("invoiceStatus", TaxExcelImportConstant.getInvoiceStatus(invoice.getString("invoiceStatus")));
                    // 抵扣导入中红字锁定的发票，状态置为6
                    if ("import_deduct_excel".equals(excelType) && RimConstellationUntrans.ExcelInvoiceImportUtil_102.equals(invoice.getString("redLockFlag"))) {
                        invoice.put("invoiceStatus", "6");
                    }

                    invoiceList.add(invoice);
                    resultRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入成功", "TaxInvoiceExcelImportTask_3", "imc-rim-common", new Object[]{}));
                }

                // 输出写入excel
                byte[] bytes = null;

                // The workbook is written and uploaded once per sheet inside the loop. Each upload
                // holds the results of every sheet processed so far, and the cache ends up with
                // the last URL. The name starts with the current time formatted as yyyyMMddHHmmss,
                // followed by the original file name. The uploaded file and the cache entries use
                // the same timeout.
                os = new ByteArrayOutputStream();
                workbook.write(os);
                bytes = os.toByteArray();
                // 导出excel名称
                String exportFileName = String.format(ResManager.loadKDString("%1$s_导入结果_%2$s", "InvoiceExcelImportTask_60",
                        "imc-rim-common", new Object[]{}), DateUtils.format(new Date(), "yyyyMMddHHmmss"), fileName);
                fin = new ByteArrayInputStream(bytes);
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, fin, timeout);
                excelImportResult.put("resolve_status", "2");
                excelImportResult.put("url", url);
                excelImportResult.put("export_file_name", exportFileName);
                CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);
                logger.info("统计确认、抵扣和不抵扣导入，字段校验，耗时: {}", System.currentTimeMillis() - startTime);
            }
            return invoiceList.toArray(new JSONObject[0]);
        } catch (Exception e) {
            logger.error("解析excel异常：", e);
            // The cache is marked failed before rethrowing, so the status does not stay at "1" or
            // "2" after an exception.
            excelImportResult.put("resolve_status", "3");
            CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);
            throw new MsgException(e, String.format(ResManager.loadKDString("导入的数据格式有误，请使用税局下载的excel导入：%1$s", "ExcelInvoiceImportUtil_1",
                    "imc-rim-common", new Object[]{}), e.getMessage()));
        } finally {
            // Closing the workbook here releases it on both success and failure.
            IOUtils.closeQuietly(fin);
            IOUtils.closeQuietly(os);
            // 关闭excel工作簿，释放资源
            IOUtils.closeQuietly(workbook);
        }
    }

    /**
     * Walks the fields in set order and reports only the first missing one. Null values and blank
     * strings count as missing, while non-string values such as numbers pass. invoiceTypeName is
     * the raw invoiceType text of the row, placed before the field's display name. Returns null
     * when every field is present.
     */
    private static ApiResult checkHaveNull(Set<String> fields, JSONObject data, String invoiceTypeName) {
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "ExcelInvoiceImportUtil_5",
                        "imc-rim-common", new Object[]{}), invoiceTypeName, getFieldChineseName(field)), "2001");
            } else if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "ExcelInvoiceImportUtil_5",
                        "imc-rim-common", new Object[]{}), invoiceTypeName, getFieldChineseName(field)), "2001");
            }
        }
        return null;
    }

    /**
     * Reverse lookup that returns the key of the first entry whose value equals the field code.
     * Resolver keys may hold several comma-separated header names (see invoiceCell2Name), and the
     * whole key text is returned. Falls back to the code itself when nothing matches.
     */
    private static String getFieldChineseName(String code) {
        for (Map.Entry<String, String> entry : codeNameMap.get().entrySet()) {
            String value = entry.getValue();
            if (value.equals(code)) {
                return entry.getKey();
            }
        }
        return code;
    }

    /**
     * 核心逻辑，从excel每行中获取发票对象
     * @param sheet             每个sheet表的内容
     * @param type              发票类型
     * @param valueRowNo        发票数据开始的行数
     * @param invoiceLast       发票数据结束的行数
     * @param fieldNameRow      字段行
     * @param defaultInvoice    默认字段值
     * @param checkNotDeductibleType 校验不抵扣原因字段
     * @param taxNoInput        输入税号
     * @return 对象数组
     */
    public static JSONObject[] getInvoiceObjectArray(Sheet sheet, String type, int valueRowNo, int invoiceLast, Row fieldNameRow, JSONObject defaultInvoice, boolean checkNotDeductibleType, String taxNoInput) {
        // For each named header cell, walks every data row and writes that column's value into the
        // row's object. The result has one slot per row from valueRowNo to invoiceLast. For
        // example, valueRowNo 3 and invoiceLast 7 give 5 slots, and row 5 goes into slot 2. A slot
        // stays null when its row has no cell under any named header.
        boolean hasCheckedFlag = false;
        if (invoiceLast < valueRowNo) {
            return new JSONObject[]{};
        }
        JSONObject[] invoiceArray = new JSONObject[invoiceLast - valueRowNo + 1];
        // 按列处理，每一列包含字段名和数据
        for (int cIndex = fieldNameRow.getFirstCellNum(); cIndex < fieldNameRow.getLastCellNum(); cIndex++) {
            Cell fieldCell = fieldNameRow.getCell(cIndex);
            // Header cells are read as text, and a header column that is blank is skipped
            // entirely. In POI, getStringCellValue throws on a numeric header cell.
            if (fieldCell == null || StringUtils.isBlank(fieldCell.getStringCellValue())) {
                logger.info("发票导入，解析excel，字段名为空，忽略");
                continue;
            }
            // 获取字段英文名
            String fieldName = invoiceCell2Name(fieldCell.getStringCellValue(), type);
            // Once the notDeductibleType column is seen, the check is turned off, even when all its
            // cells are empty. The exception below then cannot fire for this sheet.
            if ("notDeductibleType".equals(fieldName)) {
                checkNotDeductibleType = false;
            }
            // 从发票数据行开始循环到最后一行
            for (int rIndex = valueRowNo; rIndex <= invoiceLast; rIndex++) {
                int invoiceIndex = rIndex - valueRowNo;
                Row row = sheet.getRow(rIndex);
                // A missing row or cell adds no value and creates no object.
                Cell cell = row == null ? null : row.getCell(cIndex);
                if (cell == null) {
                    continue;
                }
                // An object is created when its row's first cell is met. Defaults are copied
                // first, so cell values override them.
                if (invoiceArray[invoiceIndex] == null) {
                    invoiceArray[invoiceIndex] = new JSONObject();
                    if (MapUtils.isNotEmpty(defaultInvoice)) {
                        invoiceArray[invoiceIndex].putAll(defaultInvoice);
                    }
                }
                //记录数据所在行号
                CellType cellType = cell.getCellType();
                // "row" is set for any cell type. A row whose cells are all blank or of another
                // type still yields an object holding only "row" and the defaults.
                invoiceArray[invoiceIndex].put("row", rIndex);
                //数字字段转成字符串存入json
                if (CellType.NUMERIC.equals(cellType)) {
                    BigDecimal val = BigDecimalUtil.transDecimal(cell.getNumericCellValue());
                    String strVal;
                    // Code, number and goods-code fields become plain integer strings, so
                    // 12345678.0 becomes "12345678" with no decimal point or exponent. Other
                    // numbers go through BigDecimalUtil.format.
                    if ("invoiceCode".equals(fieldName) || "invoiceNo".equals(fieldName) || "eleInvoiceNo".equals(fieldName) || "goodsCode".equals(fieldName)) {
                        strVal = val.stripTrailingZeros().toPlainString();
                    } else {
                        strVal = BigDecimalUtil.format(val);
                        // The total tax amount is also stored as taxAmount.
                        if ("totalTaxAmount".equals(fieldName)) {
                            invoiceArray[invoiceIndex].put("taxAmount", strVal);
                        }
                    }
                    invoiceArray[invoiceIndex].put(fieldName, strVal);
                } else if (CellType.STRING.equals(cellType)) {
                    if (checkNotDeductibleType) {
                        // 存在勾选为“是”的数据而模板中没有不抵扣原因列时，抛出异常
                        if ("checkFlag".equals(fieldName) && !hasCheckedFlag && RimConstellationUntrans.ExcelInvoiceImportUtil_101.equals(cell.getStringCellValue())) {
                            hasCheckedFlag = true;
                        }
                    }
                    //购方税号需与所选组织税号一致
                    String cellValue = cell.getStringCellValue();
                    // A buyer tax number that differs in any way from taxNoInput aborts the whole
                    // sheet with code "0003". Only text cells are compared, so a numeric tax
                    // number is not checked.
                    if ("buyerTaxNo".equals(fieldName) && !taxNoInput.equals(cellValue)) {
                        throw new MsgException("0003", ResManager.loadKDString("购方税号和所选组织税号不一致，请检查", "ExcelInvoiceImportUtil_2",
                                "imc-rim-common", new Object[]{}));
                    }
                    invoiceArray[invoiceIndex].put(fieldName, cellValue);
                    // 选择时间同步到勾选认证时间
                    if ("selectTime".equals(fieldName)) {
                        invoiceArray[invoiceIndex].put("selectAuthenticateTime", cellValue);
                    }
                    // 勾选认证时间同步到选择时间
                    if ("selectAuthenticateTime".equals(fieldName)) {
                        invoiceArray[invoiceIndex].put("selectTime", cellValue);
                    }
                }
            }
        }
        // This is raised only after every column is read, and only when a "yes" check flag was
        // found and no notDeductibleType column turned the check off.
        if (hasCheckedFlag && checkNotDeductibleType) {
            throw new KDException(new ErrorCode("2001", ResManager.loadKDString("不存在列 ’不抵扣原因‘ ，检查导入模板是否正确", "ExcelInvoiceImportUtil_3",
                    "imc-rim-common", new Object[]{})), new Object[0]);
        }
        return invoiceArray;
    }

    /**
     * 发票表头字段中文名转换为字段名。
     * @param invoiceCellName 需要转换的字段名中文。
     * @param type 解析类型
     * @return 字段名，未匹配时返回原名称。
     */
    public static String invoiceCell2Name(String invoiceCellName, String type) {
        // type selects one of five resolver maps. Any other value, including null, throws with
        // code "2001".
        Map<String, String> resolver = null;
        if ("invoice".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolver();
        }
        if ("items".equals(type)) {
            resolver = TaxExcelResolverConstant.getInvoiceResolverItem();
        }
        if ("auth".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getInvoiceResolver();
        }
        if ("customs".equals(type)) {
            resolver = TaxExcelAuthResolverConstant.getCustomsInvoiceResolver();
        }
        if ("deduct".equals(type)) {
            resolver = TaxExcelDeductResolverConstant.getInvoiceResolver();
        }
        if (resolver == null) {
            throw new KDException(new ErrorCode("2001", ResManager.loadKDString("发票类型有误", "ExcelInvoiceImportUtil_4",
                    "imc-rim-common", new Object[]{})), new Object[0]);
        }
        // Headers are trimmed before matching. Each resolver key may list several header names
        // separated by commas, and the first entry with an exact match gives the field code. An
        // unmatched header comes back as the trimmed text, so its values are stored under that
        // text.
        invoiceCellName = StringUtils.trimToEmpty(invoiceCellName);
        for (Map.Entry<String, String> entry : resolver.entrySet()) {
            String entryKey = entry.getKey();
            String[] names = entryKey.split(",");

            for (String name : names) {
                if (invoiceCellName.equals(name)) {
                    return entry.getValue();
                }
            }
        }
        return invoiceCellName;
    }

    /**
     * 导入的不可抵扣原因转换成数据中心对应编码
     * @param undeductReason 不可抵扣原因
     * @return 不可抵扣原因编码
     */
    private static String getUndeductReasonCode(String undeductReason) {
        //1 非应税项目  2 免税项目  3 集体福利消费/个人消费 4 非正常损失 5 其他
        if (StringUtils.isNotBlank(undeductReason)) {
            // The tests run in this order and the first contained phrase wins, so a reason that
            // mentions two categories gets the lower code. Any other non-blank text gives "5".
            if (StringUtils.contains(undeductReason, RimConstellationUntrans.ExcelInvoiceImportUtil_104)) {
                return "1";
            } else if (StringUtils.contains(undeductReason, RimConstellationUntrans.ExcelInvoiceImportUtil_105)) {
                return "2";
            } else if (StringUtils.contains(undeductReason, RimConstellationUntrans.ExcelInvoiceImportUtil_106) || StringUtils.contains(undeductReason, RimConstellationUntrans.ExcelInvoiceImportUtil_108)) {
                return "3";
            } else if (StringUtils.contains(undeductReason, RimConstellationUntrans.ExcelInvoiceImportUtil_107)) {
                return "4";
            } else {
                return "5";
            }
        }
        // A blank reason is returned unchanged.
        return undeductReason;
    }

}
