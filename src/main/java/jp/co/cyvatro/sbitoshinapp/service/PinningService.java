/*
 * Installs on a caller's OkHttp builder one certificate pinner that holds every pin of every host
 * listed in CertificatePinnerDataSource.
 */
package jp.co.cyvatro.sbitoshinapp.service;

import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * SSL Pinning: the hosts of CertificatePinnerDataSource accept only certificates with their pins.
 */
public class PinningService {

    public void addPinning(OkHttpClient.Builder builder) {
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        for (Map.Entry<String, String[]> entry : new CertificatePinnerDataSource().certMap.entrySet()) {
            for (String pin : entry.getValue()) {
                // OkHttp expects each pin as "sha256/" followed by the base64 hash, and a host
                // with several pins passes when any one of them matches.
                pinner.add(entry.getKey(), "sha256/" + pin);
            }
        }
        builder.certificatePinner(pinner.build());
    }
}
