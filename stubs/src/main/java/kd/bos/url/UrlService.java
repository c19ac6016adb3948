package kd.bos.url;

/** Stand-in for the host's URL service: this machine's address, from the system property "epic.url". */
public class UrlService {
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("epic.url", "http://127.0.0.1:8080");
    }
}
