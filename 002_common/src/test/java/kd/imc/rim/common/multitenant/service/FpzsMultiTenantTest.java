/*
 * Runs a second JVM as the invoice pool, a Host on a free port loaded with the shipped settings
 * and a test data file. It then starts this JVM's host with an override that turns on multi-tenant
 * mode and points it at the pool. Tests seed the pool through its attachment/upload.do and
 * data/save routes, then call adapters and services here, which in this mode reach the pool over
 * HTTP. Only the connection test carries an @Order, so it runs after all the others.
 */
package kd.imc.rim.common.multitenant.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.multitenant.service.impl.AttachQueryServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.ExpenseRelationServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsInvoiceCollectServiceAdapter;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.HttpUtil;

/**
 * Multi-tenant mode: this JVM's host posts through the adapters and remote services to a second host JVM that plays
 * the invoice pool with its own data file; files cross through the attachment routes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FpzsMultiTenantTest {

    /**
     * The pool's process, destroyed in stop after this JVM's host has stopped.
     */
    private static Process pool;
    private static String poolUrl;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed so the child
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path poolFiles = Files.createTempDirectory("pool-files");
        // Uses this JVM's java binary and class path, so the child runs the same Host class, and
        // gives it a fresh temp folder as rim.files; its output is discarded.
        pool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Drim.files=" + poolFiles,
                "-cp", System.getProperty("java.class.path"), "kd.bos.host.Host", "--port", String.valueOf(port),
                file("src/main/resources/data/rim-settings.json"), file("src/test/resources/data/fpzs-openapi.json"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        poolUrl = "http://127.0.0.1:" + port + '/';
        // Polls at most 300 times, 100 ms apart, which is about 30 seconds; if the pool never
        // listens, setup goes on regardless.
        for (int i = 0; i < 300 && !listening(port); i++) {
            Thread.sleep(100);
        }
        Path override = Files.createTempFile("multitenant", ".json");
        Files.write(override, ("{\"invsm_param_configuration\":[{\"config_type\":\"rim_fpzs_multitenant\",\"config_key\":\"rim_fpzs_multitenant_enable\","
                + "\"config_value\":\"1\"},{\"config_type\":\"rim_fpzs_multitenant\",\"config_key\":\"rim_fpzs_multitenant_baseUrl\","
                + "\"config_value\":\"" + poolUrl + "\"}]}").getBytes(StandardCharsets.UTF_8));
        Store.clear();
        // The override comes after the shipped settings in the argument list, and its two rows set
        // the enable flag to 1 and the base URL to poolUrl.
        Host.start(0, file("src/main/resources/data/rim-settings.json"), override.toString());
    }

    @AfterAll
    static void stop() {
        Host.stop();
        pool.destroy();
    }

    static String file(String path) {
        return new File(path).exists() ? path : "002_common/" + path;
    }

    static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void remoteCallsReachThePool() throws Exception {
        // The pool answers the upload with a URL of its own, and the rim_attach row seeded next
        // refers to that URL.
        String remote = JSON.parseObject(HttpUtil.postFormData(poolUrl + "attachment/upload.do", null, null,
                new ByteArrayInputStream("%PDF pool".getBytes(StandardCharsets.UTF_8)), "pool.pdf", null, 3000, 60000)).getString("url");
        // Links attachment 380001 to serial SN0003 in the pool's store, not in this JVM's.
        HttpUtil.doPostJson(poolUrl + "data/save", null, null, "{\"rim_attach\":[{\"id\":380001,\"attach_no\":\"AT8\",\"attach_url\":\"" + remote
                + "\"}],\"rim_attach_relation\":[{\"attach_id\":380001,\"serial_no\":\"SN0003\"}]}");
        assertTrue(new MultiTenantService().isMultiTenant());
        // The adapter returns a local URL under /multitenant/, and the next line reads the pool's
        // bytes through it, which shows the file was brought across.
        String local = new AttachQueryServiceAdapter().getAttachsMapByInvoiceSerialNo("SN0003").getJSONObject(0).getString("attachUrl");
        assertTrue(local.contains("/multitenant/"));
        assertEquals("%PDF pool", new String(FileServiceFactory.getAttachmentFileService().getInputStream(local).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("01234568", new FpzsInvoiceCollectServiceAdapter().loadMainInvoice("SN0002").get("invoice_no"));
        Map<String, Object> invoices = AbstractInputService.newInstance().queryInvoiceByExpenseId("EXP001");
        assertEquals(2, ((List<?>) invoices.get("data")).size());
        AbstractFpzsService fpzs = AbstractFpzsService.newInstance();
        // the pool routes deleteInvoice as a list and query by its own case
        assertEquals(List.of("SN0001"), ((JSONObject) fpzs.deleteInvoice(List.of("SN0001")).get("data")).get("fail"));
        assertEquals("SN0003", ((JSONArray) fpzs.query(List.of("SN0003"), "1", "4").get("data")).getJSONObject(0).get("serialNo"));
        Map<String, Object> apply = new HashMap<>();
        apply.put("orgId", 100001L);
        assertEquals("2001", fpzs.outInvoiceApply(apply).get("errcode"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void missingPoolFilesReleaseTheirConnections() {
        // more misses than the connection pool holds for one route; last, as held connections would stall the others
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Sixty different missing paths, each expected to give null rather than throw.
            for (int i = 0; i < 60; i++) {
                assertNull(new MultiTenantService().getLocalUrl("/rim/pool/missing" + i + ".pdf", true));
            }
        });
    }

    @Test
    void expenseMessageCountsTheDownstreamBillsAsTheBillsOwn() {
        // Makes EXP001 a downstream bill of apply bill REQ001 in this JVM's store, so invoices
        // held by EXP001 are expected not to count as repeats for REQ001.
        Store.load(JSON.parseObject("{\"rim_expense\":[{\"id\":390001,\"expense_id\":\"EXP001\",\"source_bill_id\":\"REQ001\","
                + "\"source_entityid\":\"er_applybill\"}]}"));
        JSONObject message = new ExpenseRelationServiceAdapter().queryExpenseMessage("REQ001", "1", "er_applybill", List.of("SN0001"), null, null);
        // The whole message is used as the failure text, so a failure shows which serial numbers
        // came back.
        assertEquals(0, message.getJSONArray("repeatSerialNos").size(), message.toJSONString());
    }

    @Test
    void attachUploadRecordsFileType() throws Exception {
        // The name has two dots, and the file_type checked below is pdf, the part after the last
        // dot.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("report.v2.pdf", "/rim/local/report.v2.pdf",
                new ByteArrayInputStream("%PDF local".getBytes(StandardCharsets.UTF_8))));
        AbstractFpzsPluginService plugin = AbstractFpzsPluginService.newInstance();
        JSONArray saved = plugin.afterCloseAttachUpload(JSON.parseArray("[{\"url\":\"/rim/local/report.v2.pdf\",\"name\":\"report.v2.pdf\"}]"),
                new HashMap<>(), "SN0004");
        String remote = saved.getJSONObject(0).getString("attachUrl");
        // Looks the row up in this JVM's store by the file id of the remote URL that the upload
        // step returned.
        assertEquals("pdf", Store.query("rim_download_file", new QFilter("fileid", "=", FileUtils.getFileId(remote)).toArray()).get(0).get("file_type"));
        assertEquals(1, plugin.queryAttachBySerialNosCondition(List.of("SN0004")).get("SN0004").size());
        // Looking the attachment up by the returned attachId gives back the same remote URL.
        assertEquals(remote, plugin.getFpzsAttachList(List.of(saved.getJSONObject(0).getLong("attachId")), new HashSet<>()).getJSONObject(0).get("attachUrl"));
    }
}
