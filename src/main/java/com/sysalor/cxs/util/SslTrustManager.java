/*
 * Server-certificate checker that first validates the chain with the platform's default trust
 * manager and then requires the leaf certificate's CN or a subject alternative name to match the
 * expected host. That host is the value MyStaticObject.getOriginalHost returns for the configured
 * domain, or the domain itself when that value is null. Both checks are skipped when the effective
 * host is a dotted IPv4 literal. getAcceptedIssuers delegates to the default manager.
 */
package com.sysalor.cxs.util;

import com.renriza.util.MyStaticObject;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslTrustManager implements X509TrustManager {


    private String domain;
    private final X509TrustManager defaultTrustManager;


    public SslTrustManager(String domain) {
        this.domain = domain;

        TrustManagerFactory tmf;
        X509TrustManager tm = null;
        try {
            tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store; the first manager returned is assumed to be an X509TrustManager.
            tmf.init((KeyStore) null);
            tm = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // do nothing, tm will be null
        }

        this.defaultTrustManager = tm;
    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }


    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        // Effective host is originalHost when non-null, else domain: a null lookup with an IP
        // domain skips checks, an IP originalHost skips them, and any non-IP effective host is
        // fully checked, because isIpAddress(null) is false.
        String originalHost = MyStaticObject.getOriginalHost(this.domain);

        // hosts given as IP addresses are not checked
        if (originalHost != null || !isIpAddress(this.domain)) {
            if (!isIpAddress(originalHost)) {
                this.defaultTrustManager.checkServerTrusted(chain, authType);

                if (!matchesCertificateName(chain[0])) {
                    throw new CertificateException("Server domain name does not match SSL certificate.");
                }
            }
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.defaultTrustManager.getAcceptedIssuers();
    }


    private boolean matchesCertificateName(X509Certificate cert) {

        // check subject name
        try {
            if (cert.getSubjectDN() != null) {
                String subject = cert.getSubjectDN().toString();

                // Takes the first CN in the subject's text form and stops at a comma or
                // whitespace, so a CN containing spaces is compared only up to its first space.
                Pattern p = Pattern.compile("CN=[^,\\s]+");
                Matcher m = p.matcher(subject);

                if (m.find()) {
                    String name = m.group();
                    String value = name.substring(3);
                    if (matchesHostName(value)) {
                        return true;
                    }
                }
            }

            // check subject alternative name list
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();

            if (altNames != null) {
                for (List<?> altName : altNames) {
                    // Each entry is a [type, value] list; the value is compared as text whatever
                    // its type. Any parsing or other exception ends with false, which the caller
                    // turns into a CertificateException.
                    if (matchesHostName(altName.get(1).toString())) {
                        return true;
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // do nothing - return false
        } catch (Exception e) {
            // do nothing - return false
        }

        return false;
    }


    private boolean matchesHostName(String certName) {

        String originalHost = MyStaticObject.getOriginalHost(this.domain);

        String domainName = (originalHost == null) ? domain : originalHost;

        if (domainName.equalsIgnoreCase(certName)) {
            return true;
        }

        if (certName.startsWith("*.")) {
            int dot = domainName.indexOf('.');
            if (dot > 0 && domainName.substring(dot).equalsIgnoreCase(certName.substring(1))) {
                return true;
            }
        }

        return false;
    }


    public boolean isIpAddress(String hostname) {

        if (hostname != null) {
            if (hostname.length() < 7) { // 1.1.1.1 short as possible
                return false;
            }
            // Accepts only four dot-separated decimal parts, each 0 to 255; an empty or
            // non-numeric part makes parseInt throw and the result false.
            String [] subIp = hostname.split("\\.");
            if (subIp.length == 4) {
                int ip;
                boolean isIp = true;
                for (String s : subIp) {
                    try {
                        ip = Integer.parseInt(s);
                        if (ip < 0 || ip > 255) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                return isIp;
            }
        }

        return false;
    }
}
