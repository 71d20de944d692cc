package com.calvodex.apminsight.agent;

/**
 * Each data centre's collector domain, chosen by the licence key's prefix when no apm.host is set.
 */
public enum DataCenter {
    US("collector.calvodex.com"), EU("collector.calvodex.eu"), CN("collector.calvodex.cn"),
    HDFC("collector-hd.calvodex.in"), INEC("collector-ec.calvodex.in"), IN("collector.calvodex.in"),
    AU("collector.calvodex.net.au"), JP("collector.calvodex.jp"), GD("collector-gd.calvodex.com"),
    CA("collector.calvodex.ca"), UK("collector.calvodex.uk"), SA("collector.calvodex.sa"),
    AE("collector.calvodex.ae"), SG("collector.calvodex.sg"), PD("collector-pd.calvodex.com");

    private final String domain;

    DataCenter(String domain) {
        this.domain = domain;
    }

    public String getCollectorDomain() {
        return "https://" + domain;
    }
}
