/*
 * Builds an in-memory XLSX sheet with a header row and six data rows, one left undefined, and
 * parses it with getInvoiceObjectArray. The parsed rows go to checkInvoice. The assertions pin
 * which rows survive, the message written for each row in the column after the headers, and the
 * status entry that checkInvoice leaves in CacheHelper under the user's id.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * Reading and checking a tax-bureau deduct workbook: valid rows come back normalised, the others get the
 * reason in the result column, and the status entry names the result file.
 */
class ExcelInvoiceImportUtilTest {

    /**
     * Eight titles fill columns 0 to 7, so the result column checked below is column 8.
     */
    private static final String[] HEADERS = {"是否勾选*", "数电票号码", "发票号码", "开票日期*", "金额*", "票面税额*", "有效抵扣税额*", "票种*"};

    @Test
    void checkInvoiceKeepsValidRowsAndWritesTheResultOfTheOthers() throws Exception {
        // The context is set on the current thread before the calls; user 200001 reappears in the
        // cache key read at the end.
        RequestContext ctx = new RequestContext();
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        ctx.setUserId("200001");
        RequestContext.set(ctx);
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        // Expected outcome per sheet row: 1 valid; 2 bad 是否勾选 value; 3 neither number given; 4
        // effective tax 20.00 above face tax 13.00; 5 absent; 6 valid.
        String[][] rows = {HEADERS,
            {"是", "24442000000012345678", "", "2024-03-01", "100.00", "13.00", "13.00", "数电票（增值税专用发票）"},
            {"也许", "24442000000012345679", "", "2024-03-01", "100.00", "13.00", "13.00", "数电票（普通发票）"},
            {"否", "", "", "2024-03-01", "100.00", "13.00", "13.00", "数电票（普通发票）"},
            {"否", "24442000000012345670", "", "2024-03-01", "100.00", "13.00", "20.00", "数电票（普通发票）"},
            null,
            {"否", "24442000000012345671", "", "2024-03-01", "100.00", "13.00", "13.00", "数电票（普通发票）"}};
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] == null) {
                // an empty row between data rows
                continue;
            }
            // Rows are created at their array index, so the null entry leaves sheet row 5
            // undefined while row 6 still follows it.
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // Empty strings produce no cell at all, so the 发票号码 column is blank rather than
                // holding an empty string.
                if (!rows[r][c].isEmpty()) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
        JSONObject[] parsed = ExcelInvoiceImportUtil.getInvoiceObjectArray(sheet, "deduct", 1, 6, sheet.getRow(0), null, false, null);
        Map<Integer, JSONObject[]> sheetRows = Collections.singletonMap(0, parsed);
        Map<Integer, Set<String>> required = new HashMap<>();
        // Sheet 0 marks invoiceDate as required; every data row supplies a date, so none fails on
        // it.
        required.put(0, Set.of("invoiceDate"));
        JSONObject fileParam = new JSONObject();
        fileParam.put("excelType", "import_deduct_excel");
        fileParam.put("fileName", "deduct.xlsx");

        JSONObject[] valid = ExcelInvoiceImportUtil.checkInvoice(workbook, fileParam, required, 0, sheetRows);

        // Only rows 1 and 6 pass. The first valid entry is row 1: its 是 becomes checkFlag "1" and
        // its 数电票（增值税专用发票） becomes invoiceType "27".
        assertEquals(2, valid.length);
        assertEquals("1", valid[0].getString("checkFlag"));
        assertEquals("27", valid[0].getString("invoiceType"));
        assertEquals("24442000000012345678", valid[0].getString("invoiceNo"));
        assertEquals("导入结果", sheet.getRow(0).getCell(8).getStringCellValue());
        assertEquals("导入成功", sheet.getRow(1).getCell(8).getStringCellValue());
        assertEquals("是否勾选只有：'是'、'否'两个选项", sheet.getRow(2).getCell(8).getStringCellValue());
        assertEquals("数电票号码、发票号码都不存在", sheet.getRow(3).getCell(8).getStringCellValue());
        assertEquals("有效抵扣税额不能大于票面税额", sheet.getRow(4).getCell(8).getStringCellValue());
        assertEquals("导入成功", sheet.getRow(6).getCell(8).getStringCellValue());

        // The cache key is "excel_file_id" followed by the user id. Its value is a JSON array
        // whose first element is the key of the status entry.
        String fileId = JSONArray.parseArray(CacheHelper.get("excel_file_id200001")).getString(0);
        JSONObject status = JSONObject.parseObject(CacheHelper.get(fileId));
        assertEquals("2", status.getString("resolve_status"));
        assertTrue(status.getString("export_file_name").endsWith("_导入结果_deduct.xlsx"));
        assertTrue(status.getString("url").startsWith("http://127.0.0.1:"));
    }
}
