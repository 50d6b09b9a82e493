/*
 * Zips a text entry and then an .xml entry in memory, and checks that ZipUtil.getXbrl answers the
 * xml entry's name and its exact text, declaration and line breaks included.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ZipUtilTest {

    @Test
    void getXbrlReturnsTheWholeXmlOfTheInvoiceEntry() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<xbrl>\n  <InvoiceNumber>12345678</InvoiceNumber>\n</xbrl>\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the central directory that the reader
        // needs.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The non-xml entry comes first, so getXbrl has to pass over it.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("other\nentry".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("2024_inv_ord_issuer_01.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject xbrl = ZipUtil.getXbrl(bytes.toByteArray());
        assertEquals("2024_inv_ord_issuer_01.xml", xbrl.getString("name"));
        assertEquals(xml, xbrl.getString("message"));
    }
}
