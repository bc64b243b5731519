package org.jfrog.access.multitenant;

/**
 * Stand-in for JFrog Access's tenant context (not served here): the current tenant's technical server name.
 */
public interface TenantContextProvider {
    String getTechnicalServerName();
}
