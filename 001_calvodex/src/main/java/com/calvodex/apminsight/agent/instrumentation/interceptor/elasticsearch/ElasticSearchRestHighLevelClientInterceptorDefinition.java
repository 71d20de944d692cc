package com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch;

import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;

/**
 * Elasticsearch's high-level REST client (7.x): its synchronous document and search calls, each
 * by its name. Its low-level request below it takes its place when the tracker is collapsed.
 */
public class ElasticSearchRestHighLevelClientInterceptorDefinition extends ElasticSearchRestClientInterceptorDefinition {

    public ElasticSearchRestHighLevelClientInterceptorDefinition() {
        super(ElasticSearchRestHighLevelClientInterceptorDefinition.class.getName(),
                new ClassMatcher("org/elasticsearch/client/RestHighLevelClient"),
                new MethodMatcher("/bulk|count|delete|deleteByQuery|exists|explain|get|index|mget|msearch|scroll|search|update|updateByQuery|reindex/",
                        "/\\(Lorg/elasticsearch/[^;]+;Lorg/elasticsearch/client/RequestOptions;\\).*/")
        );
    }
}
