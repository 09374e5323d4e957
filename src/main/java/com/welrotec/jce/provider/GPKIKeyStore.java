/*
 * Exposes one shared KeyStore bound to the provider registered as GPKIProvider and to its SPI, and
 * adds lookups that read certificates from it. getIssuer and getSubject turn a certificate's
 * issuer or subject name into a map of C, L, ST, O, OU, CN and E values by plain text search of
 * the name string. findCertificateAlias walks the aliases and keeps certificates whose e-mail,
 * taken from the subject name or an rfc822 alternative name, equals the request. Of those it picks
 * the first whose key-usage bits suit the requested operation. getIssuer, getSubject and
 * findCertificateAlias each call GPKICryptoSession.recover() before letting an exception leave.
 * The keystore must be loaded through the inherited load method first, since KeyStore refuses
 * reads until then.
 */
package com.welrotec.jce.provider;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GPKIKeyStore extends KeyStore {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static GPKIKeyStore instance;
    /**
     * Filled in by getInstance before the constructor runs, because the constructor hands spi and
     * provider to the KeyStore super constructor.
     */
    static GPKIKeyStoreSpi spi;
    static Provider provider;

    /**
     * The provider and SPI lookups must come before new GPKIKeyStore(), since the private
     * constructor reads spi and provider. If no provider named GPKIProvider is registered,
     * Security.getProvider gives null. Later calls skip the block and return the same object.
     */
    public static GPKIKeyStore getInstance() {
        if (instance == null) {
            provider = Security.getProvider("GPKIProvider");
            spi = GPKIKeyStoreSpi.getInstance();
            instance = new GPKIKeyStore();
        }
        return instance;
    }

    private GPKIKeyStore() {
        super(spi, provider, "GPKIKS");
    }

    /**
     * An attribute that is not found maps to an empty string. E comes from the OID-form e-mail
     * attribute and falls back to the E attribute only when that is empty. If the alias has no
     * certificate, the null cast leads to a NullPointerException, which goes through the
     * RuntimeException branch.
     */
    public final Map<String, String> getIssuer(String paramString) throws KeyStoreException {
        try {
            X509Certificate localX509Certificate = (X509Certificate) getCertificate(paramString);
            Principal localPrincipal = localX509Certificate.getIssuerDN();
            // A null issuer principal becomes an empty name, so every attribute then comes back
            // empty.
            String issuerName = localPrincipal != null ? localPrincipal.toString() : "";
            HashMap localHashMap = new HashMap();
            localHashMap.put("C", getAttribute(issuerName, "C"));
            localHashMap.put("L", getAttribute(issuerName, "L"));
            localHashMap.put("ST", getAttribute(issuerName, "ST"));
            localHashMap.put("O", getAttribute(issuerName, "O"));
            localHashMap.put("OU", getAttribute(issuerName, "OU"));
            localHashMap.put("CN", getAttribute(issuerName, "CN"));
            String email = getAttribute(issuerName, PKCS9_EMAIL_ADDRESS_ATTRIBUTE);
            if (email.equals(""))
                email = getAttribute(issuerName, "E");
            localHashMap.put("E", email);
            return localHashMap;
        } catch (KeyStoreException localKeyStoreException) {
            GPKICryptoSession.recover();
            throw localKeyStoreException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Same extraction as getIssuer, applied to the subject name from getSubjectName.
     */
    public final Map<String, String> getSubject(String paramString) throws KeyStoreException {
        try {
            String strSubjectName = getSubjectName((X509Certificate) getCertificate(paramString));
            HashMap localHashMap = new HashMap();
            localHashMap.put("C", getAttribute(strSubjectName, "C"));
            localHashMap.put("L", getAttribute(strSubjectName, "L"));
            localHashMap.put("ST", getAttribute(strSubjectName, "ST"));
            localHashMap.put("O", getAttribute(strSubjectName, "O"));
            localHashMap.put("OU", getAttribute(strSubjectName, "OU"));
            localHashMap.put("CN", getAttribute(strSubjectName, "CN"));
            String email = getAttribute(strSubjectName, PKCS9_EMAIL_ADDRESS_ATTRIBUTE);
            if (email.equals(""))
                email = getAttribute(strSubjectName, "E");
            localHashMap.put("E", email);
            return localHashMap;
        } catch (KeyStoreException localKeyStoreException) {
            GPKICryptoSession.recover();
            throw localKeyStoreException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Aliases are visited in the order aliases() yields them. The first certificate that both
     * matches paramString by e-mail and allows the requested use wins, and null comes back when
     * none does. A certificate that matches by e-mail but not by usage is skipped and the search
     * goes on.
     */
    public final String findCertificateAlias(String paramString, KeyUsage paramKeyUsage) throws KeyStoreException {
        try {
            Enumeration localEnumeration = aliases();
            while (localEnumeration.hasMoreElements()) {
                String alias = (String) localEnumeration.nextElement();
                X509Certificate localX509Certificate = (X509Certificate) getCertificate(alias);
                if (matchesAlias(localX509Certificate, paramString)) {
                    // SIGNATURE and VERIFY both pass through canSign, which needs bit 0 or bit 1
                    // set.
                    if ((((paramKeyUsage == KeyUsage.SIGNATURE) && (canSign(localX509Certificate))) || ((paramKeyUsage == KeyUsage.VERIFY) && (canSign(localX509Certificate))))) {
                        return alias;
                    }
                    if (paramKeyUsage == KeyUsage.ENCRYPTION) {
                        // In the X.509 KeyUsage order, bits 2, 3 and 7 are keyEncipherment,
                        // dataEncipherment and encipherOnly. A certificate without the extension
                        // (null array) never qualifies.
                        boolean[] arrayOfBoolean = localX509Certificate.getKeyUsage();
                        if ((arrayOfBoolean == null) || (((!arrayOfBoolean[2]) && (!arrayOfBoolean[3]) && (!arrayOfBoolean[7])))) {
                            continue;
                        }
                        return alias;
                    }
                    // SIGNATURE, VERIFY and ENCRYPTION have been handled above, so any usage other
                    // than DECRYPTION moves on to the next alias.
                    if (paramKeyUsage != KeyUsage.DECRYPTION)
                        continue;
                    // For decryption, bit 8 (decipherOnly) takes the place of encipherOnly.
                    boolean[] arrayOfBoolean = localX509Certificate.getKeyUsage();
                    if ((arrayOfBoolean == null) || (((!arrayOfBoolean[2]) && (!arrayOfBoolean[3]) && (!arrayOfBoolean[8]))))
                        continue;
                    return alias;
                }
            }

        } catch (KeyStoreException localKeyStoreException) {
            GPKICryptoSession.recover();
            throw localKeyStoreException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
        return null;
    }

    /**
     * Falls back to an empty string when the certificate has no subject principal.
     */
    private static String getSubjectName(X509Certificate paramX509Certificate) {
        Principal localPrincipal = paramX509Certificate.getSubjectDN();
        return localPrincipal != null ? localPrincipal.toString() : "";
    }

    /**
     * Finds the first occurrence of paramString2 followed by '=' anywhere in the name and returns
     * the text up to the next comma, or to the end; with no occurrence it returns an empty string.
     * For "CN=test, O=Org, C=KR" and key "O", j points at "O=Org, C=KR", k is 5, and substring(2,
     * 5) gives "Org". For key "C" no comma follows, so the value is "KR".
     */
    private static String getAttribute(String paramString1, String paramString2) {
        int i = paramString2.length();
        String strAttribute = "";
        int j = paramString1.indexOf(paramString2 + "=");
        if (j != -1) {
            String str = paramString1.substring(j);
            int k = str.indexOf(",");
            if (k == -1) {
                // i + 1 skips the attribute name and its '='.
                strAttribute = str.substring(i + 1, str.length());
            } else {
                strAttribute = str.substring(i + 1, k);
            }
            // Hex-encoded value: skip the leading '#' and the 4-digit tag/length prefix
            if (strAttribute.charAt(0) == '#')
                try {
                    // If hex parsing or decoding fails, the exception is ignored and the raw '#'
                    // text is returned unchanged.
                    byte[] arrayOfByte = _ParseHexString(strAttribute.substring(5, strAttribute.length()));
                    strAttribute = new String(arrayOfByte, "US-ASCII");
                } catch (Exception localException) {
                }
        }
        return strAttribute;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "0aff" gives {0x0a, (byte)
     * 0xff}, that is 10 and -1. An odd length throws NumberFormatException up front, a non-hex
     * pair throws one from Integer.parseInt, and an empty string yields an empty array.
     */
    public static byte[] _ParseHexString(String paramString) {
        if (paramString.length() % 2 != 0) {
            throw new NumberFormatException("Convert only even length strings");
        }
        byte[] arrayOfByte = new byte[paramString.length() / 2];
        for (int i = 0; i < paramString.length(); i += 2) {
            String str = paramString.substring(i, i + 2);
            arrayOfByte[(i / 2)] = ((byte) Integer.parseInt(str, 16));
        }
        return arrayOfByte;
    }

    /**
     * The e-mail is taken from the subject name's OID-form attribute, then its E attribute, then
     * the first subject alternative name of type 1, and a parsing error on the alternative names
     * is ignored. The comparison ignores case. When no e-mail is found, str stays empty, so the
     * certificate matches only an empty request.
     */
    private static boolean matchesAlias(X509Certificate paramX509Certificate, String paramString) {
        String str = getAttribute(getSubjectName(paramX509Certificate), PKCS9_EMAIL_ADDRESS_ATTRIBUTE);
        if (str.equals(""))
            str = getAttribute(getSubjectName(paramX509Certificate), "E");
        if (str.equals(""))
            try {
                if (paramX509Certificate.getSubjectAlternativeNames() != null) {
                    Iterator localIterator = paramX509Certificate.getSubjectAlternativeNames().iterator();
                    // Subject alternative name type 1 is rfc822Name (e-mail address)
                    Integer localInteger = new Integer(1);
                    while (localIterator.hasNext()) {
                        List localList = (List) localIterator.next();
                        // Each alternative-name entry is a list whose item 0 is the type as an
                        // Integer and whose item 1 is the value, a String for rfc822Name.
                        if (localInteger.equals(localList.get(0))) {
                            str = (String) localList.get(1);
                            break;
                        }
                    }
                }
            } catch (CertificateParsingException localCertificateParsingException) {
            }
        return paramString.equalsIgnoreCase(str);
    }

    /**
     * Bits 0 and 1 are digitalSignature and nonRepudiation. A certificate with no KeyUsage
     * extension is treated as unable to sign.
     */
    private static boolean canSign(X509Certificate paramX509Certificate) {
        boolean[] arrayOfBoolean = paramX509Certificate.getKeyUsage();
        return arrayOfBoolean == null ? false : (arrayOfBoolean[0]) || (arrayOfBoolean[1]);
    }

    /**
     * Dotted-OID spelling of the e-mail attribute as searched for in the name string; lookups try
     * it before the short E name.
     */
    private static final String PKCS9_EMAIL_ADDRESS_ATTRIBUTE = "OID.1.2.840.113549.1.9.1";

    /**
     * Selects which key-usage test findCertificateAlias applies.
     */
    public enum KeyUsage {
        SIGNATURE, VERIFY, ENCRYPTION, DECRYPTION;
    }
}
