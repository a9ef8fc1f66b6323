package com.sysalor.cxs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renriza.mobilesdk.SdkConfig;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.CxnetParser;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Sign-in over the app's transport (CXSConnection, DIRECT + SSL) against a loopback TLS server
 * with a self-signed certificate, which reads and writes frames with CxnetParser.
 */
@RunWith(RobolectricTestRunner.class)
public class CXSConnectionLoginTest {
    /**
     * 32 hex characters; goodReply puts this in the reply's From field, and the first test expects
     * getCid to return it.
     */
    private static final String CLIENT_ID = "0123456789abcdef0123456789abcdef";

    private SSLServerSocket server;
    /**
     * Set on the server thread and read on the test thread. The reply is written only after the
     * set, so once loginIm has read that reply the value is there.
     */
    private final AtomicReference<CxnetParser> received = new AtomicReference<CxnetParser>();

    @Before
    public void setUp() throws Exception {
        // The partner id given here is the value the request's partner-id option is checked
        // against.
        SdkConfig.prepareSdk(RuntimeEnvironment.getApplication(), "iSecurityPlus", "en");
        server = startTlsServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void loginFrameReachesServerIntactAndReplyIsApplied() throws Exception {
        Properties replyData = new Properties();
        replyData.put("user-type", "1");
        replyData.put("buddy-list", "");
        // Queued before connecting, so accept is already waiting when the client dials; the
        // reply's data carries user-type 1 and an empty buddy-list.
        serveOne(goodReply(replyData));

        CXSConnection con = connect();
        Properties result = con.loginIm("alice", "secret", 0, "dev-7", null, null);

        CxnetParser req = received.get();
        // 65 is 'A'; these header values match the ones goodReply writes back.
        assertEquals(65, req.getName());
        assertEquals(3, req.getVersion());
        assertEquals(121, req.getServiceID());
        assertEquals(519, req.getActionID());
        assertEquals(2, req.getCryptoID());
        assertEquals("**", req.getServerID());
        Properties options = req.getPropOptions();
        assertEquals("alice", options.getProperty("CX_UNAME"));
        assertEquals("secret", options.getProperty("CX_PASSWD"));
        // Comes from setClientVersion("1.3.0") in connect().
        assertEquals("1.3.0", options.getProperty("current_version"));
        assertEquals("iSecurityPlus", options.getProperty("partner-id"));
        Properties data = req.getPropData();
        assertEquals("alice", data.getProperty("CX_UNAME"));
        assertEquals("0", data.getProperty("mode"));
        assertEquals("dev-7", data.getProperty("dev-id"));

        assertFalse(result.containsKey("NAK"));
        assertEquals("1", result.getProperty("user-type"));
        // The reply's From and To, CLIENT_ID and "4711", must end up as the connection's cid and
        // mid.
        assertEquals(CLIENT_ID, con.getCid());
        assertEquals("4711", con.getMid());
    }

    @Test
    public void replyWithBadHeaderIsRefusedAsNoReply() throws Exception {
        byte[] bad = goodReply(new Properties());
        bad[0] = 'B'; // frame name must be 'A' (65)
        serveOne(bad);

        Properties result = connect().loginIm("alice", "secret", 0, "dev-7", null, null);

        // assertEquals compares Objects here, with 704 boxed to an Integer, so ERROR_CODE must be
        // stored as the Integer 704; a Long or a String "704" would not match.
        assertEquals(704, result.get("ERROR_CODE"));
        assertEquals(CXSError.getErrorString(704), result.getProperty("NAK"));
    }

    private CXSConnection connect() {
        CXSConnection con = new CXSConnection(200);
        con.setSecurity(CXSConnection.CXC_SECURITY_ID_SSL);
        con.setClientVersion("1.3.0");
        // The host and port select the loopback server, and the test requires setComm to return 0
        // for this address.
        int ret = con.setComm("https://127.0.0.1:" + server.getLocalPort()
                + "/cxs/servlet/com.sysalor.cxs.server.CXSHubDIM", null, null);
        assertEquals(0, ret);
        return con;
    }

    private static byte[] goodReply(Properties data) throws Exception {
        CxnetParser reply = new CxnetParser();
        reply.setName(65);
        reply.setVersion(3);
        reply.setServiceID(121);
        reply.setActionID(519);
        reply.setCryptoID(2);
        reply.setFrom(CLIENT_ID);
        reply.setTo("4711");
        reply.setOptions();
        reply.setData(data);
        // getAllValue gives the whole encoded frame as bytes, which serveOne writes out unchanged.
        return reply.getAllValue();
    }

    /** Accepts one client, reads its frame, answers with the given bytes and keeps the socket open. */
    private void serveOne(final byte[] answer) {
        // The accepted socket is never closed, and any exception is only printed, so a failed
        // accept or parse shows up in the test's assertions rather than here.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = server.accept();
                    CxnetParser req = new CxnetParser();
                    req.Read(new DataInputStream(new BufferedInputStream(s.getInputStream())));
                    received.set(req);
                    OutputStream out = s.getOutputStream();
                    out.write(answer);
                    out.flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // A daemon thread, so one still blocked in accept does not keep the JVM alive when a test
        // ends without connecting.
        t.setDaemon(true);
        t.start();
    }

    private static SSLServerSocket startTlsServer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key pair: the same private key signs the certificate and serves TLS.
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();

        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        X500Name name = new X500Name("CN=127.0.0.1");
        V1TBSCertificateGenerator gen = new V1TBSCertificateGenerator();
        gen.setSerialNumber(new ASN1Integer(System.currentTimeMillis()));
        gen.setIssuer(name);
        gen.setSubject(name);
        // 86400000 ms is 24 hours, so the certificate is valid from a day before now to a day
        // after.
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        gen.setSignature(sigAlg);
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        // The generator yields only the to-be-signed part; the signature over its DER bytes is
        // made separately with SHA256withECDSA, matching sigAlg.
        TBSCertificate tbs = gen.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(kp.getPrivate());
        signer.update(tbs.getEncoded());
        // An X.509 certificate is the SEQUENCE of the to-be-signed part, the signature algorithm
        // and the signature as a BIT STRING, in that order.
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(sigAlg);
        cert.add(new DERBitString(signer.sign()));
        // Parsing the DER through CertificateFactory turns the hand-built structure into an
        // X509Certificate that the KeyStore accepts.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));

        char[] pw = "test".toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory keystore; the key goes under alias "hub"
        // with password "test", which kmf.init must repeat.
        ks.load(null, null);
        ks.setKeyEntry("hub", kp.getPrivate(), pw, new java.security.cert.Certificate[] { x509 });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate; null trust managers
        // and a null random source take the defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }
}
