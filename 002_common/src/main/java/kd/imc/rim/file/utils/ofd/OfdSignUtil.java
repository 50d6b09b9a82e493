/*
 * Checks every signature listed in an OFD package. verifySign reads the Signatures file named in
 * OFD.xml. For each Signature, verifyOne checks that the digests of its referenced files match
 * their CheckValue entries, then checks the signed value either as CMS SignedData (Type "Sign") or
 * as an electronic seal structure. Every path goes through OfdReadUtil.find relative to the file
 * that names it, and any exception counts as a failed check. The single Bouncy Castle provider
 * instance supplies the digest, certificate and signature algorithms.
 */
package kd.imc.rim.file.utils.ofd;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Element;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ofd签名/签章校验工具类
 */
public class OfdSignUtil {

    private static final Log logger = LogFactory.getLog(OfdSignUtil.class);

    /**
     * Passed explicitly to each getInstance call below, so the algorithms come from Bouncy Castle
     * without this class adding it to the JVM's provider list.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * 校验ofd中的全部签名/签章：被保护文件的杂凑值、签名描述文件的签名值
     *
     * @param fileData ofd字节码
     * @param checkCertValidity 是否同时要求签名证书当前在有效期内
     * @return 至少有一个签名且全部通过时为true
     */
    public static boolean verifySign(byte[] fileData, boolean checkCertValidity) {
        try {
            Map<String, byte[]> files = OfdReadUtil.unzip(fileData);
            // Signatures is listed in OFD.xml at the root; a package without it is reported as
            // unsigned and fails.
            String signsPath = OfdReadUtil.find(files, "OFD.xml", OfdReadUtil.text(OfdReadUtil.parse(files.get("OFD.xml")), "Signatures"));
            if (signsPath == null) {
                logger.info("ofd没有签名");
                return false;
            }
            List<Element> signs = OfdReadUtil.elements(OfdReadUtil.parse(files.get(signsPath)), "Signature");
            for (Element sign : signs) {
                String signPath = OfdReadUtil.find(files, signsPath, sign.getAttribute("BaseLoc"));
                // Type "Sign" selects the CMS path; any other or missing Type takes the seal path.
                // One unresolvable or failing signature fails the whole package at once.
                if (signPath == null || !verifyOne(files, signPath, "Sign".equals(sign.getAttribute("Type")), checkCertValidity)) {
                    logger.info("ofd签名校验不通过：{}", sign.getAttribute("BaseLoc"));
                    return false;
                }
            }
            // A Signatures file that lists no Signature elements gives false, so true needs at
            // least one verified signature.
            return !signs.isEmpty();
        } catch (Exception e) {
            logger.error("ofd签名校验失败", e);
            return false;
        }
    }

    private static boolean verifyOne(Map<String, byte[]> files, String signPath, boolean digitalSign, boolean checkCert) throws Exception {
        byte[] signXml = files.get(signPath);
        Element signature = OfdReadUtil.parse(signXml);
        // Only the first References element is used; get(0) throws when there is none, which
        // verifySign turns into false.
        Element references = OfdReadUtil.elements(signature, "References").get(0);
        String checkMethod = references.getAttribute("CheckMethod");
        for (Element reference : OfdReadUtil.elements(references, "Reference")) {
            String file = OfdReadUtil.find(files, signPath, reference.getAttribute("FileRef"));
            if (file == null) {
                return false;
            }
            // An empty CheckMethod falls back to MD5; otherwise its text is passed as the
            // algorithm name, so an unknown name throws and fails the package.
            byte[] digest = MessageDigest.getInstance(checkMethod.isEmpty() ? "MD5" : checkMethod, BC).digest(files.get(file));
            // The expected digest is the Base64-decoded CheckValue of this Reference, and both
            // arrays must match in full.
            if (!MessageDigest.isEqual(digest, Base64.decode(OfdReadUtil.text(reference, "CheckValue")))) {
                return false;
            }
        }
        // SignedValue is resolved relative to the signature file, like the references.
        String valuePath = OfdReadUtil.find(files, signPath, OfdReadUtil.text(signature, "SignedValue"));
        if (valuePath == null) {
            return false;
        }
        return digitalSign ? verifyCms(files.get(valuePath), signXml, checkCert) : verifySeal(files.get(valuePath), signXml, checkCert);
    }

