/*
 * Builds the service's security filter chain from CAS and Kerberos parts that share one
 * ProviderManager. A browser is sent to CAS, and its ticket is checked through the CAS provider.
 * An API call's Basic credential is checked through the Kerberos provider. These filters are
 * placed at the positions of Spring's own logout, CAS and Basic filters. An unauthenticated
 * request gets its entry point by User-Agent. When cluster security is off, none of these parts is
 * built.
 */
package com.huawei.cdc.service.security;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.service.security.entrypoint.FIEntryPoint;
import com.huawei.cdc.service.security.filter.CasAuthenticationFilterWrapper;
import com.huawei.cdc.service.security.filter.CasRequestWrapper;
import com.huawei.cdc.service.security.filter.FIBasicAuthenticationFilter;
import com.huawei.cdc.service.security.filter.FIDelegationAuthenticationFilter;
import com.huawei.cdc.service.security.filter.FILogoutFilter;
import com.huawei.cdc.service.security.provider.FIKerberosAuthenticationProvider;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationEntryPoint;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Sign-in of the service. Without CLUSTER_SECURITY=true every request is let through as Spring's
 * anonymous user. With it every request must be signed in: API calls carry HTTP Basic
 * principal:password|keytab, checked by a Kerberos login, and get FIEntryPoint's 401 otherwise;
 * browsers (User-Agent Mozilla) sign in through the CAS server at cas.server.url, which sends them
 * back to cas.service.url (this service's /login/cas), and sign out at /logout through it.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig {

    /**
     * Exposed as a bean so the container builds it and passes it into the kerberos parameter of
     * securityFilterChain.
     */
    @Bean
    public FIKerberosAuthenticationProvider kerberosAuthenticationProvider() {
        return new FIKerberosAuthenticationProvider();
    }

    /**
     * Both placeholders are resolved before the method runs, so they must be set even when cluster
     * security is off.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, FIKerberosAuthenticationProvider kerberos,
        @Value("${cas.server.url}") String casServerUrl, @Value("${cas.service.url}") String casServiceUrl)
        throws Exception {
        // Spring's own logout is turned off, so FILogoutFilter, added below at LogoutFilter's
        // position, is the only logout handling.
        http.csrf().disable().logout().disable();
        if (!CommonConfiguration.CLUSTER_SECURITY) {
            // Returns before any CAS or Kerberos object is created.
            return http.authorizeRequests().anyRequest().permitAll().and().build();
        }
        ServiceProperties serviceProperties = new ServiceProperties();
        // CAS sends the browser back to this URL with a ticket, and the ticket is validated
        // against the same URL.
        serviceProperties.setService(casServiceUrl);
        CasAuthenticationProvider cas = new CasAuthenticationProvider();
        cas.setServiceProperties(serviceProperties);
        // The validator checks tickets against the CAS server whose base URL is casServerUrl.
        cas.setTicketValidator(new Cas20ServiceTicketValidator(casServerUrl));
        // Any name CAS confirms becomes a user with an empty password and no authorities, which is
        // enough because the chain only requires authentication.
        cas.setUserDetailsService(name -> new User(name, "", Collections.emptyList()));
        // The key marks the tokens this provider issues, so it can recognise them on later
        // requests.
        cas.setKey("CDLService");
        // One manager serves both the CAS filter and the Basic filter, and each provider only
        // handles the token types it supports.
        AuthenticationManager manager = new ProviderManager(kerberos, cas);

        CasAuthenticationFilterWrapper casFilter = new CasAuthenticationFilterWrapper();
        casFilter.setServiceProperties(serviceProperties);
        casFilter.setAuthenticationManager(manager);
        CasRequestWrapper casRequestWrapper = new CasRequestWrapper();
        casRequestWrapper.setServiceUrl(casServiceUrl);
        CasAuthenticationEntryPoint casEntryPoint = new CasAuthenticationEntryPoint();
        casEntryPoint.setLoginUrl(casServerUrl + "/login");
        casEntryPoint.setServiceProperties(serviceProperties);
        LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPoints = new LinkedHashMap<>();
        // StringUtils.startsWith is null-safe, so a request without User-Agent falls to the
        // default. For example, "Mozilla/5.0 ..." is redirected to casServerUrl + "/login", while
        // "curl/..." gets FIEntryPoint.
        entryPoints.put(request -> StringUtils.startsWith(request.getHeader("User-Agent"), "Mozilla"), casEntryPoint);
        DelegatingAuthenticationEntryPoint entryPoint = new DelegatingAuthenticationEntryPoint(entryPoints);
        entryPoint.setDefaultEntryPoint(new FIEntryPoint());

        // The logout target sends the browser on to the CAS server's logout, which then returns it
        // to casServiceUrl. The Basic filter has its own FIEntryPoint, so a failed Basic login
        // answers through FIEntryPoint even for a browser.
        return http.addFilterAt(new FILogoutFilter(casServerUrl + "/logout?service=" + casServiceUrl,
                new SecurityContextLogoutHandler()), LogoutFilter.class)
            .addFilterAt(casFilter, CasAuthenticationFilter.class)
            .addFilterAfter(casRequestWrapper, CasAuthenticationFilter.class)
            .addFilterAt(new FIDelegationAuthenticationFilter(Collections.singletonList(
                new FIBasicAuthenticationFilter(manager, new FIEntryPoint()))), BasicAuthenticationFilter.class)
            .exceptionHandling().authenticationEntryPoint(entryPoint).and()
            .authorizeRequests().anyRequest().authenticated().and()
            .build();
    }
}
