// Replacement of the maker's common library: the per-request diagnostics (audit log) filter.
package io.taltenor.common.util.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * Writes one audit line per request: method, path, status, time taken and, unless the path matches
 * one of the comma-separated Ant patterns given, the request payload. The application name and
 * build version are in the MDC while the request runs; with acceptNfHeaders, so are the caller's
 * "nf-*" request headers.
 */
public class DiagnosticsServletFilter extends OncePerRequestFilter {

    private static final Logger AUDIT = LoggerFactory.getLogger("audit");
    private static final int PAYLOAD_LIMIT = 10_000;

    private final String applicationName;
    private final String buildVersion;
    private final String buildTimestamp;
    private final List<String> noPayloadPatterns;
    private final AntPathMatcher matcher = new AntPathMatcher();
    private boolean acceptNfHeaders;

    public DiagnosticsServletFilter(String applicationName, String buildVersion, String buildTimestamp,
                                    String auditLogBlackListUrlPatterns) {
        this.applicationName = applicationName;
        this.buildVersion = buildVersion;
        this.buildTimestamp = buildTimestamp;
        this.noPayloadPatterns = Arrays.stream(StringUtils.commaDelimitedListToStringArray(auditLogBlackListUrlPatterns))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    public void setAcceptNfHeaders(boolean acceptNfHeaders) {
        this.acceptNfHeaders = acceptNfHeaders;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        boolean logPayload = noPayloadPatterns.stream().noneMatch(p -> matcher.match(p, path));
        HttpServletRequest req = logPayload ? new ContentCachingRequestWrapper(request, PAYLOAD_LIMIT) : request;
        List<String> mdcKeys = new ArrayList<>(List.of("application", "buildVersion", "buildTimestamp"));
        MDC.put("application", applicationName);
        MDC.put("buildVersion", buildVersion);
        MDC.put("buildTimestamp", buildTimestamp);
        if (acceptNfHeaders) {
            for (String name : Collections.list(request.getHeaderNames())) {
                if (name.toLowerCase().startsWith("nf-")) {
                    MDC.put(name.toLowerCase(), request.getHeader(name));
                    mdcKeys.add(name.toLowerCase());
                }
            }
        }
        long started = System.currentTimeMillis();
        try {
            chain.doFilter(req, response);
        } finally {
            String payload = req instanceof ContentCachingRequestWrapper cached
                    ? new String(cached.getContentAsByteArray(), StandardCharsets.UTF_8) : "(not logged)";
            AUDIT.info("{} {} -> {} in {} ms; payload: {}", request.getMethod(), path, response.getStatus(),
                    System.currentTimeMillis() - started, payload);
            mdcKeys.forEach(MDC::remove);
        }
    }
}
