/*
 * Reads a tax bureau invoice spreadsheet and sends its rows on to be verified and saved. It opens
 * the workbook, prefers the sheet with the localized basic-info name and falls back to the first
 * sheet. It then finds the header row and converts each later row to invoice JSON through
 * ExcelInvoiceImportUtil. After normalizing number, type and status, it passes the list to
 * RecognitionCheckHelper.checkAndSave. The class keeps no state beyond its singleton and logger. A
 * MsgException keeps its own code, and other failures are logged and returned as FAIL.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelInvoiceImportUtil;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 税局导出的发票excel（“发票基础信息”页）：逐行查验、入库
 */
public class ExcelInvoiceUploadService {

    private static final Log logger = LogFactory.getLog(ExcelInvoiceUploadService.class);

    private static final ExcelInvoiceUploadService INSTANCE = new ExcelInvoiceUploadService();

    public static ExcelInvoiceUploadService getInstance() {
        return INSTANCE;
    }

    public JSONObject uploadExcelInvoice(String url, String fileName, byte[] fileContent, JSONObject businessParam) {
        // The org comes from the request context, not from a parameter, and it also supplies the
        // tax number for row conversion.
        long orgId = RequestContext.get().getOrgId();
        // Bytes passed in win over the url, and try-with-resources closes the workbook on every
        // path.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(
                fileContent != null ? fileContent : RecognitionCheckHelper.getFileContent(url)))) {
            Sheet sheet = workbook.getSheet(ResManager.loadKDString("发票基础信息", "ExcelInvoiceUploadHelper_104", "imc-rim-common"));
            sheet = sheet == null ? workbook.getSheetAt(0) : sheet;
            Row fieldRow = getFieldRow(sheet);
            if (fieldRow == null) {
                return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("excel中没有发票号码列", "ExcelInvoiceUploadService_0", "imc-rim-common"));
            }
            // Data starts on the row after the header. For example, a header at row index 2 means
            // reading starts at index 3, up to sheet.getLastRowNum().
            JSONObject[] rows = ExcelInvoiceImportUtil.getInvoiceObjectArray(sheet, "invoice", fieldRow.getRowNum() + 1,
                    sheet.getLastRowNum(), fieldRow, null, false, TenantUtils.getTaxNoByOrgId(orgId));
            List<Object> invoices = new ArrayList<>(rows.length);
            for (JSONObject row : rows) {
                // Rows the converter leaves null are skipped.
                if (row == null) {
                    continue;
                }
                // A non-blank eleInvoiceNo replaces invoiceNo. This must come first, because the
                // type mapping below reads the final invoiceNo.
                if (StringUtils.isNotBlank(row.getString("eleInvoiceNo"))) {
                    row.put("invoiceNo", row.getString("eleInvoiceNo"));
                }
                // The type is derived from the cell text together with the invoice code and
                // number.
                row.put("invoiceType", TaxExcelImportConstant.getInvoiceType(row.getString("invoiceType"),
                        row.getString("invoiceCode"), row.getString("invoiceNo")));
                row.put("invoiceStatus", TaxExcelImportConstant.getInvoiceStatus(row.getString("invoiceStatus")));
                invoices.add(row);
            }
            return new RecognitionCheckHelper().checkAndSave(invoices, orgId, businessParam,
                    RecognitionCheckHelper.getFileUrls(url, fileName));
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        } catch (Exception e) {
            logger.error("发票excel处理失败" + fileName, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票excel处理失败", "ExcelInvoiceUploadService_1", "imc-rim-common"));
        }
    }

    /**
     * 字段行：第一个含发票号码列的行
     */
    private Row getFieldRow(Sheet sheet) {
        // Scans rows top to bottom and cells left to right, looking only at string cells. The
        // first row with a cell that maps to invoiceNo or eleInvoiceNo is the header. When none is
        // found, the caller returns PARAM_ERROR.
        for (Row row : sheet) {
            for (Cell cell : row) {
                String name = cell.getCellType() == CellType.STRING
                        ? ExcelInvoiceImportUtil.invoiceCell2Name(cell.getStringCellValue(), "invoice") : null;
                if ("invoiceNo".equals(name) || "eleInvoiceNo".equals(name)) {
                    return row;
                }
            }
        }
        return null;
    }
}
