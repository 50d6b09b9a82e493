/*
 * Builds the smallest chain of OFD parts that leads to an XBRL attachment, from OFD.xml to
 * Doc_0/Document.xml to Attachs/Attachments.xml to invoice.xml. It checks that getXbrlStr returns
 * that XML unchanged and that verifySign reports false for this unsigned archive.
 */
package kd.imc.rim.common.utils.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reading the XBRL an OFD invoice carries as an attachment.
 */
class OfdExtractUtilTest {

    private static final String NS = "xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    @Test
    void getXbrlStrReadsTheXbrlAttachmentOfAnOfd() throws Exception {
        String xbrl = "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\"><InvoiceNumber>24442000000012345678</InvoiceNumber></xbrl>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "OFD.xml", "<ofd:OFD " + NS + "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>");
            put(zip, "Doc_0/Document.xml", "<ofd:Document " + NS + "><ofd:Attachments>Attachs/Attachments.xml</ofd:Attachments></ofd:Document>");
            // FileLoc resolves against the Attachs folder, which is why the entry sits at
            // Doc_0/Attachs/invoice.xml.
            put(zip, "Doc_0/Attachs/Attachments.xml", "<ofd:Attachments " + NS + "><ofd:Attachment ID=\"1\" Name=\"invoice\" Format=\"xbrl\">"
                    + "<ofd:FileLoc>invoice.xml</ofd:FileLoc></ofd:Attachment></ofd:Attachments>");
            put(zip, "Doc_0/Attachs/invoice.xml", xbrl);
        }
        // Both calls get the same bytes, and the zip holds no signature part.
        assertEquals(xbrl, OfdExtractUtil.getXbrlStr(bytes.toByteArray()));
        assertFalse(OfdExtractUtil.verifySign(bytes.toByteArray()));
    }

    /**
     * The next putNextEntry or the stream's close ends the entry this method writes.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
