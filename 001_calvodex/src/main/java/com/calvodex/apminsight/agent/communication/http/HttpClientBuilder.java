/*
 * Builds a pooled Apache HttpClient 5 classic client whose timeouts come from an HttpConfig and
 * whose traffic goes through either a mid server or a configured proxy. Callers set the timeouts,
 * mid server and proxy map with the setters, then call build. Each build reads the fields as they
 * are at that moment, so a setter called afterwards affects only clients built later. Without
 * setHttpConfig, the AgentServiceConstants default timeouts apply.
 */
package com.calvodex.apminsight.agent.communication.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.auth.AuthScope;
import com.calvodex.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.calvodex.org.apache.hc.client5.http.config.ConnectionConfig;
import com.calvodex.org.apache.hc.client5.http.config.RequestConfig;
import com.calvodex.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClients;
import com.calvodex.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import com.calvodex.org.apache.hc.core5.http.HttpHost;
import com.calvodex.org.apache.hc.core5.util.Timeout;

import java.util.Map;

/**
 * Builds the agent's HTTP client. A mid server takes precedence: it becomes the client's proxy, and
 * a configured proxy is applied only when no mid server is set.
 */
public class HttpClientBuilder {
    /**
     * build reads both timeouts from this field, so it must stay non-null whenever build runs.
     */
    private HttpConfig httpConfig = new HttpConfig(AgentServiceConstants.CONNECT_TIMEOUT_IN_SECONDS_DV, AgentServiceConstants.SOCKET_TIMEOUT_IN_SECONDS_DV);
    private MidServerConfig midServerConfig;
    private Map<String, String> proxyConfig;

    public HttpClientBuilder setHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
        return this;
    }

    public HttpClientBuilder setMidServerConfig(MidServerConfig midServerConfig) {
        this.midServerConfig = midServerConfig;
        return this;
    }

    /**
     * The keys proxy.host, proxy.port, proxy.auth.username and proxy.auth.password of
     * JavaAgentConfig.getProxyConfig().
     */
    public void setProxyConfig(Map<String, String> proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    /**
     * The socket timeout is used twice: as the pool's socket read timeout and as each request's
     * response timeout. A 30-second socket timeout therefore bounds both a stalled read and the
     * wait for a response.
     */
    public CloseableHttpClient build() {
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(httpConfig.getConnectTimeout()))
                .setSocketTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout()))
                .build();
        com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder builder = HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create().setDefaultConnectionConfig(connectionConfig).build())
                .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout())).build());
        // A mid server wins outright: proxyConfig, including its credentials, is ignored even when
        // it is set.
        if (midServerConfig != null) {
            builder.setProxy(new HttpHost(midServerConfig.getMidServerProtocol(), midServerConfig.getMidServerHost(), midServerConfig.getMidServerPort()));
            JavaAgent.logger.info("[HttpClientBuilder] Mid server {} used as proxy.", midServerConfig);
        } else if (proxyConfig != null) {
            // The port is trimmed before parsing. JavaAgentConfig stores it as a plain integer
            // string, such as "3128". A non-numeric value would throw NumberFormatException out of
            // build.
            HttpHost proxy = new HttpHost(proxyConfig.get("proxy.host"), Integer.parseInt(proxyConfig.get("proxy.port").trim()));
            builder.setProxy(proxy);
            String user = proxyConfig.get("proxy.auth.username");
            // Proxy authentication is set up only for a non-empty username. A null password
            // becomes an empty char array rather than failing.
            if (!StringUtils.isEmptyString(user)) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                String password = proxyConfig.get("proxy.auth.password");
                // AuthScope(proxy) ties the credentials to the proxy's host and port only.
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(user, password == null ? new char[0] : password.toCharArray()));
                builder.setDefaultCredentialsProvider(credentials);
            }
            // The log says whether credentials are used but never prints the username or password.
            JavaAgent.logger.info("[HttpClientBuilder] Proxy {} used{}.", proxy, StringUtils.isEmptyString(user) ? "" : " with credentials");
        }
        return builder.build();
    }
}