    /**
     * 电子签章（SES_Signature，V4及V1结构）：签名原文为签名描述文件的杂凑值
     */
    private static boolean verifySeal(byte[] value, byte[] signXml, boolean checkCert) throws Exception {
        ASN1Sequence ses = ASN1Sequence.getInstance(value);
        ASN1Sequence toSign = ASN1Sequence.getInstance(ses.getObjectAt(0));
        // A top-level sequence of four or more elements is read as V4, with certificate, algorithm
        // OID and signature at positions 1, 2 and 3. A shorter one is read as V1: certificate and
        // algorithm sit at positions 5 and 6 of the to-be-signed part, and the signature at
        // position 1.
        boolean v4 = ses.size() >= 4;
        byte[] certBytes = ASN1OctetString.getInstance(v4 ? ses.getObjectAt(1) : toSign.getObjectAt(5)).getOctets();
        String algorithm = ASN1ObjectIdentifier.getInstance(v4 ? ses.getObjectAt(2) : toSign.getObjectAt(6)).getId();
        byte[] signedValue = ASN1BitString.getInstance(ses.getObjectAt(v4 ? 3 : 1)).getBytes();
        // Position 3 of the to-be-signed part holds the digest of the signature description file,
        // compared below against a digest of signXml.
        byte[] dataHash = ASN1BitString.getInstance(toSign.getObjectAt(3)).getBytes();

        String algorithmName = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(algorithm)).toUpperCase();
        // The digest name is the part of the resolved algorithm name before "WITH"; for example
        // "SHA256WITHECDSA" gives "SHA256".
        String digestName = algorithmName.substring(0, Math.max(algorithmName.indexOf("WITH"), 0));
        if (!MessageDigest.isEqual(dataHash, MessageDigest.getInstance(digestName, BC).digest(signXml))) {
            return false;
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(certBytes));
        if (checkCert) {
            // checkValidity throws when the current time is outside the certificate's validity
            // period; verifySign catches that and returns false.
            cert.checkValidity();
        }
        // The two 32-byte halves are read as unsigned big-endian integers, so a high first bit
        // does not make r or s negative. Values of any other length are passed on unchanged.
        if (signedValue.length == 64) {
            // r||s 裸签名值转为DER结构
            signedValue = new DERSequence(new ASN1Integer[] {new ASN1Integer(new BigInteger(1, Arrays.copyOf(signedValue, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signedValue, 32, 64)))}).getEncoded();
        }
        // The algorithm comes from the OID itself. The signed content is the DER encoding of the
        // whole to-be-signed sequence, not the signature file.
        Signature verifier = Signature.getInstance(algorithm, BC);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(toSign.getEncoded(ASN1Encoding.DER));
        return verifier.verify(signedValue);
    }

    /**
     * 数字签名（SignedData）：签名原文为签名描述文件
     */
    private static boolean verifyCms(byte[] value, byte[] signXml, boolean checkCert) throws Exception {
        // The signature file bytes are supplied as detached content, so each signer's message
        // digest is checked against signXml.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signXml), value);
        // An empty signer set counts as failure rather than passing the loop with nothing checked.
        if (cms.getSignerInfos().size() == 0) {
            return false;
        }
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            // Only the first certificate matching the signer's identifier is used.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            // isValidOn checks against the current time, like checkValidity on the seal path.
            if (checkCert && !cert.isValidOn(new Date())) {
                return false;
            }
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
                return false;
            }
        }
        return true;
    }
}
