package com.melvinia.onlineshield.communication.api.data;

/**
 * The PEM texts a VPN connection authenticates with: CA certificate, client certificate and
 * client key.
 */
public class Certificate {

    public final String ca;
    public final String certificate;
    public final String key;

    public Certificate(String clientCert, String clientKey, String caCert) {
        certificate = clientCert;
        key = clientKey;
        ca = caCert;
    }
}
