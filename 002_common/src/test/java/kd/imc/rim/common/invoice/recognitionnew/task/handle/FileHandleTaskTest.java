/*
 * Runs FileHandleTask on a started host over jobs queued in rim_invoice_file_aws. insert queues an
 * OFD file for a serial number, execute handles the pending jobs, and the tests read the job, file
 * and invoice rows back from the store. Setup stores invoice S1 in rim_invoice and
 * rim_inv_electric with original_state "0". S2 has no invoice row. Both tests share the store.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.multitenant.openapi.impl.CheckRecognitionOpenApiTest;

/**
 * The file queue task on the host: the image and PDF of a saved invoice's OFD file, the auto-sign of the invoice,
 * and a job that keeps failing.
 */
class FileHandleTaskTest {

    @BeforeAll
    static void start() throws Exception {
        Store.clear();
        String settings = "src/main/resources/data/rim-settings.json";
        // The settings path is relative and falls back to the module prefix when the working
        // directory is the repository root.
        Host.start(0, Files.exists(Paths.get(settings)) ? settings : "002_common/" + settings);
        Store.load(JSON.parseObject("{\"rim_invoice\":[{\"serial_no\":\"S1\",\"tenant_no\":\"rim_tenant\",\"invoice_type\":27,"
                + "\"org\":100001,\"original_state\":\"0\"}],\"rim_inv_electric\":[{\"serial_no\":\"S1\",\"original_state\":\"0\"}]}"));
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    /**
     * Returns the first row with that serial number. It throws if there is none.
     */
    static Map<String, Object> row(String entity, String serialNo) {
        return Store.query(entity, new QFilter("serial_no", "=", serialNo).toArray()).get(0);
    }

    /**
     * Each job is queued as type DOWN_TYPE_IMG2 with invoiceType "27" and fileType "4" fixed.
     */
    static void insert(String serialNo, String fileUrl) {
        JSONObject file = new JSONObject();
        file.put("invoiceType", "27");
        file.put("fileType", "4");
        file.put("fileUrl", fileUrl);
        FileHandleService.newInstance(FileHandleService.DOWN_TYPE_IMG2).insert(serialNo, file);
    }

    @Test
    void taskMakesTheImageAndPdfOfTheOfdAndSignsTheInvoice() throws Exception {
        // The OFD built from the given XML is uploaded under /rim/test/S1.ofd, and the value
        // upload returns becomes the job's fileUrl.
        byte[] ofd = CheckRecognitionOpenApiTest.ofd("<EInvoice><EIid>1</EIid></EInvoice>");
        insert("S1", FileServiceFactory.getAttachmentFileService().upload(new FileItem("S1.ofd", "/rim/test/S1.ofd",
                new ByteArrayInputStream(ofd))));
        // After one run the job has status "1". The image and PDF keep the OFD's path and change
        // only the extension.
        new FileHandleTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1", row("rim_invoice_file_aws", "S1").get("status"));
        Map<String, Object> file = row("rim_invoice_file", "S1");
        assertEquals("/rim/test/S1.jpg", file.get("image_url"));
        assertEquals("/rim/test/S1.pdf", file.get("pdf_url"));
        // ISO-8859-1 maps each byte to one character, so the first four bytes can be compared with
        // the %PDF header as text.
        assertTrue(new String(FileServiceFactory.getAttachmentFileService().getInputStream("/rim/test/S1.pdf").readAllBytes(),
                java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Signing sets original_state to "1" in both the main and the electric invoice tables.
        assertEquals("1", row("rim_invoice", "S1").get("original_state"));
        assertEquals("1", row("rim_inv_electric", "S1").get("original_state"));
    }

    @Test
    void aJobThatKeepsFailingStopsAfterThreeTries() {
        // The URL names a file the host does not hold, so every run of this job fails.
        insert("S2", Host.baseUrl() + "/attachment/download.do?path=/rim/test/missing.ofd");
        insert("S2", Host.baseUrl() + "/attachment/download.do?path=/rim/test/missing.ofd");
        // Inserting the same serial number twice still leaves one job row.
        assertEquals(1, Store.query("rim_invoice_file_aws", new QFilter("serial_no", "=", "S2").toArray()).size());
        // Runs one time more than MAX_DEAL_TIMES. If it is 3: after runs 1 and 2 deal_times is 1
        // and 2 with status "0"; after run 3 it is 3 with status "2"; run 4 leaves both unchanged,
        // so a stopped job is not tried again.
        for (int i = 1; i <= FileHandleService.MAX_DEAL_TIMES + 1; i++) {
            new FileHandleTask().execute(RequestContext.get(), new HashMap<>());
            Map<String, Object> job = row("rim_invoice_file_aws", "S2");
            assertEquals(Math.min(i, FileHandleService.MAX_DEAL_TIMES), ((Number) job.get("deal_times")).intValue());
            assertEquals(i < FileHandleService.MAX_DEAL_TIMES ? "0" : "2", job.get("status"));
        }
    }
}
